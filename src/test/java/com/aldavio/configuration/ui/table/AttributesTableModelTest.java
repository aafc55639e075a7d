/*
 * Exercises AttributesTableModel on the event thread with a data collection whose rows may be
 * shorter than the column list. Columns come from the model helper. A model index is one more than
 * the data index, because column 0 is the row number.
 */
package com.aldavio.configuration.ui.table;

import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The table model behind the table editors: model column 0 is the row number, the data columns follow.
 */
class AttributesTableModelTest {

    @Test
    void aShortRowTakesAValuePastItsEndAndDoesNotStopAColumnDelete() throws Exception {
        AttributesTableModel model = model("A", "B", "C");
        AttributesDataCollection data = new AttributesDataCollection();
        data.addRow("a0", "b0", "c0");
        data.addRow("a1");
        onEdt(() -> {
            model.setDataCollection(data);
            // Row 1 holds one value. Writing model column 3 (data index 2) past its end stores c1
            // and leaves the skipped index null.
            model.setValueAt("c1", 1, 3);
            return null;
        });
        assertEquals("c1", model.getValueAt(1, 3));
        assertNull(model.getValueAt(1, 2));

        // Another short row is added before column C is deleted, and the delete must still
        // succeed; row 0 loses c0.
        data.addRow("a2");
        onEdt(() -> {
            model.deleteColumn("C");
            return null;
        });
        assertEquals(List.of("#", "A", "B"), model.getColumnNames());
        assertEquals(List.of("a0", "b0"), data.getRow(0));
    }

    @Test
    void deletingAColumnKeepsTheLaterCellsAndTheKeysInTheirColumns() throws Exception {
        AttributesTableModel model = model("A", "B", "K*");
        AttributesDataCollection data = new AttributesDataCollection();
        data.addRow("a0", "b0", "k0");
        data.addRow(null, null, "k1");
        Map<Integer, String> keys = onEdt(() -> {
            model.setDataCollection(data);
            // Deleting B moves the key column K from model column 3 to 2. Row 1, which starts with
            // two nulls, still keeps k1 there.
            model.deleteColumn("B");
            return model.getCompositeKeys();
        });
        assertEquals(3, model.getColumnCount());
        assertEquals("k1", model.getValueAt(1, 2), "a row holding nulls loses the deleted cell too");
        // Composite keys map each row index to its key value.
        assertEquals(Map.of(0, "k0", 1, "k1"), keys);
    }

    /** A model of String columns with the given names; a name ending in "*" is a key column. */
    private static AttributesTableModel model(String... names) {
        List<AttributeColumn> columns = new ArrayList<AttributeColumn>();
        for (String name : names) {
            AttributeColumn column = new AttributeColumn();
            // The star only marks a key column and is stripped from the stored name, so "K*"
            // becomes column K.
            column.setColumnName(name.replace("*", ""));
            column.setType(String.class);
            column.setIsKeyColumn(name.endsWith("*"));
            columns.add(column);
        }
        return new AttributesTableModel(columns);
    }
}
