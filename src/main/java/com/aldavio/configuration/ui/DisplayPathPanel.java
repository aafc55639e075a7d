/*
 * Shows the display paths as a read-only, filterable property table grouped by category. The rows
 * come from DisplayPathManager's category-to-keys map, and each row is a DefaultValueProperty that
 * reads its value from the displayPaths map by its own name. setupGUI builds the pane first, and
 * getFilterField then wraps the pane's table model in a quick filter. The main method is a manual
 * test launcher that starts a config manager from a database connection and shows the panel in a
 * frame.
 */
package com.aldavio.configuration.ui;

import com.indigo.utils.properties.PropertyFile;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyPane;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.PropertyTableSearchable;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.swing.JideSwingUtilities;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.IConfigManagerFactory;
import com.aldavio.configuration.providers.displaypath.DisplayPathManager;
import com.aldavio.configuration.ui.table.CustomPropertyPane;
import com.aldavio.configuration.ui.table.CustomTableFilterField;
import com.aldavio.configuration.ui.table.renderer.PropertyTableMarginRenderer;
import com.aldavio.library.util.OneToManyMap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DisplayPathPanel  extends JPanel
{
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the values that the rows show; the rows themselves come from the categorized keys, so
	 * a key missing from this map shows a null value.
	 */
	private Map<String, String> displayPaths;
	private PropertyPane pane;
	
	public DisplayPathPanel()
	{
		this(DisplayPathManager.getDisplayPaths());
	}
	
	public DisplayPathPanel(Map<String, String> displayPaths)
	{
		this.displayPaths = displayPaths;
		setupGUI();
	}
	
	private void setupGUI()
	{
		this.setLayout(new BorderLayout());
		// The LinkedHashSet keeps the properties in category order, and then key order within each
		// category.
		Set<Property> properties = new LinkedHashSet<Property>();
		OneToManyMap<String, String> categoryToKeys = DisplayPathManager.getCategorizedDisplayPaths();
		for(String category : categoryToKeys.keySet())
		{
			for(String key : categoryToKeys.get(category))
			{
				Property prop = new DefaultValueProperty(key);
				prop.setCategory(category);
				properties.add(prop);				
			}
				
		}
		
		CustomPropertyPane customPanel = new CustomPropertyPane(properties, createTableModel(properties));
		pane = customPanel.getPropertyPane();    
		// getFilterField reads pane, so pane has to be assigned on the line above first.
		add(getFilterField(),BorderLayout.NORTH);
		add(pane,BorderLayout.CENTER);        
	}
	
	private JPanel getFilterField() {
        PropertyTable pTable = pane.getPropertyTable();
        PropertyTableSearchable searchable = new PropertyTableSearchable(pTable);
        searchable.setRecursive(true);
        // The filter is built on the original model, and the table is then switched to the
        // filter's display model so that typing filters the rows.
        QuickTableFilterField filterField = new CustomTableFilterField(pTable.getModel());
        filterField.setHintText("Type here to filter properties");
        filterField.setObjectConverterManagerEnabled(true);
        pTable.setModel(filterField.getDisplayTableModel());
        pTable.setMarginRenderer(new PropertyTableMarginRenderer());
        
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(JideSwingUtilities.createTopPanel(filterField), BorderLayout.NORTH);
        panel.add(Box.createRigidArea(new Dimension(0, 5)), BorderLayout.SOUTH);
        return panel;
    }
	
	/**
	 * Has no value of its own: it reads and writes the enclosing panel's displayPaths map under
	 * its name.
	 */
	class DefaultValueProperty extends Property
	{
		private static final long serialVersionUID = 1L;
		
		public DefaultValueProperty(String key)
		{
			super(key);
		}		
		
		public Object getValue()
		{
			return displayPaths.get(getName());
		}
		
		public void setValue(Object value)
		{
			// The cast requires a String, and any other type throws a ClassCastException.
			displayPaths.put(getName(), (String) value);
		}
		
	    public boolean hasValue() 
	    {
	        return displayPaths.containsKey(getName());
	    }
	}
	
	private PropertyTableModel<Property> createTableModel(Set<Property> properties) 
	{    
        PropertyTableModel<Property> model =  new PropertyTableModel<Property>(new ArrayList<Property>(properties)) 
        {
        	private static final long serialVersionUID = 1L;
			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				// Every cell is read-only, so table editing never reaches setValue.
				return false;
			}
        
        };
        
        return model;
    }
	
	/**TESTING**/
	public static void main(String [] s)
	{
		PropertyFile.getInstance().init(new Properties());
	    System.setProperty("DB_URL","jdbc:oracle:thin:@localhost:1521:PTS");
        // The database user and password come from the first two arguments, so fewer than two
        // arguments throws an ArrayIndexOutOfBoundsException here.
        System.setProperty("DB_User",s[0]);
        System.setProperty("DB_Password",s[1]);
        IConfigManager configmanager = null ;

        try {
           IConfigManagerFactory factory = ConfigManagerFactory.getInstance();
           configmanager = factory.getConfigManager("jdbc:oracle:thin:@localhost:1521:PTS",s[0],s[1]);
           ConfigManagerStartup.getInstance().start(configmanager, s[0]);

        }
        catch(Exception e) {
         // A failed start is only printed, and the panel is still built afterwards.
         e.printStackTrace();
           }
           
           final DisplayPathPanel panel = new DisplayPathPanel();
           // The panel is constructed on the calling thread, but the frame is shown on the event
           // dispatch thread.
           SwingUtilities.invokeLater(new Runnable() {
                      public void run() {
                         panel.createAndShowGUI();
                      }
                     });

	    
	}
	private void createAndShowGUI()
	{
		
		JFrame frame = new JFrame("Property Pane Test");
		// Closing this test frame exits the JVM.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setContentPane(this);
		frame.pack();
		frame.setVisible(true);
		return;
	}
	
	
}
