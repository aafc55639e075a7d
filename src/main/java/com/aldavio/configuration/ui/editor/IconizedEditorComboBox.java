/*
 * A JIDE combo box whose text editor shows an icon for its editor class at the leading edge. For
 * some editor classes it shows "[...]" or "[]" in place of the value. The constructor stores the
 * editor class and cell editor and looks up the icon once. Each component built by
 * createEditorComponent is an inner class that reads those three fields, and setItem calls
 * isValueEmptyOrNull to choose the placeholder. A null icon means no label and the normal
 * preferred size.
 */
package com.aldavio.configuration.ui.editor;

import com.jidesoft.combobox.AbstractComboBox;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ui.table.ConfigTableEditorPanel;
import com.aldavio.configuration.ui.table.TableEditorUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.CellEditor;
import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * ComboBox with the icon that represents the ConfigPropertyEditor and uses
 * a CellEditor as its editor.
 */
public abstract class IconizedEditorComboBox extends AbstractComboBox {

	private static final long	serialVersionUID	= 1L;
	private Icon				icon;
	private String				editorClass;
	private CellEditor			cellEditor;
	
	
	public IconizedEditorComboBox( String editorClass, CellEditor cellEditor ) {

		this.editorClass = editorClass;
		this.cellEditor = cellEditor;
		
		setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );
		// The icon is fetched only here, so later changes in the registry do not reach this combo
		// box; a null result turns off both the label and the fixed size.
		icon = ConfigEditorIconRegistry.getInstance().getIcon( editorClass );
	}

	
	public EditorComponent createEditorComponent() {

		// Each call builds a new editor component typed by getType(), and every one of them shares
		// this instance's icon and editor class.
		return new CustomEditorComponent( getType() );
	}


	private class CustomEditorComponent extends AbstractComboBox.DefaultTextFieldEditorComponent {

		private static final long	serialVersionUID	= 1L;
		private JLabel				iconLabel;


		/**
		 * Creates a new CustomEditorComponent object.
		 */
		@SuppressWarnings("unchecked")
		public CustomEditorComponent( Class clazz ) {

			super( clazz );
			if ( icon != null ) {

				// create icon label
				iconLabel = new JLabel();
				iconLabel.setOpaque( false );
				iconLabel.setIcon( icon );
				// BEFORE_LINE_BEGINS puts the icon at the leading side of the text field, so it is
				// on the left in left-to-right layouts.
				add( iconLabel, BorderLayout.BEFORE_LINE_BEGINS );
			}
		}


		public void setItem( Object object ) {

			// The superclass sets the text first; the placeholder below then overwrites it, and
			// any other cell editor keeps the plain value text.
			super.setItem( object );
			//to display '[]' or '[...]' instead of value in case of
			//ConfigPropertyCellEditor.
			if ( !ConfigEditorIconRegistry.getInstance().isValueDisplay( editorClass )) {
				if ( cellEditor instanceof ConfigPropertyCellEditor ) {
					if( !isValueEmptyOrNull( object ))
						setText( "[...]" );
					else
						setText( "[]" );
				}
			}
		}


		public Dimension getPreferredSize() {

			// With an icon the size is a fixed 100 by 20, whatever the text and icon sizes are.
			if ( icon != null )
				return new Dimension( 100, 20 );
			else
				return super.getPreferredSize();
		}
	}
	
	
	/**
	 * Verifies editor value is empty or not.
	 */
	protected boolean isValueEmptyOrNull( Object value ) {

		// An empty ArrayList or "" returns true and shows "[]"; "abc" returns false and shows
		// "[...]".
		if( value == null )
			return true;
		
		// Only the table editor class reads emptiness from its table data; a Config used with any
		// other editor class goes on to the List, Map and String tests below.
		if( value instanceof Config 
				&& editorClass.equals( ConfigTableEditorPanel.class.getName() ) ) {
			
			@SuppressWarnings( "unchecked" )
			List<Map<String, Object>> tableData = 
					TableEditorUtilities.getTableData( ( Config ) value );
			
			if ( ( tableData == null ) || tableData.isEmpty() )
				return true;

			return false;
		}
		else if( value instanceof List ){
			
			List v = ( List ) value;
			
			return v.isEmpty();
		}
		else if( value instanceof Map ){
			
			Map v = ( Map ) value;
			
			return v.isEmpty();
		}
		else if( value instanceof String ){
			
			String v = ( String ) value;
			
			return v.isEmpty();
		}
		
		// Any other type, such as an Integer, counts as non-empty.
		return false;
	}
}
