/*
 * Wraps a JSpinner over a number model whose minimum is one. The adjusting flag is raised around
 * every change made through a setter, and each listener added is wrapped so that it ignores events
 * raised while the flag is up.
 */
package com.dalrorix.util;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A spinner of whole numbers from one up. Its change listeners hear of the
 * changes the user makes, not of those made through its setters.
 */
public class SpinEdit extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at 1 with minimum 1 and step 1; a null maximum leaves it unbounded until setMaximum
     * is called.
     */
    private final SpinnerNumberModel model = new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null,
            Integer.valueOf(1));
    private final JSpinner spinner = new JSpinner(model);

    /** A setter is changing the model. */
    private boolean adjusting = false;

    public SpinEdit() {
        super(new BorderLayout());
        add(spinner, BorderLayout.CENTER);
    }

    public int getValue() {
        return model.getNumber().intValue();
    }

    public void setValue(int value) {
        // The model fires its change events during setValue, so the flag must already be up when
        // that happens.
        adjusting = true;
        model.setValue(value);
        adjusting = false;
    }

    public void setMaximum(int maximum) {
        adjusting = true;
        model.setMaximum(maximum);
        adjusting = false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // JPanel.setEnabled does not reach child components, so the spinner is switched on its
        // own.
        spinner.setEnabled(enabled);
    }

    /**
     * @param listener told when the user changes the value
     */
    public void addChangeListener(final ChangeListener listener) {
        // The listener is attached to the model, not the spinner, and is always wrapped, so it
        // can't be removed by its own reference.
        model.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                if (!adjusting) {
                    listener.stateChanged(event);
                }
            }
        });
    }
}
