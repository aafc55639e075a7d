/*
 * Checks on the event thread that the key-value editor shows a map again when the same map is set
 * a second time, once after clear() and once after its Remove button was clicked. Each case uses
 * its own editor, so one path can't affect the other.
 */
package com.aldavio.configuration.ui.editor;

import static com.aldavio.configuration.testsupport.SwingTestSupport.button;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The key-value editor of user defined fields: the same map set again after a clear or after a row was removed.
 */
class PropertyListEditorTest {

    @Test
    void theSameMapSetAfterAClearOrARemovedRowIsShownAgain() throws Exception {
        // A mutable map with one entry; the same instance is set twice in each case, and get must
        // return a map equal to it.
        Map<String, String> fields = new HashMap<>(Map.of("desk", "EQ"));
        PropertyListEditor cleared = onEdt(PropertyListEditor::new);
        PropertyListEditor removed = onEdt(PropertyListEditor::new);

        assertEquals(fields, onEdt(() -> {
            cleared.set(fields);
            cleared.clear();
            cleared.set(fields);
            return cleared.get();
        }));
        assertEquals(fields, onEdt(() -> {
            removed.set(fields);
            button(removed.getEditorComponent(), "Remove").doClick();
            removed.set(fields);
            return removed.get();
        }));
    }
}
