package com.aldavio.library.ui;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Swing helpers: message boxes, showing a component in a frame or dialog, and sizing table
 * columns. Windows are shown on the event thread. Called there, message boxes and dialogs return
 * when closed; called from another thread, the window is queued and the call returns at once.
 */
public final class UIUtils {

    private static final String ERROR_TITLE = "Error";

    private static final String MESSAGE_TITLE = "Message";

    /** Extra pixels added to each packed column. */
    private static final int COLUMN_MARGIN = 6;

    private UIUtils() {
    }

    /** Shows an error message with no parent. */
    public static void showError(String msg) {
        showError(msg, null);
    }

    /** Shows an error message over the window of the parent component (which may be null). */
    public static void showError(String msg, Component parent) {
        showMessage(JOptionPane.ERROR_MESSAGE, ERROR_TITLE, msg, parent);
    }

    /** Shows an information message over the window of the parent component (which may be null). */
    public static void showMessage(String msg, Component parent) {
        showMessage(JOptionPane.INFORMATION_MESSAGE, MESSAGE_TITLE, msg, parent);
    }

    /**
     * Shows a message box.
     * @param jOptionPaneType a JOptionPane message type, for example JOptionPane.ERROR_MESSAGE
     */
    public static void showMessage(final int jOptionPaneType, final String title, final String msg,
        final Component parent) {
        runOnEventThread(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(parent, msg, title, jOptionPaneType);
            }
        });
    }

    /**
     * Shows the component in a new frame, sized to fit and centred. Closing the frame disposes it.
     * @param title the frame title; may be null
     */
    public static void showInFrame(final String title, final Component c) {
        runOnEventThread(new Runnable() {
            public void run() {
                JFrame frame = new JFrame(title == null ? "" : title);
                frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                frame.getContentPane().add(c);
                frame.pack();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }

    /**
     * Shows the component in a modal dialog.
     * @param owner a component of the owner window; may be null
     */
    public static void showInDialog(final String title, final Component c, final Component owner) {
        runOnEventThread(new Runnable() {
            public void run() {
                Window window = owner == null || owner instanceof Window ? (Window) owner
                    : SwingUtilities.getWindowAncestor(owner);
                JDialog dialog = new JDialog(window, title, JDialog.DEFAULT_MODALITY_TYPE);
                dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                dialog.getContentPane().add(c);
                dialog.pack();
                dialog.setLocationRelativeTo(owner);
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Sets the preferred width of every column to the widest of its header and cells.
     */
    public static void packColumns(JTable table) {
        for (int col = 0; col < table.getColumnCount(); col++) {
            TableColumn column = table.getColumnModel().getColumn(col);
            TableCellRenderer headerRenderer = column.getHeaderRenderer();
            if (headerRenderer == null && table.getTableHeader() != null) {
                headerRenderer = table.getTableHeader().getDefaultRenderer();
            }
            int width = 0;
            if (headerRenderer != null) {
                width = headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false,
                    -1, col).getPreferredSize().width;
            }
            for (int row = 0; row < table.getRowCount(); row++) {
                Component cell = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
                width = Math.max(width, cell.getPreferredSize().width);
            }
            column.setPreferredWidth(width + COLUMN_MARGIN);
        }
    }

    private static void runOnEventThread(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }
}
