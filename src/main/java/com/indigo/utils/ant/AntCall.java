/*
 * Runs one target of an Ant build file inside the calling process. Both runTask variants hand a
 * listener to execute, which builds a fresh Project, sets the given properties and ant.file as
 * user properties, parses the file and runs the target. The listener decides where Ant's error,
 * warning and info messages go: to a PrintWriter or to the log. The writer variant turns a failure
 * into a false result, while the log variant lets the failure reach the caller. writeToFile is a
 * separate copy of a stream into a file.
 */
package com.indigo.utils.ant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Properties;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import com.indigo.utils.Log;

/**
 * Runs targets of the install's Ant build files (bin/scripts/liveUpdate.xml) inside this process.
 * The given properties are set as Ant user properties.
 */
public final class AntCall {

    private static final String CLASS_NAME = AntCall.class.getName();

    private AntCall() {
    }

    /**
     * Runs the target and writes Ant's output to <code>out</code>.
     *
     * @return true when the target ran without error
     */
    public static boolean runTask(PrintWriter out, String target, Properties props, String buildFile) {
        // Any Exception from parsing or running the target is caught here, though an Error is not,
        // so the caller only sees false. The short message goes to the writer and the stack trace
        // goes to the log.
        try {
            execute(new WriterListener(out), target, props, buildFile);
            return true;
        } catch (Exception e) {
            out.println("Ant target '" + target + "' failed: " + e.getMessage());
            out.flush();
            Log.error(CLASS_NAME, "runTask", "Ant target '" + target + "' of " + buildFile + " failed", e);
            return false;
        }
    }

    /**
     * Runs the target, its output going to the log.
     *
     * @throws BuildException when the target fails
     */
    public static void runTask(String target, Properties props, String buildFile) {
        // No catch here, so a failing target's BuildException reaches the caller after execute has
        // reported the build as finished.
        execute(new LogListener(), target, props, buildFile);
    }

    /** Copies the stream to the file, replacing it, and closes the stream. */
    public static void writeToFile(String path, InputStream in) throws IOException {
        // Declaring the given stream as a resource closes it together with the file, also when a
        // read or write fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(path)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = input.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
    }

    private static void execute(BuildListener listener, String target, Properties props, String buildFile) {
        File file = new File(buildFile);
        Project project = new Project();
        // The listener is registered before init and parsing, so it also gets the messages of
        // those steps.
        project.addBuildListener(listener);
        if (props != null) {
            for (Map.Entry<Object, Object> e : props.entrySet()) {
                project.setUserProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        // This is set after the caller's properties, so it replaces any ant.file they held. As a
        // user property, a property task in the build file cannot override it.
        project.setUserProperty("ant.file", file.getAbsolutePath());
        // The failure is kept so that fireBuildFinished, which runs in every case, tells the
        // listener whether the build failed. The exception is rethrown unchanged. These calls
        // declare no checked exceptions.
        Throwable failure = null;
        try {
            project.fireBuildStarted();
            // init runs before configureProject so that the built-in task and type definitions are
            // loaded before the file is parsed.
            project.init();
            ProjectHelper.configureProject(project, file);
            project.executeTarget(target);
        } catch (RuntimeException | Error e) {
            failure = e;
            throw e;
        } finally {
            project.fireBuildFinished(failure);
        }
    }

    /** Writes Ant's messages up to the info level to a writer. */
    private static final class WriterListener implements BuildListener {

        private final PrintWriter out;

        WriterListener(PrintWriter out) {
            this.out = out;
        }

        @Override
        public void messageLogged(BuildEvent event) {
            // Ant priorities grow with verbosity (MSG_ERR 0 up to MSG_DEBUG 4), so this keeps
            // error, warning and info messages and drops verbose and debug ones.
            if (event.getPriority() <= Project.MSG_INFO) {
                out.println(event.getMessage());
            }
        }

        @Override
        public void buildStarted(BuildEvent event) {
        }

        @Override
        public void buildFinished(BuildEvent event) {
            // The flush happens when the build ends, failed or not, so the text reaches the writer
            // before runTask returns or prints its own failure line.
            out.flush();
        }

        @Override
        public void targetStarted(BuildEvent event) {
            // Prints the target name followed by a colon before the target's messages, the way
            // Ant's console output does.
            out.println(event.getTarget().getName() + ":");
        }

        @Override
        public void targetFinished(BuildEvent event) {
        }

        @Override
        public void taskStarted(BuildEvent event) {
        }

        @Override
        public void taskFinished(BuildEvent event) {
        }
    }

    /** Sends Ant's messages up to the info level to the log. */
    private static final class LogListener implements BuildListener {

        @Override
        public void messageLogged(BuildEvent event) {
            // Uses the same priority filter as WriterListener. Every kept message is logged at
            // info level whatever its Ant priority, so Ant errors are logged as info too.
            if (event.getPriority() <= Project.MSG_INFO) {
                Log.info(CLASS_NAME, "runTask", event.getMessage());
            }
        }

        @Override
        public void buildStarted(BuildEvent event) {
        }

        @Override
        public void buildFinished(BuildEvent event) {
        }

        @Override
        public void targetStarted(BuildEvent event) {
            Log.info(CLASS_NAME, "runTask", "Running Ant target " + event.getTarget().getName());
        }

        @Override
        public void targetFinished(BuildEvent event) {
        }

        @Override
        public void taskStarted(BuildEvent event) {
        }

        @Override
        public void taskFinished(BuildEvent event) {
        }
    }
}
