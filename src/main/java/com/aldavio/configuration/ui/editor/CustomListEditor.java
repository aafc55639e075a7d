/*
 * A list editor for approver names that, when OK is pressed, compares the chosen names with the
 * users returned for the selected config's id and tells the user which ones are not among them.
 * Only the OK pre-hook has behavior; the other hooks and setters are empty, and setItems rebuilds
 * the list from a fixed spec.
 */
package com.aldavio.configuration.ui.editor;

import com.indigo.utils.Log;
import com.indigo.utils.gui.AldavioJOptionPane;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.global.UserGroupAccessor;
import com.aldavio.configuration.ui.table.editor.OperationListenerEditor;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.ListEditor;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

public class CustomListEditor extends ListEditor implements OperationListenerEditor, ICustomEditorValueProvider {
    public CustomListEditor(Collection<?> items, boolean selectMultiple, boolean editable) {
        super((Collection) items, selectMultiple, editable);
    }

    @Override
    public boolean preOkHook() {

        try {
            List<String> approvers = (List<String>) get();
            ConfigTreeNode configNode = (ConfigTreeNode) ConfigUIUtil.getSelectedConfigNode();
            Config config = configNode.getConfig();
            if (config == null)
                return false;

            List<String> users = UserGroupAccessor.getInstance().getUsers(config.getId());
            // Need to add these users.
            Set<String> newlyAddedApprovers = new LinkedHashSet<String>();

            for (String approver : approvers) {
                if (!users.contains(approver))
                    newlyAddedApprovers.add(approver);
            }
            if (!newlyAddedApprovers.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (String user : newlyAddedApprovers) {
                    // With exactly one new approver the singular message is shown and the method
                    // returns on the first iteration.
                    if (newlyAddedApprovers.size() == 1) {
                        AldavioJOptionPane
                                .showMessageDialog(
                                        this.getEditorComponent(),
                                        "Approver " + user + " does not belong to this group. Hence, adding approver to group.",
                                        "Message", JOptionPane.INFORMATION_MESSAGE);
                        return true;
                    }
                    sb.append(user);
                    sb.append(" ,");
                }
                if (sb.toString().length() > 0) {

                    // Drops the last character of the joined string: approvers a and b give "a ,b
                    // ," and the message receives "a ,b ".
                    String finalStr = sb.substring(0, sb.toString().length() - 1);
                    String message = "Approvers " + finalStr
                            + " does not belong to this group. Hence, adding approvers to the group. ";
                    AldavioJOptionPane.showMessageDialog(this.getEditorComponent(), "Message", message,
                            JOptionPane.INFORMATION_MESSAGE, 100);
                    return true;
                }
                return true;
            }
        } catch (Exception e) {
            Log.error(CustomListEditor.class.getName(), "preOKhook",
                    "Error in handling the PreOkHook" + e.getMessage());
            UIUtils.showError(e.getMessage(), this.getEditorComponent());
            return true;
        }
        return true;
    }

    @Override
    public void postOkHook() {
    }

    @Override
    public boolean preCancelHook() {
        return true;
    }

    @Override
    public void postCancelHook() {
    }

    @Override
    public void setSort(boolean isSort) {
    }

    @Override
    public void allowOnlyValueProviderValues(boolean editableValues) {
    }

    @Override
    public void setItems(Collection<?> items) {
        // Non-List collections are ignored and leave the current items unchanged.
        if (items instanceof List == false) {
            return;
        }
        // Items double as fixed value-provider values; multiple selection, editing, export and
        // reordering are on, nothing is preselected and no text validator is set.
        ListEditorSpec spec = new ListEditorSpec();
        spec.setItems(items);
        spec.setSelectMultiple(true);
        spec.setEditable(true);
        spec.setDefaultSelection(Collections.EMPTY_LIST);
        spec.setExportable(true);
        spec.setValueproviderValues(items);
        spec.setValueProviderValuesEditable(false);
        spec.setListOrderable(true);
        spec.setTextValidator(null);

        this.initializeListEditor(spec);
    }
}
