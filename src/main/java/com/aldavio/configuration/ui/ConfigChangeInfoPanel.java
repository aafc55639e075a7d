/*
 * Shows, in a three-column read-only table, the properties that differ between a GUI-side config
 * and the stored config with the same key and id, with added entries listed before modified ones.
 * The constructor builds a ConfigChangeInfo through ConfigHelper. initComponents then creates the
 * model, the table and the scroll pane in that order, since each step reads the field the step
 * before it set. Renderers and editors are chosen per row from the child ConfigDescription
 * matching the row's key. Values whose editor class has a registered icon are drawn as that icon,
 * and a click opens the editor in a modeless dialog cached by title in dialogMap.
 */
package com.aldavio.configuration.ui;

import com.indigo.neuron.gui.multimonitor.MultiMonitorUtilities;
import com.indigo.utils.Log;
import com.jidesoft.grid.ColorCellRenderer;
import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.PasswordCellRenderer;
import com.jidesoft.tooltip.BalloonTip;
import com.jidesoft.tooltip.shapes.RoundedRectangularBalloonShape;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.reference.ConfigLinkDependencyManager;
import com.aldavio.configuration.ui.common.PatchedIcon;
import com.aldavio.configuration.ui.editor.ConfigEditorIconRegistry;
import com.aldavio.configuration.ui.table.renderer.ConfigDecimalFormatRenderer;
import com.aldavio.configuration.ui.table.renderer.CustomPasswordCellRenderer;
import com.aldavio.configuration.ui.table.renderer.MasterConfigRenendrer;
import com.aldavio.configuration.util.ConfigChangeInfo;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.configuration.util.ValueProviderHelper;
import com.aldavio.library.ui.editor.Editor;
import com.aldavio.library.util.StringUtils;
import com.aldavio.themes.ThemeFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.collections.CollectionUtils;

public class ConfigChangeInfoPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private JideTable table;
	private AbstractTableModel tableModel;
	
	private ConfigChangeInfo configChangeInfo;
	private Map<String, JDialog> dialogMap = new HashMap<String, JDialog>();
	
	/**
	 * Resolves the description by the config key, and the stored config by a ConfigPath of key and
	 * id, from the shared ConfigCollectionManager, then delegates to the three-argument
	 * constructor.
	 */
	public ConfigChangeInfoPanel(Config guiConfig) {
		this(ConfigCollectionManager.getInstance().getConfigDescriptionCollection().lookupByConfigKey(guiConfig.getKey()),
				guiConfig, ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigPath(new ConfigPath((guiConfig.getKey()), guiConfig.getId())));
	}
	
	/**
	 * configChangeInfo must be set before initComponents, because the table model constructor
	 * reads its added and modified maps.
	 */
	public ConfigChangeInfoPanel(ConfigDescription cd, Config guiConfig, Config dbConfig) {
		this.configChangeInfo = ConfigHelper.getConfigChangeInfo(guiConfig, dbConfig, cd);
		
		initComponents();
	}
	
	/**
	 * Order matters: createTable wraps tableModel and createComponents wraps table, so calling
	 * them in another order would hand null to the JideTable or the JScrollPane.
	 */
	public void initComponents() {
		createTableModel();
		createTable();
		createComponents();
	}
		
	protected void createTableModel() {
		tableModel = new ConfigChangeInfoTableModel();
	}
	
	protected void createTable() {
		// Renderer and editor are chosen per cell rather than per column class, because each row
		// can hold a value of a different type; the table also owns one reused BalloonTip for
		// dependent-link hints.
		table = new JideTable(tableModel) {
			private static final long serialVersionUID = 1L;
			private BalloonTip btip = new BalloonTip();
			
			@Override
			public TableCellRenderer getCellRenderer(int row, int column) {
				ConfigDescription childCd = getConfigDescriptionAtRow(row);
				// Column 0 holds the property name; a property whose ConfigLinkDependencyManager
				// lookup returns any dependent link gets MasterConfigRenendrer, otherwise the
				// default renderer.
				if(column == 0) {
					if(childCd != null && CollectionUtils.isNotEmpty(ConfigLinkDependencyManager.getInstance().getDependantLinks(childCd.getParent().getKey(), childCd.getKey()))) {
						return new MasterConfigRenendrer(childCd);
					} else {
						return super.getCellRenderer(row, column);
					}
				} 
				
				if(childCd == null) {
					return super.getCellRenderer(row, column);
				}
				
				// Type checks run in order: Color, then Double or Float, then masked values, and
				// only after that the icon-capable ConfigChangeInfoRenderer; a masked Color
				// therefore still shows its colour.
				if(childCd.getType() == Color.class) {
					return new ColorCellRenderer();
				} else if(childCd.getType() == Double.class || childCd.getType() == Float.class) {
					return new ConfigDecimalFormatRenderer();
				} else {
					if(childCd.isObfuscate()) {
						PasswordCellRenderer passwordCellRenderer = null;
						// A String masking pattern, when present as a custom property, is passed
						// to the password renderer; a value of any other type falls back to the
						// no-argument form.
						Object maskingCustomProperty = childCd.getCustomProperty(ConfigDescription.CUSTOM_PROPERTY.INTELLIGENT_MASKING_PATTERN.getKey());
						if(maskingCustomProperty != null && maskingCustomProperty instanceof String) {
							passwordCellRenderer = new CustomPasswordCellRenderer((String) maskingCustomProperty);
						} else {
							passwordCellRenderer = new CustomPasswordCellRenderer();
						}
						return passwordCellRenderer;
					}
					
					String editorClassName = ConfigHelper.getEditorClassName(childCd);
					return new ConfigChangeInfoRenderer(editorClassName);
				}
			}
			
			public TableCellEditor getCellEditor(int row, int column) {
				// Editing only goes through ConfigChangeInfoEditor when
				// getIconizedConfigDescriptionEditor returns an editor, that is when its class has
				// a registered icon; the editor is set read-only because the panel only displays
				// changes.
				if(column == 0) {
					return super.getCellEditor(row, column);
				}
				
				ConfigDescription childCd = getConfigDescriptionAtRow(row);
				if(childCd == null) {
					return super.getCellEditor(row, column);
				}
				
				Editor editor = getIconizedConfigDescriptionEditor(childCd);
				if(editor != null) {
					editor.setEditable(false);
					return new ConfigChangeInfoEditor(editor);
				}
				
				return super.getCellEditor(row, column);
			}
			
			@Override
			public String getToolTipText(MouseEvent mouseEvent) {
				int row = rowAtPoint(mouseEvent.getPoint());
				int column = columnAtPoint(mouseEvent.getPoint());
				// Any balloon from an earlier hover is hidden first, so it stays open only while
				// the mouse keeps landing on the marker image.
				if (btip.isVisible()) {
					btip.setVisible(false);
				}
				Object value = getValueAt(row, column);
				
				ConfigDescription configDesc = getConfigDescriptionAtRow(row);
				if(configDesc != null) {
					// Spaces replaced so the measured width approximates the rendered name
					String str = configDesc.getDisplayName().replace(' ', 'c');
					int strWidth = SwingUtilities.computeStringWidth(getGraphics().getFontMetrics(), str);
					Rectangle rect = getCellRect(row, column, true);
					// For example, with the cell starting at x 0 and a measured name width of 80,
					// the balloon appears only for mouse x strictly between 80 and 100, and only
					// in column 0.
					if (hasDependents(configDesc) && isMouseOverImage(mouseEvent.getPoint(), strWidth, rect) && (column == 0)) {
						showMasterBalloonTip(ConfigChangeInfoPanel.this.table, configDesc, mouseEvent.getPoint(), rect);
					}
				}
				
				// The standard tooltip shows the full value only when needToolTip finds its text
				// wider than the cell.
				if(value != null && needToolTip(mouseEvent)) {
					return value.toString();
				}
				
				return null;
			}
			
			private boolean hasDependents(ConfigDescription cd) {
				return !ConfigLinkDependencyManager.getInstance().getDependantLinks(cd.getParent().getKey(), cd.getKey()).isEmpty();
			}
			
			private JLabel createToolTipContent(String toolTip) {
				JLabel label = new JLabel();
				label.setText(toolTip);
				return label;
			}
			
			// Hides, refills and repacks the single shared balloon, then shows it at the mouse x
			// offset added to the cell's x and at the cell's top edge.
			private void showBalloonTip(JTable pTable, String toolTip, Rectangle rect, Point p) {
				if (btip.isVisible()) {
					btip.setVisible(false);
				}
				btip.setContent(createToolTipContent(toolTip));
				btip.packPopup();
				RoundedRectangularBalloonShape bshape = new RoundedRectangularBalloonShape();
				bshape.setPosition(4);
				btip.setBalloonShape(bshape);
				btip.setBackground(ThemeFactory.getThemeManager().getConfigTooltipBackgroundColor());
				btip.setSize(pTable.getSize());
				if (!btip.isVisible()) {
					btip.show(pTable, (int) rect.getX() + p.x, (int) rect.getY());
				}
			}
			
			// Builds HTML such as "Dependent Links:" followed by "1)a" and "2)b" on separate lines
			// for two links, numbering from 1 in the order the dependency manager returns them.
			private void showMasterBalloonTip(JTable pTable, ConfigDescription masterCd, Point p, Rectangle rect) {
				int count = 1;
				String masterTip = null;
				StringBuilder sbBuilder = new StringBuilder();
				List<String> dependentList = null;
				dependentList = ConfigLinkDependencyManager.getInstance().getDependantLinks(masterCd.getParent().getKey(), masterCd.getKey());
				sbBuilder = sbBuilder.append("<html>");
				sbBuilder.append("Dependent Links:");
				for (String s : dependentList) {
					sbBuilder = sbBuilder.append("<br>").append(count).append(")").append(s);
					count++;
				}
				sbBuilder.append("</html>");
				masterTip = sbBuilder.toString();
				showBalloonTip(pTable, masterTip, rect, p);
			}
			
			// imageWidth is the width taken for the marker drawn right after the name text; both
			// bounds are strict, so the edge pixels do not count.
			private boolean isMouseOverImage(Point p, int stringWidth, Rectangle rect) {
				int imageWidth = 20;
				return (p.getX() > rect.getX() + stringWidth) && (p.getX() < rect.getX() + stringWidth + imageWidth);
			}		
			
			private boolean needToolTip(MouseEvent mouseEvent) {				
				int row = rowAtPoint(mouseEvent.getPoint()); 
				int column = columnAtPoint(mouseEvent.getPoint());

				Config config = ((ConfigChangeInfoTableModel) tableModel).getConfigAtRow(row);
				// Icon-drawn value cells never get a text tooltip, since ConfigChangeInfoRenderer
				// blanks their text.
				if(column != 0 && isIconizedEditor(config.getKey())) {
					return false;
				}
				
				Object value = getValueAt(row, column);
				int strWidth = SwingUtilities.computeStringWidth(getGraphics().getFontMetrics(), value.toString());
				int cellRectWidth = getCellRect(row, column, true).width;
				// Uses the plain toString width against the cell width including spacing; an equal
				// width does not trigger a tooltip.
				if(strWidth > cellRectWidth) {
					return true;
				}
				return false;
			}
		} ;
		
		// Columns stay fixed because every model and renderer lookup uses the column index
		// directly.
		table.getTableHeader().setReorderingAllowed(false);
		table.setCellSelectionEnabled(false);
	}
	
	public void createComponents() {
		setLayout(new BorderLayout());
		
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// The viewport is sized to the table's preferred size at creation, so the initial height
		// fits all change rows.
		table.setPreferredScrollableViewportSize(table.getPreferredSize());
		
		add(scrollPane, BorderLayout.CENTER);
	}
	
	/**
	 * True when the description exists and ConfigEditorIconRegistry has an icon for its editor
	 * class name; this decides both tooltips and editability.
	 */
	private boolean isIconizedEditor(String configKey) {
		ConfigDescription cd = getChildConfigDescription(configKey);	
		if(cd == null) {
			return false;
		}
		
		String editorClassName = ConfigHelper.getEditorClassName(cd);
		Icon icon = ConfigEditorIconRegistry.getInstance().getIcon(editorClassName);	
		if(icon != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Creates an editor via ConfigEditorFactory and keeps it only when its runtime class has a
	 * registered icon; a factory exception is logged and treated as no editor, so the cell falls
	 * back to the default editor.
	 */
	private Editor getIconizedConfigDescriptionEditor(ConfigDescription cd) {
		if(cd == null) {
			return null;
		}
		
		Editor editor = null;
		try {
			editor = ConfigEditorFactory.getEditor(cd);
		} catch (Exception e) {
			Log.error(getClass().getName(), "getIconizedConfigDescriptionEditor",  e.getMessage());
		}
		
		if(editor != null) {
			Icon icon = ConfigEditorIconRegistry.getInstance().getIcon(editor.getClass().getName());
			if(icon == null) {
				editor = null;
			}
		}
		
		return editor;
	}
		
	/**
	 * The child description is found by the config's key under the panel's parent description, and
	 * null comes back when that parent is null.
	 */
	private ConfigDescription getConfigDescriptionAtRow(int row) {
		Config config = ((ConfigChangeInfoTableModel) tableModel).getConfigAtRow(row);		
		if(config == null) {
			return null;
		}
		
		return getChildConfigDescription(config.getKey());
	}
	
	private ConfigDescription getChildConfigDescription(String childCdKey) {
		ConfigDescription cd = this.configChangeInfo.getConfigDescription();
		if(cd != null) {
			return cd.getChild(childCdKey);
		}
		
		return null;
	}

	/**
	 * Falls back to the raw key when no description matches, so rows for unknown keys still show a
	 * name.
	 */
	private String getConfigDisplayName(String configKey) {
		ConfigDescription childCd = getChildConfigDescription(configKey);
		if(childCd != null) {
			return ConfigNodeUtil.getDisplayName(childCd);
		}
		
		return configKey;
	}
	
	/**
	 * At most one dialog per title is kept: a request for a title already in dialogMap just
	 * reshows that dialog and leaves the passed editor unused.
	 */
	private void showEditorInDialog(Editor editor, String dialogTitle) {
		JDialog cachedDialog = dialogMap.get(dialogTitle);
		if(cachedDialog != null) {
			cachedDialog.setVisible(true);
			return;
		}
		
		JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this));
		dialog.setMinimumSize(new Dimension(100, 100));
		dialog.setModalityType(Dialog.ModalityType.MODELESS);
		dialog.setTitle(dialogTitle);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		

		// The closing listener removes the entry by the dialog's title, so the next request for it
		// builds a fresh dialog instead of reshowing a disposed one.
		dialogMap.put(dialogTitle, dialog);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				String title = ((JDialog)e.getComponent()).getTitle();
				dialogMap.remove(title);				
				super.windowClosing(e);
			}
		});
		
		JPanel panelInDialog = new JPanel(new BorderLayout());
		panelInDialog.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		
		panelInDialog.add(editor.getEditorComponent(), BorderLayout.CENTER);
		dialog.add(panelInDialog);
		dialog.pack();
		MultiMonitorUtilities.centerComponent(dialog);
		dialog.setVisible(true);
	}
	
	/**
	 * Rows are fixed at construction: added configs first, in the added map's iteration order,
	 * then the keys of the modified map, which hold the old values while the map values hold the
	 * new ones.
	 */
	private class ConfigChangeInfoTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		private final String[] columns = {"Property", "New Value", "Old Value"};
		public List<Config> configs = new LinkedList<Config>();
		
		private Map<Config, Config> modifiedConfigs;
		private Map<String, Config> addedConfigs;
		
		public ConfigChangeInfoTableModel() {
			initConfigChangeInfo();
		}
		
		public int getColumnCount() {
			return 3;
		}

		public String getColumnName(int column) {
			return columns[column];
		}

		public Object getValueAt(int row, int column) {
			Config config = configs.get(row);
			ConfigDescription childCd = getChildConfigDescription(config.getKey());
			
			// Example: for a modified row, column 1 reads the map value and column 2 the row
			// config itself; for an added row, column 1 reads the added config and column 2 breaks
			// out to null because there is no old value.
			switch (column) {
				case 0:
					return getConfigDisplayName(config.getKey());
				case 1:
					if(modifiedConfigs.containsKey(config)) {
						return getValue(childCd, modifiedConfigs.get(config).getValue());
					} else if(addedConfigs.containsKey(config.getKey())) {
						return getValue(childCd, addedConfigs.get(config.getKey()).getValue());
					}
				case 2:
					if (addedConfigs.containsKey(config.getKey())) {
						break;
					} 
					return getValue(childCd, config.getValue());
			}

			return null;
		}
		
		/**
		 * When a value-provider map is set up for the description, its display text replaces the
		 * raw value; a null display text keeps the raw value.
		 */
		private Object getValue(ConfigDescription childCd, Object value) {
			if(childCd != null && ValueProviderHelper.isValueProviderMapConfigured(childCd)) {
				String displayValue = ValueProviderHelper.getDisplayValue(childCd, value);
				if(displayValue != null) {
					return displayValue;
				}
			}
			
			return value;
		}

		public int getRowCount() {
			return configs.size();
		}
		
		/**
		 * Only icon-drawn value cells are editable, which is what lets a click reach
		 * ConfigChangeInfoEditor and open the dialog.
		 */
		public boolean isCellEditable(int row, int column) {
			if(column == 0)  {
				return false;
			}
			
			Config config = configs.get(row);
			if(isIconizedEditor(config.getKey())) {
				return true;
			}
			
			return false;
		}
		
		public Config getConfigAtRow(int row) {
			return configs.get(row);
		}
		
		/**
		 * addedConfigs is keyed by config key while modifiedConfigs is keyed by the old Config
		 * object, which is why getValueAt looks them up differently.
		 */
		private void initConfigChangeInfo() {
			addedConfigs = configChangeInfo.getAddedConfigs();
			modifiedConfigs = configChangeInfo.getModifiedConfigs();
			for (Map.Entry<String, Config> entry : addedConfigs.entrySet()) {
				configs.add(entry.getValue());
			}

			configs.addAll(modifiedConfigs.keySet());
		}
	}
	
	/**
	 * A new renderer is created on each getCellRenderer call for that row's editor class name;
	 * without a registered icon it acts as a centred default text renderer.
	 */
	private class ConfigChangeInfoRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;
		private String editorClassName;
		private ConfigChangeInfoIcon changeInfoIcon = new ConfigChangeInfoIcon();

		public ConfigChangeInfoRenderer(String editorClassName) {
			this.editorClassName = editorClassName;
			setHorizontalAlignment(SwingConstants.CENTER);
		}
		
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			if(StringUtils.notNullOrEmpty(editorClassName)) {
				Icon icon = ConfigEditorIconRegistry.getInstance().getIcon(editorClassName);
				if(icon != null) {
					setText("");
					// The new value is wrapped in ConfigChangeInfoIcon so it carries a marker,
					// while the old value shows the plain icon; text is cleared in both cases.
					if(column == 1) {
						changeInfoIcon.setIcon(icon);
						setIcon(changeInfoIcon);
					} else if(column == 2) {
						setIcon(icon);
					}
				} 
			}
			
			return this;
		}
	}
	
	/**
	 * Instead of an in-cell component, it loads the value into the read-only editor and opens it
	 * in a dialog titled like "New Value : Timeout"; returning null embeds nothing in the cell,
	 * and getCellEditorValue yields an empty string.
	 */
	private class ConfigChangeInfoEditor extends AbstractCellEditor implements TableCellEditor {
		private static final long serialVersionUID = 1L;
		private Editor editor;
		public ConfigChangeInfoEditor(Editor editor) {
			this.editor = editor;
		}
		
		@Override
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
			Config childConfig = ((ConfigChangeInfoTableModel) tableModel).getConfigAtRow(row);
			String dialogTitle = getConfigDisplayName(childConfig.getKey());
			dialogTitle = tableModel.getColumnName(column) + " : " + dialogTitle;
			
			editor.set(value);
			showEditorInDialog(editor, dialogTitle);
			
			return null;
		}
		
		@Override
		public Object getCellEditorValue() {
			return "";
		}
		
	}
		
	private class ConfigChangeInfoIcon extends PatchedIcon {
		public ConfigChangeInfoIcon() {
			super();
		}
		
		// Paints the wrapped icon with a small marker at its top right corner
		public void paintIcon(Component c, Graphics g, int x, int y) {
			if (icon == null) {
				return;
			}
			// Example: a 24 by 24 icon gets an 8 by 8 marker passed to fillColor at x + 22 and y,
			// starting 2 pixels inside its right edge, and the marker is painted before the icon
			// itself.
			int width = getIconWidth() / 3;
			int height = getIconHeight() / 3;
			fillColor(g, x + getIconWidth() - 2, y, width, height);
			this.icon.paintIcon(c, g, x, y);
		}
	}
}
