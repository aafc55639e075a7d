package com.aldavio.library.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A modal "please wait" dialog with a message and a running progress bar, shown while work runs
 * on another thread. The code that started the work hides and disposes it when the work is done.
 * Once disposed, a later setVisible(true) is ignored, so a show queued after a quick job has
 * already finished does not leave the dialog open.
 */
public class BlockingDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final JButton cancelButton = new JButton("Cancel");

    private boolean disposed;

    private BlockingDialog(Window owner, String message, String title) {
        super(owner, title, DEFAULT_MODALITY_TYPE);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(cancelButton);

        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
        panel.add(new JLabel(message), BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(panel);
        setCancellable(true);
    }

    /**
     * Creates the dialog, not yet shown, centred over the window of the parent component.
     * @param parent any component of the owner window, or the window itself; may be null
     */
    public static BlockingDialog createBlockingDialog(Component parent, String message, String title) {
        Window owner = parent == null || parent instanceof Window ? (Window) parent
            : SwingUtilities.getWindowAncestor(parent);
        BlockingDialog dialog = new BlockingDialog(owner, message, title);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        return dialog;
    }

    /**
     * Whether the user may close the dialog (with its Cancel button or the window's close
     * button) before the work is done. Closing only hides the dialog; the work goes on.
     */
    public void setCancellable(boolean cancellable) {
        cancelButton.setVisible(cancellable);
        setDefaultCloseOperation(cancellable ? WindowConstants.HIDE_ON_CLOSE : WindowConstants.DO_NOTHING_ON_CLOSE);
        pack();
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible && disposed) {
            return;
        }
        super.setVisible(visible);
    }

    @Override
    public void dispose() {
        disposed = true;
        super.dispose();
    }
}
