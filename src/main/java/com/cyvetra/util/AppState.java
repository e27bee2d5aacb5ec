package com.cyvetra.util;

import com.cyvetra.engine.core.GameConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

/** The app's open log files (AppLog writes logs.txt): lines are appended to
 * GameConfig.saveDirectory/name, buffered until flush(); reset() closes them. */
public final class AppState {

    private static AppState instance;
    private final Hashtable writers = new Hashtable();

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /** Appends a line of text to the named file; nothing when there is no save directory. */
    public static void writeFile(final String name, final String text) {
        getInstance().append(name, text);
    }

    private synchronized void append(final String name, final String text) {
        if (GameConfig.saveDirectory == null) {
            return;
        }
        try {
            Writer writer = (Writer) writers.get(name);
            if (writer == null) {
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                        new File(GameConfig.saveDirectory, name), true), "UTF-8"));
                writers.put(name, writer);
            }
            writer.write(text);
            writer.write('\n');
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Writes out what is buffered. */
    public synchronized void flush() {
        for (Enumeration e = writers.elements(); e.hasMoreElements();) {
            try {
                ((Writer) e.nextElement()).flush();
            } catch (IOException ignore) {
            }
        }
    }

    /** Flushes and closes the files; the next write opens them again. */
    public static synchronized void reset() {
        if (instance != null) {
            for (Enumeration e = instance.writers.elements(); e.hasMoreElements();) {
                try {
                    ((Writer) e.nextElement()).close();
                } catch (IOException ignore) {
                }
            }
            instance = null;
        }
    }
}
