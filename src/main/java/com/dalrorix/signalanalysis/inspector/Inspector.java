/*
 * Builds one Swing main window: a desktop of trace frames, a tabbed side pane with info labels,
 * spinners and the sample control, and a progress bar. The labels, spinners and check box are made
 * once and handed to every TraceFrame that openFile creates, and their listeners send each change
 * to whichever frame is selected, looked up anew through getActiveFrame. main schedules the
 * window's construction on the Swing event thread; the menus then drive opening, exporting and the
 * view flags of the active frame's trace set.
 */
package com.dalrorix.signalanalysis.inspector;

import com.dalrorix.signalanalysis.ProgressInterface;
import com.dalrorix.signalanalysis.Registry;
import com.dalrorix.signalanalysis.SignalException;
import com.dalrorix.signalanalysis.TraceSet;
import com.dalrorix.util.SpinEdit;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The start of the trace set viewer: a main window with a desktop of trace
 * frames, a side pane of info labels and controls, and the menus. Each menu
 * item and control acts on the active trace frame.
 */
public class Inspector {

	/** Counts the frames made while the contextual trees' guard is set; stays 0 here. */
	public static int guardCount = 0;

	/** Logging. */
	private static Log log = LogFactory.getLog(Inspector.class);

	/**
	 * Made lazily by getInstance under the class lock, so first calls from several threads still
	 * get one instance.
	 */
	private static Inspector instance;

	private final SampleControl sampleControl = new SampleControl();
	private final SampleSelector sampleSelector = new SampleSelector();

	// {{{ Components shared by the trace frames
	private final JDesktopPane desktopPane = new JDesktopPane();
	private final JTabbedPane tabbedPane = new JTabbedPane();
	private final JLabel traceCountLabel = new JLabel(), indexLabel = new JLabel(),
			selectedTraceLabel = new JLabel(), sampleCountLabel = new JLabel(),
			offsetLabel = new JLabel(), selectionLabel = new JLabel(),
			rangeLabel = new JLabel(), dataLabel = new JLabel();
	private final SpinEdit traceSpin = new SpinEdit(), columnSpin = new SpinEdit();
	private final JCheckBox averageCheckBox = new JCheckBox("Overlay traces");
	private final JProgressBar progressBar = new JProgressBar();
	// }}}

	/** The main window, once shown. */
	private JFrame mainFrame;

	/**
	 * Builds the side pane; the window is built by {@link #main(String[])}.
	 */
	private Inspector() {
		JPanel labels = new JPanel(new GridLayout(0, 2));
		String[] captions = { "Traces", "Index", "Selected trace", "Samples", "Count/offset", "Selection" };
		JLabel[] values = { traceCountLabel, indexLabel, selectedTraceLabel, sampleCountLabel, offsetLabel,
				selectionLabel };
		// captions and values are paired by index, so both arrays must keep the same length and
		// order.
		for (int i = 0; i < captions.length; i++) {
			labels.add(new JLabel(captions[i]));
			labels.add(values[i]);
		}
		labels.add(new JLabel("Traces shown"));
		labels.add(traceSpin);
		labels.add(new JLabel("Rows per trace"));
		labels.add(columnSpin);

		JPanel rangePanel = new JPanel();
		rangePanel.setBorder(new TitledBorder(""));
		rangePanel.add(rangeLabel);
		JPanel dataPanel = new JPanel();
		dataPanel.setBorder(new TitledBorder("Data"));
		dataPanel.add(dataLabel);

		JPanel info = new JPanel();
		info.setLayout(new BoxLayout(info, BoxLayout.Y_AXIS));
		info.add(labels);
		info.add(averageCheckBox);
		info.add(rangePanel);
		info.add(dataPanel);
		JPanel infoTab = new JPanel(new BorderLayout());
		infoTab.add(info, BorderLayout.NORTH);
		tabbedPane.addTab("Info", infoTab);
		tabbedPane.addTab("Samples", sampleControl);
		tabbedPane.setPreferredSize(new Dimension(260, 400));

		traceSpin.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				// Each change goes only to the selected frame; with none selected it is dropped.
				TraceFrame frame = getActiveFrame();
				if (frame != null)
					frame.onTraceCountChanged();
			}
		});
		columnSpin.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				TraceFrame frame = getActiveFrame();
				if (frame != null)
					frame.onColumnCountChanged();
			}
		});
		averageCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				TraceFrame frame = getActiveFrame();
				if (frame != null) {
					// The flag lives on the frame's panel, so each frame keeps its own overlay
					// setting and the shared box only writes it.
					frame.getTracePanel().overlay = averageCheckBox.isSelected();
					frame.getTracePanel().repaint();
				}
			}
		});
	}

	/**
	 * @return the one instance; it needs no display
	 */
	public static synchronized Inspector getInstance() {
		if (instance == null)
			instance = new Inspector();
		return instance;
	}

	public SampleControl getSampleControl() {
		return sampleControl;
	}

	public SampleSelector getSampleSelector() {
		return sampleSelector;
	}

	/**
	 * Starts the program: shows the main window and opens the files named.
	 * 
	 * @param args
	 *            Trace set files to open.
	 */
	public static void main(final String[] args) {
		// Building the window inside invokeLater keeps all Swing work on the event dispatch
		// thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				getInstance().showMainWindow(args);
			}
		});
	}

	/**
	 * Builds and shows the main window, then opens each file in a frame.
	 */
	private void showMainWindow(String[] args) {
		mainFrame = new JFrame("Trace set viewer");
		// Registered before the rest of the window is built, so code that reaches the main window
		// through Registry finds it.
		Registry.getInstance().setMainFrame(mainFrame);
		mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		mainFrame.setJMenuBar(createMenuBar());
		mainFrame.getContentPane().add(desktopPane, BorderLayout.CENTER);
		mainFrame.getContentPane().add(tabbedPane, BorderLayout.EAST);
		mainFrame.getContentPane().add(progressBar, BorderLayout.SOUTH);
		mainFrame.setSize(1200, 800);
		mainFrame.setVisible(true);
		// Files open after the window is shown, so the desktop has been laid out and openFile
		// passes its real width and height to each frame.
		for (String arg : args)
			openFile(arg);
	}

	// {{{ Menus
	private JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();

		JMenu fileMenu = new JMenu("File");
		fileMenu.add(menuItem("Open...", KeyEvent.VK_O, new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				promptOpenFiles();
			}
		}));
		fileMenu.add(menuItem("Export...", KeyEvent.VK_E, new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				exportActiveFrame();
			}
		}));
		final JMenu recentMenu = new JMenu("Recent files");
		final ActionListener openRecent = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// A menu item's action command defaults to its text, here the file name, so this
				// one listener serves every recent entry.
				openFile(event.getActionCommand());
			}
		};
		recentMenu.addMenuListener(new MenuAdapter() {
			public void menuSelected(MenuEvent event) {
				// The submenu is rebuilt on every opening, so it lists RecentFiles as they are at
				// that moment.
				recentMenu.removeAll();
				for (String name : RecentFiles.getInstance().getFiles())
					recentMenu.add(menuItem(name, 0, openRecent));
			}
		});
		fileMenu.add(recentMenu);
		fileMenu.addSeparator();
		fileMenu.add(menuItem("Exit", KeyEvent.VK_Q, new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Exits at once, without asking about the open trace sets.
				System.exit(0);
			}
		}));
		menuBar.add(fileMenu);

		JMenu editMenu = new JMenu("Edit");
		editMenu.add(menuItem("Copy chart image", 0, new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				TraceFrame frame = getActiveFrame();
				if (frame != null)
					frame.getTracePanel().copyImage(event);
			}
		}));
		editMenu.add(menuItem("Move label", 0, new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				TraceFrame frame = getActiveFrame();
				if (frame != null)
					frame.getTracePanel().enableLabelMove(event);
			}
		}));
		menuBar.add(editMenu);

		JMenu viewMenu = new JMenu("View");
		final JCheckBoxMenuItem autoScaleItem = new JCheckBoxMenuItem("Auto scale");
		final JCheckBoxMenuItem localScaleItem = new JCheckBoxMenuItem("Local scale");
		final JCheckBoxMenuItem densityPlotItem = new JCheckBoxMenuItem("Density plot");
		// the items show the active frame's flags while the menu is open
		ActionListener viewFlags = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				TraceFrame frame = getActiveFrame();
				if (frame == null)
					return;
				// Any item's action writes all three flags from the three items, which is
				// consistent because menuSelected set them from this frame when the menu opened.
				frame.getTraceSet().setAutoScale(autoScaleItem.isSelected());
				frame.getTraceSet().setLocalScale(localScaleItem.isSelected());
				frame.getTraceSet().setDensityPlot(densityPlotItem.isSelected());
				frame.getTracePanel().repaint();
			}
		};
		autoScaleItem.addActionListener(viewFlags);
		localScaleItem.addActionListener(viewFlags);
		densityPlotItem.addActionListener(viewFlags);
		viewMenu.addMenuListener(new MenuAdapter() {
			public void menuSelected(MenuEvent event) {
				TraceFrame frame = getActiveFrame();
				// With no active frame the items keep their last state, and their actions then do
				// nothing.
				if (frame == null)
					return;
				autoScaleItem.setSelected(frame.getTraceSet().isAutoScale());
				localScaleItem.setSelected(frame.getTraceSet().isLocalScale());
				densityPlotItem.setSelected(frame.getTraceSet().useDensityPlot());
			}
		});
		viewMenu.add(autoScaleItem);
		viewMenu.add(localScaleItem);
		viewMenu.add(densityPlotItem);
		menuBar.add(viewMenu);
		return menuBar;
	}

	private static JMenuItem menuItem(String text, int key, ActionListener action) {
		JMenuItem item = new JMenuItem(text);
		// A key of 0 means no shortcut; any other key gets Ctrl, e.g. VK_O gives Ctrl+O.
		if (key != 0)
			item.setAccelerator(KeyStroke.getKeyStroke(key, InputEvent.CTRL_DOWN_MASK));
		item.addActionListener(action);
		return item;
	}

	/** A menu listener that acts when the menu is opened. */
	private abstract static class MenuAdapter implements MenuListener {
		/**
		 * Empty, so subclasses implement only menuSelected.
		 */
		public void menuDeselected(MenuEvent event) {
		}

		public void menuCanceled(MenuEvent event) {
		}
	}
	// }}}

	/**
	 * @return the active trace frame, or null if there is none or it shows no
	 *         trace set
	 */
	private TraceFrame getActiveFrame() {
		// openFile adds TraceFrame instances to the desktop, and the cast expects every frame
		// there to be one.
		TraceFrame frame = (TraceFrame) desktopPane.getSelectedFrame();
		return frame == null || frame.getTraceSet() == null ? null : frame;
	}

	private void promptOpenFiles() {
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(true);
		// Each chosen file is opened on its own, so one bad file shows its own message and doesn't
		// stop the others.
		if (chooser.showOpenDialog(mainFrame) != JFileChooser.APPROVE_OPTION)
			return;
		for (File file : chooser.getSelectedFiles())
			openFile(file.getPath());
	}

	/**
	 * Opens a trace set file in a new trace frame.
	 * 
	 * @param fileName
	 *            The file.
	 * @return the frame, or null if the file can't be read; a message then
	 *         tells why
	 */
	TraceFrame openFile(String fileName) {
		TraceSet traceSet;
		try {
			// The absolute path becomes the set's name.
			traceSet = new TraceSet(new File(fileName).getAbsolutePath());
			if (traceSet.isCorrupt()) {
				traceSet.close();
				// A corrupt set is closed and turned into an exception so it reaches the same
				// catch, and the same message, as a read failure.
				throw new SignalException("corrupt trace set");
			}
		} catch (Exception e) {
			log.warn(fileName, e);
			JOptionPane.showMessageDialog(mainFrame, "Can't open " + fileName + ":\n" + e,
					"Open", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		TraceFileManager fileManager = new TraceFileManager();
		TraceFrame frame = new TraceFrame(RecentFiles.getInstance(), traceSet, tabbedPane,
				fileManager, Settings.getInstance(), traceCountLabel, indexLabel,
				selectedTraceLabel, sampleCountLabel, offsetLabel, selectionLabel, rangeLabel,
				dataLabel, columnSpin, traceSpin, averageCheckBox, desktopPane.getWidth(),
				desktopPane.getHeight(), false);
		// The frame and its file manager refer to each other, so the manager gets its frame only
		// after both exist.
		fileManager.setFrame(frame);
		// Each new frame is placed 20 pixels further down and right for every frame already open;
		// with three open it goes to 60, 60.
		int cascade = 20 * desktopPane.getAllFrames().length;
		frame.setLocation(cascade, cascade);
		desktopPane.add(frame);
		frame.setVisible(true);
		try {
			// Selecting the new frame makes it the active frame that the side pane and menus act
			// on; a veto is only logged.
			frame.setSelected(true);
		} catch (PropertyVetoException e) {
			log.info(fileName, e);
		}
		return frame;
	}

	/**
	 * Exports the visible traces of the active frame, or its selected
	 * samples, to a text file, the progress shown below the desktop.
	 */
	private void exportActiveFrame() {
		TraceFrame frame = getActiveFrame();
		// Without an active frame the file chooser is never shown.
		if (frame == null)
			return;
		JFileChooser chooser = new JFileChooser();
		if (chooser.showSaveDialog(mainFrame) != JFileChooser.APPROVE_OPTION)
			return;
		try {
			frame.getTracePanel().exportTo(new ProgressInterface() {
				public void setProgress(int percent) {
					progressBar.setValue(percent);
					// paintImmediately draws the bar at once instead of queueing a repaint behind
					// the running menu action, so the value shows while the export goes on.
					progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
				}
			}, new TextTraceChartExporter(chooser.getSelectedFile()));
		} catch (IllegalStateException e) {
			// Only IllegalStateException is caught here, and its message is shown to the user.
			log.warn(chooser.getSelectedFile(), e);
			JOptionPane.showMessageDialog(mainFrame, "Can't export: " + e.getMessage(), "Export",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
