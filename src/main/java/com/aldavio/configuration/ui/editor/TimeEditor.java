/*
 * Edits a time of day with a JSpinner over a SpinnerDateModel, shown and parsed through a date
 * pattern that defaults to HH:mm:ss. set() accepts a Date or a string in the current pattern.
 * get() commits any typed text and returns the value formatted back as a string. clear() sets the
 * time to midnight.
 */
package com.aldavio.configuration.ui.editor;

import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.AbstractPropertyEditor;
import com.aldavio.library.util.JIDEUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;

public class TimeEditor extends AbstractPropertyEditor {
    private JSpinner timeSpinner;

    public static final String FORMAT = "HH:mm:ss";

    private final int DEFAULT_ALIGNMENT = SwingConstants.LEFT;

    SpinnerDateModel model;

    public TimeEditor() {
        this(new Date());
    }

    /**
     * No lower or upper bound is set, and the model's step field starts as minutes.
     */
    public TimeEditor(Date date) {
        this.model = new SpinnerDateModel(date, null, null, Calendar.MINUTE);
        timeSpinner = new JSpinner(model);
        JSpinner.DateEditor editor = new JSpinner.DateEditor(timeSpinner, FORMAT);
        editor.getTextField().setHorizontalAlignment(DEFAULT_ALIGNMENT);
        timeSpinner.setEditor(editor);
    }

    /**
     * The format is installed before the time is parsed, so the string must follow the given
     * pattern. A null format keeps HH:mm:ss.
     */
    public TimeEditor(String time, String format) {
        this();
        setTimeFormat(format);
        set(time);
    }

    public void setAlignment(int alignment) {
        ((JSpinner.DateEditor) timeSpinner.getEditor()).getTextField().setHorizontalAlignment(alignment);
    }

    /**
     * Keeps the date part and zeroes the hour, minute and second, so 14:25:37 on a given day
     * becomes 00:00:00 on that same day.
     */
    public void clear() {
        Date date = (Date) timeSpinner.getValue();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        timeSpinner.setValue(cal.getTime());
    }

    /**
     * A string is parsed with the spinner's current pattern, and a parse failure falls back to
     * clear(). Other types, null included, leave the value unchanged. Alignment is reapplied in
     * every case.
     */
    public void set(Object value) {
        if (value instanceof String) {
            String dateStr = (String) value;
            DateFormat dateFormat = ((JSpinner.DateEditor) timeSpinner.getEditor()).getFormat();
            try {
                timeSpinner.setValue(dateFormat.parse(dateStr));
            } catch (ParseException e) {
                clear();
            }
        } else if (value instanceof Date) {
            Date date = (Date) value;
            timeSpinner.setValue(date);
        }

        setAlignment(DEFAULT_ALIGNMENT);
    }

    /**
     * commitEdit moves any text typed in the field into the model. If that text does not parse,
     * the previous value is set again and the typed text is discarded. The result is a string, for
     * example 09:05:00 under the default pattern.
     */
    public Object get() throws Exception {

        Date date = (Date) timeSpinner.getValue();
        try {
            timeSpinner.commitEdit();
        } catch (ParseException e) {
            timeSpinner.setValue(date);
        }

        date = (Date) timeSpinner.getValue();
        DateFormat dateFormat = ((JSpinner.DateEditor) timeSpinner.getEditor()).getFormat();
        return dateFormat.format(date);
    }

    public JComponent getEditorComponent() {
        return timeSpinner;
    }

    public JSpinner getTimeSpinner() {
        return timeSpinner;
    }

    /**
     * The new DateEditor's field uses its own default alignment rather than DEFAULT_ALIGNMENT
     * until set() or setAlignment() runs.
     */
    public void setTimeFormat(String format) {
        if (format == null) {
            return;
        }
        JSpinner.DateEditor editor = new JSpinner.DateEditor(timeSpinner, format);
        timeSpinner.setEditor(editor);
    }

    /**
     * Demo window whose buttons print get() and call clear().
     */
    public static void main(String[] args) {
        JIDEUtil.verifyLicence();
        new GregorianCalendar(2009, 6, 14, 10, 30, 0);
        final TimeEditor de = new TimeEditor();
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    System.out.println(de.get());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
        JButton clearButton = new JButton("Clear");
        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                de.clear();
            }
        });
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(de.getEditorComponent(), BorderLayout.NORTH);
        panel.add(okButton, BorderLayout.CENTER);
        panel.add(clearButton, BorderLayout.SOUTH);
        UIUtils.showInFrame("Time Editor Test", panel);
    }

}
