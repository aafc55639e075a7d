/*
 * A Swing editor for a string-to-string map, shown as one row per entry with key and value text
 * fields and a Remove button. propertyMap records the entries that rows were made from, and set()
 * uses it to skip entries that are already shown. compMap pairs each row's key editor with its
 * value editor in row order. get() reads only compMap, so typed edits, rows added with Add and
 * removed rows all show up there. The constructor's map becomes propertyMap itself, and its
 * entries become the first rows.
 */
package com.aldavio.configuration.ui.editor;

import com.jidesoft.swing.JideSwingUtilities;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.AbstractPropertyEditor;
import com.aldavio.library.ui.editor.Editor;
import com.aldavio.library.ui.editor.StringEditor;
import com.aldavio.library.util.JIDEUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Property List editor used for setting key-value pairs as a Map. While setting the map pass a LinkedHashMap
 * if you want it to be display in specific order.
 * 
 * 
 */
@SuppressWarnings("unchecked")
public class PropertyListEditor extends AbstractPropertyEditor {

	/**
	 * This is the caller's map, not a copy, so clear(), set() and Remove change it too.
	 */
	private Map<String, String> 	propertyMap;
	private JButton 				addPropertyButton;
	private JPanel 					buttonPanel;
	private JPanel 					keyValuePanel;
	private JPanel 					mainPanel;
	private JPanel 					editor;
	/**
	 * Insertion order is row order, so get() visits the rows from top to bottom.
	 */
	private Map<Editor, Editor> 	compMap 			= new LinkedHashMap<Editor, Editor>();


	/**
	 * Create PropertyList editor with no key-value pair
	 */
	public PropertyListEditor() {

		this( new HashMap<String, String>() );
	}


	/**
	 * Create PropertyListEditor with particular key-value pair
	 * 
	 * @param propertyMap
	 */
	public PropertyListEditor( Map<String, String> propertyMap ) {

		this.propertyMap = propertyMap;
		initComponents();
	}


	/**
	 * @see com.aldavio.library.ui.editor.AbstractPropertyEditor#clear()
	 */
	@Override
	public void clear() {

		// Empties every key and value field but keeps the rows, and empties propertyMap so a later
		// set() fills rows again.
		propertyMap.clear();
		for ( Map.Entry<Editor, Editor> entry : compMap.entrySet() ) {
			entry.getKey().clear();
			entry.getValue().clear();
		}
	}


	/**
	 * @see com.aldavio.library.ui.editor.AbstractPropertyEditor#get()
	 */
	@Override
	public Object get() throws Exception {

		// The result is a new HashMap built from the fields, so it does not keep row order and is
		// not propertyMap.
		Map<String, String> map = new HashMap<String, String>();
		for ( Map.Entry<Editor, Editor> entry : compMap.entrySet() ) {
			String key = (String) entry.getKey().get();
			String value = (String) entry.getValue().get();
			// A row with a blank key or value, such as a fresh Add row, is left out. If two rows
			// share a key, the lower row wins because it is put last.
			if ( !StringUtils.isBlank( key ) && !StringUtils.isBlank( value ) ) {
				map.put( key, value );
			}
		}
		return map;
	}


	/**
	 * @see com.aldavio.library.ui.editor.AbstractPropertyEditor#getEditorComponent()
	 */
	@Override
	public JComponent getEditorComponent() {

		return editor;
	}


	/**
	 * @see com.aldavio.library.ui.editor.AbstractPropertyEditor#set(java.lang.Object)
	 */
	@Override
	public void set( Object value ) {

		// If the map already holds a=1, setting {a=1, b=2} adds a row only for b. Setting a=3 then
		// adds a second "a" row and replaces the stored value; the old row stays.
		Map<String, String> propertyMap = (Map<String, String>) value;
		for ( Map.Entry<String, String> entry : propertyMap.entrySet() ) {
			if ( !( this.propertyMap.containsKey( entry.getKey() ) && ( this.propertyMap.get( entry.getKey() ) ).equals( entry.getValue() ) ) ) {
				this.propertyMap.put( entry.getKey(), entry.getValue() );
				addComponent( entry.getKey(), entry.getValue() );
			}
		}
	}


	private void initComponents() {

		editor = new JPanel( new BorderLayout() );
		mainPanel = new JPanel();
		buttonPanel = new JPanel();
		addPropertyButton = new JButton( "Add" );
		mainPanel.setLayout( new BorderLayout() );
		keyValuePanel = new JPanel();
		keyValuePanel.setLayout( new BoxLayout( keyValuePanel, BoxLayout.Y_AXIS ) );
		buttonPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
		addPropertyButton.setToolTipText( "Add a new field" );
		addPropertyButton.addActionListener( new java.awt.event.ActionListener() {

			public void actionPerformed( java.awt.event.ActionEvent evt ) {

				addButtonActionPerformed(evt);
			}
		} );

		buttonPanel.add( addPropertyButton );
		mainPanel.add( buttonPanel, BorderLayout.NORTH );
		// MapUtils.isNotEmpty also accepts a null map, which then adds no rows.
		if ( MapUtils.isNotEmpty( propertyMap ) ) {
			for ( Map.Entry<String, String> entry : propertyMap.entrySet() ) {
				addComponent( entry.getKey(), entry.getValue() );
			}
		}
		// The rows are added before the row panel is placed in the layout, so the first display
		// already shows them.
		mainPanel.add( JideSwingUtilities.createTopPanel( keyValuePanel ),
				BorderLayout.CENTER );
		editor.add( mainPanel, BorderLayout.CENTER );
		editor.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
	}


	private void addButtonActionPerformed( java.awt.event.ActionEvent evt ) {

		// The blank row goes into compMap but not propertyMap, so it counts in get() only after
		// both fields are filled.
		addComponent( "", "" );
		editor.updateUI();
	}


	private void removeButtonActionPerformed( java.awt.event.ActionEvent evt ) {

		// The event source is a Remove button, and its parent is the row panel it was added to in
		// addComponent.
		keyValuePanel.remove( ( (JComponent) evt.getSource() ).getParent() );
		keyValuePanel.updateUI();
		keyValuePanel.validate();
		keyValuePanel.invalidate();
	}


	private void addComponent( String key, String value ) {

		JPanel jPanel1 = new JPanel();
		jPanel1.setBorder( BorderFactory.createEmptyBorder( 3, 0, 3, 0 ) );
		final Editor keyEditor = new StringEditor( 10 );
		keyEditor.set( key );
		Editor valueEditor = new StringEditor( 10 );
		valueEditor.set( value );
		JButton removeButton = new JButton( "Remove" );
		jPanel1.setLayout( new BoxLayout( jPanel1, BoxLayout.X_AXIS ) );
		// The field takes the height the Add button has at this moment, so rows line up with it.
		keyEditor.getEditorComponent().setPreferredSize(
				new Dimension(
						keyEditor.getEditorComponent().getWidth(),
						addPropertyButton.getHeight() ) );
		jPanel1.add( keyEditor.getEditorComponent() );
		jPanel1.add( Box.createHorizontalStrut( 6 ) );
		valueEditor.getEditorComponent().setPreferredSize(
				new Dimension(
						valueEditor.getEditorComponent().getWidth(),
						addPropertyButton.getHeight() ) );
		jPanel1.add( valueEditor.getEditorComponent() );
		removeButton.setToolTipText( "Remove this field" );
		removeButton.addActionListener( new java.awt.event.ActionListener() {

			public void actionPerformed( java.awt.event.ActionEvent evt ) {

				// The row is dropped, and so is the entry it was filled from, so a later set()
				// with the same key and value brings the row back.
				compMap.remove( keyEditor );
				// key and value are the row's starting text, so a row typed in after Add, with ""
				// and "", removes no real entry.
				propertyMap.remove( key, value );
				removeButtonActionPerformed( evt );
			}
		} );

		jPanel1.add( Box.createHorizontalStrut( 6 ) );
		jPanel1.add( removeButton );
		// The key editor object is the map key, and the Remove listener uses that same object to
		// drop the row.
		compMap.put( keyEditor, valueEditor );
		keyValuePanel.add( jPanel1 );
		keyValuePanel.updateUI();
		mainPanel.updateUI();
	}


	public static void main( String args[] ) {

		Map<String,String> map = new HashMap<String,String>();
		map.put("Key1","Value1");
		map.put("Key2","Value2");
		// The JIDE licence check runs before any JIDE component, such as the panel from
		// JideSwingUtilities, is created.
		JIDEUtil.verifyLicence();

		final PropertyListEditor propertyEditor = new PropertyListEditor();
		// The editor starts empty, so both demo entries become rows here; OK prints the map that
		// get() builds.
		propertyEditor.set( map );

		JButton okButton = new JButton( "OK" );
		okButton.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e ) {

				try {
					System.out.println( propertyEditor.get() );
				} catch ( Exception e1 ) {
					e1.printStackTrace();
				}
			}
		} );

		JPanel testPanel = new JPanel( new BorderLayout() );
		testPanel.add( new JScrollPane( propertyEditor.getEditorComponent() ), BorderLayout.CENTER );
		testPanel.add( okButton, BorderLayout.SOUTH );
		UIUtils.showInFrame( null, testPanel );
	}
}
