/*
 * Colors and decorates property-table cells by whether their config description is required,
 * optional, editable or has dependent links. A delegate or the default label renders first, then
 * the cell is reset to the table's normal or selection colors. The property for the row is found
 * and its child description is looked up by name. Editable unselected cells get the required or
 * optional tint, and read-only cells are disabled with colors and border cleared. Cells with
 * dependent links go to getAnchorCcomponent and other required cells get the required icon; both
 * paths wrap labels in one shared composite label or pass inline panels to
 * customizeInlineComponent.
 */
package com.aldavio.configuration.ui.table.renderer;

import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.reference.ConfigLinkDependencyManager;
import com.aldavio.configuration.ui.editor.ConfigDescriptionPropertyEditor;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.themes.ThemeFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * PropertiesColorRenderer.java highlight the required and optional properties.
 * This is an wrapper of the {@link TableCellRenderer}
 * 
 */
public class PropertiesColorRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private TableCellRenderer renderer;

	private ConfigDescription configDescription;

	private PropertyTableModel<Property> tableModel;

	/**
	 * These theme colors are only initial values, because the constructor replaces both with its
	 * arguments, even with null.
	 */
	private Color optionalPropertyBackGroundColor = ThemeFactory
			.getThemeManager().getOptionalConfigdescriptionBackgroundColor();

	private Color requiredPropertyBackGroundColor = ThemeFactory
			.getThemeManager().getMandatoryConfigdescriptionBackgroundColor();

	/**
	 * One container reused for every decorated label cell. It is cleared and refilled on each call
	 * and holds the delegate's label, a 3-pixel gap and an icon label.
	 */
	private JLabel compositeLabel = new JLabel();

	private JLabel requiredIconLabel = new JLabel();

	/**
	 * When false, required label cells without dependent links keep their plain component and get
	 * no icon, while inline panels still get one.
	 */
	private boolean setRequiredIcon = true;

	private JLabel dependentIconLabel = new JLabel();

	private JLabel requireDependentIconLabel = new JLabel();

	/**
	 * Create the renderer for the optional configDescriptions.
	 * 
	 * @param configDescription
	 *            of the optional property.
	 * @param actualTableModel
	 *            to find the property from the actual row.
	 */
	public PropertiesColorRenderer(
			final ConfigDescription configDescription,
			final PropertyTableModel<Property> actualTableModel,
			final Color requiredPropertyBackGroundColor,
			final Color optionalPropertyBackGroundColor,
			final boolean setRequiredIcon) {
		this(null, configDescription, actualTableModel,
				requiredPropertyBackGroundColor, optionalPropertyBackGroundColor,
				setRequiredIcon);
	}

	/**
	 * Create the renderer for the optional configDescriptions.
	 * 
	 * @param renderer
	 *            for the cell.
	 * @param configDescription
	 *            of the optional property.
	 * @param actualTableModel
	 *            to find the property from the actual row.
	 */
	public PropertiesColorRenderer(
			final TableCellRenderer renderer,
			final ConfigDescription configDescription,
			final PropertyTableModel<Property> actualTableModel,
			final Color requiredPropertyBackGroundColor,
			final Color optionalPropertyBackGroundColor,
			final boolean setRequiredIcon) {
		super();
		this.renderer = renderer;
		this.configDescription = configDescription;
		this.tableModel = actualTableModel;
		this.requiredPropertyBackGroundColor = requiredPropertyBackGroundColor;
		this.optionalPropertyBackGroundColor = optionalPropertyBackGroundColor;
		// BoxLayout lines the children up horizontally, and opacity makes the container paint its
		// own background behind them.
		this.compositeLabel.setLayout(new BoxLayout(compositeLabel, BoxLayout.X_AXIS));
		this.compositeLabel.setOpaque(true);
		this.requiredIconLabel.setIcon(IconsFactory.getImageIcon(
				ConfigUIUtil.class, ConfigConstants.ICON_NAME.REQUIRED.toString()));
		this.requiredIconLabel
				.setToolTipText("Required property. Should not be empty");

		this.setRequiredIcon = setRequiredIcon;
		this.dependentIconLabel.setIcon(IconsFactory.getImageIcon(ConfigUIUtil.class,
				ConfigConstants.ICON_NAME.HAVE_DEPENDENTS.toString()));
		this.requireDependentIconLabel.setIcon(IconsFactory.getImageIcon(ConfigUIUtil.class,
				ConfigConstants.ICON_NAME.REQUIRED_HAVE_DEPENDENTS.toString()));
	}

	/**
	 * <p>
	 * Renders the optional properties.
	 * </p>
	 * {@inheritDoc}
	 */
	public Component getTableCellRendererComponent(final JTable table,
			final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		Component component = null;

		if (renderer != null) {
			component = renderer.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
		} else {
			component = super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
		}

		Color backgroundColor = null;
		Color foregroundColor = null;
		
		// Starting from the table colors clears tints that a reused component may carry from an
		// earlier row.
		if (isSelected) {
			backgroundColor = table.getSelectionBackground();
			foregroundColor = table.getSelectionForeground();
		} else{
		    backgroundColor = table.getBackground();
		    foregroundColor = table.getForeground();
		}
		
		component.setBackground(backgroundColor);
		component.setForeground(foregroundColor);
		
		Property property = null;
		// Column 0 looks up the view row directly in the model, while other columns first map it
		// through any wrapping models.
		if (column == 0) {
			property = tableModel.getPropertyAt(row);
		} else {
			// Get actual row index from table model.
			int actualRowIndex = TableModelWrapperUtils.getActualRowAt(table
					.getModel(), row, tableModel);
			property = tableModel.getPropertyAt(actualRowIndex);
		}

		if (property == null) {
			return component;
		}

		// configDescription must be non-null. Properties without a child description of the same
		// name keep just the base colors.
		ConfigDescription cd = configDescription.getChild(property.getName());

		if (property != null && cd != null) {
			if (property.isEditable()) {
				component.setEnabled(true);
				//Mark the cell only if it is not selected.
				if (!isSelected) {
					if (cd.isRequired()) {
						component.setBackground(requiredPropertyBackGroundColor);
					} else {
						component.setBackground(optionalPropertyBackGroundColor);
					}
				}
			} else {
				component.setEnabled(false);
				// A null color makes the component fall back to its parent's color, and clearing
				// the border removes any border the delegate set.
				component.setBackground(null);
				component.setForeground(null);
				((JComponent) component).setBorder(null);
			}

			// if there are dependent fields than display icon.
			if (!ConfigLinkDependencyManager.getInstance().getDependantLinks(
					cd.getParent().getKey(), cd.getKey()).isEmpty()
					&& property instanceof ConfigDescriptionPropertyEditor.ConfigProperty) {
				// Dependent links take precedence over the required icon, because this path
				// returns before the required branch below. Only ConfigProperty instances take it.
				return getAnchorCcomponent(cd, component, property, backgroundColor,
						foregroundColor, isSelected);
			}

			if (cd.isRequired()) {
				if ((component instanceof JLabel) && (setRequiredIcon)) {
					// removeAll runs first because the same container served the previous cell.
					// Adding the label also takes it out of any earlier parent.
					this.compositeLabel.removeAll();
					this.compositeLabel.add(component);
					this.compositeLabel.add(Box.createRigidArea(new Dimension(3,0)));
					this.requiredIconLabel.setEnabled(property.isEditable());
					this.compositeLabel.add(requiredIconLabel);

					Color compositeLabelBgColor = null;
					Color compositeLabelFgColor = null;
					Border compositeLabelBorder = null;

					// For read-only properties the colors and border stay null, so the composite
					// takes its parent's colors and has no border.
					if (property.isEditable()) {
						if (!isSelected) {
							compositeLabelBgColor = requiredPropertyBackGroundColor;
						}else{
							compositeLabelBgColor = backgroundColor;
						}
						compositeLabelFgColor = foregroundColor;
						compositeLabelBorder = ((JLabel) component).getBorder();
					}
					compositeLabel.setBackground(compositeLabelBgColor);
					component.setBackground(compositeLabelBgColor);
					compositeLabel.setForeground(compositeLabelFgColor);
					// The delegate's border moves to the composite so it wraps text and icon
					// together. The inner label's border is then cleared so it is not drawn twice.
					compositeLabel.setBorder(compositeLabelBorder);
					((JLabel) component).setBorder(null);
					return compositeLabel;
				}

				if (cd.isInlineComponent()
						&& component instanceof ConfigDescriptionPropertyEditor.InlineEditorPanel) {
					customizeInlineComponent(component, requiredIconLabel);
				}
				// Other required components return with only their colors set.
				return component;
			}
		}
		return component;
	}

	/**
	 * Same composition as the required branch, but it picks the dependent icon or the combined
	 * required-and-dependent icon by cd.isRequired().
	 */
	private Component getAnchorCcomponent(ConfigDescription cd,
			Component component, Property property, Color backgroundColor, Color forgroundColor,
			boolean isSelected) {
		if (component instanceof JLabel) {
			compositeLabel.removeAll();
			compositeLabel.add(component);
			compositeLabel.add(Box.createRigidArea(new Dimension(3, 0)));

			this.dependentIconLabel.setEnabled(property.isEditable());
			this.requireDependentIconLabel.setEnabled(property.isEditable());
			if (cd.isRequired()) {
				compositeLabel.add(requireDependentIconLabel);
			} else {
				compositeLabel.add(dependentIconLabel);
			}

			Color compositeLabelBgColor = null;
			Color compositeLabelFgColor = null;
			Border compositeLabelBorder = null;

			// Editable unselected cells get the required tint here whether or not cd is required.
			if (property.isEditable()) {
				if (!isSelected) {
					compositeLabelBgColor = requiredPropertyBackGroundColor;
				}else{
					compositeLabelBgColor = backgroundColor;
				}
				compositeLabelFgColor = forgroundColor;
				compositeLabelBorder = ((JLabel) component).getBorder();
			}
			compositeLabel.setBackground(compositeLabelBgColor);
			component.setBackground(compositeLabelBgColor);
			compositeLabel.setForeground(compositeLabelFgColor);
			compositeLabel.setBorder(compositeLabelBorder);
			((JLabel) component).setBorder(null);
			return compositeLabel;
		}

		// Components that are neither labels nor inline panels get no icon.
		if (component instanceof ConfigDescriptionPropertyEditor.InlineEditorPanel) {
			if (cd.isRequired()) {
				customizeInlineComponent(component, requireDependentIconLabel);
			} else {
				customizeInlineComponent(component, dependentIconLabel);
			}
		}
		return component;
	}

	/**
	 * Callers pass only InlineEditorPanel instances, which the cast at the end needs, and the
	 * panel's first child must exist. If that child is a label, a copy with its text and icon goes
	 * to customizeLabel along with the icon label; otherwise customizeLabel receives null.
	 */
	private void customizeInlineComponent(Component component,
			JLabel iconLabel) {
		JComponent comp = (JComponent) component;
		Component labelComp = comp.getComponent(0);
		JLabel newLabel = null;

		if (labelComp instanceof JLabel) {
			// A copy is passed, so this method leaves the panel's own child label unchanged.
			newLabel = new JLabel(((JLabel) labelComp).getText());
			newLabel.setIcon(((JLabel) labelComp).getIcon());
		}
		// the component is an in-line component so find the label and add the
		// icon there.
		((ConfigDescriptionPropertyEditor.InlineEditorPanel) component).customizeLabel(newLabel, iconLabel);
	}
}
