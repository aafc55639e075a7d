package com.aldavio.configuration.util;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.ui.AbstractConfigGUI;
import com.aldavio.configuration.ui.ConfigGuiComponent;
import com.aldavio.configuration.ui.editor.ConfigPropertyCellEditor;
import com.aldavio.configuration.ui.table.renderer.CustomPasswordCellRenderer;
import com.aldavio.configuration.ui.tree.AbstractTreeViewer;
import com.aldavio.configuration.ui.tree.ConfigTreeViewer;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.Editor;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.CellEditor;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Static helpers shared by the config GUI: icons, actions, dialogs, renderers and layout.
 * <p>
 * The class also anchors icon look-ups (IconsFactory.getImageIcon(ConfigUIUtil.class, path)); the
 * icon paths start with "/", so they resolve from the classpath root.
 */
public final class ConfigUIUtil {

	private static final String CLASS_NAME = ConfigUIUtil.class.getName();

	/** Name of the method that custom config actions call on their target. */
	private static final String CUSTOM_CONFIG_ACTION_METHOD = "customConfigAction";

	private static final Pattern HTML_LINE_BREAK = Pattern.compile("<\\s*br\\s*/?\\s*>", Pattern.CASE_INSENSITIVE);

	private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");

	private static final int SPLIT_PANE_DIVIDER_SIZE = 6;

	private ConfigUIUtil() {
	}

	/**
	 * Returns an action, named after the custom action, that calls
	 * {@code customConfigAction(ActionEvent)} on the target. The action command is the custom
	 * action name, so the target can look the action up again. Fails when the target has no such
	 * public method.
	 */
	public static GenericAction getCustomConfigAction(Object target, String actionName) throws Exception {
		GenericAction action = new GenericAction(target, CUSTOM_CONFIG_ACTION_METHOD, actionName, null, actionName,
				null, null);
		action.putValue(Action.ACTION_COMMAND_KEY, actionName);
		return action;
	}

	/**
	 * Returns the "Add" action of the tree viewer's popup menu, which lets the viewer add a child
	 * config under the selected node.
	 */
	@SuppressWarnings("serial")
	public static Action getAddNodeAction(final ConfigTreeViewer viewer) {
		return new AbstractAction("Add", getIcon(ConfigConstants.ICON_NAME.ADD_CUSTOM_CONFIG)) {
			public void actionPerformed(ActionEvent e) {
				viewer.addConfigAction(e);
			}
		};
	}

	/**
	 * Builds the component showing a property's custom editor outside the property table, for
	 * example in a dialog. The editor of a ConfigPropertyCellEditor is given the value, or, when
	 * value is null, the property's current value in the config, and is made read only when asked.
	 * Any other cell editor gets a label with the value's text.
	 *
	 * @param cellEditor the cell editor registered for the property
	 * @param cd the description of the config that holds the property
	 * @param propertyName the key of the property
	 * @param config the config that holds the property; may be null
	 * @param value the value to show, or null for the config's value
	 * @param readOnly true to show the editor disabled
	 */
	public static Component getCustomEditorComponent(CellEditor cellEditor, ConfigDescription cd, String propertyName,
			Config config, Object value, boolean readOnly) {
		if (value == null && config != null && config.getChild(propertyName) != null) {
			value = config.getChild(propertyName).getValue();
		}
		if (cellEditor instanceof ConfigPropertyCellEditor) {
			Editor editor = ((ConfigPropertyCellEditor) cellEditor).getEditor();
			editor.set(value);
			if (readOnly) {
				editor.setEditable(false);
			}
			return editor.getEditorComponent();
		}
		Log.warning(CLASS_NAME, "getCustomEditorComponent", "No custom editor for property " + propertyName
				+ (cd != null ? " of " + cd.getKey() : "") + "; showing its value as text");
		JLabel label = new JLabel(value == null ? "" : value.toString());
		label.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		return label;
	}

	/**
	 * Shows the component in a modal dialog over the owner frame.
	 */
	public static void showInDialog(String title, Component content, JFrame owner) {
		UIUtils.showInDialog(title, content, owner);
	}

	public static Icon getGlobalConfigIcon() {
		return getIcon(ConfigConstants.ICON_NAME.GLOBALCONFIG);
	}

	public static Icon getSingleInstanceIcon() {
		return getIcon(ConfigConstants.ICON_NAME.SINGLE_INSTANCE_ICON);
	}

	public static Icon getReadOnlyIcon() {
		return getIcon(ConfigConstants.ICON_NAME.READ_ONLY_CONFIG);
	}

	public static Icon getValidationErrorIcon() {
		return getIcon(ConfigConstants.ICON_NAME.ERROR);
	}

	public static Icon getUnLoadedTreeNodeIcon() {
		return getIcon(ConfigConstants.ICON_NAME.UN_LOAD);
	}

	public static Icon getUncommitedConfigIcon() {
		return getIcon(ConfigConstants.ICON_NAME.UN_COMMITED_CONFIG);
	}

	private static Icon getIcon(ConfigConstants.ICON_NAME iconName) {
		return IconsFactory.getImageIcon(ConfigUIUtil.class, iconName.toString());
	}

	/**
	 * Returns a masking renderer for a password property. Values matching the description's
	 * intelligent masking pattern, when it has one, are shown in plain text.
	 */
	public static TableCellRenderer getPasswordRenderer(ConfigDescription cd) {
		Object maskingPattern = cd == null ? null
				: cd.getCustomProperty(ConfigDescription.CUSTOM_PROPERTY.INTELLIGENT_MASKING_PATTERN.getKey());
		if (maskingPattern instanceof String) {
			return new CustomPasswordCellRenderer((String) maskingPattern);
		}
		return new CustomPasswordCellRenderer();
	}

	/**
	 * Returns the user object of the node selected in the config GUI's navigation tree, or null
	 * when there is no GUI, no tree or no selection.
	 */
	public static Object getSelectedConfigNode() {
		AbstractConfigGUI gui = ConfigGuiComponent.getInstance().getConfigGUIInstance();
		if (gui == null) {
			return null;
		}
		AbstractTreeViewer tree = gui.getConfigNavigationTree();
		if (tree == null) {
			return null;
		}
		DefaultMutableTreeNode node = tree.getSelectedNode();
		return node == null ? null : node.getUserObject();
	}

	/**
	 * Returns a split pane with the given orientation that redraws while the divider moves and
	 * can be collapsed with one click.
	 */
	public static JSplitPane getSplitPane(int orientation) {
		JSplitPane splitPane = new JSplitPane(orientation);
		splitPane.setContinuousLayout(true);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerSize(SPLIT_PANE_DIVIDER_SIZE);
		splitPane.setBorder(BorderFactory.createEmptyBorder());
		return splitPane;
	}

	/**
	 * True when the text, ignoring surrounding blanks and case, starts with an html tag.
	 */
	public static boolean isHtmlString(String text) {
		return text != null && text.trim().toLowerCase().startsWith("<html>");
	}

	/**
	 * Turns html text into plain text: line breaks become new lines and all other tags are
	 * dropped, so "&lt;HTML&gt;a&lt;BR&gt;b&lt;/HTML&gt;" gives "a\nb". Null stays null.
	 */
	public static String removeHTML(String text) {
		if (text == null) {
			return null;
		}
		String plain = HTML_LINE_BREAK.matcher(text).replaceAll("\n");
		return HTML_TAG.matcher(plain).replaceAll("");
	}

	/**
	 * Lays out the first rows * cols components of the parent, which must use a SpringLayout, in a
	 * grid where each column is as wide as its widest component and each row as high as its
	 * highest one.
	 *
	 * @param initX the x of the first column
	 * @param initY the y of the first row
	 * @param xPad the gap between columns
	 * @param yPad the gap between rows
	 */
	public static void makeCompactGrid(Container parent, int rows, int cols, int initX, int initY, int xPad, int yPad) {
		if (!(parent.getLayout() instanceof SpringLayout)) {
			Log.error(CLASS_NAME, "makeCompactGrid", "The container must use a SpringLayout");
			return;
		}
		SpringLayout layout = (SpringLayout) parent.getLayout();

		Spring x = Spring.constant(initX);
		for (int c = 0; c < cols; c++) {
			Spring width = Spring.constant(0);
			for (int r = 0; r < rows; r++) {
				width = Spring.max(width, getConstraints(parent, r, c, cols).getWidth());
			}
			for (int r = 0; r < rows; r++) {
				SpringLayout.Constraints constraints = getConstraints(parent, r, c, cols);
				constraints.setX(x);
				constraints.setWidth(width);
			}
			x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
		}

		Spring y = Spring.constant(initY);
		for (int r = 0; r < rows; r++) {
			Spring height = Spring.constant(0);
			for (int c = 0; c < cols; c++) {
				height = Spring.max(height, getConstraints(parent, r, c, cols).getHeight());
			}
			for (int c = 0; c < cols; c++) {
				SpringLayout.Constraints constraints = getConstraints(parent, r, c, cols);
				constraints.setY(y);
				constraints.setHeight(height);
			}
			y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
		}

		// The parent ends one pad beyond the last column and row.
		SpringLayout.Constraints parentConstraints = layout.getConstraints(parent);
		parentConstraints.setConstraint(SpringLayout.SOUTH, y);
		parentConstraints.setConstraint(SpringLayout.EAST, x);
	}

	private static SpringLayout.Constraints getConstraints(Container parent, int row, int col, int cols) {
		SpringLayout layout = (SpringLayout) parent.getLayout();
		return layout.getConstraints(parent.getComponent(row * cols + col));
	}

	/**
	 * Asks the user to confirm, showing the message component, and returns the JOptionPane option
	 * chosen (for example YES_OPTION), or CLOSED_OPTION when the dialog is closed.
	 *
	 * @param icon the icon to show; null for the default question icon
	 */
	public static int showConfirmationDialog(Component parent, JComponent message, Icon icon, String title,
			int optionType) {
		return JOptionPane.showConfirmDialog(parent, message, title, optionType, JOptionPane.QUESTION_MESSAGE, icon);
	}
}
