/*
 * Shows the users returned by the user-management admin service in a sortable, filterable Swing
 * table, and lets the operator add, delete, save and bulk-upload users, upload licences and change
 * passwords for the rows ticked in the Select column. userBeanList is the shared backing store:
 * the inner table model reads and writes its beans directly, and each action collects ticked rows,
 * calls the service, updates the list, then calls fireTableDataChanged. Licence details are cached
 * per sub ID in subIdToLicenceInfo. Most actions first check the caller's role by reflecting on
 * the matching IUserManagementService method. Save, delete and CSV upload also register one config
 * listener that jumps the config tree to this page's node when the resulting save or delete event
 * arrives, gated by two flags.
 */
package com.aldavio.admin.ui.page;

import com.indigo.sahara.communicator.ZConnection;
import com.indigo.utils.Base64;
import com.indigo.utils.Log;
import com.aldavio.admin.data.UserBean;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.CheckBoxListComboBoxCellEditor;
import com.jidesoft.grid.ContextSensitiveTableModel;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.PasswordCellEditor;
import com.jidesoft.grid.PasswordCellRenderer;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableColumnChooser;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.grid.ToolTipSupport;
import com.aldavio.admin.commons.AdminOperationNotAllowedException;
import com.aldavio.admin.commons.AdminOperationsRoleBasedRestrictor;
import com.aldavio.admin.commons.AdminServiceFactory;
import com.aldavio.admin.data.UserLicenceBean;
import com.aldavio.admin.data.WireResult;
import com.aldavio.admin.services.IUserManagementService;
import com.aldavio.admin.services.IWebFileSystemService;
import com.aldavio.admin.ui.CheckBoxHeader;
import com.aldavio.admin.ui.page.PageConstants.UserManagementColumns;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.ConfigListenerAdapter;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.ui.ConfigGuiComponent;
import com.aldavio.configuration.ui.ConfigStatusBar;
import com.aldavio.configuration.ui.editor.CheckBoxListComboBoxCellRenderer;
import com.aldavio.configuration.ui.tree.AbstractTreePage;
import com.aldavio.configuration.ui.tree.ConfigTreeUtils;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigManagerProcess;
import com.aldavio.library.filesystem.io.FileUploader;
import com.aldavio.library.util.StringUtils;
import com.aldavio.utils.role.Role;
import com.aldavio.utils.role.RolesManager;

import configdescriptor.UserManagementConfigDescriptor;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.ArrayUtils;

/**
 * The unchecked warnings come from casting each WireResult.getResultData() to a typed
 * List<UserBean>, which the compiler cannot verify.
 */
@SuppressWarnings("unchecked")
public class UserManagementConfigPage extends AbstractTreePage {

    /**
     * Logger source name, used in most Log calls below.
     */
    private final static String CLASS_NAME = UserManagementConfigPage.class.getName();

    private static final String PAGE_NAME = "User Management";

    /**
     * Stays null if the factory lookup in init fails; later calls then throw, and callers catch
     * that as a Throwable or Exception and only log it.
     */
    private IUserManagementService userMgmtService = null;

    /**
     * Backing list of the table: a model row index is an index into this list. It is replaced as a
     * whole on refresh, and new rows are appended. A bean's flag is true for users already stored
     * by the service and false for rows added on this page.
     */
    private List<UserBean> userBeanList = new LinkedList<>();

    /**
     * Shared by the licence upload and the user upload actions, so the directory last browsed in
     * one is where the other opens.
     */
    private JFileChooser fileChooser = new JFileChooser();
    // GUI related class varaiables
    private JPanel panel;

    private JPanel panel1, panel2;

    private JButton addButton, deleteButton, uploadLicenseButton, saveButton, uploadUsersButton, changePasswordButton, updateButton,
            cancelChangePwdButton, refreshButton;

    /**
     * Entry fields for the change-password row; they stay hidden until the Change Password action
     * shows them.
     */
    private JPasswordField newTextField, newTextFieldcpwd; // Text Field for changing Passwd

    private JLabel passwordLabel, confirmlabel;

    private SortableTable table;

    private JScrollPane pane;

    /**
     * Absolute path of the file most recently picked in either upload action.
     */
    private String sourceFile;

    private QuickTableFilterField filterField;

    private UserManagementTableModel tableModel;

    /**
     * Column order of the model. In pro mode getColumnIndex relies on each enum constant's ordinal
     * being its model column index.
     */
    private UserManagementColumns[] userMgmtColumns = PageConstants.getUserManagementColumns();

    private CheckBoxHeader checkBoxHeader;

    /**
     * Licence details keyed by sub ID, in insertion order. Entries are filled at start-up and on
     * refresh, replaced for the affected users after a licence upload, and fetched lazily by
     * getValueAt for rows with no entry yet.
     */
    private Map<String, UserLicenceBean> subIdToLicenceInfo = new LinkedHashMap<>();

    /**
     * Title of the warning dialog shown when an action needs ticked rows and none are ticked.
     */
    private final String NO_USER_SELECTION = "Missing Selection";

    /**
     * Null until the first addConfigListener call. From then on it holds the single listener
     * registered for this page, so later calls do nothing.
     */
    private ConfigListener configListener = null;

    /**
     * Set just before a save, edit or CSV upload reaches the service, and cleared by the
     * listener's configSaved handler. Saves started elsewhere therefore do not move the tree.
     */
    boolean userSavedFromPage = false;

    /**
     * Delete counterpart of userSavedFromPage: set before the delete call and cleared by
     * configDeleted.
     */
    boolean userDeletedFromPage = false;

    public UserManagementConfigPage() {
        init();
    }

    /**
     * Each load step has its own catch, so a failed service lookup, user fetch or licence fetch is
     * only logged and the page is still built, with an empty or partial list. The UI steps must
     * run in this order: the buttons from initFields are wired in addActions, and layoutComponents
     * places both the buttons and the table built by initTable.
     */
    private void init() {
        try {
            userMgmtService = (IUserManagementService) AdminServiceFactory.getInstance().getAdminService();

        } catch (Exception e) {
            Log.error(UserManagementConfigPage.class.getName(), "init", "Unable to get AdminServiceFactory instance: ", e);
        }

        try {
            // The boolean passed to getUsers is sent as given; the refresh and licence-upload
            // actions pass the same value.
            WireResult wireResult = userMgmtService.getUsers(false);
            userBeanList = (List<UserBean>) wireResult.getResultData();
            // Hides rows the logged-in role may not see and marks every remaining row as existing
            // (flag true), which locks its SubID and password cells.
            userBeanList = filterUsersAndSetExistingUserFlag(userBeanList);

        } catch (Throwable e) {
            Log.info(CLASS_NAME, "init", "Unable to get existing users from database: ", new Object[] { e.getMessage() });
        }

        try {
            initLicenceData();

        } catch (Exception e) {
            Log.info(CLASS_NAME, "init", "Unable to get licence data for users: ", new Object[] { e.getMessage() });
        }

        initFields();
        initTable();
        addActions();

        layoutComponents();
    }

    /**
     * Makes one service call per listed user and puts the result under that user's sub ID,
     * overwriting any earlier entry for the same sub ID.
     */
    private void initLicenceData() {
        for (UserBean bean : userBeanList) {
            subIdToLicenceInfo.put(bean.getSubID(), getLicenceInfo(bean));
        }
    }

    /**
     * When the lookup fails, it returns a default bean with an empty IP set and -1 remaining days
     * instead of propagating the error. The DaysRemaining column then shows -1 and LicenseIPs
     * shows nothing for that user.
     */
    private UserLicenceBean getLicenceInfo(UserBean bean) {
        UserLicenceBean data = new UserLicenceBean();
        try {
            WireResult result = userMgmtService.getLicenceInfo(bean);
            data = (UserLicenceBean) result.getResultData();

        } catch (Exception e) {
            Log.error(CLASS_NAME, "getLicenceInfo", "Error occurred while getting licence information for user " + bean.getSubID(),
                    e);
            data.setListOfValidIPs(new HashSet<String>());
            data.setRemainingDaysOnLicence(-1);
        }
        return data;
    }

    /**
     * Creates the buttons, labels and password fields. Only creation happens here; wiring and
     * placement are done in addActions and layoutComponents.
     */
    private void initFields() {
        addButton = new JButton("Add User");
        addButton.setToolTipText("Create a new row so a user can be added");
        deleteButton = new JButton("Delete Selected User(s)");
        deleteButton.setToolTipText("The selected user will be deleted");
        uploadLicenseButton = new JButton("Upload License");
        uploadLicenseButton.setToolTipText("Upload license for the selected users");
        saveButton = new JButton("Save");
        saveButton.setToolTipText("Stores the users that have been created/modified");
        uploadUsersButton = new JButton("Upload Users");
        uploadUsersButton.setToolTipText("Upload users from a file");
        changePasswordButton = new JButton("Change Password");
        changePasswordButton.setToolTipText("The user can change their password");
        updateButton = new JButton("Update");
        cancelChangePwdButton = new JButton("Cancel");
        refreshButton = new JButton("Refresh");
        refreshButton.setToolTipText("Refreshes the user area and any unsaved user(s) will be removed");
        passwordLabel = new JLabel("New Password");
        confirmlabel = new JLabel(" Confirm New Password");
        newTextField = new JPasswordField(20);
        newTextFieldcpwd = new JPasswordField(20);
    }

    /**
     * The SortableTable subclass picks editors and renderers by column name rather than position,
     * so the choice still holds when pro mode hides columns. The table is first built on the raw
     * model only to create it. Then a QuickTableFilterField wraps that model and the table is
     * switched to the filter's display model, so every view row must be mapped back through
     * TableModelWrapperUtils to a model row before indexing userBeanList.
     */
    private void initTable() {

        tableModel = new UserManagementTableModel();
        table = new SortableTable(tableModel) {

            private static final long serialVersionUID = 1L;

            @Override
            public TableCellEditor getCellEditor(int row, int col) {

                // A new password editor or renderer is created on every call, so no state is
                // shared between cells.
                if (getColumnName(col).equals(UserManagementColumns.Password.getName())
                        || getColumnName(col).equals(UserManagementColumns.ConfirmPassword.getName())) {
                    return new PasswordCellEditor();

                } else if (getColumnName(col).equals(UserManagementColumns.Roles.getName())) {
                    // Maps the view row, which may be sorted or filtered, to the index in the
                    // underlying model before reading the current roles.
                    int modelRow = TableModelWrapperUtils.getActualRowAt(getModel(), row, UserManagementConfigPage.this.tableModel);
                    Object obj = UserManagementConfigPage.this.tableModel.getValueAt(modelRow, col);

                    // The offered roles are recomputed on each edit by getValidRoles, so they
                    // follow the logged-in user's current role. The combo is then preset to the
                    // row's existing String[] of roles.
                    CheckBoxListComboBoxCellEditor editor = new CheckBoxListComboBoxCellEditor(getValidRoles());
                    if (obj != null) {
                        editor.getComboBox().setSelectedItem(obj);
                    }
                    return editor;

                } else if (getColumnName(col).equals(UserManagementColumns.LicenseIPs.getName())) {
                    int modelRow = TableModelWrapperUtils.getActualRowAt(getModel(), row, UserManagementConfigPage.this.tableModel);
                    // Offers the IPs cached for the row's sub ID as a drop-down of choices in the
                    // LicenseIPs cell.
                    UserBean bean = userBeanList.get(modelRow);
                    if (bean != null) {
                        UserLicenceBean data = subIdToLicenceInfo.get(bean.getSubID());

                        JComboBox combo = new JComboBox(data.getListOfValidIPs().toArray());
                        return new DefaultCellEditor(combo);
                    }
                }

                // All other columns fall back to the editor the grid library chooses, which for
                // Select and ConnectBS is the check-box editor that getEditorContextAt asks for.
                return super.getCellEditor(row, col);
            }

            @Override
            public TableCellRenderer getCellRenderer(int row, int col) {

                if (getColumnName(col).equals(UserManagementColumns.Password.getName())
                        || getColumnName(col).equals(UserManagementColumns.ConfirmPassword.getName())) {
                    return new PasswordCellRenderer();

                } else if (getColumnName(col).equals(UserManagementColumns.Roles.getName())) {
                    return new CheckBoxListComboBoxCellRenderer();
                }

                return super.getCellRenderer(row, col);
            }

            // Because auto-resize is off, the table normally keeps its preferred width and scrolls
            // sideways. This override stretches it to fill the viewport only when the preferred
            // width is narrower than the viewport.
            @Override
            public boolean getScrollableTracksViewportWidth() {
                return getPreferredSize().width < getParent().getWidth();
            }
        };
        // The auto-filter header adds per-column filter drop-downs on top of the quick filter
        // field's text search.
        AutoFilterTableHeader header = new AutoFilterTableHeader(table);
        header.setAutoFilterEnabled(true);
        header.setUseNativeHeaderRenderer(true);
        table.setTableHeader(header);

        this.filterField = new QuickTableFilterField(tableModel);
        filterField.setHintText("Type here to search");

        // After this line the table's model is the filtered view. getSelectedIndices and the cell
        // editors convert its rows back to model rows.
        table.setModel(filterField.getDisplayTableModel());
        // Column reordering is disabled, so the view column order matches the model order;
        // getColumnIndex depends on this outside pro mode.
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Must run after setModel, because it looks up the Select column in the column model built
        // from the new model.
        setTableHeader();

        // Columns are hidden before the auto-resize, so widths are computed only for the columns
        // that stay visible.
        hideColumnsForProUsers();
        TableUtils.autoResizeAllColumns(table);

    }

    /**
     * Puts a check-box renderer on the Select column header. Ticking or unticking it sets every
     * row's Select value through ToggleSelectionListener. The column is located by name, and the
     * standard TableColumnModel.getColumnIndex throws IllegalArgumentException if it is absent.
     */
    private void setTableHeader() {

        int colIndex = table.getColumnModel().getColumnIndex(UserManagementColumns.Select.getName());

        TableColumn column = table.getColumnModel().getColumn(colIndex);

        // The listener gets the raw model, not the filtered view, so toggling the header affects
        // every row, including rows the filter hides.
        this.checkBoxHeader = new CheckBoxHeader(new ToggleSelectionListener(this.tableModel));

        column.setHeaderRenderer(checkBoxHeader);
        // The header starts unticked. Most actions untick it again after they finish.
        checkBoxHeader.setSelected(false);

        // or else the header doesnt get refreshed and displays old data
        table.getTableHeader().repaint();
    }

    /**
     * The outer panel stacks panel1 (filter field above the scrolling table) over panel2. panel2
     * is a MigLayout of one button row followed by a hidden password row. In pro mode the licence
     * upload, user upload and change-password buttons are left out, so that row has fewer buttons
     * than its split count.
     */
    private void layoutComponents() {

        panel = new JPanel(new GridBagLayout());
        panel1 = new JPanel(new GridBagLayout());
        panel2 = new JPanel(new MigLayout());

        GridBagConstraints c = new GridBagConstraints();

        pane = new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        panel.setBorder(BorderFactory.createTitledBorder("User Management"));
        c.gridy = 0;
        c.gridx = 0;
        c.weightx = 0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.fill = GridBagConstraints.BOTH;

        panel1.add(filterField, c);
        c.gridx = 0;
        c.gridy = 1;
        c.insets = new Insets(10, 0, 0, 0);
        // Non-zero weights let the scroll pane take the extra space, while the filter field above
        // it, added with zero weight, keeps its preferred height.
        c.weightx = 0.5;
        c.weighty = 0.5;
        panel1.add(pane, c);

        // "split 8" divides the first cell into up to eight parts so the buttons sit side by side
        // in one cell.
        panel2.add(addButton, "split 8");
        panel2.add(deleteButton);

        if (!isAldavioProUser()) {
            panel2.add(uploadLicenseButton);
            panel2.add(uploadUsersButton);
        }
        panel2.add(saveButton);

        if (!isAldavioProUser()) {
            panel2.add(changePasswordButton);
        }
        // "wrap 10" ends the button row and leaves a 10-pixel gap before the password row.
        panel2.add(refreshButton, "wrap 10");
        panel2.add(passwordLabel, "split 6");
        panel2.add(newTextField, "span 2");
        panel2.add(confirmlabel, "split 2");
        panel2.add(newTextFieldcpwd, "span 2");
        panel2.add(updateButton, "split 2");
        panel2.add(cancelChangePwdButton);
        // The password row is laid out now so that showing it later needs no relayout code. It
        // stays hidden until the Change Password action and is hidden again by hidePasswordFields.
        passwordLabel.setVisible(false);
        newTextField.setVisible(false);
        confirmlabel.setVisible(false);
        newTextFieldcpwd.setVisible(false);
        updateButton.setVisible(false);
        cancelChangePwdButton.setVisible(false);

        c.gridx = 0;
        c.gridy = 0;
        panel.add(panel1, c);

        c.gridx = 0;
        c.gridy = 1;
        c.anchor = GridBagConstraints.CENTER;
        panel.add(panel2, c);

    }

    /**
     * Wires the buttons to their actions. The shared file chooser starts in the process working
     * directory and allows multi-selection, though both upload actions read only getSelectedFile.
     */
    private void addActions() {
        addButton.addActionListener(getAddAction());
        deleteButton.addActionListener(getDeleteAction());
        saveButton.addActionListener(getSaveAction());
        refreshButton.addActionListener(getRefreshAction());

        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setCurrentDirectory(new File("."));

        uploadLicenseButton.addActionListener(getUploadLicenceAction());
        uploadUsersButton.addActionListener(getUploadUsersAction());
        changePasswordButton.addActionListener(getChangePasswordAction());
        updateButton.addActionListener(getUpdatePasswordAction());
        cancelChangePwdButton.addActionListener(getCancelChangePwdAction());

    }

    /************************************************************
     * 
     * Action Methods
     */

    /**
     * Adds empty row to user area
     * 
     * @return
     */
    private Action getAddAction() {
        // Permission is checked against the service's save(List) method. Any other exception from
        // the check, such as a missing method, is only logged, and the row is still added.
        return new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {

                try {
                    authorizeOperation("save", List.class);
                } catch (AdminOperationNotAllowedException ex) {
                    JOptionPane.showMessageDialog(null, "Not Authorized to Exceute this Operation", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                } catch (Exception ex) {
                    Log.error(this.getClass().getName(), "getAddAction", ex.getMessage());
                }

                // flag false marks the row as new, which keeps SubID and the password columns
                // editable and sends it through save rather than editUsers. setMissingFields fills
                // defaults only in pro mode.
                UserBean newbean = new UserBean();
                setMissingFields(newbean);
                newbean.setFlag(false);
                userBeanList.add(newbean);
                tableModel.fireTableDataChanged();
            }
        };
    }

    /**
     * Deletes the users selected by checkbox from the database
     * 
     * @return
     */
    private Action getDeleteAction() {
        // Deletes the ticked users after a confirmation dialog that lists their login IDs. Only
        // beans the service returns with STATUS_DELETED are removed from the table. A ticked row
        // with a blank user ID aborts the whole delete before anything is sent, and that early
        // return also skips the header reset and table refresh at the end.
        return new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    authorizeOperation("delete", List.class);
                } catch (AdminOperationNotAllowedException ex) {
                    JOptionPane.showMessageDialog(null, "Not Authorized to Exceute this Operation", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                } catch (Exception ex) {
                    Log.error(this.getClass().getName(), "getDeleteAction", ex.getMessage());
                }

                // The listener is registered, and the delete flag later set, before the service
                // call, so the config delete event that the call triggers is caught and moves the
                // tree.
                addConfigListener();
                String message = "";
                List<UserBean> users = new ArrayList<>();
                List<Integer> selectedindices = getSelectedIndices();
                UserBean newBean = new UserBean();
                for (Integer index : selectedindices) {
                    newBean = userBeanList.get(index);
                    users.add(newBean);
                }
                if (!users.isEmpty()) {
                    try {

                        StringBuffer useridstodelete = new StringBuffer();

                        for (UserBean user : users) {
                            if (StringUtils.nullOrEmpty(user.getUserID())) {
                                JOptionPane.showMessageDialog(ConfigGuiComponent.getInstance().getConfigGUIFrame(),
                                        "Cannot delete a user with User Id/Sub Id with blank value.", "Error", JOptionPane.ERROR_MESSAGE);

                                return;
                            }
                            useridstodelete.append("\n");
                            useridstodelete.append(user.getLoginID());
                        }

                        int dialogResult = JOptionPane.showConfirmDialog(ConfigGuiComponent.getInstance().getConfigGUIFrame(),
                                "Are you sure you want to delete the users : " + useridstodelete, "Warning",
                                JOptionPane.YES_NO_OPTION);
                        if (dialogResult == JOptionPane.YES_OPTION) {
                            userDeletedFromPage = true;
                            WireResult wireResult = userMgmtService.delete(users);
                            // The service returns the beans with their status set. Each one is
                            // matched back to the table's own bean through getUser, which uses
                            // equals.
                            users = (List<UserBean>) wireResult.getResultData();

                            for (UserBean user : users) {
                                if (user.getStatus() == UserBean.STATUS_DELETED) {
                                    UserBean bean = getUser(user);
                                    userBeanList.remove(bean);
                                    message += user.getUserID() + ", ";
                                }
                            }
                            if (StringUtils.notNullOrEmpty(message)) {
                                // Trims the trailing separator. For example, "u1, u2, " has its
                                // last comma at index 6, giving "u1, u2" and then "u1, u2 deleted
                                // successfully.". The status bar is updated even when nothing was
                                // deleted, in which case the message is empty.
                                message = message.substring(0, message.lastIndexOf(",", message.length()));
                                message += " deleted successfully.";
                            }
                            ConfigStatusBar.getInstance().updateStatus(message);
                        }

                    } catch (AdminOperationNotAllowedException ex) {
                        JOptionPane.showMessageDialog(ConfigGuiComponent.getInstance().getConfigGUIFrame(),
                                "Not Authorized to Exceute this Operation", "Error", JOptionPane.ERROR_MESSAGE);
                        Log.notice(UserManagementConfigPage.class.getName(), "actionPerformed", "Unauthorized Access ");
                    } catch (Throwable e1) {
                        JOptionPane.showMessageDialog(ConfigGuiComponent.getInstance().getConfigGUIFrame(),
                                "Error occurred while deleting the users. Please check log for the error message", "Error",
                                JOptionPane.ERROR_MESSAGE);
                        Log.notice(UserManagementConfigPage.class.getName(), "getDeleteAction", "Unable to delete users " + e1);
                    }
                    // Runs after success, cancel or a caught error, so the header is unticked and
                    // the table redrawn in each of these cases.
                    checkBoxHeader.setSelected(false);
                    tableModel.fireTableDataChanged();
                } else {
                    JOptionPane.showMessageDialog(ConfigGuiComponent.getInstance().getConfigGUIFrame(), "Select users to delete",
                            NO_USER_SELECTION, JOptionPane.WARNING_MESSAGE);
                }

            }

        };
    }

    /**
     * Saves user selected by checkbox to the database
     * 
     * @return
     */
    private Action getSaveAction() {
        // Splits the ticked rows into existing users (flag true), sent to editUsers, and new rows,
        // sent to save. Results go to the status bar, and per-status errors are collected into
        // text areas shown together in one dialog. Any row whose password and confirmation differ
        // stops the whole save before the service is called. Rows that were created or replaced
        // become existing rows and are unticked; rows that failed stay ticked so they can be
        // corrected and saved again.
        return new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    authorizeOperation("save", List.class);
                } catch (AdminOperationNotAllowedException ex) {
                    JOptionPane.showMessageDialog(null, "Not Authorized to Exceute this Operation", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                } catch (Exception ex) {
                    Log.error(this.getClass().getName(), "getSaveAction", ex.getMessage());
                }

                addConfigListener();
                String message = "";
                List<UserBean> users = new ArrayList<>();
                List<UserBean> userToEdit = new ArrayList<>();
                List<UserBean> usersToSave = new ArrayList<>();
                List<UserBean> usersEditedSuccesfully = new ArrayList<>();

                try {
                    List<Integer> selectedindices = getSelectedIndices();
                    UserBean newBean = new UserBean();
                    for (Integer index : selectedindices) {
                        newBean = userBeanList.get(index);
                        users.add(newBean);
                    }

                    if (users.isEmpty()) {
                        JOptionPane.showMessageDialog(ConfigGuiComponent.getInstance().getConfigGUIFrame(), "Select users to save",
                                NO_USER_SELECTION, JOptionPane.WARNING_MESSAGE);
                    } else {

                        // check whether passwords match
                        List<Integer> rowsWithNoMatchingPwd = new ArrayList<>();
                        // count walks users and selectedindices in step: both were built in the
                        // same order from the same ticked rows, so users.get(count) belongs to
                        // model row selectedindices.get(count).
                        for (int count = 0; count < users.size(); count++) {
                            if (!passwordsMatch(selectedindices.get(count))) {
                                rowsWithNoMatchingPwd.add(count);
                            }
                        }
                        if (!rowsWithNoMatchingPwd.isEmpty()) {

                            StringBuffer strBuffer = new StringBuffer();
                            strBuffer.append("Password does not match for users : ");

                            for (Integer row : rowsWithNoMatchingPwd) {
                                strBuffer.append(userBeanList.get(selectedindices.get(row)).getLoginID() + "  ");
                                users.remove(row);
                            }

                            JOptionPane.showMessageDialog(ConfigGuiComponent.getInstance().getConfigGUIFrame(), strBuffer.toString(),
                                    "Invalid Password", JOptionPane.ERROR_MESSAGE);

                            // Returns before the save flag is set or any service call is made.
                            return;
                        }

                        for (UserBean user : users) {
                            if (user.isFlag()) {

                                userToEdit.add(user);

                            } else {
                                usersToSave.add(user);
                            }
                        }
                        // Set before either service call so the config save event that follows is
                        // attributed to this page.
                        userSavedFromPage = true;

                        JTextArea editUsersTextArea = new JTextArea();
                        if (!userToEdit.isEmpty()) {
                            WireResult wireResult = userMgmtService.editUsers(userToEdit);
                            userToEdit = (List<UserBean>) wireResult.getResultData();
                            String replacedMessage = new String();
                            String usersNotEditedMessage = new String();
                            for (UserBean user : userToEdit) {
                                if ((user).getStatus() == UserBean.STATUS_REPLACED) {
                                    replacedMessage += user.getUserID() + ", ";
                                } else if ((user).getStatus() == 11) {
                                    usersNotEditedMessage += user.getUserID() + ", ";
                                }
                            }
                            if (StringUtils.notNullOrEmpty(usersNotEditedMessage)) {
                                usersNotEditedMessage = usersNotEditedMessage.substring(0,
                                        usersNotEditedMessage.lastIndexOf(",", usersNotEditedMessage.length()));
                                usersNotEditedMessage += " not modified. Please update before saving.";
                                ConfigStatusBar.getInstance().updateStatus(usersNotEditedMessage);
                            }
                            if (StringUtils.notNullOrEmpty(replacedMessage)) {
                                // Uses the same trailing-comma trim as delete, for example "a, b,
                                // " becomes "a, b replaced successfully.".
                                message = replacedMessage.substring(0, replacedMessage.lastIndexOf(",", replacedMessage.length()));
                                message += " replaced successfully.";
                            }

                            editUsersTextArea = getErrorsResult(userToEdit, true);

                        }

                        JTextArea createUsersTextArea = new JTextArea();
                        if (!usersToSave.isEmpty()) {
                            WireResult wireResult = userMgmtService.save(usersToSave);
                            usersToSave = (List<UserBean>) wireResult.getResultData();
                            String savedMessage = new String();
                            for (UserBean user : usersToSave) {
                                if ((user).getStatus() == UserBean.STATUS_CREATED) {
                                    savedMessage += user.getUserID() + " ";
                                }
                            }
                            if (StringUtils.notNullOrEmpty(savedMessage)) {
                                // Created IDs are space-separated and appended right after any
                                // replace message with no separator, for example "x replaced
                                // successfully.a b created successfully.".
                                message += savedMessage + "created successfully.";
                                Log.info(this.getClass().getName(), "save", "Save message is " + message);
                            }
                            createUsersTextArea = getErrorsResult(usersToSave, false);
                        }

                        if (!userToEdit.isEmpty() || !usersToSave.isEmpty()) {
                            List<UserBean> editedUsers = new ArrayList<>();
                            editedUsers.addAll(userToEdit);
                            editedUsers.addAll(usersToSave);
                            // Each created or replaced result is mapped back to the table's own
                            // bean, whose flag becomes true so it is treated as an existing user
                            // from now on. These beans are the only ones unticked after the save.
                            for (UserBean bean : editedUsers) {
                                if (bean.getStatus() == UserBean.STATUS_CREATED || bean.getStatus() == UserBean.STATUS_REPLACED) {
                                    UserBean usr = getUser(bean);
                                    usr.setFlag(true);
                                    usersEditedSuccesfully.add(usr);
                                }
                            }
                            ConfigStatusBar.getInstance().updateStatus(message);
                            // The edit errors go in the north slot and the create errors in the
                            // centre slot, so both can appear in one error dialog. The dialog is
                            // shown only when at least one text area has text.
                            JPanel panel = new JPanel(new BorderLayout());
                            boolean showErrorMessage = false;
                            if (!userToEdit.isEmpty() && StringUtils.notNullOrEmpty(editUsersTextArea.getText())) {
                                JPanel editPanel = new JPanel(new BorderLayout());
                                JLabel label = new JLabel("Below error occurred while editing users : ");
                                label.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
                                editPanel.add(label, BorderLayout.NORTH);

                                editPanel.add(editUsersTextArea, BorderLayout.CENTER);
                                editPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
                                panel.add(editPanel, BorderLayout.NORTH);
                                showErrorMessage = true;
                            }
                            if (!usersToSave.isEmpty() && StringUtils.notNullOrEmpty(createUsersTextArea.getText())) {

                                JPanel savePanel = new JPanel(new BorderLayout());
                                JLabel label = new JLabel("Below error occurred while creating users : ");
                                label.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
                                savePanel.add(label, BorderLayout.NORTH);
                                savePanel.add(createUsersTextArea, BorderLayout.CENTER);
                                panel.add(savePanel, BorderLayout.CENTER);
                                showErrorMessage = true;
                            }
                            if (showErrorMessage) {
                                JOptionPane.showMessageDialog(ConfigGuiComponent.getInstance().getConfigGUIFrame(), new Object[] { panel },
                                        "Error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }

                } catch (AdminOperationNotAllowedException ex) {
                    JOptionPane.showMessageDialog(ConfigGuiComponent.getInstance().getConfigGUIFrame(),
                            "Not Authorized to Exceute this Operation", "Error", JOptionPane.ERROR_MESSAGE);
                    Log.notice(UserManagementConfigPage.class.getName(), "actionPerformed", "Unauthorized Access ");
                } catch (Throwable e1) {
                    JOptionPane.showMessageDialog(ConfigGuiComponent.getInstance().getConfigGUIFrame(),
                            "Error occurred while saving the users. Please check log for the error message", "Error",
                            JOptionPane.ERROR_MESSAGE);
                    Log.error(UserManagementConfigPage.class.getName(), "init", "Unable to save  users to database:" + e1);
                }

                // Runs after success or a caught error, but not after the password-mismatch
                // return.
                for (UserBean b : usersEditedSuccesfully) {
                    b.setSelect(false);
                }
                checkBoxHeader.setSelected(false);
                tableModel.fireTableDataChanged();
            }
        };
    }

    /**
     * Registers this page's listener on the "/Users" config path at most once. The field is
     * assigned before the registration call, so if registration throws, the field is already set
     * and later calls will not retry.
     */
    private void addConfigListener() {

        if (null != configListener) {
            return;
        }

        try {
            configListener = createConfigListener();
            ConfigManagerFactory.getInstance().getConfigManager().addConfigListener("/Users", configListener);
        } catch (Exception e) {
            Log.error(this.getClass().getName(), "addConfigListener", "Unable to add Config listener, Reason :" + e.getMessage());
        }

    }

    /**
     * Both handlers act only when this page's own flag is set. They move the config tree, then
     * clear the flag, so each page-started save or delete causes at most one navigation.
     */
    private ConfigListener createConfigListener() {

        return new ConfigListenerAdapter() {

            private static final long serialVersionUID = 1L;

            @Override
            public void configSaved(SaveConfigEvent saveConfigEvent) {
                if (userSavedFromPage) {

                    navigateToConfigDescriptionNode();
                    userSavedFromPage = false;
                    Log.info("UserManagementConfigPage ", "configSaved", "Resetting the flag userSavedFromPage to "
                            + userSavedFromPage);

                }
            }

            @Override
            public void configDeleted(DeleteConfigEvent deleteConfigEvent) {
                if (userDeletedFromPage) {

                    navigateToConfigDescriptionNode();
                    userDeletedFromPage = false;
                    Log.info("UserManagementConfigPage ", "configDeleted", "Resetting the flag userDeletedFromPage to "
                            + userDeletedFromPage);
                }
            }
        };
    }

    /**
     * Queues the tree navigation with SwingUtilities.invokeLater, so it runs on the Swing event
     * thread after the current event has been handled.
     */
    private void navigateToConfigDescriptionNode() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ConfigTreeUtils.navigateToConfigDescriptionNode(UserManagementConfigDescriptor.KEY);
            }
        });
    }

    /**
     * Refresh the user area based on db information
     * 
     * @return
     */
    private Action getRefreshAction() {
        // Replaces the whole list with the service's current users and reloads their licence data.
        // Unsaved new rows are dropped and all ticks are lost because the beans are new. There is
        // no permission check here, and the header check box is not reset.
        return new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {

                try {
                    WireResult wireResult = userMgmtService.getUsers(false);
                    userBeanList = (List<UserBean>) wireResult.getResultData();
                    userBeanList = filterUsersAndSetExistingUserFlag(userBeanList);
                    initLicenceData();
                } catch (AdminOperationNotAllowedException ex) {
                    JOptionPane.showMessageDialog(ConfigGuiComponent.getInstance().getConfigGUIFrame(),
                            "Not Authorized to Exceute this Operation", "Error", JOptionPane.ERROR_MESSAGE);

                } catch (Throwable e1) {

                    Log.error(UserManagementConfigPage.class.getName(), "getRefreshAction", "Unable to get existing users from database: "
                            + e1);
                }

                tableModel.fireTableDataChanged();

            }

        };
    }

    /**
     * Applies one licence file to the ticked users, then refreshes their licence cache entries.
     * When no row is ticked, only a warning is shown and the later steps still run with an empty
     * list. Cancelling the file chooser returns before the rows are unticked; declining the
     * confirmation still unticks them and refreshes.
     */
    private Action getUploadLicenceAction() {

        return new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent event) {

                try {
                    authorizeOperation("uploadLicense", List.class, String.class);
                } catch (AdminOperationNotAllowedException ex) {
                    JOptionPane.showMessageDialog(null, "Not Authorized to Exceute this Operation", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                } catch (Exception ex) {
                    Log.error(this.getClass().getName(), "getUploadLicenceAction", ex.getMessage());
                }

                List<String> userIds = new ArrayList<>();
                List<UserBean> users = new ArrayList<>();
                UserBean newBean = new UserBean();

                List<Integer> selectedIndices = getSelectedIndices();

                for (Integer index : selectedIndices) {
                    newBean = userBeanList.get(index);
                    users.add(newBean);
                    userIds.add(newBean.getUserID());
                }

                if (userIds.isEmpty()) {
                    JOptionPane.showMessageDialog(ConfigGuiComponent.getInstance().getConfigGUIFrame(),
                            "Select users to upload licence", NO_USER_SELECTION, JOptionPane.WARNING_MESSAGE);

                } else {

                    int option = fileChooser.showOpenDialog(uploadLicenseButton);
                    if (option != JFileChooser.APPROVE_OPTION) {
                        return;
                    }

                    sourceFile = fileChooser.getSelectedFile().getAbsolutePath();

                    int dialogResult = JOptionPane.showConfirmDialog(ConfigGuiComponent.getInstance().getConfigGUIFrame(),
                            "Are you sure you want to upload the licence file : " + sourceFile, "Warning", JOptionPane.YES_NO_OPTION);

                    if (dialogResult == JOptionPane.YES_OPTION) {

                        uploadLicense(sourceFile, users);
                    }

                }
                for (UserBean b : users) {
                    b.setSelect(false);
                }
                checkBoxHeader.setSelected(false);

                // The list is reused to hold fresh copies of the affected users fetched from the
                // service. The local userBeanList below shadows the field, so the table's own
                // beans are not replaced.
                users.clear();

                try {
                    WireResult wireResult = userMgmtService.getUsers(false);
                    List<UserBean> userBeanList = (List<UserBean>) wireResult.getResultData();

                    for (UserBean user : userBeanList) {
                        if (userIds.contains(user.getUserID())) {
                            users.add(user);
                        }
                    }

                } catch (Throwable e) {
                    Log.error(this.getClass().getName(), "getUploadLicenceAction", "Unable to get the users from DB." + e.getMessage());
                }

                // Each user's licence entry is refetched by sub ID, so the DaysRemaining and
                // LicenseIPs columns show the newly applied licence after the redraw.
                for (UserBean bean : users) {
                    subIdToLicenceInfo.put(bean.getSubID(), getLicenceInfo(bean));
                }

                tableModel.fireTableDataChanged();
            }
        };
    }

    /**
     * Picks a CSV file, asks for confirmation and hands it to uploadUsers. The config listener is
     * registered only after the operator confirms, so a cancelled upload registers nothing.
     */
    private Action getUploadUsersAction() {
        return new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent event) {

                try {
                    authorizeOperation("processCSVFile", String.class);
                } catch (AdminOperationNotAllowedException ex) {
                    JOptionPane.showMessageDialog(null, "Not Authorized to Exceute this Operation", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                } catch (Exception ex) {
                    Log.error(this.getClass().getName(), "getUploadUsersAction", ex.getMessage());
                }

                int option = fileChooser.showOpenDialog(uploadUsersButton);
                if (option != JFileChooser.APPROVE_OPTION) {
                    return;
                }

                sourceFile = fileChooser.getSelectedFile().getAbsolutePath();

                int dialogResult = JOptionPane.showConfirmDialog(ConfigGuiComponent.getInstance().getConfigGUIFrame(),
                        "Are you sure you want to upload users from this file :  \n" + sourceFile, "Warning", JOptionPane.YES_NO_OPTION);
                if (dialogResult == JOptionPane.YES_OPTION) {
                    addConfigListener();
                    uploadUsers(sourceFile);
                }

            }
        };
    }

    /**
     * Only reveals the password row. The change itself is done by the Update button, which repeats
     * the same permission check.
     */
    private Action getChangePasswordAction() {
        return new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {

                try {
                    authorizeOperation("updatePassword", UserBean[].class, String.class);
                } catch (AdminOperationNotAllowedException ex) {
                    JOptionPane.showMessageDialog(null, "Not Authorized to Exceute this Operation", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                } catch (Exception ex) {
                    Log.error(this.getClass().getName(), "getChangePasswordAction", ex.getMessage());
                }

                passwordLabel.setVisible(true);
                newTextField.setVisible(true);
                confirmlabel.setVisible(true);
                newTextFieldcpwd.setVisible(true);
                updateButton.setVisible(true);
                cancelChangePwdButton.setVisible(true);

            }
        };
    }

    /**
     * Sets one new password for every ticked user. The two entry fields must be equal; if they
     * differ, both are cleared and the row stays open so the operator can try again. After the
     * service call, whether it succeeded or failed, the row is hidden and cleared, the users are
     * unticked, and the service's result string is shown on the status bar.
     */
    private Action getUpdatePasswordAction() {

        return new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {

                try {
                    authorizeOperation("updatePassword", UserBean[].class, String.class);
                } catch (AdminOperationNotAllowedException ex1) {
                    JOptionPane.showMessageDialog(null, "Not Authorized to Exceute this Operation", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                } catch (Exception ex) {
                    Log.error(this.getClass().getName(), "getUpdatePasswordAction", ex.getMessage());
                }

                String result = "";

                List<UserBean> users = new ArrayList<>();

                List<Integer> selectedIndices = getSelectedIndices();
                for (Integer index : selectedIndices) {
                    UserBean newBean = userBeanList.get(index);
                    users.add(newBean);

                }

                if (users.isEmpty()) {
                    JOptionPane.showMessageDialog(ConfigGuiComponent.getInstance().getConfigGUIFrame(),
                            "Select users to update password", NO_USER_SELECTION, JOptionPane.WARNING_MESSAGE);
                    return;
                }

                // The fields are read as char arrays and turned into Strings because the service
                // takes the password as a String.
                String newpwd = new String(newTextField.getPassword());
                String newcpwd = new String(newTextFieldcpwd.getPassword());

                if (!newpwd.equals(newcpwd)) {
                    JOptionPane.showMessageDialog(ConfigGuiComponent.getInstance().getConfigGUIFrame(),
                            "Passwords do not match. Please enter again ", "Error", JOptionPane.ERROR_MESSAGE);
                    newTextField.setText("");
                    newTextFieldcpwd.setText("");
                    return;
                }

                String[] userIds = null;

                if (!users.isEmpty()) {
                    userIds = new String[users.size()];
                }

                int count = 0;

                for (UserBean user : users) {
                    userIds[count] = user.getUserID();
                    count++;
                }

                try {
                    // The confirmation value is sent; it is equal to newpwd by this point.
                    WireResult wireResult = userMgmtService.updatePassword(users.toArray(new UserBean[0]), newcpwd);
                    result = (String) wireResult.getResultData();
                } catch (AdminOperationNotAllowedException ex) {
                    JOptionPane.showMessageDialog(null, "Not Authorized to Exceute this Operation", "Error", JOptionPane.ERROR_MESSAGE);

                } catch (Throwable e1) {
                    JOptionPane.showMessageDialog(ConfigGuiComponent.getInstance().getConfigGUIFrame(),
                            "Error occurred while updating the password. Please check log for the error message", "Error",
                            JOptionPane.ERROR_MESSAGE);
                    Log.notice(UserManagementConfigPage.class.getName(), "getUpdatePasswordAction",
                            "Error occurred while updating the password :" + e1);
                }

                if (!users.isEmpty() && StringUtils.notNullOrEmpty(result)) {
                    ConfigStatusBar.getInstance().updateStatus(result);
                }
                hidePasswordFields();

                for (UserBean b : users) {
                    b.setSelect(false);
                }
                checkBoxHeader.setSelected(false);
                tableModel.fireTableDataChanged();

            }
        };
    }

    /**
     * Hides and clears the password row without calling the service.
     */
    private Action getCancelChangePwdAction() {
        return new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {

                hidePasswordFields();
            }
        };

    }

    /**********************************************************
     * AbstractTableModel Class for Binding Table
     */

    class UserManagementTableModel extends AbstractTableModel implements ContextSensitiveTableModel, ToolTipSupport {

        /**
         * Backs the table directly with userBeanList. Every column is resolved by comparing its
         * display name, so the mapping does not depend on column positions. It also implements the
         * grid library's context-sensitive and tool-tip interfaces, to pick check-box editors and
         * show column descriptions.
         */
        private static final long serialVersionUID = 1L;

        @Override
        public int getColumnCount() {
            return userMgmtColumns.length;
        }

        @Override
        public String getColumnName(int col) {

            return userMgmtColumns[col].getName();
        }

        @Override
        public boolean isCellEditable(int row, int column) {

            // Rows already stored (flag true) cannot change SubID, Password or ConfirmPassword
            // from the grid; passwords of existing users change only through the Update action.
            if (getColumnName(column).equals(UserManagementColumns.SubID.getName()) && userBeanList.get(row).isFlag()) {
                return false;
            }
            // allowing editing of other fields if it is a new user
            if ((getColumnName(column).equals(UserManagementColumns.Password.getName()) || getColumnName(column).equals(
                    UserManagementColumns.ConfirmPassword.getName()))
                    && userBeanList.get(row).isFlag()) {
                return false;
            }
            // ConnectBS is read-only for the server user and otherwise editable only when the role
            // may call connnectToBasketServer. DaysRemaining is always read-only because it comes
            // from licence data.
            if (getColumnName(column).equals(UserManagementColumns.ConnectBS.getName())) {
                UserBean user = userBeanList.get(row);

                if (user != null) {
                    // for serverUser read only false. Server should connect to bs
                    if (ConfigHelper.isServerUser(user.getUserID())) {
                        return false;
                    }
                }
                return validToConnnectToBS("connnectToBasketServer");
            } else if (getColumnName(column).equals(UserManagementColumns.DaysRemaining.getName())) {

                return false;
            }

            return true;

        }

        /**
         * Select and ConnectBS report Boolean so they render as check boxes; every other column is
         * treated as text.
         */
        @Override
        public Class getColumnClass(int column) {

            if (getColumnName(column).equals(UserManagementColumns.Select.getName())
                    || getColumnName(column).equals(UserManagementColumns.ConnectBS.getName())) {
                return Boolean.class;
            }
            return String.class;
        }

        @Override
        public Object getValueAt(int row, int column) {
            if (column < 0 || column > getColumnCount()) {
                return null;
            }

            // row must be a model row. Callers working with view rows convert them first with
            // TableModelWrapperUtils.
            UserBean bean = userBeanList.get(row);

            if (getColumnName(column).equals(UserManagementColumns.Select.getName())) {
                return bean.getSelect();
            } else if (getColumnName(column).equals(UserManagementColumns.LoginID.getName())) {
                return bean.getLoginID();

            } else if (getColumnName(column).equals(UserManagementColumns.FirstName.getName())) {
                return bean.getFirstName();
            }

            else if (getColumnName(column).equals(UserManagementColumns.LastName.getName())) {
                return bean.getLastName();
            }

            else if (getColumnName(column).equals(UserManagementColumns.SubID.getName())) {
                return bean.getSubID();
            }

            else if (getColumnName(column).equals(UserManagementColumns.CompID.getName())) {
                return bean.getCompID();
            }

            else if (getColumnName(column).equals(UserManagementColumns.UserAuth.getName())) {
                return bean.getUsrLevel();
            }

            else if (getColumnName(column).equals(UserManagementColumns.Password.getName())) {
                return bean.getPassword();
            } else if (getColumnName(column).equals(UserManagementColumns.ConfirmPassword.getName())) {

                return bean.getConfirmPassword();
            }

            else if (getColumnName(column).equals(UserManagementColumns.ConnectBS.getName())) {
                return bean.isBasketServerClient();

            } else if (getColumnName(column).equals(UserManagementColumns.Roles.getName())) {
                // The bean's own roles array is returned; the array created on the line above is
                // replaced and never used.
                String[] roles = new String[bean.getRoles().length];
                roles = bean.getRoles();
                return roles;
            }

            // Reached only for DaysRemaining, LicenseIPs, Email or an unknown column. A missing
            // cache entry is fetched from the service here and stored, so the first paint of such
            // a cell may make a service call.
            UserLicenceBean licenceData = subIdToLicenceInfo.get(bean.getSubID());

            if (licenceData == null) {
                licenceData = getLicenceInfo(bean);
                subIdToLicenceInfo.put(bean.getSubID(), licenceData);
            }
            if (getColumnName(column).equals(UserManagementColumns.DaysRemaining.getName())) {
                return licenceData.getRemainingDaysOnLicence();

            } else if (getColumnName(column).equals(UserManagementColumns.LicenseIPs.getName())) {
                // Shows only the first IP in the set's iteration order, or null when the set is
                // empty.
                Iterator itr = licenceData.getListOfValidIPs().iterator();
                if (itr.hasNext()) {
                    return itr.next();
                }

            } else if (getColumnName(column).equals(UserManagementColumns.Email.getName())) {
                return bean.getEmail();
            }
            return null;
        }

        @Override
        public void setValueAt(Object aValue, int row, int column) {

            // Each column has its own if-test, and at most one matches. The value's type must fit
            // the column: Boolean for the check-box columns, char[] from the password editor, an
            // Object[] of Strings for Roles, and String otherwise.
            UserBean bean = userBeanList.get(row);

            if (getColumnName(column).equals(UserManagementColumns.Select.getName())) {
                bean.setSelect((Boolean) aValue);
            }
            if (getColumnName(column).equals(UserManagementColumns.LoginID.getName())) {
                bean.setLoginID((String) aValue);
            }
            if (getColumnName(column).equals(UserManagementColumns.FirstName.getName())) {
                bean.setFirstName((String) aValue);
            }
            if (getColumnName(column).equals(UserManagementColumns.LastName.getName())) {
                bean.setLastName((String) aValue);
            }
            if (getColumnName(column).equals(UserManagementColumns.SubID.getName())) {
                bean.setSubID((String) aValue);
            }
            if (getColumnName(column).equals(UserManagementColumns.CompID.getName())) {
                bean.setCompID((String) aValue);
            }
            if (getColumnName(column).equals(UserManagementColumns.UserAuth.getName())) {
                bean.setUsrLevel((String) aValue);
            }
            if (getColumnName(column).equals(UserManagementColumns.Password.getName())) {
                bean.setPassword(new String((char[]) aValue));
            }
            if (getColumnName(column).equals(UserManagementColumns.ConfirmPassword.getName())) {
                bean.setConfirmPassword(new String((char[]) aValue));

            }
            if (getColumnName(column).equals(UserManagementColumns.ConnectBS.getName())) {
                bean.setBasketServerClient((Boolean) aValue);
            }

            if (getColumnName(column).equals(UserManagementColumns.Roles.getName())) {

                // Copies the editor's Object[] into a String[] element by element, because an
                // Object[] cannot be cast to String[].
                List<String> roles = new ArrayList<>();
                Object[] values = (Object[]) aValue;

                for (int i = 0; i < values.length; i++) {
                    roles.add((String) values[i]);
                }
                bean.setRoles(roles.toArray(new String[0]));
            }
            if (getColumnName(column).equals(UserManagementColumns.Email.getName())) {
                bean.setEmail((String) aValue);
            }
        }

        @Override
        public int getRowCount() {
            return userBeanList.size();
        }

        @Override
        public Class<?> getCellClassAt(int row, int column) {
            return getColumnClass(column);
        }

        /**
         * No converter context, so values are shown with their default string conversion.
         */
        @Override
        public ConverterContext getConverterContextAt(int row, int column) {
            return null;
        }

        /**
         * Asks for the check-box editor on the two Boolean columns and the default editor
         * elsewhere.
         */
        @Override
        public EditorContext getEditorContextAt(int row, int column) {
            if (getColumnName(column).equals(UserManagementColumns.Select.getName())
                    || getColumnName(column).equals(UserManagementColumns.ConnectBS.getName())) {
                return BooleanCheckBoxCellEditor.CONTEXT;
            } else {
                return null;
            }
        }

        public String getToolTipText(int column) {
            return userMgmtColumns[column].getDescription();
        }

        /**
         * Writes the flag through setValueAt on model column 0, the same column getSelectedIndices
         * reads as Select. It updates every row in the list, not just filtered-in ones, then
         * redraws once.
         */
        public void changeSelection(boolean selected) {
            for (int i = 0; i < userBeanList.size(); i++) {
                this.setValueAt(selected, i, 0);
            }
            this.fireTableDataChanged();
        }

        /**
         * Compares two cells of one model row with equals. The save action uses it for the
         * password and confirmation columns.
         */
        public boolean valuesMatch(int row, int col1, int col2) {
            if (!((this.getValueAt(row, col1)).equals(this.getValueAt(row, col2)))) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Connects the header check box to the model: ticked selects every row, unticked clears every
     * row.
     */
    private class ToggleSelectionListener implements ItemListener {
        private UserManagementTableModel tableModel;

        ToggleSelectionListener(UserManagementTableModel tableModel) {
            this.tableModel = tableModel;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            boolean selected = (e.getStateChange() == ItemEvent.SELECTED);
            tableModel.changeSelection(selected);
        }
    }

    /*************************************************************************
     * 
     * Utility methods
     */
    private UserBean getUser(UserBean bean) {

        // Finds the table's own instance that equals a bean returned by the service, so flags can
        // be set on the object the table displays. Returns the first match, or null if the bean is
        // no longer listed.
        for (UserBean user : userBeanList) {
            if (user.equals(bean)) {
                return user;
            }
        }
        return null;

    }

    /**
     * Walks the view rows, so ticked rows hidden by the filter are not returned. Each view row is
     * mapped to its model row, and the result is model indices in view order. A row counts only
     * when its Select value is non-null and true.
     */
    private List<Integer> getSelectedIndices() {
        List<Integer> selectedindices = new ArrayList<>();
        for (int index = 0; index < table.getRowCount(); index++) {

            int modelRow = TableModelWrapperUtils.getActualRowAt(table.getModel(), index, tableModel);

            if (tableModel.getValueAt(modelRow, 0) != null && !((Boolean) tableModel.getValueAt(modelRow, 0)).equals(false)
                    && ((Boolean) tableModel.getValueAt(modelRow, 0)).equals(true)) {
                selectedindices.add(modelRow);
            }

        }

        return selectedindices;
    }

    /**
     * Returns a JTextArea containing error messages that occurred while creating/editing users
     * 
     * @param users
     * @return
     */
    private JTextArea getErrorsResult(List<UserBean> users, boolean isEdit) {
        // Groups failures by status into sections: same-ID errors, missing fields, invalid fields
        // and database errors. Each section is added only if it has an entry, so the returned area
        // has empty text when nothing failed, which is what the save action checks. The
        // same-sub-ID status is reported only for creates; status values 10 and 9 go to the
        // same-ID and invalid-field sections.
        String newline = System.getProperty("line.separator");

        JTextArea editTextArea = new JTextArea();
        boolean sameIDErrorExist = false;
        boolean missingFieldsExist = false;
        boolean invalidFieldsExist = false;
        boolean dbErrorExist = false;

        StringBuffer missingStr = new StringBuffer();
        missingStr.append("Missing fields : \n");

        StringBuffer invalidStr = new StringBuffer();
        invalidStr.append("Invalid fields : \n");

        StringBuffer dbErrorStr = new StringBuffer();

        String str = "";

        if (isEdit) {
            str = "replacing";
        } else {
            str = "creating";
        }
        dbErrorStr.append("DB Error occurred while editing. Check log for more details: \n");
        StringBuffer createError = new StringBuffer();
        for (UserBean user : users) {

            if (!isEdit && user.getStatus() == UserBean.STATUS_SAME_SUBID) {
                sameIDErrorExist = true;
                createError.append(user.getStatusString() + newline);
            }

            if (user.getStatus() == 10) {

                sameIDErrorExist = true;
                createError.append(user.getStatusString() + newline);
            }

            if (user.getStatus() == UserBean.STATUS_MISSING_FIELDS) {
                missingFieldsExist = true;
                String res = user.getStatusString();
                // Names the user by sub ID when set, otherwise by login ID, otherwise not at all.
                if (StringUtils.notNullOrEmpty(user.getSubID())) {
                    res += " for user " + user.getSubID();
                } else if (StringUtils.notNullOrEmpty(user.getLoginID())) {
                    res += " for user " + user.getLoginID();
                }
                missingStr.append(res + newline);
            }

            if (user.getStatus() == 9) {
                invalidFieldsExist = true;
                invalidStr.append(user.getStatusString() + " for user " + user.getSubID() + newline);
            }

            if (user.getStatus() == UserBean.STATUS_DB_ERROR) {
                dbErrorExist = true;
                dbErrorStr.append(user.getUserID() + " ");
            }
        }

        // Read-only and without a selection highlighter, so the dialog shows the text as a plain
        // message.
        editTextArea.setEditable(false);
        editTextArea.setHighlighter(null);

        if (sameIDErrorExist) {
            editTextArea.append(createError.toString());
            editTextArea.append(newline);
        }
        if (missingFieldsExist) {
            editTextArea.append(missingStr.toString());
            editTextArea.append(newline);
        }

        if (invalidFieldsExist) {
            editTextArea.append(invalidStr.toString());
            editTextArea.append(newline);
        }

        if (dbErrorExist) {
            editTextArea.append(dbErrorStr.toString());
            editTextArea.append(newline);
        }
        return editTextArea;

    }

    /**
     * Disables the button when the user's role does not allow the given service method
     */
    private void enableOrDisableButton(JButton button, String methodName, Class<?>... args) {

        // Can only disable a button when its service method is not allowed for the role; it never
        // re-enables one. Reflection failures are logged and leave the button as it was.
        try {

            Method method = IUserManagementService.class.getMethod(methodName, args);

            if (!AdminOperationsRoleBasedRestrictor.getInstance().operationAllowed(method)) {

                button.setEnabled(false);
            }
        }

        catch (Exception e) {
            Log.error(CLASS_NAME, "enableOrDisableButton", "Error occurred while trying to check if operation " + methodName
                    + " is allowed for user role" + e.getMessage());
        }

    }

    /**
     * hides the password fields
     */
    private void hidePasswordFields() {

        // Clears the typed passwords before hiding the fields, so they are not shown again the
        // next time the row opens.
        newTextField.setText("");
        newTextFieldcpwd.setText("");
        passwordLabel.setVisible(false);
        newTextField.setVisible(false);
        confirmlabel.setVisible(false);
        newTextFieldcpwd.setVisible(false);
        updateButton.setVisible(false);
        cancelChangePwdButton.setVisible(false);

    }

    /**
     * uploads a file to the temp location of AppServer
     * 
     * @param sourcefile
     * @return
     */
    private static String uploadToTemp(File sourcefile) {

        // 1. Get AppServer File System Access
        IWebFileSystemService webFileSystemService = null;
        // The admin service object is cast to the web file-system interface, here and in
        // uploadUsers, to reach the upload support.
        try {
            webFileSystemService = (IWebFileSystemService) AdminServiceFactory.getInstance().getAdminService();
        } catch (Exception e) {
            Log.error(UserManagementConfigPage.class.getName(), "uploadLicense", "Not able to get AppServer File System Access:"
                    + e.getMessage(), e);
        }

        // 2. Upload File by File Uploader
        FileUploader uploader = FileUploader.getInstance(webFileSystemService);
        String uploadedPath = null;

        try {
            uploadedPath = uploader.uploadToTemp(sourcefile);
        } catch (IOException e) {
            Log.error(UserManagementConfigPage.class.getName(), "uploadLicense", "Error While creating uploader on App Server File System."
                    + e.getMessage(), e);
        }
        // Returns null when the upload fails; the null path is then passed on to the service call
        // that follows.
        return uploadedPath;
    }

    /**
     * Loads the selected license file to the AppServer Apply license to the user selected
     * 
     * @param sourceFileName
     * @param users
     */
    private static void uploadLicense(String sourceFileName, List<UserBean> users) {

        // Static, so it uses its own service lookup instead of the page's field. Only the exact
        // result "success" counts as accepted; any other string shows the invalid-licence dialog.
        // On success the status bar lists the user IDs in List.toString form, for example "[u1,
        // u2]".
        File sourcefile = new File(sourceFileName);

        IUserManagementService userMangeMentService = null;
        // 1. Upload the license file to the AppServer temp location
        String uploadedPath = uploadToTemp(sourcefile);

        try {
            // 2. Get User Management Service
            userMangeMentService = (IUserManagementService) AdminServiceFactory.getInstance().getAdminService();
        } catch (Exception e) {
            Log.error(UserManagementConfigPage.class.getName(), "uploadLicense", "Error while retrieving User Management Service."
                    + e.getMessage(), e);
        }

        try {

            // 3. Apply Uploaded License
            WireResult wireResult = userMangeMentService.uploadLicense(users, uploadedPath);
            String result = (String) wireResult.getResultData();

            if (result.equals("success")) {
                List<String> userIds = new ArrayList<>();
                for (UserBean bean : users) {
                    userIds.add(bean.getUserID());
                }
                ConfigStatusBar.getInstance().updateStatus("Uploaded licence for users " + userIds);
            }

            else {
                JOptionPane.showMessageDialog(null, "Failed to upload - Not a valid License", "Licence Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        } catch (AdminOperationNotAllowedException ex) {
            JOptionPane.showMessageDialog(null, "Not Authorized to Exceute this Operation", "Error", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            Log.error(UserManagementConfigPage.class.getName(), "uploadLicense", "Error while uploading License:" + e.getMessage(), e);
        }

    }

    /**
     * Uploads the users from the csv file by copying it to the AppServer System location Users are stored in the DB and then
     * displayed in the table View
     * 
     * @param sourceFile
     */
    private void uploadUsers(String sourceFile) {

        // Uploads the CSV to the server's temp area, has the service parse it into user beans,
        // appends them to the table, then saves them all as new users. Created or replaced beans
        // become existing rows; beans with any other status stay as new rows with flag false, to
        // be corrected and saved again. A failed service lookup ends the method, while a failed
        // upload only logs and goes on with a null path.
        File sourcefile = new File(sourceFile);

        // 1. Get AppServer File System Access
        IWebFileSystemService webFileSystemService = null;
        try {
            webFileSystemService = (IWebFileSystemService) AdminServiceFactory.getInstance().getAdminService();
        } catch (Exception e) {
            Log.error(UserManagementConfigPage.class.getName(), "uploadUsers", "Not able to get AppServer File System Access:"
                    + e.getMessage(), e);
        }

        // 2. Upload CSVFile
        FileUploader uploader = FileUploader.getInstance(webFileSystemService);
        String uploadedPath = null;

        try {
            uploadedPath = uploader.uploadToTemp(sourcefile);
        } catch (IOException e) {
            Log.error(UserManagementConfigPage.class.getName(), "uploadUsers", "Error While creating uploader on App Server File System."
                    + e.getMessage(), e);
        }

        // 3. Process Uploaded File
        IUserManagementService userMgmtService = null;
        try {
            userMgmtService = (IUserManagementService) AdminServiceFactory.getInstance().getAdminService();
        } catch (Exception e1) {
            Log.error(getClass().getName(), "uploadUsers", "Error occurred while retrieving IUserManagementService ", e1);
            return;
        }

        try {
            // Set before processing so the config save caused by the following save call moves the
            // tree.
            this.userSavedFromPage = true;
            WireResult wireResult = userMgmtService.processCSVFile(uploadedPath);

            List<UserBean> userInfoList = (List<UserBean>) wireResult.getResultData();
            userBeanList.addAll(userInfoList);
            // Redraws before the save so the imported rows are visible even if saving fails.
            tableModel.fireTableDataChanged();

            // once imported we are saving the user into the DB

            WireResult wireResult1 = userMgmtService.save(userInfoList);
            userInfoList = (List<UserBean>) wireResult1.getResultData();
            String replaceMssage = new String();
            String createMessage = new String();

            if (!userInfoList.isEmpty()) {

                for (UserBean bean : userInfoList) {
                    if (bean.getStatus() == UserBean.STATUS_CREATED || bean.getStatus() == UserBean.STATUS_REPLACED) {
                        UserBean usr = getUser(bean);
                        if (null != usr) {
                            usr.setFlag(true);
                        }
                    }

                    if (bean.getStatus() == UserBean.STATUS_CREATED) {
                        createMessage += bean.getUserID() + ", ";
                    } else if (bean.getStatus() == UserBean.STATUS_REPLACED) {
                        replaceMssage += bean.getUserID() + ", ";
                    }
                }
                // The replace and create messages are posted one after the other, each trimmed of
                // its trailing comma like the other status messages.
                if (StringUtils.notNullOrEmpty(replaceMssage)) {
                    replaceMssage = replaceMssage.substring(0, replaceMssage.lastIndexOf(",", replaceMssage.length()));
                    replaceMssage += " replaced successfully.";
                    ConfigStatusBar.getInstance().updateStatus(replaceMssage);
                }
                if (StringUtils.notNullOrEmpty(createMessage)) {
                    createMessage = createMessage.substring(0, createMessage.lastIndexOf(",", createMessage.length()));
                    createMessage += " created successfully.";
                    ConfigStatusBar.getInstance().updateStatus(createMessage);
                }

            }
        } catch (AdminOperationNotAllowedException ex) {
            JOptionPane.showMessageDialog(null, "Not Authorized to Exceute this Operation", "Error", JOptionPane.ERROR_MESSAGE);
        } catch (Throwable e) {
            Log.error(UserManagementConfigPage.class.getName(), "uploadUsers", "Error while uploading Users. Invalid csv file : ", e);
            JOptionPane.showMessageDialog(null, "Invalid csv file. Please check log for more details", "Error", JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * 
     * the users are filtered based on roles. Super admins cannot be seen by admin. Only super admins can see Super admins
     * 
     */
    private List<UserBean> filterUsersAndSetExistingUserFlag(List<UserBean> userBeanList) {

        // A super admin sees everyone. Anyone else never sees users holding the role "SUPER
        // ADMIN", and a user without the "ADMIN" role also does not see users holding "ADMIN".
        // Every row that survives is flagged as existing.
        List<String> userRoles = ConfigHelper.getUserRoles();
        // if not super admin filter users
        if (!ConfigHelper.isSuperAdmin()) {
            // removeSuperAdmins removes from the list it is given, so the service's result list
            // itself is changed; removeAdmins is given a copy.
            userBeanList = removeSuperAdmins(userBeanList);

            if (userRoles == null || !userRoles.contains("ADMIN")) {

                userBeanList = removeAdmins(new ArrayList<>(userBeanList));
            }

        }
        // set the existing flag.

        for (UserBean allusers : userBeanList) {

            allusers.setFlag(true);

        }
        return userBeanList;
    }

    /**
     * removes super admins
     * 
     * @param userBeanList
     * @return
     */
    private List<UserBean> removeSuperAdmins(List<UserBean> userBeanList) {
        // Collects matches first and then calls removeAll, because removing while iterating the
        // same list would throw ConcurrentModificationException. Users with a null roles array are
        // kept.
        List<UserBean> admins = new ArrayList<>();
        String[] roles = null;

        for (UserBean user : userBeanList) {

            roles = user.getRoles();
            if (roles != null && Arrays.asList(roles).contains("SUPER ADMIN")) {
                admins.add(user);
            }
        }
        userBeanList.removeAll(admins);
        return userBeanList;
    }

    /**
     * removes admins
     * 
     * @param userBeanList
     * @return
     */
    private List<UserBean> removeAdmins(List<UserBean> userBeanList) {
        // Same collect-then-removeAll pattern as removeSuperAdmins, matching the "ADMIN" role name
        // exactly.
        List<UserBean> admins = new ArrayList<>();
        String[] roles = null;

        for (UserBean user : userBeanList) {

            roles = user.getRoles();
            if (roles != null && Arrays.asList(roles).contains("ADMIN")) {
                admins.add(user);
            }
        }
        userBeanList.removeAll(admins);
        return userBeanList;

    }

    /**
     * Builds the role names offered in the Roles editor from RolesManager's list, removing the
     * default super admin role for non-super-admins and the default admin role for users without
     * "ADMIN". Only allroles feeds the result; the removal from userRoles below does not change
     * what is returned.
     */
    private String[] getValidRoles() {
        List<Role> allroles = RolesManager.getInstance().getRoles();
        List<String> userRoles = ConfigHelper.getUserRoles();

        // if login user is not super admin , super admin is removed from list
        if (!ConfigHelper.isSuperAdmin()) {
            allroles.remove(RolesManager.DefaultRoles.SUPER_ADMIN_ROLE);
            // if login user is not admin, admin is removed from list
            if (userRoles == null || !userRoles.contains("ADMIN")) {
                allroles.remove(RolesManager.DefaultRoles.ADMIN_ROLE);
            }
        }
        // if login user is not super admin remove super admin role from his list
        if (!ConfigHelper.isSuperAdmin()) {
            userRoles.remove(RolesManager.DefaultRoles.SUPER_ADMIN_ROLE);
        }

        List<String> roles = new ArrayList<>();
        for (Role role : allroles) {
            roles.add(role.getName());
        }
        return roles.toArray(new String[0]);

    }

    /**
     * row is a model row. The columns come from getColumnIndex, which gives model indices in both
     * pro and normal mode.
     */
    private boolean passwordsMatch(int row) {
        int pwdCol = getColumnIndex(UserManagementColumns.Password);
        int newPwdCol = getColumnIndex(UserManagementColumns.ConfirmPassword);
        return tableModel.valuesMatch(row, pwdCol, newPwdCol);
    }

    /**
     * Throws AdminOperationNotAllowedException when the role may not call the named service
     * method. A missing method makes getMethod throw NoSuchMethodException, which the actions
     * catch with their generic Exception handler, so the action then goes ahead.
     */
    private void authorizeOperation(String methodName, Class<?>... args) throws Exception {

        Method method = IUserManagementService.class.getMethod(methodName, args);

        if (!AdminOperationsRoleBasedRestrictor.getInstance().operationAllowed(method)) {

            throw new AdminOperationNotAllowedException();
        }
    }

    /**
     * Returns false when the method cannot be found, so the ConnectBS column stays read-only in
     * that case.
     */
    private boolean validToConnnectToBS(String methodName, Class<?>... args) {
        Method method = null;
        try {
            method = IUserManagementService.class.getMethod(methodName, args);
        } catch (Exception e) {
            Log.error(this.getClass().getName(), "validToConnnectToBS", "Exception occured while checking connect to BS status, reason : "
                    + e.getMessage());
            return false;
        }
        return AdminOperationsRoleBasedRestrictor.getInstance().operationAllowed(method);
    }

    /**
     * Returns the outer panel built in layoutComponents; the page must have been constructed
     * first, or this returns null.
     */
    @Override
    public JComponent getComponent() {

        return panel;
    }

    @Override
    public String getPageName() {
        return PAGE_NAME;
    }

    /**
     * True only when ConfigManagerProcess reports algo mode and the connection's user profile is
     * in pro mode. The check is repeated on every call rather than cached.
     */
    private boolean isAldavioProUser() {

        if (ConfigManagerProcess.isAlgo()) {
            return ZConnection.getInstance().getUserProfile().isProMode();
        }
        return false;
    }

    /**
     * In pro mode some columns are hidden and absent from the column model, so the enum ordinal is
     * used as the model index. Otherwise the index comes from the column model; with every column
     * present and reordering disabled, that view index equals the model index.
     */
    private int getColumnIndex(UserManagementColumns column) {
        if (isAldavioProUser()) {
            return column.ordinal();
        }

        return table.getColumnModel().getColumnIndex(column.getName());
    }

    /**
     * In pro mode the ConnectBS, CompID, UserAuth and password columns are hidden, so a new row
     * gets fixed values for them: basket-server client on, a fixed company ID, user level "1", and
     * both password fields set from a Base64 constant decoded at runtime. That way the save
     * action's password check passes.
     */
    private void setMissingFields(UserBean bean) {
        if (!isAldavioProUser()) {
            return;
        }

        String defPassword = "cGFzc3dvcmQ=";

        bean.setBasketServerClient(true);
        bean.setCompID("EXAMPLECO");
        bean.setPassword(Base64.decodeString(defPassword));
        bean.setConfirmPassword(Base64.decodeString(defPassword));
        bean.setUsrLevel("1");
    }

    private void hideColumnsForProUsers() {
        if (!isAldavioProUser()) {
            return;
        }

        // Collects model indices through enum ordinals; a Set avoids duplicates, and
        // ArrayUtils.toPrimitive turns the boxed Integer array into the int[] that
        // TableColumnChooser.hideColumns takes.
        Set<Integer> indexes = new HashSet<>();

        indexes.add(UserManagementColumns.ConnectBS.ordinal());
        indexes.add(UserManagementColumns.UserAuth.ordinal());
        indexes.add(UserManagementColumns.CompID.ordinal());
        indexes.add(UserManagementColumns.Password.ordinal());
        indexes.add(UserManagementColumns.ConfirmPassword.ordinal());
        indexes.add(UserManagementColumns.DaysRemaining.ordinal());
        indexes.add(UserManagementColumns.LicenseIPs.ordinal());

        TableColumnChooser.hideColumns(table, ArrayUtils.toPrimitive(indexes.toArray(new Integer[0])));
    }

}
