/*
 * Wraps one private java.util.logging logger that writes to its own console handler and, after
 * init, to a daily-named file. Every public level method has three overloads: a plain object (a
 * Throwable is logged with its stack trace), a message with a throwable, and a message with
 * {0}-style parameters. Each checks isLoggable before it formats anything, so a disabled level
 * costs almost nothing. logException takes the source class and method from the stack instead of
 * from the caller. init and shutdown share the class lock through fileHandler, which must be
 * cleared by shutdown before init can open a new file.
 */
package com.indigo.utils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Process-wide logging facade over java.util.logging. Every record carries the
 * name of the class and method that wrote it.
 * <p>
 * Levels, from the most verbose: debug (1), info (2), notice (3), warning (4), error (5).
 * The integer levels are the ones taken by {@link #setLogLevel(int)} and
 * {@link #logException(int, Throwable)}.
 */
public final class Log {

    /**
     * toLevel maps these to logging levels; values of 0 or below become ALL and values above 5
     * become SEVERE.
     */
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int NOTICE = 3;
    public static final int WARNING = 4;
    public static final int ERROR = 5;

    /** java.util.logging has no level between INFO and WARNING; notice sits there. */
    private static final class NoticeLevel extends Level {
        private static final long serialVersionUID = 1L;

        NoticeLevel() {
            // 850 sits between INFO (800) and WARNING (900), so a logger at INFO lets notice
            // through and one at WARNING drops it.
            super("NOTICE", 850);
        }
    }

    private static final Level LEVEL_NOTICE = new NoticeLevel();

    private static final Logger LOGGER = Logger.getLogger(Log.class.getName());

    /** The log's own console output; its level follows {@link #setLogLevel}. */
    private static final ConsoleHandler CONSOLE = new ConsoleHandler();

    /**
     * Non-null only while a file is open; read and written only under the class lock.
     */
    private static FileHandler fileHandler;

    static {
        // Keeps records off the root logger's handlers, which would otherwise print each line a
        // second time.
        LOGGER.setUseParentHandlers(false);
        // Starts at INFO, so debug records (FINE) are dropped until setLogLevel lowers the level.
        LOGGER.setLevel(Level.INFO);
        CONSOLE.setLevel(Level.INFO);
        LOGGER.addHandler(CONSOLE);
    }

    private Log() {
    }

    // ------------------------------------------------------------------ set-up

    /**
     * Opens a file log in the given directory (created if missing), in addition to
     * the console output.
     */
    public static synchronized void init(String logDir) {
        // A second call does nothing, even with another directory, until shutdown clears
        // fileHandler.
        if (fileHandler != null) {
            return;
        }
        try {
            File dir = new File(logDir);
            // If the directory cannot be made, no file handler exists yet, so this error reaches
            // only the console and extra handlers.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                error(Log.class.getName(), "init", "Cannot create log directory " + logDir);
                return;
            }
            // The date is taken once, so a run that goes past midnight keeps writing to the first
            // day's file.
            String stamp = new SimpleDateFormat("yyyyMMdd").format(new Date());
            // %u is FileHandler's unique number, giving config_<date>_0.log and then _1 when
            // another process holds the first file's lock.
            String pattern = new File(dir, "config_" + stamp + "_%u.log").getPath();
            // Append mode, so a restart on the same day adds to the existing file.
            FileHandler handler = new FileHandler(pattern, true);
            handler.setFormatter(new SimpleFormatter());
            // The file handler filters nothing; what reaches the file is bounded only by the
            // logger level.
            handler.setLevel(Level.ALL);
            LOGGER.addHandler(handler);
            // Set only after the handler is attached; after an IOException it stays null, so init
            // may be tried again.
            fileHandler = handler;
            info(Log.class.getName(), "init", "Logging to " + dir.getAbsolutePath());
        } catch (IOException e) {
            error(Log.class.getName(), "init", "Cannot open log file in " + logDir, e);
        }
    }

    /** Flushes every handler, and closes and removes all but the console output. */
    public static synchronized void shutdown() {
        // Handlers added through addHandler are closed and removed here as well; only CONSOLE
        // survives.
        for (Handler h : LOGGER.getHandlers()) {
            h.flush();
            if (h != CONSOLE) {
                h.close();
                LOGGER.removeHandler(h);
            }
        }
        fileHandler = null;
    }

    /** Sets the lowest level that is logged, to the console included. */
    public static void setLogLevel(Level level) {
        LOGGER.setLevel(level);
        // Both must change, because the console handler filters again. With only the logger at
        // FINE, debug records would reach the file but not the console.
        CONSOLE.setLevel(level);
    }

    /** @param level 1 = debug, 2 = info, 3 = notice, 4 = warning, 5 = error */
    public static void setLogLevel(int level) {
        setLogLevel(toLevel(level));
    }

    /**
     * The handler gets the same records as the console, bounded by the logger level, and shutdown
     * closes it.
     */
    public static void addHandler(Handler handler) {
        LOGGER.addHandler(handler);
    }

    // ------------------------------------------------------------------ debug

    public static void debug(String className, String methodName, Object message) {
        // FINE, so visible only after setLogLevel(DEBUG) or lower.
        log(Level.FINE, className, methodName, message);
    }

    public static void debug(String className, String methodName, String message, Throwable t) {
        log(Level.FINE, className, methodName, message, t);
    }

    public static void debug(String className, String methodName, String message, Object[] params) {
        log(Level.FINE, className, methodName, message, params);
    }

    // ------------------------------------------------------------------ info

    public static void info(String className, String methodName, Object message) {
        log(Level.INFO, className, methodName, message);
    }

    public static void info(String className, String methodName, String message, Throwable t) {
        log(Level.INFO, className, methodName, message, t);
    }

    public static void info(String className, String methodName, String message, Object[] params) {
        log(Level.INFO, className, methodName, message, params);
    }

    // ------------------------------------------------------------------ notice

    public static void notice(String className, String methodName, Object message) {
        log(LEVEL_NOTICE, className, methodName, message);
    }

    public static void notice(String className, String methodName, String message, Throwable t) {
        log(LEVEL_NOTICE, className, methodName, message, t);
    }

    public static void notice(String className, String methodName, String message, Object[] params) {
        log(LEVEL_NOTICE, className, methodName, message, params);
    }

    // ------------------------------------------------------------------ warning

    public static void warning(String className, String methodName, Object message) {
        log(Level.WARNING, className, methodName, message);
    }

    public static void warning(String className, String methodName, String message, Throwable t) {
        log(Level.WARNING, className, methodName, message, t);
    }

    public static void warning(String className, String methodName, String message, Object[] params) {
        log(Level.WARNING, className, methodName, message, params);
    }

    // ------------------------------------------------------------------ error

    public static void error(String className, String methodName, Object message) {
        log(Level.SEVERE, className, methodName, message);
    }

    public static void error(String className, String methodName, String message, Throwable t) {
        log(Level.SEVERE, className, methodName, message, t);
    }

    public static void error(String className, String methodName, String message, Object[] params) {
        log(Level.SEVERE, className, methodName, message, params);
    }

    // ------------------------------------------------------------------ exceptions

    /** Logs the throwable with its stack trace at the given integer level. */
    public static void logException(int level, Throwable t) {
        logException(level, null, t);
    }

    public static void logException(int level, String message, Throwable t) {
        Level jul = toLevel(level);
        // Returns before the stack walk, which is the costly part.
        if (!LOGGER.isLoggable(jul)) {
            return;
        }
        // Uses the given message, else the throwable's text, else an empty string when both are
        // null.
        String text = message != null ? message : (t != null ? String.valueOf(t) : "");
        StackTraceElement caller = findCaller();
        LogRecord r = new LogRecord(jul, text);
        r.setLoggerName(LOGGER.getName());
        r.setSourceClassName(caller != null ? caller.getClassName() : null);
        r.setSourceMethodName(caller != null ? caller.getMethodName() : null);
        r.setThrown(t);
        LOGGER.log(r);
    }

    // ------------------------------------------------------------------ internals

    private static Level toLevel(int level) {
        switch (level) {
            case DEBUG:
                return Level.FINE;
            case INFO:
                return Level.INFO;
            case NOTICE:
                return LEVEL_NOTICE;
            case WARNING:
                return Level.WARNING;
            default:
                // Covers ERROR and any number outside 1 to 5: setLogLevel(0) logs everything,
                // while 6 acts like error.
                return level <= 0 ? Level.ALL : Level.SEVERE;
        }
    }

    private static void log(Level level, String className, String methodName, Object message) {
        if (!LOGGER.isLoggable(level)) {
            return;
        }
        // The record text is the throwable's toString, and its stack trace is attached.
        if (message instanceof Throwable) {
            Throwable t = (Throwable) message;
            LOGGER.logp(level, className, methodName, String.valueOf(t), t);
        } else {
            LOGGER.logp(level, className, methodName, String.valueOf(message));
        }
    }

    private static void log(Level level, String className, String methodName, String message, Throwable t) {
        if (!LOGGER.isLoggable(level)) {
            return;
        }
        // The throwable also fills {0}, so "Failed: {0}" shows the exception text, while a message
        // without a brace goes out unchanged.
        LOGGER.logp(level, className, methodName, format(message, new Object[] {t}), t);
    }

    private static void log(Level level, String className, String methodName, String message, Object[] params) {
        if (!LOGGER.isLoggable(level)) {
            return;
        }
        LOGGER.logp(level, className, methodName, format(message, params));
    }

    /** Fills {0}-style place holders; the message is returned as it is when it has none. */
    private static String format(String message, Object[] params) {
        // Skipping MessageFormat when there are no braces or no parameters also spares the
        // formatting cost.
        if (message == null || params == null || params.length == 0 || message.indexOf('{') < 0) {
            return String.valueOf(message);
        }
        try {
            return MessageFormat.format(message, params);
        } catch (IllegalArgumentException e) {
            return message;
        }
    }

    /** The first stack frame outside this class: the one that called logException. */
    private static StackTraceElement findCaller() {
        // Frames of this class, findCaller and logException among them, are skipped by the loop
        // below.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (StackTraceElement e : stack) {
            if (!Log.class.getName().equals(e.getClassName())) {
                return e;
            }
        }
        // Reached only if every frame belongs to Log; the record then has no source class or
        // method.
        return null;
    }
}
