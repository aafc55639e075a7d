/*
 * Runs every component demo main on its own daemon thread and waits up to 10 seconds for a new,
 * visible, non-empty window. Demos that show none are collected with the cause of any failure, and
 * the windows that did appear are disposed before the next demo. The second test captures
 * System.out from four mains through output and checks the printed results.
 */
package com.aldavio.configuration.ui.editor;

import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.data.TestMathAPI;
import com.aldavio.configuration.test.TestTimeUnitConversions;
import com.aldavio.configuration.ui.editor.mapping.gui.FileLoaderPanel;
import com.aldavio.configuration.util.table.data.ConfigTableData;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * J55 and J56: the developers' component demos (their main methods) build and show their editors, and the pure
 * checks give their results.
 */
class ComponentDemosTest {

    /** Every component demo main. */
    private static final List<String> DEMOS = Arrays.asList(
            "com.aldavio.configuration.ui.editor.AddNodeEditor",
            "com.aldavio.configuration.ui.editor.CheckBoxListComboBoxEditor",
            "com.aldavio.configuration.ui.editor.CheckBoxListWithAllOptionEditor",
            "com.aldavio.configuration.ui.editor.ComboBoxEditor",
            "com.aldavio.configuration.ui.editor.CompositeEditor",
            "com.aldavio.configuration.ui.editor.DateEditor",
            "com.aldavio.configuration.ui.editor.DependableEditor",
            "com.aldavio.configuration.ui.editor.DualListEditor",
            "com.aldavio.configuration.ui.editor.FileChooserEditor",
            "com.aldavio.configuration.ui.editor.NumberSpinnerEditor",
            "com.aldavio.configuration.ui.editor.PasswordFieldEditor",
            "com.aldavio.configuration.ui.editor.PropertyListEditor",
            "com.aldavio.configuration.ui.editor.RadioButtonBooleanEditor",
            "com.aldavio.configuration.ui.editor.TextAreaEditor",
            "com.aldavio.configuration.ui.editor.TimeEditor",
            "com.aldavio.configuration.ui.editor.TimeUnitEditor",
            "com.aldavio.configuration.ui.table.ConfigTableEditorPanel",
            "com.aldavio.configuration.ui.table.CustomPropertyPane",
            "com.aldavio.configuration.ui.table.CustomTableFilterField",
            "com.aldavio.configuration.ui.editor.mapping.gui.DataGridPanel",
            "com.aldavio.configuration.ui.editor.mapping.gui.MappingEditorPanel",
            "com.aldavio.configuration.ui.editor.mapping.gui.MetaDataPanel",
            "com.aldavio.configuration.ui.editor.mapping.gui.TablePopupEditor",
            "com.aldavio.configuration.ui.editor.mapping.gui.mirror.ComboMirror",
            "com.aldavio.configuration.ui.editor.mapping.gui.mirror.TextMirror");

    @Test
    void everyComponentDemoShowsItsEditorInAWindow() throws Exception {
        // Collects failing demos so that one assertion reports all of them together.
        List<String> withoutWindow = new ArrayList<>();
        for (String demo : DEMOS) {
            // Windows open before this demo are excluded, so a window left by an earlier demo is
            // never counted.
            Set<Window> before = new HashSet<>(Arrays.asList(Window.getWindows()));
            // Reflection over the class name; a missing class or main throws and fails the test at
            // once.
            Method main = Class.forName(demo).getMethod("main", String[].class);
            AtomicReference<Throwable> failure = new AtomicReference<>();
            Thread thread = new Thread(() -> { // as "java <demo>" runs it; some demos wait in a modal dialog
                try {
                    // The cast to Object passes the empty array as the single argument rather than
                    // spreading it as varargs.
                    main.invoke(null, (Object) new String[0]);
                } catch (Throwable e) {
                    failure.set(e);
                }
            }, demo);
            // Daemon, so a demo still waiting in a modal dialog does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
            List<Window> shown = new ArrayList<>();
            long deadline = System.currentTimeMillis() + 10000;
            // Checks every 100 ms; windows of zero width or height do not count as shown.
            while (shown.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
                shown = onEdt(() -> {
                    List<Window> windows = new ArrayList<>();
                    for (Window window : Window.getWindows()) {
                        if (!before.contains(window) && window.isShowing() && window.getWidth() > 0 && window.getHeight() > 0) {
                            windows.add(window);
                        }
                    }
                    return windows;
                });
            }
            if (shown.isEmpty()) {
                // invoke wraps what main throws in an InvocationTargetException, so getCause gives
                // the demo's own error.
                withoutWindow.add(demo + (failure.get() == null ? "" : ": " + failure.get().getCause()));
            }
            // Disposed on the event thread before the next demo runs.
            for (Window window : shown) {
                onEdt(() -> {
                    window.dispose();
                    return null;
                });
            }
        }
        // Comparing with an empty list makes the failure message list every demo without a window.
        assertEquals(List.of(), withoutWindow, "demos that showed no window");
    }

    @Test
    void pureChecksGiveTheirResults() throws Exception {
        String conversions = output(() -> TestTimeUnitConversions.main(new String[0])); // its asserts run: surefire enables them
        assertTrue(conversions.contains("4 Hrs Time Unit : 4 hrs") && conversions.contains("90 Mins Time Unit : 90 min")
                && conversions.contains("Seconds from 100 Millisec Time Unit : 0.1"), conversions);

        // TestMathAPI only has to print the expected computed value.
        assertTrue(output(() -> TestMathAPI.main(new String[0])).contains("Value is 10.467894"));

        String splits = output(() -> FileLoaderPanel.main(new String[0]));
        // FileLoaderPanel's main prints a pipe-separated string, whether it contains the
        // separator, and its parts.
        assertTrue(splits.contains("My|Name|Is|Me  :  Contains? : true") && splits.contains("[My, Name, Is, Me]"), splits);

        String table = output(() -> ConfigTableData.main(new String[0]));
        // Rows are keyed by all column values joined with pipes.
        assertTrue(table.contains("R4C1|R4C2|R4C3 : {COL_1=R4C1, COL_2=R4C2, COL_3=R4C3}"), "rows keyed by all columns: " + table);
        int start = 0;
        int appended = 0;
        // Counts occurrences: indexOf gives -1 when none is left, and adding 1 turns that into 0,
        // which ends the loop. Otherwise start moves one past the match; for matches at 10 and 50,
        // start becomes 11, then 51, then 0, so appended is 2.
        while ((start = table.indexOf("ROW-5 : {COL_1=R6C1, COL_2=R6C2, COL_3=R6C3}", start) + 1) > 0) {
            appended++;
        }
        assertTrue(appended >= 2, "both tables read back from their config take the appended rows: " + table);
    }

    /**
     * Like Runnable, but run may throw checked exceptions, which the mains above declare.
     */
    private interface Main {
        void run() throws Exception;
    }

    /**
     * Replaces System.out with an autoflushing UTF-8 buffer and restores it in finally, even when
     * main throws, then decodes the bytes as UTF-8.
     */
    private static String output(Main main) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            main.run();
        } finally {
            System.setOut(original);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
