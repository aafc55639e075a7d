/*
 * Property editor backed by a JIDE DateComboBox that shows time as well as date and reads and
 * writes a java.util.Date through set, get and clear. The main method is a standalone demo that
 * opens a frame with the editor and two buttons, one printing the current value and one clearing
 * it.
 */
package com.aldavio.configuration.ui.editor;

import com.jidesoft.combobox.DateComboBox;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.AbstractPropertyEditor;
import com.aldavio.library.util.JIDEUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class DateEditor extends AbstractPropertyEditor {

    private DateComboBox dateComboBox = new DateComboBox();

    public DateEditor() {
        this(null);
    }

    public DateEditor(Date date) {
        dateComboBox.setTimeDisplayed(true);
        // SimpleDateFormat with no pattern uses the default locale's default pattern;
        // setDateFormat can replace it later.
        dateComboBox.setFormat(new SimpleDateFormat());

        // A null date skips set and leaves the combo box at its initial value.
        if (date != null)
            set(date);
    }

    @Override
    public void clear() {
        dateComboBox.setDate(null);
    }

    @Override
    public void set(Object value) {
        // A non-Date value fails with ClassCastException; null has the same effect as clear().
        Date date = (Date) value;
        dateComboBox.setDate(date);
    }

    @Override
    public Object get() throws Exception {
        return dateComboBox.getDate();
    }

    @Override
    public JComponent getEditorComponent() {
        return dateComboBox;
    }

    public void setDateFormat(DateFormat format) {
        // Null is ignored and the current format is kept.
        if (format == null)
            return;
        dateComboBox.setFormat(format);
    }

    public void setTimeDisplayed(boolean timeDisplayed) {
        dateComboBox.setTimeDisplayed(timeDisplayed);
    }

    public static void main(String[] args) {
        // The JIDE licence check runs before any JIDE component is created.
        JIDEUtil.verifyLicence();
        // Fixed sample timestamp; GregorianCalendar months are zero-based.
        Calendar todaysDate = new GregorianCalendar(2009, 6, 14, 10, 30, 0);
        final DateEditor de = new DateEditor(todaysDate.getTime());
        JButton okButton = new JButton("OK");

        okButton.addActionListener(new ActionListener() {

            @Override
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

            @Override
            public void actionPerformed(ActionEvent e) {
                de.clear();
            }
        });

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(de.getEditorComponent(), BorderLayout.NORTH);
        panel.add(okButton, BorderLayout.CENTER);
        panel.add(clearButton, BorderLayout.SOUTH);

        UIUtils.showInFrame("Date Editor Test", panel);
    }
}
