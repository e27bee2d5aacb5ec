package com.cyvetra.util;

import android.util.Log;

import com.cyvetra.engine.core.GameConfig;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Class to log information at various levels during the running of the
 * program. Messages go to the android.util.Log class and, when the matching
 * file level is set and the SD card is available, to a log file. */
public final class AppLog {

    /** Bit field for what types of log messages will be output to the console.*/
    public static int consoleLevels = 0;
    public static int fileLevels = 0;

    /** Get the line number of the calling line. */
    private static int callerLine() {
        return frame().getLineNumber();
    }

    /** The frame that [4] of the caller's stack trace names, or the outermost one of a shorter stack (a thread's run). */
    private static StackTraceElement frame() {
        final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        return trace[Math.min(5, trace.length - 1)];
    }

    /** Format a string for printing out. It adds the file name and line
     * number when a caller is given. */
    private static String formatMessage(final Object caller, final String fileName,
            final int lineNumber, final String message) {
        final StringBuilder builder = new StringBuilder();
        builder.append("[" + message + "]");
        if (caller != null) {

            builder.append("-->");
            builder.append(fileName);
            builder.append(":");
            builder.append(lineNumber);
        }
        return builder.toString();
    }

    /** Logs at the verbose level. */
    public static void verbose(final Object caller, final String message) {
        if (isConsoleEnabled(1)) {
            final int lineNumber = callerLine();
            Log.v("parker", formatMessage(caller, callerFile(),
                    lineNumber, message));
        }
    }

    /** Helper method to log a complete exception with line number and all.*/
    public static void logException(final Object caller,
            final String message, final Throwable e) {
        if (isConsoleEnabled(16) || isFileEnabled(16)) {
            final int lineNumber = callerLine();
            final String fullName = callerFile();
            final String methodName = frame().getMethodName();
            final StringBuilder message2 = new StringBuilder();
            if (message != null) {
                message2.append("[" + message + "]-->");
            }
            if (caller != null) {
                message2.append("at " + methodName);
                message2.append(" " + fullName);
                message2.append(":" + lineNumber);
            }
            final String formattedMessage = message2.toString();
            if (isConsoleEnabled(16)) {
                Log.e("parker", formattedMessage, e);
            }
            if (isFileEnabled(16) && GameConfig.sdCardAvailable) {
                final StringWriter sw = new StringWriter();
                sw.write(formattedMessage);
                sw.write("\n");
                e.printStackTrace(new PrintWriter(sw));
                AppState.writeFile("logs.txt", sw.toString());
            }
        }
    }

    /** Overloaded with less info. */
    public static void logException(final Object caller, final Throwable e) {
        logException(caller, null, e);
    }

    /** Overloaded with less info. */
    public static void verbose(final String message) {
        verbose(null, message);
    }


    /** Overloaded with less info. */
    public static void logException(final Throwable e) {
        logException(null, null, e);
    }

    /** Tests if a level is set for logging to console.*/
    private static boolean isConsoleEnabled(final int bit) {
        return (AppLog.consoleLevels & bit) != 0;
    }


    /** Gets the name of the file of the calling method. */
    private static String callerFile() {
        final String fullName = frame().getFileName();
        return fullName;
    }

    /** Log at the debug level. When a caller is given the file name and line
     * number are added to the log message. */
    public static void debug(final Object caller, final String message) {
        if (isConsoleEnabled(2)) {
            final int lineNumber = callerLine();
            Log.d("parker", formatMessage(caller, callerFile(),
                    lineNumber, message));

        }

    }

    /** Overloaded call with less info. */
    public static void debug(final String message) {
        debug(null, message);
    }

    /** Tests if a level is set for logging to file.*/
    private static boolean isFileEnabled(final int bit) {
        return (AppLog.fileLevels & bit) != 0;
    }

    /** Log at the information level. */
    public static void info(final Object caller, final String message) {
        if (isConsoleEnabled(4) || isFileEnabled(4)) {

            final int lineNumber = callerLine();
            final String formattedMessage = formatMessage(caller, callerFile(),
                    lineNumber, message);
            if (isConsoleEnabled(4)) {
                Log.i("parker", formattedMessage);
            }
            if (isFileEnabled(4)) {
                writeToFile(formattedMessage);
            }
        }

    }

    /** Overloaded call with less info. */
    public static void info(final String message) {
        info(null, message);
    }

    /** Log at the warning level. */
    public static void warn(final Object caller, final String message) {
        if (isConsoleEnabled(8) || isFileEnabled(8)) {
            final int lineNumber = callerLine();
            final String formattedMessage = formatMessage(caller,
                    callerFile(), lineNumber, message);
            if (isConsoleEnabled(8)) {
                Log.w("parker", formattedMessage);
            }
            if (isFileEnabled(8)) {
                writeToFile(formattedMessage);
            }
        }

    }

    /** Overloaded with less info. */
    public static void warn(final String message) {
        warn(null, message);
    }

    /** Log at the error level. */
    public static void error(final Object caller, final String message) {
        if (isConsoleEnabled(16) || isFileEnabled(16)) {
            final int lineNumber = callerLine();
            final String formattedMessage = formatMessage(caller,
                    callerFile(), lineNumber, message);
            if (isConsoleEnabled(16)) {
                Log.e("parker", formattedMessage);
            }
            if (isFileEnabled(16)) {
                writeToFile(formattedMessage);
            }
        }
    }

    /** Overloaded version with less info. */
    public static void error(final String message) {
        error(null, message);
    }

    private static void writeToFile(final String message) {
        if (GameConfig.sdCardAvailable) {
            AppState.writeFile("logs.txt", message);
        }
    }
}
