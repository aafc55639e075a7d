/*
 * Edits a file or directory path through a JIDE file-name combo box whose popup holds a
 * JFileChooser configured from a FileChooserSpec. init creates the chooser and applies the spec's
 * start directory, selection mode and extension filters. It then builds a chooser panel that hands
 * out that chooser, and a combo box that hands out that panel as its popup. get, set and clear act
 * on the combo's selected item, and setTitle labels the panel. Because init replaces all three
 * objects, take the component from getEditorComponent only after the last init.
 */
package com.aldavio.configuration.ui.editor;

import com.indigo.neuron.gui.ExtensionFileFilter;
import com.jidesoft.combobox.FileNameChooserComboBox;
import com.jidesoft.combobox.FileNameChooserPanel;
import com.jidesoft.combobox.PopupPanel;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.AbstractPropertyEditor;
import com.aldavio.library.ui.editor.Editor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

public class FileChooserEditor extends AbstractPropertyEditor {
	private FileNameChooserComboBox combo;
	private FileNameChooserPanel panel;
	/**
	 * Returned by the panel's createFileChooser, so the popup uses the chooser that init
	 * configured.
	 */
	private JFileChooser fileChooser;

	public FileChooserEditor() {
		this(null);
	}

	public FileChooserEditor(FileChooserSpec spec) {
		init(spec);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.aldavio.library.ui.editor.Editor#init(java.lang.Object)
	 */
	@Override
	public void init(Object state) {
		// A fresh chooser is made on each call, so settings from an earlier spec do not carry
		// over; null or non-spec state leaves the chooser at its defaults.
		fileChooser = new JFileChooser();
		if (state instanceof FileChooserSpec) {
			FileChooserSpec spec = (FileChooserSpec) state;
			String currentDirectory = spec.getCurrentDirectory();
			// A null or empty directory keeps the chooser's own starting directory.
			if (currentDirectory != null && !currentDirectory.isEmpty()) {
				fileChooser.setCurrentDirectory(new File(currentDirectory));
			}

			if (spec.isAllowFilesAndDirectories()) {
				fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			}

			// This is applied after the files-and-directories mode, so when both flags are true,
			// directories only wins.
			if (spec.isAllowDirectoriesOnly()) {
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			}

			Map<String, String> filterExtensions = spec.getFileFilterExtensions();
			if (filterExtensions != null) {
				// add file filters
				for (Map.Entry<String, String> entry : filterExtensions.entrySet()) {
					// Each entry becomes one filter, with the key passed as the first argument and
					// the value as its only extension.
					fileChooser.addChoosableFileFilter(new ExtensionFileFilter(entry.getKey(), new String[] { entry.getValue() }));
				}
			}
			// The chooser's accept-all filter is offered unless the spec restricts selection to
			// the provided filters.
			fileChooser.setAcceptAllFileFilterUsed(!spec.isAllowOnlyProvidedFilters());
		}
		panel = new FileNameChooserPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			protected JFileChooser createFileChooser() {
				return fileChooser;
			}
		};

		// The combo uses the panel above as its popup instead of one it builds itself.
		combo = new FileNameChooserComboBox() {
			private static final long serialVersionUID = 1L;

			@Override
			public PopupPanel createPopupComponent() {
				return panel;
			}
		};
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.aldavio.library.ui.editor.Editor#clear()
	 */
	@Override
	public void clear() {
		combo.setSelectedItem(null);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.aldavio.library.ui.editor.Editor#get()
	 */
	@Override
	public Object get() throws Exception {
		// Returns whatever the combo holds as selected, which is null after clear.
		return combo.getSelectedItem();

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.aldavio.library.ui.editor.Editor#getEditorComponent()
	 */
	@Override
	public JComponent getEditorComponent() {
		return combo;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.aldavio.library.ui.editor.Editor#set(java.lang.Object)
	 */
	@Override
	public void set(Object value) {
		// Null is ignored, so clear is the only way to empty the selection.
		if (value == null || combo == null) {
			return;
		}

		combo.setSelectedItem(value);
	}

	public void setTitle(String title) {
		// Null or empty titles are ignored, and the previous title stays.
		if (title == null || title.isEmpty()) {
			return;
		}
		if (panel != null) {
			panel.setTitle(title);
		}
	}

	/**
	 * Options read by init; the shorter constructors default every flag to false and the directory
	 * to null.
	 */
	public static class FileChooserSpec implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Allow only directories
		 */
		boolean allowDirectoriesOnly;

		/**
		 * Allow both files and directories
		 */
		boolean allowFilesAndDirectories;

		/**
		 * Map of File name filter and its corresponding file extensions
		 */
		Map<String, String> fileFilterExtensions;

		/**
		 * Allow only mentioned file extensions
		 */
		boolean allowOnlyProvidedFilters;
		
		String currentDirectory;

		public FileChooserSpec(Map<String, String> fileFilterExtensions) {
			this(fileFilterExtensions, false);
		}

		public FileChooserSpec(Map<String, String> fileFilterExtensions, boolean allowOnlyProvidedFilters) {
			this(fileFilterExtensions, allowOnlyProvidedFilters, false);
		}

		public FileChooserSpec(Map<String, String> fileFilterExtensions, boolean allowOnlyProvidedFilters, boolean allowFilesAndDirectories) {
			this(fileFilterExtensions, allowOnlyProvidedFilters, allowFilesAndDirectories, false);
		}

		public FileChooserSpec(Map<String, String> fileFilterExtensions, boolean allowOnlyProvidedFilters, boolean allowFilesAndDirectories, boolean allowDirectoriesOnly) {
			this(fileFilterExtensions, allowOnlyProvidedFilters, allowFilesAndDirectories, allowDirectoriesOnly, null);
		}

		public FileChooserSpec(Map<String, String> fileFilterExtensions, boolean allowOnlyProvidedFilters, boolean allowFilesAndDirectories, boolean allowDirectoriesOnly, String currentDirectory) {
			this.fileFilterExtensions = fileFilterExtensions;
			this.allowOnlyProvidedFilters = allowOnlyProvidedFilters;
			this.allowFilesAndDirectories = allowFilesAndDirectories;
			this.allowDirectoriesOnly = allowDirectoriesOnly;
			this.currentDirectory = currentDirectory;
		}

		public void setFileFilters(Map<String, String> fileFilterExtensions) {
			this.fileFilterExtensions = fileFilterExtensions;
		}

		public Map<String, String> getFileFilterExtensions() {
			return fileFilterExtensions;
		}

		public void setAllowDirectoriesOnly(boolean allowDirectoriesOnly) {
			this.allowDirectoriesOnly = allowDirectoriesOnly;
		}

		public boolean isAllowDirectoriesOnly() {
			return allowDirectoriesOnly;
		}

		/**
		 * Writes the same flag that isAllowFilesAndDirectories reads, which init turns into
		 * FILES_AND_DIRECTORIES mode.
		 */
		public void setSelectFilesOnly(boolean allowFilesAndDirectories) {
			this.allowFilesAndDirectories = allowFilesAndDirectories;
		}

		public boolean isAllowFilesAndDirectories() {
			return allowFilesAndDirectories;
		}

		public void setAllowOnlyProvidedFilters(boolean allowOnlyProvidedFilters) {
			this.allowOnlyProvidedFilters = allowOnlyProvidedFilters;
		}

		public boolean isAllowOnlyProvidedFilters() {
			return allowOnlyProvidedFilters;
		}

		public String getCurrentDirectory() {
			return currentDirectory;
		}

		public void setCurrentDirectory(String currentDirectory) {
			this.currentDirectory = currentDirectory;
		}

	}

	/**
	 * Test harness: the spec sets both files-and-directories and directories-only, so the chooser
	 * ends in directories-only mode with an XML filter; OK prints the selection and then clears
	 * it.
	 */
	public static void main(String[] args) {
		Editor fileChooserEditor = new FileChooserEditor();
		Map<String, String> filters = new HashMap<String, String>();
		filters.put("XML", ".xml");
		FileChooserSpec spec = new FileChooserSpec(filters, false, true, true);
		// Calling init again replaces the combo built by the constructor, which is why the
		// component is fetched only afterwards.
		fileChooserEditor.init(spec);

		JPanel p = new JPanel(new BorderLayout());
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				try {
					System.out.println(fileChooserEditor.get());
					fileChooserEditor.clear();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});

		p.add(fileChooserEditor.getEditorComponent(), BorderLayout.CENTER);
		p.add(okButton, BorderLayout.SOUTH);

		UIUtils.showInDialog("File chooser Test", p, null);
	}
}
