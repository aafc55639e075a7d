package com.aldavio.configuration.ui.editor;

import com.indigo.utils.Log;
import com.aldavio.library.ui.editor.Editor;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;

/**
 * A text field editor that parses its text as a number of the given type.
 * @see NumberSpinnerEditor
 * 
 */
public class NumberEditor implements Editor {

    private JTextField textField;
    private Class<?> type;
    
    
	/**
	 * Creates a NumberEditor with 10 columns.
	 */
	public NumberEditor( Class<?> type ) {
		
		this( type, 10 );
	}
	
	
    /**
     * Creates a NumberEditor.
     */
    public NumberEditor( Class<?> type, int columns ) {
    	
        this.type = type;
        textField = new JTextField( columns );
    }


    /** Clears the text of the text field. */
    public void clear() {
    	
        textField.setText( "" );
    }

	
    /** Has no functionality. */
    public void close() {}


    /** Gets the value as the given type (see constructor). */
    public Object get() throws Exception {
    	
        String txt = textField.getText().trim();
        
        // Blank or whitespace-only text gives null, not zero.
        if( StringUtils.isEmpty( txt ) ) return null;

        // Returns null for an unsupported type and the raw text if it cannot be parsed
        try{
        	// isAssignableFrom asks whether type is a supertype of each class, so Number or Object
        	// matches Long first. "1.5" then fails Long parsing and the raw text is returned.
        	// Types such as Short give null.
        	if( type.isAssignableFrom( Long.class ) )
                return Long.valueOf( txt );
            else if( type.isAssignableFrom( Double.class ) )
                return Double.valueOf( txt );
            else if( type.isAssignableFrom( Float.class ) )
                return Float.valueOf( txt );
            else if( type.isAssignableFrom( Integer.class ) )
            	return Integer.valueOf( txt );
            else return null;
        }
        catch( NumberFormatException nfe ){
        	Log.error( this.getClass().getName(), "get", nfe.getMessage() );
        	// Callers must accept a String here, not only a number.
        	return txt;
        }
    }


    /** @return the text field. */
    public JComponent getEditorComponent() {
    	
        return textField;
    }


    /** Has no functionality. */
    public void init( Object state ) {}


    /** Sets the value as its string form; null is ignored. */
    public void set( Object obj ) {
    	
        // A null value leaves the previous text in place; clear() is what empties it.
        if( obj == null ) return;
        textField.setText( obj.toString() );
    }


    public boolean isEditable() {
        
        return getEditorComponent().isEnabled();
    }


    public void setEditable( boolean b ) {
        
        getEditorComponent().setEnabled( b );
    }
}
