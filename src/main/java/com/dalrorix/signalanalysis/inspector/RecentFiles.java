/*
 * Keeps up to ten recently used file names, loaded once by the lazily built single instance and
 * rewritten in full after every change. Open and rename choices come in through processChoice and
 * saves through update. Both go through toHead, which moves the name to the front, trims the list
 * and writes the file.
 */
package com.dalrorix.signalanalysis.inspector;

import com.dalrorix.util.ChoiceProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The files opened, renamed and saved last, newest first, kept one a line in the file
 * recent-files.txt beside the settings file.
 */
public final class RecentFiles implements ChoiceProcessor {

    private static final int MAX_FILES = 10;

    private static final File FILE = new File(Settings.FOLDER, "recent-files.txt");

    private static Log logger = LogFactory.getLog(RecentFiles.class);

    private static RecentFiles instance;

    private final List<String> files = new ArrayList<>();

    private RecentFiles() {
        try {
            if (FILE.isFile()) {
                // A missing or unreadable file leaves the list empty, and a read failure is only
                // logged.
                files.addAll(Files.readAllLines(FILE.toPath(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            logger.warn(FILE, e);
        }
    }

    /**
     * @return the list, read from its file at the first call
     */
    public static synchronized RecentFiles getInstance() {
        if (instance == null) {
            instance = new RecentFiles();
        }
        return instance;
    }

    /**
     * @return the file names, newest first
     */
    public List<String> getFiles() {
        // Returns a copy, so callers can't change the stored order.
        return new ArrayList<>(files);
    }

    /**
     * An opened or renamed file goes to the head of the list.
     * @see TraceFrame#CHOICE_OPEN
     */
    @Override
    public void processChoice(String name, int choice) {
        if (choice == TraceFrame.CHOICE_OPEN || choice == TraceFrame.CHOICE_RENAME) {
            toHead(name);
        }
    }

    /**
     * A saved file takes the place of the file it was saved from, at the head of the list.
     * @param oldName the file the traces came from
     * @param savedName the file they were saved to
     */
    public void update(String oldName, String savedName) {
        // If both names are the same, the name is only moved to the head.
        files.remove(oldName);
        toHead(savedName);
    }

    private void toHead(String name) {
        // Removing first keeps each name once, so reopening the third entry moves it to index 0
        // instead of adding a duplicate.
        files.remove(name);
        files.add(0, name);
        // Example: with ten names, a new name at the head pushes the oldest to index 10, which is
        // dropped.
        if (files.size() > MAX_FILES) {
            files.remove(MAX_FILES);
        }
        // Files.write does not create missing folders; a write failure is only logged, and the
        // list in memory stays changed.
        Settings.FOLDER.mkdirs();
        try {
            Files.write(FILE.toPath(), files, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn(FILE, e);
        }
    }
}
