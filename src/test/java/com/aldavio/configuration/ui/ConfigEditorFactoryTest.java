package com.aldavio.configuration.ui;

import static com.aldavio.configuration.testsupport.SwingTestSupport.button;
import static com.aldavio.configuration.testsupport.SwingTestSupport.find;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptionFactory;
import com.aldavio.configuration.EditorProperty;
import com.aldavio.configuration.ValueProvider;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.ui.editor.CheckBoxListComboBoxEditor;
import com.aldavio.configuration.ui.editor.CustomListEditor;
import com.aldavio.configuration.ui.editor.DualListEditor;
import com.aldavio.configuration.ui.editor.NumberSpinnerEditor;
import com.aldavio.configuration.ui.editor.PasswordFieldEditor;
import com.aldavio.configuration.ui.editor.TextAreaEditor;
import com.aldavio.configuration.ui.editor.TimeEditor;
import com.aldavio.configuration.ui.editor.TimeUnitEditor;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.ui.editor.Editor;
import com.indigo.utils.properties.PropertyFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J28: the typed property editors the config editor factory chooses for descriptions built with the
 * ConfigDescription helpers, edited the way a user edits them, and the factory's rules for building editors.
 */
class ConfigEditorFactoryTest {

    @BeforeAll
    static void properties() {
        PropertyFile.getInstance().init(new Properties());
    }

    @Test
    void typedPropertiesGetTheirEditorsAndGiveBackWhatTheUserEntered() throws Exception {
        ConfigDescription cd = new ConfigDescription();
        cd.setKey("/Typed");
        cd.addNumberSpinnerConfigDescription("Ratio", "General", "", false, 6.0, 0.0, 10.0, 0.5, 1);
        cd.addCustomEditorConfigDescription("Start", TimeEditor.class.getName(), String.class, "09:00:00", "General", "", false);
        cd.addChild(ConfigDescriptionFactory.createCustomEditorConfigDescription("Timeout", TimeUnitEditor.class.getName(),
                TimeUnitEditor.TimeUnit.class, null, "General", "", false));
        cd.addPasswordFieldConfigDescription("Password");
        cd.addDualListConfigDescription("Venues", List.of("A", "B", "C", "D"), null, "Lists", "", false, false, null);
        cd.addCheckBoxListComboBoxConfigDescription("Desks", List.of("EQ", "FX", "FI"), "FX", "Lists", "", false);
        cd.addChild(ConfigDescriptionFactory.createTextAreaConfigDescription("Notes", "", "General", "", false));

        onEdt(() -> {
            NumberSpinnerEditor ratio = assertInstanceOf(NumberSpinnerEditor.class, editor(cd, "Ratio"));
            JSpinner spinner = (JSpinner) ratio.getEditorComponent();
            ratio.set(9.5);
            spinner.setValue(spinner.getNextValue()); // the up arrow
            assertEquals(10.0, ((Number) ratio.get()).doubleValue(), "a step of the description's 0.5");
            assertNull(spinner.getNextValue(), "no step above the description's maximum");

            TimeEditor start = assertInstanceOf(TimeEditor.class, editor(cd, "Start"));
            ((JSpinner.DefaultEditor) start.getTimeSpinner().getEditor()).getTextField().setText("14:05:30");
            assertEquals("14:05:30", start.get(), "typed time is taken on get");

            TimeUnitEditor timeout = assertInstanceOf(TimeUnitEditor.class, editor(cd, "Timeout"));
            timeout.set(new TimeUnitEditor.TimeUnit(2, "hrs"));
            assertEquals(7200.0, ((TimeUnitEditor.TimeUnit) timeout.get()).getSeconds());
            find(timeout.getEditorComponent(), JComboBox.class, c -> true).setSelectedItem("sec");
            assertEquals(new TimeUnitEditor.TimeUnit(2, "sec"), timeout.get());

            PasswordFieldEditor password = assertInstanceOf(PasswordFieldEditor.class, editor(cd, "Password"));
            find(password.getEditorComponent(), JPasswordField.class, f -> true).setText("s3cret");
            String stored = (String) password.get();
            assertNotEquals("s3cret", stored, "a password is stored encrypted");
            assertEquals("s3cret", ConfigHelper.decrypt(stored));
            password.set(stored);
            assertEquals("s3cret", new String(find(password.getEditorComponent(), JPasswordField.class, f -> true).getPassword()));

            DualListEditor venues = assertInstanceOf(DualListEditor.class, editor(cd, "Venues"));
            JList<?> available = find(venues.getEditorComponent(), JList.class, l -> l.getModel().getSize() == 4);
            available.setSelectedIndices(new int[] { 1, 3 });
            button(venues.getEditorComponent(), ">").doClick();
            assertEquals(List.of("B", "D"), venues.get());

            CheckBoxListComboBoxEditor desks = assertInstanceOf(CheckBoxListComboBoxEditor.class, editor(cd, "Desks"));
            desks.set(cd.getChild("Desks").getDefaultValue());
            assertEquals(List.of("FX"), desks.get(), "a single default is offered as a list");
            desks.set(List.of("EQ", "FI"));
            assertEquals(List.of("EQ", "FI"), desks.get());

            TextAreaEditor notes = assertInstanceOf(TextAreaEditor.class, editor(cd, "Notes"));
            JTextArea area = find(notes.getEditorComponent(), JTextArea.class, a -> true);
            assertTrue(area.getLineWrap(), "the description's text area settings reach the editor");
            area.setText("two\nlines");
            assertEquals("two\nlines", notes.get());
            return null;
        });
    }

    @Test
    void passwordsAreKeptInClearTextOnlyWhenTheDescriptionSaysSo() throws Exception {
        ConfigDescription plain = ConfigDescriptionFactory.createPassWordFieldConfigDescription("Plain", String.class, "", null, "", false);
        plain.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DONT_ENCRYPT_PASSWORD.getKey(), true);
        plain.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.INTELLIGENT_MASKING_PATTERN.getKey(), "[abc]+");
        onEdt(() -> {
            PasswordFieldEditor editor = (PasswordFieldEditor) ConfigEditorFactory.getEditor(plain);
            JPasswordField field = find(editor.getEditorComponent(), JPasswordField.class, f -> true);
            editor.set("cab");
            assertEquals('\0', field.getEchoChar(), "a value matching the masking pattern is shown");
            editor.set("xyz");
            assertNotEquals('\0', field.getEchoChar(), "other values are masked");
            assertEquals("xyz", editor.get());
            return null;
        });
    }

    @Test
    void editorsAreBuiltFromConstructorParametersValueProvidersAndSettersAndBadPropertiesAreNamed() throws Exception {
        ValueProvider users = new ValueProvider() {
            @Override
            public List<?> getValue() {
                return Arrays.asList("bob", "alice");
            }

            @Override
            public boolean isSortable() {
                return true;
            }
        };
        Map<String, Object> approverProperties = new HashMap<>();
        approverProperties.put(ConfigEditorFactory.editorConstructorParamClasses, new Class[] { Collection.class, boolean.class, boolean.class });
        approverProperties.put(ConfigEditorFactory.editorConstructorParams, new Object[] { null, true, true });
        ConfigDescription approver = ConfigDescriptionFactory.createCustomEditorConfigDescription("Approver",
                new EditorProperty(CustomListEditor.class.getName(), approverProperties), List.class, null, "Optional", "", false,
                ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.DIALOG);
        approver.setValueProvider(users);

        onEdt(() -> {
            CustomListEditor editor = (CustomListEditor) ConfigEditorFactory.getEditor(approver);
            editor.set(new ArrayList<>()); // the group has no approver yet
            JComboBox<?> offered = find(editor.getEditorComponent(), JComboBox.class, c -> true);
            assertEquals(2, offered.getItemCount(), "the users of the value provider are offered");
            offered.setSelectedItem("alice");
            button(editor.getEditorComponent(), "Add").doClick();
            assertEquals(List.of("alice"), editor.get());
            assertEquals(1, offered.getItemCount(), "a chosen approver is not offered again");
            return null;
        });

        Map<String, Object> bogus = new HashMap<>();
        bogus.put("bogus", true);
        Exception unknownSetter = assertThrows(Exception.class, () -> ConfigEditorFactory.getModifiedEditor(
                new EditorProperty(TextAreaEditor.class.getName(), bogus)));
        assertTrue(unknownSetter.getMessage().contains("{Bogus}"), unknownSetter.getMessage());

        Exception missing = assertThrows(Exception.class,
                () -> ConfigEditorFactory.getModifiedEditor(new EditorProperty("com.example.NoSuchEditor")));
        assertEquals("Editor class : com.example.NoSuchEditor not found!", missing.getMessage());
        assertNull(ConfigEditorFactory.getModifiedEditor(new EditorProperty(" ")));

        Exception noDefaultConstructor = assertThrows(Exception.class,
                () -> ConfigEditorFactory.getModifiedEditor(new EditorProperty(CustomListEditor.class.getName())));
        assertTrue(noDefaultConstructor.getMessage().contains(ConfigEditorFactory.editorConstructorParamClasses));
    }

    @Test
    void aReadOnlyDualListIsEditableAgainInTheShownPane() throws Exception {
        ConfigDescription cd = new ConfigDescription();
        cd.setKey("/Lists");
        cd.addDualListConfigDescription("Venues", List.of("A", "B"), null, "Lists", "", false, false, null);
        onEdt(() -> {
            DualListEditor venues = assertInstanceOf(DualListEditor.class, editor(cd, "Venues"));
            JComponent shown = venues.getEditorComponent();
            venues.setEditable(false);
            venues.setEditable(true); // as a batch update does when the row is ticked
            JList<?> available = find(shown, JList.class, l -> l.getModel().getSize() == 2);
            assertTrue(available.isEnabled(), "the list can be used again");
            available.setSelectedIndices(new int[] { 1 });
            button(shown, ">").doClick();
            assertEquals(List.of("B"), venues.get());
            return null;
        });
    }

    private static Editor editor(ConfigDescription parent, String key) throws Exception {
        return ConfigEditorFactory.getEditor(parent.getChild(key));
    }
}
