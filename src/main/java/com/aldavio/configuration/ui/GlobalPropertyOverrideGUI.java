/*
 * Builds a Swing dialog in which the user checks overridable leaf properties of a config
 * description, plus the user-defined field keys of the matching global config, in a filterable
 * check-box tree. In one mode the dialog creates a new config per chosen user or group, filled
 * with default values for the checked properties. In the other mode it adds those properties to an
 * existing user or group config and saves it. The constructor runs init, then setUpGUI, then
 * setUpActions, and any failure clears initializedSuccessfully so showInDialog does nothing. A
 * tree selection listener keeps selectedCds in step with the checked nodes, and the Override
 * action reads that set. The updateUserConfig flag switches between the two modes in almost every
 * method.
 */
package com.aldavio.configuration.ui;

import com.indigo.neuron.gui.multimonitor.MultiMonitorUtilities;
import com.indigo.utils.Log;
import com.jidesoft.combobox.MultiSelectListComboBox;
import com.jidesoft.swing.CheckBoxTree;
import com.jidesoft.swing.CheckBoxTreeSelectionModel;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.SearchableUtils;
import com.jidesoft.tree.FilterableCheckBoxTreeSelectionModel;
import com.jidesoft.tree.QuickTreeFilterField;
import com.jidesoft.tree.TreeUtils;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.tree.AutoExpandQuickTreeFilterField;
import com.aldavio.library.ui.tree.TreeExpandCollapsePanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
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
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;

public class GlobalPropertyOverrideGUI {


	private static final long serialVersionUID = 1L;

	/**
	 * Instance of ConfigDescription with attributes that define the config
	 * node/parent node
	 */
	private ConfigDescription configDescription;

	/**
	 * Instance of Config whose children are to be overridden
	 */
	private Config parentConfig;

	/**
	 * List to hold the leaf descendants of the argument ConfigDescription
	 */
	private List<ConfigDescription> childCDs;

	/*
	 * Buttons to take the user through the "override global process"
	 */
	private JButton okButton, cancelButton;

	/*
	 * Dialog to hold the buttons and the other components for selecting
	 * properties to be overridden 
	 */
	private JDialog userPropertiesDialog;

	/**
	 * Panels for top and main
	 */
	private JPanel mainPanel, topPanel;

	/*
	 * Scrollable list (combo box) to hold the list of users
	 */
	private MultiSelectListComboBox userComboBox;

	/*
	 * Scrollable list (combo box) to hold the list of groups
	 */
	private MultiSelectListComboBox groupComboBox;

	/**
	 * Config passed in case of reset global properties through user/group config gui
	 */
	private Config userConfig;

	/**
	 * Boolean variable to check if new config is to be created or an update of
	 * existing config is required
	 */
	private boolean updateUserConfig;

	/*
	 * Multi-value map holding the overridable property nodes keyed by their
	 * category display name
	 */
	@SuppressWarnings("unchecked")
	private MultiValueMap propertiesMap;

	/**
	 * Starts true and is cleared by a failure in init or setUpGUI; showInDialog checks it, so
	 * callers can call it without checking first.
	 */
	private boolean initializedSuccessfully = true;

	/**
	 * Unfiltered model built by createTreeModel; once setUpGUI runs, the tree displays the filter
	 * field's display model wrapped around this one.
	 */
	private TreeModel treeModel;

	private CheckBoxTree propertyListTree;

	/**
	 * Rebuilt from scratch on every check-box change and read by the Override action; being a set,
	 * a description reached through both the root and its own leaf is kept once.
	 */
	private Set<ConfigDescription> selectedCds = new HashSet<ConfigDescription>();

	/**
	 * Boolean to check if user ComboBox must be created or enabled
	 */
	private boolean addUserComboBox;

	/**
	 * Boolean to check if group ComboBox must be created or enabled
	 */
	private boolean addGroupComboBox;

	/**
	 * Text area listing the selected properties
	 */
	private JTextArea selectedItemsTextArea;

	/**
	 * Global Config in which existing UDFs are to be shown in the tree
	 */
	private Config globalConfig;

	/**
	 * Parent component to display dailogs properly
	 */
	private Container parentComponent;

	/**
	 * Switched to "Group Properties" in init when the passed user config's id contains "/Groups/".
	 */
	private String title = "User Properties";

	/**
	 * Constructor that takes a ConfigDescription instance, parent Config
	 * instance and parent Container as arguments
	 *
	 * @param configDescription
	 * @param parentConfig
	 * @param parent
	 */
	public GlobalPropertyOverrideGUI(ConfigDescription configDescription, Config parentConfig, final Container parent) {
		// Delegates with no user config and updateUserConfig false, which is the mode that creates
		// new user or group configs.
		this(configDescription, parentConfig, parent, null, false);
	}

	/**
	 * Constructor to override properties, optionally adding them to an existing
	 * user/group config
	 *
	 * @param configDescription
	 * @param parentConfig
	 * @param parent
	 * @param userConfig
	 * @param updateUserConfig
	 */
	public GlobalPropertyOverrideGUI(ConfigDescription configDescription, Config parentConfig, final Container parent, Config userConfig, boolean updateUserConfig) {
		// All fields must be assigned before init, because init and getCategorizedMap read
		// updateUserConfig and userConfig.
		this.configDescription = configDescription;
		this.parentConfig = parentConfig;
		this.userConfig = userConfig;
		this.updateUserConfig = updateUserConfig;
		this.parentComponent = parent;
		init();
		// setUpActions must follow setUpGUI, since it attaches listeners to the buttons that
		// setUpGUI creates.
		if (initializedSuccessfully) {
			try {
				setUpGUI();
				setUpActions();
			} catch (Exception e) {
				// setUpGUI creates the dialog before calling setTopPanel, so the "no more users or
				// groups" exception is shown with the dialog as its parent.
				JOptionPane.showMessageDialog(userPropertiesDialog, e.getMessage(), "Cannot override", JOptionPane.INFORMATION_MESSAGE);
				initializedSuccessfully = false;
				return;
			}
		}
	}

	/**
	 * This method basically initializes the local members
	 */
	private void init() {
		// For a multi-instance global, the parent config itself is the global config; otherwise
		// the GLOBAL instance is looked up by description key.
		if (configDescription.isMultiInstanceGlobal()) {
			this.globalConfig = parentConfig;
		} else {
			ConfigPath path = new ConfigPath(configDescription.getKey(), "GLOBAL");
			this.globalConfig = ConfigCollectionManager.getInstance().getConfigGUICollection().lookupByConfigPath(path);
		}
		// globalConfig must already be set here, because getCategorizedMap reads its user-defined
		// fields.
		childCDs = ConfigHelper.getLeafConfigDescriptions(this.configDescription);
		propertiesMap = (getCategorizedMap(childCDs));
		if (propertiesMap == null || propertiesMap.isEmpty()) {
			// The dialog does not exist yet, so this message has no owner window.
			JOptionPane.showMessageDialog(userPropertiesDialog, "No more properties available to override");
			initializedSuccessfully = false;
			return;
		}
		// Combo boxes exist only in create-new mode; creating them also sets addUserComboBox and
		// addGroupComboBox, which setTopPanel relies on.
		if (!updateUserConfig) {
			try {
				createUserComboBox();
				createGroupComboBox();
			} catch (Exception e) {
				Log.error(getClass().getName(), "setUpGUI", "Cannot retrieve list of users available : " + e.getMessage());
				initializedSuccessfully = false;
				return;
			}
		}
		if (userConfig != null) {
			String id = userConfig.getId();
			if (id != null) {
				if (id.contains("/Groups/")) {
					title = "Group Properties";
				}
			}
		}
	}

	/**
	 * Method to create a multi-value map holding the property nodes of the
	 * overridable leaf nodes with category as the key, out of the argument
	 * List<ConfigDescription>, plus the UDFs of the global config
	 *
	 * @param childCDs
	 *            List<ConfigDescription>
	 * @return MultiValueMap of category to GlobalPropertyNode
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private MultiValueMap getCategorizedMap(List<ConfigDescription> childCDs) {
		// Categories keep first-seen order and each category keeps its nodes in insertion order,
		// and createTreeModel reproduces both orders in the tree; put appends to a category's list
		// rather than replacing it.
		MultiValueMap map = MultiValueMap.decorate((new LinkedHashMap()), LinkedList.class);

		for (ConfigDescription cd : childCDs) {
			if (!cd.isOverridable()) {
				continue;
			}
			// In update mode a property is skipped when userConfig already has a child with its
			// key; for example, if it already holds "timeout", that leaf is not offered.
			if (updateUserConfig) {
				if (userConfig.getChild(cd.getKey()) == null) {
					map.put(ConfigNodeUtil.getConfigNodeCategoryProperty(cd, cd.getCategory(), ConfigConstants.CONFIGNODE_PROPERTIES.DISPLAY_NAME), new GlobalPropertyNode(
							ConfigNodeUtil.getDisplayName(cd), cd));
				}
			} else {
				map.put(ConfigNodeUtil.getConfigNodeCategoryProperty(cd, cd.getCategory(), ConfigConstants.CONFIGNODE_PROPERTIES.DISPLAY_NAME), new GlobalPropertyNode(
						ConfigNodeUtil.getDisplayName(cd), cd));
			}
		}
		// Each user-defined field becomes a synthetic description whose only values are its key
		// and the category "UDF"; these are not checked against userConfig here, but
		// createTreeModel skips them in update mode.
		if (globalConfig != null) {
			for (String key : globalConfig.getUserDefinedFields().keySet()) {
				ConfigDescription cd = new ConfigDescription();
				cd.setKey(key);
				cd.setCategory("UDF");
				map.put("UDF", new GlobalPropertyNode(key, cd, true));
			}
		}
		return map;
	}

	/**
	 * This sets the GUI components (ComboBoxes, List and Buttons for the dialog
	 *
	 * @throws Exception
	 */
	private void setUpGUI() throws Exception {
		// The dialog is owned by the frame that contains the parent component.
		userPropertiesDialog = new JDialog(JideSwingUtilities.getFrame(parentComponent));
		userPropertiesDialog.setTitle(title);
		userPropertiesDialog.setLayout(new BorderLayout());
		mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		// setTopPanel may throw when no user or group is left, and the constructor catches that.
		if (!updateUserConfig) {
			setTopPanel();
			userPropertiesDialog.add(topPanel, BorderLayout.NORTH);
		}

		// The model must exist before createTree, which builds the tree from it.
		createTreeModel();
		createTree();

		// The filter field wraps the unfiltered model, and the tree is switched to the filter's
		// display model, so the nodes the selection listener sees come from that display model.
		QuickTreeFilterField filterField = new AutoExpandQuickTreeFilterField(treeModel, true);
		filterField.setWildcardEnabled(true);
		filterField.setHintText("Type here to Filter");
		// While filtering, a category with no matching leaves is hidden instead of showing as an
		// empty folder.
		filterField.setHideEmptyParentNode(true);
		propertyListTree.setModel(filterField.getDisplayTreeModel());
		filterField.setTree(propertyListTree);
		TreeUtils.expandAll(propertyListTree);
		JPanel filterPanel = new JPanel(new BorderLayout());
		filterPanel.add(new TreeExpandCollapsePanel(propertyListTree,true),BorderLayout.WEST);
		filterPanel.add(filterField,BorderLayout.CENTER);
		JPanel treePanel = new JPanel(new BorderLayout());
		treePanel.add(filterPanel, BorderLayout.NORTH);
		treePanel.add(new JScrollPane(propertyListTree), BorderLayout.CENTER);
		treePanel.setBorder(BorderFactory.createTitledBorder("please select the properties"));

		mainPanel.add(treePanel);
		// Read-only summary that the tree selection listener rewrites on every change.
		selectedItemsTextArea = new JTextArea();
		selectedItemsTextArea.setRows(2);
		selectedItemsTextArea.setEditable(false);
		selectedItemsTextArea.setBorder(BorderFactory.createTitledBorder("Selected properties"));
		// Vertical split with the property tree above and the list of selected properties below.
		JideSplitPane splitPane = new JideSplitPane();
		splitPane.add(mainPanel);
		splitPane.add(new JScrollPane(selectedItemsTextArea));
		splitPane.setOrientation(JideSplitPane.VERTICAL_SPLIT);
		splitPane.setOneTouchExpandable(true);

		// create the 'override' and 'cancel' buttons
		okButton = new JButton("Override");
		cancelButton = new JButton("Cancel");
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(buttonPanel, BorderLayout.SOUTH);

		userPropertiesDialog.add(splitPane, BorderLayout.CENTER);
		userPropertiesDialog.add(bottomPanel, BorderLayout.SOUTH);
	}

 	private void createTree() {
		propertyListTree = new CheckBoxTree(treeModel){
			 
			private static final long serialVersionUID = 1L;

			// Swaps in JIDE's filterable selection model so that check states follow the filtered
			// display model.
			protected CheckBoxTreeSelectionModel createCheckBoxTreeSelectionModel(TreeModel model) {
		      return new FilterableCheckBoxTreeSelectionModel(model);
		   }
		};
		
		propertyListTree.setRootVisible(true);
		propertyListTree.setShowsRootHandles(true);
		// Every change recomputes selectedCds from all checked paths; a checked category or root
		// arrives as one path, so the code expands it into leaves itself.
		propertyListTree.getCheckBoxTreeSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
		
		@Override
		public void valueChanged(TreeSelectionEvent e) {
			TreePath[] treePaths = propertyListTree.getCheckBoxTreeSelectionModel().getSelectionPaths();
			selectedCds.clear();
			if (treePaths != null) {
				for (TreePath path : treePaths) {
					String key = path.getLastPathComponent().toString();
					// A path with no parent is the "All Properties" root, and checking it selects
					// every property in the map.
					if (path.getParentPath() == null) {
						Collection<GlobalPropertyNode> values = propertiesMap.values();
						if (updateUserConfig) {
							for (GlobalPropertyNode value : values) {
								// In update mode only values that TreeUtils.findTreeNode locates
								// in the tree are added.
								if (TreeUtils.findTreeNode(propertyListTree, value) != null) {
									selectedCds.add(value.getConfigDescription());
								}
							}
						} else {
							List<ConfigDescription> keys = new ArrayList<ConfigDescription>();
							for (GlobalPropertyNode value : values) {
								keys.add(value.getConfigDescription());
							}
							selectedCds.addAll(keys);
						}
					} else {
						// The last component's text is matched against the category keys; on a
						// match, all of that category's properties are taken, and in update mode
						// those userConfig already has are left out, as createTreeModel does.
						if (propertiesMap.containsKey(key)) {
							Collection<GlobalPropertyNode> values = propertiesMap.getCollection(key);
							if (updateUserConfig) {
								for (GlobalPropertyNode value : values) {
									if (userConfig.getChild(value.getConfigDescription().getKey()) == null) {
										selectedCds.add(value.getConfigDescription());
									}
								}
							} else {
								List<ConfigDescription> keys = new ArrayList<ConfigDescription>();
								for (GlobalPropertyNode value : values) {
									keys.add(value.getConfigDescription());
								}
								selectedCds.addAll(keys);
							}
						} else {
							
							// For a single leaf, a probe node built from the displayed text and a
							// null description is looked up under the checked path, and the
							// matched tree node's own user object supplies the real description.
							GlobalPropertyNode node = new GlobalPropertyNode(key, null);
							DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) TreeUtils.findTreeNode(propertyListTree, path, node);
							selectedCds.add(((GlobalPropertyNode)treeNode.getUserObject()).getConfigDescription());
						}
					}
				}
			}
			// Each line reads "count : display name - category", numbered from 1, for example "1 :
			// Timeout - Network"; the order follows HashSet iteration.
			StringBuffer selectedProperties = new StringBuffer();
			int count = 1;
			for (ConfigDescription cd : selectedCds) {
				selectedProperties.append(count + " : " + ConfigNodeUtil.getDisplayName(cd) + " - " + ConfigNodeUtil.getConfigNodeCategoryProperty(cd, cd.getCategory(), ConfigConstants.CONFIGNODE_PROPERTIES.DISPLAY_NAME) + "\n");
				count++;
			}

			selectedItemsTextArea.setText(selectedProperties.toString());
			
		}
	});
		// Adds type-to-search on the tree on top of the filter field.
		SearchableUtils.installSearchable(propertyListTree);
 		TreeUtils.expandAll(propertyListTree,true);
 	}

	/**
	 * Builds a root "All Properties" with one child per category key, in map order, and one leaf
	 * per GlobalPropertyNode. A category node is created only when its first child survives, so in
	 * update mode a category whose properties all already exist in userConfig gets no node.
	 */
	private void createTreeModel() {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode("All Properties");
		HashMap<String, DefaultMutableTreeNode> nodes = new HashMap<String, DefaultMutableTreeNode>();
		for (Object category : propertiesMap.keySet()) {
			Collection<GlobalPropertyNode> childKeys = (Collection<GlobalPropertyNode>) propertiesMap.getCollection(category);
			for (GlobalPropertyNode child : childKeys) {
				// This check covers UDF entries too, because getCategorizedMap adds them without
				// consulting userConfig.
				if (updateUserConfig) {
					if (child.getConfigDescription() != null) {
						if (userConfig.getChild(child.getConfigDescription().getKey()) != null) {
							continue;
						}
					}
				}
				DefaultMutableTreeNode treeNode = nodes.get(category);
				if (treeNode == null) {
					// A null category is shown as an empty label.
					if (category == null)
						category = "";
					treeNode = new DefaultMutableTreeNode(category);
					nodes.put(category.toString(), treeNode);
					node.add(treeNode);
				}
				treeNode.add(new DefaultMutableTreeNode(child));
			}
		}
		
		treeModel = new DefaultTreeModel(node);
	}

	/**
	 * This method sets the top Panel with the radio buttons and combo Boxes for
	 * the user and group listing
	 *
	 * @throws Exception
	 */
	private void setTopPanel() throws Exception {
		// Whichever combo box is enabled later tells the Override action whether to target users
		// or groups. The radio listeners keep only the selected side enabled, and the deselected
		// combo is cleared to an empty item.
		final JRadioButton userButton = new JRadioButton("User");
		userButton.setSelected(true);
		userButton.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (userButton.isSelected()) {
					userComboBox.setEnabled(true);
				} else {
					// a small hack to prevent the combo box ui from
					// automatically populating itself with the previously selected item
					userComboBox.setEditable(true);
					userComboBox.setSelectedItem(StringUtils.EMPTY);
					userComboBox.setEditable(false);
					userComboBox.setEnabled(false);
				}
			}
		});
		final JRadioButton groupButton = new JRadioButton("Group");
		groupButton.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (groupButton.isSelected()) {
					groupComboBox.setEnabled(true);
				} else {
					// a small hack to prevent the combo box ui from
					// automatically populating itself with the previously selected item
					groupComboBox.setEditable(true);
					groupComboBox.setSelectedItem(StringUtils.EMPTY);
					groupComboBox.setEditable(false);
					groupComboBox.setEnabled(false);
				}
			}
		});
		// Thrown after the listeners are attached but before anything is laid out; the constructor
		// shows the message and marks initialization as failed.
		if (!addGroupComboBox && !addUserComboBox) {
			throw new Exception("No more users or groups available to override");
		}
		// With only one list available, the other combo stays disabled, so the Override action
		// reads the one that has entries.
		if (!addUserComboBox) {
			userButton.setEnabled(false);
			userComboBox.setEnabled(false);
		}
		if (!addGroupComboBox) {
			groupButton.setEnabled(false);
			groupComboBox.setEnabled(false);
		}
		topPanel = new JPanel();
		topPanel.setLayout(new SpringLayout());
		// With both lists, the user side starts selected, the group combo starts disabled, and the
		// radios and combos sit in a 2x2 grid; with one list, only its combo is shown and no radio
		// button appears.
		if (addUserComboBox && addGroupComboBox) {
			ButtonGroup buttonGroup = new ButtonGroup();
			buttonGroup.add(userButton);
			buttonGroup.add(groupButton);
			groupComboBox.setEnabled(false);
			topPanel.add(userButton);
			topPanel.add(userComboBox);
			topPanel.add(groupButton);
			topPanel.add(groupComboBox);
			ConfigUIUtil.makeCompactGrid(topPanel, 2, 2, 3, 3, 10, 10);
			topPanel.setBorder(BorderFactory.createTitledBorder("please select User or Group"));
		} else if (addUserComboBox) {
			topPanel.add(userComboBox);
			ConfigUIUtil.makeCompactGrid(topPanel, 1, 1, 3, 3, 10, 10);
			topPanel.setBorder(BorderFactory.createTitledBorder("please select User"));
		} else {
			topPanel.add(groupComboBox);
			ConfigUIUtil.makeCompactGrid(topPanel, 1, 1, 3, 3, 10, 10);
			topPanel.setBorder(BorderFactory.createTitledBorder("please select Group"));
		}
	}

	/**
	 * This method creates the UserComboBox (Read the Users config from manager,
	 * if not available in memory)
	 *
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void createUserComboBox() throws Exception {
		// Users come from the in-memory collection first, and are loaded through the config
		// manager only when none are found.
		Set<Config> userConfigs = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigKey("/Users");
		if (userConfigs == null || userConfigs.isEmpty()) {
			userConfigs = ConfigManagerFactory.getInstance().getConfigManager().loadConfigs("/Users");
		}
		// With no users at all, addUserComboBox keeps its default of false, so setTopPanel treats
		// the user list as unavailable.
		if (userConfigs == null || userConfigs.isEmpty()) {
			userComboBox = new MultiSelectListComboBox();
		} else {
			Object[] users = userConfigs.toArray();
			Set<String> unoverriddenUsers = new HashSet<String>();
			// A user is offered only if no config exists yet at the description key and
			// "/Users/<id>"; for multi-instance globals the id is first converted into the
			// instance-specific form. For example, users a and b where b is already overridden
			// give the list [a].
			for (Object object : users) {
				Config user = (Config) object;
				String key = configDescription.getKey();
				String id = "/Users/" + user.getId();
				if (configDescription.isMultiInstanceGlobal()) {
					id = GlobalPropertiesManager.getMultiInstanceGlobalConfigId(globalConfig.getId(), id);
				}
				ConfigPath path = new ConfigPath(key, id);
				Config userConfig = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigPath(path);
				if (userConfig == null) {
					unoverriddenUsers.add(user.getId());
				}
			}
			if (unoverriddenUsers.isEmpty()) {
				addUserComboBox = false;
				userComboBox = new MultiSelectListComboBox();
			} else {
				users = unoverriddenUsers.toArray();
				// The ids are sorted so the list is alphabetical even though they are collected in
				// a HashSet.
				Arrays.sort(users);
				userComboBox = new MultiSelectListComboBox(users, String[].class);
				userComboBox.setEditable(false);
				addUserComboBox = true;
			}
		}
	}

	/**
	 * This method creates the GroupComboBox (Read the Groups config from
	 * manager, if not available in memory)
	 *
	 * @throws Exception
	 */
	private void createGroupComboBox() throws Exception {
		// Same lookup order as for users: the in-memory collection first, then a load through the
		// config manager.
		Set<Config> configs = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigKey("/Groups");
		if (configs == null || configs.isEmpty()) {
			configs = ConfigManagerFactory.getInstance().getConfigManager().loadConfigs("/Groups");
		}
		Collection<Object> groups = new HashSet<Object>();
		if (configs != null) {
			for (Config config : configs) {
				groups.add(config.getId());
			}
		}
		if (groups == null) {
			groupComboBox = new MultiSelectListComboBox();
		} else {
			Iterator<Object> it = groups.iterator();
			String key = configDescription.getKey();
			// Groups that already have a config at the description key and group path are removed
			// through the iterator while looping, which leaves only groups that are not yet
			// overridden.
			while (it.hasNext()) {
				Object group = it.next();
				String id = "/Groups/" + group.toString();
				if (configDescription.isMultiInstanceGlobal()) {
					id = GlobalPropertiesManager.getMultiInstanceGlobalConfigId(globalConfig.getId(), id);
				}
				ConfigPath path = new ConfigPath(key, id);
				Config groupConfig = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigPath(path);
				if (groupConfig != null) {
					//This group has already been overridden
					it.remove();
				}
			}
			if (groups.isEmpty()) {
				addGroupComboBox = false;
				groupComboBox = new MultiSelectListComboBox();
			} else {
				Object[] allGroups = groups.toArray();
				Arrays.sort(allGroups);
				groupComboBox = new MultiSelectListComboBox(allGroups, String[].class);
				groupComboBox.setEditable(false);
				addGroupComboBox = true;
			}
		}
	}

	/**
	 * Method to set the actionListeners for the Override and Cancel buttons of
	 * the override gui
	 */
	private void setUpActions() {
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				try {
					// An empty selection is rejected before anything is built, and the dialog
					// stays open.
					if ((selectedCds == null) || (selectedCds.isEmpty())) {
						JOptionPane.showMessageDialog(userPropertiesDialog, "Cannot create new instance without overriding children");
						return;
					}
					// Values are taken from the description's default config; a key with no
					// default child is treated as a UDF and copied from the global config, and a
					// key found in neither place is left out.
					Config defaultConfig = ConfigHelper.getDefaultConfig(null, configDescription);
					if (!updateUserConfig) {
						Config newConfig = new Config();
						newConfig.setKey(configDescription.getKey());
						for (ConfigDescription cd : selectedCds) {
							Config childConfig = defaultConfig.getChild(cd.getKey());
							if (childConfig != null) {
								newConfig.addChild(childConfig);
							} else {
								if (globalConfig != null) {//Looking for UDFs
									Config udf = globalConfig.getChild(cd.getKey());
									if (udf != null) {
										newConfig.addChild(udf.copy());
									}
								}
							}
						}
						Object[] nodeNames = null;
						// Users or groups are chosen by which combo is enabled, which setTopPanel
						// and the radio listeners keep consistent.
						if (userComboBox.isEnabled()) {
							nodeNames = userComboBox.getSelectedObjects();
						} else {
							nodeNames = groupComboBox.getSelectedObjects();
						}
						// Rejects no selection, and also a single blank entry such as the empty
						// item a combo keeps after its radio was deselected and then selected
						// again.
						if ((nodeNames == null) || (nodeNames.length == 0) || ((nodeNames.length == 1) && (StringUtils.isBlank((String) nodeNames[0])))) {
							JOptionPane.showMessageDialog(userPropertiesDialog, "Please select a User or Group to override");
						} else {
							// The dialog is hidden before the events are sent, and the catch block
							// shows it again in this mode if anything fails.
							userPropertiesDialog.setVisible(false);
							for (Object node : nodeNames) {
								String nodeName = null;
								// Each target gets its own copy of the template with its id set,
								// for example "/Users/alice". Validation runs before notification
								// for each target, and an exception stops the loop, leaving
								// earlier targets already notified.
								Config nodeConfig = newConfig.copy();
								if (userComboBox.isEnabled()) {
									nodeName = "/Users/" + node.toString();
								} else {
									nodeName = "/Groups/" + node.toString();
								}
								if (configDescription.isMultiInstanceGlobal()) {
									nodeName = GlobalPropertiesManager.getMultiInstanceGlobalConfigId(globalConfig.getId(), nodeName);
								}
								nodeConfig.setId(nodeName);
								ConfigEventController.getInstance().validateForExistingConfig(nodeName, configDescription.getKey());
								ConfigEventController.getInstance().notifyNewConfigAdded(nodeConfig, parentConfig, configDescription, true);
							}
							close();
						}
					} else {
						// Update mode changes userConfig in place, then sends a save event that is
						// marked local and keyed by that config's id; on failure the dialog is not
						// shown again.
						userPropertiesDialog.setVisible(false);
						for (ConfigDescription cd : selectedCds) {
							Config child = defaultConfig.getChild(cd.getKey());
							if (child != null) {
								userConfig.addChild(child);
							} else {
								if (globalConfig != null) {//Looking for UDFs
									Config udf = globalConfig.getChild(cd.getKey());
									if (udf != null) {
										userConfig.addChild(udf.copy());
									}
								}
							}
						}

						SaveConfigEvent saveEvent = new SaveConfigEvent(userConfig.getId(), userConfig);
						saveEvent.setLocalEvent(true);
						ConfigEventController.getInstance().notifyConfigSaved(saveEvent);
						close();
					}
				} catch (Exception e) {
					// The error is logged and shown to the user; in create-new mode the hidden
					// dialog becomes visible again so the user can retry.
					Log.error(getClass().getName(), "setUpActions", e);
					UIUtils.showError(e.getMessage(), userPropertiesDialog);
					if (!updateUserConfig) {
						userPropertiesDialog.setVisible(true);
					}
				}
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
	}

	/**
	 * Method to show the User Properties in a dialog
	 */
	public void showInDialog() {
		if (initializedSuccessfully) {
			// Height is the main panel's preferred height plus 300, plus the top panel in
			// create-new mode, capped at 450, with a fixed width of 400; for example 120 + 300 +
			// 60 = 480 is cut to 450.
			int height = mainPanel.getPreferredSize().height + 300;
			if (!updateUserConfig) {
				height += topPanel.getPreferredSize().height;
			}
			if (height > 450) {
				height = 450;
			}
			userPropertiesDialog.setSize(400, height);
			MultiMonitorUtilities.centerComponent(userPropertiesDialog);
			userPropertiesDialog.setVisible(true);
		}
	}

	/**
	 * Shared by both buttons: hides the dialog, empties the leaf description list, and releases
	 * the dialog's window resources.
	 */
	private void close() {
		userPropertiesDialog.setVisible(false);
		childCDs.clear();
		userPropertiesDialog.dispose();
	}
}
