/*
 * Drives a TraceFrame the way a user would, through the TraceFiles helpers: key and mouse events,
 * spinner and check box changes run on the Swing event thread, and paints into images. Each test
 * writes its trace files into the temporary folder and opens them. It then checks the chart
 * panel's view fields (offset, count, first trace, traces shown, selection), the TraceSet's
 * samples or the painted pixels. In openRamps sets, trace i holds ramp(n, i + 1), and ramp(n, 1)
 * holds each sample's index as its value, so expected samples can be worked out from indexes.
 */
package com.dalrorix.signalanalysis.inspector;

import static com.dalrorix.signalanalysis.inspector.TraceFiles.*;
import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static java.awt.event.KeyEvent.*;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static org.junit.Assert.*;

import com.dalrorix.signalanalysis.TraceSet;

import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JSpinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A frame driven by keys, mouse and the side pane's controls as a user drives it.
 */
public class TraceFrameTest {

    /**
     * A new folder for each test, deleted after it, so the save test can count the files in it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A view zoomed to a range: the zoom bar's step may leave off up to 7% of it. */
    private static void assertZoomedTo(TraceChartPanel p, int start, int end) {
        // The offset must match exactly, but the count may fall short. For a range of 200 samples
        // the count must lie in 186..200, since 200 / 1.08 is about 185.2.
        assertEquals(start, p.sampleOffset);
        assertTrue(p.sampleCount + " of " + (end - start),
                p.sampleCount <= end - start && p.sampleCount > (end - start) / 1.08);
    }

    /** The pixels of the image, row by row. */
    private static int[] pixels(BufferedImage image) {
        // With the width as scan size, getRGB packs the rows end to end, so two arrays are equal
        // only if the images match pixel for pixel.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    @Test
    public void keysZoomAndScrollSamplesAndTraces() throws Exception {
        // Four traces of 1000 samples, with one shown at a time.
        TraceFrame frame = openRamps(tmp, 4, 1000);
        TraceChartPanel p = frame.getTracePanel();
        // Down halves the count from 1000 to 500, and Ctrl+Down takes a smaller step, from 500 to
        // 466.
        key(frame, VK_DOWN, 0);
        assertEquals(500, p.sampleCount);
        key(frame, VK_DOWN, CTRL_DOWN_MASK);
        assertEquals(466, p.sampleCount);
        // Up gives 933, not the 932 that doubling 466 would give.
        key(frame, VK_UP, 0);
        assertEquals(933, p.sampleCount);
        // 67 is 1000 - 933, the last offset that keeps a 933-sample view inside the trace, and End
        // reaches the same offset below. Ctrl+Left then steps back by 10.
        key(frame, VK_RIGHT, 0);
        assertEquals(67, p.sampleOffset);
        key(frame, VK_LEFT, CTRL_DOWN_MASK);
        assertEquals(57, p.sampleOffset);
        key(frame, VK_HOME, 0);
        assertEquals(0, p.sampleOffset);
        key(frame, VK_END, 0);
        assertEquals(67, p.sampleOffset);

        // Page Down moves the first shown trace by one, and the set's list then starts at that
        // trace, so entry 0 is t1.
        key(frame, VK_PAGE_DOWN, 0);
        assertEquals(1, p.firstTraceIndex);
        assertEquals("t1", frame.getTraceSet().getFromList(0).title);
        // With one trace shown, Ctrl+End puts the last trace, index 3, first.
        key(frame, VK_END, CTRL_DOWN_MASK);
        assertEquals(3, p.firstTraceIndex);
        key(frame, VK_PAGE_UP, 0);
        assertEquals(2, p.firstTraceIndex);
        key(frame, VK_HOME, CTRL_DOWN_MASK);
        assertEquals(0, p.firstTraceIndex);
        // Index 4 is past the last trace, and the list still starts at t2 afterwards, so the
        // second call left the view where the first one put it.
        frame.gotoTrace(2);
        frame.gotoTrace(4);
        assertEquals("t2", frame.getTraceSet().getFromList(0).title);
    }

    @Test
    public void spinsKeysAndCheckBoxSetTracesRowsAndOverlay() throws Exception {
        TraceFrame frame = openRamps(tmp, 4, 100);
        TraceChartPanel p = frame.getTracePanel();
        // Each control found by its label is a container whose first child is the spinner.
        JSpinner traces = (JSpinner) ((Container) control(frame, "Traces shown", false)).getComponent(0);
        JSpinner rows = (JSpinner) ((Container) control(frame, "Rows per trace", false)).getComponent(0);
        // The lambda returns null because onEdt hands back the callable's value; the overview test
        // uses that value for an image.
        onEdt(() -> {
            traces.setValue(3);
            rows.setValue(2);
            return null;
        });
        assertEquals(3, p.visibleTraces);
        assertEquals(2, p.tracesPerGroup);
        // With the first trace at 0, the list holds the shown traces in order, so entry 2 is t2.
        assertEquals("t2", frame.getTraceSet().getFromList(2).title);
        // Shift+Page Up adds a shown trace but stops at the four in the set: 3, then 4, then 4.
        key(frame, VK_PAGE_UP, SHIFT_DOWN_MASK);
        key(frame, VK_PAGE_UP, SHIFT_DOWN_MASK);
        assertEquals(4, p.visibleTraces);
        key(frame, VK_PAGE_DOWN, SHIFT_DOWN_MASK);
        assertEquals(3, p.visibleTraces);
        // Ctrl+Page Down lowers the traces per group but stops at 1: 2, then 1, then 1.
        key(frame, VK_PAGE_DOWN, CTRL_DOWN_MASK);
        key(frame, VK_PAGE_DOWN, CTRL_DOWN_MASK);
        assertEquals(1, p.tracesPerGroup);
        key(frame, VK_PAGE_UP, CTRL_DOWN_MASK);
        assertEquals(2, p.tracesPerGroup);
        // A toggles the overlay, and the side pane's check box follows it; clicking the box turns
        // the overlay off again.
        key(frame, VK_A, 0);
        assertTrue(p.overlay);
        AbstractButton overlay = control(frame, "Overlay traces", false);
        assertTrue(overlay.isSelected());
        onEdt(() -> {
            overlay.doClick();
            return null;
        });
        assertFalse(p.overlay);

        // more traces shown near the end move the view back into the set
        key(frame, VK_PAGE_DOWN, SHIFT_DOWN_MASK);
        // Two Shift+Page Down steps take three shown traces down to one, and Ctrl+End puts trace 3
        // first. Two shown traces can't then fit from index 3, so the first index drops to 2 and
        // entry 1 of the list is t3.
        key(frame, VK_PAGE_DOWN, SHIFT_DOWN_MASK);
        key(frame, VK_END, CTRL_DOWN_MASK);
        key(frame, VK_PAGE_UP, SHIFT_DOWN_MASK);
        assertEquals(2, p.firstTraceIndex);
        assertEquals("t3", frame.getTraceSet().getFromList(1).title);
    }

    @Test
    public void dragSelectsEnterZoomsEscAndBackspaceZoomBack() throws Exception {
        TraceFrame frame = openRamps(tmp, 1, 1000);
        TraceChartPanel p = frame.getTracePanel();
        // The selection starts at the sample under x = 100 and ends one past the sample under x =
        // 300, so its end is exclusive. The right-to-left drag still gives a start below the end.
        int start = p.xToSample(100, 100);
        int end = p.xToSample(300, 100) + 1;
        drag(p, 300, 100, 100, 0);
        assertEquals(start, p.selectionStart);
        assertEquals(end, p.selectionEnd);
        key(frame, VK_ENTER, 0);
        assertZoomedTo(p, start, end);
        int zoomed = p.sampleCount;
        paint(p);
        // A second drag over the same pixels in the zoomed view picks a narrower range, so Enter
        // zooms further.
        drag(p, 300, 100, 100, 0);
        key(frame, VK_ENTER, 0);
        assertTrue(p.sampleCount < zoomed);
        // Escape steps back one zoom, to the first zoomed view.
        key(frame, VK_ESCAPE, 0);
        assertEquals(start, p.sampleOffset);
        assertEquals(zoomed, p.sampleCount);
        // Backspace returns to the whole trace and leaves the view it came from selected, start to
        // start + zoomed.
        key(frame, VK_BACK_SPACE, 0);
        assertEquals(0, p.sampleOffset);
        assertEquals(1000, p.sampleCount);
        assertEquals(start, p.selectionStart);
        assertEquals(start + zoomed, p.selectionEnd);
        key(frame, VK_A, CTRL_DOWN_MASK);
        assertEquals(0, p.selectionStart);
        assertEquals(1000, p.selectionEnd);
    }

    @Test
    public void clickShowsTheValueAndDoubleClickDrawsTheMarker() throws Exception {
        TraceFrame frame = openRamps(tmp, 1, 1000);
        TraceChartPanel p = frame.getTracePanel();
        // A single press shows the value and then the index, with no marker pixels in 0xC0C0C0. In
        // ramp 1 both are the sample number, so sample 250 would read "250.0250".
        int sample = p.xToSample(200, 100);
        mouse(p, MOUSE_PRESSED, 200, 100, 0, 1);
        assertEquals(0, count(paint(p), 0xC0C0C0));
        assertEquals((float) sample + "" + sample, info(frame, "", true));
        // A press with click count 2 draws the marker, which covers more than 500 pixels of that
        // colour.
        mouse(p, MOUSE_PRESSED, 200, 100, 0, 2);
        assertTrue(count(paint(p), 0xC0C0C0) > 500);
    }

    @Test
    public void ctrlDragShiftsATraceAndShiftClickResets() throws Exception {
        TraceFrame frame = openRamps(tmp, 2, 1000);
        TraceChartPanel p = frame.getTracePanel();
        TraceSet ts = frame.getTraceSet();
        // Shift+Page Up shows both traces.
        key(frame, VK_PAGE_UP, SHIFT_DOWN_MASK);
        paint(p);
        // The expected shift is the number of samples that the 100 pixels between x = 300 and x =
        // 400 span.
        int shift = p.xToSample(400, 100) - p.xToSample(300, 100);
        // The Ctrl drag at y = 100 shifts only trace 0; trace 1 keeps a shift of 0.
        drag(p, 400, 300, 100, CTRL_DOWN_MASK);
        assertEquals(shift, ts.getFromList(0).getShifted());
        assertEquals(0, ts.getFromList(1).getShifted());
        paint(p);
        assertEquals(String.valueOf(shift), info(frame, "", true));
        // A Shift press clears the shift back to 0.
        mouse(p, MOUSE_PRESSED, 300, 400, SHIFT_DOWN_MASK, 1);
        assertEquals(0, ts.getFromList(0).getShifted());

        // one trace zoomed in: the drag scrolls the view instead
        key(frame, VK_PAGE_DOWN, SHIFT_DOWN_MASK);
        // With one trace shown and zoomed to half, the Ctrl drag scrolls the view instead. From
        // offset 0 the new offset equals the drag's sample distance, and the trace stays
        // unshifted.
        key(frame, VK_DOWN, 0);
        paint(p);
        shift = p.xToSample(400, 100) - p.xToSample(300, 100);
        drag(p, 400, 300, 100, CTRL_DOWN_MASK);
        assertEquals(shift, p.sampleOffset);
        assertEquals(0, ts.getFromList(0).getShifted());
    }

    @Test
    public void autoSelectZoomsToTheSelectorsRange() throws Exception {
        // The value is 10 on samples 400 to 449 and 0 elsewhere, so the pulse is 50 samples long.
        float[] pulse = new float[1000];
        Arrays.fill(pulse, 400, 450, 10f);
        TraceFrame frame = open(write(tmp.newFile("p.tset"), pulse));
        key(frame, VK_P, SHIFT_DOWN_MASK);
        SampleSelector selector = Inspector.getInstance().getSampleSelector();
        assertEquals(400, selector.start);
        assertEquals(50, selector.length);
        assertZoomedTo(frame.getTracePanel(), 400, 450);

        // only the view is searched, unless the whole trace is asked for
        assertTrue(selector.findSelection(0, 300, frame.getTraceSet(), false));
        // Searching only the view, the result's length is the 300 asked for. Searching the whole
        // trace finds the pulse at 400 again, and an empty set yields false.
        assertEquals(300, selector.length);
        assertTrue(selector.findSelection(0, 300, frame.getTraceSet(), true));
        assertEquals(400, selector.start);
        assertFalse(selector.findSelection(0, 10, new TraceSet(), false));
    }

    @Test
    public void cutCopyPasteAndDeleteEditTheSamples() throws Exception {
        // One ramp trace of 100 samples, so each value equals its index.
        TraceFrame frame = openRamps(tmp, 1, 100);
        TraceChartPanel p = frame.getTracePanel();
        TraceSet ts = frame.getTraceSet();
        drag(p, 200, 300, 100, 0);
        int start = p.selectionStart;
        int n = p.selectionEnd - start;
        key(frame, VK_C, CTRL_DOWN_MASK);
        assertArrayEquals(ramp(100, 1), ts.getFromList(0).getSample(), 0f);
        // Delete takes n samples out, so the value at start is the one that was at start + n.
        key(frame, VK_DELETE, 0);
        assertEquals(100 - n, ts.getNumberOfSamples());
        assertEquals(start + n, ts.getFromList(0).getSample()[start], 0f);
        // Paste puts the copied samples back at start, which restores the ramp, and selects them,
        // so the end is start + n.
        key(frame, VK_V, CTRL_DOWN_MASK);
        assertArrayEquals(ramp(100, 1), ts.getFromList(0).getSample(), 0f);
        assertEquals(start + n, p.selectionEnd);
        // Cut removes the same n samples and keeps them for the next paste, which restores all
        // 100.
        key(frame, VK_X, CTRL_DOWN_MASK);
        assertEquals(100 - n, ts.getFromList(0).getSample().length);
        key(frame, VK_V, CTRL_DOWN_MASK);
        assertArrayEquals(ramp(100, 1), ts.getFromList(0).getSample(), 0f);
        assertEquals(100, ts.getNumberOfSamples());
    }

    @Test
    public void pasteIntoOneTraceOfSeveralKeepsTheOthers() throws Exception {
        TraceFrame frame = openRamps(tmp, 4, 100);
        TraceChartPanel p = frame.getTracePanel();
        TraceSet ts = frame.getTraceSet();
        // Page Down and then Page Up loads trace 1 and returns to trace 0.
        key(frame, VK_PAGE_DOWN, 0);
        key(frame, VK_PAGE_UP, 0);
        drag(p, 200, 300, 100, 0);
        // Since ramp 1 holds each sample's index, the clip is just the selected slice of it.
        float[] clip = Arrays.copyOfRange(ramp(100, 1), p.selectionStart, p.selectionEnd);
        key(frame, VK_C, CTRL_DOWN_MASK);
        key(frame, VK_V, CTRL_DOWN_MASK);
        // Pasting into trace 0 lengthens the whole set by the clip. Traces 2 and 3 read back as
        // their ramps padded with zeros up to the new count.
        int count = 100 + clip.length;
        assertEquals(count, ts.getNumberOfSamples());
        assertArrayEquals(Arrays.copyOf(ramp(100, 3), count), ts.getTrace(2).getSample(), 0f);
        assertArrayEquals(Arrays.copyOf(ramp(100, 4), count), ts.getTrace(3).getSample(), 0f);

        // trace 1 was loaded before the first paste: zeros are shown after its own 100 samples
        key(frame, VK_PAGE_DOWN, 0);
        paint(p);
        float[] shown = Arrays.copyOf(ramp(100, 2), count);
        // The selection runs from the end of trace 1's data into the zeros, so the clip starts
        // above 0 and ends on 0.
        drag(p, 560, 700, 100, 0);
        clip = Arrays.copyOfRange(shown, p.selectionStart, p.selectionEnd);
        key(frame, VK_C, CTRL_DOWN_MASK);
        // The paste point lies in the zero part, past index 100.
        drag(p, 680, 720, 100, 0);
        int start = p.selectionStart;
        key(frame, VK_V, CTRL_DOWN_MASK);
        // The expected samples are shown with the clip inserted at start: shown up to start, then
        // the clip, then the rest of shown.
        float[] expected = new float[count + clip.length];
        System.arraycopy(shown, 0, expected, 0, start);
        System.arraycopy(clip, 0, expected, start, clip.length);
        System.arraycopy(shown, start, expected, start + clip.length, count - start);
        assertTrue(start > 100 && clip[0] > 0 && clip[clip.length - 1] == 0);
        assertArrayEquals(expected, ts.getTrace(1).getSample(), 0f);
    }

    @Test
    public void pasteIntoASetWithNoTraceMakesOne() throws Exception {
        // With two traces, Delete after the copy is refused and trace 0 keeps its 100 samples. The
        // copied slice is still pasted into the other frame.
        TraceFrame source = openRamps(tmp, 2, 100);
        drag(source.getTracePanel(), 200, 300, 100, 0);
        int start = source.getTracePanel().selectionStart;
        int end = source.getTracePanel().selectionEnd;
        key(source, VK_C, CTRL_DOWN_MASK);
        key(source, VK_DELETE, 0);
        assertEquals("no delete in a set of two", 100, source.getTraceSet().getFromList(0).getSample().length);

        TraceFrame frame = open(write(tmp.newFile("empty.tset"), 20, ts -> { }));
        TraceSet ts = frame.getTraceSet();
        assertEquals(0, ts.getNumberOfTraces());
        // Pasting into a set with no traces makes one trace holding the clip. The set's sample
        // count becomes the clip length, and that one trace is shown.
        key(frame, VK_V, CTRL_DOWN_MASK);
        assertEquals(1, ts.getNumberOfTraces());
        assertEquals(end - start, ts.getNumberOfSamples());
        assertEquals(1, frame.getTracePanel().visibleTraces);
        assertArrayEquals(Arrays.copyOfRange(ramp(100, 1), start, end), ts.getFromList(0).getSample(), 0f);
        paint(frame.getTracePanel());
        assertSame(ts, frame.getTracePanel().getTraceSet());
    }

    @Test
    public void overviewDragZoomsTheFrameAndFollowsItsFirstTrace() throws Exception {
        TraceFrame frame = openRamps(tmp, 2, 1000);
        TraceChartPanel overview = frame.getOverviewPanel();
        // The overview panel sits in the third tab of the frame's tabbed pane.
        assertSame(overview, frame.tabbedPane.getComponentAt(2));
        overview.setSize(300, 200);
        paint(overview);
        int start = overview.xToSample(100, 50);
        int end = overview.xToSample(200, 50) + 1;
        // Dragging across the overview from x = 100 to x = 200 zooms the frame's trace panel to
        // those samples.
        drag(overview, 200, 100, 50, 0);
        assertZoomedTo(frame.getTracePanel(), start, end);

        int[] before = pixels(paint(overview));
        // After Page Down the overview paints differently, so it follows the frame's first trace.
        // A paint into a fresh 300 by 200 image on the event thread matches the helper's paint
        // pixel for pixel.
        key(frame, VK_PAGE_DOWN, 0);
        BufferedImage shown = onEdt(() -> {
            BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
            overview.paint(image.getGraphics());
            return image;
        });
        assertFalse("still trace 0", Arrays.equals(before, pixels(shown)));
        assertArrayEquals(pixels(paint(overview)), pixels(shown));
        // Deactivating the frame leaves two tabs, so the overview's tab is gone.
        activate(frame, false);
        assertEquals(2, frame.tabbedPane.getTabCount());
    }

    @Test
    public void saveIsRefusedByTheGuard() throws Exception {
        File f = write(tmp.newFile("g.tset"), ramp(10, 1));
        byte[] before = Files.readAllBytes(f.toPath());
        TraceFrame frame = open(f);
        // The guard reports the program as restricted, so Ctrl+S must leave the file's bytes as
        // they were and write no other file into the folder.
        key(frame, VK_S, CTRL_DOWN_MASK);
        assertArrayEquals(before, Files.readAllBytes(f.toPath()));
        assertEquals(1, tmp.getRoot().list().length);
    }

    @Test
    public void renameMovesTheFileAndTheTitleFollows() throws Exception {
        File old = write(tmp.newFile("old.tset"), ramp(20000, 1), ramp(20000, 2));
        TraceFrame frame = open(old);
        File moved = new File(tmp.getRoot(), "new.tset");
        // The rename moves the file: the old path is gone, the title shows the new name, and the
        // set's name becomes the full new path. That path also heads the recent files.
        assertTrue(frame.renameTrace(moved.getPath()));
        assertFalse(old.exists());
        assertEquals("new.tset", frame.getTitle());
        assertEquals(moved.getPath(), frame.getTraceSet().getName());
        assertEquals(moved.getPath(), RecentFiles.getInstance().getFiles().get(0));
        assertArrayEquals(ramp(20000, 2), frame.getTraceSet().getTrace(1).getSample(), 0f);

        // a name that can't be had moves nothing; the set still reads
        assertFalse(frame.renameTrace(new File(tmp.getRoot(), "no/such/x.tset").getPath()));
        // A failed rename leaves the title and the samples as they were.
        assertEquals("new.tset", frame.getTitle());
        assertArrayEquals(ramp(20000, 1), frame.getTraceSet().getTrace(0).getSample(), 0f);
    }

    @Test
    public void closingAsksOnlyForNewFiles() throws Exception {
        // Settings is a shared instance, so the discard flag is saved here and put back in the
        // finally block.
        Settings settings = Settings.getInstance();
        boolean discard = settings.isDiscardCloseTrace();
        // This file lies outside the temporary folder, so the finally block deletes it.
        File saved = new File(System.getProperty("inspector.home"), "saved.tset");
        try {
            settings.setDiscardCloseTrace(false);
            TraceFrame asks = openRamps(tmp, 1, 10);
            try {
                // With discard off, closing the temporary ramps file needs a dialog, which a
                // headless run can't show. The HeadlessException therefore means the frame asked,
                // and the frame stays open.
                asks.doDefaultCloseAction();
                fail("closed a new file without asking");
            } catch (HeadlessException e) {
                // the close dialog was to be shown
            }
            assertFalse(asks.isClosed());

            TraceFrame closes = open(write(saved, ramp(10, 1)));
            TraceSet ts = closes.getTraceSet();
            // The file under inspector.home closes without asking, and its set's list is emptied
            // on close.
            closes.doDefaultCloseAction();
            assertTrue(closes.isClosed());
            assertNull(ts.getFromList(0));

            settings.setDiscardCloseTrace(true);
            // With discard on, the first frame closes without a dialog.
            asks.doDefaultCloseAction();
            assertTrue(asks.isClosed());
        } finally {
            settings.setDiscardCloseTrace(discard);
            saved.delete();
        }
    }
}
