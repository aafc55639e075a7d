/*
 * Builds a right-aligned legend row with one entry per map entry: a label with the key text beside
 * a small panel filled with the mapped color, followed by a 2-pixel gap. Entries follow the map's
 * iteration order and are built once in the constructor, so later map changes are not shown.
 */
package com.aldavio.configuration.ui;

import java.awt.Color;
import java.awt.FlowLayout;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LegendPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	private Map<String, Color> colorStructure;
	
	public LegendPanel(Map<String, Color> colorStructure)
	{
		assert colorStructure != null;
		this.colorStructure = colorStructure;
		setUpPanel();
	}

	private void setUpPanel()
	{
		setLayout(new FlowLayout(FlowLayout.TRAILING));
		for (Iterator<Map.Entry<String, Color>> iterator = colorStructure.entrySet().iterator();
			iterator.hasNext();)
		{
			Map.Entry<String, Color> e = iterator.next();
			JLabel label = new JLabel(e.getKey());
			
			JPanel color = new JPanel();
			color.setBackground(e.getValue());
			color.setForeground(e.getValue());
			
			JPanel colorPanel = new JPanel();
			colorPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
			colorPanel.add(label);
			colorPanel.add(color);
			add(colorPanel);
			add(Box.createHorizontalStrut(2));
		}
	}	
}
