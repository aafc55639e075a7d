package com.aldavio.configuration.ui.table;

import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyPane;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.PropertyTableSearchable;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.aldavio.themes.ThemeFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A panel showing a PropertyPane with a filter field above it.
 * 
 */
public class CustomPropertyPane extends JPanel {

	private static final long serialVersionUID = 1L;

	// The set of properties available
	private Set<Property> properties;
	
	// The model used for the table
	private PropertyTableModel<Property> model;

	// The property table being shown
	private PropertyTable table;
	
	// The PropertyPane shown as an inline JPanel
	private PropertyPane propertyPane;

	/**
	 * Constructor
	 * @param properties a set of properties for constructing the model
	 */
	public CustomPropertyPane(Set<Property> properties) {
		// The model is built from a copy of the set, in the set's iteration order.
		this(properties, new PropertyTableModel<Property>(new ArrayList<Property>(properties)));
	}
	
	/**
	 * Constructor
	 * 
	 * @param model the model to be used 
	 */
	public CustomPropertyPane(Set<Property> properties, PropertyTableModel<Property> model) {
	    this(properties, model, new PropertyTable());
	}
	
    /**
     * Constructor
     * 
     * @param model the model to be used
     * @param table the table to be used
     */
	public CustomPropertyPane(Set<Property> properties, PropertyTableModel<Property> model, PropertyTable table) {
		assert(model != null);
		assert(properties!=null);
		
		this.model = model;
		this.properties = properties;
		this.table = table;
		// The table holds the raw model only until setupPropertyPane swaps in the filtered view.
		this.table.setModel(model);
		
		// Create the property pane
		propertyPane = new PropertyPane(table);
		setupPropertyPane();
	}

	/**
	 * @return the properties
	 */
	public Set<Property> getProperties() {
	    if( properties != null ) {
	        return properties;
	    }
		
		// Just return an empty set of properties
		return new LinkedHashSet<Property>();
	}

	/**
	 * @return the model
	 */
	public PropertyTableModel<Property> getModel() {
		return model;
	}

	/**
	 * @return the table
	 */
	public PropertyTable getTable() {
		return table;
	}
	
	/**
	 * @return the propertyPane
	 */
	public PropertyPane getPropertyPane() {
		return propertyPane;
	}
	
	/**
	 * 
	 * @return the custom property pane
	 */
	public JPanel getCustomPropertyPane() {
		return this;
	}
		

	private void setupPropertyPane() {
	    table.expandFirstLevel();
	    table.setRowAutoResizes(true);
		
		// table.getModel() is still the model passed in here, because the filtered view is
		// installed below.
		final QuickTableFilterField filterField = new CustomTableFilterField(table.getModel());
		filterField.setHintText("Type here to filter properties");
		
		// Make sure that the current properties are searchable
		PropertyTableSearchable searchable = new PropertyTableSearchable(table);
		// Recursive search also matches nested child properties.
		searchable.setRecursive(true);
		
		filterField.setObjectConverterManagerEnabled(true);
		
		// Show the filtered model in the table
		table.setModel(filterField.getDisplayTableModel());
		// Single-entry color arrays give every row the same theme colors, so no stripes are shown.
		table.setTableStyleProvider(new RowStripeTableStyleProvider(
		        new Color[] { ThemeFactory.getThemeManager().getBackgroundColor() }, 
		        new Color[] { ThemeFactory.getThemeManager().getForegroundColor() }));
		
		// Set the table to terminate the current cell edit when focus is lost
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		
		// Layout the component
		this.setLayout(new BorderLayout());
		this.add(filterField, BorderLayout.NORTH);
		this.add(propertyPane, BorderLayout.CENTER);
	}
	
	/**
	 * Used only by main. EXIT_ON_CLOSE ends the JVM when the window closes.
	 */
	private void createAndShowGUI() {
    	
		// Create and set up the window for testing
        final JFrame frame = new JFrame( "Property Pane Test" );
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );

        frame.setContentPane(this);

        //Display the window.
        frame.pack();        
        frame.setVisible(true);
        
    }

    public static void main(String[] args) {
    	final Set<Property> properties = new LinkedHashSet<Property>();
    	for( int i = 0; i < 10; i++ ) {
    		Property property = new Property("prop" + i) {
    			
    			private static final long serialVersionUID = 1L;

    			/**
    			 * @see com.jidesoft.grid.Property#setValue(java.lang.Object)
    			 */
    			public void setValue(Object value) {
    			}
    			
    			/**
    			 * @see com.jidesoft.grid.Property#getValue()
    			 */
    			public Object getValue() {
    				return "propValue";
    			}
    		};
    		properties.add(property);
    	}
    	
    	final PropertyTableModel<Property> model1 = new PropertyTableModel(new ArrayList<Property>(properties));
		final PropertyTable table1 = new PropertyTable(model1);
		PropertyPane ppane1 = new PropertyPane(table1);
		final CustomPropertyPane prpoertyPane = new CustomPropertyPane(properties);
		// After this reassignment, the description and toolbar settings apply to the pane that is
		// actually displayed.
		ppane1 = prpoertyPane.getPropertyPane();
		ppane1.setShowDescription(true);
		ppane1.setShowToolBar(true);
        
        // The window is built on the event dispatch thread.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            	prpoertyPane.createAndShowGUI();
            }
        });
    }
}
