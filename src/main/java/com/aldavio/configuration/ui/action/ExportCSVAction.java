/*
 * Exports the selected configs, which must all share one description, to a CSV file.
 * actionPerformed checks the selection and asks for confirmation, then lets the user choose a
 * target file and passes it to exportData. exportData moves the write off the event dispatch
 * thread and posts the success status or the error back to it.
 */
package com.aldavio.configuration.ui.action;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.ui.ConfigStatusBar;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.ui.UIUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class ExportCSVAction extends ConfigAction {

	private static final long serialVersionUID = 1L;

	public ExportCSVAction(ConfigMutableTreeNode configMutableTreeNode) {
		this(new ConfigMutableTreeNode[] { configMutableTreeNode });
	}

	public ExportCSVAction(ConfigMutableTreeNode[] configMutableTreeNodes) {
		super(configMutableTreeNodes, ConfigActionUtils.ActionId.EXPORT_CSV.toString(), "ExportCSV",
				IconsFactory.getImageIcon(ConfigUIUtil.class,
						ConfigConstants.ICON_NAME.EXPORT_CONFIG.toString()));
		putValue(SHORT_DESCRIPTION, "Export to a csv file");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The base class handler runs before the selection is read.
		super.actionPerformed(e);
		// get Selected Configs
		Set<Config> configs = getSelectedConfigs();
		if (configs == null || configs.isEmpty()) {
			UIUtils.showMessage("Please select config(s) you want to export and proceed.", parent);
			return;
		}

		// The selection's description supplies the display name in the confirmation, and the user
		// can cancel here before any file is chosen.
		if (!ConfigHelper.userConfirmsAction(configs, Collections.EMPTY_SET, ConfigNodeUtil
				.getDisplayName(configTreeNode.getConfigDescription()), "export", parent))
			return;

		JFileChooser fileChooser = new JFileChooser();

		fileChooser.addChoosableFileFilter(new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Directories stay visible so the user can navigate. Files match on a
				// case-insensitive ".csv" suffix.
				return (file.getName().toLowerCase().endsWith(".csv"))
						|| file.isDirectory();
			}

			@Override
			public String getDescription() {
				return "CSV file (*.csv)";
			}

		});

		final int approval = fileChooser.showSaveDialog(parent);

		if (approval == JFileChooser.APPROVE_OPTION) {
			File exportFile = fileChooser.getSelectedFile();
			String name = exportFile.getName();
			// Example: "report" becomes "report.csv" in the same directory. "data.CSV" is kept as
			// is, because the check is case-insensitive.
			if (!name.toLowerCase().endsWith(".csv")) {
				name = name + ".csv";
				exportFile = new File(exportFile.getParent(), name);
			}
			exportData(exportFile, configs);
		}
	}

	public void exportData(final File exportFile, final Set<Config> configs) {

		// Called on the event dispatch thread, it restarts itself on a new thread, which then
		// takes the else branch. The UI stays responsive while the file is written.
		if (SwingUtilities.isEventDispatchThread()) {
			// run the export on a thread other than the EDT
			new Thread(new Runnable() {
				public void run() {
					exportData(exportFile, configs);
				}
			}).start();
		} else {

			try {
				ConfigHelper.exportConfig(configs, configTreeNode.getConfigDescription(), exportFile.getAbsolutePath(),
						true);
				// Status and error updates are posted back through invokeLater because Swing
				// components belong to the event dispatch thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						ConfigStatusBar.getInstance().updateStatus(
								"Export completed Successfully to "
										+ exportFile.getAbsolutePath());
					}
				});
			} catch (final Exception e) {
				Log.logException(5, e);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						UIUtils.showError(e.getMessage(), parent);
					}
				});
			}
		}
	}

	@Override
	public boolean supportedInTree() {
		return false;
	}

	/**
	 * Only one description is allowed, because the export uses the column layout of
	 * configTreeNode's description.
	 */
	@Override
	public boolean supportMultipleConfigDescriptions() {
		return false;
	}
}
