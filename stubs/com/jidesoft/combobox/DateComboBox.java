/* Stand-in for the commercial JIDE class com.jidesoft.combobox.DateComboBox: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A combo box for a {@link Date}: the editor shows (and parses) the date in the given format, the popup is a date
 * spinner with OK and Cancel.
 */
public class DateComboBox extends AbstractComboBox {

    private static final long serialVersionUID = 1L;

    private DateFormat format;
    private boolean timeDisplayed;

    public DateComboBox() {
        setType(Date.class);
        initComponent();
    }

    public Date getDate() {
        Object value = getSelectedItem();
        return value instanceof Date ? (Date) value : null;
    }

    /** Sets the date; null clears it. */
    public void setDate(Date date) {
        setSelectedItem(date);
    }

    /** The format for showing and parsing the date; without one a locale date (and time) format is used. */
    public void setFormat(DateFormat format) {
        this.format = format;
        showValueInEditor();
    }

    /** Whether the time is shown with the date (when no format was set). */
    public void setTimeDisplayed(boolean timeDisplayed) {
        this.timeDisplayed = timeDisplayed;
        showValueInEditor();
    }

    @Override
    public PopupPanel createPopupComponent() {
        Date date = getDate();
        final JSpinner spinner = new JSpinner(new SpinnerDateModel(date != null ? date : new Date(), null, null,
                Calendar.DAY_OF_MONTH));
        DateFormat displayFormat = getDisplayFormat();
        if (displayFormat instanceof SimpleDateFormat) {
            spinner.setEditor(new JSpinner.DateEditor(spinner, ((SimpleDateFormat) displayFormat).toPattern()));
        }
        final PopupPanel panel = new PopupPanel(new BorderLayout());
        panel.add(spinner, BorderLayout.CENTER);
        panel.setDefaultFocusComponent(((JSpinner.DefaultEditor) spinner.getEditor()).getTextField());
        panel.setSelectedObject(spinner.getValue());
        spinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                panel.setSelectedObject(spinner.getValue());
            }
        });
        return panel;
    }

    @Override
    protected String convertToString(Object item, Class<?> clazz) {
        if (item instanceof Date) {
            return getDisplayFormat().format((Date) item);
        }
        return super.convertToString(item, clazz);
    }

    @Override
    protected Object convertFromString(String text, Class<?> clazz) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        ParsePosition position = new ParsePosition(0);
        Date date = getDisplayFormat().parse(text.trim(), position);
        return position.getIndex() == text.trim().length() ? date : null;
    }

    private DateFormat getDisplayFormat() {
        if (format != null) {
            return format;
        }
        return timeDisplayed ? DateFormat.getDateTimeInstance() : DateFormat.getDateInstance();
    }
}
