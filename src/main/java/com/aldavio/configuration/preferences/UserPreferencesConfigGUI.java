/*
 * A Swing preferences editor built on AbstractConfigGUI: setupGUI places the navigation tree on
 * the left of a horizontal split pane and the viewer pane on the right. The tree selection
 * listener removes the current right component and hands the selected ConfigTreeNode or
 * IConfigTreePage to a handler, saving and restoring the divider position around the change.
 * getConfigViewerActions supplies Confirm, Add, Refresh and Restore Defaults actions, which act on
 * the selected node or on the config shown in configViewer. restoreToDefaults resets effective
 * configs child by child, or defers to the base class for other configs, then refreshes the viewer
 * under the updateGUI flag.
 */
package com.aldavio.configuration.preferences;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.preferences.action.PreferencesGUIConfirmAction;
import com.aldavio.configuration.ui.AbstractConfigGUI;
import com.aldavio.configuration.ui.ConfigStatusBar;
import com.aldavio.configuration.ui.PreferencesStatusBar;
import com.aldavio.configuration.ui.action.AddMultiInstanceConfigAction;
import com.aldavio.configuration.ui.action.RefreshAction;
import com.aldavio.configuration.ui.tree.AbstractTreeViewer;
import com.aldavio.configuration.ui.tree.IConfigTreePage;
import com.aldavio.configuration.util.ConfigUIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.collections.functors.InstanceofPredicate;

public class UserPreferencesConfigGUI extends AbstractConfigGUI
{
	private static final long serialVersionUID = 1L;

	public UserPreferencesConfigGUI(IConfigManager configManager, String sessionUser, boolean disposeGUIOnExit) throws Exception
	{
	    super(configManager, sessionUser, disposeGUIOnExit);
	}
    
    protected void setupGUI()
    {
        // Show the panel area
        setLayout(new BorderLayout());
     
        // The 5-pixel empty border sits outside the etched line, so the etched edge is inset from
        // the container's bounds.
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createEtchedBorder()));
        // horizontalSpliter is a field because the selection listener below reads its divider and
        // swaps its right component.
        horizontalSpliter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        horizontalSpliter.setOneTouchExpandable(true);
        horizontalSpliter.setDividerSize(6);
        horizontalSpliter.setLeftComponent(navigationTree.getTreeViewer());
        horizontalSpliter.setRightComponent(viewerPane);

        // horizontalDividerLocation is the same field the selection listener writes just before it
        // swaps panes.
        horizontalSpliter.setDividerLocation(horizontalDividerLocation);
        
        add(horizontalSpliter, BorderLayout.CENTER);
    }

    /**
     * Builds the right-hand panel with the config viewer in the centre, but only when one exists,
     * and the status bar along the bottom.
     */
    protected JPanel getViewerPanel()
    {
        JPanel panel = new JPanel(new BorderLayout());
        if (configViewer != null)
        {
            panel.add(configViewer.getViewer(), BorderLayout.CENTER);
        }
        panel.add(ConfigStatusBar.getInstance().getStatusBar(), BorderLayout.SOUTH);
        return panel;
    }

    protected TreeSelectionListener createTreeSelectionListener()
    {
        return new TreeSelectionListener()
        {

            public void valueChanged(TreeSelectionEvent e)
            {
                //Return if there is no tree node that is selected
                TreePath[] treePaths = navigationTree.getSelectedPaths();
                // An event that leaves nothing selected, such as a cleared selection, changes
                // nothing.
                if (treePaths == null || treePaths.length <= 0)
                    return;

                DefaultMutableTreeNode treeNode = null;
                // Only the new lead path decides what is shown, so with several nodes selected
                // just the lead node counts.
                TreePath currentPath = e.getNewLeadSelectionPath();
                if (currentPath != null)
                    treeNode = (DefaultMutableTreeNode) currentPath.getLastPathComponent();

                if (treeNode == null)
                    return;

                Object treeUserObject = treeNode.getUserObject();
                // Only ConfigTreeNode or IConfigTreePage user objects reach the handlers; any
                // other node leaves the right pane and divider untouched.
                if (!(InstanceofPredicate.getInstance(ConfigTreeNode.class).evaluate(treeUserObject) | InstanceofPredicate.getInstance(IConfigTreePage.class).evaluate(treeUserObject)))
                    return;

                // Capture the previous divider location
                horizontalDividerLocation = horizontalSpliter.getDividerLocation();
                // The old right component is removed before the handler runs, leaving the slot
                // empty for whatever the handler installs.
                Component rightComponent = horizontalSpliter.getRightComponent();
                if (rightComponent != null)
                    horizontalSpliter.remove(rightComponent);
                // ConfigTreeNode is tested first, so an object of both types goes to
                // handleConfigTreeNode.
                if (InstanceofPredicate.getInstance(ConfigTreeNode.class).evaluate(treeUserObject))
                    handleConfigTreeNode((ConfigTreeNode) treeUserObject);
                else if (InstanceofPredicate.getInstance(IConfigTreePage.class).evaluate(treeUserObject))
                    handleConfgTreePage((IConfigTreePage) treeUserObject);

                // Re-applies the divider location captured before the swap, so the split the user
                // chose survives the change of right component.
                horizontalSpliter.setDividerLocation(horizontalDividerLocation);

                // Handle any custom operations, like ContextPanes etc.,
                // if any
                handleCustomEvents(e, treeUserObject);
            }

        };
    }

    protected AbstractTreeViewer getConfigTreeViewer()
    {
        return new ConfigPreferencesNavigationTree(treeSelectionListener, sessionUser, users);
    }

    /**
     * The preferences window has no menu bar.
     */
    protected JMenuBar getMenu()
    {
        return null;
    }

    protected void startConfigManagerStartup(Set<String> configDescriptionPaths) throws Exception
    {
        ConfigManagerStartup.getInstance().start(configManager, sessionUser, configDescriptionPaths,true);
    }

    public void close()
    {
        PreferencesStatusBar.getInstance().clearItems();
        super.close();
    }

    protected void updateConfigViewer(ConfigDescription cd, Config config)
    {
        // A null config hides the viewer instead of passing null to updateViewer; unlike
        // getViewerPanel, this method does not check configViewer for null.
        if (config == null)
        {
            // hide the viewer
            configViewer.getViewer().setVisible(false);
            return;
        }

        // display the config editor
        configViewer.getViewer().setVisible(true);
        configViewer.updateViewer(cd, config);
    }

    protected List<Action> getConfigViewerActions()
    {
        List<Action> viewerActions = new ArrayList<Action>();
        Action confirm = new AbstractAction("Confirm", IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.CONFIRM.toString()))
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e)
            {
                // A new confirm action is built on each click from the node selected at that
                // moment, so it targets the current selection rather than the selection when the
                // list was made.
                new PreferencesGUIConfirmAction(getSelectedNode()).actionPerformed(e);
            }
        };
        confirm.putValue(Action.SHORT_DESCRIPTION, "Save Configuration");

        Action refreshConfig = new AbstractAction("Refresh", IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.REFRESH.toString()))
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e)
            {
                new RefreshAction(getSelectedNode()).actionPerformed(e);
            }
        };

        // Add the default menu item
        Action restore = new AbstractAction("Restore Defaults", IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.RESTORE.toString()))
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e)
            {
                // Restore acts on whatever configViewer currently shows, not on the tree
                // selection; a missing config or description is logged and nothing is changed.
                Config config = configViewer.getConfig();
                ConfigDescription cd = configViewer.getConfigDescription();
                if (config == null)
                {
                    Log.error(this.getClass().getName(), "getConfigViewerActions", "Config is null");
                    return;
                }
                if (cd == null)
                {
                    Log.error(this.getClass().getName(), "getConfigViewerActions", "ConfigDescription is null");
                    return;
                }
                restoreToDefaults(cd, config);
            }
        };
        restore.putValue(Action.SHORT_DESCRIPTION, "Restore to defaults");
        // These string keys are hints for whoever uses the returned list: Restore is marked valid
        // in the multi-instance editor as well, whereas Add is marked valid only there.
        restore.putValue("Mnemonic", KeyEvent.VK_D);
        restore.putValue("ValidForMultiInstanceEditor", Boolean.valueOf(true));


        // Add the Add Custom Config menu item
        Action addConfig = new AbstractAction("Add", IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.ADD_CUSTOM_CONFIG.toString()))
        {
            public void actionPerformed(ActionEvent e)
            {
                new AddMultiInstanceConfigAction(getSelectedNode()).actionPerformed(e);
            }
        };
        addConfig.putValue("ValidOnlyForMultiInstanceEditor", true);
        addConfig.putValue("Mnemonic", KeyEvent.VK_A);
        addConfig.putValue(Action.SHORT_DESCRIPTION, "Add a new instance");

        // Add all the actions to be returned
        viewerActions.add(confirm);
        // The list order Confirm, Add, Refresh, Restore is the order in which callers receive the
        // actions.
        viewerActions.add(addConfig);
        viewerActions.add(refreshConfig);
        viewerActions.add(restore);

        return viewerActions;
    }

    /**
     * Returns null, so this GUI offers no list selection listener.
     */
    protected ListSelectionListener createListSelectionListener()
    {
        // TODO: Implement List selection listener
        return null;
    }
    
    /**
     * Restore the config to its default values
     */
    protected void restoreToDefaults(ConfigDescription cd, Config config)
    {
        // Effective configs are reset in place: each child of the default config replaces the
        // child with the same key at its existing index. For children [a, b, c] and defaults [b',
        // d], b' goes into index 1, d is skipped because config has no child d, and a and c stay
        // as they are.
        if(GlobalPropertiesManager.isEffectiveConfig(config))
        {
            Config defaultConfig = ConfigPreferencesManager.getDefaultConfig(cd,config);
            if(defaultConfig != null)
            {
                for (Config defaultChild : defaultConfig.getChildren())
                {
                    Config child = config.getChild(defaultChild.getKey());
                    if (child != null)
                    {
                        int index = config.getChildren().indexOf(child);
                        // The index check skips a child that getChild returned but the children
                        // list does not hold.
                        if (index > -1)
                            config.setChild(index, defaultChild);
                    }
                }
            }
        }
        else
            super.restoreToDefaults(cd, config);
        
        // updateGUI works as a re-entry guard: when a viewer update is already under way, the
        // values are still restored but no second refresh starts.
        if (updateGUI)
            return;
        
        // Set the data to the viewer
        updateGUI = true;
        updateConfigViewer(cd, config);
        updateGUI = false;
    }
    
    /**
     * The exit prompt asks for confirmation only when some changes are uncommitted; otherwise it
     * is a plain exit title.
     */
    public String getExitMessage(boolean areConfigsUncommitted)
    {
        return areConfigsUncommitted?"Some of the changes are uncommitted! Do you want to exit Preferences Management without saving the changes?":"Exit Preferences Management";
    }
}
