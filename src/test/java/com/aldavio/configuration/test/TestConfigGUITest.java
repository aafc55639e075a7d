package com.aldavio.configuration.test;

import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static com.aldavio.configuration.testsupport.SwingTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.ui.ConfigGUI;
import com.aldavio.configuration.ui.ConfigGuiComponent;
import com.aldavio.configuration.util.ConfigHelper;

import java.awt.Window;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;

/**
 * J51: the developers' stand-alone Config GUI, run by its main as bin/harness.sh runs it: main hard-codes
 * jdbc:oracle:thin:@localhost:1521:PTS and the user aldavio (the one user the harness makes SUPER ADMIN), and the
 * Oracle stand-in's setting oracle.local.db sends that URL to the test database. No app server, RMI or login is
 * involved.
 */
class TestConfigGUITest {

    @Test
    void theStandAloneGuiOpensOverTheLocalDatabaseForTheSuperAdmin() throws Exception {
        TestDatabase.reset();
        try (ServerSocket unused = new ServerSocket(0)) { // config change topic: a port where no broker listens
            System.setProperty("java.naming.provider.url", "127.0.0.1:" + unused.getLocalPort());
        }

        System.setProperty("oracle.local.db", "aldavio/aldavio@" + TestDatabase.URL.substring("jdbc:oracle:thin:@".length()));

        TestConfigGUI.main(new String[] {TestDatabase.PASSWORD}); // returns once its frame is made

        Window frame = window("Test Config GUI Head", 120000);
        assertTrue(Arrays.stream(frame.getWindowListeners()).anyMatch(l -> l.getClass().getName().startsWith(TestConfigGUI.class.getName())),
                "closing the window ends the JVM");
        assertTrue(ConfigHelper.isSuperAdmin());
        JTree tree = ((ConfigGUI) ConfigGuiComponent.getInstance().getConfigGUIInstance()).getConfigNavigationTree().getTree();
        List<String> topNodes = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 30000;
        while (!(topNodes.contains("Administration") && topNodes.contains("Roles")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            topNodes = onEdt(() -> {
                List<String> names = new ArrayList<>();
                TreeModel model = tree.getModel();
                for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
                    names.add(String.valueOf(model.getChild(model.getRoot(), i)));
                }
                return names;
            });
        }
        assertTrue(topNodes.contains("Administration") && topNodes.contains("Roles"), "tree shows " + topNodes);
        onEdt(() -> {
            frame.dispose(); // not closed: the harness ends the JVM when its window closes
            return null;
        });
    }
}
