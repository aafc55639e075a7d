/*
 * Seeds FLATFILETBL with three rows before the server starts, then opens the Flat File Status page
 * and reads its table. Each row's pointer is compared with the size of its file on disk. A
 * matching size shows as completed, a larger size as pending, and a missing file as a size of -1.
 * The test then shrinks one file, clicks Refresh and checks that row again.
 */
package com.aldavio.admin.ui.page;

import static com.aldavio.configuration.testsupport.SwingTestSupport.button;
import static com.aldavio.configuration.testsupport.SwingTestSupport.click;
import static com.aldavio.configuration.testsupport.SwingTestSupport.find;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.testsupport.MainWindow;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.testsupport.TestServer;
import com.aldavio.configuration.testsupport.WebstartClient;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * J35: the Flat File Status page compares each FLATFILETBL pointer with the size of the file on the server's disk.
 */
class FlatFileStatusConfigPageTest {

    private static TestServer server;

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @Test
    void eachFlatFileShowsWhetherItsTransactionsAreAllProcessedAndRefreshRereadsThem() throws Exception {
        // The files are written locally before the server starts, and the server reads them from
        // the same disk.
        File trades = File.createTempFile("trades", ".dat");
        Files.write(trades.toPath(), new byte[100]);
        File orders = File.createTempFile("orders", ".dat");
        Files.write(orders.toPath(), new byte[100]);
        TestDatabase.reset();
        try (Connection connection = TestDatabase.connect();
                PreparedStatement insert = connection.prepareStatement("INSERT INTO FLATFILETBL VALUES (?, ?, ?, now())")) {
            // Each row holds the file path, its pointer and its ID; gone.dat is never created.
            for (Object[] row : new Object[][] {{trades, 100, "T1"}, {orders, 60, "O1"}, {new File(trades.getParent(), "gone.dat"), 5, "G1"}}) {
                insert.setString(1, row[0].toString());
                // The pointer is boxed as an Integer in the row array and bound as a long.
                insert.setLong(2, (Integer) row[1]);
                insert.setString(3, (String) row[2]);
                insert.execute();
            }
        }
        server = TestServer.start();
        MainWindow.open(WebstartClient.login(server, "admin", "admin"), "admin", "SUPER ADMIN");
        Container page = ((FlatFileStatusConfigPage) MainWindow.page("/Administration/Flat File Status", 30000)).getComponent();
        TableModel table = onEdt(() -> find(page, JTable.class, t -> true).getModel());

        // The difference is size minus pointer: 100 − 100 = 0, 100 − 60 = 40, and for the missing
        // file -1 − 5 = -6.
        assertEquals(List.of("T1 100 Bytes 0 Bytes Completed", "O1 100 Bytes 40 Bytes Transactions Pending",
                "G1 -1 Bytes -6 Bytes File Not Found"), rows(table));

        // orders shrinks to 60 bytes, which equals its pointer, so after Refresh 60 − 60 = 0 and
        // the row reads Completed.
        Files.write(orders.toPath(), new byte[60]);
        click(onEdt(() -> button(page, "Refresh")));
        // An empty onEdt call lets the events queued by the click run before the model is read.
        onEdt(() -> null);
        assertEquals("O1 60 Bytes 0 Bytes Completed", rows(table).get(1));
    }

    /** ID, size, difference and status of each row. */
    private static List<String> rows(TableModel table) throws Exception {
        return onEdt(() -> {
            List<String> rows = new ArrayList<>();
            for (int row = 0; row < table.getRowCount(); row++) {
                assertTrue(table.getValueAt(row, 3) != null && table.getValueAt(row, 2) != null, "pointer and last modified are shown");
                // Only columns 0, 4, 5 and 6 are compared; columns 2 and 3, per the message above,
                // are only checked to be non-null.
                rows.add(table.getValueAt(row, 0) + " " + table.getValueAt(row, 4) + " " + table.getValueAt(row, 5) + " " + table.getValueAt(row, 6));
            }
            return rows;
        });
    }
}
