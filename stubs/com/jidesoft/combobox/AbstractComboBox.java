/* Stand-in for the commercial JIDE class com.jidesoft.combobox.AbstractComboBox: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.combobox;

import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.popup.JidePopup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.ItemSelectable;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A combo box made of an editor component (by default a text field showing the value converted to text) and an
 * arrow button that opens the {@link PopupPanel} returned by {@link #createPopupComponent()}, either as a
 * drop-down ({@link #DROPDOWN}) or in a modal dialog ({@link #DIALOG}). Subclasses call {@link #initComponent()}
 * from their constructor once their own fields are set.
 */
public abstract class AbstractComboBox extends JPanel implements ItemSelectable {

    private static final long serialVersionUID = 1L;

    /** Popup type: the popup drops down under the combo box. */
    public static final int DROPDOWN = 0;
    /** Popup type: the popup opens in a modal dialog. */
    public static final int DIALOG = 1;

    private Class<?> type;
    private int popupType = DROPDOWN;
    private boolean editable = true;
    private boolean buttonVisible = true;
    private boolean stretchToFit = true;
    private Object selectedItem;

    private EditorComponent editorComponent;
    private JButton popupButton;

    private PopupPanel popupPanel;
    private JidePopup dropDown;
    private JDialog dialog;

    private final Action okAction = new AbstractAction(UIManager.getString("OptionPane.okButtonText")) {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent e) {
            PopupPanel panel = popupPanel;
            if (panel == null) {
                hidePopup();
                return;
            }
            popupCommitted(panel.getSelectedObject());
        }
    };

    private final Action cancelAction = new AbstractAction(UIManager.getString("OptionPane.cancelButtonText")) {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent e) {
            hidePopup();
        }
    };

    public AbstractComboBox() {
        super(new BorderLayout());
    }

    /** Builds the editor component and the popup button. Called by subclasses once they are ready. */
    protected void initComponent() {
        removeAll();
        editorComponent = createEditorComponent();
        if (editorComponent != null) {
            add(editorComponent, BorderLayout.CENTER);
            editorComponent.setItem(getSelectedItem());
        }
        popupButton = new BasicArrowButton(SwingConstants.SOUTH);
        popupButton.setFocusable(false);
        popupButton.setVisible(buttonVisible);
        popupButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                togglePopup();
            }
        });
        add(popupButton, BorderLayout.AFTER_LINE_ENDS);
        updateEditable();
        revalidate();
    }

    /** The editor shown in the combo box itself; by default a text field for {@link #getType()}. */
    public EditorComponent createEditorComponent() {
        return new DefaultTextFieldEditorComponent(getType());
    }

    /** The panel shown when the popup opens; null means the combo box has no popup. */
    public abstract PopupPanel createPopupComponent();

    /** Called with the dialog before a {@link #DIALOG} popup is shown. */
    protected void customizeDialog(JDialog dialog) {
        // nothing to add by default
    }

    public Class<?> getType() {
        return type;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    public int getPopupType() {
        return popupType;
    }

    /** {@link #DROPDOWN} (0) or {@link #DIALOG} (1). */
    public void setPopupType(int popupType) {
        this.popupType = popupType;
    }

    /** Whether the value can be typed into the editor. When false, clicking the editor opens the popup. */
    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        updateEditable();
    }

    public boolean isButtonVisible() {
        return buttonVisible;
    }

    public void setButtonVisible(boolean buttonVisible) {
        this.buttonVisible = buttonVisible;
        if (popupButton != null) {
            popupButton.setVisible(buttonVisible);
            revalidate();
        }
    }

    /** Whether a drop-down is made at least as wide as the combo box (otherwise it keeps its own width). */
    public boolean isStretchToFit() {
        return stretchToFit;
    }

    public void setStretchToFit(boolean stretchToFit) {
        this.stretchToFit = stretchToFit;
    }

    public Object getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(Object item) {
        setSelectedItem(item, true);
    }

    /**
     * Sets the value and shows it in the editor. With fireEvent, a change fires ItemEvents and an ActionEvent.
     */
    public void setSelectedItem(Object item, boolean fireEvent) {
        Object old = selectedItem;
        selectedItem = item;
        if (editorComponent != null) {
            editorComponent.setItem(item);
        }
        if (fireEvent && !same(old, item)) {
            fireItemChanged(old, item);
            fireActionEvent();
        }
    }

    /** {@link ItemSelectable}: the selected value as a one-element array, or an empty array. */
    @Override
    public Object[] getSelectedObjects() {
        Object item = getSelectedItem();
        return item == null ? new Object[0] : new Object[] { item };
    }

    @Override
    public void addItemListener(ItemListener l) {
        listenerList.add(ItemListener.class, l);
    }

    @Override
    public void removeItemListener(ItemListener l) {
        listenerList.remove(ItemListener.class, l);
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    /** Takes over the popup panel's value and closes the dialog popup. */
    public Action getDialogOKAction() {
        return okAction;
    }

    /** Closes the dialog popup without changing the value. */
    public Action getDialogCancelAction() {
        return cancelAction;
    }

    /** Takes over the popup panel's value and closes the drop-down popup. */
    public Action getDefaultOKAction() {
        return okAction;
    }

    /** Closes the drop-down popup without changing the value. */
    public Action getDefaultCancelAction() {
        return cancelAction;
    }

    /** Gives the combo box the look of a table cell (used when it serves as a renderer or editor). */
    public void installColorFontAndBorder(JTable table, boolean isSelected, boolean hasFocus, int row, int column) {
        Color background = isSelected ? table.getSelectionBackground() : table.getBackground();
        Color foreground = isSelected ? table.getSelectionForeground() : table.getForeground();
        applyColorsAndFont(this, background, foreground, table.getFont());
        Border border = hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder") : null;
        setBorder(border != null ? border : BorderFactory.createEmptyBorder(1, 1, 1, 1));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (editorComponent != null) {
            setEnabledDeep(editorComponent, enabled);
        }
        if (popupButton != null) {
            popupButton.setEnabled(enabled);
        }
        if (!enabled) {
            hidePopup();
        }
    }

    public boolean isPopupVisible() {
        return dropDown != null || dialog != null;
    }

    /** Opens the popup panel, as a drop-down or a modal dialog depending on the popup type. */
    public void showPopup() {
        if (isPopupVisible() || !isEnabled()) {
            return;
        }
        PopupPanel panel = createPopupComponent();
        if (panel == null) {
            return;
        }
        popupPanel = panel;
        panel.setOwner(this);
        panel.setSelectedObject(getSelectedItem());
        JComponent content = panel.isNeedButtons() ? addButtons(panel) : panel;
        if (popupType == DIALOG) {
            showDialog(panel, content);
        } else {
            showDropDown(panel, content);
        }
    }

    /** Closes the popup, if one is open, without changing the value. */
    public void hidePopup() {
        JidePopup oldDropDown = dropDown;
        JDialog oldDialog = dialog;
        dropDown = null;
        dialog = null;
        popupPanel = null;
        if (oldDropDown != null) {
            oldDropDown.hidePopupImmediately();
        }
        if (oldDialog != null) {
            oldDialog.dispose();
        }
    }

    /** Called by the popup when the user picked a value: close the popup and take the value. */
    void popupCommitted(Object value) {
        hidePopup();
        Object old = selectedItem;
        setSelectedItem(value, false);
        if (!same(old, selectedItem)) {
            fireItemChanged(old, selectedItem);
        }
        // a pick is reported even when it repeats the current value
        fireActionEvent();
        showValueInEditor();
    }

    /** Shows {@link #getSelectedItem()} in the editor (subclasses may compute the value elsewhere). */
    void showValueInEditor() {
        if (editorComponent != null) {
            editorComponent.setItem(getSelectedItem());
        }
    }

    /** Called when the editor is pressed; opens the popup of a non-editable combo box. */
    void editorPressed(MouseEvent e) {
        if (!isEditable() && isEnabled() && SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
            togglePopup();
        }
    }

    /** Converts a value to the text shown in the editor. */
    protected String convertToString(Object item, Class<?> clazz) {
        if (item == null) {
            return "";
        }
        Class<?> c = clazz != null && clazz.isInstance(item) ? clazz : item.getClass();
        String text = ObjectConverterManager.toString(item, c);
        return text != null ? text : item.toString();
    }

    /** Converts typed text to a value; null when the text cannot be converted (or is empty). */
    protected Object convertFromString(String text, Class<?> clazz) {
        if (clazz == null || clazz == String.class || clazz == Object.class) {
            return text;
        }
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return ObjectConverterManager.fromString(text.trim(), clazz);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void togglePopup() {
        if (isPopupVisible()) {
            hidePopup();
        } else {
            showPopup();
        }
    }

    private void updateEditable() {
        if (editorComponent != null) {
            editorComponent.setEditorEditable(isEditable());
        }
    }

    private JComponent addButtons(PopupPanel panel) {
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(new JButton(okAction));
        buttons.add(new JButton(cancelAction));
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.add(panel, BorderLayout.CENTER);
        wrapper.add(buttons, BorderLayout.SOUTH);
        return wrapper;
    }

    private void showDropDown(final PopupPanel panel, JComponent content) {
        final JidePopup popup = new JidePopup();
        popup.setOwner(this);
        popup.addExcludedComponent(this);
        popup.setResizable(panel.isResizable());
        popup.getContentPane().setLayout(new BorderLayout());
        popup.getContentPane().add(content, BorderLayout.CENTER);
        if (panel.getDefaultFocusComponent() != null) {
            popup.setDefaultFocusComponent(panel.getDefaultFocusComponent());
        }
        Dimension size = content.getPreferredSize();
        Dimension min = panel.getMinimumSize();
        size.width = Math.max(size.width, min.width);
        size.height = Math.max(size.height, min.height);
        if (stretchToFit) {
            size.width = Math.max(size.width, getWidth());
        }
        popup.setPreferredPopupSize(size);
        popup.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // closed from outside (click elsewhere, escape): forget it without a value change
                if (dropDown == popup) {
                    dropDown = null;
                    popupPanel = null;
                }
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        dropDown = popup;
        popup.showPopup();
    }

    private void showDialog(final PopupPanel panel, JComponent content) {
        Window window = SwingUtilities.getWindowAncestor(this);
        final JDialog d = new JDialog(window, panel.getTitle(), Dialog.ModalityType.APPLICATION_MODAL);
        d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        d.getContentPane().add(content, BorderLayout.CENTER);
        d.setResizable(panel.isResizable());
        d.getRootPane().registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        d.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                if (panel.getDefaultFocusComponent() != null) {
                    panel.getDefaultFocusComponent().requestFocusInWindow();
                }
            }
        });
        customizeDialog(d);
        d.pack();
        Dimension min = panel.getMinimumSize();
        d.setSize(Math.max(d.getWidth(), min.width), Math.max(d.getHeight(), min.height));
        d.setLocationRelativeTo(this);
        dialog = d;
        d.setVisible(true);
        // modal: back here once the dialog is closed, by the actions or by the window's close box
        if (dialog == d) {
            dialog = null;
            popupPanel = null;
        }
    }

    private void fireItemChanged(Object oldItem, Object newItem) {
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ItemListener.class) {
                if (oldItem != null) {
                    ((ItemListener) listeners[i + 1]).itemStateChanged(
                            new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, oldItem, ItemEvent.DESELECTED));
                }
                if (newItem != null) {
                    ((ItemListener) listeners[i + 1]).itemStateChanged(
                            new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, newItem, ItemEvent.SELECTED));
                }
            }
        }
    }

    private void fireActionEvent() {
        ActionEvent event = null;
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                if (event == null) {
                    event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "comboBoxChanged");
                }
                ((ActionListener) listeners[i + 1]).actionPerformed(event);
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Object[] && b instanceof Object[]) {
            return Arrays.deepEquals((Object[]) a, (Object[]) b);
        }
        return a == null ? b == null : a.equals(b);
    }

    private static void applyColorsAndFont(Component c, Color background, Color foreground, Font font) {
        c.setBackground(background);
        c.setForeground(foreground);
        c.setFont(font);
        if (c instanceof Container && !(c instanceof JButton)) {
            for (Component child : ((Container) c).getComponents()) {
                applyColorsAndFont(child, background, foreground, font);
            }
        }
    }

    private static void setEnabledDeep(Component c, boolean enabled) {
        c.setEnabled(enabled);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                setEnabledDeep(child, enabled);
            }
        }
    }

    /** The component inside the combo box that shows (and, when editable, edits) the value. */
    public abstract static class EditorComponent extends JPanel {

        private static final long serialVersionUID = 1L;

        public EditorComponent() {
            super(new BorderLayout());
        }

        public abstract void setItem(Object item);

        public abstract Object getItem();

        /** Switches typing on or off; nothing to do for editors that cannot be typed into. */
        void setEditorEditable(boolean editable) {
        }
    }

    /** The default editor: a text field showing the value converted to text for the given type. */
    public class DefaultTextFieldEditorComponent extends EditorComponent {

        private static final long serialVersionUID = 1L;

        private final Class<?> clazz;
        private final JTextField textField = new JTextField();

        public DefaultTextFieldEditorComponent(Class<?> clazz) {
            this.clazz = clazz;
            textField.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
            add(textField, BorderLayout.CENTER);
            textField.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    commitText();
                }
            });
            textField.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    commitText();
                }
            });
            textField.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    editorPressed(e);
                }
            });
        }

        @Override
        public void setItem(Object item) {
            textField.setText(convertToString(item, clazz));
        }

        @Override
        public Object getItem() {
            return convertFromString(textField.getText(), clazz);
        }

        public void setText(String text) {
            textField.setText(text);
        }

        @Override
        void setEditorEditable(boolean editable) {
            textField.setEditable(editable);
        }

        /** Takes typed text over as the value; text that does not convert is replaced by the current value. */
        private void commitText() {
            if (!isEditable() || !textField.isEditable()) {
                return;
            }
            String text = textField.getText();
            if (text.equals(convertToString(getSelectedItem(), clazz))) {
                return;
            }
            Object item = getItem();
            if (item == null && !text.trim().isEmpty()) {
                setItem(getSelectedItem());
                return;
            }
            popupCommitted(item);
        }
    }
}
