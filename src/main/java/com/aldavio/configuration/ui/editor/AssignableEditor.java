/*
 * Shows and edits the users that one config path is assigned to. The list model is filled at
 * construction from ConfigCollectionManager. For a config that has no id yet, it comes instead
 * from assignments cached by ConfigManagerStartup. Assign checks ASSIGN permission on the saved
 * config, lets the user pick a user not yet listed and sends the assignment through
 * ConfigEventController; for an unsaved config it only caches the choice. Unassign checks
 * UN_ASSIGN and sends unassignments, or for an unsaved config only drops names from the list. A
 * config listener registered at construction keeps the list in step with assign and unassign
 * events, and close() removes it.
 */
package com.aldavio.configuration.ui.editor;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.event.AssignConfigEvent;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.ConfigListenerAdapter;
import com.aldavio.configuration.event.UnassignConfigEvent;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.Editor;
import com.aldavio.library.util.OneToManyMap;
import com.aldavio.library.util.SimpleExecutorServices;
import com.aldavio.library.util.StringUtils;
import com.aldavio.utils.role.RolesManager;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class AssignableEditor implements Editor {

	private ConfigPath configPath;

	private IConfigManager configManager;

	private Set<String> users;

	public static final Icon DEFAULT_ADD_ICON = IconsFactory.getImageIcon(AssignableEditor.class,
			ConfigConstants.ICON_NAME.ADD_CUSTOM_CONFIG.toString());

	public static final Icon DEFAULT_REMOVE_ICON = IconsFactory.getImageIcon(AssignableEditor.class,
			ConfigConstants.ICON_NAME.DELETE_OPTION.toString());

	private JPanel buttonsPanel;

	private JButton addButton;

	private JButton removeButton;

	private JPanel buttonPanel;

	private JScrollPane listScrollPane;

	private JList usersList;

	private JPanel mainPanel;

	private DefaultListModel model;

	/**
	 * Created during field initialisation, before the constructor body runs, so setupGUIActions
	 * registers the same instance that close() later removes.
	 */
	private ConfigListener configListener = createConfigListener();

	/**
	 * Optional. A non-null config with a null id marks an unsaved config, which switches both
	 * buttons and init to their local-only paths.
	 */
	private Config config;

	public AssignableEditor(IConfigManager configManager, ConfigPath configPath) {
		this(configManager, configPath, new HashSet<String>());
	}

	public AssignableEditor(IConfigManager configManager, ConfigPath configPath, Set<String> users) {
		this(configManager, configPath, null, users);
	}

	public AssignableEditor(IConfigManager configManager, ConfigPath configPath, Config config, Set<String> users) {
		assert (configManager != null);
		assert (configPath != null);
		this.configManager = configManager;
		this.configPath = configPath;
		this.users = users;
		this.config = config;
		// The components must exist before init fills the model and before the button listeners
		// are attached.
		initComponents();
		this.init(null);
		setupGUIActions();
	}

	/**
	 * Copies the listed users into a set, so duplicates collapse and list order is lost.
	 */
	public Object get() throws Exception {
		Object[] elements = new Object[model.size()];
		model.copyInto(elements);
		return new HashSet<Object>(Arrays.asList(elements));
	}

	public void set(Object value) {
		// Anything that is not a Set, including null, is ignored. Entries are appended without
		// checking what is already listed, and a name equal to global in any letter case is
		// skipped; for example {Global, bob} adds only bob.
		boolean isSetValue = InstanceofPredicate.getInstance(Set.class).evaluate(value);
		if (!isSetValue) {
			return;
		}
		Set<String> users = (Set<String>) value;
		for (String user : users) {
			if (user.toLowerCase().equals("global")) {
				continue;
			}
			model.addElement(user);
		}
	}

	public void clear() {
		model.clear();
		this.usersList.clearSelection();
	}

	public void close() {
		try {
			// Must be called when the editor is discarded; otherwise the listener registered in
			// setupGUIActions keeps updating this editor's list.
			ConfigManagerStartup.getInstance().getConfigManager().removeConfigListener(configListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public JComponent getEditorComponent() {
		return mainPanel;
	}

	public void init(Object state) {
		try {
			// Stored assignments win. The cached ones are read only when none are stored and the
			// config is unsaved, meaning non-null with a null id.
			Set<String> assignedUsers = ConfigCollectionManager.getInstance().getAssignedUsers(configPath);
			if (assignedUsers.isEmpty()) {
				if (config == null || config.getId() != null) {
					return;
				}
				// The key comes from getUniqueConfigKey with a null second argument, the same key
				// the Assign button uses when caching for an unsaved config.
				assignedUsers = ConfigManagerStartup.getInstance().getAssignmentsForConfig(
						ConfigHelper.getUniqueConfigKey(config, null));
			}
			this.set(assignedUsers);
		} catch (Exception e) {
			// A load error is logged and shown to the user rather than thrown, so construction
			// still finishes.
			Log.logException(5, e);
			UIUtils.showError(e.getMessage(), this.getEditorComponent());
		}
	}

	public boolean isEditable() {
		return true;
	}

	public void setEditable(boolean editable) {
		usersList.setEnabled(editable);
		addButton.setEnabled(editable);
		removeButton.setEnabled(editable);
	}

	private void initComponents() {
		model = new DefaultListModel();
		mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createTitledBorder("Assign To"));
		listScrollPane = new JScrollPane();
		usersList = new JList(model);
		usersList.setVisibleRowCount(-1);
		usersList.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 50));
		buttonsPanel = new JPanel();
		buttonPanel = new JPanel();
		addButton = new JButton(IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.ASSIGN.toString()));
		addButton.setToolTipText("Assign");
		removeButton = new JButton(IconsFactory.getImageIcon(ConfigUIUtil.class,
				ConfigConstants.ICON_NAME.UNASSIGN.toString()));
		removeButton.setToolTipText("Unassign");

		listScrollPane.setViewportView(usersList);
		usersList.getAccessibleContext().setAccessibleParent(buttonsPanel);
		buttonsPanel.setLayout(new BorderLayout());
		buttonsPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		// Assign and Unassign are stacked in one column, 6 pixels apart.
		buttonPanel.setLayout(new GridLayout(2, 1, 6, 6));
		buttonPanel.add(addButton);
		buttonPanel.add(removeButton);
		buttonsPanel.add(buttonPanel, BorderLayout.NORTH);

		mainPanel.add(listScrollPane, BorderLayout.CENTER);

		mainPanel.add(buttonsPanel, BorderLayout.EAST);

	}

	private void setupGUIActions() {
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// The saved config is looked up on every click, so a config saved after the
					// editor opened is treated as saved.
					Config lConfig = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigPath(configPath);
					if (lConfig != null) {
						boolean hasPermissions = ConfigPermissionManager.hasPermission(lConfig,
								Permissions.PERMISSION.ASSIGN);
						if (!hasPermissions) {
							String message = "Logged in user has no permissions to perform 'ASSIGN' operation on the following config : "
									+ lConfig;
							throw new Exception(message);
						}
					} else if (config != null && config.getId() == null) {
						// unsaved config: only cache the assignment
						String user = getAssignedUser();
						// getAssignedUser has already added the user to the list, so only the
						// cache needs updating.
						if (user != null) {
							ConfigManagerStartup.getInstance().cacheAssignments(user,
									ConfigHelper.getUniqueConfigKey(config, null));
						}
						// This return skips assign(), whose validate() would reject a config that
						// is not in the collection.
						return;
					}
					// This is reached for a saved config with permission, or when there is neither
					// a saved nor an unsaved config. In the second case, validate() inside
					// assign() reports that the config must be saved first.
					assign();
				} catch (Exception ex) {
					Log.error(getClass().getName(), "actionPerformed", ex.getMessage());
					UIUtils.showError(ex.getMessage(), getEditorComponent());
				}
			}
		});

		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Config lConfig = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigPath(configPath);
					// When the config is not in the collection, a saved or absent config does
					// nothing. An unsaved config only drops the confirmed names from the list, and
					// no event is sent.
					if (lConfig == null) {
						if (config == null || config.getId() != null) {
							return;
						} else {
							int retVal = showUnAssignmentUI();
							if (retVal != JOptionPane.OK_OPTION) {
								return;
							}
							Object[] selectedItems = usersList.getSelectedValues();
							for (Object obj : selectedItems) {
								String user = (String) obj;
								model.removeElement(user);
							}
							return;
						}
					}
					boolean hasPermissions = ConfigPermissionManager.hasPermission(lConfig, Permissions.PERMISSION.UN_ASSIGN);
					if (!hasPermissions) {
						String message = "Logged in user has no permissions to perform 'UNASSIGN' operation on the following config : "
								+ lConfig;
						throw new Exception(message);
					}
					unassign();
				} catch (Exception e1) {
					Log.error(getClass().getName(), "actionPerformed", e1.getMessage());
					UIUtils.showError(e1.getMessage(), getEditorComponent());
				}
			}
		});
		try {
			// The listener goes on ConfigManagerStartup's manager rather than the configManager
			// field. If this fails the error is only printed, and the list then gets no live
			// updates.
			ConfigManagerStartup.getInstance().getConfigManager().addConfigListener(configListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unassign() throws Exception {
		// showUnAssignmentUI returns NO_OPTION when nothing is selected, so the loop never runs on
		// an empty selection. YES in its YES_NO dialog equals OK_OPTION (both 0), which is why the
		// check passes on YES.
		Object[] selectedItems = usersList.getSelectedValues();
		int retVal = showUnAssignmentUI();
		if (retVal != JOptionPane.OK_OPTION) {
			return;
		}
		for (Object obj : selectedItems) {
			String user = (String) obj;
			// Each user is sent as a separate unassign and removed locally at once. When the
			// listener later handles that event, its contains check finds the name gone and does
			// nothing.
			ConfigEventController.getInstance().unassignConfig(configPath, user);
			model.removeElement(user);
		}
	}

	private int showUnAssignmentUI() {
		Object[] selectedItems = usersList.getSelectedValues();
		if (ArrayUtils.isEmpty(selectedItems)) {
			UIUtils.showMessage("Select user(s) you want to unassign.", getEditorComponent());
			// Nothing selected is reported with a message and then returned as NO_OPTION, so
			// callers treat it like a declined dialog.
			return JOptionPane.NO_OPTION;
		}
		return JOptionPane.showConfirmDialog(getEditorComponent(),
				"Are you sure you want to remove "
						+ ToStringBuilder.reflectionToString(selectedItems, ToStringStyle.SIMPLE_STYLE) + "?", "Remove User",
				JOptionPane.YES_NO_OPTION);
	}

	private void assign() throws Exception {
		validate(configPath);
		String user = getAssignedUser();
		if (user == null) {
			return;
		}
		ConfigEventController.getInstance().assignConfig(configPath, user);
	}

	/**
	 * Shared by assign() and the unsaved-config path. It adds the chosen user to the list itself
	 * and returns it, or returns null when every user is listed or the dialog is declined.
	 */
	private String getAssignedUser() throws Exception {
		List assignedUsers = Arrays.asList(model.toArray());
		// subtract keeps users of the full user list that are not already listed. For example, listed
		// [a, b] and all users [b, c] give [c].
		Object[] assignableUsers = CollectionUtils.subtract(configManager.getAllUsers(), assignedUsers).toArray();
		if (assignableUsers.length == 0) {
			UIUtils.showMessage("All available user(s) are assigned.", getEditorComponent());
			return null;
		}
		ComboBoxEditor ce = new ComboBoxEditor(assignableUsers, true);
		int retVal = JOptionPane.showConfirmDialog(getEditorComponent(), ce.getEditorComponent(), "Add User",
				JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);
		// YES in this YES_NO dialog has the same value as OK_OPTION, so YES proceeds.
		if (retVal != JOptionPane.OK_OPTION) {
			return null;
		}
		String user = (String) ce.get();
		if (StringUtils.nullOrEmpty(user)) {
			throw new Exception("No user selected!");
		}
		// Guards against listing a name twice; the assign listener runs the same contains check
		// when its event arrives.
		if (!model.contains(user)) {
			model.addElement(user);
		}
		return user;

	}

	private void validate(ConfigPath configPath) throws Exception {
		// This local shadows the field, so only the collection is checked and the unsaved config
		// is not considered.
		Config config = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigPath(configPath);
		if (config == null) {
			throw new Exception("Config not saved, Please save the config before assigning");
		}
	}

	/**
	 * Events are handed to the event thread before the model is touched. Each event maps users to
	 * paths, and a user is added or removed only when one of its paths equals this editor's
	 * configPath; the inner break stops at the first match. For example, {alice: [/A, configPath],
	 * bob: [/B]} changes only alice.
	 */
	private ConfigListener createConfigListener() {
		return new ConfigListenerAdapter() {

			private static final long serialVersionUID = 1L;

			@Override
			public void configAssigned(final AssignConfigEvent assignEvent) {
				SimpleExecutorServices.runInEDT(new Runnable() {
					public void run() {
						OneToManyMap<String, ConfigPath> userToConfigPathMap = assignEvent.getUserToConfigPathMap();
						for (String user : userToConfigPathMap.keySet()) {
							for (ConfigPath path : userToConfigPathMap.get(user)) {
								if (path.equals(configPath)) {
									if (!model.contains(user)) {
										model.addElement(user);
									}
									break;
								}
							}
						}
					}
				});
			}

			@Override
			public void configUnassigned(final UnassignConfigEvent unassignEvent) {
				SimpleExecutorServices.runInEDT(new Runnable() {
					public void run() {
						OneToManyMap<String, ConfigPath> userToConfigPathMap = unassignEvent.getUserToConfigPathMap();
						for (String user : userToConfigPathMap.keySet()) {
							for (ConfigPath path : userToConfigPathMap.get(user)) {
								if (path.equals(configPath)) {
									if (model.contains(user)) {
										model.removeElement(user);
									}
									break;
								}
							}
						}

					}
				});
			}

		};
	}

	/**
	 * Manual check: takes the admin password as the first argument, starts ConfigManagerStartup as
	 * that admin and shows the editor for one path in a frame.
	 */
	public static void main(String[] args) throws Exception {
		PropertyFile.getInstance().init(new Properties());

		if (args.length == 0) {
			Log.notice(AssignableEditor.class.getName(), "main", "Please specify cfgadmin password");
			return;
		}

		if (args.length == 0) {
			Log.notice(AssignableEditor.class.getName(), "main", "Please specify cfgadmin password");
			return;
		}
		// Not a client of a server: the collections, like the editor, come straight from the database.
		System.setProperty("DB_URL", "jdbc:oracle:thin:@localhost:1521:PTS");
		System.setProperty("DB_User", "cfgadmin");
		System.setProperty("DB_Password", args[0]);
		IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager(
				"jdbc:oracle:thin:@localhost:1521:PTS", "cfgadmin", args[0]);
		ConfigHelper.setCurrentUser("cfgadmin");
		ConfigHelper.setUserRoles(Arrays.asList(RolesManager.DefaultRoles.ADMIN_ROLE.getName())); // the config admin
		// Startup must run before the editor is built, because init and the listener registration
		// both go through ConfigManagerStartup.
		ConfigManagerStartup.getInstance().start(configManager, "cfgadmin");
		AssignableEditor editor = new AssignableEditor(configManager, new ConfigPath("/Destination", "MS_CASH"));
		UIUtils.showInFrame(null, editor.getEditorComponent());
	}
}
