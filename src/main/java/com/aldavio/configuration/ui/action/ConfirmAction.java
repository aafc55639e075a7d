/*
 * Asks the user to confirm saving one or more selected configs and leaves the save itself to
 * subclasses through saveConfig. With several nodes selected, it collects copies of the modified
 * or newly added configs into configsToBeSaved and shows them in a change viewer. With one node,
 * it reads the config and its description from the node into the config and configDescription
 * fields and shows either a change panel or a plain prompt. saveConfig runs only after a YES
 * answer, so subclasses can read the fields set just before the call.
 */
package com.aldavio.configuration.ui.action;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.ui.ConfigChangeInfoTreeTableViewer;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.util.ConfigChangeInfo;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.ui.UIUtils;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Action for saving Config
 */
public abstract class ConfirmAction extends ConfigAction {
	public static final long serialVersionUID = 1L;
	
	/**
	 * Instances of Config which are to be saved.
	 * This Set is constructed when more than one node is slected.
	 */
	protected Set<Config> configsToBeSaved;

	/** Configuration Description */
	protected ConfigDescription configDescription;
	
	/** Instance of Configuration */
	protected Config config;
	
	/**
	 * Constructor
	 * 
	 * @param configTreeNode  Config node
	 */
	public ConfirmAction(ConfigMutableTreeNode configTreeNode) {
		// Wraps the single node in a one-element array for the base class; the icon is looked up
		// relative to ConfigUIUtil.
		super(new ConfigMutableTreeNode[] {configTreeNode}, ConfigActionUtils.ActionId.CONFIRM.toString(), "Confirm", IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.CONFIRM.toString()));
		putValue(SHORT_DESCRIPTION, "Save Configuration");
		putValue("Mnemonic", KeyEvent.VK_C);
	}

	/**
	 * Invoked when an action occurs.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// A null or empty selection does nothing.
		if(nodes == null || nodes.isEmpty()) {
			//no op
		} else if(nodes.size() > 1) {
			// Multi-selection path: every selected config is checked, and only changed ones are
			// offered for saving.
			Set<Config> configs = getSelectedConfigs();
			configsToBeSaved = new HashSet<Config>();
			boolean hasGlobalConfig = false;
			
			for(Config con : configs) {
				ConfigChangeInfo info = ConfigHelper.getConfigChangeInfo(con);
				// A config qualifies if it is modified or newly added; a copy, not the selected
				// instance, goes into the set.
				if(info.isModified() || info.isNewlyAddedConfig(con)) {
					configsToBeSaved.add(con.copy());
					// One global config among those to be saved is enough to switch the prompt to
					// the global warning.
					if(con.isGlobal()) {
						hasGlobalConfig = true;
					}
				}
			}
			
			// When none of the selected configs changed, validation errors for all of them are
			// reported and nothing is saved.
			if(configsToBeSaved.isEmpty()) {
				ConfigEventController.getInstance().handleValidationErrors(configs);
				UIUtils.showMessage("Configs not modified, please update the configs.", parent);
			} else {
				ConfigChangeInfoTreeTableViewer changeInfoViewer = new ConfigChangeInfoTreeTableViewer(configsToBeSaved, false);
				String confirmationMessage = hasGlobalConfig ?
						"Some of the Configs selected are Global. Modifying global config will have effect on all User/Group Configs. \nAre you sure you want to make the following changes?" : "Are you sure you want to make the following changes?";
				int userChoice = JOptionPane.showConfirmDialog(parent, new Object[] {changeInfoViewer.getConfigTreeTableComponent(), confirmationMessage}, "Save changes?", JOptionPane.YES_NO_OPTION);
				// Only an explicit YES saves; NO or closing the dialog leaves everything
				// unchanged.
				if(userChoice == JOptionPane.YES_OPTION) {
					saveConfig();
				}
			}
		} else {
			// Single-selection path: the node's user object must be a ConfigTreeNode to refresh
			// config and configDescription.
			ConfigMutableTreeNode node = nodes.iterator().next();
			if(node.getUserObject() instanceof ConfigTreeNode) {
				ConfigTreeNode confTreeNode = (ConfigTreeNode)node.getUserObject();
				configDescription = confTreeNode.getConfigDescription();
				config = confTreeNode.getConfig();
			}
			
			// Without both a config and its description, the method logs an error and returns
			// without showing any prompt.
			if(config == null) {
				Log.error(getClass().getName(), "getConfigViewerActions", "Config is null");
				return;
			}
			if(configDescription == null) {
				Log.error(getClass().getName(), "getConfigViewerActions", "ConfigDescription is null");
				return;
			}
			
			// Change info is computed against the description; it decides between the change
			// panel, the plain prompt and the not-modified message.
			ConfigChangeInfo changeInfo = ConfigHelper.getConfigChangeInfo(config, configDescription);
			String confirmationMessage = "Are you sure you want to save the config? ";
			
			boolean isNewlyAddedConfig = changeInfo.isNewlyAddedConfig(config);
			if(!isNewlyAddedConfig) {
				if(isNewlyAddedConfig || changeInfo.isModified() ) {
					if(!isNewlyAddedConfig) {
						// The panel lists the changes; a global config also gets the global warning
						// above it.
						JPanel confirmationPanel = ConfigActionUtils.getConfirmationPanel(config, changeInfo);
						if(config.isGlobal()) {
							confirmationMessage = "Modifying global config will have effect on all User/Group Configs. \nAre you sure you want to modify the Global Config?";
						}
						// A global config gets the warning text above the change panel in a
						// standard dialog; other configs use the ConfigUIUtil dialog with only the
						// panel.
						int userChoice = config.isGlobal() ? JOptionPane.showConfirmDialog(parent, new Object[] {confirmationMessage, confirmationPanel}, "Confirm", JOptionPane.YES_NO_OPTION)
								: ConfigUIUtil.showConfirmationDialog(parent, confirmationPanel, null, "Confirm", JOptionPane.YES_NO_OPTION);
						if(userChoice != JOptionPane.YES_OPTION) {
							return;
						}
					}
					saveConfig();
				} else {
					// An unchanged, existing config is not saved; its validation errors are shown
					// along with a request to update it.
					ConfigEventController.getInstance().handleValidationErrors(config, configDescription);
					UIUtils.showMessage("Config not modified, please update the config.", parent);
				}
			} else {
				// Reached for a newly added config; the user confirms with a plain prompt and no
				// change list.
				int userChoice = JOptionPane.showConfirmDialog(parent, confirmationMessage, "Confirm", JOptionPane.YES_NO_OPTION);
				if(userChoice != JOptionPane.YES_OPTION) {
					return;
				}
				saveConfig();
			}
		}
	}
	
	/**
	 * Performs the actual save after the user confirms. On the multi-selection path it should use
	 * configsToBeSaved; on the single path, config and configDescription.
	 */
	protected abstract void saveConfig();

	@Override
	public boolean supportedInToolBar() {
		// Offered neither in the toolbar nor in the menu.
		return false;
	}

	@Override
	public boolean supportedInMenu() {
		return false;
	}
	
	@Override
	public boolean supportMultipleNodes() {
		// Allowing multiple nodes is what makes the nodes.size() > 1 branch of actionPerformed
		// reachable.
		return true;
	}
}
