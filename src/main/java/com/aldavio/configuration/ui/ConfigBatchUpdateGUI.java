/*
 * Presents a modal dialog in which the user edits one set of child values and applies them to many
 * configs at once. Construction builds a common config from the given set, where children whose
 * values differ across configs are cleared to null, wraps a copy of it in a
 * ConfigDescriptionEditor, lays out the panel and attaches listeners. showInDialog must be called
 * afterwards, because the dialog is only created there. On Confirm the listener runs permission
 * checks, field validation, a change check and a confirmation prompt, writes each selected child
 * value into the configs the session user may modify, and hands the whole set to a
 * SaveConfigsSwingWorker behind a blocking dialog.
 */
package com.aldavio.configuration.ui;

import com.indigo.neuron.gui.multimonitor.MultiMonitorUtilities;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.event.ConfigEvent;
import com.aldavio.configuration.ui.editor.ConfigDescriptionEditor;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.configuration.util.SaveConfigsSwingWorker;
import com.aldavio.library.ui.BlockingDialog;
import com.aldavio.library.ui.UIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.ObjectUtils;

public class ConfigBatchUpdateGUI
{
   /**
    * Serves as the dialog title, as the id given to the common config, and as the title passed to
    * the permission prompt and the blocking dialog.
    */
   private static final String BATCH_UPDATE_TITLE = "Batch Update";

   private ConfigDescriptionEditor configDescriptionEditor;
   /**
    * The configs being batch-updated; updateChildValueInAllConfigs writes into their children in
    * place before they are saved.
    */
   private Set<Config> configs;
   private ConfigDescription configDesc;
   private Component parentComponent;
   private JPanel mainPanel;
   private JDialog batchUpdateDialog;
   private JButton confirmButton;
   private JButton cancelButton;

   private JCheckBox selectAll;
   /**
    * Snapshot of the shared values, built once in init; shouldUpdateConfigs compares the edited
    * values against it, which only works because the editor is given a copy rather than this
    * object.
    */
   private Config commonConfig;
   /**
    * Keys of the editors the user ticked for update; reassigned by
    * validateAndConfirmChildConfigUpdates at the start of every Confirm and read by the later
    * steps of that same Confirm, so those steps must run after it.
    */
   private Set<String> batchUpdateEditorList;

   private ActionListener confirmListener = getConfirmButtonListener();
   private ActionListener cancelListener = new ActionListener()
   {
      @Override
      public void actionPerformed(ActionEvent e)
      {
         // Runs before close because close sets configDescriptionEditor to null.
         ConfigEventController.getInstance().clearValidationError(configDescriptionEditor.getConfig(), true);
         ConfigBatchUpdateGUI.this.close();
      }
   };
   private ActionListener selectAllListener = new ActionListener()
   {
      @Override
      public void actionPerformed(ActionEvent e)
      {
         // Rebuilds the common config from the current values of configs on each toggle, so the
         // editor receives a fresh object rather than commonConfig itself.
         configDescriptionEditor.selectAll(selectAll.isSelected(), getCommonConfig(configs));
      }
   };

   private WindowListener windowAdapter = new WindowAdapter()
   {

      @Override
      public void windowClosing(WindowEvent e)
      {
         // close removes windowAdapter a second time; removing a listener that is no longer
         // registered has no effect in AWT.
         batchUpdateDialog.removeWindowListener(this);
         ConfigBatchUpdateGUI.this.close();
      }
   };

   /**
    * The set must hold at least one config, since getCommonConfig takes iterator().next(). init
    * must precede setUpGUI because the editor component is placed in mainPanel, and setUpGUI must
    * precede setUpActions because it creates the buttons the listeners attach to.
    */
   public ConfigBatchUpdateGUI(Set<Config> configs, ConfigDescription configDescription, Component parent)
   {
      this.configs = configs;
      this.configDesc = configDescription;
      parentComponent = parent;
      init();
      setUpGUI();
      setUpActions();
   }

   private void init()
   {
      commonConfig = getCommonConfig(configs);
      // The editor works on a copy so that user edits never alter commonConfig, which stays the
      // baseline for change detection.
      configDescriptionEditor = new ConfigDescriptionEditor(configDesc, commonConfig.copy(), true, false);
   }

   private void setUpGUI()
   {
      selectAll = new JCheckBox();
      JLabel selectAllLabel = new JLabel("Select All");
      cancelButton = new JButton("Cancel");
      confirmButton = new JButton("Confirm");

      JPanel topPanel = new JPanel();
      topPanel.setLayout(new SpringLayout());
      topPanel.add(selectAll);
      topPanel.add(selectAllLabel);
      topPanel.setBorder(BorderFactory.createTitledBorder(""));
      ConfigUIUtil.makeCompactGrid(topPanel, 1, 2, 3, 3, 35, 10);//rows, cols, initX, initY, xPad, yPad

      JPanel bottomPanel = new JPanel();
      bottomPanel.setLayout(new FlowLayout());
      bottomPanel.add(confirmButton);
      bottomPanel.add(cancelButton);

      mainPanel = new JPanel(new BorderLayout());
      mainPanel.add(topPanel, BorderLayout.NORTH);
      mainPanel.add(configDescriptionEditor.getEditorComponent(), BorderLayout.CENTER);
      mainPanel.add(bottomPanel, BorderLayout.SOUTH);
   }

   /**
    * Expects showInDialog to have run and close not to have run yet, because batchUpdateDialog and
    * configDescriptionEditor are dereferenced and then set to null; disposing the dialog also ends
    * its modal loop.
    */
   protected void close()
   {
      confirmButton.removeActionListener(confirmListener);
      cancelButton.removeActionListener(cancelListener);
      selectAll.removeActionListener(selectAllListener);
      configDescriptionEditor.close();
      configDescriptionEditor = null;
      batchUpdateDialog.setVisible(false);
      batchUpdateDialog.removeWindowListener(windowAdapter);
      batchUpdateDialog.dispose();
      batchUpdateDialog = null;
   }

   private void setUpActions()
   {
      confirmButton.addActionListener(confirmListener);
      cancelButton.addActionListener(cancelListener);
      selectAll.addActionListener(selectAllListener);
   }

   /**
    * Creates a new dialog on each call; because it is modal, setVisible(true) blocks the caller
    * until close hides it.
    */
   public void showInDialog()
   {
      batchUpdateDialog = new JDialog();
      batchUpdateDialog.setTitle(BATCH_UPDATE_TITLE);
      batchUpdateDialog.setModal(true);
      batchUpdateDialog.setLayout(new BorderLayout());
      batchUpdateDialog.add(mainPanel, BorderLayout.CENTER);
      // With DO_NOTHING_ON_CLOSE the window close button only acts through windowAdapter, which
      // routes it to close so listeners and the editor are released.
      batchUpdateDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      batchUpdateDialog.setSize(700, 550);//this is default size
      batchUpdateDialog.setLocationRelativeTo(parentComponent);
      if (parentComponent instanceof Frame)
      {
         batchUpdateDialog.setIconImage(((Frame) parentComponent).getIconImage());
      }
      batchUpdateDialog.addWindowListener(windowAdapter);
      MultiMonitorUtilities.centerComponent(batchUpdateDialog);
      batchUpdateDialog.setVisible(true);
   }

   /**
    * Builds a copy of the first passed in config in which every child value
    * that is not shared by all configs is cleared to null.
    * @return the common config
    */
   @SuppressWarnings("unchecked")
   private Config getCommonConfig(Set<Config> configs)
   {
      Config config = null;
      config = configs.iterator().next().copy();
      //Set id of a common config
      config.setId(BATCH_UPDATE_TITLE);
      // Children are compared by position. With three configs whose child 0 holds "a", "a", "a"
      // and child 1 holds 1, 2, 1, child 0 keeps "a", while child 1 becomes null because the
      // second config's 2 differs from the copied 1.
      for (int i = 0; i < config.getChildCount(); i++)
      {
         boolean hasCommonChildValue = compareConfigChild(configs, config.getChild(i).getValue(), i);
         if (!hasCommonChildValue)
         {
            config.getChild(i).setValue(null);
         }
      }
      return config;
   }

   /**
    * Will return true if every config that has a child at the given index holds the given value there
    *
    * @param configs
    * @param childValue
    * @param childIndex
    * @return
    */
   @SuppressWarnings("unchecked")

   private boolean compareConfigChild(Set<Config> configs, Object childValue, int childIndex)
   {
      // The first config is compared with its own copy, which always matches; configs with fewer
      // children, or a null child at this index, are ignored, and an empty set yields true.
      for (Config config : configs)
      {
         if (childIndex < config.getChildCount())
         {
            Config childConfig = config.getChild(childIndex);
            if (childConfig != null)
            {
               Object value = childConfig.getValue();
               if (!ObjectUtils.equals(value, childValue))
               {
                  return false;
               }
            }
         }
      }
      return true;
   }

   /**
    * Key-based variant used for selected editors: a config lacking the keyed child is skipped, and
    * only a differing value, compared with null-safe equality, gives false.
    */
   private boolean compareConfigChild(Set<Config> configs, Object childValue, String childKey)
   {
      for (Config config : configs)
      {
         Config childConfig = config.getChild(childKey);
         if (childConfig == null)
         {
            continue;
         }
         Object value = childConfig.getValue();
         if (!ObjectUtils.equals(value, childValue))
         {
            return false;
         }
      }
      return true;
   }

   /**
    * Returns true if any selected child's edited value differs from the snapshot, or, when it
    * matches, if some config holds a different value under that key. Example: configs hold 1 and
    * 2, so the snapshot is null; if the user leaves it null, the first test passes but the second
    * finds 1, so the update proceeds and sets both to null. Each selected key must exist in both
    * the edited and common config.
    */
   private boolean shouldUpdateConfigs()
   {
      Config config = configDescriptionEditor.getConfig();
      if (batchUpdateEditorList != null && !batchUpdateEditorList.isEmpty())
      {
         for (String cdKey : batchUpdateEditorList)
         {
            Config child1 = config.getChild(cdKey);
            Config child2 = commonConfig.getChild(cdKey);

            Object child1Value = child1.getValue();
            Object child2Value = child2.getValue();
            if (!ObjectUtils.equals(child1Value,child2Value))
            {
               return true;
            }
            if (!compareConfigChild(configs, child1Value, cdKey))
            {
               return true;
            }
         }
      }
      else
      {
         return false;
      }
      return false;
   }

   /**
    * Uses the keys collected by validateAndConfirmChildConfigUpdates during the same Confirm and
    * pushes each edited value to every config.
    */
   private void updateConfigs()
   {
      Config config = configDescriptionEditor.getConfig();
      for (String cdKey : batchUpdateEditorList)
      {
         Config child1 = config.getChild(cdKey);
         updateChildValueInAllConfigs(child1.getValue(), cdKey);
      }
   }

   /**
    * The same value object is written into every permitted config; configs rejected by the checks
    * below keep their old value without notice, yet saveConfigs still receives the whole set.
    */
   private void updateChildValueInAllConfigs(Object value, String childKey)
   {
      for (Config config : configs)
      {
         Config childConfig = config.getChild(childKey);
         // Children the session user may not modify are skipped.
         if (childConfig != null && !ConfigPermissionManager.hasPermission(childConfig, Permissions.PERMISSION.NO_ACCESS, false)
               && (childConfig.getPermissions(ConfigManagerStartup.getInstance().getSessionUser()).contains(Permissions.PERMISSION.MODIFY)
                     || childConfig.getPermissions(ConfigManagerStartup.getInstance().getSessionUser()).contains(Permissions.PERMISSION.ALL_ACCESS)))
         {
            childConfig.setValue(value);
         }
      }
   }

   private void saveConfigs(final Set<Config> configs)
   {
      // Closing first disposes the batch dialog and releases the editor; mainPanel itself is still
      // used afterwards as the parent for the blocking dialog and worker.
      close();
      final BlockingDialog blockingdialog = BlockingDialog.createBlockingDialog(mainPanel, "Please Wait, Batch Update in Progress ...", BATCH_UPDATE_TITLE);
      blockingdialog.setCancellable(false);
      SaveConfigsSwingWorker worker = new SaveConfigsSwingWorker(configs, configDesc, blockingdialog, mainPanel);
      worker.start();

      // The blocking dialog is made visible later on the event thread, after the worker has been
      // started.
      SwingUtilities.invokeLater(new Runnable()
      {
         @Override
         public void run()
         {
            if (blockingdialog != null)
            {
               blockingdialog.setVisible(true);
            }
         }
      });

   }

   /**
    * Validates only the selected children, each against the description found by its key; results
    * are recorded in ConfigEventController, which the confirm listener queries right after this
    * call.
    */
   private void validateConfigFields()
   {
      Config con = configDescriptionEditor.getConfig();
      for (String key : batchUpdateEditorList)
      {
         Config child = con.getChild(key);
         ConfigDescription childDesc = configDesc.getChild(child.getKey());
         ConfigEventController.getInstance().validateSaveConfig(child, childDesc);
      }
   }

   /**
    * Will validate if child config are fulfilling criteria for saving of that config.
    * Will pop up a dialog if any permission or other error occurs
    * @return
    */
   private boolean validateAndConfirmChildConfigUpdates()
   {
      // A null list is treated as an empty selection; the permission check is skipped and success reported.
      batchUpdateEditorList = configDescriptionEditor.getBatchUpdateEditorList(); //List of editors which are selected for update
      if (batchUpdateEditorList == null)
      {
         batchUpdateEditorList = new HashSet<String>();
         return true;
      }
      // invalidChilds collects one message per unpermitted config and key; validChilds collects
      // configs where at least one selected child is modifiable, so a config can appear in both.
      // Configs lacking the key are left out of both.
      Set<String> invalidChilds = new HashSet<String>();
      Set<Config> validChilds = new HashSet<Config>();

      for (String childKey : batchUpdateEditorList)
      {
         for (Config config : configs)
         {
            Config childConfig = config.getChild(childKey);
            if (childConfig != null)
            {
               if (!(childConfig.getPermissions(ConfigManagerStartup.getInstance().getSessionUser()).contains(Permissions.PERMISSION.MODIFY))
                     && !(childConfig.getPermissions(ConfigManagerStartup.getInstance().getSessionUser()).contains(Permissions.PERMISSION.ALL_ACCESS)))
               {
                  invalidChilds.add(childConfig.getKey() + " : is not permissioned to be modified on " + config.getId()
                  );
               }
               else
               {
                  validChilds.add(config);
               }
            }
         }
      }
      if (!invalidChilds.isEmpty())
      {
         // Declining aborts the Confirm and leaves the dialog open; accepting continues, and
         // updateChildValueInAllConfigs later skips the children that lack permission. A non-empty
         // selection with no permission problems reaches true without any prompt.
         boolean userConfirmation = ConfigHelper.userConfirmsAction(validChilds, invalidChilds, ConfigNodeUtil.getDisplayName(configDesc), BATCH_UPDATE_TITLE, mainPanel);
         if (!userConfirmation)
         {
            return false;
         }
      }
      return true;
   }

   /**
    * Lists one line per selected key with its display name and edited value, then asks the user to
    * confirm for all configs in the set.
    */
   private boolean confirmChanges()
   {
      Set<String> childChanges = new HashSet<String>();
      Config config = configDescriptionEditor.getConfig();
      for (String cdKey : batchUpdateEditorList)
      {
         Config child = config.getChild(cdKey);
         ConfigDescription childCd = configDesc.getChild(cdKey);
         childChanges.add("Key : " + ConfigNodeUtil.getDisplayName(childCd) + ", Value : " + child.getValue());
      }
      return userConfirmsAction(configs, childChanges, ConfigNodeUtil.getDisplayName(configDesc), "BatchUpdate", mainPanel);
   }

   /**
    * Builds a prompt listing the configs, numbered from 1, and the pending changes; each part is
    * added only when its set is non-empty. Returns true only for YES, so closing the prompt counts
    * as no.
    */
   private static boolean userConfirmsAction(Set<Config> configs, Set<String> childChanges, String configType, String action, Component parent)
   {
      // Drops the first character of the display name. With action "BatchUpdate", lowering gives
      // "batchupdate" and the title becomes "Batchupdate <type> Configs?".
      configType = configType.substring(1);
      action = action.toLowerCase();
      String newline = System.getProperty("line.separator");
      JTextArea textArea;
      JPanel panel1 = null;
      if (configs != null && !configs.isEmpty())
      {
         JLabel label1 = new JLabel("Attempting to " + action + " " + configType + " Config(s): " + configs.size());
         textArea = new JTextArea();
         textArea.setEditable(false);
         int count = 1;
         for (Config config : configs)
         {
            textArea.append(count++ + ". ");
            textArea.append(config.getId());
            textArea.append(newline);
         }
         textArea.setCaretPosition(0);
         JScrollPane scrollPane1 = new JScrollPane(textArea);
         scrollPane1.setPreferredSize(new Dimension(400, 80));
         scrollPane1.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
         panel1 = new JPanel(new BorderLayout());
         panel1.add(label1, BorderLayout.NORTH);
         panel1.add(scrollPane1, BorderLayout.CENTER);
      }
      JPanel panel2 = null;
      if (childChanges != null && !childChanges.isEmpty())
      {
         JLabel label2 = new JLabel("Following changes will be made on the above list of Configs : " + childChanges.size());
         textArea = new JTextArea();
         textArea.setEditable(false);
         for (Object object : childChanges)
         {
            textArea.append(object.toString());
            textArea.append(newline);
         }
         textArea.setCaretPosition(0);
         JScrollPane scrollPane2 = new JScrollPane(textArea);
         scrollPane2.setPreferredSize(new Dimension(400, 80));
         scrollPane2.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

         panel2 = new JPanel(new BorderLayout());
         panel2.add(label2, BorderLayout.NORTH);
         panel2.add(scrollPane2, BorderLayout.CENTER);
      }

      JPanel panel = new JPanel(new BorderLayout());
      if (panel1 != null)
      {
         panel.add(panel1, BorderLayout.CENTER);
      }
      if (panel2 != null)
      {
         panel.add(panel2, BorderLayout.SOUTH);
      }

      String title = action.substring(0, 1).toUpperCase() + action.substring(1) + " " + configType + " Configs?";
      String message = "Are you sure you want to " + action + " these " + configType + " configs?";
      int userChoice = JOptionPane.showConfirmDialog(parent, new Object[]{panel, message}, title, JOptionPane.YES_NO_OPTION);
      if (userChoice == JOptionPane.YES_OPTION)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   private ActionListener getConfirmButtonListener()
   {
      ActionListener listener = new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            // Steps run in a fixed order: permission check, which also fills
            // batchUpdateEditorList, then field validation, the change check, confirmation,
            // in-place update and save.
            boolean validated = validateAndConfirmChildConfigUpdates();
            if (!validated)
            {
               return;
            }
            validateConfigFields();
            if (!ConfigEventController.getInstance().hasValidationErrors(configDescriptionEditor.getConfig(), true))
            {
               boolean shouldUpdateConfigs = shouldUpdateConfigs();
               if (shouldUpdateConfigs)
               {
                  boolean userChoice = confirmChanges();
                  if (userChoice)
                  {
                     updateConfigs();
                     saveConfigs(configs);
                  }
               }
               else
               {
                  // Nothing differs from the current values, so the dialog stays open for further
                  // edits.
                  JOptionPane.showMessageDialog(mainPanel, "Config(s) are not modified");
               }
            }
            else
            {
               UIUtils.showError("Validation errors found", mainPanel);
               // The event carries the common config's id, which getCommonConfig set to
               // BATCH_UPDATE_TITLE.
               ConfigEventController.getInstance().notifyConfigValidationErrors(new ConfigEvent(commonConfig.getId()));
            }
         }
      };
      return listener;
   }

}
