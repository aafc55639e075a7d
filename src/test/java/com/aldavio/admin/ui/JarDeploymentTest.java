/*
 * Starts the mock-up through its main method and finds its window by title. It clicks Upload and
 * waits up to a minute for the Message dialog. It then checks the success label, a full progress
 * bar and an enabled Upload button. Both windows are disposed on the event dispatch thread.
 */
package com.aldavio.admin.ui;

import static com.aldavio.configuration.testsupport.SwingTestSupport.button;
import static com.aldavio.configuration.testsupport.SwingTestSupport.click;
import static com.aldavio.configuration.testsupport.SwingTestSupport.find;
import static com.aldavio.configuration.testsupport.SwingTestSupport.findAll;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static com.aldavio.configuration.testsupport.SwingTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.Test;

/** J57: the "Jars Upload" mock-up simulates an upload with its progress bar and reports success. */
class JarDeploymentTest {

    @Test
    void uploadRunsTheSimulatedProgressToTheEnd() throws Exception {
        JarDeployment.main(new String[0]);
        Window frame = window("JarDeployment", 20000);
        AbstractButton upload = button((Container) frame, "Upload");

        click(upload);
        Window done = window("Message", 60000); // the simulated upload sleeps up to a second per step
        // String.valueOf turns a label with null text into "null", so contains never meets a null.
        assertFalse(findAll((Container) done, JLabel.class,
                l -> String.valueOf(l.getText()).contains("Uploaded Successfully")).isEmpty());
        // Swing state is read through onEdt so it is taken on the event dispatch thread after the
        // dialog has appeared.
        assertEquals(100, (int) onEdt(() -> find((Container) frame, JProgressBar.class, p -> true).getValue()));
        assertTrue(onEdt(upload::isEnabled), "Upload can start again");
        onEdt(() -> {
            done.dispose();
            frame.dispose();
            return null;
        });
    }
}
