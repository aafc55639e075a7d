/* Stand-in for the commercial JIDE class com.jidesoft.grid.AutoFilterTableHeader: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.filter.Filter;
import com.jidesoft.swing.JidePopupMenu;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A table header with a drop-down button in each auto-filterable column. The button lists the distinct values of the column;
 * choosing values keeps only the rows with those values (with allowMultipleValues several values can be ticked). The filters go
 * into the first {@link IFilterableTableModel} of the table's model chain; when there is none, one made by
 * {@link #createFilterableTableModel(TableModel)} is put under the sort wrapper. Header clicks elsewhere sort (see SortableTable).
 */
public class AutoFilterTableHeader extends JTableHeader {
    private static final long serialVersionUID = 1L;

    private static final int BUTTON_WIDTH = 14;
    private static final String ALL = "(All)";

    private boolean _autoFilterEnabled;
    private boolean _allowMultipleValues;
    private boolean _showFilterIcon = true;
    private boolean _showFilterName;
    private boolean _showFilterNameAsToolTip;
    private boolean _showSortArrow = true;
    private boolean _useNativeHeaderRenderer;

    private IFilterableTableModel _filterModel;
    /** The value filter of each column of the filter model. */
    private final Map<Integer, ValueFilter> _filters = new HashMap<Integer, ValueFilter>();

    public AutoFilterTableHeader(JTable table) {
        super(table.getColumnModel());
        setTable(table);
        table.addPropertyChangeListener("model", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (_autoFilterEnabled) {
                    installFilterModel();
                }
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e) && isFilterButtonAt(e.getPoint())) {
                    showValuePopup(columnAtPoint(e.getPoint()));
                }
            }
        });
    }

    /** Creates the filter model put below the sort wrapper when the table's model chain has none. */
    protected IFilterableTableModel createFilterableTableModel(TableModel model) {
        return new FilterableTableModel(model);
    }

    private void installFilterModel() {
        JTable table = getTable();
        TableModel model = table == null ? null : table.getModel();
        if (model == null) {
            return;
        }
        IFilterableTableModel filterModel = (IFilterableTableModel) TableModelWrapperUtils.getActualTableModel(model,
                IFilterableTableModel.class);
        if (filterModel == null) {
            if (model instanceof SortableTableModel) {
                SortableTableModel sortModel = (SortableTableModel) model;
                filterModel = createFilterableTableModel(sortModel.getActualModel());
                sortModel.setActualModel(filterModel);
            }
            else {
                filterModel = createFilterableTableModel(model);
                table.setModel(filterModel);
                return;
            }
        }
        if (filterModel != _filterModel) {
            _filterModel = filterModel;
            _filters.clear();
            repaint();
        }
    }

    /** The column of the filter model shown at the view column, or -1. */
    private int getFilterColumn(int viewColumn) {
        JTable table = getTable();
        if (_filterModel == null || table == null || viewColumn < 0) {
            return -1;
        }
        return TableModelWrapperUtils.getActualColumnAt(table.getModel(), table.convertColumnIndexToModel(viewColumn), _filterModel);
    }

    private boolean isAutoFilterable(int viewColumn) {
        int column = getFilterColumn(viewColumn);
        return _autoFilterEnabled && column >= 0 && _filterModel.isColumnAutoFilterable(column);
    }

    /** Whether the point is on the drop-down button of a column. */
    public boolean isFilterButtonAt(Point point) {
        int viewColumn = columnAtPoint(point);
        if (viewColumn < 0 || !isAutoFilterable(viewColumn)) {
            return false;
        }
        Rectangle rect = getHeaderRect(viewColumn);
        return point.x >= rect.x + rect.width - BUTTON_WIDTH;
    }

    private void showValuePopup(int viewColumn) {
        final int column = getFilterColumn(viewColumn);
        if (column < 0) {
            return;
        }
        TableModel values = _filterModel instanceof TableModelWrapper ? ((TableModelWrapper) _filterModel).getActualModel() : _filterModel;
        Set<String> texts = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (int row = 0; row < values.getRowCount(); row++) {
            texts.add(toText(values.getValueAt(row, column)));
        }
        ValueFilter current = _filters.get(column);
        final Set<String> allowed = current == null || current._allowed == null ? null : current._allowed;
        JidePopupMenu popup = new JidePopupMenu();
        final JCheckBoxMenuItem all = new JCheckBoxMenuItem(ALL, allowed == null);
        all.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setAllowedValues(column, null);
            }
        });
        popup.add(all);
        for (final String text : texts) {
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem(text.length() == 0 ? " " : text, allowed != null && allowed.contains(text));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Set<String> now = new HashSet<String>();
                    ValueFilter filter = _filters.get(column);
                    if (_allowMultipleValues && filter != null && filter._allowed != null) {
                        now.addAll(filter._allowed);
                    }
                    if (item.isSelected()) {
                        now.add(text);
                    }
                    else {
                        now.remove(text);
                    }
                    setAllowedValues(column, now.isEmpty() ? null : now);
                    all.setSelected(now.isEmpty());
                }
            });
            if (_allowMultipleValues) {
                // several values are ticked one after the other, so the menu stays open
                item.putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick", Boolean.TRUE);
            }
            popup.add(item);
        }
        Rectangle rect = getHeaderRect(viewColumn);
        popup.show(this, rect.x, rect.y + rect.height);
    }

    /** Keeps only rows whose value in the column (of the filter model) has one of the texts; null removes the filter. */
    private void setAllowedValues(int column, Set<String> allowed) {
        ValueFilter filter = _filters.get(column);
        if (filter == null) {
            if (allowed == null) {
                return;
            }
            filter = new ValueFilter();
            _filters.put(column, filter);
            _filterModel.addFilter(column, filter);
        }
        filter._allowed = allowed;
        _filterModel.refresh();
        repaint();
    }

    private static String toText(Object value) {
        return value == null ? "" : ObjectConverterManager.toString(value);
    }

    private static class ValueFilter implements Filter<Object> {
        Set<String> _allowed;

        public boolean isValueFiltered(Object value) {
            return _allowed != null && !_allowed.contains(toText(value));
        }
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (!_autoFilterEnabled || !_showFilterIcon || _filterModel == null) {
            return;
        }
        for (int viewColumn = 0; viewColumn < getColumnModel().getColumnCount(); viewColumn++) {
            if (!isAutoFilterable(viewColumn)) {
                continue;
            }
            Rectangle rect = getHeaderRect(viewColumn);
            ValueFilter filter = _filters.get(getFilterColumn(viewColumn));
            g.setColor(filter != null && filter._allowed != null ? Color.BLUE : Color.DARK_GRAY);
            int x = rect.x + rect.width - BUTTON_WIDTH + 3;
            int y = rect.y + rect.height / 2 - 2;
            g.fillPolygon(new int[] { x, x + 7, x + 3 }, new int[] { y, y, y + 4 }, 3);
        }
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        int viewColumn = columnAtPoint(e.getPoint());
        if (viewColumn >= 0 && (_showFilterNameAsToolTip || _showFilterName)) {
            ValueFilter filter = _filters.get(getFilterColumn(viewColumn));
            if (filter != null && filter._allowed != null) {
                return "Filter: " + new TreeSet<String>(filter._allowed);
            }
        }
        if (viewColumn >= 0 && getTable() instanceof JideTable) {
            String tip = ((JideTable) getTable()).getColumnToolTipText(viewColumn);
            if (tip != null) {
                return tip;
            }
        }
        return super.getToolTipText(e);
    }

    public void setAutoFilterEnabled(boolean autoFilterEnabled) {
        _autoFilterEnabled = autoFilterEnabled;
        if (autoFilterEnabled) {
            installFilterModel();
        }
        repaint();
    }

    public void setAllowMultipleValues(boolean allowMultipleValues) {
        _allowMultipleValues = allowMultipleValues;
    }

    public void setShowFilterIcon(boolean showFilterIcon) {
        _showFilterIcon = showFilterIcon;
        repaint();
    }

    /** The stand-in shows the filter in the tooltip only. */
    public void setShowFilterName(boolean showFilterName) {
        _showFilterName = showFilterName;
    }

    public void setShowFilterNameAsToolTip(boolean showFilterNameAsToolTip) {
        _showFilterNameAsToolTip = showFilterNameAsToolTip;
    }

    public boolean isShowSortArrow() {
        return _showSortArrow;
    }

    public void setShowSortArrow(boolean showSortArrow) {
        _showSortArrow = showSortArrow;
        repaint();
    }

    /** Kept for the callers; the stand-in always uses the look and feel's header renderer. */
    public void setUseNativeHeaderRenderer(boolean useNativeHeaderRenderer) {
        _useNativeHeaderRenderer = useNativeHeaderRenderer;
    }
}
