package com.aldavio.configuration.ui.editor;

import com.indigo.neuron.gui.components.NumberSpinner;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.Editor;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Editor backed by a <code>NumberSpinner</code> holding either long or
 * double values, as chosen by the constructor.
 * @see NumberSpinner
 * @see NumberEditor
 * 
 */
public class NumberSpinnerEditor implements Editor {

    private NumberSpinner spinner;
    
    
    public NumberSpinnerEditor() {
    	
        // The default spinner covers the whole long range with a step of 1.
        this( Long.MIN_VALUE, Long.MAX_VALUE, 1L );
    }


    /**
     * Creates a number spinner in which the values are longs.
     * @param minimum
     * @param maximum
     * @param stepSize
     */
    public NumberSpinnerEditor( long minimum, long maximum, long stepSize ) {
    	
        spinner = NumberSpinner.createLongSpinner( minimum, maximum, stepSize );
    }


    /**
     * Creates a number spinner in which the values are doubles.
     * @param minimum
     * @param maximum
     * @param stepSize
     * @param fractionDigits
     */
    public NumberSpinnerEditor( double minimum, double maximum, double stepSize, int fractionDigits ) {
    	
        spinner = NumberSpinner.createDoubleSpinner( minimum, maximum, stepSize, fractionDigits );
    }


    /**
     * Replaces the spinner if the given state is a <code>NumberSpinner</code>.
     * @param stateObj
     */
    public void init( Object stateObj ) {
    	
        // Any other state is ignored. A replacement spinner is returned by getEditorComponent only
        // from now on, so call this before the component is placed in a container.
        if( stateObj == null || !( stateObj instanceof NumberSpinner ) ) return;
        spinner = (NumberSpinner)stateObj;
    }


    public void set( Object value ) {
    	
        spinner.setValue( value );
    }


    public void setEditable( boolean canEdit ) {
    	
        spinner.setEnabled( canEdit );
    }


    public void clear() {
    	
        spinner.setValue( null );
    }


    public Object get() throws Exception {
    	
        // Returns whatever the spinner holds: long or double values per the constructor, unless
        // init supplied another spinner.
        return spinner.getValue();
    }


    public JComponent getEditorComponent() {
    	
        return spinner;
    }


    public boolean isEditable() {
        
    	return spinner.isEnabled();
    }


    public void close() {}

	
	/*
	 * Quick test of the editor.
	 */
	public static void main( String[] args ) {

		// Uses the double constructor: 0 to 100, step 0.2, three fraction digits.
		final NumberSpinnerEditor ne = new NumberSpinnerEditor( 
				new Double(0), new Double(100), new Double(0.2), 3 );
		
		JPanel p = new JPanel();
		p.setLayout( new FlowLayout() );
		p.add( ne.getEditorComponent() );
		
		JButton okB = new JButton( "OK" );
		okB.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent evt ) {

				try {
					System.out.println( ne.get());
					Object obj = ne.get();
					if( obj != null ) 
						UIUtils.showMessage( ne.get().toString(), ne.getEditorComponent() );
				}
				catch( Exception e ) {
					e.printStackTrace();
				}
			}

		} );
		
		JButton clearB = new JButton( "CLEAR" );
		clearB.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) { ne.clear(); }
		} );
		
		// A Swing component has only one parent, so adding it again moves it rather than showing
		// two spinners. It ends up before the buttons.
		p.add( ne.getEditorComponent() );
		p.add( okB );
		p.add( clearB );
		
		UIUtils.showInFrame( "Number Spinner", p );

	}

}
