/* Stand-in for the commercial JIDE class com.jidesoft.grid.AutoFilterTableHeader: a small working replacement built on Swing and jide-oss.
   This stand-in keeps the display flags; its table sorts on header clicks and shows the sort arrow (see SortableTable). It shows
   no per-column value filters. */
package com.jidesoft.grid;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

public class AutoFilterTableHeader extends JTableHeader {
    private static final long serialVersionUID = 1L;

    private boolean _autoFilterEnabled;
    private boolean _allowMultipleValues;
    private boolean _showFilterIcon;
    private boolean _showFilterName;
    private boolean _showFilterNameAsToolTip;
    private boolean _showSortArrow = true;
    private boolean _useNativeHeaderRenderer;

    public AutoFilterTableHeader(JTable table) {
        super(table.getColumnModel());
        setTable(table);
    }

    /** Creates the filter model an auto-filter header would put below the sort wrapper. */
    protected IFilterableTableModel createFilterableTableModel(TableModel model) {
        return new FilterableTableModel(model);
    }

    public boolean isAutoFilterEnabled() {
        return _autoFilterEnabled;
    }

    public void setAutoFilterEnabled(boolean autoFilterEnabled) {
        _autoFilterEnabled = autoFilterEnabled;
    }

    public boolean isAllowMultipleValues() {
        return _allowMultipleValues;
    }

    public void setAllowMultipleValues(boolean allowMultipleValues) {
        _allowMultipleValues = allowMultipleValues;
    }

    public boolean isShowFilterIcon() {
        return _showFilterIcon;
    }

    public void setShowFilterIcon(boolean showFilterIcon) {
        _showFilterIcon = showFilterIcon;
    }

    public boolean isShowFilterName() {
        return _showFilterName;
    }

    public void setShowFilterName(boolean showFilterName) {
        _showFilterName = showFilterName;
    }

    public boolean isShowFilterNameAsToolTip() {
        return _showFilterNameAsToolTip;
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

    public boolean isUseNativeHeaderRenderer() {
        return _useNativeHeaderRenderer;
    }

    public void setUseNativeHeaderRenderer(boolean useNativeHeaderRenderer) {
        _useNativeHeaderRenderer = useNativeHeaderRenderer;
    }
}
