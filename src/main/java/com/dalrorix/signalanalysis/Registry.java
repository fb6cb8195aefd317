/*
 * Keeps one eagerly made instance that holds the program's main window, so code with no reference
 * to that window can still reach it.
 */
package com.dalrorix.signalanalysis;

import javax.swing.JFrame;

/**
 * Holds what the whole program shares, such as its main window.
 */
public final class Registry {

    /**
     * Made when the class loads; the private constructor stops any other instance from being made.
     */
    private static final Registry INSTANCE = new Registry();

    private JFrame mainFrame;

    private Registry() {
    }

    /**
     * @return the one registry
     */
    public static Registry getInstance() {
        return INSTANCE;
    }

    /**
     * @return the main window, or null before it is shown
     */
    public JFrame getMainFrame() {
        return mainFrame;
    }

    /**
     * @param mainFrame the main window
     */
    public void setMainFrame(JFrame mainFrame) {
        this.mainFrame = mainFrame;
    }
}
