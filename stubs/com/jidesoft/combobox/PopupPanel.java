/* Stand-in for the commercial JIDE class com.jidesoft.combobox.PopupPanel: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.combobox;

import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The panel an {@link AbstractComboBox} shows in its drop-down or dialog. While it is shown it holds the value being
 * edited ({@link #getSelectedObject()}); the combo box's OK action takes that value over.
 */
public class PopupPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private String title;
    private boolean resizable;
    private boolean needButtons = true;
    private JComponent defaultFocusComponent;
    private Object selectedObject;
    private AbstractComboBox owner;

    public PopupPanel(LayoutManager layout) {
        super(layout);
    }

    /** The dialog title when the popup is shown as a dialog. */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isResizable() {
        return resizable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    /** Whether the combo box adds OK and Cancel buttons under this panel. */
    public boolean isNeedButtons() {
        return needButtons;
    }

    public void setNeedButtons(boolean needButtons) {
        this.needButtons = needButtons;
    }

    public JComponent getDefaultFocusComponent() {
        return defaultFocusComponent;
    }

    public void setDefaultFocusComponent(JComponent defaultFocusComponent) {
        this.defaultFocusComponent = defaultFocusComponent;
    }

    /** The value being edited in this panel; the combo box sets it to its current value before showing the panel. */
    protected Object getSelectedObject() {
        return selectedObject;
    }

    protected void setSelectedObject(Object selectedObject) {
        this.selectedObject = selectedObject;
    }

    void setOwner(AbstractComboBox owner) {
        this.owner = owner;
    }

    /** Gives the value to the owning combo box and closes the popup. */
    void commit(Object value) {
        setSelectedObject(value);
        if (owner != null) {
            owner.popupCommitted(value);
        }
    }

    /** Closes the popup without changing the combo box value. */
    void cancel() {
        if (owner != null) {
            owner.hidePopup();
        }
    }
}
