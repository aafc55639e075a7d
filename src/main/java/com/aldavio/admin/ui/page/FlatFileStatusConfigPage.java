/*
 * Builds an admin tree page that shows flat file status in a read-only table with a Refresh
 * button. The constructor loads the status list once from the admin flat file service and then
 * builds the Swing components. The table model and the row renderer both read straight from the
 * shared flatFileStatusBeanList field, so a refresh only replaces that list and fires a
 * data-changed event. Column order and headers come from PageConstants.FlatFileColumns. Each row
 * is coloured by its status message.
 */
package com.aldavio.admin.ui.page;

import com.indigo.utils.Log;
import com.jidesoft.grid.TableUtils;
import com.aldavio.admin.commons.AdminOperationNotAllowedException;
import com.aldavio.admin.commons.AdminServiceFactory;
import com.aldavio.admin.data.FlatFileStatusBean;
import com.aldavio.admin.data.WireResult;
import com.aldavio.admin.services.IFlatFileService;
import com.aldavio.configuration.ui.tree.AbstractTreePage;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * This class is to display the flat file status.
 */
public class FlatFileStatusConfigPage extends AbstractTreePage {

	private static final String CLASS_NAME = FlatFileStatusConfigPage.class.getName();
	private static final String PAGE_NAME = "Flat File Status";
	private JPanel flatFileStatusPanel;
	private JScrollPane flatFileStatusScrollPane;
	private JButton refreshButton = new JButton("Refresh");
	private DefaultTableModel tableModel;
	/**
	 * Array index is the table column index, so the declaration order of the enum fixes the column
	 * order.
	 */
	private PageConstants.FlatFileColumns[] columns = PageConstants.getFlatFileStatusColumns();
	/**
	 * Starts empty, so the table shows zero rows if the first load fails. init and the refresh
	 * action replace the whole list rather than changing its contents.
	 */
	private List<FlatFileStatusBean> flatFileStatusBeanList = new ArrayList<FlatFileStatusBean>();
	private IFlatFileService flatFileService = null;

	/**
	 * Constructor
	 */
	public FlatFileStatusConfigPage() {
		init();
	}

	/**
	 * This method loads the data into the flat file table.
	 */
	private void init() {
		// Any failure in the service lookup or the fetch is only logged, and the page is still
		// built with whatever list is held.
		try {
			flatFileService = (IFlatFileService) AdminServiceFactory.getInstance().getAdminService();
			WireResult wireResult = flatFileService.getFlatFileData();
			flatFileStatusBeanList = (List<FlatFileStatusBean>) wireResult.getResultData();
		} catch (Exception e) {
			Log.error(CLASS_NAME, "init", "Error in retrieving flatfile details " + e.getMessage());
		}
		initComponents();
	}

	/**
	 * Initialize the components for the flat file status page
	 */
	private void initComponents() {
		// Must run first, because it creates flatFileStatusScrollPane, which is added to the panel
		// below.
		initTable();
		refreshButton.addActionListener(getRefreshAction());
		flatFileStatusPanel = new JPanel(new GridBagLayout());
		flatFileStatusPanel.setBorder(BorderFactory.createTitledBorder(PAGE_NAME));

		GridBagConstraints c = new GridBagConstraints();

		// The button takes the default grid cell, anchored bottom-right. GridBagLayout copies the
		// constraints on each add, so the same object can then be set to row 1 to place the table
		// beneath the button.
		c.anchor = GridBagConstraints.SOUTHEAST;
		flatFileStatusPanel.add(refreshButton, c);

		c.gridx = 0;
		c.gridy = 1;
		// Weights and BOTH fill let the scroll pane take the extra space; the insets add a
		// 10-pixel gap above it.
		c.weightx = 0.5;
		c.weighty = 0.5;
		c.insets = new Insets(10, 0, 0, 0);
		c.fill = GridBagConstraints.BOTH;
		flatFileStatusPanel.add(flatFileStatusScrollPane, c);
	}

	private void initTable() {
		tableModel = new FlatFileStatusTableModel();
		final JTable flatFileStatusTable = new JTable(tableModel) {

			public Component prepareRenderer(TableCellRenderer renderer, int indexRow, int indexCol) {

				// Colours the whole row. The bean is looked up by view row index, which matches
				// the list index because no sorter is installed.
				Component comp = super.prepareRenderer(renderer, indexRow, indexCol);
				// Completed rows are shown in green, all others in red
				FlatFileStatusBean bean = flatFileStatusBeanList.get(indexRow);
				if (bean == null) {
					return comp;
				}

				// for rows
				comp.setForeground(Color.BLACK);
				// Exact, case-sensitive match. Any other message, including null, gets a red
				// background with the look-and-feel's table foreground colour.
				if ("Completed".equals(bean.getMessage())) {
					comp.setBackground(Color.GREEN);
				} else {

					comp.setBackground(Color.RED);
					comp.setForeground(UIManager.getColor("Table.foreground"));

				}

				return comp;
			}

			public boolean getScrollableTracksViewportWidth() {
				// The table fills the viewport only while it is narrower. For example, a preferred
				// width of 600 in an 800-wide viewport gives true, and the columns stretch. A
				// width of 1000 gives false, so a horizontal scrollbar appears, since auto-resize
				// is off.
				return getPreferredSize().width < getParent().getWidth();
			}

		};

		// Disabling the table blocks selection and editing, which keeps it display-only.
		flatFileStatusTable.setEnabled(false);
		flatFileStatusTable.getTableHeader().setReorderingAllowed(false);

		flatFileStatusTable.getTableHeader().setResizingAllowed(true);

		flatFileStatusTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		TableUtils.autoResizeAllColumns(flatFileStatusTable);
		flatFileStatusScrollPane = new JScrollPane(flatFileStatusTable);
	}

	/**
	 * Action listeners run on the Swing event thread, so the remote fetch blocks the UI until it
	 * returns. On any failure the previous list is kept.
	 */
	private Action getRefreshAction() {
		return new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				try {
					WireResult wireResult = flatFileService.getFlatFileData();
					flatFileStatusBeanList = (List<FlatFileStatusBean>) wireResult.getResultData();
				} catch (AdminOperationNotAllowedException ex) {
					JOptionPane.showMessageDialog(null, "Not Authorized to Exceute this Operation", "Error",
							JOptionPane.ERROR_MESSAGE);
					Log.notice(CLASS_NAME, "actionPerformed", "Un authorized Access");
				} catch (Exception e1) {
					Log.error(CLASS_NAME, "actionPerformed", "Error in getting flat file data ", new Object[] { e1.getMessage() });
				}
				// Runs in every case, including after an error, so the table repaints from
				// whatever list is current.
				tableModel.fireTableDataChanged();
			}

		};
	}

	@Override
	public JComponent getComponent() {
		return flatFileStatusPanel;
	}

	@Override
	public String getPageName() {
		return PAGE_NAME;
	}

	/**
	 * Overrides the counts and cell values to read from the outer page's fields instead of
	 * DefaultTableModel's own row storage.
	 */
	private class FlatFileStatusTableModel extends DefaultTableModel {

		public int getColumnCount() {
			return columns.length;
		}

		public String getColumnName(int column) {
			return columns[column].getName();
		}

		public boolean isCellEditable(int row, int column) {
			return false;
		}

		/**
		 * The field is chosen by comparing the column's header with each enum name, not by
		 * position, so reordering FlatFileColumns needs no change here. Size and Difference get "
		 * Bytes" appended; for example, 2048 becomes "2048 Bytes".
		 */
		public Object getValueAt(int row, int column) {
			if (column < 0 || column > getColumnCount()) {
				return super.getValueAt(row, column);
			}

			FlatFileStatusBean bean = flatFileStatusBeanList.get(row);

			if (getColumnName(column).equals(PageConstants.FlatFileColumns.ID.getName())) {
				return bean.getCacheID();
			} else if (getColumnName(column).equals(PageConstants.FlatFileColumns.Name.getName())) {
				return bean.getFileName();
			} else if (getColumnName(column).equals(PageConstants.FlatFileColumns.LastModified.getName())) {
				return bean.getLastModified();
			} else if (getColumnName(column).equals(PageConstants.FlatFileColumns.FilePointer.getName())) {
				return bean.getFilePointer();
			} else if (getColumnName(column).equals(PageConstants.FlatFileColumns.Size.getName())) {
				return bean.getFlatFileSizeOS() + " Bytes";
			} else if (getColumnName(column).equals(PageConstants.FlatFileColumns.Difference.getName())) {
				return bean.getDifference() + " Bytes";
			} else if (getColumnName(column).equals(PageConstants.FlatFileColumns.Status.getName())) {
				return bean.getMessage();
			} else {
				return super.getValueAt(row, column);
			}
		}

		public int getRowCount() {
			return flatFileStatusBeanList.size();
		}
	}
}
