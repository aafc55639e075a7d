/* Stand-in for the platform's Web Start client launcher (not in this project), doing its part and no more: it shows
 * the launcher's login frame (the ILoginFrame a start-up plug-in reports progress to), signs the user in through the
 * server's ConfigUserAuthenticator over RMI (LoginFrameUtil: ServerHost/LoginHost and remoteAuthenticationPort), and
 * hands the AuthenticationResult to the Configuration Management plug-in, ConfigWebStartUpProcess. */
package com.aldavio.clientstartup.webstartup;

import com.aldavio.clientstartup.AldavioPasswordService;
import com.aldavio.clientstartup.AuthenticationResult;
import com.aldavio.clientstartup.ILoginFrame;
import com.aldavio.clientstartup.LoginFrameUtil;
import com.aldavio.webstart.ConfigWebStartUpProcess;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class WebStartLauncher extends JFrame implements ILoginFrame {

    private static final long serialVersionUID = 1L;

    private final JTextField userField = new JTextField(20);
    private final JPasswordField passwordField = new JPasswordField(20);
    private final JButton loginButton = new JButton("Login");
    private final JProgressBar progressBar = new JProgressBar();
    private final JLabel statusLabel = new JLabel("Sign in to Configuration Management.");

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new WebStartLauncher().setVisible(true));
    }

    private WebStartLauncher() {
        super("Aldavio Login");
        JPanel fields = new JPanel(new GridLayout(0, 2, 6, 6));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 6, 10));
        fields.add(new JLabel("User:"));
        fields.add(userField);
        fields.add(new JLabel("Password:"));
        fields.add(passwordField);
        fields.add(progressBar);
        fields.add(loginButton);
        statusLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        add(fields, BorderLayout.CENTER);
        add(statusLabel, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(loginButton);
        loginButton.addActionListener(e -> login(userField.getText().trim(), new String(passwordField.getPassword())));
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(480, 170);
        setLocationRelativeTo(null);
    }

    /** Signs in off the event thread; a good sign-in starts the plug-in, a refused one shows the server's reason. */
    private void login(String user, String password) {
        loginButton.setEnabled(false);
        setStatusMessage("Signing in " + user + "...");
        new Thread(() -> {
            try {
                AuthenticationResult result = LoginFrameUtil.prepareConfigRMIConnection().authenticate(user,
                        AldavioPasswordService.hashAndHex(user + password), JnlpUtil.getLocalIpSet(),
                        JnlpUtil.getLocalHostName(), false, true);
                if (!result.isAuthenticated()) {
                    setStatusMessage(result.getPMStatusMessage().getMessage());
                    reset();
                    return;
                }
                new ConfigWebStartUpProcess().startup(new String[] { System.getProperty("LoginHost") },
                        new int[] { Integer.getInteger("remoteAuthenticationPort") }, this, false, new URL[0], false,
                        false, result);
            } catch (Exception e) {
                e.printStackTrace();
                setStatusMessage("Sign-in failed: " + e);
                reset();
            }
        }, "launcher-login").start();
    }

    @Override
    public void setMinimumProgress(int min) {
        SwingUtilities.invokeLater(() -> progressBar.setMinimum(min));
    }

    @Override
    public void setMaximumProgress(int max) {
        SwingUtilities.invokeLater(() -> progressBar.setMaximum(max));
    }

    @Override
    public void setProgress(int progress) {
        SwingUtilities.invokeLater(() -> progressBar.setValue(progress));
    }

    @Override
    public void setStatusMessage(String message) {
        SwingUtilities.invokeLater(() -> statusLabel.setText(message));
    }

    @Override
    public void reset() {
        SwingUtilities.invokeLater(() -> {
            progressBar.setValue(progressBar.getMinimum());
            passwordField.setText("");
            passwordField.requestFocusInWindow();
            loginButton.setEnabled(true);
        });
    }

    @Override
    public void disposeLoginFrame() {
        SwingUtilities.invokeLater(this::dispose);
    }
}
