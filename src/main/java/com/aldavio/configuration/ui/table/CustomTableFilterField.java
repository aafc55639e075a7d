/*
 * Adds a "Doesn't Contain" mode to a quick text filter field over a table model, plus
 * comma-tolerant numeric matching. When the context-menu checkbox turns the mode on, getFilter
 * hands back a filter that hides every row where any searched column matches the text, instead of
 * the inherited filter. The compare override retries a failed match with commas stripped from str1
 * when str2 is numeric, so "1,000" can still match "1000". main shows the field above a
 * SortableTable fed by its display model.
 */
package com.aldavio.configuration.ui.table;

import com.jidesoft.filter.Filter;
import com.jidesoft.grid.AbstractTableFilter;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.swing.JidePopupMenu;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.lang.math.NumberUtils;

public class CustomTableFilterField extends QuickTableFilterField {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Built once during field initialisation and reused; it reads the searching text and inner
	 * filter at the time each row is checked.
	 */
	private Filter exFilter = createExcludeFilter();
	
	/**
	 * Starts false, so the inherited filter is used until the menu item or setter switches modes.
	 */
	private boolean excludeFilter;

	public CustomTableFilterField(TableModel configTableModel) {
		super(configTableModel);
		
	}

	/**
	 * Inverts the per-cell filter across a whole row: a row is hidden as soon as one searched
	 * column contains a match.
	 */
	private Filter createExcludeFilter() {

		return new AbstractTableFilter(){

			private static final long serialVersionUID = 1L;
			
			/**
			 * The row is filtered out if the searching filter matches the value in any of the searching columns.
			 *
			 * @param object the value being checked
			 * @return true if the value is filtered out, i.e., doesn't show up in the list.
			 */
			public boolean isValueFiltered(Object object) {
				// With no searching text nothing is hidden, so an empty field shows every row in
				// both modes.
				if (StringUtils.nullOrEmpty(_searchingText)) {
					return false;
				}
				int[] searchIndices = getActualSearchingColumnIndices();
				int row = this.getRowIndex();
				boolean bool = false;
				for (int col : searchIndices) {
					Object value = getTableModel().getValueAt(row, col);
					// The inner filter returns true for a non-matching value, so the negation is
					// true for a match; for example, with text "apple" the row {"guava","60"}
					// stays visible and {"apple","45"} is hidden.
					bool = bool || !_filter.isValueFiltered(value);
				}
				return bool;
			}
			
		};
	}
	
	/**
	 * Retries the comparison without thousands separators when the searching text is numeric.
	 */
	protected boolean compare(String str1, String str2) {
		boolean bool = super.compare(str1, str2);
		// The retry happens only when the first comparison failed and str2 parses as a number, so
		// plain text searches never lose their commas.
		if (!bool && NumberUtils.isNumber(str2)) {
			str1 = org.apache.commons.lang.StringUtils.remove(str1, ',');
			return super.compare(str1, str2);
		}
		return bool;
	}
	
	
	public boolean isExcludeFilter() {
		return excludeFilter;
	}

	public void setExcludeFilter(boolean bool) {
		this.excludeFilter = bool;
	}

	protected JidePopupMenu createContextMenu() {
			JidePopupMenu menu = super.createContextMenu();
	
			JCheckBoxMenuItem mi = new JCheckBoxMenuItem(new AbstractAction("Doesn't Contain"){
	
				private static final long serialVersionUID = 1L;
	
				public void actionPerformed(ActionEvent e) {
					// Flips the mode on each click; the checkbox state is read back from the field
					// when the menu is built.
					setExcludeFilter(!isExcludeFilter());
				}
				
			});
			mi.setName("Filter.DoesntContain");
			mi.setSelected(isExcludeFilter());
			menu.addSeparator();
			menu.add(mi);
	
			return menu;
		}
	
	/**
	 * The filter the field applies is chosen each time this is called, so it follows the current
	 * value of excludeFilter.
	 */
	public Filter getFilter() {
		return isExcludeFilter()? exFilter : super.getFilter();
	}
	
	
	public static void main(String[] args) {
		
		String[] columns = new String[]{"fruits", "prices"};
		String[][] data = new String[][]
          {
            {"apple", "45"},
            {"banana", "50"},
            {"pineapple", "100"},
            {"guava", "60"},
            {"grapes", "55"},
            {"apple", "45"},
            {"banana", "50"},
			{"apple", "another,apple"},
			{"apple,banana","65"}
          };

		// The demo data includes comma-containing values such as "another,apple" to exercise the
		// comma handling.
		QuickTableFilterField filter = new CustomTableFilterField(new DefaultTableModel(data, columns));
		
		SortableTable table = new SortableTable(filter.getDisplayTableModel());
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(filter, BorderLayout.NORTH);
		panel.add(table, BorderLayout.CENTER);
		
		UIUtils.showInFrame("Test: CustomTableFilterField", panel);
		
	}
	
}
