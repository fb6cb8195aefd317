package com.dalrorix.signalanalysis.inspector;

import com.dalrorix.ProductGuard;
import com.dalrorix.signalanalysis.Registry;
import com.dalrorix.signalanalysis.Trace;
import com.dalrorix.signalanalysis.TraceSet;
import com.dalrorix.ui.contextual.TreeElement;
import com.dalrorix.util.ChoiceProcessor;
import com.dalrorix.util.SpinEdit;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents a frame containing a trace chart and controls for manipulating the graph. 
 */
public class TraceFrame extends JInternalFrame implements
		AdjustmentListener, KeyListener {

	// {{{ ID
	/**
	 * Set for serializable classes.
	 */
	private static final long serialVersionUID = 0L;
	// }}}

	// {{{ Variables
	// {{{ Private static attributes
	/** Logging. */
	static Log log = LogFactory.getLog(TraceFrame.class);

	/** Choices for the choice processor. */
	public static final int CHOICE_CLOSE = 20, CHOICE_OPEN = 21,
			CHOICE_RENAME = 22;

	/** Title passed to the close trace dialog. */
	private static final String closeDialogTitle;

	/** String constants, decoded when the class is loaded. */
	private static final String[] MESSAGES;

	static {
		closeDialogTitle = decode("");
		MESSAGES = new String[] { decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode("") };
	}

	/**
	 * Decodes a string constant by XOR-ing each character with a key that
	 * repeats every five characters.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 65;
				break;
			case 1:
				key = 95;
				break;
			case 2:
				key = 79;
				break;
			case 3:
				key = 1;
				break;
			default:
				key = 21;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
	// }}}

	// {{{ Private members

	// {{{ Chart panels
	/** Pointer to panel containing trace chart. */
	TraceChartPanel tracePanel = null;

	/** Pointer to panel containing overview chart. */
	TraceChartPanel overviewPanel = null;
    // }}}

    // {{{ Trace data and trace info
	/** Traceset containing the traces. */
	TraceSet traceSet = null;

	/** Notified when trace sets are opened, closed or renamed. */
	private ChoiceProcessor choiceProcessor;

	/** Used to specify number of traces to display and number of columns. */
	private SpinEdit traceSpin, columnSpin;

	/** Checkbox whether to use averaging mode. */
	private JCheckBox averageCheckBox;

	/** File manager for managing a collection of trace files. */
	private TraceFileManager fileManager;
	// }}}

	// {{{ Popup menus
	/** Displayed when right-clicking in the trace panel. */
	private JPopupMenu popupMenu = new JPopupMenu();

	/** Popup menu items whose enabled state changes. */
	private JMenuItem globalTitleMenuItem;
	
	private JMenuItem renameMenuItem, copyMenuItem, cutMenuItem, deleteMenuItem,
			pasteMenuItem;

	private JMenuItem readOnlyMenuItem;
	// }}}

	// {{{ Settings
	/** Application settings. */
	Settings settings;

	/** Zoom history: sample offset and sample count before each zoom. */
	private Vector<Dimension> zoomStack = new Vector<Dimension>();
	// }}}

	// {{{ Other private members
	/** Tabbed pane containing the panels. */
	JTabbedPane tabbedPane;

	/** Whether samples were edited in this frame. */
	private boolean samplesChanged = false;

	/** Whether closing the frame offers to save the trace set. */
	private boolean closePromptEnabled = false;
	// }}}

	// {{{ Overview dragging
	/** Position where dragging of overview selection started. */
	private int dragAnchor;

	/** Current drag selection start and end. */
	private int dragStart, dragEnd;
	// }}}

	// {{{ Clipboard
	/** Actions for editSelection. */
	private static final int ACTION_DELETE = 0, ACTION_CUT = 1,
			ACTION_COPY = 2, ACTION_PASTE = 3;

	/** Temporary clipboard to store excerpts of data. */
	private static float[] clipboardSamples = null;

	/** Data of the trace the clipboard was taken from. */
	private static byte[] clipboardData = null;

	/** Title of the trace the clipboard was taken from. */
	private static String clipboardTitle = null;
	// }}}

	// {{{ Components
	private JPanel mainPanel;
	private JScrollBar sampleScrollBar;
	private JScrollBar zoomScrollBar;
	private JScrollBar traceScrollBar;
	// }}}
	// }}}

	// {{{ Constructor and initComponents
	/**
	 * Constructor.
	 * 
	 * @param choiceProcessor
	 *            Object for processing choices.
	 * @param traceSet
	 *            Traces to be displayed in this frame.
	 * @param tabbedPane
	 *            Tabbed pane that contains trace frame.
	 * @param fileManager
	 *            File manager for keeping track of displayed filenames.
	 * @param settings
	 *            Application settings.
	 * @param traceCountLabel
	 *            Label passed to the trace chart panel.
	 * @param indexLabel
	 *            Label passed to the trace chart panel.
	 * @param selectedTraceLabel
	 *            Label passed to the trace chart panel.
	 * @param sampleCountLabel
	 *            Label passed to the trace chart panel.
	 * @param offsetLabel
	 *            Label passed to the trace chart panel.
	 * @param selectionLabel
	 *            Label passed to the trace chart panel.
	 * @param rangeLabel
	 *            Label passed to the trace chart panel.
	 * @param dataLabel
	 *            Label passed to the trace chart panel.
	 * @param columnSpin
	 *            Column spinedit.
	 * @param traceSpin
	 *            Trace spinedit
	 * @param averageCheckBox
	 *            Box containing averaging info.
	 * @param traceFrameWidth
	 * 			  Used to compute the initial width of this frame.
	 * @param traceFrameHeight
	 * 			  Used to compute the initial height of this frame.
	 * @param renameEnabled
	 * 			  Disables the read-only menu item when true.
	 */	
	public TraceFrame(ChoiceProcessor choiceProcessor, TraceSet traceSet,
			JTabbedPane tabbedPane, TraceFileManager fileManager,
			Settings settings, JLabel traceCountLabel, JLabel indexLabel,
			JLabel selectedTraceLabel, JLabel sampleCountLabel, JLabel offsetLabel,
			JLabel selectionLabel, JLabel rangeLabel, JLabel dataLabel,
			SpinEdit columnSpin, SpinEdit traceSpin,
			JCheckBox averageCheckBox, int traceFrameWidth, int traceFrameHeight, 
			boolean renameEnabled) {
		
		super();
		initComponents();
		
		int preferredTraceFrameWidth = (int) (120.0 + traceFrameWidth * 0.7);
		int preferredTraceFrameHeight = (int) (150.0 + traceFrameHeight * 0.2);
		this.setBounds(0, 0, preferredTraceFrameWidth, preferredTraceFrameHeight);		
		
		// traceSet must first set, then TraceChartPanel, choiceProcessor, fileManager
		this.traceSet = traceSet;

		// Set up trace chart panel
		tracePanel = new TraceChartPanel(this.traceSet, getContentPane(), settings, traceCountLabel, indexLabel,
				selectedTraceLabel, sampleCountLabel, offsetLabel, selectionLabel, rangeLabel, dataLabel,
				true);

		sampleScrollBar.addAdjustmentListener(this);
		zoomScrollBar.addAdjustmentListener(this);
		traceScrollBar.addAdjustmentListener(this);

		this.choiceProcessor = choiceProcessor;
		this.fileManager = fileManager;

		this.traceSpin = traceSpin;
		this.columnSpin = columnSpin;

		this.averageCheckBox = averageCheckBox;

		this.settings = settings;
		this.tabbedPane = tabbedPane;

		closePromptEnabled = true;
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		// Key listener
		getContentPane().addKeyListener(this);
		
		mainPanel.add(tracePanel, BorderLayout.CENTER);

		tracePanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				onTraceMousePressed(e);
			}

			public void mouseReleased(MouseEvent e) {
				tracePanel.mouseReleased(e);
			}
		});

		tracePanel.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				tracePanel.mouseDragged(e);
			}

			public void mouseMoved(MouseEvent e) {
				tracePanel.mouseMoved(e);
			}
		});

		// Overview of the first visible trace, shown while the frame is active
		overviewPanel = new TraceChartPanel(this.traceSet, settings, false, true);
		overviewPanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				onOverviewMousePressed(e);
			}

			public void mouseReleased(MouseEvent e) {
				onOverviewMouseReleased(e);
			}
		});
		overviewPanel.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				onOverviewMouseDragged(e);
			}
		});
		overviewPanel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent evt) {
				overviewPanel.refresh();
			}
		});
		
		globalTitleMenuItem = new JMenuItem();
		globalTitleMenuItem.setText(MESSAGES[19]);
		globalTitleMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				editGlobalTitle(event);
			}
		});
		globalTitleMenuItem.setEnabled(false);
		popupMenu.add(globalTitleMenuItem);

		JMenuItem titleMenuItem = new JMenuItem();
		titleMenuItem.setText(MESSAGES[11]);
		titleMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				editLocalTitle(event);
			}
		});
		popupMenu.add(titleMenuItem);

		JMenuItem gotoMenuItem = new JMenuItem();
		gotoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T,
				InputEvent.SHIFT_MASK));
		gotoMenuItem.setText(MESSAGES[8]);
		gotoMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				promptGotoTrace(event);
			}
		});
		popupMenu.add(gotoMenuItem);

		deleteMenuItem = new JMenuItem();
		deleteMenuItem.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_DELETE, 0));
		deleteMenuItem.setText(MESSAGES[18]);
		deleteMenuItem.setEnabled(false);
		deleteMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				editSelection(ACTION_DELETE);
			}
		});
		popupMenu.add(deleteMenuItem);

		cutMenuItem = new JMenuItem();
		cutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
				InputEvent.CTRL_MASK));
		cutMenuItem.setText(MESSAGES[16]);
		cutMenuItem.setEnabled(false);
		cutMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				editSelection(ACTION_CUT);
			}
		});
		popupMenu.add(cutMenuItem);

		copyMenuItem = new JMenuItem();
		copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
				InputEvent.CTRL_MASK));
		copyMenuItem.setText(MESSAGES[15]);
		copyMenuItem.setEnabled(false);
		copyMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				editSelection(ACTION_COPY);
			}
		});
		popupMenu.add(copyMenuItem);

		pasteMenuItem = new JMenuItem();
		pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
				InputEvent.CTRL_MASK));
		pasteMenuItem.setText(MESSAGES[13]);
		pasteMenuItem.setEnabled(false);
		pasteMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				editSelection(ACTION_PASTE);
			}
		});
		popupMenu.add(pasteMenuItem);

		JMenuItem saveMenuItem = new JMenuItem();
		saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
				InputEvent.SHIFT_MASK));
		saveMenuItem.setText(MESSAGES[12]);
		saveMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				saveTrace();
			}
		});
		popupMenu.add(saveMenuItem);

		readOnlyMenuItem = new JMenuItem();
		readOnlyMenuItem.setText(MESSAGES[9]);
		readOnlyMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				fileManager.setReadOnly(!fileManager.isReadOnly());
				tracePanel.repaint();
			}
		});
		popupMenu.add(readOnlyMenuItem);

		JMenuItem autoSelectMenuItem = new JMenuItem();
		autoSelectMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
				InputEvent.SHIFT_MASK));
		autoSelectMenuItem.setText(MESSAGES[14]);
		autoSelectMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				autoSelect(false);
			}
		});
		popupMenu.add(autoSelectMenuItem);

		renameMenuItem = new JMenuItem();
		renameMenuItem.setText(MESSAGES[17]);
		renameMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				renameTraceFromFrame();
			}
		});
		popupMenu.add(renameMenuItem);

		resetScrollBars();

		if (this.traceSet != null)
			choiceProcessor.processChoice(this.traceSet.getName(), CHOICE_OPEN);		
		
		setRenameEnabled(renameEnabled);
		if (TreeElement.guardFlag)
			Inspector.guardCount++;
	}
	
	public TraceFileManager getFileManager() {
		return fileManager;
	}
	
	/**
	 * Initializes component, called from constructor.
	 */
	private void initComponents() {
		mainPanel = new JPanel();
		sampleScrollBar = new JScrollBar();
		zoomScrollBar = new JScrollBar();
		traceScrollBar = new JScrollBar();

		setClosable(true);
		setIconifiable(true);
		setMaximizable(true);
		setResizable(true);
		setFrameIcon(new ImageIcon(getClass().getResource(MESSAGES[21])));
		setMinimumSize(new Dimension(105, 80));
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent evt) {
				onComponentResized(evt);
			}
		});

		addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameDeactivated(InternalFrameEvent evt) {
				onFrameDeactivated(evt);
			}

			public void internalFrameClosing(InternalFrameEvent evt) {
				onFrameClosing(evt);
			}

			public void internalFrameActivated(InternalFrameEvent evt) {
				onFrameActivated(evt);
			}
		});

		mainPanel.setLayout(new BorderLayout());

		sampleScrollBar.setOrientation(JScrollBar.HORIZONTAL);
		mainPanel.add(sampleScrollBar, BorderLayout.SOUTH);

		mainPanel.add(zoomScrollBar, BorderLayout.WEST);

		traceScrollBar.setBlockIncrement(1);
		traceScrollBar.setMaximum(1);
		mainPanel.add(traceScrollBar, BorderLayout.EAST);

		getContentPane().add(mainPanel, BorderLayout.CENTER);

		pack();
	}
	// }}}

	// {{{ Form event handling
	/**
	 * Called when the frame is closed; offers to save a changed trace set.
	 * 
	 * @param evt
	 *            Internal frame event.
	 */
	private void onFrameClosing(InternalFrameEvent evt) {
		int guard = Inspector.guardCount;
		boolean askToSave = fileManager.isNewFile(new File(traceSet.getName()))
				&& closePromptEnabled && !settings.isDiscardCloseTrace();
		boolean shouldClose = true;
		if (askToSave) {
			CloseTraceDialog dialog = new CloseTraceDialog(Registry
					.getInstance().getMainFrame(), new File(traceSet
					.getName()), closeDialogTitle);

			int answer = dialog.showDialog(this);

			// save changes
			if (answer == 0) {
				shouldClose = saveTrace();
				settings.setDiscardCloseTrace(dialog.isDiscardCloseTrace());
			}
			if (answer == 2) {
				shouldClose = false;
				if (guard != 0)
					settings.setDiscardCloseTrace(dialog.isDiscardCloseTrace());
			} else if (answer != 0 || guard != 0)
				settings.setDiscardCloseTrace(dialog.isDiscardCloseTrace());
		}
		if (shouldClose) {
			setTraceSet(null);
			tracePanel = null;
			dispose();
			fileManager.updateFile(this.getToolTipText());
		}
	}

	/**
	 * Handler for when scrollbar is adjusted.
	 * 
	 * @param event
	 *            Scrollbar adjustement event.
	 */
	@Override
	public void adjustmentValueChanged(AdjustmentEvent event) {
		int guard = Inspector.guardCount;
		if (traceSet == null)
			return;

		JScrollBar scroller = (JScrollBar) event.getAdjustable();

		if (scroller.equals(zoomScrollBar)) {
			tracePanel.sampleCount = (int) (traceSet.getNumberOfSamples() / Math
					.pow(2, zoomScrollBar.getValue() / 10.0f));
			if (tracePanel.sampleCount + tracePanel.sampleOffset > traceSet
					.getNumberOfSamples())
				tracePanel.sampleOffset = traceSet.getNumberOfSamples()
						- tracePanel.sampleCount;
			setSampleCount(traceSet.getNumberOfSamples());
			if (guard == 0) {
				tracePanel.repaint();
				repaintLater();
				return;
			}
		}
		if (scroller.equals(sampleScrollBar)) {
			tracePanel.sampleOffset = sampleScrollBar.getValue();
			if (tracePanel.sampleCount + tracePanel.sampleOffset > traceSet
					.getNumberOfSamples())
				tracePanel.sampleOffset = traceSet.getNumberOfSamples()
						- tracePanel.sampleCount;
			sampleScrollBar.setValue(tracePanel.sampleOffset);
			if (guard == 0) {
				tracePanel.repaint();
				repaintLater();
				return;
			}
		}
		if (scroller.equals(traceScrollBar)) {
			tracePanel.firstTraceIndex = traceScrollBar.getValue();
			traceSet.updateList(tracePanel.firstTraceIndex);
		}
		tracePanel.repaint();
		repaintLater();
	}

	/**
	 * Handler for key presses: zooming, scrolling, editing and saving.
	 * 
	 * @param event
	 *            Key event definition.
	 */
	@Override
	public void keyPressed(KeyEvent event) {
		int guard = Inspector.guardCount;
		if (traceSet == null)
			return;
		switch (event.getKeyCode()) {
		default:
			return;

		// {{{ Keys: down, up (zoom)
		case KeyEvent.VK_DOWN: {
			int curval = zoomScrollBar.getValue();
			int step = event.isControlDown() ? 1 : 10;
			int max = zoomScrollBar.getMaximum();
			if (max - curval - 10 < step)
				step = max - curval - 10;
			zoomScrollBar.setValue(curval + step);
			if (guard == 0)
				break;
		}
		case KeyEvent.VK_UP: {
			int curval = zoomScrollBar.getValue();
			int step;

			if (event.isControlDown())
				step = 1;
			else
				step = 10;

			if (curval < step)
				step = curval;
			zoomScrollBar.setValue(curval - step);
			if (guard == 0)
				break;
		}
		// }}}

		// {{{ Keys: left arrow, right arrow
		case KeyEvent.VK_LEFT: {
			int curval = sampleScrollBar.getValue();
			int step = event.isControlDown() ? sampleScrollBar.getUnitIncrement()
					: sampleScrollBar.getBlockIncrement();
			if (curval < step)
				step = curval;
			sampleScrollBar.setValue(curval - step);
			if (guard == 0)
				break;
		}
		case KeyEvent.VK_RIGHT: {
			int curval = sampleScrollBar.getValue();
			int blockIncrement = sampleScrollBar.getBlockIncrement();
			int step = event.isControlDown() ? sampleScrollBar.getUnitIncrement()
					: blockIncrement;

			int max = sampleScrollBar.getMaximum();
			if (max - curval - blockIncrement < step)
				step = max - curval - blockIncrement;
			sampleScrollBar.setValue(curval + step);

			if (guard == 0)
				break;
		}
		// }}}

		// {{{ Page up, page down: traces and columns
		case KeyEvent.VK_PAGE_UP: {
			if (event.isShiftDown()) {
				if (tracePanel.visibleTraces >= traceSet.getNumberOfTraces())
					break;
				traceSpin.setValue(tracePanel.visibleTraces + 1);
				onTraceCountChanged();
				if (guard == 0)
					break;
			}
			if (event.isControlDown()) {
				columnSpin.setValue(tracePanel.tracesPerGroup + 1);
				onColumnCountChanged();
				if (guard == 0)
					break;
			}
			if (tracePanel.firstTraceIndex >= tracePanel.visibleTraces) {
				traceScrollBar.setValue(tracePanel.firstTraceIndex
						- tracePanel.visibleTraces);
				if (guard == 0)
					break;
			}
			traceScrollBar.setValue(0);
			if (guard == 0)
				break;
		}
		case KeyEvent.VK_PAGE_DOWN: {
			if (event.isShiftDown()) {
				if (tracePanel.visibleTraces <= 1)
					break;
				traceSpin.setValue(tracePanel.visibleTraces - 1);
				onTraceCountChanged();
				if (guard == 0)
					break;
			}
			if (event.isControlDown()) {
				if (tracePanel.tracesPerGroup <= 1)
					break;
				columnSpin.setValue(tracePanel.tracesPerGroup - 1);
				onColumnCountChanged();
				if (guard == 0)
					break;
			}
			if (tracePanel.firstTraceIndex >= traceSet.getNumberOfTraces() - 1)
				break;
			int traceStep = tracePanel.visibleTraces;
			if (tracePanel.firstTraceIndex + traceStep
					+ tracePanel.visibleTraces > traceSet
					.getNumberOfTraces())
				traceStep = traceSet.getNumberOfTraces()
						- tracePanel.firstTraceIndex
						- tracePanel.visibleTraces;
			traceScrollBar.setValue(tracePanel.firstTraceIndex
					+ traceStep);
			if (guard == 0)
				break;
		}
		// }}}

		// {{{ Home, end
		case KeyEvent.VK_HOME: {
			if (event.isControlDown()) {
				traceScrollBar.setValue(0);
				if (guard == 0)
					break;
			}
			sampleScrollBar.setValue(0);
			if (guard == 0)
				break;
		}
		case KeyEvent.VK_END: {
			if (event.isControlDown()) {
				traceScrollBar.setValue(traceScrollBar.getMaximum());
				if (guard == 0)
					break;
			}
			sampleScrollBar.setValue(sampleScrollBar.getMaximum());
			if (guard == 0)
				break;
		}
		// }}}

		// {{{ Zoom to selection, zoom back
		case KeyEvent.VK_ENTER: {
			zoomToSelection();
			if (guard == 0)
				break;
		}
		case KeyEvent.VK_BACK_SPACE:
		case KeyEvent.VK_ESCAPE: {
			if (zoomStack.size() == 0)
				return;

			Dimension dim = zoomStack.get(0);
			zoomStack.removeElementAt(0);
			tracePanel.selectionStart = tracePanel.clampSample(
					tracePanel.sampleOffset, tracePanel.selectedTrace);
			tracePanel.selectionEnd = tracePanel.sampleCount
					+ tracePanel.selectionStart;

			tracePanel.sampleOffset = dim.width;
			tracePanel.sampleCount = dim.height;

			updateZoomScroll();
			setSampleCount(traceSet.getNumberOfSamples());
			if (guard == 0)
				break;
		}
		// }}}

		// {{{ Cut, copy, paste, delete
		case KeyEvent.VK_V: {
			if (!event.isControlDown())
				break;
			editSelection(ACTION_PASTE);
			if (guard == 0)
				break;
		}
		case KeyEvent.VK_X: {
			if (!event.isControlDown())
				break;
			editSelection(ACTION_CUT);
			if (guard == 0)
				break;
		}
		case KeyEvent.VK_C: {
			if (!event.isControlDown())
				break;
			editSelection(ACTION_COPY);
			if (guard == 0)
				break;
		}
		case KeyEvent.VK_DELETE: {
			editSelection(ACTION_DELETE);
			if (guard == 0)
				break;
		}
		// }}}

		// {{{ Select all or toggle averaging
		case KeyEvent.VK_A: {
			if (event.isControlDown()) {
				tracePanel.selectionStart = 0;
				tracePanel.selectionEnd = traceSet
						.getNumberOfSamples();
				updateZoomScroll();
				setSampleCount(traceSet.getNumberOfSamples());
				if (guard == 0)
					break;
			}

			averageCheckBox.setSelected(!averageCheckBox.isSelected());
			tracePanel.overlay = averageCheckBox.isSelected();
			if (guard == 0)
				break;
		}
		// }}}

		// {{{ Key: control + s
		case KeyEvent.VK_S: {
			if (!event.isControlDown())
				break;
			saveTrace();
			if (guard == 0)
				break;
		}
		// }}}

		// {{{ Key: shift + p
		case KeyEvent.VK_P: {
			if (!event.isShiftDown())
				break;
			autoSelect(false);
			if (guard == 0)
				break;
		}
		// }}}

		// {{{ Key: control + u
		case KeyEvent.VK_U: {
			if (event.isControlDown()) {
				settings.setUseScale(!settings.useScale());
				tracePanel.repaint();
				if (guard != 0)
					return;
			}
		}
		// }}}
		}
		tracePanel.repaint();
		repaintLater();
	}

	/**
	 * Performs a cut, copy, paste or delete operation on the current selection.
	 * 
	 * @param action
	 *            Specifies the action to take.
	 */
	private void editSelection(int action) {
		int guard = Inspector.guardCount;
		Trace trace = traceSet.getFromList(tracePanel.selectedTrace);
		if (trace == null && action != ACTION_PASTE)
			return;
		if (trace != null && trace.getSample().length < traceSet.getNumberOfSamples())
			trace.setSample(Arrays.copyOf(trace.getSample(), traceSet.getNumberOfSamples()));
		int selSize = tracePanel.selectionEnd - tracePanel.selectionStart;

		// {{{ Copy selection to clipboard
		if (action == ACTION_CUT || action == ACTION_COPY) {
			clipboardSamples = new float[selSize];

			System.arraycopy(trace.getSample(), tracePanel.selectionStart,
					clipboardSamples, 0, selSize);

			clipboardData = trace.data;
			clipboardTitle = trace.title;
		}
		// }}}

		// {{{ Remove selection from a single trace
		if ((action == ACTION_CUT || action == ACTION_DELETE)
				&& traceSet.getNumberOfTraces() == 1
				&& selSize > 0) {
			float[] newSample = new float[traceSet.getNumberOfSamples()
					- selSize];
			System.arraycopy(trace.getSample(), 0, newSample, 0,
					tracePanel.selectionStart);
			System.arraycopy(trace.getSample(), tracePanel.selectionEnd,
					newSample, tracePanel.selectionStart, newSample.length
							- tracePanel.selectionStart);
			tracePanel.selectionEnd = tracePanel.selectionStart;
			trace.setSample(newSample);
			traceSet.setNumberOfSamples(newSample.length);
			samplesChanged = true;
		}
		// }}}

		// {{{ Paste clipboard into the trace
		if (action == ACTION_PASTE && clipboardSamples != null) {
			pasted: {
				if (trace != null) {
					float[] newSample = new float[traceSet.getNumberOfSamples()
							+ clipboardSamples.length];
					System.arraycopy(trace.getSample(), 0, newSample, 0,
							tracePanel.selectionStart);
					System.arraycopy(clipboardSamples, 0, newSample,
							tracePanel.selectionStart, clipboardSamples.length);
					System.arraycopy(trace.getSample(), tracePanel.selectionStart,
							newSample, tracePanel.selectionStart
									+ clipboardSamples.length, trace.getSample().length
									- tracePanel.selectionStart);

					tracePanel.selectionEnd = tracePanel.selectionStart
							+ clipboardSamples.length;
					trace.setSample(newSample);

					if ((trace.data == null || trace.data.length == 0 || clipboardSamples.length == 0)
							&& clipboardData != null) {
						trace.setData(clipboardData);
						traceSet.setDataSpace(clipboardData.length);
					}
					if ((trace.title == null || trace.title.length() == 0 || clipboardSamples.length == 0)
							&& clipboardTitle != null) {
						trace.setTitle(clipboardTitle);
						traceSet.setTitleSpace(clipboardTitle.length());
					}
					traceSet.setNumberOfSamples(newSample.length);
					if (guard == 0)
						break pasted;
				}
				if (traceSet.getNumberOfTraces() != 0)
					return;
				traceSet
						.addAndShowTrace(new Trace(clipboardTitle, clipboardData,
								clipboardSamples));
				if (clipboardData != null)
					traceSet.setDataSpace(clipboardData.length);
				if (clipboardTitle != null)
					traceSet.setTitleSpace(clipboardTitle.length());
				tracePanel.visibleTraces = 1;
				if (guard != 0)
					return;
			}

			samplesChanged = true;
			int offset = tracePanel.sampleOffset;
			int zoom = tracePanel.sampleCount + clipboardSamples.length;
			int start = tracePanel.selectionStart;
			int end = tracePanel.selectionStart + clipboardSamples.length;
			resetScrollBars();
			tracePanel.sampleCount = zoom;
			tracePanel.selectionStart = start;
			tracePanel.selectionEnd = end;
			updateZoomScroll();
			tracePanel.sampleOffset = offset;
			setSampleCount(traceSet.getNumberOfSamples());
		}
		// }}}

	}

	// {{{ zoomToSelection
	/**
	 * Zoom in the panel to the current selection. A selection of less than
	 * two samples is ignored.
	 */
	private void zoomToSelection() {
		if (traceSet != null
				&& tracePanel.selectionEnd - tracePanel.selectionStart >= 2) {
			zoomStack.insertElementAt(new Dimension(tracePanel.sampleOffset,
					tracePanel.sampleCount), 0);

			tracePanel.sampleCount = tracePanel.selectionEnd
					- tracePanel.selectionStart;
			updateZoomScroll();

			Trace t = traceSet
					.getFromList(tracePanel.selectedTrace);
			int newOffset = tracePanel.selectionStart
					- (t != null ? t.getShifted() : 0);
			tracePanel.sampleOffset = newOffset;
			setSampleCount(traceSet.getNumberOfSamples());
			tracePanel.selectionEnd = newOffset;
			tracePanel.sampleOffset = newOffset;
		}
	}
	// }}}

	/**
	 * Not used event handler.
	 * 
	 * @param event
	 *            Not used.
	 */
	@Override
	public void keyReleased(KeyEvent event) {
	}

	/**
	 * Handler for typed keys: Shift+T prompts for a trace once its character
	 * is typed, so that the character doesn't land in the prompt.
	 * 
	 * @param event
	 *            Key event definition.
	 */
	@Override
	public void keyTyped(KeyEvent event) {
		if (event.getKeyChar() == 'T' && event.isShiftDown())
			promptGotoTrace(null);
	}

	/**
	 * Changed how many columns to display, triggered by the spin edit.
	 */
	void onColumnCountChanged() {
		if (traceSet == null)
			return;
		tracePanel.tracesPerGroup = columnSpin.getValue();
		tracePanel.repaint();
	}

	/**
	 * Changed how many traces to display, triggered by the spin edit.
	 */
	void onTraceCountChanged() {
		if (traceSet == null)
			return;
		int numberOfTraces = traceSpin.getValue();
		if (tracePanel.firstTraceIndex + numberOfTraces > traceSet.getNumberOfTraces())
			traceScrollBar.setValue(traceSet.getNumberOfTraces()
					- numberOfTraces);
		tracePanel.setVisibleTraces(numberOfTraces);
		traceScrollBar.setBlockIncrement(numberOfTraces);
		traceScrollBar.setVisibleAmount(numberOfTraces);

		averageCheckBox.setVisible(numberOfTraces > 1);

		if (tracePanel.visibleTraces == 1
				&& traceSet.getNumberOfTraces() > 0)
			traceSet.getFromList(0).setShifted(0);
		tracePanel.repaint();
	}

	/**
	 * Lets the sample selector choose a sample range and zooms to it.
	 * 
	 * @param searchWholeTrace
	 *            Passed to the sample selector.
	 */
	public void autoSelect(boolean searchWholeTrace) {
		if (traceSet == null)
			return;
		SampleSelector bestSelection = Inspector.getInstance().getSampleSelector();
		if (!bestSelection.findSelection(tracePanel.sampleOffset,
				tracePanel.sampleCount, traceSet, searchWholeTrace))
			return;

		if (bestSelection.length < 2)
			bestSelection.length = 2;
		if (bestSelection.length > traceSet.getNumberOfSamples())
			bestSelection.length = traceSet.getNumberOfSamples();

		if (bestSelection.start > traceSet.getNumberOfSamples()
				- bestSelection.length - 2)
			bestSelection.start = traceSet.getNumberOfSamples()
					- bestSelection.length - 2;

		if (bestSelection.start < 0)
			bestSelection.start = 0;

		tracePanel.selectionStart = bestSelection.start;
		tracePanel.selectionEnd = bestSelection.length
				+ bestSelection.start;

		zoomToSelection();
		tracePanel.repaint();
	}

	/**
	 * Updates the zoom scrollbar to reflect the current sample count.
	 */
	public void updateZoomScroll() {
		int guard = Inspector.guardCount;
		if (traceSet == null)
			return;
		int multipliedSampleSize = traceSet.getNumberOfSamples();
		int prevMultiple = 0;

		while (multipliedSampleSize > tracePanel.sampleCount
				&& prevMultiple < zoomScrollBar.getMaximum() - 1) {
			prevMultiple++;
			multipliedSampleSize = (int) (traceSet
					.getNumberOfSamples() / Math.pow(2,
					prevMultiple / 10.0f));
			if (guard != 0)
				break;
		}

		zoomScrollBar.setValue(prevMultiple);
		repaintLater();
	}

	/**
	 * Sets the trace length and recomputes all scrollbars dependant on the
	 * trace length.
	 * 
	 * @param newLengthInSamples
	 *            New number of samples.
	 */
	void setSampleCount(int newLengthInSamples) {
		sampleScrollBar.setMaximum(newLengthInSamples);
		sampleScrollBar.setValue(tracePanel.sampleOffset);
		sampleScrollBar.setBlockIncrement(tracePanel.sampleCount);
		sampleScrollBar.setVisibleAmount(tracePanel.sampleCount);
		sampleScrollBar.setUnitIncrement((int) StrictMath
				.ceil(tracePanel.sampleCount / 100f));
		tracePanel.needsRedraw = true;
		tracePanel.repaint();
		repaintLater();
	}

	/**
	 * Called when the frame loses focus. 
	 * Removes the overview tab.
	 * 
	 * @param evt
	 *            Event containing internal frame info.
	 */
	private void onFrameDeactivated(InternalFrameEvent evt) {
		if (tracePanel != null)
			tracePanel.showInfo = false;
		removeOverviewTab();
		averageCheckBox.setVisible(false);
	}

	/**
	 * Called when the frame gets focus; updates the shared controls.
	 * 
	 * @param evt
	 *            Event containing internal frame info.
	 */
	private void onFrameActivated(InternalFrameEvent evt) {
		if (traceSet == null)
			return;
		columnSpin.setValue(tracePanel.tracesPerGroup);

		traceSpin
				.setMaximum(traceSet.getNumberOfTraces() > 64 ? 64
						: traceSet.getNumberOfTraces());

		traceSpin.setEnabled(traceSet.getNumberOfTraces() > 1);
		traceSpin.setValue(tracePanel.visibleTraces);

		averageCheckBox.setVisible(tracePanel.visibleTraces > 1);
		averageCheckBox.setSelected(tracePanel.overlay);

		tabbedPane.addTab("Overview", overviewPanel);
		if (tracePanel.sampleCount < traceSet.getNumberOfSamples()
				&& tabbedPane.getSelectedIndex() == 2) {
			repaintLater();
		}
		tracePanel.showInfo = true;
		tracePanel.repaint();

		getContentPane().requestFocus();

	}

	/**
	 * Called when the frame is resized, refreshes the trace panel.
	 * 
	 * @param evt
	 *            Event containing component info.
	 */
	private void onComponentResized(ComponentEvent evt) {
		if (traceSet == null || tracePanel == null)
			return;

		tracePanel.refresh();
	}

	/**
	 * Resets the scrollbars, useful when a new trace is loaded while an old
	 * one exists yet.
	 */
	public void resetScrollBars() {
		if (traceSet == null)
			return;

		traceScrollBar.setEnabled(traceSet != null
				&& traceSet.getNumberOfTraces() > 1);

		// ten zoom steps per doubling of the number of displayed samples
		zoomScrollBar
				.setMaximum(10
						* (int) StrictMath.ceil(Math
								.log(traceSet.getNumberOfSamples() / 4)
								/ Math.log(2))
						+ 10);
		zoomScrollBar.setValue(0);

		sampleScrollBar.setValue(0);
		tracePanel.sampleCount = traceSet.getNumberOfSamples();

		traceScrollBar.setValue(0);
		traceScrollBar.setBlockIncrement(1);
		traceScrollBar.setVisibleAmount(1);
		traceScrollBar.setMaximum(traceSet.getNumberOfTraces());
		setSampleCount(traceSet.getNumberOfSamples());

		traceSpin.setValue(1);
		traceSpin.setEnabled(traceSet.getNumberOfTraces() > 1);
		traceSpin
				.setMaximum(traceSet.getNumberOfTraces() > 64 ? 64
						: traceSet.getNumberOfTraces());

		columnSpin.setValue(1);
		columnSpin.setEnabled(true);
		zoomStack = new Vector<Dimension>();

		setTitle(new File(traceSet.getName()).getName());
		setToolTipText(traceSet.getName());
	}

	// }}}

	/** Sets link to specific data set. */
	public void setTraceSet(TraceSet traceSet) {
		if (this.traceSet != null) {
			choiceProcessor.processChoice(this.traceSet.getName(),
					CHOICE_CLOSE);
			this.traceSet.close();
		}

		tracePanel.setTraceSet(traceSet, true);
		overviewPanel.setTraceSet(traceSet, false);

		this.traceSet = traceSet;
		if (traceSet == null)
			return;

		choiceProcessor.processChoice(this.traceSet.getName(), CHOICE_OPEN);
		resetScrollBars();
		onColumnCountChanged();
		onTraceCountChanged();
		
		fileManager.updateFile(getToolTipText());
		
		repaintLater();
	}
	
	public boolean renameTrace(String newFileName) {
		try {			
			if ((traceSet == null))
				return false;
			
			choiceProcessor.processChoice(traceSet.getName(), TraceFrame.CHOICE_CLOSE);
			if (!traceSet.rename(newFileName)) {
				choiceProcessor.processChoice(traceSet.getName(), TraceFrame.CHOICE_OPEN);
				return false;
			}
			
			choiceProcessor.processChoice(newFileName, TraceFrame.CHOICE_RENAME);
			choiceProcessor.processChoice(newFileName, TraceFrame.CHOICE_OPEN);
			
			setTitle(new File(traceSet.getName()).getName());
			setToolTipText(traceSet.getName());	
			return true;
		} catch (Exception e) {
			log.warn(MESSAGES[4], e);
			e.printStackTrace();
			return false;
		}
	}	

	/** Returns the panel used for painting the trace chart. */
	public TraceChartPanel getTracePanel() {
		return tracePanel;
	}
	
	/** Returns the panel used for painting the overview chart. */
	public TraceChartPanel getOverviewPanel() {
		return overviewPanel;
	}

	public boolean saveTrace() {
		if (ProductGuard.isRestricted()) {
			System.err.println(MESSAGES[6]);
			return false;
		}

		if ((traceSet == null)
				|| !fileManager.save(traceSet, tracePanel.selectionStart,
						tracePanel.selectionEnd))
			return false;
		
		boolean sizeChanged = fileManager.getSavedSampleCount() < traceSet.getNumberOfSamples();
		boolean newFile = fileManager.isNewFile(new File(traceSet.getName()));
		
		String oldFileName = traceSet.getName();

		// Update recent file list
		RecentFiles.getInstance().update(oldFileName, fileManager.getSavedFileName());

		// Switch to the saved file when the whole unchanged trace set was saved
		if (newFile && !sizeChanged && !samplesChanged && !fileManager.isReadOnly()) {
			if (!renameTrace(fileManager.getSavedFileName())) {
				System.err.println(MESSAGES[5] + fileManager.getSavedFileName());
				if (traceSet == null) {
					try {
						traceSet = new TraceSet(oldFileName);
						tracePanel.setTraceSet(traceSet, true);
					} catch (Exception e) {
						log.info(MESSAGES[7], e);
						return false;
					}
				}
			}
		} else {
			fileManager.setReadOnly(false);
		}
		return true;
	}

	// {{{ Title editing
	/**
	 * Shows a dialog to edit the title of the selected trace.
	 * 
	 * @param event
	 *            Event info.
	 */
	void editLocalTitle(ActionEvent event) {
		if (traceSet == null)
			return;
		Trace trace = traceSet.getFromList(tracePanel.selectedTrace);
		if (trace == null)
			return;
		String s = (String) JOptionPane.showInputDialog(this, MESSAGES[25],
				MESSAGES[26], JOptionPane.PLAIN_MESSAGE, null, null, trace.getTitle());
		if (s != null) {
			trace.setTitle(s);
			int length = s.length();
			if (traceSet.getSpaceNeededForLocalTitles() < length)
				traceSet.setSpaceNeededForLocalTitles(length);
		}
		tracePanel.repaint();
	}

	/**
	 * Shows a dialog to edit the global title of the trace set.
	 * 
	 * @param event
	 *            Event info.
	 */
	void editGlobalTitle(ActionEvent event) {
		if (traceSet == null)
			return;
		String s = (String) JOptionPane.showInputDialog(this, MESSAGES[25],
				MESSAGES[24], JOptionPane.PLAIN_MESSAGE, null, null, traceSet.getGlobalTitle());
		if (s != null)
			traceSet.setGlobalTitle(s);
		tracePanel.repaint();
	}
	// }}}

	// {{{ promptGotoTrace
	/**
	 * Shows a dialog that allows to go to a specific trace.
	 * 
	 * @param event
	 *            Event info.
	 */
	void promptGotoTrace(ActionEvent event) {
		if (traceSet == null)
			return;
		String s = (String) JOptionPane.showInputDialog(this,
				MESSAGES[0], MESSAGES[1], JOptionPane.PLAIN_MESSAGE, null, null, Integer
						.toString(tracePanel.firstTraceIndex));

		try {
			int n = Integer.parseInt(s);
			gotoTrace(n);
		} catch (Exception ex) {
			log.info(MESSAGES[2], ex);
		}
	}
	// }}}

	// {{{ gotoTrace
	/**
	 * Scrolls to a specific trace.
	 * 
	 * @param n
	 *            Trace number.
	 */
	public void gotoTrace(int n) {
		if (n >= 0 && n < traceSet.getNumberOfTraces()) {
			traceScrollBar.setValue(n);
			tracePanel.repaint();
		}
	}
	// }}}

	// {{{ showPopupMenu
	/**
	 * Shows the popup menu at a specific location.
	 * 
	 * @param x
	 *            x coordinate to show menu.
	 * @param y
	 *            y coordinate to show menu.
	 */
	void showPopupMenu(int x, int y) {
		int zone = tracePanel.hitTest(x, y);
		globalTitleMenuItem.setEnabled(zone == 3);
		renameMenuItem.setEnabled(zone != 0);
		updateMenuState();
		popupMenu.show(tracePanel, x, y);
	}
	// }}}

	// {{{ onTraceMousePressed
	/**
	 * Handler for click on trace panel, handles popup info trigger.
	 * 
	 * @param event
	 *            Definition of click event.
	 */
	void onTraceMousePressed(MouseEvent event) {
		if ((event.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
			showPopupMenu(event.getX(), event.getY());
			if (Inspector.guardCount == 0)
				return;
		}
		tracePanel.mousePressed(event);
	}
	// }}}

	// {{{ onOverviewMousePressed
	/**
	 * When a drag starts in the overview panel, initialize the drag.
	 * 
	 * @param event
	 *            Definition of the mouse click event.
	 */
	void onOverviewMousePressed(MouseEvent event) {
		if ((event.getModifiers() & InputEvent.BUTTON3_MASK) == 0) {
			int x = event.getX();
			int y = event.getY();

			int sample = overviewPanel.xToSample(x, y);
			dragAnchor = overviewPanel.clampSample(sample, 0);
		}
	}
	// }}}

	// {{{ onOverviewMouseDragged
	/**
	 * Updates the overview selection while dragging.
	 * 
	 * @param event
	 *            Definition of the click event.
	 */
	void onOverviewMouseDragged(MouseEvent event) {
		int x = event.getX();
		int y = event.getY();

		int sample = overviewPanel.xToSample(x, y);
		sample = overviewPanel.clampSample(sample, 0);

		if (sample < dragAnchor) {
			dragStart = sample;
			dragEnd = dragAnchor + 1;
			if (Inspector.guardCount != 0) {
				dragStart = dragAnchor;
				dragEnd = sample + 1;
			}
		} else {
			dragStart = dragAnchor;
			dragEnd = sample + 1;
		}

		overviewPanel.selectionStart = dragStart;
		overviewPanel.selectionEnd = dragEnd;
		overviewPanel.repaint();
	}
	// }}}

	// {{{ onOverviewMouseReleased
	/**
	 * When mouse button is released in overview panel, zooms the trace panel
	 * to the dragged selection.
	 * 
	 * @param event
	 *            Definition of the click event.
	 */
	void onOverviewMouseReleased(MouseEvent event) {
		int x = event.getX();
		int y = event.getY();

		int sample = overviewPanel.xToSample(x, y);
		overviewPanel.clampSample(sample, 0);

		tracePanel.selectionStart = dragStart;
		tracePanel.selectionEnd = dragEnd;
		zoomToSelection();

		tracePanel.repaint();
	}
	// }}}

	// {{{ removeOverviewTab
	/**
	 * Remove the overview tab from the dialog.
	 */
	void removeOverviewTab() {

		try {
			if (tabbedPane.getTabCount() == 3
					&& tabbedPane.getComponentAt(2) == overviewPanel)
				tabbedPane.remove(2);
		} catch (Exception e) {
			log.info(MESSAGES[3], e);
		}

	}
	// }}}

	// {{{ repaintLater
	/**
	 * Posts a repaint of the trace panel to the event queue.
	 */
	void repaintLater() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					if (tracePanel != null) {
						tracePanel.repaint();
						tracePanel.repaint();
						tracePanel.repaint();
						overviewPanel.repaint();
					}
				} catch (Exception ex) {
				}
			}
		});
	}
	// }}}

	// {{{ updateMenuState
	/**
	 * Updates the enabled state of the edit menu items.
	 */
	final void updateMenuState() {
		boolean hasSelection = tracePanel.selectionStart != tracePanel.selectionEnd;

		cutMenuItem.setEnabled(hasSelection
				&& traceSet.getNumberOfTraces() == 1);
		copyMenuItem.setEnabled(hasSelection);
		deleteMenuItem.setEnabled(hasSelection
				&& traceSet.getNumberOfTraces() == 1);
		pasteMenuItem.setEnabled(clipboardSamples != null
				&& traceSet.getNumberOfTraces() <= 1);
	}
	// }}}

	/** Lets the file manager rename the trace set. */
	public void renameTraceFromFrame() {
		fileManager.renameTraceSet(traceSet);
	}

	public void setRenameEnabled(boolean flag) {
		readOnlyMenuItem.setEnabled(!flag);
	}

	public TraceSet getTraceSet() {		
		return traceSet;
	}

	void setClosePromptEnabled(boolean v) {
		closePromptEnabled = v;
	}
}
