/*
 * A non-editable combo box for a table cell whose popup hosts a custom Editor's component with OK
 * and Cancel buttons, shown as a drop-down or as a dialog depending on a custom property of the
 * config description. createPopupComponent builds the popup, disables OK when the session user's
 * permission set on the matching child config contains READ, and sizes it from a configured or
 * preferred dimension. OK and Cancel wrap the editor's optional pre and post hooks around stopping
 * or cancelling the shared CellEditor and closing the popup. Cancel and closing the dialog window
 * both restore the value captured at construction, and the displayed selection is always read back
 * from the editor itself.
 */
package com.aldavio.configuration.ui.editor;

import com.indigo.utils.Log;
import com.indigo.utils.gui.ButtonUtil;
import com.indigo.utils.properties.PropertyFile;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.swing.JideSwingUtilities;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.ui.common.ComboBoxStatusBar;
import com.aldavio.configuration.ui.common.IStatusBar;
import com.aldavio.configuration.ui.common.MultiLineStatusBar;
import com.aldavio.configuration.ui.table.editor.CustomCellEditorCustomizer;
import com.aldavio.configuration.ui.table.editor.OperationListenerEditor;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.ui.editor.Editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.CellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class CustomComboBox extends IconizedEditorComboBox {

    private static final long serialVersionUID     = 1L;
    /**
     * Floor for the popup size; createPopupComponent raises its width and height in place to the
     * chosen popup size, and because the field lives as long as the combo box, an enlarged value
     * carries over to later popups.
     */
    private final Dimension  minDimension         = new Dimension(200, 200);

    private Editor            editor;
    private ConfigDescription cd;
    /**
     * Value the editor held when editing began; written back into the editor on Cancel and when
     * the dialog window is closed.
     */
    private Object            editorPreviousValue;
    /**
     * The table's cell editor; OK stops editing on it and Cancel cancels it before the popup
     * closes.
     */
    private CellEditor        cellEditor;

    /**
     * Chooses between the dialog and the default OK/Cancel actions in the button listeners.
     */
    private boolean           popupAsDialog;

    public CustomComboBox(Editor editor, ConfigDescription cd, Object editorPreviousValue, CellEditor cellEditor) {
        super(editor.getClass().getName(), cellEditor);
        setType(cd.getType());

        // Retain editor, cd and previous value
        this.editor = editor;
        this.cd = cd;
        this.editorPreviousValue = editorPreviousValue;
        this.cellEditor = cellEditor;

        // A missing property means drop-down; any non-null value is turned into a string and
        // passed to PropertyFile.isTrue.
        Object popupAsDialogCustomProperty = cd.getCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_CUSTOM_EDITOR_POP_UP_AS_DIALOG
                .getKey());
        popupAsDialog = popupAsDialogCustomProperty != null ? PropertyFile.isTrue(popupAsDialogCustomProperty
                .toString()) : false;

        // 1 shows the popup as a dialog, 0 as a drop-down
        if (popupAsDialog) {
            setPopupType(1);
        } else {
            setPopupType(0);
        }

        // Runs last, once the editor, description and popup type are all in place.
        initComponent();
    }

    @Override
    protected void customizeDialog(JDialog dialog) {

        // Closing the window from its frame does not go through CancelActionListener, so the
        // previous value is restored here as well.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {

                // Value has already been set into the custom editor.
                // Anyway resetting it to value before dialog was opened.
                editor.set(editorPreviousValue);
            }
        });
        super.customizeDialog(dialog);
    }

    @Override
    public PopupPanel createPopupComponent() {
        // The same component is fetched again in addComponentsToPopupPanel and placed in the
        // popup; here it gets an empty titled border and later becomes the default focus
        // component.
        JComponent editorComp = editor.getEditorComponent();
        editorComp.setBorder(BorderFactory.createTitledBorder(""));

        JButton okButton = ButtonUtil.createConfirmButton();
        ButtonUtil.makeThin(okButton);
        okButton.addActionListener(new OkActionListener());

        JButton cancelButton = ButtonUtil.createCancelButton();
        ButtonUtil.makeThin(cancelButton);
        cancelButton.addActionListener(new CancelActionListener());

        // OK is disabled if the user's permissions on the child config named by the description's
        // key contain READ. With a ConfigTreeNode selected only that node's child is checked;
        // otherwise every config loaded for the parent key is scanned and the first match ends the
        // loop. Any exception is logged and leaves OK enabled.
        try {
            String parentKey = cd.getParent().getKey();
            String user = ConfigManagerStartup.getInstance().getSessionUser();
            Object selectedObject = ConfigUIUtil.getSelectedConfigNode();
            if (selectedObject != null && selectedObject instanceof ConfigTreeNode) {
                ConfigTreeNode treeNode = (ConfigTreeNode) selectedObject;
                Config parentConfig = treeNode.getConfig();
                if (parentConfig != null) {
                    Config childConfig = parentConfig.getChild(cd.getKey());
                    if (childConfig != null) {
                        Set<Permissions.PERMISSION> userPermissions = childConfig.getPermissions(user);
                        if (userPermissions != null && userPermissions.contains(Permissions.PERMISSION.READ))
                            okButton.setEnabled(false);
                    }

                }
            } else {
                Set<Config> parentConfigs = ConfigManagerFactory.getInstance().getConfigManager().loadConfigs(parentKey);
                for (Config parentConfig : parentConfigs) {
                    Config childConfig = parentConfig.getChild(cd.getKey());
                    if (childConfig != null) {
                        Set<Permissions.PERMISSION> userPermissions = childConfig.getPermissions(user);
                        if (userPermissions != null && userPermissions.contains(Permissions.PERMISSION.READ)) {
                            okButton.setEnabled(false);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.error(this.getClass().getName(), "createPopupComponent",
                    "Unable to load configs for config description key " + cd.getKey() + " : " + e.getMessage());
        }

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        PopupPanel popup = new PopupPanel(new BorderLayout());
        popup.setFocusable(true);
        // Buttons come from buttonPanel, so the popup's own buttons are turned off.
        popup.setNeedButtons(false);

        // May return a different PopupPanel (the multi-line status bar case), so the result must
        // be reassigned before the remaining setup.
        popup = addComponentsToPopupPanel(popup, buttonPanel);

        Dimension size = null;
        Object dimObj = cd.getCustomProperty(ConfigDescription.CUSTOM_PROPERTY.CUSTOM_EDITOR_POP_UP_DIMENSION.getKey());
        // Example: a configured 300x150 against the 200x200 floor gives 300x200; a missing or
        // non-Dimension property falls back to the editor component's preferred size.
        size = dimObj != null && dimObj instanceof Dimension ? (Dimension) dimObj : editorComp.getPreferredSize();
        if (size.height > minDimension.getHeight())
            minDimension.height = size.height;
        if (size.width > minDimension.getWidth())
            minDimension.width = size.width;

        popup.setMinimumSize(minDimension);
        popup.setResizable(true);

        popup.setTitle(cd.getDisplayName());
        popup.setDefaultFocusComponent(editorComp);

        // If startup validation fails, the preferred size is pinned to the minimum size.
        if (editor instanceof AbstractConfigEditor) {
            boolean success = ((AbstractConfigEditor) editor).validateOnStartup();
            if (!success)
                popup.setPreferredSize(minDimension);
        }

        return popup;
    }

    @Override
    public boolean isEditable() {
        // Always false, so the value changes only through the popup editor, never by typing into
        // the combo field.
        return false;
    }

    @Override
    public Object getSelectedItem() {
        // A null editor or a failing get() yields null instead of throwing.
        try {
            if (editor == null) {
                return null;
            } else {
                return editor.get();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lays out the editor component and buttons, adding a status bar when the editor is a
     * CustomCellEditorCustomizer that asks for one. Single-line puts buttons and bar stacked in
     * the south; multi-line puts the filled popup on top of a vertical split pane with the bar
     * below and returns a new one-cell PopupPanel wrapping the split. With no request or another
     * bar type, the plain editor-plus-buttons layout is used.
     */
    private PopupPanel addComponentsToPopupPanel(PopupPanel popup, JPanel buttonPanel) {
        boolean statusBarAdded = false;
        JComponent editorComp = editor.getEditorComponent();

        if (editor instanceof CustomCellEditorCustomizer) {
            IStatusBar.StatusBarType statusBarType = ((CustomCellEditorCustomizer) editor).needStatusBar();
            if (statusBarType != null) {
                IStatusBar statusBar = null;

                if (IStatusBar.StatusBarType.SINGLE_LINE == statusBarType) {
                    statusBar = ComboBoxStatusBar.getInstance();
                    JPanel lowerPanel = new JPanel(new BorderLayout());

                    lowerPanel.add(JideSwingUtilities.createBottomPanel(buttonPanel), BorderLayout.CENTER);
                    lowerPanel.add((Component) statusBar, BorderLayout.SOUTH);

                    popup.add(editorComp, BorderLayout.CENTER);
                    popup.add(JideSwingUtilities.createBottomPanel(lowerPanel), BorderLayout.SOUTH);

                } else if (IStatusBar.StatusBarType.MULTI_LINE == statusBarType) {
                    statusBar = MultiLineStatusBar.getInstance();
                    popup.add(editorComp, BorderLayout.CENTER);
                    popup.add(JideSwingUtilities.createBottomPanel(buttonPanel), BorderLayout.SOUTH);

                    JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, popup, (Component) statusBar);
                    // 0.8 gives most of the extra space to the top component
                    // when the dialog/frame is resized.
                    splitPane.setResizeWeight(0.8);
                    splitPane.setOneTouchExpandable(true);

                    // The replacement panel needs the same focus and no-buttons settings as the
                    // one made in createPopupComponent.
                    popup = new PopupPanel(new GridLayout(1, 1, 0, 0));
                    popup.setFocusable(true);
                    popup.setNeedButtons(false);
                    popup.add(splitPane);
                }

                if (statusBar != null) {
                    ((CustomCellEditorCustomizer) editor).setStatusBar(statusBar);
                    statusBarAdded = true;
                }
            }
        }

        if (!statusBarAdded) {
            popup.add(editorComp, BorderLayout.CENTER);
            popup.add(JideSwingUtilities.createBottomPanel(buttonPanel), BorderLayout.SOUTH);
        }

        return popup;
    }

    /**
     * If preOkHook returns false nothing happens and the popup stays open; otherwise cell editing
     * stops before the popup's OK action runs, and postOkHook follows.
     */
    private class OkActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            boolean okToSave = true;
            OperationListenerEditor opEditor = null;
            if (editor instanceof OperationListenerEditor) {
                opEditor = (OperationListenerEditor) editor;
                okToSave = opEditor.preOkHook();
            }
            if (okToSave) {
                cellEditor.stopCellEditing();
                if (popupAsDialog)
                    getDialogOKAction().actionPerformed(e);
                else
                    getDefaultOKAction().actionPerformed(e);
                if (opEditor != null) {
                    opEditor.postOkHook();
                }
            }
        }
    }

    /**
     * Once preCancelHook allows it, the previous value is restored into the editor before cell
     * editing is cancelled and the popup closed, then postCancelHook runs.
     */
    private class CancelActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            OperationListenerEditor opEditor = null;
            boolean okToCancel = true;
            if (editor instanceof OperationListenerEditor) {
                opEditor = (OperationListenerEditor) editor;
                okToCancel = opEditor.preCancelHook();
            }
            if (okToCancel) {
                editor.set(editorPreviousValue);
                cellEditor.cancelCellEditing();
                if (popupAsDialog)
                    getDialogCancelAction().actionPerformed(e);
                else
                    getDefaultCancelAction().actionPerformed(e);

                if (opEditor != null) {
                    opEditor.postCancelHook();
                }
            }
        }
    }
}
