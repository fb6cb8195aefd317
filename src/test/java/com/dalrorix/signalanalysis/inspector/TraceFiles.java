/*
 * Helpers shared by the tests: they write trace set files through TraceFileAccessor, open them
 * through the Inspector as the program does, and drive the resulting frames headless. Every Swing
 * call goes through onEdt, which runs a task on the event thread and waits for its result. open
 * sizes the frame, lays it out by hand, moves activation to it and paints it. paint renders the
 * chart into an image, key, mouse and drag feed events, and info and control read the side pane
 * back. The static active field links successive open calls so that only the newest frame is
 * active.
 */
package com.dalrorix.signalanalysis.inspector;

import com.dalrorix.signalanalysis.Trace;
import com.dalrorix.signalanalysis.TraceSet;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import org.junit.rules.TemporaryFolder;

/**
 * Writes trace set files and drives frames and charts headless, for the tests.
 */
public final class TraceFiles {

    /** The frame the desktop would show as active. */
    private static TraceFrame active;

    private TraceFiles() {
    }

    /** Writes a structured set through the program's writer; the header is set by the consumer. */
    public static File write(File file, int coding, Consumer<TraceSet> header, Trace... traces) throws Exception {
        // The accessor takes the first trace's sample count, or 0 with no traces, and the header
        // consumer runs after it and before the first addTrace, so values and spaces set there
        // reach the file.
        TraceSet ts = new TraceSet();
        TraceFileAccessor writer = new TraceFileAccessor(ts, file,
                traces.length == 0 ? 0 : traces[0].getNumberOfSamples(), coding);
        header.accept(ts);
        for (Trace t : traces) {
            writer.addTrace(t);
        }
        writer.close();
        return file;
    }

    /** Writes a float set of the samples, the traces titled t0, t1... with data bytes {i, 7}. */
    public static File write(File file, float[]... samples) throws Exception {
        Trace[] traces = new Trace[samples.length];
        for (int i = 0; i < samples.length; i++) {
            // Data bytes are {i, 7}, which the chart tests read as 00 07, 02 07 and so on; with
            // title space 4 and data space 2, each trace holds 6 bytes besides its floats.
            traces[i] = new Trace("t" + i, new byte[] { (byte) i, 7 }, samples[i]);
        }
        return write(file, 20, ts -> {
            ts.setTitleSpace(4);
            ts.setDataSpace(2);
        }, traces);
    }

    /** Samples i * step for i from 0 to n. */
    public static float[] ramp(int n, float step) {
        float[] s = new float[n];
        for (int i = 0; i < n; i++) {
            // ramp(4, 2) gives 0, 2, 4, 6.
            s[i] = i * step;
        }
        return s;
    }

    /** Opens a set of ramps, trace i rising by i + 1 a sample. */
    public static TraceFrame openRamps(TemporaryFolder tmp, int traces, int samples) throws Exception {
        float[][] s = new float[traces][];
        for (int i = 0; i < traces; i++) {
            s[i] = ramp(samples, i + 1);
        }
        // createTempFile gives every call its own name in the folder, so one test may open several
        // sets.
        return open(write(File.createTempFile("ramps", ".tset", tmp.getRoot()), s));
    }

    /** Sets every header value that a file keeps, but the spaces. */
    public static TraceSet header(TraceSet ts) {
        ts.setGlobalTitle("global");
        ts.setDescription("d".repeat(300));
        ts.setXOffset(5);
        ts.setXLabel("s");
        ts.setYLabel("V");
        ts.setXScale(0.5f);
        ts.setYScale(2f);
        ts.setTraceOffset(3);
        ts.setLogScale(true);
        ts.setAcquisitionRange(1.5f);
        ts.setAcquisitionCoupling(2);
        ts.setAcquisitionOffset(-0.25f);
        ts.setAcquisitionInputImpedance(50f);
        ts.setAcquisitionDeviceId("scope");
        ts.setFilterType(1);
        ts.setFilterFrequency(1000f);
        ts.setFilterRange(2.5f);
        return ts;
    }

    /** The header values as {@link #header(TraceSet)} sets them, as text. */
    public static final String HEADER = describe(header(new TraceSet()));

    /** The header values that {@link #header(TraceSet)} sets, but the global title, as text. */
    public static String describe(TraceSet ts) {
        // The values are joined with no separator and the global title is left out, so a renamed
        // set can still match HEADER.
        return ts.getDescription() + ts.getXOffset() + ts.getXLabel() + ts.getYLabel() + ts.getXScale()
                + ts.getYScale() + ts.getTraceOffset() + ts.isLogScale() + ts.getAcquisitionRange()
                + ts.getAcquisitionCoupling() + ts.getAcquisitionOffset() + ts.getAcquisitionInputImpedance()
                + ts.getAcquisitionDeviceId() + ts.getFilterType() + ts.getFilterFrequency() + ts.getFilterRange();
    }

    /** Runs on the event thread, as the program does, where the frame's own events (its resize) run too. */
    public static <T> T onEdt(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        // On the event thread the task runs at once, because queueing it and waiting in get would
        // block the thread that has to run it; elsewhere it is queued and the caller waits.
        if (SwingUtilities.isEventDispatchThread()) {
            future.run();
        } else {
            SwingUtilities.invokeLater(future);
        }
        try {
            return future.get();
        } catch (ExecutionException e) {
            // A RuntimeException from the task, HeadlessException included, is thrown again
            // unchanged so tests can catch it; other causes are wrapped.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the file as the program does, sized 800 x 600, made the active frame and painted. */
    public static TraceFrame open(File file) {
        return onEdt(() -> {
            TraceFrame frame = Inspector.getInstance().openFile(file.getPath());
            // The fixed 800 by 600 size is the one the pixel positions in the chart tests are
            // measured against.
            frame.setSize(800, 600);
            layout(frame);
            // The previous frame's listeners get the deactivated event first, so only one frame
            // holds itself active.
            if (active != null) {
                activate(active, false);
            }
            // activate then sends the activated event straight to the new frame's listeners.
            frame.getDesktopPane().setSelectedFrame(frame);
            activate(frame, true);
            active = frame;
            // Painted once so the panel has drawn before a test reads its labels or hit-tests it.
            paint(frame.getTracePanel());
            return frame;
        });
    }

    /** Tells the frame's listeners what the desktop tells them when it is (de)activated. */
    public static void activate(TraceFrame frame, boolean on) {
        InternalFrameEvent e = new InternalFrameEvent(frame, on ? InternalFrameEvent.INTERNAL_FRAME_ACTIVATED
                : InternalFrameEvent.INTERNAL_FRAME_DEACTIVATED);
        for (InternalFrameListener l : frame.getInternalFrameListeners()) {
            if (on) {
                l.internalFrameActivated(e);
            } else {
                l.internalFrameDeactivated(e);
            }
        }
    }

    /** Lays the component out with its children; headless, validate() does nothing. */
    private static void layout(Component c) {
        ((Container) c).doLayout();
        // Each container is laid out before its children, so a child is laid out at the size its
        // parent just gave it; every child is cast to Container.
        for (Component child : ((Container) c).getComponents()) {
            layout(child);
        }
    }

    /** Repaints the panel into an image, as the screen would. */
    public static BufferedImage paint(TraceChartPanel panel) {
        return onEdt(() -> {
            // refresh runs before painting so changes the test made to the set since the last
            // paint, such as setDensityPlot, show in the image.
            panel.refresh();
            panel.repaint();
            BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            // The image keeps the pixels after the graphics is disposed at the end.
            Graphics g = image.getGraphics();
            panel.paint(g);
            g.dispose();
            return image;
        });
    }

    /** The number of pixels of the colour. */
    public static int count(BufferedImage image, int rgb) {
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // The alpha byte is masked off, so rgb is given as 0xRRGGBB.
                n += (image.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    /** Presses a key in the frame; modifiers are InputEvent masks such as CTRL_DOWN_MASK. */
    public static void key(TraceFrame frame, int keyCode, int modifiers) {
        onEdt(() -> {
            // Calls keyPressed on the frame directly instead of dispatching the event, so focus
            // plays no part.
            frame.keyPressed(new KeyEvent(frame, KeyEvent.KEY_PRESSED, 0, modifiers, keyCode,
                    KeyEvent.CHAR_UNDEFINED));
            return null;
        });
    }

    /** Sends a mouse event of the first button, with more modifiers, to the component's listeners. */
    public static void mouse(Component c, int id, int x, int y, int modifiers, int clicks) {
        onEdt(() -> {
            // BUTTON1_DOWN_MASK is always added, the button is BUTTON1, and dispatchEvent hands
            // the event to the component's own listeners.
            c.dispatchEvent(new MouseEvent(c, id, 0, InputEvent.BUTTON1_DOWN_MASK | modifiers, x, y, clicks,
                    false, MouseEvent.BUTTON1));
            return null;
        });
    }

    /** Presses at x1, drags to x2 and releases, at height y. */
    public static void drag(Component c, int x1, int x2, int y, int modifiers) {
        // Press and release carry a click count of 1 and the drag 0, and each runs on the event
        // thread in turn.
        mouse(c, MouseEvent.MOUSE_PRESSED, x1, y, modifiers, 1);
        mouse(c, MouseEvent.MOUSE_DRAGGED, x2, y, modifiers, 0);
        mouse(c, MouseEvent.MOUSE_RELEASED, x2, y, modifiers, 1);
    }

    /**
     * A control of the side pane's info tab: the one after the label or button of that text, or with
     * titled set, the label in the panel whose titled border has that title.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Component> T control(TraceFrame frame, String caption, boolean titled) {
        // Only the first tab is searched, flattened depth first, so each caption is followed by
        // the component laid out after it.
        List<Component> all = flatten(frame.tabbedPane.getComponentAt(0), new ArrayList<>());
        for (int i = 0; i < all.size(); i++) {
            Component c = all.get(i);
            Object text = c instanceof JLabel ? ((JLabel) c).getText()
                    : c instanceof AbstractButton ? ((AbstractButton) c).getText() : null;
            if (titled) {
                text = c instanceof JComponent && ((JComponent) c).getBorder() instanceof TitledBorder
                        ? ((TitledBorder) ((JComponent) c).getBorder()).getTitle() : null;
            }
            if (caption.equals(text)) {
                // A button is its own control; for a label, or a panel with a titled border, the
                // next component in the flattened order is returned, which for a panel is its
                // first child.
                return (T) all.get(c instanceof AbstractButton ? i : i + 1);
            }
        }
        // With no matching caption the result is null, and info then fails with
        // NullPointerException.
        return null;
    }

    private static List<Component> flatten(Component c, List<Component> all) {
        all.add(c);
        for (Component child : ((Container) c).getComponents()) {
            flatten(child, all);
        }
        return all;
    }

    /** The text of an info label, see {@link #control(TraceFrame, String, boolean)}. */
    public static String info(TraceFrame frame, String caption, boolean titled) {
        return ((JLabel) control(frame, caption, titled)).getText();
    }
}
