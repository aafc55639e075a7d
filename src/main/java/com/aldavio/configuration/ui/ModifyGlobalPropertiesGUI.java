/*
 * Shows a dialog for adding or removing optional child properties of a global config. The
 * constructor fetches the optional descriptions and keeps those the config lacks (add mode) or
 * already has (remove mode), grouped by category. It builds the dialog only if that grouping is
 * non-empty. A check-box tree over the groups drives a listener that rebuilds the set of selected
 * descriptions and lists it in a text area. The OK button applies that set to the config, closes
 * the dialog and queues a save event.
 */
package com.aldavio.configuration.ui;

import com.indigo.neuron.gui.multimonitor.MultiMonitorUtilities;
import com.indigo.utils.Log;
import com.jidesoft.swing.CheckBoxTree;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.SearchableUtils;
import com.jidesoft.tree.QuickTreeFilterField;
import com.jidesoft.tree.TreeUtils;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.tree.AutoExpandQuickTreeFilterField;
import com.aldavio.library.ui.tree.TreeExpandCollapsePanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.collections.map.MultiValueMap;

public class ModifyGlobalPropertiesGUI
{
	private ConfigDescription configDescription;
	private Config globalConfig;
	/**
	 * True shows and applies additions; false shows and applies removals. It also decides which
	 * descriptions enter the map.
	 */
	private boolean addProperties;
	
	private TreeModel treeModel;
	private CheckBoxTree propertyListTree;
	/**
	 * Maps each category display name to a LinkedList of GlobalPropertyNode, in insertion order;
	 * filled once by getCategorizedMap and read by the tree builder and the selection listener.
	 */
	private MultiValueMap propertiesMap;
	/**
	 * Rebuilt from scratch on every check-box change, so it mirrors the current checks; the OK
	 * action reads it.
	 */
	private Set<ConfigDescription> selectedcds = new HashSet<ConfigDescription>();
	
	private JTextArea selectedItemsTextArea;
	
	private JDialog globalPropertiesDialog;
	private Container parentComponent;
	private JPanel mainPanel;
	
	private JButton okButton;
	private JButton cancelButton;
	
	/**
	 * Only getCategorizedMap sets this false, when nothing qualifies; the dialog and buttons then
	 * stay unbuilt, so callers must check isInitialized before showInDialog.
	 */
	private boolean initialized = true;
	
	public ModifyGlobalPropertiesGUI(ConfigDescription cd, Config globalConfig,
			boolean addProperties, Container parentComponent) throws Exception
	{
		assert cd != null;
		assert globalConfig != null;
		this.configDescription = cd;
		this.globalConfig = globalConfig;
		this.addProperties = addProperties;
		this.parentComponent = parentComponent;
		init();
		if(initialized)
		{
			setUpGUI();
			setUpActions();
		}
	}
	
	private void init() throws Exception
	{
		List<ConfigDescription> cdList = ConfigHelper.getOptionalConfigDescriptions(configDescription);
		propertiesMap = getCategorizedMap(cdList);
	}
	
	public void showInDialog() 
	{
		// Height is the panel's preferred height plus 300, capped at 450: a preferred height of
		// 100 gives 400, and one of 200 gives 450. Width is fixed at 400.
		int height = mainPanel.getPreferredSize().height + 300;
		if (height > 450) 
		{
			height = 450;
		}
		globalPropertiesDialog.setSize(400, height);
		MultiMonitorUtilities.centerComponent(globalPropertiesDialog);
		globalPropertiesDialog.setVisible(true);
	}
	
	private void setUpGUI() throws Exception
	{
		globalPropertiesDialog = new JDialog(JideSwingUtilities.getFrame(parentComponent));
		if(addProperties)
		{
			globalPropertiesDialog.setTitle("Add Optional properties");
		}
		else
		{
			globalPropertiesDialog.setTitle("Remove Optional properties");
		}
		globalPropertiesDialog.setLayout(new BorderLayout());
		
		mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		// The model must exist before the tree is created from it. The filter field then wraps the
		// same model, and the tree is switched to the filter's display model so it shows only
		// matching entries.
		createTreeModel();
		createTree();
		QuickTreeFilterField filterField = new AutoExpandQuickTreeFilterField(treeModel, true); 
		filterField.setWildcardEnabled(true);
		filterField.setHintText("Type here to Filter");
		filterField.setHideEmptyParentNode(true);
		propertyListTree.setModel(filterField.getDisplayTreeModel());
		filterField.setTree(propertyListTree);
		TreeUtils.expandAll(propertyListTree);
		JPanel filterPanel = new JPanel(new BorderLayout());
		filterPanel.add(new TreeExpandCollapsePanel(propertyListTree, true), BorderLayout.WEST);
		filterPanel.add(filterField, BorderLayout.CENTER);
		
		JPanel treePanel = new JPanel(new BorderLayout());
		treePanel.add(filterPanel, BorderLayout.NORTH);
		treePanel.add(new JScrollPane(propertyListTree), BorderLayout.CENTER);
		treePanel.setBorder(BorderFactory.createTitledBorder("please select the properties"));
		
		mainPanel.add(treePanel);
		
		selectedItemsTextArea = new JTextArea();
		selectedItemsTextArea.setRows(2);
		selectedItemsTextArea.setEditable(false);
		selectedItemsTextArea.setBorder(BorderFactory.createTitledBorder("Selected"));
		
		JideSplitPane splitPane = new JideSplitPane();
		splitPane.add(mainPanel);
		splitPane.add(new JScrollPane(selectedItemsTextArea));
		splitPane.setOrientation(JideSplitPane.VERTICAL_SPLIT);
		splitPane.setOneTouchExpandable(true);

		if(addProperties)
		{
			okButton = new JButton("Add Properties");
		}
		else
		{
			okButton = new JButton("Remove Properties");
		}
		cancelButton = new JButton("Cancel");
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		
		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		globalPropertiesDialog.add(splitPane, BorderLayout.CENTER);
		globalPropertiesDialog.add(bottomPanel, BorderLayout.SOUTH);
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	private void createTree()
	{
		propertyListTree = new CheckBoxTree(treeModel);
		propertyListTree.setRootVisible(true);
		propertyListTree.setShowsRootHandles(true);
		
		propertyListTree.getCheckBoxTreeSelectionModel().addTreeSelectionListener(new TreeSelectionListener (){
			public void valueChanged(TreeSelectionEvent e)
			{
				TreePath[] treePaths = propertyListTree.getCheckBoxTreeSelectionModel().getSelectionPaths();
				// Clearing first makes unchecked entries drop out; the set is refilled from every
				// checked path below.
				selectedcds.clear();
				if(treePaths != null)
				{
					for (TreePath aTreePath : treePaths)
					{
						// root selects every property, a category selects its properties, otherwise a single property
						String key = aTreePath.getLastPathComponent().toString();
						if(aTreePath.getParentPath() == null)
						{
							@SuppressWarnings("unchecked")
							Collection<GlobalPropertyNode> values = propertiesMap.values();
							for (GlobalPropertyNode value : values)
							{
								// Only nodes that TreeUtils.findTreeNode finds in the tree are
								// taken, so properties absent from the tree's current model are
								// skipped.
								if(TreeUtils.findTreeNode(propertyListTree,value) != null)
								{
									selectedcds.add(value.getConfigDescription());
								}
							}
						}
						else if(propertiesMap.containsKey(key)) {
							@SuppressWarnings("unchecked")
							Collection<GlobalPropertyNode> values = propertiesMap.getCollection(key);
							for (GlobalPropertyNode value : values)
							{
								if(TreeUtils.findTreeNode(propertyListTree,value) != null)
								{
									selectedcds.add(value.getConfigDescription());
								}
							}
						}else
						{
							// A probe node carrying only the name is used to find the real tree
							// node under this path; the real node's user object supplies the
							// description.
							GlobalPropertyNode node = new GlobalPropertyNode(key, null);
							DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)TreeUtils.findTreeNode(propertyListTree, aTreePath, node);
							selectedcds.add(((GlobalPropertyNode)treeNode.getUserObject()).getConfigDescription());
						}
						
					}
				}
				// Lines are numbered from 1 in the set's iteration order, which a HashSet does not
				// fix. Each line gives the number, the property display name and the category
				// display name.
				StringBuffer selectedProperties = new StringBuffer();
				int count = 1;
				for (Iterator<ConfigDescription> iterator = selectedcds.iterator(); iterator.hasNext();)
				{
					ConfigDescription type = iterator.next();
						selectedProperties.append(count + " : " +
								ConfigNodeUtil.getDisplayName(type) + " - " +
								ConfigNodeUtil.getConfigNodeCategoryProperty(
									type,type.getCategory(),ConfigConstants.CONFIGNODE_PROPERTIES.DISPLAY_NAME)
									+"\n");
					count++;
				}
				selectedItemsTextArea.setText(selectedProperties.toString());
			}
			});

		SearchableUtils.installSearchable(propertyListTree);

		TreeUtils.expandAll(propertyListTree, true);
	}
	
	private void createTreeModel()
	{
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("All Properties");
		treeModel = new DefaultTreeModel(root);

		// Holds the category nodes created so far, keyed by category text, so each category gets
		// one node under the root however many properties it holds.
		HashMap<String, DefaultMutableTreeNode> nodes = new HashMap<String, DefaultMutableTreeNode>();

		for (@SuppressWarnings("unchecked")
		Iterator categories = propertiesMap.keySet().iterator(); categories.hasNext();)
		{
			Object category = categories.next();
			
			@SuppressWarnings("unchecked")
			Collection<GlobalPropertyNode> childKeys = propertiesMap.getCollection(category);
			for (GlobalPropertyNode node : childKeys)
			{
				DefaultMutableTreeNode treeNode = nodes.get(category);
				if (treeNode == null)
				{
					// A null category is shown as a node with empty text; its properties were
					// already fetched under the null key.
					if (category == null)
					{
						category = "";
					}
					treeNode = new DefaultMutableTreeNode(category);
					nodes.put(category.toString(), treeNode);
					root.add(treeNode);
				}

				treeNode.add(new DefaultMutableTreeNode(node));
			}
		}		
	}

	/**
	 * Builds the category map from the optional descriptions. In add mode a description qualifies
	 * when the global config has no child with its key; in remove mode it qualifies when there is
	 * one. For example, descriptions A and B in category X, with only A present, give X -> [B]
	 * when adding and X -> [A] when removing. An empty result shows a message and marks the
	 * instance uninitialized.
	 */
	@SuppressWarnings("unchecked")
	private MultiValueMap getCategorizedMap(
			List<ConfigDescription> childCDs) throws Exception
	{
		// LinkedHashMap keeps categories in first-seen order, and LinkedList keeps each category's
		// nodes in list order.
		MultiValueMap map = MultiValueMap.decorate(new LinkedHashMap(),
				LinkedList.class);
		
		if(addProperties)
		{
			for (ConfigDescription cd : childCDs)
			{
				if(globalConfig.getChild(cd.getKey()) == null)
				{
					map.put(ConfigNodeUtil.getConfigNodeCategoryProperty(cd,
							cd.getCategory(), ConfigConstants.CONFIGNODE_PROPERTIES.DISPLAY_NAME),
							new GlobalPropertyNode(ConfigNodeUtil.getDisplayName(cd),cd));
				}
			}
		}
		else
		{
			for (ConfigDescription cd : childCDs)
			{
				if(globalConfig.getChild(cd.getKey()) != null)
				{
					map.put(ConfigNodeUtil.getConfigNodeCategoryProperty(cd,
							cd.getCategory(), ConfigConstants.CONFIGNODE_PROPERTIES.DISPLAY_NAME),
							new GlobalPropertyNode(ConfigNodeUtil.getDisplayName(cd),cd));
				}
			}
		}
		
		if(map.isEmpty()) 
		{
		 UIUtils.showMessage("No more properties available", parentComponent);
		 initialized = false;
		}
		return map;
	}
	
	private void setUpActions()
	{
		okButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event)
			{
				try {

					// With nothing checked, the user is told and the dialog stays open.
					if (selectedcds == null || selectedcds.isEmpty())
					{
						if (addProperties)
						{
							JOptionPane.showMessageDialog(
									globalPropertiesDialog,
									"Please select the Optional Properties to be added");
						}
						else
						{
							JOptionPane.showMessageDialog(globalPropertiesDialog,
									"Please select the Optional Properties to be removed");
						}
						return;
					}
					// Children to add are taken from a default config built from the description,
					// one per selected key; a key with no default child is skipped silently.
					Config defaultConfig = ConfigHelper.getDefaultConfig(null,
							configDescription);

					if (addProperties)
					{
						Config childConfig;
						for (Iterator<ConfigDescription> it = selectedcds
								.iterator(); it.hasNext();)
						{
							ConfigDescription cd = it.next();
							childConfig = defaultConfig.getChild(cd.getKey());
							if (childConfig != null)
							{
								globalConfig.addChild(childConfig);
							}
						}
						close();
					}
					else
					{
						// In remove mode the dialog closes before the children are removed, the
						// reverse of add mode; either way the save event below follows the change.
						close();
						for (Iterator<ConfigDescription> it = selectedcds
								.iterator(); it.hasNext();)
						{
							ConfigDescription cd = it.next();
							globalConfig.removeChild(cd.getKey());
						}
								}
							
					// The event carries the config's id and the changed config, is marked local,
					// and is delivered later on the event dispatch thread.
					SaveConfigEvent saveConfigEvent = new SaveConfigEvent(
							globalConfig.getId(), globalConfig);
					saveConfigEvent.setLocalEvent(true);
										
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
							ConfigEventController.getInstance().notifyConfigSaved(saveConfigEvent);
										}
									});
						} catch (Exception e) {
					// A failure while applying changes skips the save event; it is logged and
					// shown against the dialog.
					Log.error(getClass().getName(), "setUpActions", e);
					UIUtils.showError(e.getMessage(), globalPropertiesDialog);
				}
			}
		});
		
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				close();
			}
		});
	}
	
	private void close()
	{
		globalPropertiesDialog.setVisible(false);
		// Clearing the map means a later selection change finds no categories or root properties.
		propertiesMap.clear();
		globalPropertiesDialog.dispose();
	}
}
