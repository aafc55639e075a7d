/*
 * Builds a Swing form for one configuration description and moves values between that form and a
 * Config node. Each permitted leaf child gets one editor, and the editors are grouped into titled
 * category panels. The constructor builds the form through init() and then loads the config
 * through set(), which also applies per-user permissions; get() writes edited values back into the
 * same Config and returns it. Optional modes add a batch-update check box per row, a remove button
 * per row for overridden global entries, and a second tab of user-defined fields. Focus changes
 * and controller save or validation events refresh error marks read from the shared
 * ConfigEventController.
 */
package com.aldavio.configuration.ui.editor;

import com.indigo.utils.Log;
import com.jidesoft.combobox.AbstractComboBox;
import com.jidesoft.icons.IconsFactory;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSwingUtilities;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.event.ConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.ui.ConfigEditorFactory;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.BooleanEditor;
import com.aldavio.library.ui.editor.Editor;
import com.aldavio.library.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;

/**
 * editorMap is the shared state: setupGUI fills it, set, get and updateGUI walk it, and
 * removeChildFromEditor drops entries. Each row added by setupGUI gets one entry under its
 * description key.
 */
public class ConfigDescriptionEditor implements IConfigEditor {

	private static final long serialVersionUID = 1L;

	/** The config description. */
	 private ConfigDescription configDescription;
	 
	 private Config config;
	 
	 private boolean supportUDFs;
	 	 
	 /**
	  * Insertion order follows the order rows were added, so loops over this map visit editors
	  * category by category, top to bottom.
	  */
	 private Map<String, EditorInfo> editorMap = new LinkedHashMap<String, EditorInfo>(); // Key = config description key
	 
	 private PropertyListEditor userDefinedEditor;
	 	  
	 private JPanel editorPanel;
	 
	 /**
	  * Loaded once and shared by all instances; each row gets its own hidden label that shows it.
	  */
	 private static ImageIcon errorIcon = IconsFactory.getImageIcon(ConfigDescriptionEditor.class, ConfigConstants.ICON_NAME.ERROR.toString());
	 	 
	 /**
	  * Field initializers run before the constructor body, so both listeners already exist when
	  * init() registers them.
	  */
	 private ConfigEventController.ConfigUIListener configListener = createConfigListener();
	    
	 private PropertyChangeListener propertyChangeListener = createPropertyChangeListener();
	 
	 private JScrollPane scrollPane;
	 
	 private boolean supportBatchUpdate;
	 
	 /**
	  * Holds the description keys whose batch-update check box is currently ticked; the check box
	  * listener keeps it in step.
	  */
	 private Set<String> batchUpdateEditorList = new HashSet<String>(); // Key = config description key
	 
	 private Map<String, JCheckBox> batchUpdateCheckBoxMap = new HashMap<String, JCheckBox>(); // Key = config description key
	 
	 private boolean globalConfigSupport;
	 
	 private Map<String, JideButton> globalConfigButtonMap = new HashMap<String, JideButton>(); // Key = config description key
	 
	 public ConfigDescriptionEditor(ConfigDescription configDescription, Config config) {
		 this(configDescription, config, false);
	 }
	 
	 public ConfigDescriptionEditor(ConfigDescription configDescription, Config config, boolean supportBatchUpdate) {
		 this(configDescription, config, supportBatchUpdate, true); // check user config support by default
	 }
	 
	 /**
	  * Passing false for checkUserConfigSupport leaves globalConfigSupport false, so no remove
	  * buttons appear. Otherwise the flag needs a global description and a config id other than
	  * "GLOBAL" that contains "/"; an id "site/user" qualifies, while "GLOBAL" or "site" does not.
	  */
	 public ConfigDescriptionEditor(ConfigDescription configDescription, Config config, boolean supportBatchUpdate, boolean checkUserConfigSupport) {
		 Util.assertNotNull(configDescription);
		 this.configDescription = configDescription;
		 this.config = config;
		 
		 this.supportUDFs = configDescription.isSupportUDFs();
		 
		 this.supportBatchUpdate = supportBatchUpdate;
		 
		 if (checkUserConfigSupport) {
			 this.globalConfigSupport = configDescription.isGlobal() && !config.getId().equals("GLOBAL") && config.getId().contains("/");
		 }
		 
		 // Rows must exist before set runs, because set only updates editors already in editorMap.
		 init(null);
		 
		 if (config != null) {
			 set(config);
		 }
	 }

	@Override
	public void init(Object obj) {
		// Batch mode turns off the user-defined tab, whatever the description declares.
		if (supportBatchUpdate)
			supportUDFs = false;
		
		setupGUI();
		addListeners();
	}
	 
	@Override
	public void set(Object obj) {
		// Input that is not a Config is logged and ignored, and the current config stays in place.
		boolean bool = InstanceofPredicate.getInstance(Config.class).evaluate(obj);
		if (!bool) {
			Log.error(getClass().getName(), "set", "Invalid Object : " + obj.getClass().getName());
			return;
		}
		
		Config config = (Config) obj;
		this.config = config;
		
		// Loops over a copy because removeChildFromEditor removes entries from editorMap during
		// the loop; iterating the live entry set would throw ConcurrentModificationException.
		for(Map.Entry<String, EditorInfo> entry : new ArrayList<Map.Entry<String, EditorInfo>>(editorMap.entrySet())) {
			String configDescKey = entry.getKey();			
			EditorInfo editorInfo = entry.getValue();
			
			Config childConfig = config.getChild(configDescKey);
			
			// A missing child is created, seeded with the description's default when it has one,
			// and attached to the config, so get() later finds it and writes into it.
			if(childConfig == null){ // create stub
				Log.warning(getClass().getName(), "set", "No Config Available for the description, key " + configDescKey);
				childConfig = new Config();
				childConfig.setKey(configDescKey);
				ConfigDescription cd = configDescription.getChild(configDescKey);				
				if (cd.getDefaultValue() != null)
					childConfig.setValue(cd.getDefaultValue());
				config.addChild(childConfig);
			}
			
			String user = ConfigManagerStartup.getInstance().getSessionUser();
			
			// To read-only parent node
			if(config.isReadOnly() || config.getPermissions(user).contains(Permissions.PERMISSION.READ)){
				editorInfo.getEditor().setEditable(false);
				
			}
            /*check if the given config has the permission on the node, to read only*/
            if (childConfig.getPermissions(user).contains(Permissions.PERMISSION.READ))
				editorInfo.getEditor().setEditable(false);
			
            Permissions permissions = childConfig.getPermissions();
            if (permissions != null) {
            	Set<Permissions.PERMISSION> userPermissions = permissions.getUserPermissions().get(user);
            	if (userPermissions != null && (userPermissions.contains(Permissions.PERMISSION.ALL_ACCESS) || userPermissions.contains(Permissions.PERMISSION.MODIFY))) {
            		editorInfo.getEditor().setEditable(true);
            	}
            }
            
			if (childConfig.getPermissions(user).contains(Permissions.PERMISSION.MODIFY))
				editorInfo.getEditor().setEditable(true);

			/*check if the given config has the permission on the node and if the permission is NO_ACCESS the hide the node*/
			if(ConfigPermissionManager.hasPermission(childConfig, Permissions.PERMISSION.NO_ACCESS, false)) {
				removeChildFromEditor(editorInfo, childConfig.getKey());

			}
			
			// A null value leaves whatever the editor already held, so reloading does not clear
			// that editor.
			Object value = childConfig.getValue();
			if(value != null){
				editorInfo.getEditor().set(childConfig.getValue());
			}			
		}
		if (supportUDFs) {
			userDefinedEditor.set(getUserDefinedFields(this.config));
		}		
	}
	
	/**
	 * Finds the row's panel through the name label's parent, removes the row's components, drops
	 * the map entry and rebuilds the SpringLayout grid. For example, with batch update on, a panel
	 * of 5 rows holds 20 components; removing one row leaves 16, and 16 / 4 gives 4 rows.
	 */
	private void removeChildFromEditor(EditorInfo editorInfo, String cdKey) {
		JPanel leafNodesPanel = (JPanel)editorInfo.getEditorLabel().getParent();
		
		leafNodesPanel.remove(editorInfo.getEditorLabel());
		leafNodesPanel.remove(editorInfo.getIconLabel());
		leafNodesPanel.remove(editorInfo.getEditor().getEditorComponent());
    	
    	if (supportBatchUpdate) {
    		leafNodesPanel.remove(batchUpdateCheckBoxMap.get(cdKey));
    	}
    	
    	if (globalConfigSupport) {
    		leafNodesPanel.remove(globalConfigButtonMap.get(cdKey));
    	}
    	editorMap.remove(cdKey);
    	
    	int rowcount = leafNodesPanel.getComponentCount() / getColumnCount(); 
    	ConfigUIUtil.makeCompactGrid(leafNodesPanel, rowcount, getColumnCount(), 3, 3, 10, 10);		
	}

	@Override
	public Object get() throws Exception {
		if(config == null)
			return null;
		for(Map.Entry<String, EditorInfo> entry : editorMap.entrySet()) {
			String key = entry.getKey();			
			EditorInfo editorInfo = entry.getValue();
			ConfigDescription childConfigDescription = configDescription.getChild(key);
			Config childConfig = config.getChild(childConfigDescription.getKey());
			if(childConfig == null)
				continue;
			Editor editor = editorInfo.getEditor();
			
			// Override the value only if the editor is enabled.
			if(editor.getEditorComponent().isEnabled()){
				Object updatedValue = editor.get();
				childConfig.setValue(updatedValue);
			}
		}
		if (supportUDFs)
			return populateUserDefinedConfigs();
		
		return config;
	}
	
	/**
	 * Matches keys case-insensitively among user-defined children only, and returns the first
	 * match or null.
	 */
	public Config getUserDefinedConfig(Config config, String udfKey){
		for(int i=0; i<config.getChildCount(); i++){
			Config childConfig = config.getChild(i);
			if(childConfig.isUserDefined() && childConfig.getKey().equalsIgnoreCase(udfKey)){
				return childConfig;
			}
		}
		
		return null;
	}

	@Override
	public void clear() {
		Iterator<EditorInfo> iter = editorMap.values().iterator();
		while(iter.hasNext()) {
			EditorInfo editorInfo = iter.next();
			editorInfo.getEditor().clear();
		}
	}

	@Override
	public void close() {
		ConfigEventController.getInstance().removeConfigListener(configListener);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(propertyChangeListener);
		
		Iterator<EditorInfo> iter = editorMap.values().iterator();
		while(iter.hasNext()) {
			EditorInfo editorInfo = iter.next();
			editorInfo.getEditor().close();
		}
	}

	@Override
	public JComponent getEditorComponent() {			
		return editorPanel;
	}

	/**
	 * Editability is set per child editor, in set(), setupGUI and by the batch check boxes. This
	 * container-level setter does nothing, and isEditable always reports true.
	 */
	@Override
	public void setEditable(boolean editable) {
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	/**
	 * The lookup key is a description key as stored in editorMap. An unknown key is logged and
	 * null is returned.
	 */
	public Editor getEditor(String configPath) {
		EditorInfo editorInfo = editorMap.get(configPath);
		if(editorInfo == null){
			Log.error(getClass().getName(), "getEditor", "No Editor available with the path, " + configPath);
			return null;
		}
		return editorInfo.getEditor();
	}
	
	@Override
	public void onConfigChange(String configPath, Object newValue) {
		for(EditorInfo editorInfo :editorMap.values()){
			if(editorInfo.getEditor() instanceof IConfigEditor){
				IConfigEditor configEditor = (IConfigEditor)editorInfo.getEditor();
				configEditor.onConfigChange(configPath, newValue);
			}
		}
	}
	
	public ConfigDescription getConfigDescription(){
		return this.configDescription;
	}
	
	public Config getConfig(){
		return config;
	}
	
	/**
	 * Runs from init() in the constructor, using the config given to the constructor, which may be
	 * null. Leaf descriptions are filtered by permission, grouped by category, and each category
	 * becomes a titled SpringLayout panel inside categorizedPanel.
	 */
	private void setupGUI() {
		editorPanel = new JPanel();
		editorPanel.setLayout(new BorderLayout());
		
		List<ConfigDescription> configDscList = ConfigPermissionManager.getPermissionedLeafConfigDescriptions(configDescription);
		// For global descriptions the filtered list is narrowed again by ConfigHelper, using the
		// current config.
		if (configDescription.isGlobal()) {
			configDscList = ConfigHelper.getUserOverRiddenChildDescriptions(config, configDscList);	
		}
		
		JPanel categorizedPanel = new JPanel();
		
		categorizedPanel.setLayout(new JideBoxLayout(categorizedPanel, 1, 5));
		
		MultiValueMap map = getCategorizedMap(configDscList);
		Set<String> categoryKeys = map.keySet();
		Iterator<String> categoryKeysIter = categoryKeys.iterator();
		
		while(categoryKeysIter.hasNext()) {
			String category = categoryKeysIter.next();
			JPanel leafNodesPanel = new JPanel(new SpringLayout());
			leafNodesPanel.setBorder(BorderFactory.createTitledBorder(category));
			
			Collection<ConfigDescription> configDescList = map.getCollection(category);
			Iterator<ConfigDescription> iter = configDescList.iterator();
			
			// Descriptions with dependencies are held back. Their rows then come after every plain
			// row of the category, and the editors they control, from this and earlier categories,
			// are already in editorMap when their DependableEditor is built.
			Set<ConfigDescription> dependableCdSet = new LinkedHashSet<ConfigDescription>();
			
			while(iter.hasNext()) {
				 ConfigDescription cd = iter.next();
				 JPanel panel = new JPanel(new SpringLayout());
				 if (cd.hasDependencies()) {
					 dependableCdSet.add(cd);
					 continue;
				 } else {
					 
					 Editor editor = null;
					try {
						editor = ConfigEditorFactory.getEditor(cd);
					} catch (Exception e1) {
						Log.logException(5, e1);
						UIUtils.showError(e1.getMessage(), getEditorComponent());
						// A factory failure shows the error and skips this description.
						continue;
					}
					 if(editor == null)
						 continue;
					 
					 addEditorListener(cd, editor);
					 
					 editor.getEditorComponent().setToolTipText(ConfigNodeUtil.getConfigNodeProperty(cd, ConfigConstants.CONFIGNODE_PROPERTIES.TOOLTIP));
					 
					 // Stays hidden until updateGUI finds a validation error for this key.
					 JLabel iconLabel = new JLabel(errorIcon);
					 iconLabel.setVisible(false);
				
					 JLabel editorLabel = new JLabel(ConfigNodeUtil.getDisplayName(cd));
					 editorLabel.setToolTipText(ConfigNodeUtil.getConfigNodeProperty(cd, ConfigConstants.CONFIGNODE_PROPERTIES.TOOLTIP));
					 
					 editorMap.put(cd.getKey(), new EditorInfo(editor, iconLabel, editorLabel));
					 
					 // In batch mode each editor starts read-only and becomes editable only when
					 // its check box, the first cell of the row, is ticked.
					 if(supportBatchUpdate){
						 editorMap.get(cd.getKey()).getEditor().setEditable(false);
						 JCheckBox checkBox = getCheckBox(cd);
						 batchUpdateCheckBoxMap.put(cd.getKey(), checkBox);	
						 leafNodesPanel.add(checkBox);
					 }
					 
					 leafNodesPanel.add(iconLabel);
					 leafNodesPanel.add(editorLabel);
					 leafNodesPanel.add(editor.getEditorComponent());
					 
					 if (globalConfigSupport) {
						 JideButton button = getRemovePropertyButton(cd.getKey());
						 globalConfigButtonMap.put(cd.getKey(), button);
						 leafNodesPanel.add(button);
					 }
					 
					 updateGUI();
					 
				 }
			 }
			 
			 // For each dependency key, this builds a list of editors to enable and a list to
			 // disable. superSet is the union of the descriptions named under all keys; a key
			 // enables its own list and disables the rest of superSet. For example, {A:[x],
			 // B:[y,z]} gives superSet {x,y,z}: key A enables x and disables y and z, and key B
			 // enables y and z and disables x.
			 if (!dependableCdSet.isEmpty()) {
				 for (ConfigDescription dependableCd : dependableCdSet) {
					 Map<Object, List<Editor>> enableDependableEditorMap = new HashMap<Object, List<Editor>>();
					 Map<Object, List<Editor>> disableDependableEditorMap = new HashMap<Object, List<Editor>>();
					 Map<String, List<ConfigDescription>> dependableConfigDesc = dependableCd.getDependencies();
					 Set<ConfigDescription> superSet = new LinkedHashSet<ConfigDescription>();
					 for (Map.Entry<String, List<ConfigDescription>> entry : dependableConfigDesc.entrySet()) {
						 if (entry.getValue() != null && !entry.getValue().isEmpty()) {
							 superSet.addAll(entry.getValue());
						 }
					 }
					 for (Map.Entry<String, List<ConfigDescription>> entry : dependableConfigDesc.entrySet()) {
						 List<Editor> enableEditorList = new ArrayList<Editor>();
						 List<Editor> disableEditorList = new ArrayList<Editor>();
						 List<ConfigDescription> dependableList = entry.getValue();
						 for (ConfigDescription cd : superSet) {
							 // A description with no editor in editorMap is left out of both
							 // lists.
							 EditorInfo editorInfo = editorMap.get(cd.getKey());
							 if (editorInfo == null)
								 continue;
							 Editor editor = editorInfo.getEditor();
							 if (editor != null) {
								 if (dependableList != null && dependableList.contains(cd))
									 enableEditorList.add(editor);
								 else
									 disableEditorList.add(editor);
							 }
						 }
						 enableDependableEditorMap.put(entry.getKey(), enableEditorList);
						 disableDependableEditorMap.put(entry.getKey(), disableEditorList);
					 }
					 
					 DependableEditor de = new DependableEditor(enableDependableEditorMap, disableDependableEditorMap, dependableCd);
					 // The dependent row's label shows the raw description key, not the display
					 // name.
					 JLabel editorLabel = new JLabel(dependableCd.getKey());
					 editorMap.put(dependableCd.getKey(), new EditorInfo(de, new JLabel(), editorLabel));
					 // Empty labels fill the check-box, icon and button cells, so the row has the
					 // same cell count as plain rows and the grid stays aligned.
					 if (supportBatchUpdate)
						 leafNodesPanel.add(new JLabel());
					 leafNodesPanel.add(new JLabel());
					 leafNodesPanel.add(editorLabel);
					 leafNodesPanel.add(de.getEditorComponent());
					 if (globalConfigSupport)
						 leafNodesPanel.add(new JLabel());
				 }
			 }
			 // The grid has one row per added description and getColumnCount() cells per
			 // row.
			 ConfigUIUtil.makeCompactGrid(leafNodesPanel, leafNodesPanel.getComponentCount() / getColumnCount(), getColumnCount(), 3 ,3, 10, 10);
			 categorizedPanel.add(leafNodesPanel, JideBoxLayout.FLEXIBLE);
			 
		}
		
		// The user-defined editor is created in every mode, but set only fills it, and get only
		// reads it, when supportUDFs is true.
		Map<String, String> userDefinedfields = getUserDefinedFields(config);
		userDefinedEditor = new PropertyListEditor(userDefinedfields);
		
		scrollPane = new JScrollPane(JideSwingUtilities.createTopPanel(categorizedPanel));
		// With user-defined fields on, the category scroll pane becomes the first of two tabs;
		// otherwise it fills the panel directly.
		if(supportUDFs) {
			editorPanel.add(getUdfTabbedpane(), BorderLayout.CENTER);
		}else {
			editorPanel.add(scrollPane, BorderLayout.CENTER);
		}
		
		// The whole form is hidden when permission filtering leaves no descriptions.
		if(configDscList.isEmpty()){
			editorPanel.setVisible(false);
		}
		
	}

	/**
	 * A click asks for confirmation through removePropertyAction. Any exception while building the
	 * button is logged and null is returned.
	 */
	private JideButton getRemovePropertyButton(final String key) {

		try {
			JideButton button = new JideButton(IconsFactory.getImageIcon(
                    ConfigUIUtil.class, ConfigConstants.ICON_NAME.DELETE_OPTION.toString()));
	        button.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					removePropertyAction(key);
				}
			});
	        button.setButtonStyle(0);
	        button.setPreferredSize(new Dimension(12,5));
	        button.setMaximumSize(new Dimension(12,5));
			return button;
		} catch (Exception e) {
			Log.logException(5, e);
		}
		return null;
	}

	/**
	 * A row has 3 cells (error icon, name, editor). The count is 4 when batch update or global
	 * support is on, since these add a leading check box or a trailing remove button.
	 */
	private int getColumnCount() {
		if (!supportBatchUpdate && !globalConfigSupport)
			return 3;
		
		return 4;
	}

	private JCheckBox getCheckBox(final ConfigDescription cd) {
		final JCheckBox checkBox = new JCheckBox();
	    // A ChangeListener fires on every button-model change, including rollover and press, not
	    // only on selection. The set add/remove and setEditable calls can repeat without changing
	    // the result, so the extra firings do no harm.
	    checkBox.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				if (checkBox.isSelected()) {
					if (supportBatchUpdate) {
						Editor childEditor = editorMap.get(cd.getKey()).getEditor();
						childEditor.setEditable(true);
					}
					
					batchUpdateEditorList.add(cd.getKey());
				}
				if (!checkBox.isSelected()) {
					if (supportBatchUpdate) {
						Editor childEditor = editorMap.get(cd.getKey()).getEditor();
						childEditor.setEditable(false);
					}
					
					batchUpdateEditorList.remove(cd.getKey());
				}
			}
		});
		return checkBox;
	}

	/**
	 * The standard tab reuses scrollPane, and the user-defined editor gets its own scroll pane.
	 */
	private Component getUdfTabbedpane(){
		JTabbedPane udfTabbedPane = new JTabbedPane();
		JPanel udfPane = new JPanel(new BorderLayout());
		udfPane.add(new JScrollPane(userDefinedEditor.getEditorComponent()), BorderLayout.CENTER);
		udfTabbedPane.addTab("Standard Fields", null, scrollPane, "Standard Fields");
		udfTabbedPane.addTab("User Defined Fields", null, udfPane, "User Defined Fields");
		return udfTabbedPane;
	}
	
	/**
	 * Only check-box boolean editors and JIDE combo box editors send changes at once through
	 * onConfigChange; other editor types report nothing until get() is called. Errors from reading
	 * the editor are logged and shown to the user.
	 */
	private void addEditorListener(final ConfigDescription configDescription, final Editor editor) {
		if(editor instanceof BooleanEditor && editor.getEditorComponent() instanceof JCheckBox){
			JCheckBox checkBox = (JCheckBox)editor.getEditorComponent();
			checkBox.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						Object editorValue = editor.get();
						onConfigChange(configDescription.getKey(),editorValue );
					} catch (Exception ex) {
						Log.logException(5, ex);
						UIUtils.showError(ex.getMessage(), getEditorComponent());
					}
				}
			});
		}else if(editor instanceof com.aldavio.library.ui.editor.ComboBoxEditor && editor.getEditorComponent() instanceof AbstractComboBox){
			AbstractComboBox comboBox = (AbstractComboBox)editor.getEditorComponent();
			comboBox.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						Object editorValue = editor.get();
						onConfigChange(configDescription.getKey(),editorValue);
					} catch (Exception ex) {
						Log.logException(5, ex);
						UIUtils.showError(ex.getMessage(), getEditorComponent());
					}
				}
			});
		}
	}
	
	/**
	 * Collects the user-defined children as a key-to-string map; null values stay null. A null
	 * config gives an empty map.
	 */
	private Map<String, String> getUserDefinedFields(Config config) {
		Map<String, String> userDefinedMap = new HashMap<String, String>();
		if(config == null)
			return userDefinedMap;
		for (int i=0; i < config.getChildCount(); i++) {
			Config childConfig = config.getChild(i);
			if (childConfig.isUserDefined()){
				String key = childConfig.getKey();
				String value = childConfig.getValue()!= null? childConfig.getValue().toString() : null;
				userDefinedMap.put(key, value);
			}
		}
		return userDefinedMap;
	}
	
	private MultiValueMap getCategorizedMap(List<ConfigDescription> configDesc){
		// A LinkedHashMap with LinkedList values keeps categories in first-seen order and keeps
		// list order within each category. The category key is the display-name property that
		// ConfigNodeUtil resolves from the description's category.
		MultiValueMap map = MultiValueMap.decorate(new LinkedHashMap(), LinkedList.class);
					
		for(ConfigDescription cd : configDesc){
			map.put(ConfigNodeUtil.getConfigNodeCategoryProperty(cd, cd.getCategory(), ConfigConstants.CONFIGNODE_PROPERTIES.DISPLAY_NAME), cd);
		}
		
		return map;
	}

	private ConfigEventController.ConfigUIListener createConfigListener() {
		// Saves and failed validations reported by the controller both refresh the error marks.
		return new ConfigEventController.ConfigUIListenerAdapter() {
			private static final long serialVersionUID = 1L;

			@Override
			public void configSaved(SaveConfigEvent saveConfigEvent) {
				updateGUI();
			}

			@Override
			public void configValidationFailed(ConfigEvent configEvent) {
				updateGUI();
			}
		};
	}
	
	/**
	 * Receives every focus change from the focus manager. When focus moves to a tree, button or
	 * table, get() first writes the current editor values into the config, then the validation
	 * marks are refreshed. Any component that gains focus is also passed to handleScrollability.
	 */
	private PropertyChangeListener createPropertyChangeListener(){
		return new PropertyChangeListener() {
		    @Override
			public void propertyChange(PropertyChangeEvent e) {
		        String prop = e.getPropertyName();
		        Object obj = e.getNewValue();
		        if ("focusOwner".equals(prop)) {
		        	if(obj instanceof JTree || obj instanceof JButton || obj instanceof JTable){
		        		try {
							Config config = (Config) get();
							updateGUI();
						} catch (Exception e1) {
							Log.logException(5, e1);
						}
		        	}
		        }
		        if(obj instanceof Component){
		        	handleScrollability((Component)obj);
		        }
		    }
		};
	}
	
	/**
	 * Scrolls only when the component lies inside the scroll pane's view and is cut off at the
	 * bottom or the top. For example, a visible rect at y=100 with height 200 ends at 300; a
	 * component at y=280 with height 40 ends at 320, and 300 < 320, so the view scrolls to it.
	 */
	private void handleScrollability(Component component){
		if(scrollPane == null)
			return;
		JComponent view= (JComponent) scrollPane.getViewport().getView();
		if(view == null)
			return;
		if(SwingUtilities.isDescendingFrom(component, view)){
			Rectangle bounds = component.getBounds();
			// Bounds are relative to the parent, so they are converted to view coordinates before
			// being compared with getVisibleRect.
			bounds = SwingUtilities.convertRectangle(component.getParent(), bounds, view);
			int viewHeight = view.getVisibleRect().height + view.getVisibleRect().y;
			int compHeight = bounds.y + bounds.height;
			if(viewHeight < compHeight || view.getVisibleRect().y > bounds.y){
				view.scrollRectToVisible(bounds);
			}
		}
	}
	
	private void addListeners() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(propertyChangeListener);
		ConfigEventController.getInstance().addConfigListener(configListener);
	}

	/**
	 * For each row with validation errors in the controller, shows the error icon with the message
	 * as its tooltip and adds a red border. Rows without errors get the icon hidden and the border
	 * removed.
	 */
	private void updateGUI() {
		if (config == null) 
			return;
        // iterate all the editor componentgs and update them for validation 
        for (Map.Entry<String, EditorInfo> entry : editorMap.entrySet()) {
        	String key = entry.getKey();			
			EditorInfo editorInfo = entry.getValue();
			Editor editor =  editorInfo.getEditor();
			JLabel label = editorInfo.getIconLabel();
			Config config = this.config.getChild(key);
			if(config == null){
		        label.setVisible(false);
		        editor.getEditorComponent().setBorder(null);
				return;
			}			
			if(ConfigEventController.getInstance().hasValidationErrors(config)) {						
				label.setVisible(true);
				label.setToolTipText(ConfigEventController.getInstance().getValidationMessage(config));
				editor.getEditorComponent().setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.RED), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
			} else {
		        label.setVisible(false);
		        editor.getEditorComponent().setBorder(null);
			}
        }
	 }
	 
	 /**
	  * Brings user-defined children in line with the map from the editor. An existing child is
	  * updated when its string value differs, a missing one is added as a new user-defined child,
	  * and then user-defined children whose key is absent from the map are removed.
	  */
	 private Config populateUserDefinedConfigs() throws Exception {
		Map<String, String> userDefinedMap = (Map<String, String>)userDefinedEditor.get();
		
		if(MapUtils.isNotEmpty(userDefinedMap)){
			
			for(Map.Entry<String, String> entry : userDefinedMap.entrySet()) {
				String key = entry.getKey();
				
				String value = entry.getValue();
	
				Config udfConfig = getUserDefinedConfig(config, key);
				
				if(udfConfig != null){
					// if newly added value is not null then check existing value null or not.
					// if existing value is null then set new value(which is not null).
					String existingValue = udfConfig.getValue() != null ? udfConfig.getValue().toString() : null;
					// StringUtils.equals is null-safe, so equal values, including two nulls, leave
					// the child untouched.
					if(!StringUtils.equals(value, existingValue)){
						udfConfig.setValue(value);
					}
				} else {
					Config newUdfConfig = new Config();
					newUdfConfig.setKey(key);
					newUdfConfig.setValue(value);
					newUdfConfig.setUserDefined(true);
					config.addChild(newUdfConfig);
				}
			}
		}
		
		// Walks backwards so that removing a child does not shift the indexes still to be visited.
		for(int i=config.getChildCount()-1;i>=0;i--){
			Config childConfig = config.getChild(i);
			if(childConfig != null && childConfig.isUserDefined()){
				if(!userDefinedMap.containsKey(childConfig.getKey())){
					config.removeChild(childConfig);
				}
			}
		}
		return config;
	}

    /**
     * Pairs an editor with its two row labels; removeChildFromEditor finds the row's panel through
     * editorLabel's parent.
     */
    private static class EditorInfo{

        private Editor editor;

        private JLabel iconLabel;

        private JLabel editorLabel;

        public EditorInfo(Editor editor, JLabel iconLabel, JLabel editorLabel){
            assert editor != null;
            this.editor = editor;
            this.iconLabel = iconLabel;
            this.editorLabel = editorLabel;
        }

        public Editor getEditor(){
            return editor;
        }

        public JLabel getIconLabel(){
            return iconLabel;
        }

        public JLabel getEditorLabel(){
            return editorLabel;
        }

        /**
         * Catches any editor error and reports the value as null, so toString itself does not
         * throw.
         */
        @Override
        public String toString() {
            Object value = null;
            try {
                value = editor.get();
            } catch (Exception e) {
                value = null;
            }
            return "Editor Comp : " + editor.getEditorComponent().getClass().getName() + ", value : " + value;
        }
    }
    
	/**
	 * @return the batchUpdateEditorList
	 */
	public Set<String> getBatchUpdateEditorList() {
		// Returns the live set, so callers see later check box changes.
		return batchUpdateEditorList;
	}

	/**
	 * When disabling, first reloads the editors from the given config, which drops edits not yet
	 * read by get. It then sets every check box, and their listener updates editability and
	 * batchUpdateEditorList. Outside batch mode the check box map is empty, so only the reload
	 * happens.
	 */
	public void selectAll(boolean enableAll, Config config) {
		if(!enableAll)
			set(config);
		
		// enable all config editor only if the Editor is selected 
		for (JCheckBox checkBox : batchUpdateCheckBoxMap.values()) {
			checkBox.setSelected(enableAll);
		}		
	}
	
	/**
	 * On a yes answer, removes the row, its editorMap entry and the config child with this key,
	 * then has the panel lay itself out again.
	 */
	public void removePropertyAction(final String key) {

		int option = JOptionPane.showConfirmDialog(getEditorComponent(), "Do you want to remove property?", "Remove property", 
				JOptionPane.YES_NO_OPTION);

		if (option == JOptionPane.YES_OPTION) {
			removeChildFromEditor(editorMap.get(key), key);
			config.removeChild(key);
			editorPanel.validate();
			editorPanel.invalidate();
		} 
	}
}
