/*
 * Assigns one or more selected configs to users chosen from a table in a modal dialog.
 * actionPerformed checks the selection and the ASSIGN permission. showAssignmentGUI then works out
 * which users are still unassigned to at least one selected config and lists them. On
 * confirmation, every chosen user is assigned to every selected config. The assign call is moved
 * off the Swing event thread, and its errors reach the user through invokeLater, while
 * ComponentDialog is a single-use modal wrapper around a ConfigTable that reports which button
 * closed it.
 */
package com.aldavio.configuration.ui.action;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.ui.table.ConfigTable;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.ui.UIUtils;

import configdescriptor.UserConfigDescriptor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.collections.CollectionUtils;

/**
 * An Action that sets up table dialog and also some dialog frame to display multiple users to assign config /deploy config
 * 
 * 
 */
public class AssignAction extends ConfigAction {
	private static final long serialVersionUID = 1L;


	public AssignAction(ConfigMutableTreeNode configMutableTreeNode) {
		this(new ConfigMutableTreeNode[] {configMutableTreeNode});
	}
	public AssignAction( ConfigMutableTreeNode[] configMutableTreeNodes) {
		this(configMutableTreeNodes, ConfigActionUtils.ActionId.ASSIGN.toString(), "Assign",IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.ASSIGN.toString()));
	}
	public AssignAction( ConfigMutableTreeNode[] configMutableTreeNodes, String acionKey, String name, ImageIcon imageIcon) {
		super(configMutableTreeNodes,acionKey, name,imageIcon);
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {

		// A null selection ends the action silently, while an empty one prompts the user.
		Set<Config> configs = getSelectedConfigs();
		if (configs == null) {
			return;
		}
		if (configs.size() == 0) {
			UIUtils.showMessage("Please select Config(s)to assign and proceed",
					parent);
			return;
		}
	
		try {

			// The permission check covers all selected configs together, so one config without
			// ASSIGN permission blocks the whole action.
			boolean hasPermissions = ConfigPermissionManager.hasPermissions(configs, Permissions.PERMISSION.ASSIGN);
			if (hasPermissions) {			
				showAssignmentGUI(configs);
			} else {
				String message = "Logged in user has no permissions to perform \'ASSIGN\' operation on one or more of the selected configs";
				throw new Exception(message);  //throwing exception ,because this general excptn is shown in method
				
			}

		} catch (Exception e1) {
			// Every failure, including the IllegalStateException from getAssignedUserConfigs, ends
			// up here and is shown as a plain message rather than an error dialog.
			String message = e1.getMessage();
			Log.error(getClass().getName(), "showAssignmentGUI", message);
			UIUtils.showMessage(message, parent);
		}

	}

	/* (non-Javadoc)
	 * @see com.aldavio.configuration.ui.action.ConfigAction#supportMultipleNodes()
	 */
	public boolean supportMultipleNodes() {
		// Allows the action for several selected nodes at once.
		return true;
	}
	
	/**
	 * @param configs
	 * @throws Exception
	 */
	public void showAssignmentGUI(final Set<Config> configs)
			throws Exception {
		if (configs == null || configs.isEmpty()) {
			throw new Exception("Selected configs is null or empty");
		}

		// CollectionUtils.disjunction keeps items found in only one of the two collections; since
		// the assigned user configs are picked from the all-users lookup, that gives the users not
		// yet assigned to this config. The results are joined over all configs: with users u1, u2,
		// u3, config X assigned u1 and config Y assigned u1 and u2, X gives u2 and u3, Y gives u3,
		// so u2 and u3 are offered.
		Set<Config> assignableUsers = new HashSet<Config>();
		for (Config config : configs) {
			assignableUsers.addAll(CollectionUtils.disjunction(
					getAllUserConfigs(), getAssignedUserConfigs(config)));

		}
		// This also fires when the user lookup failed, since getAllUserConfigs then returns an
		// empty set.
		if (assignableUsers == null || assignableUsers.isEmpty()) {
			throw new Exception("All available user(s) have been assigned to selected config(s).");

		}

		//create gui	
		ConfigTable userTable = new ConfigTable(new UserConfigDescriptor().getConfigDescription(), assignableUsers);

		ComponentDialog dialog = new ComponentDialog(parent, userTable,
				"User Assignment", "Assign");
		// showDialog blocks until the modal dialog closes; only the Assign button yields
		// OK_OPTION.
		int optionSelected = dialog.showDialog();
		if (optionSelected == JOptionPane.OK_OPTION) {
			Set<Config> userConfigs = userTable.getSelectedConfigs();

			Set<String> userIds = new HashSet<String>();
			Set<ConfigPath> configPaths = new HashSet<ConfigPath>();

			for(Config userConfig :userConfigs) {
				userIds.add(userConfig.getId());
			}
			// The assignment is one call with the set of config paths and the set of user ids,
			// pairing every selected user with every selected config.
			for (Config destinationConfig : configs) {
				configPaths.add(new ConfigPath(destinationConfig.getKey(),
						destinationConfig.getId()));

			}
			assignConfigs(configPaths, userIds);
		}	
	}

	/**
	 * @param config
	 * @return
	 */
	protected Set<Config> getAssignedUserConfigs(Config config)  {
		Set<Config> userConfigs = new HashSet<Config>();
		ConfigPath configPath = new ConfigPath(config.getKey(), config.getId());
		Set<String> assignedUsers = new HashSet<String>();
		try {
			// A failure is wrapped in an IllegalStateException with a message for the user, so
			// showAssignmentGUI stops instead of treating the config as having no assigned users.
			assignedUsers.addAll(ConfigManagerFactory.getInstance().getConfigManager().getAssignedUsers(configPath));
			userConfigs.addAll(getUserConfigs(assignedUsers));
		} catch (Exception e) {
			Log.logException(5, e);
			throw new IllegalStateException("Could not fetch the users assigned to the selected config(s).", e);
		}
		
		return userConfigs;
	}

	/**
	 * @param users
	 * @return
	 */
	protected Set<Config> getUserConfigs(Set<String> users)  {
		Set<Config> assignedUserConfigs = new HashSet<Config>();
		// Fetches the full user list and keeps the configs whose id is in users; ids without a
		// matching config are dropped.
		for (Config config : getAllUserConfigs()) {
			if (users.contains(config.getId())) {
				assignedUserConfigs.add(config);
			}

		}

		return assignedUserConfigs;
	}

	/**
	 * @return
	 */
	protected Set<Config> getAllUserConfigs()  {
		Set<Config> alluserConfigs = new HashSet<Config>();
		try {
			// A lookup failure is logged and yields an empty set rather than an exception.
			alluserConfigs = ConfigManagerFactory.getInstance().getConfigManager().getUsers();		
		} catch (Exception e) {
			Log.logException(5, e);
			alluserConfigs = new HashSet<Config>();
		}
		return alluserConfigs;
	}

	/**
	 * Invoke assign config in a separate thread
	 * @param configPaths
	 * @param userIds
	 */
	private void assignConfigs(final Set<ConfigPath> configPaths, final Set<String> userIds) {
		
		// Called on the Swing event thread, it restarts itself on a new thread and returns at
		// once; on that thread the check is false, so the assignment runs there.
		if(SwingUtilities.isEventDispatchThread()) {
		new Thread(new Runnable() {
			public void run() {
				assignConfigs(configPaths, userIds);
			}
		}).start();
		return;
		}
		
		try{
			ConfigEventController.getInstance().assignConfig(configPaths,
					userIds);
		}catch(final Exception e) {
			Log.logException(5, e);
			// The error dialog is built on the event thread through invokeLater.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					UIUtils.showError(e.getMessage(), parent);
				}
			});
		}
		
	}

	/**
	 * Wraps a ConfigTable in a modal dialog with an optional OK button and a Cancel button;
	 * showDialog returns which one closed it.
	 */
	public static class ComponentDialog {

		private JDialog dialog;
		private JButton okButton;
		private JButton cancelButton;
		private Component parentComponent;
		private ConfigTable table;
		private String title;
		private String buttonTitle;
		private boolean hideOkButton;
		/**
		 * Stays CANCEL_OPTION unless the OK button is pressed, so closing the window from its
		 * frame counts as cancel.
		 */
		private int returnValue = JOptionPane.CANCEL_OPTION;

		/**
		 * @param parentComponent the parent component in which the dialog should be relative to
		 * @param component the component to display
		 * @param title the title
		 */
		public ComponentDialog(Component parentComponent, ConfigTable component,
				String title) {
			this(parentComponent, component, title, null);
		}

		/**
		 * @param parentComponent the parent component in which the dialog should be relative to
		 * @param component the component to display
		 * @param title the title
		 * @param buttonTitle the title to display in the button
		 */
		public ComponentDialog(Component parentComponent, ConfigTable component,
				String title, String buttonTitle) {
			this(parentComponent, component, title, buttonTitle, false);
		}

		/**
		 * @param parentComponent the parent component in which the dialog should be relative to
		 * @param component the component to display
		 * @param title the title
		 * @param buttonTitle the title to display in the button
		 * @param hideOkButton whether to hide the OK button or not
		 */
		public ComponentDialog(Component parentComponent, ConfigTable component,
				String title, String buttonTitle, boolean hideOkButton) {
			this.title = title;
			this.buttonTitle = buttonTitle;
			this.table = component;
			this.parentComponent = parentComponent;
			this.hideOkButton = hideOkButton;
			// init must run before setupActions, which attaches listeners to the buttons that init
			// creates.
			init();
			setupActions();
		}

		private void init() {

			// The OK button is created even when it is hidden; a null buttonTitle leaves it
			// without text.
			okButton = new JButton(buttonTitle);
			cancelButton = new JButton("Cancel");

			dialog = new JDialog();
			dialog.setTitle(title);
			dialog.setModal(true);
			// Closing from the frame is routed through the window listener below, so it also runs
			// close().
			dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			panel.add(table, BorderLayout.CENTER);

			JPanel buttonsPanel = new JPanel();
			buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

			if (!hideOkButton) {
				buttonsPanel.add(Box.createHorizontalGlue());
				buttonsPanel.add(okButton);
			}

			buttonsPanel.add(Box.createHorizontalStrut(5));
			buttonsPanel.add(cancelButton);
			buttonsPanel.add(Box.createHorizontalGlue());

			panel.add(buttonsPanel, BorderLayout.SOUTH);

			dialog.setContentPane(panel);
			
			dialog.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					close();
				}
			});

		}

		private void setupActions() {
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					returnValue = JOptionPane.OK_OPTION;
					dialog.setVisible(false);
					close();
				}
			});

			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					returnValue = JOptionPane.CANCEL_OPTION;
					dialog.setVisible(false);
					close();
				}
			});
		}

		/**
		 * Displays the dialog
		 * 
		 * @return the result
		 */
		public int showDialog() {
			// After centring on the parent, the dialog is shifted left by its preferred width and
			// down by 40 pixels; the location is set before pack.
			dialog.setLocationRelativeTo(parentComponent);
			Point p = dialog.getLocation();
			int x = p.x - dialog.getPreferredSize().width;
			int y = p.y + 40;
			dialog.setLocation(x, y);
			if (parentComponent instanceof Frame) {
				dialog.setIconImage(((Frame) parentComponent).getIconImage());
			}

			dialog.pack();
			// The dialog is modal, so this call returns only after a button handler or the window
			// listener hides or disposes it, and returnValue then holds the result.
			dialog.setVisible(true);

			return returnValue;
		}

		/**
		 * Closes the table and clears both fields, so each instance can be shown only once.
		 */
		private void close() {
			table.close();
			table = null;
			dialog.dispose();
			dialog = null;
		}
	}

	
	/* (non-Javadoc)
	 * @see com.aldavio.configuration.ui.action.ConfigAction#supportedInTree()
	 */
	public boolean supportedInTree() {
		return false;
	}

}
