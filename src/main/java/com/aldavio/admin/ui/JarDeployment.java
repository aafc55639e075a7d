/*
 * Builds a Swing window for uploading jars: a table with a log area, an Upload button and progress
 * bar, a destination combo box, and a collapsible stack of five section tables. Pressing Upload
 * disables the button and starts a SwingWorker. This panel turns the worker's progress events into
 * bar values and log lines. When the worker finishes, it re-enables the button and shows a dialog.
 * The button and bar are static, so the instance constructed last owns the pair placed in the
 * window. main runs createAndShowGUI on the event dispatch thread, which lays everything out and
 * resizes the frame as the outer collapsible pane opens or closes.
 */
package com.aldavio.admin.ui;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;
import com.jidesoft.pane.event.CollapsiblePaneEvent;
import com.jidesoft.pane.event.CollapsiblePaneListener;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * JarDeployment.java
 * 
 */
public class JarDeployment extends JPanel implements ActionListener,
		PropertyChangeListener {
	private boolean DEBUG = false;
	/**
	 * Static, so each constructor call replaces it. actionPerformed and Task.done reach the button
	 * through this shared field.
	 */
	public static JButton upload;
	/**
	 * Static like upload, so propertyChange writes to whichever bar the latest constructor
	 * created.
	 */
	private static JProgressBar progressBar;
	/**
	 * Holds the worker started by the most recent click. propertyChange reads its progress.
	 */
	private Task task;
	/**
	 * Per-instance log of progress messages, added to this panel by the constructor.
	 */
	private JTextArea taskOutput;
	/**
	 * Parent component passed to the completion dialog in Task.done.
	 */
	public JFrame frame;

	/**
	 * Task class. Main task runs in the background.
	 */
	public class Task extends SwingWorker<Void, Void> {
		/*
		 * Main task. Executed in background thread.
		 */
		@Override
		public Void doInBackground() {
			Random random = new Random();
			int progress = 0;
			// Initialize progress property.
			setProgress(0);
			// Each pass sleeps 0 to 999 ms and adds 0 to 9. The loop therefore runs at least 12
			// times, since 11 steps of 9 only reach 99, and a step of 0 repeats the same value.
			while (progress < 100) {
				// Sleep for less than a second.
				try {
					// An interrupt only cuts this sleep short. It is swallowed and the loop
					// carries on.
					Thread.sleep(random.nextInt(1000));
				} catch (InterruptedException ignore) {
				}
				// Make random progress.
				progress += random.nextInt(10);
				// Capped because setProgress rejects values above 100. For example, 96 plus a step
				// of 8 gives 104, which is reported as 100, and the loop then ends.
				setProgress(Math.min(progress, 100));
			}
			return null;
		}

		/*
		 * Executed on the EDT when the background task is complete.
		 */
		@Override
		public void done() {
			// Runs on the event dispatch thread after doInBackground returns, so Swing calls are
			// allowed here. It undoes the button and cursor changes made in actionPerformed.
			Toolkit.getDefaultToolkit().beep();
			upload.setEnabled(true);
			// Null makes this panel show its parent's cursor again, replacing the wait cursor.
			setCursor(null);
			taskOutput.append("Done!\n");
			JOptionPane.showMessageDialog(frame,"Uploaded Successfully ! ");
		}
	}

	/**
	 * One row with columns created as components are added, so the table's scroll pane and the log
	 * area sit side by side. The upload button and progress bar are built here but not added to
	 * this panel; createAndShowGUI places them.
	 */
	public JarDeployment() {
		super(new GridLayout(1, 0));
		JTable table = new JTable(new MyTableModel());
		table.setPreferredScrollableViewportSize(new Dimension(400, 90));
		table.setFillsViewportHeight(true);
		// Create the scroll pane and add the table to it.
		JScrollPane scrollPane = new JScrollPane(table);
		// Add the scroll pane to this panel.
		add(scrollPane);
		// Upload button and progress bar
		upload = new JButton("Upload");
		upload.setActionCommand("start");
		// Registers this instance, so clicks run this instance's actionPerformed and its Task
		// writes to this instance's log.
		upload.addActionListener(this);
		// Range 0 to 100 matches the values a SwingWorker's progress can take.
		progressBar = new JProgressBar(0, 100);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		taskOutput = new JTextArea(5, 20);
		taskOutput.setMargin(new Insets(5, 5, 5, 5));
		taskOutput.setEditable(false);
		add(new JScrollPane(taskOutput));
	}

	/**
	 * 
	 * JTable Interface Model
	 */

	public class MyTableModel extends AbstractTableModel {
		/**
		 * Fixed model of five columns and five rows. Each row holds four text cells and a Boolean
		 * in the last column.
		 */
		private String[] columnNames = { "Name", "Size", "Directory",
				"Last Modified Time", "Readable" };
		private Object[][] data = { { " ", " ", "", "", new Boolean(false) },
				{ " ", " ", "", "", new Boolean(true) },
				{ " ", " ", "", "", new Boolean(false) },
				{ " ", " ", "", "", new Boolean(true) },
				{ " ", " ", "", "", new Boolean(false) }, };

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			return data.length;
		}

		public String getColumnName(int col) {
			return columnNames[col];
		}

		public Object getValueAt(int row, int col) {
			return data[row][col];
		}

		/*
		 * JTable uses this method to determine the default renderer/ editor for
		 * each cell.
		 */
		public Class getColumnClass(int c) {
			// Takes the class from row 0, giving String for columns 0 to 3 and Boolean for column
			// 4, so JTable draws column 4 as check boxes. Row 0 must never hold null here.
			return getValueAt(0, c).getClass();
		}

		/*
		 * Don't need to implement this method unless your table's editable.
		 */
		public boolean isCellEditable(int row, int col) {
			// Note that the data/cell address is constant,
			// no matter where the cell appears onscreen.
			if (col < 1) {
				// Column 0 is read-only. Every other column, including the check boxes, accepts
				// edits.
				return false;
			} else {
				return true;
			}
		}

		/*
		 * Don't need to implement this method unless your table's data can
		 * change.
		 */
		public void setValueAt(Object value, int row, int col) {
		}

		private void printDebugData() {
		}
	}

	/**
	 * 
	 * Add hotfix Collapsible panel
	 */

	public CollapsiblePane createhotfix() {
		// Builds the Hot Fixes section: a two-row Name, Size, Details table nested in three
		// GridBag panels. Each panel holds one cell at 0,0 that fills both ways, so the scroll
		// pane grows with the pane. A lone cell with any nonzero weight gets all spare space, so
		// 0.25 behaves like 1.
		CollapsiblePane panel1 = new CollapsiblePane("Hot Fixes");
		JPanel mainpanel = new JPanel();
		mainpanel.setLayout(new GridBagLayout());
		JPanel labelPanel = new JPanel();
		JPanel hotfixes = new JPanel();
		labelPanel.setLayout(new GridBagLayout());
		hotfixes.setLayout(new GridBagLayout());
		String[] columnNames = { "Name", "Size", "Details" };

		// Every row carries the text Details in column 2, the column index handed to ButtonColumn
		// below.
		String[][] dataValues = { { "", "", "Details" },
				{ "", "", "Details" } };

		// Creating Table
		JTable table = new JTable(dataValues, columnNames);
		// Details
		ButtonColumn buttonColumn = new ButtonColumn(table, 2);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(400, 50));
		// One constraints object serves all three nested adds, since each panel has a single cell
		// at 0,0.
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.25;
		c.weighty = 0.25;
		c.fill = GridBagConstraints.BOTH;
		hotfixes.add(scrollPane, c);
		labelPanel.add(hotfixes, c);
		mainpanel.add(labelPanel, c);

		// Non-opaque, so the panel paints no background of its own and its parent shows through.
		labelPanel.setOpaque(false);
		labelPanel.setBackground(Color.LIGHT_GRAY);
		panel1.setEmphasized(true);
		panel1.setContentPane(mainpanel);
		return panel1;
	}

	/**
	 * 
	 * Add clientjars Collapsible panel
	 */

	public CollapsiblePane createclientjars() {
		// Same structure as createhotfix, titled Client Jars. The five section builders share
		// identical nesting and constraints, so a layout change must be repeated in each.
		CollapsiblePane panel1 = new CollapsiblePane("Client Jars");
		JPanel mainpanel = new JPanel();
		mainpanel.setLayout(new GridBagLayout());
		JPanel labelPanel = new JPanel();
		JPanel clientjars = new JPanel();
		labelPanel.setLayout(new GridBagLayout());
		clientjars.setLayout(new GridBagLayout());
		String[] columnNames = { "Name", "Size", "Details" };

		String[][] dataValues = { { "", "", "Details" },
				{ "", "", "Details" }

		};

		// Creating Table
		JTable table = new JTable(dataValues, columnNames);
		// Details
		ButtonColumn buttonColumn = new ButtonColumn(table, 2);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(400, 50));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.25;
		c.weighty = 0.25;
		c.fill = GridBagConstraints.BOTH;
		clientjars.add(scrollPane, c);
		labelPanel.add(clientjars, c);
		mainpanel.add(labelPanel, c);

		labelPanel.setOpaque(false);
		labelPanel.setBackground(Color.LIGHT_GRAY);
		panel1.setEmphasized(true);
		panel1.setContentPane(mainpanel);
		return panel1;
	}

	/**
	 * 
	 * Add plugin Collapsible panel
	 */

	public CollapsiblePane createplugin() {
		// Same structure as createhotfix, titled Plugins, except that the table is an anonymous
		// JTable subclass.
		CollapsiblePane panel1 = new CollapsiblePane("Plugins");
		JPanel mainpanel = new JPanel();
		mainpanel.setLayout(new GridBagLayout());
		JPanel labelPanel = new JPanel();
		JPanel plugin = new JPanel();
		labelPanel.setLayout(new GridBagLayout());
		plugin.setLayout(new GridBagLayout());
		String[] columnNames = { "Name", "Size", "Details" };
		String[][] dataValues = { { "", "", "Details" },
				{ "", "", "Details" } };

		// Creating Table
		JTable table = new JTable(dataValues, columnNames) {
			// Both overrides return the superclass result unchanged, so editors and renderers are
			// chosen as in the other sections' plain tables.
			public TableCellEditor getCellEditor(int row, int column) {
				return super.getCellEditor(row, column);
			}

			public TableCellRenderer getCellRenderer(int row, int column) {
				return super.getCellRenderer(row, column);
			}
		};
		// Details
		ButtonColumn buttonColumn = new ButtonColumn(table, 2);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(400, 50));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.25;
		c.weighty = 0.25;
		c.fill = GridBagConstraints.BOTH;
		plugin.add(scrollPane, c);
		labelPanel.add(plugin, c);
		mainpanel.add(labelPanel, c);
		labelPanel.setOpaque(false);
		labelPanel.setBackground(Color.LIGHT_GRAY);
		panel1.setEmphasized(true);
		panel1.setContentPane(mainpanel);
		return panel1;
	}

	/**
	 * 
	 * Add External jars Collapsible panel
	 */

	public CollapsiblePane createextjars() {
		// Same structure as createhotfix, titled External Jars.
		CollapsiblePane panel1 = new CollapsiblePane("External Jars");
		JPanel mainpanel = new JPanel();
		mainpanel.setLayout(new GridBagLayout());
		JPanel labelPanel = new JPanel();
		JPanel extjars = new JPanel();
		extjars.setLayout(new GridBagLayout());
		labelPanel.setLayout(new GridBagLayout());
		String[] columnNames = { "Name", "Size", "Details" };
		String[][] dataValues = { { "", "", "Details" },
				{ "", "", "Details" } };

		// Creating Table
		JTable table = new JTable(dataValues, columnNames);
		// Details
		ButtonColumn buttonColumn = new ButtonColumn(table, 2);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(400, 50));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.25;
		c.weighty = 0.25;
		c.fill = GridBagConstraints.BOTH;
		extjars.add(scrollPane, c);
		labelPanel.add(extjars, c);
		mainpanel.add(labelPanel, c);
		labelPanel.setOpaque(false);
		labelPanel.setBackground(Color.LIGHT_GRAY);
		panel1.setEmphasized(true);
		panel1.setContentPane(mainpanel);
		return panel1;
	}

	/**
	 * 
	 * Add Internal Jars Collapsible panel
	 */

	public CollapsiblePane createintjars() {
		// Same structure as createhotfix, titled Internal Jars.
		CollapsiblePane panel1 = new CollapsiblePane("Internal Jars");
		JPanel mainpanel = new JPanel();
		mainpanel.setLayout(new GridBagLayout());
		JPanel labelPanel = new JPanel();
		JPanel intjars = new JPanel();
		intjars.setLayout(new GridBagLayout());
		labelPanel.setLayout(new GridBagLayout());
		String[] columnNames = { "Name", "Size", "Details" };
		String[][] dataValues = { { "", "", "Details" },
				{ "", "", "Details" } };

		// Creating Table
		JTable table = new JTable(dataValues, columnNames);
		// Details
		ButtonColumn buttonColumn = new ButtonColumn(table, 2);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(400, 50));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.25;
		c.weighty = 0.25;
		c.fill = GridBagConstraints.BOTH;
		intjars.add(scrollPane, c);
		labelPanel.add(intjars, c);
		mainpanel.add(labelPanel, c);
		labelPanel.setOpaque(false);
		labelPanel.setBackground(Color.LIGHT_GRAY);
		panel1.setEmphasized(true);
		panel1.setContentPane(mainpanel);
		return panel1;
	}

	/**
	 * 
	 * Jars UI Collapsible Panels
	 */

	public CollapsiblePane createJarsUploaded() {
		// Outer pane holding the five sections. Each section gets its own CollapsiblePanes
		// container, so the sections stack as separate GridBag rows of mainpanel.
		CollapsiblePane panel = new CollapsiblePane("File and Folder Tasks");
		CollapsiblePanes inner_pane = new CollapsiblePanes();
		// Start, Create pane
		CollapsiblePane hotfixPane = createhotfix();
		inner_pane.add(hotfixPane);
		// Called after the pane is added, as in every section container here, so the expansion
		// comes last.
		inner_pane.addExpansion();

		JPanel mainpanel = new JPanel();
		mainpanel.setLayout(new GridBagLayout());
		// The same constraints object is reused and only gridy changes, from 0 to 4. Equal weights
		// of 1.0 split spare height evenly among the five rows.
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		mainpanel.add(inner_pane, c);

		CollapsiblePanes inner_pane1 = new CollapsiblePanes();
		CollapsiblePane clientPane = createclientjars();
		inner_pane1.add(clientPane);
		inner_pane1.addExpansion();
		c.gridy = 1;
		mainpanel.add(inner_pane1, c);

		CollapsiblePanes inner_pane2 = new CollapsiblePanes();
		CollapsiblePane pluginPane = createplugin();
		inner_pane2.add(pluginPane);
		inner_pane2.addExpansion();
		c.gridy = 2;
		mainpanel.add(inner_pane2, c);

		CollapsiblePanes inner_pane3 = new CollapsiblePanes();
		CollapsiblePane extPane = createextjars();
		inner_pane3.add(extPane);
		inner_pane3.addExpansion();
		c.gridy = 3;
		mainpanel.add(inner_pane3, c);

		CollapsiblePanes inner_pane4 = new CollapsiblePanes();
		CollapsiblePane intPane = createintjars();
		inner_pane4.add(intPane);
		inner_pane4.addExpansion();
		c.gridy = 4;
		mainpanel.add(inner_pane4, c);

		panel.setContentPane(mainpanel);
		return panel;

	}

	/**
	 * mainpanel stacks the titled Jars Upload area above the collapsible task pane. The Jars
	 * Upload area stacks the destination row above a panel holding the table, the log and the
	 * buttons.
	 */
	private void createAndShowGUI() {
		// Create and set up the window
		final JFrame frame = new JFrame("JarDeployment");
		// EXIT_ON_CLOSE ends the JVM when this window closes. frame is final because the collapse
		// listener below captures it.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setResizable(true);
		MigLayout layout = new MigLayout();
		JPanel mainpanel = new JPanel();
		JPanel mainpanel1 = new JPanel();
		mainpanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		GridBagConstraints c1 = new GridBagConstraints();
		GridBagConstraints c2 = new GridBagConstraints();
		GridBagConstraints c3 = new GridBagConstraints();
		mainpanel1.setLayout(new GridBagLayout());
		JPanel panel1 = new JPanel();
		JPanel panel2 = new JPanel();
		JPanel panel3 = new JPanel();
		JPanel mainpanel2 = new JPanel();
		mainpanel2.setLayout(layout);
		// Constructing this instance reassigns the static upload and progressBar. The pair added
		// to panel2 below therefore belongs to newContentPane, and clicks reach its
		// actionPerformed rather than that of the instance main created.
		JarDeployment newContentPane = new JarDeployment();
		newContentPane.setOpaque(true);
		panel1.setLayout(layout);
		panel2.setLayout(new GridBagLayout());
		panel3.setLayout(layout);
		JLabel label = new JLabel("Destination Setting ");
		JButton remove = new JButton("Remove");
		// The MigLayout dock constraint west pins the label to the left edge of panel1.
		panel1.add(label, "west");
		// First Panel
		c2.gridx = 0;
		// The table panel spans the whole top row of panel2 (REMAINDER), anchored north and
		// stretched only horizontally.
		c2.gridy = 0;
		c2.weightx = 0.5;
		c2.weighty = 0.5;
		c2.anchor = GridBagConstraints.NORTH;
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.gridwidth = GridBagConstraints.REMAINDER;
		panel2.add(newContentPane, c2);
		// Setting Combo box
		String[] dest = { "default", "Hotfix", "Client", "external",
				"translator", "validator", "marketdata" };
		JComboBox patternList = new JComboBox(dest);
		// Not editable, so only the seven listed destinations can be chosen.
		patternList.setEditable(false);
		// MigLayout cell at column 1, row 0, beside the docked label.
		panel1.add(patternList, "cell 1 0");

		// Buttons and progress bar
		c3.gridy = 1;
		// Row 1 orders components by gridx, not by add order: Remove at 0, Upload at 1, progress
		// bar at 2. Zero weights and NONE keep them at their preferred sizes.
		c3.gridx = 1;
		c3.weightx = 0;
		c3.weighty = 0;
		c3.fill = GridBagConstraints.NONE;
		panel2.add(upload, c3);
		c3.gridx = 2;
		panel2.add(progressBar, c3);
		c3.gridx = 0;
		panel2.add(remove, c3);
		// Second Collapsible Panel
		CollapsiblePanes pane = new CollapsiblePanes();
		CollapsiblePane fileFolderTaskPane = createJarsUploaded();
		// Collapsed before the window is shown, so the first pack sizes the frame for the closed
		// pane.
		fileFolderTaskPane.collapse(true);
		pane.add(fileFolderTaskPane);
		pane.addExpansion();

		c1.gridx = 0;
		c1.gridy = 0;
		c1.weightx = 1;
		c1.fill = GridBagConstraints.HORIZONTAL;
		c1.gridwidth = GridBagConstraints.REMAINDER;
		mainpanel1.add(panel1, c1);

		// c1 is reused, so this add keeps weightx 1 and REMAINDER and adds weighty 1 with BOTH.
		// panel2 takes the spare height while panel1 only stretches across.
		c1.gridy = 1;
		c1.weighty = 1;
		c1.fill = GridBagConstraints.BOTH;
		mainpanel1.add(panel2, c1);

		Border loweredetched = BorderFactory
				.createEtchedBorder(EtchedBorder.LOWERED);
		mainpanel1.setBorder(BorderFactory.createTitledBorder(loweredetched,
				"Jars Upload"));
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.5;
		c.weighty = 0.5;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		mainpanel.add(mainpanel1, c);

		// c is reused for both rows, so the Jars Upload area and the task pane both carry weights
		// of 0.5 and split spare height equally.
		c.gridy = 1;
		c.anchor = GridBagConstraints.BELOW_BASELINE;
		mainpanel.add(pane, c);
		frame.getContentPane().add(mainpanel);

		// Display the window.
		frame.pack();
		frame.setVisible(true);

		// Resizes the frame when the pane collapses or expands, unless it is maximized.
		fileFolderTaskPane.addCollapsiblePaneListener(new CollapsiblePaneListener() {
			// Fires once collapsing has finished. Unless the frame is maximized in both
			// directions, the content pane is fixed at 500 by 350 and the frame is packed around
			// it, so the window shrinks after the pane has closed.
			public void paneCollapsed(CollapsiblePaneEvent event) {
				if (frame.getExtendedState() != JFrame.MAXIMIZED_BOTH) {
					frame.getContentPane().setPreferredSize(
							new Dimension(500, 350)); // setting changes in
														// frame measurements
					frame.pack();
				}
			}

			// No resizing on this event or on paneExpanded; only the collapsed and expanding
			// events resize.
			public void paneCollapsing(CollapsiblePaneEvent event) {

			}

			public void paneExpanded(CollapsiblePaneEvent event) {

			}

			// Fires before the pane opens, so the frame grows to 500 by 950 first and the pane
			// expands into room already there. A frame maximized both ways is left as it is.
			public void paneExpanding(CollapsiblePaneEvent event) {
				if (frame.getExtendedState() != JFrame.MAXIMIZED_BOTH) {
					frame.getContentPane().setPreferredSize(
							new Dimension(500, 950));
					frame.pack();
				}
			}
		});

	}

	/**
	 * Invoked when the user presses the upload button.
	 */
	public void actionPerformed(ActionEvent evt) {
		// Disabling the button stops a second worker from starting while one runs. Task.done
		// enables it again.
		upload.setEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Instances of javax.swing.SwingWorker are not reusuable, so
		// we create new instances as needed.
		task = new Task();
		// The listener is attached before execute so that no progress change from the new worker
		// is missed.
		task.addPropertyChangeListener(this);
		task.execute();

	}

	/**
	 * Invoked when task's progress property changes.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// Only progress events are handled. SwingWorker also reports state changes through this
		// listener, and those fall through.
		if ("progress" == evt.getPropertyName()) {
			// SwingWorker delivers progress on the event dispatch thread and may merge quick
			// updates, so the bar can jump, for example, from 12 to 25 without showing the values
			// in between.
			int progress = (Integer) evt.getNewValue();
			progressBar.setValue(progress);
			// The log uses task.getProgress(), the worker's current value, while the bar uses the
			// event's new value.
			taskOutput.append(String.format("Completed %d%% of task.\n",
					task.getProgress()));
		}
	}

	/**
	 * 
	 * Main
	 */

	public static void main(String[] args) {
		// invokeLater builds and shows the window on the event dispatch thread, where Swing
		// components are meant to be created.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// This instance only runs createAndShowGUI. It is never added to the window, which
				// shows the instance createAndShowGUI constructs.
				JarDeployment t = new JarDeployment();
				t.createAndShowGUI();

			}
		});

	}

}
