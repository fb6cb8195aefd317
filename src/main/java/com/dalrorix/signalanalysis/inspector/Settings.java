/*
 * Holds the program's settings in a Properties object, loaded once by the lazily built single
 * instance from settings.properties. Boolean values go through get, which falls back to a default
 * for absent keys. Every setter goes through set, which updates the property and then rewrites the
 * whole file. The folder also holds the recent files list.
 */
package com.dalrorix.signalanalysis.inspector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The settings of the program, kept in the properties file settings.properties of the folder
 * that the system property inspector.home names (by default .inspector in the user's home).
 * A setter writes the file at once.
 */
public final class Settings {

    /** The folder of the settings file and of the recent files list. */
    static final File FOLDER = new File(System.getProperty("inspector.home",
            System.getProperty("user.home") + File.separator + ".inspector"));

    private static final File FILE = new File(FOLDER, "settings.properties");

    private static Log logger = LogFactory.getLog(Settings.class);

    private static Settings instance;

    private final Properties properties = new Properties();

    private Settings() {
        // If the file is missing or the load fails, every getter returns its default; a failure is
        // only logged.
        if (FILE.isFile()) {
            try (InputStream in = new FileInputStream(FILE)) {
                properties.load(in);
            } catch (IOException e) {
                logger.warn(FILE, e);
            }
        }
    }

    /**
     * @return the settings, read from the file at the first call
     */
    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    private boolean get(String key, boolean defaultValue) {
        // Boolean.parseBoolean reads anything other than "true" in any letter case as false, so a
        // mistyped value turns a setting off.
        return Boolean.parseBoolean(properties.getProperty(key, String.valueOf(defaultValue)));
    }

    private void set(String key, Object value) {
        // String.valueOf stores booleans as "true" or "false", which get reads back.
        properties.setProperty(key, String.valueOf(value));
        // The folder may be missing on first use; a failed write is only logged, and the value
        // still holds in memory until the program ends.
        FOLDER.mkdirs();
        try (OutputStream out = new FileOutputStream(FILE)) {
            properties.store(out, null);
        } catch (IOException e) {
            logger.warn(FILE, e);
        }
    }

    /** Whether the axes show the header's units and scales. */
    public boolean useScale() {
        return get("useScale", false);
    }

    public void setUseScale(boolean useScale) {
        set("useScale", useScale);
    }

    /** Whether the trace titles stand above the chart, taking room from it. */
    public boolean aboveChart() {
        return get("aboveChart", false);
    }

    /** Whether trace titles are drawn. */
    public boolean showTitle() {
        return get("showTitle", true);
    }

    /** Whether trace numbers are drawn with the titles. */
    public boolean showNumber() {
        return get("showNumber", true);
    }

    /** The lowest value, in dB, that a log scale shows. */
    public float getMinLogScale() {
        // Float.parseFloat throws NumberFormatException if the stored text is not a number.
        return Float.parseFloat(properties.getProperty("minLogScale", "-100"));
    }

    /** Whether trace files are read and written through a buffer. */
    public boolean isBufferedRandomAccess() {
        return get("bufferedRandomAccess", true);
    }

    /** Whether closing a frame on a new file saves nothing without asking. */
    public boolean isDiscardCloseTrace() {
        return get("discardCloseTrace", false);
    }

    public void setDiscardCloseTrace(boolean discardCloseTrace) {
        set("discardCloseTrace", discardCloseTrace);
    }
}
