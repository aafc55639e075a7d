/*
 * Builds the "Upload Jars" admin page: a form that picks a destination and jars (or one zip), and
 * five tables of the jars already deployed. Upload runs startUpload, which locks the form and
 * starts UploadWorker off the event thread; the worker packs, uploads, deploys and publishes its
 * step names to the progress bar. Its done() unlocks the form, reports the outcome and calls
 * refresh, whose own SwingWorker fetches the jar lists and refills the five shared table models on
 * the event thread. selectedFiles is shared by chooseFiles, startUpload and uploadFinished, and
 * initComponents must run before the first refresh.
 */
package com.aldavio.admin.ui.page;

import com.indigo.utils.Log;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;
import com.aldavio.admin.commons.AdminOperationNotAllowedException;
import com.aldavio.admin.commons.AdminServiceFactory;
import com.aldavio.admin.data.JarBean;
import com.aldavio.admin.data.UploadJarsBean;
import com.aldavio.admin.data.WireResult;
import com.aldavio.admin.services.IJarDeploymentService;
import com.aldavio.admin.services.IWebFileSystemService;
import com.aldavio.admin.ui.ButtonColumn;
import com.aldavio.admin.ui.UploadJars_Support;
import com.aldavio.admin.util.ZipFileUtil;
import com.aldavio.configuration.ui.tree.AbstractTreePage;
import com.aldavio.library.filesystem.io.FileUploader;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * The page of the "Upload Jars" node. The upload part sends the chosen jars (or one zip of jars)
 * to the server and has the jar deployment service put them in place: the destination setting
 * picks the directory, "default" lets the service decide by the jar names. The lower part lists
 * the jars deployed in each directory, with their manifests behind the "Details" buttons.
 */
public class UploadJarsConfigPage extends AbstractTreePage {

	/**
	 * Used as the class tag of every Log call on this page.
	 */
	private static final String CLASS_NAME = UploadJarsConfigPage.class.getName();

	/**
	 * Also the title of the dialogs that report an upload's outcome.
	 */
	private static final String PAGE_NAME = "Upload Jars";

	/**
	 * Destination settings; the service is given the lower-case form ("hotfix", "client", ...).
	 */
	private static final String[] DESTINATIONS = { "default", "Hotfix", "Client", "external", "translator", "validator", "marketdata" };

	private static final String[] COLUMN_NAMES = { "Name", "Size", "Details" };

	/**
	 * Must be the index of "Details" in COLUMN_NAMES; createModel and ButtonColumn both rely on
	 * it.
	 */
	private static final int DETAILS_COLUMN = 2;

	private JPanel mainPanel;
	private JComboBox<String> destinationCombo;
	private JTextField fileField;
	private JButton browseButton;
	private JButton uploadButton;
	private JButton refreshButton;
	private JProgressBar progressBar;
	/**
	 * Starts empty, so Upload stays disabled until a choice is approved; a cancelled chooser
	 * leaves the old selection in place.
	 */
	private File[] selectedFiles = new File[0];

	/**
	 * Field initializers run before the constructor body, so the models exist when createSection
	 * builds tables on them; refresh later refills these same objects in place.
	 */
	private final DefaultTableModel hotfixModel = createModel();
	private final DefaultTableModel clientModel = createModel();
	private final DefaultTableModel pluginModel = createModel();
	private final DefaultTableModel externalModel = createModel();
	private final DefaultTableModel internalModel = createModel();

	/**
	 * refresh disables refreshButton, which initComponents creates, so this order is required;
	 * passing false means a failure while the page opens is only logged.
	 */
	public UploadJarsConfigPage() {
		initComponents();
		refresh(false);
	}

	@Override
	public JComponent getComponent() {
		return mainPanel;
	}

	@Override
	public String getPageName() {
		return PAGE_NAME;
	}

	private void initComponents() {
		destinationCombo = new JComboBox<String>(DESTINATIONS);
		destinationCombo.setEditable(false);
		fileField = new JTextField(30);
		fileField.setEditable(false);
		browseButton = new JButton("Browse");
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseFiles();
			}
		});
		uploadButton = new JButton("Upload");
		uploadButton.setEnabled(false);
		uploadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startUpload();
			}
		});
		refreshButton = new JButton("Refresh");
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refresh(true);
			}
		});
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		// With string painting on, an empty string keeps the bar from showing a percentage until
		// the worker publishes its first step.
		progressBar.setString("");

		JPanel uploadPanel = new JPanel(new GridBagLayout());
		uploadPanel.setBorder(BorderFactory.createTitledBorder("Jars Upload"));
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(4, 4, 4, 4);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 0;
		uploadPanel.add(new JLabel("Destination Setting"), c);
		c.gridx = 1;
		uploadPanel.add(destinationCombo, c);
		c.gridx = 0;
		c.gridy = 1;
		uploadPanel.add(new JLabel("Jars or zip of jars"), c);
		c.gridx = 1;
		// Only the file field takes extra width; the weight and fill are reset before the Browse
		// button is added.
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		uploadPanel.add(fileField, c);
		c.gridx = 2;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		uploadPanel.add(browseButton, c);
		c.gridx = 1;
		c.gridy = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		uploadPanel.add(progressBar, c);
		c.gridx = 2;
		c.fill = GridBagConstraints.NONE;
		uploadPanel.add(uploadButton, c);

		// One collapsible section per deployment directory, as in JarDeployment.
		JPanel sectionsPanel = new JPanel(new GridBagLayout());
		GridBagConstraints s = new GridBagConstraints();
		s.gridx = 0;
		s.weightx = 1;
		// Equal weighty gives each of the five sections an equal share of extra height.
		s.weighty = 1;
		s.fill = GridBagConstraints.BOTH;
		s.gridy = 0;
		sectionsPanel.add(createSection("Hot Fixes", hotfixModel), s);
		s.gridy = 1;
		sectionsPanel.add(createSection("Client Jars", clientModel), s);
		s.gridy = 2;
		sectionsPanel.add(createSection("Plugins", pluginModel), s);
		s.gridy = 3;
		sectionsPanel.add(createSection("External Jars", externalModel), s);
		s.gridy = 4;
		sectionsPanel.add(createSection("Internal Jars", internalModel), s);

		JPanel jarsPanel = new JPanel(new GridBagLayout());
		jarsPanel.setBorder(BorderFactory.createTitledBorder("Deployed Jars"));
		GridBagConstraints j = new GridBagConstraints();
		j.gridx = 0;
		j.gridy = 0;
		j.anchor = GridBagConstraints.EAST;
		j.insets = new Insets(4, 4, 4, 4);
		jarsPanel.add(refreshButton, j);
		j.gridy = 1;
		j.weightx = 1;
		j.weighty = 1;
		j.fill = GridBagConstraints.BOTH;
		// The scroll pane lets the five sections scroll when the page is shorter than they are.
		jarsPanel.add(new JScrollPane(sectionsPanel), j);

		mainPanel = new JPanel(new GridBagLayout());
		GridBagConstraints m = new GridBagConstraints();
		m.gridx = 0;
		m.gridy = 0;
		m.weightx = 1;
		m.fill = GridBagConstraints.HORIZONTAL;
		m.anchor = GridBagConstraints.NORTH;
		mainPanel.add(uploadPanel, m);
		m.gridy = 1;
		// Only the jars panel takes extra height, so the upload form keeps its size at the top.
		m.weighty = 1;
		m.fill = GridBagConstraints.BOTH;
		mainPanel.add(jarsPanel, m);
	}

	private static DefaultTableModel createModel() {
		// Models start with zero rows; rows come only from fill.
		return new DefaultTableModel(COLUMN_NAMES, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				// Only the button column takes clicks.
				return column == DETAILS_COLUMN;
			}
		};
	}

	private CollapsiblePanes createSection(String title, DefaultTableModel model) {
		JTable table = new JTable(model);
		// ButtonColumn titles its dialog with view column 0, so keeping columns fixed keeps that
		// title the jar name.
		table.getTableHeader().setReorderingAllowed(false);
		// The ButtonColumn installs itself as renderer and editor of the column, so no reference
		// to it is kept.
		new ButtonColumn(table, DETAILS_COLUMN);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(400, 100));
		UploadJars_Support tablePanel = new UploadJars_Support();
		tablePanel.add(scrollPane);

		CollapsiblePane pane = new CollapsiblePane(title);
		pane.setEmphasized(true);
		pane.setContentPane(tablePanel);
		CollapsiblePanes panes = new CollapsiblePanes();
		panes.add(pane);
		panes.addExpansion();
		return panes;
	}

	private void chooseFiles() {
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileFilter(new FileNameExtensionFilter("Jar files or a zip of jars", "jar", "zip"));
		if (chooser.showOpenDialog(mainPanel) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		// Multi-selection can return several files; their paths are joined with "; ", e.g.
		// "C:\a.jar; C:\b.jar".
		selectedFiles = chooser.getSelectedFiles();
		StringBuilder names = new StringBuilder();
		for (File file : selectedFiles) {
			if (names.length() > 0) {
				names.append("; ");
			}
			names.append(file.getAbsolutePath());
		}
		fileField.setText(names.toString());
		uploadButton.setEnabled(selectedFiles.length > 0);
	}

	private void startUpload() {
		// Upload is only enabled with a selection, so this guard is a second check.
		if (selectedFiles.length == 0) {
			return;
		}
		uploadButton.setEnabled(false);
		browseButton.setEnabled(false);
		progressBar.setIndeterminate(true);
		// The destination goes lower-cased, e.g. "Hotfix" becomes "hotfix" and "default" stays as
		// is; the clone gives the worker its own array.
		new UploadWorker(selectedFiles.clone(), destinationCombo.getSelectedItem().toString().toLowerCase()).execute();
	}

	private void uploadFinished() {
		progressBar.setIndeterminate(false);
		progressBar.setString("");
		browseButton.setEnabled(true);
		// Browse stays disabled during an upload, so the selection is unchanged here and the same
		// files can be sent again.
		uploadButton.setEnabled(selectedFiles.length > 0);
	}

	/**
	 * Reloads the jar lists from the server in the background. A failure is shown to the user when
	 * reportFailure is set, else only logged (as when the page opens).
	 */
	private void refresh(final boolean reportFailure) {
		// Blocks overlapping reloads; done() turns it back on before looking at the result, so a
		// failure cannot leave it disabled.
		refreshButton.setEnabled(false);
		new SwingWorker<UploadJarsBean, Void>() {

			@Override
			protected UploadJarsBean doInBackground() throws Exception {
				// The same admin service object is cast here and in UploadWorker to two service
				// interfaces, so it has to implement both or the cast throws.
				IJarDeploymentService service = (IJarDeploymentService) AdminServiceFactory.getInstance().getAdminService();
				WireResult result = service.getJarDetails();
				List<?> beans = (List<?>) result.getResultData();
				// Only the first element is used; a null or empty list yields null, and done()
				// then leaves the tables as they were.
				return (beans == null || beans.isEmpty()) ? null : (UploadJarsBean) beans.get(0);
			}

			@Override
			protected void done() {
				refreshButton.setEnabled(true);
				try {
					// get() rethrows a failure of doInBackground wrapped in an ExecutionException,
					// which showFailure unwraps.
					UploadJarsBean bean = get();
					if (bean != null) {
						fill(hotfixModel, bean.getHotFixBeans());
						fill(clientModel, bean.getClientBeans());
						fill(pluginModel, bean.getPluginBeans());
						fill(externalModel, bean.getExternalBeans());
						fill(internalModel, bean.getInternalBeans());
					}
				} catch (Exception e) {
					if (reportFailure) {
						showFailure("Error in getting the jar details", e);
					} else {
						Log.error(CLASS_NAME, "refresh", "Error in getting the jar details " + e.getMessage());
					}
				}
			}
		}.execute();
	}

	private static void fill(DefaultTableModel model, List<?> jars) {
		// Clears the old rows first, so a null list empties the section; each element must be a
		// JarBean and becomes one row of name, size and manifest text.
		model.setRowCount(0);
		if (jars == null) {
			return;
		}
		for (Object jar : jars) {
			JarBean bean = (JarBean) jar;
			model.addRow(new Object[] { bean.getName(), bean.getSize(), bean.getDetails() });
		}
	}

	private void showFailure(String message, Exception e) {
		// Failures from a worker arrive wrapped; without unwrapping, an
		// AdminOperationNotAllowedException thrown by a service would land in the generic branch
		// instead of the authorization message.
		Throwable cause = (e instanceof ExecutionException && e.getCause() != null) ? e.getCause() : e;
		if (cause instanceof AdminOperationNotAllowedException) {
			JOptionPane.showMessageDialog(mainPanel, "Not Authorized to Exceute this Operation", "Error", JOptionPane.ERROR_MESSAGE);
			Log.notice(CLASS_NAME, "showFailure", "Un authorized Access");
		} else {
			JOptionPane.showMessageDialog(mainPanel, message + ": " + cause.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			Log.error(CLASS_NAME, "showFailure", message, cause);
		}
	}

	/**
	 * Sends the jars to the server as one zip (a chosen zip goes as it is), has the service deploy
	 * them, and returns the names of the jars deployed.
	 */
	private class UploadWorker extends SwingWorker<List<String>, String> {

		private final File[] files;
		private final String destination;

		UploadWorker(File[] files, String destination) {
			this.files = files;
			this.destination = destination;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected List<String> doInBackground() throws Exception {
			File zip;
			File tempZip = null;
			// Only a lone zip is sent as it is; the check ignores case, so "LIBS.ZIP" counts,
			// while [x.zip, y.jar] is packed into a new zip along with the zip.
			if (files.length == 1 && files[0].getName().toLowerCase().endsWith(".zip")) {
				zip = files[0];
			} else {
				publish("Packing");
				tempZip = File.createTempFile("jars", ".zip");
				// The set drops duplicate paths and keeps the selection order.
				Set<String> paths = new LinkedHashSet<String>();
				for (File file : files) {
					paths.add(file.getAbsolutePath());
				}
				try {
					ZipFileUtil.zipFiles(paths, tempZip.getAbsolutePath());
				} catch (Exception e) {
					// The finally block below is not yet in effect, so the temp file is removed
					// here before the failure is rethrown.
					if (!tempZip.delete()) {
						tempZip.deleteOnExit();
					}
					throw e;
				}
				zip = tempZip;
			}
			// The finally block deletes only a temp zip, whether upload or deploy fails; a zip the
			// user chose is never touched.
			try {
				publish("Uploading");
				IWebFileSystemService fileSystemService = (IWebFileSystemService) AdminServiceFactory.getInstance().getAdminService();
				String serverPath = FileUploader.getInstance(fileSystemService).uploadToTemp(zip);

				publish("Deploying");
				IJarDeploymentService deploymentService = (IJarDeploymentService) AdminServiceFactory.getInstance().getAdminService();
				// The service takes the zip's path on the server first, then the destination.
				WireResult result = deploymentService.deployJars(serverPath, destination);
				List<String> deployed = (List<String>) result.getResultData();
				// A null result is treated as empty, so done() shows the warning instead of
				// failing.
				return deployed == null ? new ArrayList<String>() : deployed;
			} finally {
				if (tempZip != null && !tempZip.delete()) {
					tempZip.deleteOnExit();
				}
			}
		}

		@Override
		protected void process(List<String> steps) {
			// Several published steps may arrive in one batch; only the newest is shown, e.g.
			// ["Packing", "Uploading"] shows "Uploading".
			progressBar.setString(steps.get(steps.size() - 1));
		}

		@Override
		protected void done() {
			// Runs before get() so the form unlocks even when the upload failed.
			uploadFinished();
			try {
				List<String> deployed = get();
				if (deployed.isEmpty()) {
					JOptionPane.showMessageDialog(mainPanel, "No jar was deployed to the destination setting [" + destination + "]. Check the server log.",
							PAGE_NAME, JOptionPane.WARNING_MESSAGE);
				} else {
					Log.info(CLASS_NAME, "done", "Deployed jars " + deployed);
					JOptionPane.showMessageDialog(mainPanel, "Uploaded Successfully: " + deployed, PAGE_NAME, JOptionPane.INFORMATION_MESSAGE);
				}
			} catch (Exception e) {
				showFailure("Error in uploading the jars", e);
			}
			// Reloads after every upload, success or failure, and shows any failure of the reload.
			refresh(true);
		}
	}
}
