/* Stand-in for the host trading client's spinner, com.indigo.neuron.gui.components.NumberSpinner:
 * a working JSpinner for Long or Double values within a range, that can also be empty (value null). */
package com.indigo.neuron.gui.components;

import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.AbstractSpinnerModel;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class NumberSpinner extends JSpinner {

    private static final long serialVersionUID = 1L;

    private NumberSpinner(NullableNumberModel model, DecimalFormat format) {
        super(model);
        DefaultEditor editor = new DefaultEditor(this);
        JFormattedTextField field = editor.getTextField();
        field.setEditable(true);
        field.setFormatterFactory(new DefaultFormatterFactory(new EmptyIsNullFormatter(format, model)));
        field.setHorizontalAlignment(JFormattedTextField.RIGHT);
        field.setColumns(10);
        field.setValue(model.getValue());
        setEditor(editor);
    }

    /** A spinner of Long values from min to max, stepping by step. */
    public static NumberSpinner createLongSpinner(long min, long max, long step) {
        DecimalFormat format = new DecimalFormat("0");
        format.setParseIntegerOnly(true);
        return new NumberSpinner(new NullableNumberModel(Long.valueOf(min), Long.valueOf(max), Long.valueOf(step)), format);
    }

    /** A spinner of Double values from min to max, stepping by step, shown with fractionDigits decimals. */
    public static NumberSpinner createDoubleSpinner(double min, double max, double step, int fractionDigits) {
        DecimalFormat format = new DecimalFormat("0");
        format.setMinimumFractionDigits(fractionDigits);
        format.setMaximumFractionDigits(fractionDigits);
        return new NumberSpinner(new NullableNumberModel(Double.valueOf(min), Double.valueOf(max), Double.valueOf(step)), format);
    }

    /** Like SpinnerNumberModel, but the value may be null (an empty spinner). */
    private static class NullableNumberModel extends AbstractSpinnerModel {

        private static final long serialVersionUID = 1L;

        private final Number min;
        private final Number max;
        private final Number step;
        private final boolean isLong;
        private Number value;

        NullableNumberModel(Number min, Number max, Number step) {
            this.min = min;
            this.max = max;
            this.step = step;
            this.isLong = min instanceof Long;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public void setValue(Object newValue) {
            if (newValue != null && !(newValue instanceof Number)) {
                throw new IllegalArgumentException("not a number: " + newValue);
            }
            Number converted = convert((Number) newValue);
            if (converted == null ? value != null : !converted.equals(value)) {
                value = converted;
                fireStateChanged();
            }
        }

        @Override
        public Object getNextValue() {
            return stepBy(1);
        }

        @Override
        public Object getPreviousValue() {
            return stepBy(-1);
        }

        Number convert(Number n) {
            if (n == null) {
                return null;
            }
            return isLong ? (Number) Long.valueOf(n.longValue()) : (Number) Double.valueOf(n.doubleValue());
        }

        boolean inRange(Number n) {
            if (isLong) {
                return n.longValue() >= min.longValue() && n.longValue() <= max.longValue();
            }
            return n.doubleValue() >= min.doubleValue() && n.doubleValue() <= max.doubleValue();
        }

        /** The value one step up or down, or null at the end of the range. An empty spinner starts at 0 (or the nearer bound). */
        private Number stepBy(int direction) {
            if (value == null) {
                return isLong ? (Number) Long.valueOf(Math.min(Math.max(0L, min.longValue()), max.longValue()))
                        : (Number) Double.valueOf(Math.min(Math.max(0d, min.doubleValue()), max.doubleValue()));
            }
            Number next;
            if (isLong) {
                long v = value.longValue();
                long s = step.longValue() * direction;
                // stop instead of overflowing past Long.MIN_VALUE / MAX_VALUE
                if ((s > 0 && v > Long.MAX_VALUE - s) || (s < 0 && v < Long.MIN_VALUE - s)) {
                    return null;
                }
                next = Long.valueOf(v + s);
            } else {
                next = Double.valueOf(value.doubleValue() + step.doubleValue() * direction);
            }
            return inRange(next) ? next : null;
        }
    }

    /** Shows null as an empty field and reads an empty field as null; typed numbers must be within the range. */
    private static class EmptyIsNullFormatter extends NumberFormatter {

        private static final long serialVersionUID = 1L;

        private final NullableNumberModel model;

        EmptyIsNullFormatter(DecimalFormat format, NullableNumberModel model) {
            super(format);
            this.model = model;
            setCommitsOnValidEdit(true);
            setValueClass(model.isLong ? Long.class : Double.class);
        }

        @Override
        public Object stringToValue(String text) throws ParseException {
            if (text == null || text.trim().isEmpty()) {
                return null;
            }
            Number n = model.convert((Number) super.stringToValue(text.trim()));
            if (!model.inRange(n)) {
                throw new ParseException("out of range: " + text, 0);
            }
            return n;
        }

        @Override
        public String valueToString(Object value) throws ParseException {
            return value == null ? "" : super.valueToString(value);
        }
    }
}
