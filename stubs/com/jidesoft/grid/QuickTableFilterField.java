/* Stand-in for the commercial JIDE class com.jidesoft.grid.QuickTableFilterField: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.filter.Filter;
import com.jidesoft.swing.JidePopupMenu;
import com.jidesoft.swing.LabeledTextField;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableModel;

/**
 * A text field that filters a table model as the user types. {@link #getDisplayTableModel()} is a {@link FilterableTableModel}
 * over the given model (a {@link FilterableTreeTableModel} when the model is a tree table model, so the parents of matching rows
 * stay). A row stays when the filter from {@link #getFilter()} keeps the value of any searching column; the default filter keeps
 * values whose text contains the searching text, ignoring case, with * and ? as wildcards.
 */
public class QuickTableFilterField extends javax.swing.JPanel {
    private static final long serialVersionUID = 1L;

    /** The text being searched for. */
    protected String _searchingText;
    /** The default filter: true (hidden) for a value whose text does not match the searching text. */
    protected Filter _filter;

    private TableModel _tableModel;
    private FilterableTableModel _displayTableModel;
    private final LabeledTextField _textField;
    private boolean _objectConverterManagerEnabled;

    public QuickTableFilterField(TableModel tableModel) {
        super(new BorderLayout());
        _filter = new AbstractTableFilter<Object>() {
            public boolean isValueFiltered(Object value) {
                return !compare(toText(value), _searchingText);
            }
        };
        _textField = new LabeledTextField();
        add(_textField, BorderLayout.CENTER);
        _textField.getTextField().getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                applyFilter();
            }

            public void removeUpdate(DocumentEvent e) {
                applyFilter();
            }

            public void changedUpdate(DocumentEvent e) {
                applyFilter();
            }
        });
        _textField.getTextField().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showContextMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showContextMenu(e);
            }
        });
        setTableModel(tableModel);
    }

    /** Filters the model; the display model is created again over it. */
    public void setTableModel(TableModel tableModel) {
        _tableModel = tableModel;
        if (tableModel == null) {
            _displayTableModel = null;
            return;
        }
        boolean tree = TableModelWrapperUtils.getActualTableModel(tableModel, TreeTableModel.class) != null;
        _displayTableModel = tree ? new FilterableTreeTableModel(tableModel) : new FilterableTableModel(tableModel);
        _displayTableModel.addRowFilter(new FilterableTableModel.RowFilter() {
            public boolean isRowFiltered(TableModel model, int row) {
                return isFilteredOut(model, row);
            }
        });
        _displayTableModel.refresh();
    }

    /** The filtered model to show in the table. */
    public TableModel getDisplayTableModel() {
        return _displayTableModel;
    }

    public void setHintText(String hintText) {
        _textField.setHintText(hintText);
    }

    /** When true, values are turned into text with ObjectConverterManager, otherwise with toString(). */
    public void setObjectConverterManagerEnabled(boolean enabled) {
        _objectConverterManagerEnabled = enabled;
    }

    /** The filter used for each value; the default is {@link #_filter}. */
    public Filter getFilter() {
        return _filter;
    }

    /** The columns of the filtered model whose values are searched: all of them. */
    public int[] getActualSearchingColumnIndices() {
        int count = _tableModel == null ? 0 : _tableModel.getColumnCount();
        int[] columns = new int[count];
        for (int i = 0; i < count; i++) {
            columns[i] = i;
        }
        return columns;
    }

    /**
     * @return true when the text contains the searching text, ignoring case; * matches any run of characters and ? any one.
     */
    protected boolean compare(String text, String searchingText) {
        if (searchingText == null || searchingText.length() == 0) {
            return true;
        }
        if (text == null) {
            return false;
        }
        if (searchingText.indexOf('*') >= 0 || searchingText.indexOf('?') >= 0) {
            StringBuilder regex = new StringBuilder();
            StringBuilder literal = new StringBuilder();
            for (char c : searchingText.toCharArray()) {
                if (c == '*' || c == '?') {
                    if (literal.length() > 0) {
                        regex.append(Pattern.quote(literal.toString()));
                        literal.setLength(0);
                    }
                    regex.append(c == '*' ? ".*" : ".");
                }
                else {
                    literal.append(c);
                }
            }
            if (literal.length() > 0) {
                regex.append(Pattern.quote(literal.toString()));
            }
            return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).find();
        }
        return text.toLowerCase().contains(searchingText.toLowerCase());
    }

    /** The context menu of the text field; subclasses add items to it. */
    protected JidePopupMenu createContextMenu() {
        return new JidePopupMenu();
    }

    private void showContextMenu(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        JidePopupMenu menu = createContextMenu();
        if (menu == null || menu.getComponentCount() == 0) {
            return;
        }
        // An item may switch the filter (for example to "doesn't contain"), so filter again once the menu closes.
        menu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        applyFilter();
                    }
                });
            }

            public void popupMenuCanceled(PopupMenuEvent event) {
            }
        });
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    private String toText(Object value) {
        if (value == null) {
            return "";
        }
        return _objectConverterManagerEnabled ? ObjectConverterManager.toString(value) : value.toString();
    }

    /** Reads the text field and filters the display model again. */
    private void applyFilter() {
        String text = _textField.getTextField().getText();
        _searchingText = text == null ? "" : text;
        if (_displayTableModel == null) {
            return;
        }
        if (_searchingText.length() > 0) {
            // Rows below collapsed parents are not in the table; show them so that they can match.
            TreeTableModel<?> tree = (TreeTableModel<?>) TableModelWrapperUtils.getActualTableModel(_tableModel, TreeTableModel.class);
            if (tree != null) {
                tree.expandAll();
            }
        }
        _displayTableModel.refresh();
    }

    @SuppressWarnings("unchecked")
    private boolean isFilteredOut(TableModel model, int row) {
        if (_searchingText == null || _searchingText.length() == 0) {
            return false;
        }
        Filter filter = getFilter();
        if (filter == null) {
            return false;
        }
        for (int column : getActualSearchingColumnIndices()) {
            if (column < 0 || column >= model.getColumnCount()) {
                continue;
            }
            if (filter instanceof AbstractTableFilter) {
                AbstractTableFilter<?> tableFilter = (AbstractTableFilter<?>) filter;
                tableFilter.setTableModel(model);
                tableFilter.setRowIndex(row);
                tableFilter.setColumnIndex(column);
            }
            if (!filter.isValueFiltered(model.getValueAt(row, column))) {
                return false;
            }
        }
        return true;
    }
}
