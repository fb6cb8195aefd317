/*
 * Shows a fixed "Samples:" caption followed by a number label that the owner updates through
 * setNumberOfSamples.
 */
package com.dalrorix.signalanalysis.inspector;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A small panel of the side pane showing the number of samples of the trace set last shown.
 */
public class SampleControl extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JLabel samplesLabel = new JLabel();

    public SampleControl() {
        add(new JLabel("Samples:"));
        add(samplesLabel);
    }

    public void setNumberOfSamples(int numberOfSamples) {
        // Replaces the text on each call and keeps no other state.
        samplesLabel.setText(String.valueOf(numberOfSamples));
    }
}
