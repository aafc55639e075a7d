package com.aldavio.configuration.ui.editor;

import com.indigo.utils.Log;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.AbstractPropertyEditor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("rawtypes")
public class PasswordFieldEditor extends AbstractPropertyEditor {

	private JPasswordField	passwordField;
	private boolean			userPassWordEncryption;
	private String 			maskingPattern = null;  // passwords matching this pattern are shown unmasked
	private char 			defaultEchoChar = '*';

	
	/**
	 * Constructor the <code>Editor</code> without any object. By default, Decrypt
	 * the password if the value is String objet.
	 */
	public PasswordFieldEditor() {

		// The default constructor treats values as encrypted: set() decrypts for display and get()
		// encrypts.
		this( null, true );
	}
	
	
	/**
	 * Construct the EncryptedPassword editor
	 * @param returnDecryptedPassword When set to true, this password field editor will 
	 * treat the password as encrypted password, decrypt the password for editing
	 * and perform the encryption before returning the password
	 */
	public PasswordFieldEditor( boolean returnDecryptedPassword ) {
		
		this( null, returnDecryptedPassword );
	}


	/**
	 * Constructor the <code>Editor</code> with an optional initial password
	 * It can set the decrypt password behavior
	 * 
	 * @param encryptedPassword the encrypted password
	 * @param userPassWordEncryption When set to true, this password field editor will 
	 * treat the password as encrypted password, decrypt the password for editing
	 * and perform the encryption before returning the password
	 * 
	 */
	public PasswordFieldEditor( String encryptedPassword, boolean userPassWordEncryption ) {

		passwordField = new JPasswordField( 10 );
		this.userPassWordEncryption = userPassWordEncryption;
		// Runs before defaultEchoChar is read below. This works only because maskingPattern is
		// still null here, so set() leaves the echo char alone and the field's own default is
		// recorded.
		if( encryptedPassword != null ) {
			set( encryptedPassword ); // get the encrypted password
		}
		defaultEchoChar = passwordField.getEchoChar();
	}

	
	
	/**
	 * Set a pattern; passwords matching it are shown in clear text, others use the default echo char
	 * @param maskingPattern
	 */
	public void setMaskingPattern( String maskingPattern ) {

		// Takes effect on the next set() call. The echo char currently shown is not updated.
		this.maskingPattern = maskingPattern;
	}


	public void set( Object value ) {

		if( value == null )
			return;
		// Non-String values throw, while null is ignored.
		if( !( value instanceof String ) ) {
			throw new IllegalArgumentException( 
					"Expecting String, Input Obj : " + value.getClass().getName() );
		}
		String givenPassword = (String)value;
		if( StringUtils.isNotEmpty( maskingPattern ) ){
			// Pattern.matches needs the whole string to match. It tests the value as given, which
			// is the encrypted form when encryption is on. An invalid pattern throws from here.
			boolean matches = Pattern.matches( maskingPattern, givenPassword );
			if( matches ) {
				// An echo char of zero makes JPasswordField show the text unmasked.
				passwordField.setEchoChar( '\0' );	// show the actual password
			}
			else {
				passwordField.setEchoChar( defaultEchoChar );
			}
		}
		String decryptedPassword;
		if( userPassWordEncryption ) { // return the decrypted password
			try {
				decryptedPassword = ConfigHelper.decrypt( givenPassword );
			}catch( Exception e ) {
				Log.error( this.getClass().getName(), "set", 
						"Failed Decrypting value, Reason : " + e.getMessage());
				decryptedPassword = givenPassword; // fall back to the given value
			}
			passwordField.setText( decryptedPassword );
		}
		else {
			passwordField.setText( givenPassword );
		}
	}


	public Object get() throws Exception {
		// An empty field gives "", never null.
		String enteredPassword = String.valueOf( passwordField.getPassword() );
		// With encryption off, text passes through set() and get() unchanged. With it on, get()
		// returns an encrypted value, not the text shown.
		if ( !userPassWordEncryption ) {
			return enteredPassword;
		}
		else {
			String encryptedPassword = null;
			try {
				encryptedPassword = ConfigHelper.encrypt( enteredPassword );
			} catch ( Exception e ) {
				Log.logException( 5, e );
				encryptedPassword = enteredPassword;
			}
			return encryptedPassword;
		}
	}


	public void clear() {

		passwordField.setText( "" );
	}


	public void close() { }


	public JComponent getEditorComponent() {

		return passwordField;
	}


	public void init( Object state ) { }


	public void setEditable( boolean b ) {

		passwordField.setEnabled( b );
	}


	public boolean isEditable() {

		return passwordField.isEnabled();
	}


	public static void main( String[] args ) {

		final PasswordFieldEditor de = new PasswordFieldEditor( null, false );
		de.set( "samplepass" );
		JButton okButton = new JButton( "OK" );
		okButton.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e ) {

				try {
					System.out.println( de.get() );

				} catch ( Exception e1 ) {
					e1.printStackTrace();
				}
			}
		} );

		JButton clearButton = new JButton( "Clear" );
		clearButton.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e ) {

				de.clear();
			}
		} );

		JPanel panel = new JPanel( new BorderLayout() );
		panel.add( de.getEditorComponent(), BorderLayout.NORTH );
		panel.add( okButton, BorderLayout.CENTER );
		panel.add( clearButton, BorderLayout.SOUTH );

		UIUtils.showInFrame( "Date Editor Test", panel );
	}
}
