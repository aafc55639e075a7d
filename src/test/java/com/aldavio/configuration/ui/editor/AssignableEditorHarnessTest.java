/*
 * Saves a /Destination config MS_CASH through a config manager on the test database, runs the
 * AssignableEditor harness's main, clicks its Assign button and answers Yes. It then checks the
 * user assignment table until admin is recorded for that config.
 */
package com.aldavio.configuration.ui.editor;

import static com.aldavio.configuration.testsupport.SwingTestSupport.click;
import static com.aldavio.configuration.testsupport.SwingTestSupport.findAll;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.testsupport.GuiActions;
import com.aldavio.configuration.testsupport.ModalDialogs;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.util.ConfigHelper;

import java.awt.Window;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

/**
 * J54: the AssignableEditor harness (main, with the cfgadmin password) over the local database, reached through the
 * Oracle stand-in's setting oracle.local.db as bin/harness.sh runs it: Assign offers the users and stores the
 * assignment of the saved config /Destination/MS_CASH.
 */
class AssignableEditorHarnessTest {

    @Test
    void theHarnessAssignsTheSavedConfigToAUser() throws Exception {
        TestDatabase.reset();
        // Must be set before main runs; its value is built from the part of TestDatabase.URL that
        // follows the thin-driver prefix.
        System.setProperty("oracle.local.db", "aldavio/aldavio@" + TestDatabase.URL.substring("jdbc:oracle:thin:@".length()));
        IConfigManager store = ConfigManagerFactory.getInstance().getConfigManager(TestDatabase.URL, TestDatabase.USER, TestDatabase.PASSWORD);
        Config config = ConfigHelper.getDefaultConfig(null, store.getConfigDescription("/Destination"));
        config.setId("MS_CASH");
        config.getChild("Order Direction").setValue("OUT");
        // Saved before the harness starts, so the editor finds MS_CASH already stored.
        store.saveConfig(config);

        AssignableEditor.main(new String[] {"cfgadmin-password"});

        // Searches every open window on the event thread and takes the first showing button whose
        // tooltip is Assign; null keeps poll waiting.
        AbstractButton assign = GuiActions.poll("the Assign button", () -> onEdt(() -> {
            for (Window window : Window.getWindows()) {
                List<AbstractButton> buttons = findAll(window, AbstractButton.class, b -> b.isShowing() && "Assign".equals(b.getToolTipText()));
                if (!buttons.isEmpty()) {
                    return buttons.get(0);
                }
            }
            return null;
        }));
        click(assign);
        ModalDialogs.answer("Yes", 10000); // the "Add User" choice, on the seeded admin

        // Polled because the assignment row is written after the dialog closes.
        assertEquals("admin", GuiActions.poll("the assignment row", AssignableEditorHarnessTest::assignedUser));
    }

    private static String assignedUser() throws Exception {
        // Joins the assignment rows to the MS_CASH config and leaves out GLOBAL entries; with no
        // row it returns null, which keeps poll waiting.
        try (Connection connection = TestDatabase.connect();
                PreparedStatement statement = connection.prepareStatement("SELECT X.USERID FROM USERXCONFIGTBL X JOIN CONFIG C ON C.ID = X.CONFIGID"
                        + " WHERE C.TYPE = ? AND C.NAME = ? AND X.USERID <> 'GLOBAL'")) {
            statement.setString(1, "/Destination");
            statement.setString(2, "MS_CASH");
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? rows.getString(1) : null;
            }
        }
    }
}
