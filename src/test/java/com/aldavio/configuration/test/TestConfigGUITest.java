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
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;

/**
 * J51: the developers' stand-alone Config GUI. Its main hard-codes jdbc:oracle:thin:@localhost:1521:PTS, so the test
 * runs the method main hands that URL to, startStandAloneConfigGUI, with the test database's URL and its user aldavio
 * (the one user the harness makes SUPER ADMIN). No app server, RMI or login is involved.
 */
class TestConfigGUITest {

    @Test
    void theStandAloneGuiOpensOverTheGivenDatabaseForTheSuperAdmin() throws Exception {
        TestDatabase.reset();
        try (ServerSocket unused = new ServerSocket(0)) { // config change topic: a port where no broker listens
            System.setProperty("java.naming.provider.url", "127.0.0.1:" + unused.getLocalPort());
        }

        TestConfigGUI.startStandAloneConfigGUI(TestDatabase.URL, TestDatabase.USER, TestDatabase.PASSWORD);

        Window frame = window("Test Config GUI Head", 120000);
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
