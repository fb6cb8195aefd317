package com.dalrorix.util;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

/**
 * A spinner of whole numbers from one up.
 */
public class SpinEdit extends JPanel {

    private static final long serialVersionUID = 1L;

    private final SpinnerNumberModel model = new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null,
            Integer.valueOf(1));
    private final JSpinner spinner = new JSpinner(model);

    public SpinEdit() {
        super(new BorderLayout());
        add(spinner, BorderLayout.CENTER);
    }

    public int getValue() {
        return model.getNumber().intValue();
    }

    public void setValue(int value) {
        model.setValue(value);
    }

    public void setMaximum(int maximum) {
        model.setMaximum(maximum);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        spinner.setEnabled(enabled);
    }

    /**
     * @param listener told when the value changes
     */
    public void addChangeListener(ChangeListener listener) {
        model.addChangeListener(listener);
    }
}
