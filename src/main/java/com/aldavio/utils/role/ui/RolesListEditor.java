/*
 * Swing editor for an ordered list of role names that writes the list back to its configuration
 * property after each add or remove. The constructor copies its flags from a ListEditorSpec,
 * builds the panels, wires the buttons and fills listModel, which is the only store of the list
 * contents. When provider values are given, a combo offers them and each value moves between the
 * combo and the list, so the combo holds the provider values not yet listed; otherwise an
 * uppercasing text field takes free input. Removal is refused for default roles and for roles that
 * some user in the configuration still holds. initComponents must run before setupActions and
 * addListeners, because they use the buttons and input component it creates.
 */
package com.aldavio.utils.role.ui;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ui.editor.AbstractConfigEditor;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.ComboBoxEditor;
import com.aldavio.library.ui.editor.ListEditor;
import com.aldavio.library.util.StringUtils;
import com.aldavio.utils.role.Role;
import com.aldavio.utils.role.RolesManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * Extends the configuration editor base, whose setPropertyValue and configDescription carry list
 * changes back to the configuration, and listens to its own JList so the ordering buttons follow
 * the selection.
 */
public class RolesListEditor extends AbstractConfigEditor implements ListSelectionListener
{
   /**
    * Classpath resource paths read by getIcon; when one cannot be found, getButton shows the
    * button's text label instead of an image.
    */
   public static final String DEFAULT_ADD_ICON = "/images/add.gif";

   public static final String DEFAULT_REMOVE_ICON = "/images/remove.gif";

   public static final String DEFAULT_UP_ICON = "/images/navigate_up.png";

   public static final String DEFAULT_DOWN_ICON = "/images/navigate_down.png";

   public static final String TOP_ICON = "/images/navigate_up2.png";

   public static final String BOTTOM_ICON = "/images/navigate_down2.png";

   public static final String DEFAULT_CLEAR_ICON = "/images/icons/clear.gif";

   public static final String EXPORT_ICON = "/images/box_into.png";

   public static final String IMPORT_ICON = "/images/inbox_into.png";

   /**
    * getButton builds Dimension(ACTION_BUTTONS_WIDTH, ACTION_BUTTONS_LENGTH), so every action
    * button asks for 35 by 22 pixels and this value is the height.
    */
   public static final int ACTION_BUTTONS_LENGTH = 22;

   public static final int ACTION_BUTTONS_WIDTH = 35;

   /**
    * createInputTextField also sets an explicit preferred size of 40 by 20, and in layout that
    * preferred size takes precedence over the column count.
    */
   private static final int INPUT_TEXTFIELD_COLUMNS = 18;

   private static final int INPUT_TEXTFIELD_WIDTH = 40;

   private static final int INPUT_TEXTFIELD_HEIGHT = 20;

   /**
    * Preferred size of the value provider combo, set once in createValueProviderCombo.
    */
   private static final int VALUE_PROVIDER_COMBO_WIDTH = 200;

   private static final int VALUE_PROVIDER_COMBO_HEIGHT = 20;

   /**
    * Characters a role name may not contain; addItem rejects input holding either one.
    */
   public static final String ROLE_NAME_INVALID_CHAR_COMMA = ",";

   public static final String ROLE_NAME_INVALID_CHAR_PIPE = "|";

   /**
    * Holds the list contents; get, set, init and the move methods all read or change it, and the
    * JList only displays it.
    */
   private DefaultListModel listModel;

   /**
    * The four ordering buttons exist only when orderable is set, so every use of them is guarded
    * by that flag.
    */
   private JButton _topButton;
   
   private JButton _bottomButton;
   
   private JButton _upButton;

   private JButton _downButton;

   /**
    * Add, remove, export and import buttons are created only for an editable editor; import and
    * export are created even when not exportable, but are then not placed on the panel.
    */
   private JButton _addButton;

   private JButton _removeButton;

   private JButton _exportButton;

   private JButton _importButton;

   /**
    * Construction-time flags copied from the spec; nothing in this class changes them later.
    */
   private boolean selectMultiple;

   private boolean editable;
   
   private boolean isValueProviderValuesEditable;

   private boolean exportable;

   private boolean orderable;

   /**
    * Never null after the constructor; a non-empty collection switches the editor to combo input
    * for add, remove, set and clear.
    */
   private Collection<?> valueproviderValues;

   /**
    * Exactly one of the combo and the text field is created for an editable editor, chosen by
    * isValueproviderValuesAvailable; the other stays null.
    */
   private ComboBoxEditor valueProviderCombo;

   private JTextField inputTextField;

   private JList list;

   private JScrollPane scrollpane;

   /**
    * One chooser shared by export and import.
    */
   private JFileChooser _folderChooser;

   private JPanel mainPanel;
   
   /**
    * When greater than -1, addString replaces the element at this index instead of appending;
    * clearSelection puts it back to -1.
    */
   private int selectedIndex = -1;

   /**
    * Plain holder of constructor options (those of the library list editor); unset collections stay
    * null, and the constructor handles null items and null provider values.
    */
   public static class ListEditorSpec extends ListEditor.ListEditorSpec
   {
   }

   /**
    * Defaults: no items, single selection, editable, not exportable, no provider values, provider
    * values editable, orderable.
    */
   public RolesListEditor()
   {
      this(getListEditorSpec(Collections.EMPTY_LIST, false, true, Collections.EMPTY_LIST, false, Collections.EMPTY_LIST,
            true, true));
   }

   /**
    * Flags are read first because initComponents branches on them; the items go to initComponents
    * only so the combo can leave them out, and init then adds them to the model.
    */
   public RolesListEditor(ListEditorSpec specification)
   {
      selectMultiple = specification.isSelectMultiple();
      editable = specification.isEditable();
      exportable = specification.isExportable();
      // A null provider collection becomes an empty list so isValueproviderValuesAvailable can
      // call isEmpty without a null check.
      valueproviderValues = specification.getValueproviderValues() == null ? Collections.emptyList()
            : specification.getValueproviderValues();
      isValueProviderValuesEditable = specification.isValueProviderValuesEditable();
      orderable = specification.isListOrderable();

      initComponents(specification.getItems());
      setupActions();
      list.setModel(listModel);
      addListeners();

      if (specification.getItems() != null)
      {
         init(specification.getItems());
      }

      // Runs after the items are in the model, because setSelections looks each selection up by
      // its index in the model.
      if (!CollectionUtils.isEmpty(specification.getDefaultSelection()))
      {
         setSelections(specification.getDefaultSelection());
      }
   }

   /**
    * Appends each element of state without checks for duplicates or empty names; state must be a
    * Collection, so another type fails with ClassCastException and null fails in the loop.
    */
   public void init(Object state)
   {
      Collection<?> items = (Collection<?>) state;

      for (Object item : items)
      {
         listModel.addElement(item);
      }
   }

   /**
    * An editable editor empties the list and returns every provider value to the combo; a
    * read-only one keeps its items and only loses the selection.
    */
   @SuppressWarnings("unchecked")
   @Override
   public void clear()
   {
      clearSelection();

      if (editable)
      {
         listModel.clear();
      }
      else
      {
         list.getSelectionModel().clearSelection();
      }
      if (editable && isValueproviderValuesAvailable())
      {
         // restore all the values from the value provider, as they were taken out once they are added to the list
         for (Object element : valueproviderValues)
         {
            // The index check keeps a value already in the combo from being added a second time.
            if (valueProviderCombo.getEditorModel().getIndexOf(element) == -1)
            {
               valueProviderCombo.getEditorModel().addElement(element);
            }
         }
      }
   }

   /**
    * Copies the model into an array and returns a new LinkedList without nulls and without strings
    * StringUtils.nullOrEmpty reports as empty, so changes to the result leave the model alone; a
    * model of [A, "", null, B] gives [A, B].
    */
   public Object get() throws Exception
   {
      List<Object> elementsList = new LinkedList<Object>();
      Object[] elements = new Object[listModel.size()];
      listModel.copyInto(elements);

      for (Object element : elements)
      {
         if (element != null)
         {

            if (element instanceof String && !StringUtils.nullOrEmpty(element.toString()))
            {
               elementsList.add(element);
            }
            else if (!(element instanceof String))
            {
               elementsList.add(element);
            }
         }
      }
      return elementsList;
   }

   @Override
   public JComponent getEditorComponent()
   {
      return mainPanel;
   }

   /**
    * The editable field set at construction decides which controls exist; for a read-only editor
    * only the list itself is enabled or disabled here, and the ordering buttons are touched only
    * when orderable.
    */
   @Override
   public void setEditable(boolean isEditable)
   {
      if (editable)
      {
         if (isValueproviderValuesAvailable())
            valueProviderCombo.setEditable(isEditable);
         else
            inputTextField.setEditable(isEditable);

         _addButton.setEnabled(isEditable);
         _removeButton.setEnabled(isEditable);
         _importButton.setEnabled(isEditable);
         _exportButton.setEnabled(isEditable);

         if (orderable)
         {
            _upButton.setEnabled(isEditable);
            _downButton.setEnabled(isEditable);
            _topButton.setEnabled(isEditable);
            _bottomButton.setEnabled(isEditable);
         }
      }

      list.setEnabled(isEditable);
   }

   /**
    * True when the spec supplied at least one provider value.
    */
   public boolean isValueproviderValuesAvailable()
   {
      return !valueproviderValues.isEmpty();
   }

   /**
    * Before clearing, provider values still in the list go back to the combo, then each new item
    * is added and pulled out of the combo; with provider {A, B, C}, list [A] and combo [B, C],
    * set([B]) leaves list [B] and combo [C, A]. A value that is not a Collection leaves the list
    * empty.
    */
   public void set(Object value)
   {
      if (editable && isValueproviderValuesAvailable())
      {
         // provider values leaving the list go back into the combo
         for (Object element : listModel.toArray())
         {
            if (valueproviderValues.contains(element)
                  && valueProviderCombo.getEditorModel().getIndexOf(element) == -1)
               valueProviderCombo.getEditorModel().addElement(element);
         }
      }
      listModel.clear();

      if (value instanceof Collection)
      {
         Collection<?> collection = (Collection<?>) value;
         for (Object item : collection)
         {
            listModel.addElement(item);
            if (editable && isValueproviderValuesAvailable() && valueproviderValues.contains(item))
               valueProviderCombo.getEditorModel().removeElement(item);
         }
      }
   }

   /**
    * When selection changes, enable or disable the ordering buttons depending on
    * where the selected block of items lies in the list
    */
   public void valueChanged(ListSelectionEvent e)
   {
      // Intermediate events during a mouse drag are skipped; the buttons update once the selection
      // settles.
      if (e.getValueIsAdjusting())
         return;

      // All four buttons start enabled and are disabled only for a contiguous block touching an
      // end; with 5 items and [3, 4] selected, Down and Bottom go off, and an empty or broken
      // selection leaves all on.
      if (orderable)
      {
         int[] selectedIndices = list.getSelectedIndices();
         boolean enableUpButton = true, enableDownButton = true, enableTopButton = true, enableBottomButton = true;

         if (selectedIndices.length > 0 && isContinuous(selectedIndices))
         {
            // A block covering the whole list touches both ends, so this case comes first; the
            // later branches can then each assume only one end is reached.
            if (selectedIndices.length == listModel.getSize())
            {
               enableUpButton = false;
               enableTopButton = false;
               enableDownButton = false;
               enableBottomButton = false;
            }
            else if (selectedIndices[selectedIndices.length - 1] == (listModel.getSize() - 1))
            {
               enableDownButton = false;
               enableBottomButton = false;
            }
            else if (selectedIndices[0] == 0)
            {
               enableUpButton = false;
               enableTopButton = false;
            }
         }

         _upButton.setEnabled(enableUpButton);
         _downButton.setEnabled(enableDownButton);
         _topButton.setEnabled(enableTopButton);
         _bottomButton.setEnabled(enableBottomButton);
      }
   }

   /**
    * Returns the selected elements in ascending index order, which removeItems and export rely on.
    */
   public Object[] getSelectedItems()
   {
      return list.getSelectedValues();
   }

   /**
    * Layout: the edit bar goes north when editable, the ordering buttons east when orderable, and
    * the scrolled list fills the center.
    */
   protected void initComponents(Collection<?> items)
   {
      listModel = createListModel();

      mainPanel = new JPanel(new BorderLayout());

      if (editable)
      {
         mainPanel.add(createEditPanel(items), BorderLayout.NORTH);
      }

      scrollpane = new JScrollPane();
      list = createList();
      scrollpane.setViewportView(list);
      scrollpane.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));

      _folderChooser = new JFileChooser();

      if (orderable)
      {
         mainPanel.add(createOrderPanel(), BorderLayout.EAST);
      }
      mainPanel.add(scrollpane, BorderLayout.CENTER);
   }

   /**
    * Factory methods subclasses may override; the model must be a DefaultListModel because the
    * rest of the class calls its add, remove and set methods.
    */
   protected DefaultListModel createListModel()
   {
      return new DefaultListModel();
   }

   protected JList createList()
   {
      JList list = new JList();
      // selectMultiple picks between several separate ranges and a single item, and registering
      // this editor makes valueChanged run on every selection change.
      list.setSelectionMode(selectMultiple ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
            : ListSelectionModel.SINGLE_SELECTION);
      list.addListSelectionListener(this);
      return list;
   }

   /**
    * The document filter turns all typed and pasted text to upper case, so role names entered here
    * are stored upper case.
    */
   protected void createInputTextField()
   {
      inputTextField = new JTextField(INPUT_TEXTFIELD_COLUMNS);
      inputTextField.setBorder(null);
      inputTextField.setPreferredSize(new Dimension(INPUT_TEXTFIELD_WIDTH, INPUT_TEXTFIELD_HEIGHT));

      DocumentFilter filter = new UppercaseDocumentFilter();
      ((AbstractDocument) inputTextField.getDocument()).setDocumentFilter(filter);
   }

   /**
    * CollectionUtils.subtract returns a new collection without the listed items, so with provider
    * [A, B, C] and items [B] the combo starts with [A, C].
    */
   protected void createValueProviderCombo(Collection<?> items)
   {
      Collection<?> comboItems = valueproviderValues;
      if (items != null && !items.isEmpty())
      {
         // items already in the list are left out of the value provider values
         comboItems = CollectionUtils.subtract(valueproviderValues, items);
      }

      valueProviderCombo = new ComboBoxEditor((Collection<Object>) comboItems, isValueProviderValuesEditable,
            false, true);
      Dimension d = new Dimension(VALUE_PROVIDER_COMBO_WIDTH, VALUE_PROVIDER_COMBO_HEIGHT);
      valueProviderCombo.getEditorComponent().setPreferredSize(d);

      // keep the combo enabled only while it has items to offer
      valueProviderCombo.getEditorModel().addListDataListener(new ListDataListener()
      {
         @Override
         public void intervalAdded(ListDataEvent listDataEvent)
         {
            updateValueProviderCombo();
         }

         @Override
         public void intervalRemoved(ListDataEvent listDataEvent)
         {
            updateValueProviderCombo();
         }

         @Override
         public void contentsChanged(ListDataEvent listDataEvent)
         {
            updateValueProviderCombo();
         }
      });

      // The listener sees only later changes, so the starting state is checked here once; an empty
      // combo starts disabled.
      if (valueProviderCombo.getEditorModel().getSize() == 0)
      {
         valueProviderCombo.getEditorComponent().setEnabled(false);
      }
   }

   /**
    * Each create method stores its button in a field through getButton; they are protected so
    * subclasses can supply other buttons.
    */
   protected void createAddButton()
   {
      _addButton = getButton(DEFAULT_ADD_ICON, "Add", "Add the item specified in the textfield to the list");
   }

   protected void createRemoveButton()
   {
      _removeButton = getButton(DEFAULT_REMOVE_ICON, "Remove", "Remove the currently selected item from the list");
   }

   protected void createExportButton()
   {
      _exportButton = getButton(EXPORT_ICON, "Export", "Export list items");
   }

   protected void createImportButton()
   {
      _importButton = getButton(IMPORT_ICON, "Import", "Import list items");
   }

   protected void createTopButton()
   {
      _topButton = getButton(TOP_ICON, "Top", "Move the currently selected item from the list to the top");
   }
   
   protected void createBottomButton()
   {
      _bottomButton = getButton(BOTTOM_ICON, "Bottom", "Move the currently selected item from the list to the bottom");
   }

   protected void createUpButton()
   {
      _upButton = getButton(DEFAULT_UP_ICON, "Up", "Move the currently selected item up");
   }

   protected void createDownButton()
   {
      _downButton = getButton(DEFAULT_DOWN_ICON, "Down", "Move the currently selected item down");

   }

   /*
    * Setup buttons and other listeners
    */
   protected void setupActions()
   {
      // Focus is enabled even for a read-only list, so keyboard selection still works when no
      // actions get bound.
      list.setFocusable(true);

      // If component is read-only, no actions are needed
      if (!editable && !orderable)
         return;

      // Ordering listeners are bound only when orderable, since the ordering buttons are null
      // otherwise.
      if (orderable)
      {
         _topButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               moveTop();
            }
         });

         _upButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               moveUp();
            }
         });

         _downButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               moveDown();
            }
         });
         
         _bottomButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               moveBottom();
            }
         });
      }

      // Add, remove, import and export listeners need the buttons created by createEditPanel,
      // which exist only when editable.
      if (editable)
      {
         _addButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               addItem();
            }
         });

         _removeButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               removeItems();
            }
         });

         _exportButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // Export writes the selected items, or the whole list through get when nothing is
               // selected, so empty strings and nulls are left out only in the second case.
               int result = _folderChooser.showSaveDialog(getEditorComponent());
               if (result == JFileChooser.APPROVE_OPTION)
               {
                  File selectedFile = _folderChooser.getSelectedFile();
                  FileWriter writer = null;
                  List<Object> listItems = null;
                  try
                  {
                     Object[] selectedItems = list.getSelectedValues();
                     if (selectedItems.length == 0)
                     {
                        // if nothing is selected then all the values will be exported 
                        listItems = (List<Object>)get();
                     }
                     else
                     {
                        listItems = Arrays.asList(selectedItems);
                     }
                     writer = new FileWriter(selectedFile);
                     // Each item's toString is written followed by "\n", giving one item per line
                     // with a newline after the last one.
                     IOUtils.writeLines(listItems, "\n", writer);
                     writer.flush();
                     writer.close();
                     Log.info(getClass().getName(), "actionPerformed", "File Exported successfully : "
                           + selectedFile.getAbsolutePath());
                     UIUtils.showMessage("File Exported to : " + selectedFile.getAbsolutePath(), getEditorComponent());
                  }
                  catch (Exception ex)
                  {
                     // Any failure, from writing or from get, is reported with its message; the
                     // finally block then releases the writer on every path.
                     UIUtils.showError(ex.getMessage(), getEditorComponent());
                  }
                  finally
                  {
                     IOUtils.closeQuietly(writer);
                  }
               }
            }
         });

         _importButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {

               // Clearing the selected file keeps the open dialog from preselecting the file just
               // exported.
               _folderChooser.setSelectedFile(null);

               int result = _folderChooser.showOpenDialog(getEditorComponent());
               if (result == JFileChooser.APPROVE_OPTION)
               {
                  File selectedFile = _folderChooser.getSelectedFile();
                  FileReader fileReader = null;
                  try
                  {
                     // The reader is opened before the question is asked, so closing the dialog
                     // still passes through the finally block, which closes it.
                     fileReader = new FileReader(selectedFile);

                     int retVal = JOptionPane.showConfirmDialog(getEditorComponent(),
                           "Do you want to clear existing items from the List?", "Clear Items?",
                           JOptionPane.YES_NO_OPTION);

                     // Closing the dialog cancels the import and leaves the list unchanged; Yes
                     // and No both continue.
                     if (retVal == JOptionPane.CLOSED_OPTION)
                     {
                        return;
                     }

                     // The LinkedHashSet drops repeated lines and keeps first-seen order, so lines
                     // [ADMIN, USER, ADMIN] become [ADMIN, USER].
                     @SuppressWarnings("unchecked")
                     Collection<String> importedItems = new LinkedHashSet<String>(IOUtils.readLines(fileReader));

                     Collection<?> extraItems = null;
                     // When provider values cannot be edited, lines that are not among them are
                     // removed here and kept in extraItems for the report after the import.
                     if (!isValueProviderValuesEditable)
                     {
	                     // remove extra fields from the list only if valueproviderValues is non editable
	                     extraItems = CollectionUtils.subtract(importedItems, valueproviderValues);
	                     // subtract gives the imported lines that are missing from the provider
	                     // values, and removeAll takes them out of the set to be imported.
	                     if (!extraItems.isEmpty())
	                     {
	                        importedItems.removeAll(extraItems);
	                     }
                     }

                     // if option is 'no', keep the existing items in the list
                     if (retVal == JOptionPane.NO_OPTION)
                     {
                        // get all existing names
                        List<String> existingItems = (List<String>) get();

                        // add these already created items to be imported..
                        importedItems.addAll(existingItems);
                     }

                     // Reached only when nothing is left to import; the exception is caught below
                     // and its message shown as an error.
                     if (importedItems.isEmpty())
                        throw new Exception("No Items to import");

                     set(importedItems);

                     // The excluded lines are reported after the list has been set, one per line.
                     if (extraItems != null && !extraItems.isEmpty())
                     {
                        StringBuffer extraItemsString = new StringBuffer();
                        for (Object item : extraItems)
                        {
                           extraItemsString.append(item);
                           extraItemsString.append("\n");
                        }

                        UIUtils.showError("Only the values provided in list are allowed. \n Below Items are Excluded: \n"
                              + extraItemsString, getEditorComponent());

                     }

                  }
                  catch (Exception ex)
                  {
                     UIUtils.showError(ex.getMessage(), getEditorComponent());
                  }
                  finally
                  {
                     // A failure to close the reader is only logged; the import result stays as it
                     // is.
                     if (fileReader != null)
                     {
                        try
                        {
                           fileReader.close();
                        }
                        catch (IOException ioe)
                        {
                           Log.error(getClass().getName(), "actionPerformed", "Unable to close file reader", ioe);
                        }
                     }
                  }
               }
            }
         });

         // The tooltip listener is attached only in text field mode, where inputTextField exists;
         // updating it on both press and release keeps the tooltip equal to the full text.
         if (!isValueproviderValuesAvailable())
         {
            inputTextField.addKeyListener(new KeyAdapter()
            {
               public void keyPressed(KeyEvent e)
               {
                  // add tooltip to show the entire input value
                  inputTextField.setToolTipText(inputTextField.getText());
               }

               public void keyReleased(KeyEvent e)
               {
                  // add tooltip to show the entire input value
                  inputTextField.setToolTipText(inputTextField.getText());
               }
            });
         }
      }
   }

   /**
    * Relies on getSelectedIndices returning ascending order; arrays of length 0 or 1 count as
    * continuous, and [2, 3, 5] fails at the step from 3 to 5.
    */
   private boolean isContinuous(int[] selectedIndices)
   {
      for (int index = 0; index < selectedIndices.length - 1; index++)
      {
         if (selectedIndices[index + 1] != selectedIndices[index] + 1)
         {
            return false;
         }
      }
      return true;
   }

   /**
    * The input control and add/remove buttons are always placed, the import and export buttons
    * only when exportable, and struts set the gaps between them.
    */
   private JPanel createEditPanel(Collection<?> items)
   {
      JPanel editPanel = new JPanel();
      editPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
      editPanel.setLayout(new BorderLayout());

      JPanel editComponentsPanel = new JPanel();
      editComponentsPanel.setLayout(new BoxLayout(editComponentsPanel, BoxLayout.LINE_AXIS));
      if (isValueproviderValuesAvailable())
      {
         createValueProviderCombo(items);
         editComponentsPanel.add(valueProviderCombo.getEditorComponent());
      }
      else
      {
         createInputTextField();
         editComponentsPanel.add(inputTextField);
      }

      createAddButton();
      createRemoveButton();

      createExportButton();
      createImportButton();

      editComponentsPanel.add(Box.createHorizontalStrut(3));
      editComponentsPanel.add(_addButton);
      editComponentsPanel.add(Box.createHorizontalStrut(2));
      editComponentsPanel.add(_removeButton);
      editComponentsPanel.add(Box.createHorizontalStrut(2));

      if (exportable)
      {
         editComponentsPanel.add(Box.createHorizontalStrut(2));
         editComponentsPanel.add(_importButton);
         editComponentsPanel.add(Box.createHorizontalStrut(2));
         editComponentsPanel.add(_exportButton);
      }

      editPanel.add(editComponentsPanel, BorderLayout.NORTH);

      return editPanel;
   }

   /**
    * A vertical stack of top, up, down and bottom, centered horizontally, with glue above and
    * below.
    */
   private JPanel createOrderPanel()
   {
      JPanel sidePanel = new JPanel();
      sidePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
      sidePanel.setLayout(new BorderLayout());

      JPanel orderingComponentsPanel = new JPanel();
      orderingComponentsPanel.setLayout(new BoxLayout(orderingComponentsPanel, BoxLayout.Y_AXIS));
      createTopButton();  
      createUpButton();
      createDownButton();
      createBottomButton();
      
      _topButton.setAlignmentX(.5f);
      _upButton.setAlignmentX(.5f);
      _downButton.setAlignmentX(.5f);  
      _bottomButton.setAlignmentX(.5f);

      orderingComponentsPanel.add(Box.createVerticalGlue());
      orderingComponentsPanel.add(_topButton);
      orderingComponentsPanel.add(Box.createVerticalStrut(2));
      orderingComponentsPanel.add(_upButton);
      orderingComponentsPanel.add(Box.createVerticalStrut(2));
      orderingComponentsPanel.add(_downButton);
      orderingComponentsPanel.add(Box.createVerticalStrut(2));
      orderingComponentsPanel.add(_bottomButton);
      orderingComponentsPanel.add(Box.createVerticalGlue());

      sidePanel.add(orderingComponentsPanel, BorderLayout.NORTH);

      return sidePanel;
   }

   /**
    * Items not in the model are skipped and duplicates resolve to their first index; with model
    * [A, B, C] and selections [C, X], only index 2 gets selected.
    */
   private void setSelections(Collection<?> selections)
   {
      List<Integer> indices = new LinkedList<Integer>();

      for (Object item : selections)
      {
         if (listModel.contains(item))
         {
            indices.add(listModel.indexOf(item));
         }
      }

      int[] selectedIndices = ArrayUtils.toPrimitive(indices.toArray(new Integer[indices.size()]));
      list.setSelectedIndices(selectedIndices);
   }

   /**
    * The i-th selected item is moved by adjacent swaps down to position i, behind the ones already
    * moved, so their order is kept; with [a, b, c, d, e] and [2, 4] selected the list becomes [c,
    * e, a, b, d] and the selection [0, 1].
    */
   private void moveTop()
   {
      int[] selectedIndices = list.getSelectedIndices();
      if (selectedIndices.length > 0)
      {
         for (int i = 0; i < selectedIndices.length; i++)
         {
            if (selectedIndices[i] != 0)

               for (int j = selectedIndices[i]; j > i; j--)
               {
                  moveItem(j, j - 1);
               }
         }

         int[] newSelectedIndices = new int[selectedIndices.length];

         for (int i = 0; i < selectedIndices.length; i++)
         {
            newSelectedIndices[i] = i;
         }

         list.setSelectedIndices(newSelectedIndices);
         list.ensureIndexIsVisible(newSelectedIndices[0]);
      }
   }

   /**
    * Each selected item moves up one place unless it and all selected items before it already fill
    * the top (index equals i); with [a, b, c, d] and [0, 2, 3] selected the list becomes [a, c, d,
    * b] and the selection [0, 1, 2].
    */
   private void moveUp()
   {
      int[] selectedIndices = list.getSelectedIndices();
      if (selectedIndices.length > 0)
      {

         for (int i = 0; i < selectedIndices.length; i++)
         {
            int index = selectedIndices[i];
            if (selectedIndices[i] != i)
            {
               int toIndex = index - 1;
               moveItem(index, toIndex);
            }
         }

         int[] newSelectedIndices = new int[selectedIndices.length];

         for (int i = 0; i < selectedIndices.length; i++)
         {
            if (selectedIndices[i] == i)
            {
               newSelectedIndices[i] = i;
            }
            else
            {
               newSelectedIndices[i] = selectedIndices[i] - 1;
            }
         }

         list.setSelectedIndices(newSelectedIndices);
         list.ensureIndexIsVisible(newSelectedIndices[0]);
      }
   }

   /**
    * Mirror of moveUp working from the last selected item, where k counts items already packed at
    * the bottom; with five items and [1, 4] selected, 4 stays, 1 moves to 2, and the selection
    * becomes [2, 4].
    */
   private void moveDown()
   {
      int[] selectedIndices = list.getSelectedIndices();
      if (selectedIndices.length > 0)
      {
         for (int i = selectedIndices.length - 1, k = 0; i >= 0; i--, k++)
         {
            int index = selectedIndices[i];
            if (index != listModel.getSize() - 1 - k)
            {
               int toIndex = index + 1;
               moveItem(index, toIndex);
            }
         }

         int[] newSelectedIndices = new int[selectedIndices.length];

         for (int i = selectedIndices.length - 1, k = 0; i >= 0; i--, k++)
         {

            int index = selectedIndices[i];

            if (index == listModel.getSize() - 1 - k)
            {
               newSelectedIndices[i] = index;
            }
            else
            {
               newSelectedIndices[i] = selectedIndices[i] + 1;
            }
         }

         list.setSelectedIndices(newSelectedIndices);
         list.ensureIndexIsVisible(newSelectedIndices[newSelectedIndices.length - 1]);
      }
   }

   /**
    * From the last selected item, the one handled k-th is bubbled up to position size - k; with
    * [a, b, c, d, e] and [0, 2] selected the list becomes [b, d, e, a, c] and the selection the
    * last two indices [3, 4].
    */
   private void moveBottom()
   {
      int[] selectedIndices = list.getSelectedIndices();
      if (selectedIndices.length > 0)
      {
         for (int i = selectedIndices.length - 1, k = 1; i >= 0; i--, k++)
         {
            if (selectedIndices[i] != listModel.getSize() - 1)
               for (int j = selectedIndices[i]; j < listModel.getSize() - k; j++)
               {
                  moveItem(j, j + 1);
               }
         }

         int[] newSelectedIndices = new int[selectedIndices.length];
         int j = 0;
         for (int i = listModel.getSize() - selectedIndices.length; i < listModel.getSize(); i++, j++)
         {
            newSelectedIndices[j] = i;
         }

         list.setSelectedIndices(newSelectedIndices);

         list.ensureIndexIsVisible(newSelectedIndices[newSelectedIndices.length - 1]);
      }
   }

   /**
    * Every caller passes neighbouring indices, so one swap moves the item by one place.
    */
   private void moveItem(int fromIndex, int toIndex)
   {
      swap(fromIndex, toIndex);
   }

   /**
    * Two set calls on the model, each firing its own change event; both indices must lie inside
    * the model.
    */
   private void swap(int a, int b)
   {
      Object aObject = listModel.getElementAt(a);
      Object bObject = listModel.getElementAt(b);

      listModel.set(a, bObject);
      listModel.set(b, aObject);
   }

   /**
    * Reads the input, rejects names with a comma or pipe, adds the value, writes the list to the
    * configuration property through setPropertyValue, and resets the input.
    */
   private void addItem()
   {
      Object inputValue = null;

      try
      {
         inputValue = getInputValue();
      }
      catch (Exception ex)
      {
         UIUtils.showError(ex.getMessage());
         Log.logException(5, ex);
      }

      if (inputValue != null)
      {
         // An array value from the combo is joined without separators just for the checks, so
         // ["A", "B"] is tested as "AB".
         String inputString = inputValue instanceof Object[]
               ? org.apache.commons.lang.StringUtils.join((Object[]) inputValue, "") : inputValue.toString();
         if (inputString.contains(","))
         {
            UIUtils.showMessage(JOptionPane.ERROR_MESSAGE, "Error", "Role name cannot have a comma(,)", this.mainPanel);
            return;
         }
         if (inputString.contains("|"))
         {
            UIUtils.showMessage(JOptionPane.ERROR_MESSAGE, "Error", "Role name cannot have a pipe(|)", this.mainPanel);
            return;
         }
         addToItems(inputValue);
      }

      try
      {
         // The configuration property is written even when no item was added, so it always matches
         // what get returns.
         setPropertyValue(configDescription.getKey(), this.get());
      }
      catch (Exception ex)
      {
         Log.error(getClass().getName(), "addItem", ex);
      }

      clearSelection();
   }

   /**
    * In combo mode the value must come as an Object[]; each element leaves the combo and goes
    * through addString, and all rejected names are reported together in one message.
    */
   private void addToItems(Object inputValue)
   {
      if (isValueproviderValuesAvailable())
      {
         if (inputValue instanceof Object[])
         {
            List<String> existingItems = new ArrayList<String>();

            Object[] items = (Object[]) inputValue;
            for (Object item : items)
            {

               String inputText = item.toString();

               // take the item out of the value provider combo once it goes into the list
               if (isValueproviderValuesAvailable() && valueproviderValues.contains(inputText))
               {
                  valueProviderCombo.getEditorModel().removeElement(inputText);
               }

               try
               {
                  addString(inputText);
               }
               catch (Exception ex)
               {
                  existingItems.add(inputText);
               }
            }

            if (!existingItems.isEmpty())
            {
               UIUtils.showMessage(JOptionPane.ERROR_MESSAGE, "Error", "Item(s) " + existingItems + " already present!", this.mainPanel);
               return;
            }
         }
      }
      else
      {
         // In text field mode a single value goes through addString, and its empty or duplicate
         // message is shown as an error.
         String inputText = inputValue.toString();

         try
         {
            addString(inputText);
         }
         catch (Exception ex)
         {
            UIUtils.showMessage(JOptionPane.ERROR_MESSAGE, "Error", ex.getMessage(), this.mainPanel);
            return;
         }
      }
   }
   
   /**
    * The model check runs on the trimmed name with exact, case-sensitive equality, so " ADMIN " is
    * stored as "ADMIN" and refused if "ADMIN" is already listed.
    */
   private void addString(String inputText) throws Exception
   {
	   if (StringUtils.nullOrEmpty(inputText))
	      {
	         throw new Exception("Role name cannot be empty.");
	      }

	      inputText = inputText.trim();

	      if (listModel.contains(inputText))
	      {
	         throw new Exception("Role " + inputText + " already present!");
	      }
	      //for replace functionality
	      if(selectedIndex > -1)
	      {
	    	  listModel.remove(selectedIndex);
	    	  listModel.add(selectedIndex, inputText);
	      }
	      else
	      {
	    	  listModel.addElement(inputText);
	      }
   }

   /**
    * The combo's get may throw; addItem catches that, shows the message and continues with a null
    * value.
    */
   private Object getInputValue() throws Exception
   {
      Object inputValue = null;

      if (isValueproviderValuesAvailable())
         inputValue = valueProviderCombo.get();
      else
         inputValue = inputTextField.getText();

      return inputValue;
   }

   /**
    * Scans every user config from the configuration manager and collects the trimmed "Login Id" of
    * each user whose "Roles" list holds the role, compared trimmed and ignoring case, so "admin"
    * matches " ADMIN "; the set holds each login once.
    */
   private Set<String> getUsers(String role) throws Exception
   {
      Set<String> returnVaue = new HashSet<String>();
      Set<Config> userConfigs = ConfigManagerFactory.getInstance().getConfigManager().getUsers();
      for(Config userConfig : userConfigs)
      {
    	Config rolesConfig = userConfig.getChild("Roles");
	    if(rolesConfig != null)
	    {
		    List<String> userRoles = (List<String>)rolesConfig.getValue();
		    for(String userRole : userRoles)
		    {
		    	if(!StringUtils.nullOrEmpty(userRole) && role.equalsIgnoreCase(userRole.trim()))
		    	{
		    		Config loginIDConfig = userConfig.getChild("Login Id");
		    		returnVaue.add(loginIDConfig.getTrimmedStringValue());
		    	}
		    }
	    }
      }
      return returnVaue;
   }
  
   /**
    * Every selected item must pass the default-role and assigned-user checks; the first failure
    * ends the method before anything is removed, and otherwise one confirmation covers all
    * selected items.
    */
   private void removeItems()
   {
      Object[] selectedItems = getSelectedItems();
      if (ArrayUtils.isEmpty(selectedItems))
      {
         return;
      }

      for (Object selectedObject : selectedItems)
      {
      // Selected elements are cast to String, so the list must hold only strings when removing.
      String selectedItem = (String) selectedObject;

      // A Role built from the name is looked up among RolesManager.getDefaultRoles(), so the match
      // depends on how Role compares instances.
      if (RolesManager.getDefaultRoles().contains(new Role(selectedItem)))
      {
         UIUtils.showMessage(JOptionPane.ERROR_MESSAGE, "Error", "Cannot delete default role " + selectedItem, this.mainPanel);
         return;
      }
      Set<String> users = null;
      try
      {
         users = getUsers(selectedItem);
         if (users.size() > 0)
         {
            UIUtils.showMessage(JOptionPane.ERROR_MESSAGE, "Error",
                  "Cannot delete " + selectedItem + " role as it is assigned to users " + users + "\n Unassign the role from all users to delete", this.mainPanel);
            return;
         }
      }
      catch (Exception ex)
      {
         Log.logException(5, ex);
         UIUtils.showError("Error in deleting role.\nSee logs for details ");
         return;
      }
      if(RolesManager.getDefaultRoles().contains(new Role(selectedItem)))
      {
    	  UIUtils.showMessage(JOptionPane.ERROR_MESSAGE, "Error", "Cannot delete default role "+ selectedItem, this.mainPanel);
          return;
      }
      }
      // The confirmation text names only the first selected role, though all selected roles are
      // removed on Yes.
      String selectedItem = (String) selectedItems[0];
      int confirmOption = JOptionPane.showConfirmDialog(mainPanel,
            "Deletion of role \"" + selectedItem
                  + "\" will delete all corresponding entries in Plugin Access Configuration .\nDo you want to proceed ?",
            "Delete role?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
      if (confirmOption != JOptionPane.YES_OPTION)
      {
         return;
      }

      // removeElement drops the first equal element; removed provider values return to the combo
      // so they can be added again.
      for (Object obj : selectedItems)
      {
         listModel.removeElement(obj);
         if (isValueproviderValuesAvailable() && valueproviderValues.contains(obj))
         {
            valueProviderCombo.getEditorModel().addElement(obj);
         }
      }
      try
      {
         setPropertyValue(configDescription.getKey(), this.get());
      }
      catch (Exception ex)
      {
         Log.error(getClass().getName(), "removeItems", ex);
      }

      clearSelection();
   }

   /**
    * Default image config accessor
    */
   private Icon getIcon(String iconPath)
   {
      // Paths begin with "/", so getResource looks them up from the classpath root; a missing
      // image gives null and getButton falls back to text.
      URL imgUrl = getClass().getResource(iconPath);

      if (imgUrl == null)
      {
         System.err.println("Unable to find file : " + iconPath);
         return null;
      }

      return new ImageIcon(imgUrl);
   }

   private JButton getButton(String iconPath, String defaultButtonText, String toolTipText)
   {
      Icon icon = getIcon(iconPath);
      // A button shows either the icon or the text label, never both, and every button gets the
      // same preferred size.
      JButton button = icon == null ? new JButton(defaultButtonText) : new JButton(icon);
      Dimension d = new Dimension(ACTION_BUTTONS_WIDTH, ACTION_BUTTONS_LENGTH);
      button.setPreferredSize(d);
      button.setToolTipText(toolTipText);

      return button;
   }

   private void addListeners()
   {
      // Pressing Enter in the text field, seen as the typed character '\n', adds the item just
      // like the Add button.
      if (editable && !isValueproviderValuesAvailable())
      {
         inputTextField.addKeyListener(new KeyAdapter()
         {
            public void keyTyped(KeyEvent e)
            {
               if (e.getKeyChar() == '\n')
               {
                  addItem();
               }
            }
         });
      }
   }

   private void clearSelection()
   {
      // Leaving replace mode first means the next addString appends; then the input is emptied,
      // the text field set to "" or "" passed to the combo.
      selectedIndex = -1;
      if (editable)
      {
         if (isValueproviderValuesAvailable())
            valueProviderCombo.set("");
         else
            inputTextField.setText("");
      }
   }

   // Wrapper for ListEditorSpec
   private static ListEditorSpec getListEditorSpec(Collection<?> items, boolean selectMultiple, boolean editable,
         Collection<?> defaultSelection, boolean exportable, Collection<?> valueproviderValues,
         boolean isValueProviderValuesEditable, boolean isListOrderable)
   {
      // Used by the no-arg constructor; each argument is copied into the spec field of the same
      // meaning.
      ListEditorSpec spec = new ListEditorSpec();
      spec.setItems(items);
      spec.setSelectMultiple(selectMultiple);
      spec.setEditable(editable);
      spec.setDefaultSelection(defaultSelection);
      spec.setExportable(exportable);
      spec.setValueproviderValues(valueproviderValues);
      spec.setValueProviderValuesEditable(isValueProviderValuesEditable);
      spec.setListOrderable(isListOrderable);
      return spec;
   }

   /**
    * Called for every change in the combo model, so the combo is enabled exactly while it has at
    * least one value.
    */
   private void updateValueProviderCombo()
   {
      if (valueProviderCombo.getEditorModel().getSize() == 0)
      {
         valueProviderCombo.getEditorComponent().setEnabled(false);
      }
      else
      {
         valueProviderCombo.getEditorComponent().setEnabled(true);
      }
   }

   /**
    * Overriding both insertString and replace covers typing and pasting; deletions need no
    * filtering, so remove keeps the base behaviour.
    */
   private class UppercaseDocumentFilter extends DocumentFilter
   {

      @Override
      public void insertString(DocumentFilter.FilterBypass fb, int offset, String text, AttributeSet attr)
            throws BadLocationException
      {

         fb.insertString(offset, text.toUpperCase(), attr);
      }

      @Override
      public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
            throws BadLocationException
      {

         fb.replace(offset, length, text.toUpperCase(), attrs);
      }

   }
}
