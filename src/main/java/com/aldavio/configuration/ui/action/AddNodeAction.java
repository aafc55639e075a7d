/*
 * Base add action for config instances: it builds an editor for the new instance name, shows it in
 * an OK/Cancel dialog, checks each chosen name against existing configs and asks the event
 * controller to add one config per name. getAddNodeEditor decides the editor. For the /Users
 * description it offers only users not yet present; for other descriptions it may instantiate a
 * value provider class named by a custom property. A rejected name shows an error and reruns
 * actionPerformed so the user can try again. AddMultiInstanceConfigAction overrides showAddDialog
 * and addConfig and reuses getAddNodeEditor.
 */
package com.aldavio.configuration.ui.action;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.IAddNodeValueProvider;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.ui.editor.AddNodeEditor;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.ui.UIUtils;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

public class AddNodeAction extends ConfigAction   {

	private static final long serialVersionUID = 1L;



	public AddNodeAction(ConfigMutableTreeNode configTreeNode) {
		super(
				new ConfigMutableTreeNode[] {configTreeNode },
				ConfigActionUtils.ActionId.ADD.toString(),
				"Add",
				IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.ADD_CUSTOM_CONFIG.toString()));

	}

	/**
	 * A null editor means getAddNodeEditor already told the user there is nothing to add, and
	 * Cancel also ends the action. Any exception, including one from instantiating a value
	 * provider class, is logged and shown.
	 */
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		try {
			
			AddNodeEditor addNodeEditor = getAddNodeEditor();
			if(addNodeEditor == null) {
				return;
			}
			
			int retVal = showAddDialog(addNodeEditor);
			if(retVal != JOptionPane.OK_OPTION) {
				return;
			}	
			addConfig(addNodeEditor, e);
			
			
		} catch (Exception e1) {
			Log.error(getClass().getName(), "actionPerformed", e1.getMessage());
			UIUtils.showError(e1.getMessage(), parent);
		}

	}

	
	protected void addConfig(AddNodeEditor addNodeEditor, ActionEvent e) throws Exception {
	AddNodeEditor.EditorInfo info = (AddNodeEditor.EditorInfo) addNodeEditor.get();
	List<Object> selectedValues = info.getSelectedValues();
	
	// Each selected value is validated and added separately, so a rejected name among several
	// reopens the dialog while the remaining names are still processed afterwards.
	if(selectedValues == null || selectedValues.isEmpty()) {
		String nodeName = info.getValue();
		addConfigAction(nodeName, e);
	} else {
		for(Object obj:selectedValues) {
			addConfigAction(obj.toString(), e);
		}
	}
	
	
	
	}

	protected int showAddDialog(AddNodeEditor addNodeEditor) {
		return JOptionPane.showConfirmDialog(parent,
				addNodeEditor.getEditorComponent(), "Add Instance for "+configTreeNode,
				JOptionPane.OK_CANCEL_OPTION);
	}

	protected AddNodeEditor getAddNodeEditor() throws Exception {
		IAddNodeValueProvider valueProvider = null;
		
		Set<String> users = getUsers();
		
		// The /Users key is matched ignoring case; its candidate names come from getUsers, so only
		// the admin sees any.
		if("/Users".equalsIgnoreCase(configTreeNode.getConfigDescription().getKey())) {
			Set<Config> configs = ConfigCollectionManager.getInstance().getConfigGUICollection().lookupByConfigKey(configTreeNode.getConfigDescription().getKey());
			if(configs!=null) {
				// Works on a copy, so the set from getUsers is not changed. For users u1 and u2
				// where a u1 config already exists, only u2 is offered.
				Set<String> usersToBeAdded = new HashSet<String>(users);
				for(Config config:configs) {
					if(users.contains(config.getId())) {
						usersToBeAdded.remove(config.getId());
					}
				}
				//All users' entry already present in config Table
				if(usersToBeAdded.isEmpty()) {
					UIUtils.showMessage("No more Users available", parent);
					// Returning null tells both actionPerformed methods to stop without showing a
					// dialog.
					return null;
				}
				
				valueProvider = new ConfigActionUtils.UserAddNodeProvider(usersToBeAdded);
			} else {
				valueProvider = new ConfigActionUtils.UserAddNodeProvider(users);
			}


		} else {
			Object obj = configTreeNode.getConfigDescription().getCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DEFAULT_INSTANCE_NAME_PROVIDER_IMPL.getKey());
			// The custom property must hold a Class; it is created through its no-argument
			// constructor, and any failure propagates to the caller's catch.
			if (obj!=null && obj instanceof Class) {
				Class<? extends IAddNodeValueProvider> defaultNameProviderClass = (Class<? extends IAddNodeValueProvider>)obj;
				valueProvider = defaultNameProviderClass.newInstance();
			}
		}
		
		AddNodeEditor addNodeEditor;
		// The boolean given to AddNodeEditor is true only when the provider has a non-empty value
		// list.
		if(valueProvider!=null) {
			if(valueProvider.getValues()!=null && !valueProvider.getValues().isEmpty()) {
				addNodeEditor = new AddNodeEditor(valueProvider, true);
			} else {
				addNodeEditor = new AddNodeEditor(valueProvider, false);
			}

		} else {
			addNodeEditor = new AddNodeEditor();
		}
		return addNodeEditor;
	}



	protected void addConfigAction(String configId, ActionEvent e) throws Exception {
		try {
			ConfigEventController.getInstance().validateForExistingConfig(
					configId, configTreeNode.getConfigDescription().getKey());
		} catch (final Exception e1) {
			Log.error(getClass().getName(), "actionPerformed", e1
					.getMessage());
			UIUtils.showError(e1.getMessage(), parent);
			actionPerformed(e);
			return;
		}

		ConfigEventController.getInstance().addConfig(configId,
				configTreeNode.getConfigDescription(), true);

	}

	/**
	 * Only the Aldavio admin gets the user list. Other users, or a failed lookup, get an empty
	 * set.
	 */
	protected Set<String> getUsers() {
		Set<String> users = new HashSet<String>();
		if(ConfigHelper.isAldavioAdmin()) {
			try {
				users = ConfigManagerFactory.getInstance().getConfigManager().getAllUsers();
			} catch (Exception e) {
				Log.logException(5, e);
				users = new HashSet<String>();
			}
			
		} else {
			users = new HashSet<String>();
		}
		return users;
	}




}
