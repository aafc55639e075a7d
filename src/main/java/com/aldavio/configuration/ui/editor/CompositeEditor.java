/*
 * Combines several named member editors into one editor whose value is a map from member name to
 * member value. init takes a Map of String names to EditorProperty descriptions and asks
 * ConfigEditorFactory to build each member. It then lays the members out as labelled panels inside
 * a flow panel. set, get, clear, setEditable and close forward to the members. Panels follow
 * HashMap iteration order, not the order of the init map. get needs init to have created the
 * members first.
 */
package com.aldavio.configuration.ui.editor;

import com.indigo.utils.Log;
import com.aldavio.configuration.EditorProperty;
import com.aldavio.configuration.ui.ConfigEditorFactory;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.Editor;
import com.aldavio.library.ui.editor.StringEditor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CompositeEditor implements Editor
{
	/**
	 * Class name used as the source tag in the Log.debug calls.
	 */
	private static String CLASS_NAME = CompositeEditor.class.getName();
	/**
	 * Holds one label-plus-editor panel per member and is rebuilt by createCompositeComponent.
	 */
	protected JPanel componentPanel = new JPanel(new FlowLayout());
	protected Map<String, Editor> memberEditors;
	private boolean showEditorLabels = true;
	/**
	 * Labels of the current panels, kept so that setShowEditorLabels can show or hide them after
	 * layout.
	 */
	private List<JLabel> editorLabels = new ArrayList<JLabel>();


	//Methods Implemented from Editor
	public void init(Object state)
	{
		if(state == null || !(state instanceof Map)) // basic check
			return;

		Map stateMap = (Map)state;

		Iterator entryIter = stateMap.entrySet().iterator();

		while(entryIter.hasNext())
		{
			Map.Entry entry = (Map.Entry)entryIter.next();
			// Entries with the wrong key or value type are removed through the iterator, which
			// changes the caller's map; an unmodifiable map throws UnsupportedOperationException
			// here.
			if(!(entry.getKey() instanceof String && entry.getValue() instanceof EditorProperty)) // If the state is not Map<String, EditorProperty>
				entryIter.remove();
		}
		// When no valid entries are left, any earlier members and panels stay as they were.
		if(stateMap.isEmpty())
			return;
		setMemberEditors(stateMap);
		createCompositeComponent();
	}


	/**
	 * Uses member editor properties to create component and populate contents which are GUI components corresponding to editors.
	 */
	protected void createCompositeComponent()
	{
		if(memberEditors == null)
			return;

		// Old labels and panels are dropped first so that a second init does not add duplicates.
		editorLabels.clear();
		componentPanel.removeAll();

		for (Map.Entry<String, Editor> member : memberEditors.entrySet()) {
			componentPanel.add(getMemberEditorPanel(member.getKey(), member.getValue()
					.getEditorComponent())); // put the label and the editor in a flow panel.
		}
	}


	//Methods implemented from Editor

	public void set(Object value)
	{
		if(!(value instanceof Map)) // check incoming value
		{
			Log.debug(CLASS_NAME, "set", "Set called on composite editor with object of wrong type : " + value);
			return;
		}

        if(memberEditors == null) // if composite editor has no member editors.
        {
           //trying to set value when this editor did not have any member editor initialized
            return;
        }

		Map<String, Object> valuesMap = (Map<String, Object>)value;

		// Only names found both in the map and in memberEditors are set; other members keep their
		// current values.
		for (Map.Entry<String, Object> valueEntry : valuesMap.entrySet())
		{
			Editor member =  memberEditors.get(valueEntry.getKey());
			if(member == null)
				continue;

			member.set(valueEntry.getValue());
		}
	}

	public void setEditable(boolean editable)
	{
		if(memberEditors == null)
			return;
		for (Editor member : memberEditors.values()) {
			member.setEditable(editable);
		}
	}

	public void clear()
	{
		if(memberEditors == null)
			return;
		for (Editor member : memberEditors.values()) {
			member.clear();
		}
	}

	public Object get() throws Exception
	{
		Map<String, Object> memberData = new HashMap<String, Object>();
		// An exception from any member's get propagates, and no partial map is returned.
		for (Map.Entry<String, Editor> memberEditorEntry : memberEditors.entrySet()) {

			memberData.put(memberEditorEntry.getKey(), memberEditorEntry.getValue().get());
		}

		return memberData;
	}

	public JComponent getEditorComponent()
	{
		return componentPanel;
	}

	/**
	 * True when at least one member is editable, and false when there are no members.
	 */
	public boolean isEditable() {
		if(memberEditors == null)
			return false;
		for (Editor member : memberEditors.values()) {
			if(member.isEditable())
				return true;
		}
		return false;
	}

	public void close() {
		if(memberEditors == null)
			return;
		for (Editor member : memberEditors.values()) {
			member.close();
		}

	}

	/**
	 * Shows or hides the labels of the member editors.
	 * @param showEditorLabels
	 */
	public void setShowEditorLabels(boolean showEditorLabels)
	{
		// The flag applies to labels made later in getMemberEditorPanel and, through the loop
		// below, to labels already shown.
		this.showEditorLabels = showEditorLabels;

		if(editorLabels == null)
			return;

		for (JLabel editorLabel : editorLabels) {
			editorLabel.setVisible(showEditorLabels);
		}
	}

	public boolean isShowEditorLabels()
	{
		return this.showEditorLabels;
	}


	//Helper methods

	private void setMemberEditors(Map<String, EditorProperty> memberEditorProperties)
	{
		memberEditors = new HashMap<String, Editor>();
		
		// A member whose editor fails to build or comes back null is logged and left out, so
		// memberEditors can have fewer entries than the property map.
		for (Map.Entry<String,EditorProperty> editorPropEntry : memberEditorProperties.entrySet()) {
			EditorProperty editorProp = editorPropEntry.getValue();
			if(editorProp == null)
				continue;

			try
			{
				Editor editor = createMemberEditor(editorProp);
				if(editor != null)
				{
					memberEditors.put(editorPropEntry.getKey(), editor);
				}
				else
					Log.debug(CLASS_NAME, "setMemberEditors", "Member editor null for editor property : " + editorProp);
			}
			catch(Exception e)
			{
				Log.debug(CLASS_NAME, "", "Could not instantiate editor for EditorProperty : " + editorProp + " . Reason : " + e.getMessage());
				continue;
			}
		}

    }

	private Editor createMemberEditor(EditorProperty editorProperty) throws Exception
	{
           // Construction is delegated to ConfigEditorFactory; its exceptions are caught and
           // logged in setMemberEditors.
           return ConfigEditorFactory.getModifiedEditor(editorProperty);

	}

    private JPanel getMemberEditorPanel(String editorLabel, JComponent editorComponent) {
		JPanel memberEditorPanel = new JPanel(new BorderLayout());
		JLabel editorLabelComponent = new JLabel(editorLabel);
		// Visibility comes from the flag at creation time; later changes go through
		// setShowEditorLabels.
		editorLabelComponent.setVisible(showEditorLabels);
		editorLabels.add(editorLabelComponent);
		memberEditorPanel.add(editorLabelComponent, BorderLayout.NORTH);
		memberEditorPanel.add(editorComponent, BorderLayout.SOUTH);

		return memberEditorPanel;
	}

	/**
	 * testing compositeEditor
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {

		// Demo combining a StringEditor and a ComboBoxEditor, whose property map carries
		// constructor parameter classes and values for three options. The composite's own map sets
		// showEditorLabels to false. OK shows the map returned by get, and CLEAR clears every
		// member.
		String[] unitsList = {"opt1", "opt2", "opt3"};

		// editor properties
		EditorProperty stringEditorProperty = new EditorProperty(StringEditor.class.getName(), null, "Hello");

		Map<String, Object> comboEditorPropsMap = new HashMap<String, Object>();
        comboEditorPropsMap.put("ConstructorParamClasses", new Class[]{Object[].class});
        comboEditorPropsMap.put("ConstructorParams", new Object[]{unitsList});
		comboEditorPropsMap.put("editable", true);

		EditorProperty comboEditorProperty = new EditorProperty(ComboBoxEditor.class.getName(), comboEditorPropsMap, null);

		//Init parameter (Map<String, EditorProperty>
		Map<String, EditorProperty> compositeEditorInitParam = new LinkedHashMap<String, EditorProperty>();
		compositeEditorInitParam.put("String", stringEditorProperty);
		compositeEditorInitParam.put("Combo", comboEditorProperty);

		Map<String, Object> compositeEditorProps = new HashMap<String, Object>();
		compositeEditorProps.put("showEditorLabels", false);
		EditorProperty editorProperty = new EditorProperty(CompositeEditor.class.getName(), compositeEditorProps, compositeEditorInitParam);

		final Editor composite = ConfigEditorFactory.getModifiedEditor(editorProperty);

		JPanel p = new JPanel();
		p.setLayout(new FlowLayout());

		p.add(composite.getEditorComponent());
		JButton okB = new JButton("OK");
		okB.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				try {

					Object obj = composite.get();

					if(obj != null)
						UIUtils.showMessage(composite.get().toString(), composite.getEditorComponent());
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		JButton clearB = new JButton("CLEAR");
		clearB.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				composite.clear();
			}
		});

		p.add(okB);
		p.add(clearB);

		UIUtils.showInFrame("TestCompositeEditor", p);
	}
}
