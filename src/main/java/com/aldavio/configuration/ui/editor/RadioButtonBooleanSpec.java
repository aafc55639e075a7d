/*
 * Holds the two labels used by the boolean radio-button editor and renderer: the first for the
 * button meaning true, the second for false. They default to Yes and No.
 */
package com.aldavio.configuration.ui.editor;

public class RadioButtonBooleanSpec {
    private String firstButtonName;

    private String secondButtonName;

    public RadioButtonBooleanSpec() {
        this.firstButtonName = "Yes";
        this.secondButtonName = "No";
    }

    /**
     * Reads only the first two elements, so extra elements are ignored and a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public RadioButtonBooleanSpec(String[] buttonNames) {
        this.firstButtonName = buttonNames[0];
        this.secondButtonName = buttonNames[1];
    }

    public RadioButtonBooleanSpec(String firstButtonName, String secondButtonName) {
        this.firstButtonName = firstButtonName;
        this.secondButtonName = secondButtonName;
    }

    public String getFirstButtonName() {
        return firstButtonName;
    }

    public void setFirstButtonName(String firstButtonName) {
        this.firstButtonName = firstButtonName;
    }

    public String getSecondButtonName() {
        return secondButtonName;
    }

    public void setSecondButtonName(String secondButtonName) {
        this.secondButtonName = secondButtonName;
    }

}
