/*
 * Wraps a JComboBox over a DefaultComboBoxModel as a single-value property editor, with protected
 * hooks for subclasses. createComboBox builds the box, and getViewObject maps each item before it
 * enters the model or is selected. getValue and getDisplayString choose the text the renderer
 * shows. Items come from a constructor array, an initialize call or a ValueProvider, and
 * setValueProvider rebuilds both model and box. The sort flag is applied only by the Collection
 * overload of initialize.
 */
package com.aldavio.configuration.ui.editor;

import com.aldavio.configuration.ValueProvider;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.AbstractPropertyEditor;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

public class ComboBoxEditor extends AbstractPropertyEditor
{
	private DefaultComboBoxModel editorModel;
	private JComboBox editor;
	private ValueProvider valueProvider;
	private Object[] valueProviderValues;
	private boolean	sort = false;
	/**
	 * Constructor
	 */
	public ComboBoxEditor() {
		this( new Object[]{});
	}

	public ComboBoxEditor( Object[] values ) {
		this(values, false);
	}
	public ComboBoxEditor( Object[] values, boolean sort) {
		this.sort = sort;
		initComponents( values );
	}

	protected Object getValue( Object value ) {
		return value;
	}

	private void initComponents(Object[] values) {
		editorModel = new DefaultComboBoxModel();
		editor = createComboBox( editorModel );

		// A null display string keeps the default text already set by the super call.
		getEditor().setRenderer( new DefaultListCellRenderer() {
			@SuppressWarnings({"raw-types", "unchecked"})
			public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
				Component c = super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
				String str = getDisplayString( getValue( value ));
				if ( str != null ) {
					setText( str );
				}
				return c;
			}
		} );
		initialize(values);
	}

	// Methods implemented from Editor interface

	public void set( Object value ) {
		Object item = getViewObject( value );
		editor.setSelectedItem( item );
	}

	public Object get() throws Exception {
		return editor.getSelectedItem();
	}

	public void setEditable( boolean editable ) {
		editor.setEditable( editable );
	}

	/**
	 * Clearing selects the first item rather than nothing; with an empty model the selection is
	 * left as it is.
	 */
	public void clear() {
		selectFirstItem();
	}

	public JComponent getEditorComponent() {
		return editor;
	}

	// ComboBoxEditor specific methods

	public void selectFirstItem() {

		if( editorModel.getSize() > 0 )
		{
			editor.setSelectedIndex(0);
		}
	}

	public JComboBox getEditor() {
		return editor;
	}

	protected JComboBox createComboBox(ComboBoxModel model){
		return new JComboBox(model);
	}

	protected Object getViewObject( Object obj ) {
		return obj;
	}

	protected String getDisplayString(Object obj) {
		return obj != null ? obj.toString() : null;
	}

	public DefaultComboBoxModel getEditorModel(){
		return this.editorModel;
	}

	public void clearData()
	{
		getEditorModel().removeAllElements();
	}

	/**
	 * Wraps one item in an array; a Collection argument picks the Collection overload instead,
	 * because overloads are chosen by static type.
	 */
	public void initialize(Object item){
		initialize( new Object[] { item } );
	}

	public void initialize(Object[] items)
	{
		clearData();
		for( int i=0; i<items.length; i++ )
		{
			Object item = items[i];
			// Each item passes through getViewObject here, and set applies it again to items[0]
			// when selecting it.
			item = getViewObject( item );
			getEditorModel().addElement( item );
		}
		if( items.length > 0 ) {
			set( items[0] );
		}
	}

	public void initialize( Collection collection )
	{
		clearData();
		Iterator itr =  null;
		// Sorting works on a copy, so the caller's collection keeps its order; the elements must
		// be mutually Comparable.
		if(sort) {
			List list = new ArrayList(collection);
			Collections.sort(list);
			itr = list.iterator();
			
		}else {
			itr = collection.iterator();
		}
		Object firstItem = null;
		while( itr.hasNext() )
		{
			Object item = itr.next();
			item = getViewObject( item );
			// firstItem is the first non-null view item. If all items are null or the collection
			// is empty, null is selected.
			if( firstItem == null )
			{
				firstItem = item;
			}
			getEditorModel().addElement( item );
		}
		editor.setSelectedItem( firstItem );
	}

	public ValueProvider getValueProvider() {
		return valueProvider;
	}

	/**
	 * Sets the value provider and rebuilds the combo box from its values.
	 * @param valueProvider
	 */
	public void setValueProvider(ValueProvider valueProvider) {
		this.valueProvider = valueProvider;
		// initComponents creates a new model and combo box, so code still holding the old box no
		// longer sees updates.
		initComponents(getValueProviderValues());
	}

	/**
	 * Example: provider values ["b","a"] with isSortable true give {"a","b"}, and a null provider
	 * or an empty value gives an empty array. The result is also stored in valueProviderValues.
	 */
	public Object[] getValueProviderValues() {

		if ((valueProvider != null) && CollectionUtils.isNotEmpty(valueProvider.getValue())){

			// Copies the provider's list so that sorting does not reorder it.
			List<String> list = new ArrayList<String>((List<String>) valueProvider.getValue());
			if(valueProvider.isSortable()){
				Collections.sort(list);
			}

			valueProviderValues = list.toArray(new Object[valueProvider.getValue().size()]);

			return valueProviderValues;
		}
		return ArrayUtils.EMPTY_OBJECT_ARRAY;
	}


	public static void main( String[] args ) {
		ComboBoxEditor editor = new ComboBoxEditor( new Object[] { "One", "Two", "Three" } );
		editor.setEditable( false );
		UIUtils.showInFrame( "ComboBoxTest", editor.getEditorComponent() );
	}
}
