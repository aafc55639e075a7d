/*
 * Lets an operator change which users belong to one group through a modal dialog. The constructor
 * runs init, which loads every config under "/Users", collects all user ids, and collects the
 * members: users whose "Groups" child list contains the group. The loaded flag records whether
 * both steps finished without an exception. showUI opens a list editor seeded with the current
 * members. On Save, the edited list is compared with that seed, and each added or removed user's
 * Groups list is rewritten and saved. A removal is refused when any removed user is listed as an
 * approver of the group.
 */
package configdescriptor;

import com.indigo.utils.Log;
import com.indigo.utils.gui.ImageLoader;
import com.indigo.utils.gui.AldavioJOptionPane;
import com.jidesoft.swing.JideSwingUtilities;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.ListEditor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SpringLayout;

import org.apache.commons.collections.CollectionUtils;

/**
 * EditUsers is a dialog to show users of a particular group / list of users present for a group.
 * 
 */
class EditUsers {

	/*
	 * configs of the users
	 */
	private Set<Config> userConfigs = new HashSet<Config>();

	/*
	 * users of a particular group
	 */
	private Set<String> groupUsers = new HashSet<String>();

	/*
	 * users of the system
	 */
	private Set<String> users = new HashSet<String>();

	/*
	 * ConfigManager
	 */
	private IConfigManager configManager;

	/*
	 * reference to the group 
	 */
	private String group;

	/*
	 * whether users and group members loaded completely
	 */
	private boolean loaded;

	/**
	 * Constructor
	 * 
	 * @param group
	 */
	public EditUsers(String group) {
		// All loading happens here through init, so a load failure does not surface until showUI
		// is called.
		this.group = group;
		init();
	}

	private void init() {
		try {
			configManager = ConfigManagerFactory.getInstance().getConfigManager();
			// loadGroupUsers iterates this same set, so it must run after this assignment.
			userConfigs = configManager.loadConfigs("/Users");
			for (Config userConfig : userConfigs) {
				users.add(userConfig.getId());
			}
			// A TreeSet keeps members in natural string order, so the dialog's list starts sorted,
			// e.g. bob, alice is shown as alice, bob.
			groupUsers = new TreeSet<String>();
			loadGroupUsers();
			// Set only after both loads succeed; any exception skips this line and leaves loaded
			// false.
			loaded = true;
		} catch (Exception e) {
			// The failure is only logged here; the operator is told only when showUI runs.
			Log.error(getClass().getName(), "init", "Cannot retrieve list of users available : " + e.getMessage());
		}
	}

	/**
	 * load the users of a particular group
	 * 
	 * @throws Exception
	 */
	private void loadGroupUsers() throws Exception {
		// A user counts as a member only when its Groups child value is a List containing the
		// group name by equals. Null configs, missing Groups children and non-list values are
		// skipped.
		for (Config userConfig : userConfigs) {
			if (userConfig != null) {
				Config groupsChild = userConfig.getChild("Groups");
				if (groupsChild != null) {
					Object value = groupsChild.getValue();
					if (value != null && value instanceof List) {
						@SuppressWarnings("unchecked")
						List<Object> groups = (List<Object>) value;
						if (groups.contains(group)) {
							groupUsers.add(userConfig.getId());
						}
					}
				}
			}
		}
	}

	/**
	 * Show the User dialog
	 */
	public void showUI() {
		// Without a completed load no dialog opens; a blocking error message is shown instead.
		if (!loaded) {
			JOptionPane.showMessageDialog(null, "Cannot retrieve list of users available", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The members are copied into a new ArrayList. It is both the editor's starting content
		// and the baseline that Save compares against.
		showEditDialogWindow(group, new ArrayList<String>(groupUsers));
	}

	/**
	 * User dialog showing users with Save and Cancel buttons.
	 * 
	 * @param key
	 * @param values
	 */
	private void showEditDialogWindow(String key, final ArrayList<String> values) {
		final JDialog dialog = new JDialog();
		// Modal, so setVisible at the end of this method blocks the caller until the dialog is
		// closed.
		dialog.setModal(true);
		dialog.setTitle(key + " : edit Users");
		dialog.setIconImage(ImageLoader.loadAsImage("images/icons/32x32/pw_eye_white-on-blue.png"));
		JPanel editPanel = new JPanel(new SpringLayout());
		editPanel.add(new JLabel(key));

		final ListEditor listEditor = new ListEditor(values, true, true, Collections.EMPTY_LIST, false, users, false, false);
		editPanel.add(listEditor.getEditorComponent());
		ConfigUIUtil.makeCompactGrid(editPanel, 1, 2, 3, 3, 10, 10);

		JPanel actionPanel = new JPanel();
		JButton saveButton = new JButton("Save");
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					@SuppressWarnings("unchecked")
					List<Object> users = (List<Object>) listEditor.get();
					// CollectionUtils.subtract keeps elements of the first collection that are
					// absent from the second. With values [a, b] and edited [b, c], added is [c]
					// and removed is [a].
					Collection<String> addedUsers = CollectionUtils.subtract(users, values);
					Collection<String> removedUsers = CollectionUtils.subtract(values, users);
					// An unchanged list is rejected with a message, and the dialog stays open.
					if (addedUsers.isEmpty() && removedUsers.isEmpty()) {
						UIUtils.showMessage("Cannot save without USERS list modifications", dialog);
						return;
					}

					if (!addedUsers.isEmpty()) {
						// Additions are saved before the approver check runs, so they persist even
						// when a removal is refused below.
						addUsers(addedUsers, key);
					}

					if (!removedUsers.isEmpty()) {

						/*
						 * check if the user is approver for the Group, if yes, do not delete
						 */
						Set<String> notToDeletedUsers = new HashSet<String>();
						// For each removed user, the group config is looked up under /Groups plus
						// the group key. A user found in its Approver child value is collected as
						// not removable.
						for (Object user : removedUsers) {
							Config groupConfig = ConfigCollectionManager.getInstance().getConfigCollection()
									.lookupByConfigPath(new ConfigPath(GroupsConfigDescriptor.KEY, key));
							Config approverConfig = groupConfig.getChild(GroupsConfigDescriptor.APPROVER_KEY);
							if (approverConfig != null) {
								@SuppressWarnings("unchecked")
								List<Object> approvers = (List<Object>) approverConfig.getValue();
								if (approvers != null && approvers.contains(user)) {
									notToDeletedUsers.add(user.toString());
								}
							}
						}
						if (!notToDeletedUsers.isEmpty()) {
							StringBuilder sb = new StringBuilder();
							for (String user : notToDeletedUsers) {
								// With exactly one blocked user, the error names that user and the
								// handler returns on the first iteration.
								if (notToDeletedUsers.size() == 1) {
									UIUtils.showError("Cannot delete user " + ". " + " Reason , " + user + " is an approver for the group : " + key, dialog);
									return;
								}
								// Several blocked users are joined with " ," between names, e.g.
								// "a ,b ,"; the last character is cut off below.
								sb.append(user);
								sb.append(" ,");
							}
							if (sb.toString().length() > 0) {
								// Drops only the final character, so "a ,b ," becomes "a ,b ".
								String finalStr = sb.substring(0, sb.toString().length() - 1);
								String message = "Cannot delete users" + ". " + "Reason , " + finalStr + " " + "are approvers for the group : " + key;
								AldavioJOptionPane.showMessageDialog(dialog, "Error", message, JOptionPane.ERROR_MESSAGE, 100);
								// Returning here leaves the dialog open, and none of the removals
								// are saved.
								return;
							}
						}
						// Reached only when no removed user is an approver of the group.
						removeUsers(removedUsers, key);
					}
					// The dialog closes only after every save has returned without an exception.
					dialog.setVisible(false);
					dialog.dispose();
				} catch (Exception e1) {
					// Any exception shows its message and keeps the dialog open; this handler does
					// nothing to reverse saves already made.
					UIUtils.showError(e1.getMessage(), dialog);
				}

			}
		});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Closes without reading the editor, so edits are discarded.
				dialog.setVisible(false);
				dialog.dispose();
			}
		});
		actionPanel.add(saveButton);
		actionPanel.add(cancelButton);
		dialog.setLayout(new BorderLayout());
		dialog.add(new JScrollPane(editPanel), BorderLayout.CENTER);
		dialog.add(actionPanel, BorderLayout.SOUTH);
		dialog.setSize(600, 200);
		JideSwingUtilities.centerWindow(dialog);
		dialog.setVisible(true);

	}

	/**
	 * Add users to the group
	 * 
	 * @param addedUsers
	 * @param key
	 * @throws Exception
	 */
	private void addUsers(Collection<String> addedUsers, String key) throws Exception {

		// Each added id is looked up under /Users. The group is appended to that user's Groups
		// list only when absent. Users with no config, no Groups child or a null list are skipped
		// without any message.
		for (Object user : addedUsers) {
			Config config = ConfigCollectionManager.getInstance().getConfigCollection()
					.lookupByConfigPath(new ConfigPath(UserGroupsConfigDescriptor.KEY, user.toString()));
			if (config != null) {
				Config child = config.getChild(UserGroupsConfigDescriptor.GROUPS_KEY);
				if (child != null) {
					@SuppressWarnings("unchecked")
					List<Object> groups = (List<Object>) child.getValue();
					if (groups != null && !groups.contains(key)) { // just incase
						groups.add(key);
						// The mutated list is written back through setValue on the same Groups
						// child.
						config.getChild(UserGroupsConfigDescriptor.GROUPS_KEY).setValue(groups);

						// check if config has default value , if not then set default value as configured groups is not null
						Config selfApprovalConfig = config.getChild(UserGroupsConfigDescriptor.ENABLE_SELF_APPROVAL);
						// A missing Enable Self Approval child is created with the value false
						// before the user config is saved.
						if (selfApprovalConfig == null) {
							selfApprovalConfig = new Config();
							selfApprovalConfig.setKey(UserGroupsConfigDescriptor.ENABLE_SELF_APPROVAL);
							selfApprovalConfig.setValue(false);
							config.addChild(selfApprovalConfig);
						}

						Set<Config> configs = new HashSet<Config>();
						configs.add(config);
						// Saves each changed user separately, with the /Users description and a
						// true flag.
						ConfigEventController.getInstance().saveConfig(
								configs,
								ConfigCollectionManager.getInstance().getConfigDescriptionCollection()
										.lookupByConfigKey(UserGroupsConfigDescriptor.KEY), true);
					}
				}
			}
		}

	}

	/**
	 * Mirrors addUsers. It removes the group from each removed user's Groups list when present,
	 * with the same skips, the same default self-approval child and the same per-user save.
	 */
	private void removeUsers(Collection<String> removedUsers, String key) throws Exception {

		for (Object user : removedUsers) {
			Config config = ConfigCollectionManager.getInstance().getConfigCollection()
					.lookupByConfigPath(new ConfigPath(UserGroupsConfigDescriptor.KEY, user.toString()));
			if (config != null) {
				Config child = config.getChild(UserGroupsConfigDescriptor.GROUPS_KEY);
				if (child != null) {
					@SuppressWarnings("unchecked")
					List<Object> groups = (List<Object>) child.getValue();
					if (groups != null && groups.contains(key)) { // just incase
						// With a String argument on a List<Object>, remove(Object) is chosen, so
						// only the first equal entry is removed.
						groups.remove(key);
						config.getChild(UserGroupsConfigDescriptor.GROUPS_KEY).setValue(groups);

						// check if config has default value , if not then set default value as configured groups is not null
						Config selfApprovalConfig = config.getChild(UserGroupsConfigDescriptor.ENABLE_SELF_APPROVAL);
						if (selfApprovalConfig == null) {
							selfApprovalConfig = new Config();
							selfApprovalConfig.setKey(UserGroupsConfigDescriptor.ENABLE_SELF_APPROVAL);
							selfApprovalConfig.setValue(false);
							config.addChild(selfApprovalConfig);
						}

						Set<Config> configs = new HashSet<Config>();
						configs.add(config);
						ConfigEventController.getInstance().saveConfig(
								configs,
								ConfigCollectionManager.getInstance().getConfigDescriptionCollection()
										.lookupByConfigKey(UserGroupsConfigDescriptor.KEY), true);
					}
				}
			}
		}

	}
}
