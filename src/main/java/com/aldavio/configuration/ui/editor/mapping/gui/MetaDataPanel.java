/*
 * Builds a form of configurable column settings for a MetaData. A column with a name label gets a
 * label, a colon and a text field; a column with a type label gets a label, a colon and a combo
 * box of type options. Each input is wrapped in a mirror stored by column key, and the register
 * methods attach a listener to all mirrors of one kind. Three parallel lists keep labels, colons
 * and inputs in step, so the three single-column grids built by layoutComponents line up row by
 * row.
 */
package com.aldavio.configuration.ui.editor.mapping.gui;

import com.aldavio.configuration.ui.editor.mapping.data.MetaData;
import com.aldavio.configuration.ui.editor.mapping.gui.mirror.ComboMirror;
import com.aldavio.configuration.ui.editor.mapping.gui.mirror.IMirror;
import com.aldavio.configuration.ui.editor.mapping.gui.mirror.TextMirror;
import com.aldavio.library.ui.UIUtils;

import configdescriptor.CustomMapping;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class MetaDataPanel extends JPanel
{

	/**
	 * Index i in labels, colonLabels and inputFields belongs to the same settings row.
	 */
	List<Component> labels = new ArrayList<Component> ();
	List<Component> colonLabels = new ArrayList<Component> ();
	List<Component> inputFields = new ArrayList<Component> ();
	/**
	 * Name mirrors by column key; a later column with the same key replaces the earlier entry.
	 */
	Map<String, IMirror> nameMirrorMap = new HashMap<String,IMirror>();
	Map<String, IMirror> typeMirrorMap = new HashMap<String,IMirror>();
	
	MetaData metadata;
	
	
	public MetaDataPanel(MetaData metadata)
	{
		this.metadata = metadata;
		init();
	}
	
	private void init()
	{
		// layoutComponents later replaces this with a GridBagLayout.
		setLayout( new BoxLayout(this, BoxLayout.PAGE_AXIS));
		for(MetaData.ColumnData colData : metadata.getAllColumnsMetadata())
		{
			createComponents(colData);
		}
		layoutComponents();
	}
	
	/**
	 * Factory method to craete JLabels and TextFields and other gui components
	 * for displaying and configuring columns. A configurable column name gets a text field,
	 * a configurable column type gets a combo box.
	 */
	public void createComponents(MetaData.ColumnData colData)
	{
		// Only a null label skips the name row; an empty label still creates one, whereas
		// MappingEditorPanel's layout check treats empty as absent.
		if(colData.getNameConfigLabel() != null )
		{
			
			// The properties map is read without a check, so a column with a name label must
			// supply one.
			String toolTip = colData.getNameConfigProperties().get("TOOL_TIP");

			JLabel nameInputLabel = new JLabel(colData.getNameConfigLabel());
			nameInputLabel.setHorizontalAlignment(SwingUtilities.LEFT);
			if(toolTip != null)
			{
				nameInputLabel.setToolTipText(toolTip);
			}
			labels.add(nameInputLabel);

			JLabel dummyLabel = new JLabel(":");
			dummyLabel.setHorizontalAlignment(SwingUtilities.CENTER);
			colonLabels.add(dummyLabel);
						
			// The field starts with the column's display name.
			JTextField nameInputField = new JTextField(colData.getDisplayName());
			IMirror mirror = new TextMirror(colData.getKey(),nameInputField);
			nameMirrorMap.put(colData.getKey(), mirror);
			inputFields.add(nameInputField);
		}
		if(colData.getTypeConfigLabel() != null )
		{
			String toolTip = colData.getTypeConfigProperties().get("TOOL_TIP");

			JLabel typeInputLabel = new JLabel(colData.getTypeConfigLabel());
			typeInputLabel.setHorizontalAlignment(SwingUtilities.LEFT);
			if(toolTip != null)
			{
				typeInputLabel.setToolTipText(toolTip);
			}
			labels.add(typeInputLabel);

			JLabel dummyLabel = new JLabel(":");
			dummyLabel.setHorizontalAlignment(SwingUtilities.CENTER);

			colonLabels.add(dummyLabel);
			
			Set<String> options = colData.getColumnTypeOptions().keySet();

			// Combo entries are the option map's keys, in the map's iteration order.
			JComboBox typeInputField = new JComboBox(options.toArray());
			String initialOption = null;
			// Preselects the first option whose class equals the column's current type; with no
			// match, null is selected and the combo shows nothing.
			for(String option : options)
			{
				if(colData.getType().equals(colData.getColumnTypeOptions().get(option)))
				{
					initialOption = option;
					break;
				}
			}
			typeInputField.setSelectedItem(initialOption);
			IMirror mirror = new ComboMirror(colData.getKey(),typeInputField);
			typeMirrorMap.put(colData.getKey(), mirror);
			inputFields.add(typeInputField);
		}
	}
	
	public void layoutComponents()
	{
		JPanel labelPanel = new JPanel();
		// Zero rows and one column stack any number of rows with 6 pixel gaps.
		labelPanel.setLayout(new GridLayout(0, 1,6,6));
		for(Component comp : labels)
		{
			labelPanel.add(comp);
		}

		JPanel colonPanel = new JPanel();
		colonPanel.setLayout(new GridLayout(0, 1,6,6));
		for(Component comp : colonLabels)
		{
			colonPanel.add(comp);
		}
		
		JPanel fieldPanel = new JPanel();
		fieldPanel.setLayout(new GridLayout(0, 1,6,6));
		for(Component comp : inputFields)
		{
			fieldPanel.add(comp);
		}

		this.setLayout(new GridBagLayout());
		GridBagConstraints  c = new GridBagConstraints();
		// Weights 10, 20 and 500 give the input column 500 of every 530 parts of extra width,
		// about 94 percent.
		addItem(this,labelPanel,0,1,1,1,10,0,GridBagConstraints.WEST,c);
		addItem(this,colonPanel,1,1,1,1,20,0,GridBagConstraints.CENTER,c);
		addItem(this,fieldPanel,2,1,1,1,500,0,GridBagConstraints.EAST,c);
	}

	
	/**
	 * gridwidth is set to 1 whatever width is passed; weightx comes from the caller.
	 */
	private void addItem(JPanel commonPanel, JComponent component,int x, int y, int width, int height, double weightx, double weighty, int align, GridBagConstraints  c ) 
	{
        c.gridx = x;
        c.gridy = y;
        c.gridwidth = 1;
        c.gridheight = height;
        c.weightx = weightx;
        c.weighty = weighty;
        c.insets = new Insets(5, 5, 5, 5);
        c.fill = GridBagConstraints.BOTH;
        c.anchor = align;
        commonPanel.add(component, c);
	}
	
	/**
	 * Example: three settings rows give a height of 30 × 3 = 90 at the 750 editor width.
	 */
	public Dimension getPreferredSize() 
    {
		int hieght = MappingEditorPanel.SINGLE_LINE_COMPONENT_HIEGHT * labels.size();
    	return new Dimension(MappingEditorPanel.EDITOR_PANEL_WIDTH,hieght) ;
    }
	

	/**
	 * Register Listeners to Mirrors associated with ColName GUI fields, usually a TextField
	 * The listeners will be interested in updates to the TextField data associated with ColName
	 */
	public void registerNameChangeListener(IMirror.MirrorEventListener listener)
	{
		// Reaches only mirrors created so far, so every column must already have gone through
		// createComponents.
		for(IMirror mirror:nameMirrorMap.values())
		{
			mirror.addListener(listener);
		}
	}
	
	/**
	 * Register Listeners to Mirrors associated with ColType GUI fields, usually a ComboBox
	 * The listeners will be interested in updates to the ComboBox selection associated with ColType
	 */
	public void registerTypeChangeListener(IMirror.MirrorEventListener listener)
	{
		for(IMirror mirror:typeMirrorMap.values())
		{
			mirror.addListener(listener);
		}
	}

	public void setEditable(boolean editable)
	{
		// Only the inputs are toggled; labels and colons stay enabled.
		for(Component input : inputFields)
		{
			input.setEnabled(editable);
		}
		this.repaint();
	}
	
	/**
	 * Standalone demo that shows the panel for CustomMapping.createMetaData() in a frame.
	 */
	public static void main(String[] args)
	{
		MetaDataPanel panel = new MetaDataPanel(CustomMapping.createMetaData());
		UIUtils.showInFrame("", panel);
	}

}
