/*
 * Modal three-button question: showDialog blocks until a button disposes the dialog or it is
 * closed, then returns the index of the answer. The check box is read separately once showDialog
 * has returned.
 */
package com.dalrorix.signalanalysis.inspector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks whether a trace set is saved before its frame closes.
 */
public class CloseTraceDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** The answers, in the order of their buttons. */
	private static final String[] ANSWERS = { "Save", "Don't save", "Cancel" };

	/** The button chosen: 0 save, 1 don't save, 2 cancel. */
	private int answer;

	/** Don't ask again. */
	private final JCheckBox discardCheckBox = new JCheckBox("Don't ask again");

	/**
	 * @param owner
	 *            The main window.
	 * @param file
	 *            The file of the trace set.
	 * @param title
	 *            The title of the dialog.
	 */
	public CloseTraceDialog(Frame owner, File file, String title) {
		super(owner, title, true);
		JPanel buttons = new JPanel();
		for (int i = 0; i < ANSWERS.length; i++) {
			// A final copy of the loop index lets each listener record its own button's position
			// in ANSWERS.
			final int choice = i;
			JButton button = new JButton(ANSWERS[i]);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					answer = choice;
					dispose();
				}
			});
			buttons.add(button);
		}
		getContentPane().add(new JLabel("Save " + file.getName() + " before closing?"), BorderLayout.NORTH);
		getContentPane().add(discardCheckBox, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
	}

	/**
	 * Shows the dialog and waits for an answer.
	 * 
	 * @param parent
	 *            The dialog is shown over it.
	 * @return 0 save, 1 don't save, 2 cancel (also when the dialog is closed)
	 */
	public int showDialog(Component parent) {
		// Reset on every show, so closing the window without a button returns 2 even after an
		// earlier answer.
		answer = 2;
		setLocationRelativeTo(parent);
		// The dialog is modal, so this call returns only after it is hidden or disposed.
		setVisible(true);
		return answer;
	}

	/** Whether "don't ask again" was ticked. */
	public boolean isDiscardCloseTrace() {
		// The box keeps its state across shows of the same dialog.
		return discardCheckBox.isSelected();
	}
}
