/*
 * Login panel that checks credentials against a remote authenticator without blocking the Swing
 * event thread. The constructor tries to obtain the authenticator up front. initiateValidateLogin
 * hashes the password, gathers the local addresses and authenticates in a SwingWorker, packing
 * either a result or an exception into a holder. done() then shows an error, clears the password
 * or closes the panel on the event thread. shutdown records the user's active date, stops logging
 * and exits the process.
 */
package com.aldavio.configuration.webstart;

import com.indigo.neuron.gui.multimonitor.MultiMonitorOptionPane;
import com.indigo.utils.Log;
import com.aldavio.clientstartup.AuthenticationResult;
import com.aldavio.clientstartup.IUserAuthenticator;
import com.aldavio.clientstartup.LoginFrameUtil;
import com.aldavio.clientstartup.AldavioPasswordService;
import com.aldavio.clientstartup.webstartup.JnlpUtil;
import com.aldavio.password.PasswordManagerFactory;
import com.aldavio.utils.gui.LoginCredentials;
import com.aldavio.utils.gui.LoginCredentialsPanel;

import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Class for Aldavio RMI login dialog.
 *
 */
public class WebStartLoginCredentialsPanel extends LoginCredentialsPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Stays null when the constructor's attempt fails; doInBackground then creates it on first
     * use.
     */
    IUserAuthenticator userAuthenticator = null;    

    /**
    * Constructor.
    */
    @SuppressWarnings({ "unused", "deprecation" })
    public WebStartLoginCredentialsPanel(int maxIdleMinutes) {
        super(maxIdleMinutes);

        try{
        	// Any Throwable is only logged, so the panel is still built and the connection is
        	// retried at validation time.
        	userAuthenticator = LoginFrameUtil.prepareConfigRMIConnection();
        }catch(Throwable e){
        	Log.error(getName(), "swingWorker - doInBackground()", e);
        }
    }

        /**
        * Validates the entered credentials on a background thread.
        * @param loginCredentials
        */
        protected void initiateValidateLogin(final LoginCredentials loginCredentials){  
        	SwingWorker<ValidateLoginCredentialResultHolder, Void> swingWorker = new SwingWorker<ValidateLoginCredentialResultHolder, Void>(){ 
               
        		protected ValidateLoginCredentialResultHolder doInBackground() throws Exception{                       
                    try{               
                    	LoginCredentials loginCredentials = getLoginCredentials(); 
                    	String user = getSubId(loginCredentials.getUser());
                    	// The hash input is the sub id followed by the password, e.g. user "abc"
                    	// with password "pw" hashes "abcpw".
                    	String password = AldavioPasswordService.hashAndHex(user + loginCredentials.getPassword());

                    	Set localIpSet = JnlpUtil.getLocalIpSet();
                    	String localHostName = JnlpUtil.getLocalHostName();

                    	// If this retry also fails, the exception goes to the catch below and the
                    	// user sees the critical-error dialog.
                    	if (userAuthenticator == null) {
                    		userAuthenticator = LoginFrameUtil.prepareConfigRMIConnection();
                    	}
                    	AuthenticationResult authenticationResult = userAuthenticator
                    			.authenticate(user, password, localIpSet, localHostName, true, false);

                    	Log.notice(WebStartLoginCredentialsPanel.class.getName(), "doInBackground", 
                    	"isAuthenticated()  " + authenticationResult.isAuthenticated());

                    	ValidateLoginCredentialResult validateLoginCredentialResult = null;
                    	if (authenticationResult.isAuthenticated()) {                        	
                    		validateLoginCredentialResult = new ValidateLoginCredentialResult(WebStartLoginCredentialsPanel.this, true, "");
                    	} else {
                    		// When authentication is refused, the status message text becomes the
                    		// dialog text shown in done().
                    		validateLoginCredentialResult = new ValidateLoginCredentialResult(WebStartLoginCredentialsPanel.this, false, authenticationResult
                    				.getPMStatusMessage().getMessage());
                    	}
                    	// The holder carries either a result with a null exception or, from the
                    	// catch below, an exception with a null result; done() tests the exception
                    	// first.
                    	return (new ValidateLoginCredentialResultHolder(WebStartLoginCredentialsPanel.this, validateLoginCredentialResult, null));
                    }catch(Exception e){
                    	// Only Exception subclasses are caught here; an Error leaves
                    	// doInBackground and reaches done() through get(), whose catch shows the
                    	// same critical dialog.
                    	Log.error(WebStartLoginCredentialsPanel.this.getName(), "swingWorker - doInBackground()", e);
                        return (new ValidateLoginCredentialResultHolder(WebStartLoginCredentialsPanel.this, null, e));
                    }
                }
                @Override
                protected void done() {
                   try{                      
                       // done() runs on the event thread after doInBackground finishes, so get()
                       // returns without waiting.
                       ValidateLoginCredentialResultHolder validateLoginCredentialResultHolder = get();
                       
                       if(validateLoginCredentialResultHolder.getException() != null)	{
                    	   Exception exception = validateLoginCredentialResultHolder.getException();
                    	   Log.error(getName(), "swingWorker - done()", exception);
                           MultiMonitorOptionPane.showMessageDialog(dialog,
                                   "Critical error happened during login ",
                                   "Login failed",
                                   JOptionPane.ERROR_MESSAGE);
                           disableEnableButtons(true);
                           return;
                       }

                       ValidateLoginCredentialResult validateLoginCredentialResult = validateLoginCredentialResultHolder.getValidateLoginCredentialResult();
                    
                       // On success the buttons are re-enabled before the panel is disposed.
                       if(validateLoginCredentialResult.isValid()){
                    	   disableEnableButtons(true);
                    	   disposeLoginPanel();
                       }
                       else
                       {
                           MultiMonitorOptionPane.showMessageDialog(dialog,
                        		   validateLoginCredentialResult.getErrorMessage(),
                                   "Login failed",
                                   JOptionPane.ERROR_MESSAGE);
                           // On rejection the password field is cleared and focused so the user
                           // can retype, and the buttons are re-enabled for another try.
                           passwordLabelpf.setText("");
                           passwordLabelpf.requestFocus();
                           disableEnableButtons(true);
                           return;
                       }
                    }catch (Exception e){
                    	Log.error(getName(), "swingWorker - done()", e);
                        MultiMonitorOptionPane.showMessageDialog(dialog,
                                "Critical error happened during login ",
                                "Login failed",
                                JOptionPane.ERROR_MESSAGE);
                        disableEnableButtons(true);
                        return;
                    }
                }
         };
         swingWorker.execute();    	
    }
   
    
    protected void shutdown() {
        // Running on a separate thread keeps the caller from waiting on the remote update and the
        // exit.
        Runnable r = new Runnable() {
            @Override
			public void run() {
                try {
                    Log.notice(WebStartLoginCredentialsPanel.class.getName(),  "shutdown", "Shutdwon Started");
                    // The active date is updated before Log.shutdown so that a failure in it can
                    // still be logged.
                    updateActiveDate();
                    Log.shutdown();
                }  catch (Throwable t) {
                    // System.exit does not return, so after a Throwable the process ends with
                    // status 1; the finally block's exit(0) runs only on the normal path.
                    t.printStackTrace();
                    System.exit(1);
                } finally {
                    System.exit(0);
                }
            }
        };
        new Thread(r).start();
    }

    private void updateActiveDate(){
        try {
        	LoginCredentials loginCredentials = getLoginCredentials();
        	// The user id is derived with getSubId, as at login, so the record updated belongs to
        	// the user who logged in.
        	String user = getSubId(loginCredentials.getUser());
            PasswordManagerFactory.getManager().updateActiveDate(user);
        } catch (Exception e) {
            // Errors are only logged so that shutdown continues to Log.shutdown and exit.
            Log.error(getName(), "updateActiveDate", e);
        }
    }   
}
