/*
 * Builds the mapping editor from one MappingData: a header label, a metadata panel of configurable
 * column settings, a file loader panel and a data grid. The constructor and setMappingData both
 * run init. init stops early when metadata is null. Otherwise it builds the metadata panel, then
 * the grid, then the file loader (which needs the grid's table and model), then the header, and
 * lays them out last. A loaded file flows through LoadButtonListener into updateTableWithData,
 * which refreshes the grid and stores the new grid data back in mappingData. Mirror listeners on
 * the metadata panel rename grid column headers and change column types, clearing a column's cells
 * once the user confirms.
 */
package com.aldavio.configuration.ui.editor.mapping.gui;

import com.indigo.utils.Log;
import com.indigo.utils.StringUtils;
import com.aldavio.configuration.ui.editor.mapping.data.GridData;
import com.aldavio.configuration.ui.editor.mapping.data.MappingData;
import com.aldavio.configuration.ui.editor.mapping.data.MetaData;
import com.aldavio.configuration.ui.editor.mapping.gui.mirror.IMirror;

import configdescriptor.CustomMapping;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelListener;

	public class MappingEditorPanel extends JPanel 
	{
		private static final String CLASS_NAME = MappingEditorPanel.class.getName();
		
	    /**
	     * Height of one metadata row; MetaDataPanel multiplies it by its label count to get its
	     * preferred height.
	     */
	    static int 	SINGLE_LINE_COMPONENT_HIEGHT = 30;

		/**
		 * MetaDataPanel also reads this as its preferred width; here it sets the main panel's
		 * minimum size together with the height below.
		 */
		static int EDITOR_PANEL_WIDTH= 750;
		static int EDITOR_PANEL_HIEGHT = 400;
		
							/* INSTANCE ATTRIBUTES*/
		
		JPanel headerPanel ;
		JPanel footerPanel ;
		DataGridPanel dataGridPanel;
		MappingData mappingData;
		FileLoaderPanel fileLoaderPanel;
		MetaDataPanel metaPanel;
		
		Map<String, IMirror> nameMirrorMap = new HashMap<String,IMirror>();
		Map<String, IMirror> typeMirrorMap = new HashMap<String,IMirror>();
						
		TableModelListener tableListener;
		/**
		 * Grid value listeners grouped by column name; createDataGridPanel hands this map to each
		 * grid model it builds.
		 */
		Map<String, List<DataGridModel.ValueChangeListener>> valueChangeListeners = new HashMap<String,List<DataGridModel.ValueChangeListener>>();

		
		public MappingEditorPanel(MappingData mappingData)
		{
			this.mappingData = mappingData;
			init();
		}

		
		/**
		 * With null metadata nothing is built and the child panel fields stay null, which
		 * setEditable and stopEditing check for.
		 */
		public  void init()
		{
			if(mappingData.getMetadata() == null )
			{
				return;
			}

			// The metadata panel comes first; its mirror listeners read mappingData and
			// dataGridPanel only when a mirror fires later.
			createMetadataPanel();
			if(mappingData.getGridData() != null)
			{
				// Copies the metadata's key column into the grid data before the grid panel is
				// built from it.
				mappingData.getGridData().setKeyColumn( mappingData.getMetadata().getKeyColumn() );
			}
			createDataGridPanel();
			// Must follow createDataGridPanel, because the loader is given the grid's table and
			// model.
			createFileLoaderPanel();
			createHeaderPanel();
			
			layoutComponents();
		}

		private void layoutComponents()
		{
			JPanel mainPanel = new JPanel(new GridBagLayout());
			mainPanel.setBorder(BorderFactory.createLineBorder(Color.black));
			mainPanel.setMinimumSize(new Dimension(EDITOR_PANEL_WIDTH,EDITOR_PANEL_HIEGHT));
			GridBagConstraints  c = new GridBagConstraints();

			// The header takes grid row 1; the rows below depend on whether any column has a
			// configurable name or type.
			addItem(mainPanel,headerPanel,0,1,1,1,0,GridBagConstraints.PAGE_START,c);

			List<MetaData.ColumnData> data = mappingData.getMetadata().getColumnData();
			ListIterator<MetaData.ColumnData> iter = data.listIterator();
			while(iter.hasNext())
			{
				MetaData.ColumnData colData = iter.next();
				// Example: three columns where only the second has a type label. The first pass
				// puts the loader and grid at rows 2 and 3. The second pass re-adds them at rows 3
				// and 4, with the metadata panel at row 2, and stops. Re-adding a component moves
				// it, so the last placement wins. With an empty column list only the header is
				// added.
				if(!StringUtils.isNullOrEmpty(colData.getNameConfigLabel()) || !StringUtils.isNullOrEmpty(colData.getTypeConfigLabel()))
				{				
					addItem(mainPanel,metaPanel,0,2,1,1,0,GridBagConstraints.NORTH,c);
					addItem(mainPanel,fileLoaderPanel,0,3,1,1,0,GridBagConstraints.CENTER,c);
					// Only the grid gets vertical weight, so it takes any extra height.
					addItem(mainPanel,dataGridPanel,0,4,1,1,1,GridBagConstraints.SOUTH,c);
					break;
				}
				else
				{
					addItem(mainPanel,fileLoaderPanel,0,2,1,1,0,GridBagConstraints.CENTER,c);
					addItem(mainPanel,dataGridPanel,0,3,1,1,1,GridBagConstraints.SOUTH,c);
				}
	
			}

			// The scroll pane lets the fixed-minimum main panel scroll when the editor is smaller
			// than 750 by 400.
			JScrollPane scroll = new JScrollPane(mainPanel);
			setLayout(new BorderLayout());
			add(scroll,BorderLayout.CENTER);

		}

		
		
		/**
		 * Reusing one GridBagConstraints works because GridBagLayout stores a copy on each add.
		 * weightx is fixed at 0 and fill is BOTH for every item.
		 */
		private void addItem(JPanel commonPanel, JComponent component,int x, int y, int width, int height, double weighty, int align, GridBagConstraints  c ) 
		{
	        c.gridx = x;
	        c.gridy = y;
	        c.gridwidth = width;
	        c.gridheight = height;
	        c.weightx = 0;
	        c.weighty = weighty;
	        c.insets = new Insets(5, 5, 5, 5);
	        c.fill = GridBagConstraints.BOTH;
	        c.anchor = align;
	        commonPanel.add(component, c);
			
		}

		/**
		 * Drops the data and child panel references but keeps headerPanel and the value listener
		 * map, so listeners registered earlier reach grids built by a later init.
		 */
		public void clear()
		{
			this.removeAll();
			mappingData = null;
			dataGridPanel = null;
			metaPanel = null;
			fileLoaderPanel = null;
		}
		
		/**
		 * The first listener for a column creates that column's list; adding the same listener
		 * twice keeps it twice.
		 */
		public void addValueChangeListener(DataGridModel.ValueChangeListener listener)
		{
			List listenerList = valueChangeListeners.get(listener.getColumnName());
			if(listenerList == null)
			{
				listenerList = new ArrayList();
				valueChangeListeners.put(listener.getColumnName(), listenerList);
			}
			listenerList.add(listener);
		}
		
					/* GUI Layout Methods */
		
		private void createHeaderPanel()
		{
			headerPanel = new JPanel();
			JLabel header = new JLabel(mappingData.getMetadata().getHeader());
			headerPanel.add(header,BorderLayout.CENTER);
		}
		
		private void createDataGridPanel()
		{
			dataGridPanel = new DataGridPanel(mappingData.getMetadata(),mappingData.getGridData());
			DataGridModel model = dataGridPanel.getModel();
			Dimension preferredSize = new Dimension(DataGridPanel.DATA_GRID_WIDTH, DataGridPanel.DATA_GRID_HIEGHT);
			// Gives the new model this panel's listener map, so a rebuilt grid gets the listeners
			// registered so far.
			model.setValueChangeListeners(valueChangeListeners);
		}
		
		private void createFileLoaderPanel()
		{
			// LoadButtonListener routes each loaded file back into updateTableWithData.
			fileLoaderPanel =  new FileLoaderPanel(mappingData.getMetadata(),new LoadButtonListener(),dataGridPanel.getTable(),dataGridPanel.getModel());
			
			
		}
		
		
		private void createMetadataPanel()
		{
			metaPanel = new MetaDataPanel(mappingData.getMetadata());
			// Must run after metaPanel is assigned, since registration goes through it.
			registerMirrorEventListeners();
			
		}
		
					/* INTERACTION METHODS */
		
		public String validateData()
		{
			return dataGridPanel.validateData();
		}
	
		public MappingData getMappingData()
		{
			return mappingData;
		}

		public void setMappingData(MappingData mappingData)
		{
			// Tears down the current panels first; passing null leaves the editor empty until
			// another mapping is set.
			clear();
			
			this.mappingData = mappingData;
			if(mappingData == null)
			{
				return;
			}
			init();
		}

		public void stopEditing()
		{
			// Commits any cell edit in progress so the model holds the typed value; returns
			// quietly when there is no grid or table.
			if(dataGridPanel == null)
			{
				return;
			}
			JTable table = dataGridPanel.getTable();
			if(table == null)
			{
				return;
			}
			if( table.isEditing() )
			{
				table.getCellEditor().stopCellEditing();
			}
		}
		
		public void updateTableWithData(List<String> linesInFile, String delimiter)
		{
			// The loader turns the file lines and delimiter into grid data against the current
			// mapping.
			GridData data = fileLoaderPanel.appendGridData(linesInFile,delimiter,mappingData);
			
			dataGridPanel.updateData(mappingData.getMetadata(),data);
	
			String invalidCellString = validateData();
			
			// mappingData keeps the loaded data, so later type changes clear cells in it.
			mappingData.setGridData(data);
		}
		
		
		/**
		 * Refreshes only the grid view; unlike updateTableWithData, it leaves mappingData's grid
		 * data unchanged.
		 */
		public void updateTableData(GridData gridData)
		{
			dataGridPanel.updateData(gridData);
		}
		
		/**
		 * Inner Class to handle button on file loader loadButton.   It's meant to grab all
		 * rows from the file and parse to be put into the grid panel's data grid
		 */
		class LoadButtonListener implements IFileLoadListener
		{
			@Override
			public void fileLoaded(List<String> contents, String delimiter)
			{
				MappingEditorPanel.this.updateTableWithData(contents,delimiter);
			}
			
		}
		/**
		 * Attaches one name listener to every name mirror and one type listener to every type
		 * mirror the metadata panel created.
		 */
		private void registerMirrorEventListeners()
		{
			metaPanel.registerNameChangeListener(new ColumnNameChangeListener());
			metaPanel.registerTypeChangeListener(new ColumnTypeChangeListener());
		}	
		
		/**
		 * The null checks cover the case where init returned early or clear dropped the panels.
		 */
		public void setEditable(boolean editable)
		{
			if(dataGridPanel != null)
			{
				dataGridPanel.setEditable(editable);
			}
			if(metaPanel != null)
			{
				metaPanel.setEditable(editable);
			}
			if(fileLoaderPanel != null)
			{
				fileLoaderPanel.setEditable(editable);
			}
			this.repaint();			

		}
		
		/** ------------------- Mirror Listeners --------------------------------------- **/
		/** Mirror Listeners are associated with mirrors (jtext field etc...) set up on the metadata panel GUI
		 *  These listeneres get executed when the corrsponding mirror gets updated
		 */

		/**
		 * Listener to Attach to the text field that display the current name of the column in the metaDatapanel
		 * 
		 * The purpose of the listener is to update the colName in the grid, after user has typed in a new name
		 * on the metadatapanel gui
		 */
		class ColumnNameChangeListener implements IMirror.MirrorEventListener
		{
			public void mirrorUpdated(String key,IMirror mirror,Object newValue)
			{
				MetaData metadata = mappingData.getMetadata();
				MetaData.ColumnData colData = metadata.getColumMetaData(key);
				int indexOfColInMetadata = metadata.getAllColumnsMetadata().indexOf(colData);
				// Only text field mirrors trigger a header rename; events from other sources are
				// ignored.
				if(mirror.getSource() instanceof JTextField)
				{
					// Update the column header shown in the grid
					dataGridPanel.updateColumnHeader(key,(String)newValue);
					dataGridPanel.getParent().repaint();
				}
			}
		}
		
		/**
		 * Listener to Attach to the combo box that display the current type of the column in the metaDatapanel
		 * 
		 * The purpose of the listener is to get the newly selected columnType from the metadataPanel's combo box
		 * and to update the colType in the metadata 
		 */
		class ColumnTypeChangeListener implements IMirror.MirrorEventListener
		{
			public void mirrorUpdated(String key,IMirror mirror,Object newValue)
			{
				// Ignores null and non-string selections, since type options are keyed by display
				// string.
				if(newValue == null || !(newValue instanceof String))
				{
					return;
				}
						
				MetaData metadata = mappingData.getMetadata();
				MetaData.ColumnData colData = metadata.getColumMetaData(key);
				int indexOfColInMetadata = metadata.getAllColumnsMetadata().indexOf(colData);
				if(mirror.getSource() instanceof JComboBox)
				{
					// Maps the chosen display string to a column class; with no entry, the user is
					// told and nothing changes.
					Class typeForNewSelection = colData.getColumnTypeOptions().get(newValue); 
					if(typeForNewSelection == null)
					{
				        JOptionPane.showMessageDialog(dataGridPanel ,"The selected data type is invalid. Please select another one.");
				        return;
					}
					
					if(colData.getType() == typeForNewSelection)
					{
						return;
					}
					
					// selected starts at 0, the value of YES_OPTION, so an empty column changes
					// type without a prompt.
					int selected = 0;
					if( !mappingData.getGridData().columnEmpty(colData.getKey()) )
					{
						// Returns YES_OPTION, NO_OPTION or CLOSED_OPTION; anything but yes reverts
						// the combo below.
						selected = JOptionPane.showConfirmDialog(dataGridPanel,
																 "Existing values will be deleted for the column " +
																 colData.getDisplayName() +
																		 			" if you change the data type. Click Yes to proceed, No to backout.",
																		 			"Column Type Change" ,JOptionPane.YES_NO_OPTION);
					}
					if(selected == JOptionPane.YES_OPTION)
					{
						colData.setType(typeForNewSelection);
						// Clear the data cells in the column
						GridData gridData = mappingData.getGridData();
						// Sets this column's cell to null in every row, then rebuilds the grid so
						// it shows the cleared column under the new type.
						for(GridData.Row row : gridData.getAllRows())
						{
							row.addCell(key,null);
						}
						dataGridPanel.updateData(mappingData.getMetadata(), mappingData.getGridData());
					}
					else
					{
						if(!(mirror.getSource() instanceof JComboBox))
						{
							Log.error("ColumnTypeChangeListener","mirrorUpdated","Wrong Mirror Listener Registration. ColumnTypeChangeListener got event from source of type : "+ mirror.getSource().getClass());
							return;
						}
						JComboBox combo = (JComboBox)mirror.getSource();
						// Keeps the rejected selection if no option maps to the current type.
						String displayValueForOldType = newValue.toString(); // in case it's not a managed choice
						// Finds the display string whose class equals the unchanged current type;
						// if several match, the last one iterated wins.
						for(Map.Entry<String,Class> typeOptions: colData.getColumnTypeOptions().entrySet())
						{
							if(typeOptions.getValue().equals(colData.getType()))
							{
								displayValueForOldType = typeOptions.getKey();
							}
						}
						// Puts the combo back on the old type so the display matches the metadata.
						combo.getModel().setSelectedItem(displayValueForOldType);
					}
				}
			}
		}

		/**
		 * Prints metadata and grid data to standard output for main's Print button.
		 */
		class PrintAction implements ActionListener
		{
			public void actionPerformed(ActionEvent e)
			{
				System.out.println("\nMETA DATA : \n"+mappingData.getMetadata());
				System.out.println("\nGRID DATA : \n"+mappingData.getGridData());
			}
		}
		
		/**
		 * Standalone demo that shows the editor for CustomMapping.createMetaData() with a Print
		 * button beneath it.
		 */
		public static void main(String[] args)
		{
			MappingEditorPanel mappingPanel = new MappingEditorPanel(new MappingData(CustomMapping.createMetaData()));
			JButton printButton = new JButton("Print");
			printButton.addActionListener(mappingPanel.new PrintAction());
			
			System.out.println("Launching Data Grid Panel...");
			JFrame frame = new JFrame("Mapping Panel");
			frame.getContentPane().setLayout(new BoxLayout(frame.getContentPane(),BoxLayout.PAGE_AXIS));
			frame.getContentPane().add(mappingPanel);
			frame.getContentPane().add(printButton);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.pack();
			frame.setVisible(true);
		}
}
