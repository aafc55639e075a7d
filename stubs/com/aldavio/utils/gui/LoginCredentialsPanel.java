/* Stand-in for the host sign-in UI's re-login panel, com.aldavio.utils.gui.LoginCredentialsPanel: a Swing panel
 * with user and password fields in a modal dialog. "Login" hands the typed credentials to the subclass's
 * initiateValidateLogin; "Exit" or closing the dialog ends the session through the subclass's shutdown. */
package com.aldavio.utils.gui;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public abstract class LoginCredentialsPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** The dialog holding this panel (null in a headless JVM). */
    protected JDialog dialog;

    protected JPasswordField passwordLabelpf = new JPasswordField(20);

    final JTextField userTextField = new JTextField(20);

    private final JButton loginButton = new JButton("Login");
    private final JButton exitButton = new JButton("Exit");

    /**
     * @param maxIdleMinutes the idle time after which the session was locked; when above 0 the panel says so
     */
    public LoginCredentialsPanel(int maxIdleMinutes) {
        super(new GridBagLayout());
        setName(getClass().getName());

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 6, 4, 6);
        c.anchor = GridBagConstraints.WEST;
        int row = 0;
        if (maxIdleMinutes > 0) {
            c.gridx = 0;
            c.gridy = row++;
            c.gridwidth = 2;
            add(new JLabel("The session was locked after " + maxIdleMinutes
                    + " minutes without activity. Sign in again to continue."), c);
            c.gridwidth = 1;
        }
        addRow(row++, "User:", userTextField, c);
        addRow(row++, "Password:", passwordLabelpf, c);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(loginButton);
        buttons.add(exitButton);
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.EAST;
        add(buttons, c);

        ActionListener login = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                disableEnableButtons(false);
                initiateValidateLogin(getLoginCredentials());
            }
        };
        loginButton.addActionListener(login);
        passwordLabelpf.addActionListener(login);
        exitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        });

        if (!GraphicsEnvironment.isHeadless()) {
            dialog = new JDialog((Window) null, "Login", Dialog.ModalityType.APPLICATION_MODAL);
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    exit();
                }
            });
            dialog.getContentPane().add(this);
            dialog.getRootPane().setDefaultButton(loginButton);
            dialog.pack();
        }
    }

    private void addRow(int row, String label, JTextField field, GridBagConstraints c) {
        c.gridy = row;
        c.gridx = 0;
        add(new JLabel(label), c);
        c.gridx = 1;
        add(field, c);
    }

    private void exit() {
        disposeLoginPanel();
        shutdown();
    }

    /** Checks the credentials (typically on a background thread) and then closes the panel or re-enables it. */
    protected abstract void initiateValidateLogin(LoginCredentials loginCredentials);

    /** Ends the session: the user chose not to sign in again. */
    protected abstract void shutdown();

    public LoginCredentials getLoginCredentials() {
        return new LoginCredentials(userTextField.getText().trim(), new String(passwordLabelpf.getPassword()));
    }

    /** The sub id of the user name typed: users sign in with their sub id, so it is the name itself. */
    public String getSubId(String user) {
        return user == null ? null : user.trim();
    }

    public void disableEnableButtons(boolean enable) {
        loginButton.setEnabled(enable);
        exitButton.setEnabled(enable);
        userTextField.setEnabled(enable);
        passwordLabelpf.setEnabled(enable);
    }

    public void disposeLoginPanel() {
        if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }

    /** Outcome of a credentials check: valid, or the message to show. */
    public static class ValidateLoginCredentialResult extends EventObject {

        private static final long serialVersionUID = 1L;

        private final boolean valid;
        private final String errorMessage;

        public ValidateLoginCredentialResult(LoginCredentialsPanel source, boolean valid, String errorMessage) {
            super(source);
            this.valid = valid;
            this.errorMessage = errorMessage;
        }

        public boolean isValid() {
            return valid;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    /** A check's outcome, or the exception that prevented the check. */
    public static class ValidateLoginCredentialResultHolder extends EventObject {

        private static final long serialVersionUID = 1L;

        private final ValidateLoginCredentialResult result;
        private final Exception exception;

        public ValidateLoginCredentialResultHolder(LoginCredentialsPanel source, ValidateLoginCredentialResult result,
                Exception exception) {
            super(source);
            this.result = result;
            this.exception = exception;
        }

        public ValidateLoginCredentialResult getValidateLoginCredentialResult() {
            return result;
        }

        public Exception getException() {
            return exception;
        }
    }
}
