/*
 * Paints TraceChartPanel headless into images and checks the result by counting pixels. It looks
 * for black axes at the left margin, bluish trace pixels, the three overlay colours and the pale
 * density levels. Frames come from TraceFiles.open or openRamps. Keys and mouse drags go through
 * TraceFiles on the event thread, and the side pane's info labels are read by caption after a
 * paint. DensityPlotter is tried alone on a small grid, and export output is compared with lines
 * built here the same way.
 */
package com.dalrorix.signalanalysis.inspector;

import static com.dalrorix.signalanalysis.inspector.TraceFiles.*;
import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static java.awt.event.KeyEvent.*;
import static java.awt.event.MouseEvent.MOUSE_MOVED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static org.junit.Assert.*;

import com.dalrorix.signalanalysis.Trace;
import com.dalrorix.signalanalysis.TraceSet;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The chart painted headless: axes, traces, labels, view flags, moved titles and export.
 */
public class TraceChartPanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The rows from the first to the last bluish pixel below the line y0, less than 0 for none. */
    private static int blueHeight(BufferedImage image, int y0) {
        // A pixel counts as bluish when its blue byte exceeds its red byte by more than 60; top
        // starts at the height and bottom at -1, so with no such pixel the result is -1 minus the
        // height.
        int top = image.getHeight();
        int bottom = -1;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = y0; y < image.getHeight(); y++) {
                int c = image.getRGB(x, y);
                if ((c & 0xff) > ((c >> 16) & 0xff) + 60) {
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        return bottom - top;
    }

    @Test
    public void chartShowsAxesTracesAndInfoLabels() throws Exception {
        TraceFrame frame = openRamps(tmp, 3, 1000);
        TraceChartPanel p = frame.getTracePanel();
        // The checks below assume that after these keys the three traces sit in three equal rows
        // of (height - 1) / 3 pixels.
        key(frame, VK_PAGE_UP, SHIFT_DOWN_MASK);
        key(frame, VK_PAGE_UP, SHIFT_DOWN_MASK);
        BufferedImage image = paint(p);
        int rowHeight = (p.getHeight() - 1) / 3;
        for (int row = 0; row < 3; row++) {
            // Each row's axis is sampled at x = LEFT_MARGIN, 50 pixels below the row's top, and
            // must be black.
            assertEquals("axis", 0, image.getRGB(TraceChartPanel.LEFT_MARGIN, row * rowHeight + 50) & 0xffffff);
        }
        // The third ramp rises fastest, and its pixels below the start of the third row must span
        // more than half a row.
        assertTrue(blueHeight(image, 2 * rowHeight) > rowHeight / 2);
        assertEquals("3", info(frame, "Traces", false));
        assertEquals("02", info(frame, "Index", false));
        assertEquals("0", info(frame, "Selected trace", false));
        assertEquals("1000", info(frame, "Samples", false));
        assertEquals("10000", info(frame, "Count/offset", false));
        assertEquals("", info(frame, "Selection", false));
        assertEquals("00 07", info(frame, "Data", true));

        // A drag from x 100 to 300 inside the third row selects trace 2 and a sample range; Data
        // then shows that trace's data bytes {2, 7} as 02 07.
        drag(p, 100, 300, 2 * rowHeight + 50, 0);
        paint(p);
        assertEquals("2", info(frame, "Selected trace", false));
        assertEquals("02 07", info(frame, "Data", true));
        // Selection reads the length and the start run together with no separator, so a range from
        // 120 to 370 reads 250120.
        assertEquals((p.selectionEnd - p.selectionStart) + "" + p.selectionStart, info(frame, "Selection", false));

        // overlaid, the three traces take three colours
        assertEquals(0, count(image, 0xC00000) + count(image, 0x008000));
        // In rows every trace is drawn in 0x0000C0, so the red and green overlay colours appear
        // only after A changes the view.
        key(frame, VK_A, 0);
        image = paint(p);
        assertTrue(count(image, 0x0000C0) > 0 && count(image, 0xC00000) > 0 && count(image, 0x008000) > 0);
    }

    @Test
    public void zoomedToAFewSamplesTheChartStillDraws() throws Exception {
        TraceFrame frame = openRamps(tmp, 1, 1000);
        TraceChartPanel p = frame.getTracePanel();
        // Each Down press halves the view, giving 500, 250, 125, 62, 31, 15, 7 and then 3 samples
        // after eight presses.
        for (int i = 0; i < 8; i++) {
            key(frame, VK_DOWN, 0);
        }
        assertEquals(3, p.sampleCount);
        BufferedImage image = paint(p);
        assertNotNull("the panel dropped its set", p.getTraceSet());
        assertTrue(blueHeight(image, 0) > 300);
    }

    @Test(timeout = 10000)
    public void aRangeTooWideForAFloatLeavesTheChartBlank() throws Exception {
        // 3e38 minus -3e38 is 6e38, past Float.MAX_VALUE of about 3.4e38, so the float range
        // becomes infinite; the timeout makes a hang fail, and the image must stay fully white
        // while the panel keeps its set.
        TraceSet ts = new TraceSet(write(tmp.newFile("wide.tset"), new float[] { 3e38f, -3e38f, 1 }).getPath());
        ts.updateList(0, 1);
        // Built without a frame, sized by hand and painted on the test thread.
        TraceChartPanel p = new TraceChartPanel(ts, Settings.getInstance(), false, false);
        p.setSize(400, 300);
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        p.paint(image.getGraphics());
        assertSame(ts, p.getTraceSet());
        assertEquals(400 * 300, count(image, 0xffffff));
    }

    @Test
    public void densityPlotColoursByHits() throws Exception {
        // A fixed seed makes the noise, and so the shades painted, the same on every run.
        Random random = new Random(1);
        float[] noise = new float[200000];
        for (int i = 0; i < noise.length; i++) {
            noise[i] = (float) random.nextGaussian();
        }
        TraceFrame frame = open(write(tmp.newFile("noise.tset"), noise));
        // Without the density plot no pixel carries the pale shades; with it, more than three
        // distinct shades must appear.
        assertEquals(0, densityLevels(paint(frame.getTracePanel())).size());
        frame.getTraceSet().setDensityPlot(true);
        assertTrue(densityLevels(paint(frame.getTracePanel())).size() > 3);
    }

    /** The levels of pixels with the trace colour's hue and brightness, but paler. */
    private static Set<Integer> densityLevels(BufferedImage image) {
        Set<Integer> levels = new HashSet<>();
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int c = image.getRGB(x, y);
                int r = (c >> 16) & 0xff;
                // Blue stays at 0xC0 and green equals red, so the red level alone tells the shades
                // apart; red 0 is the plain trace colour and is left out.
                if ((c & 0xff) == 0xC0 && ((c >> 8) & 0xff) == r && r > 0 && r < 0xC0) {
                    levels.add(r);
                }
            }
        }
        return levels;
    }

    @Test
    public void densityPlotterCountsHitsPerPixel() {
        DensityPlotter plotter = new DensityPlotter();
        // From index 1 on, the two 10s land in one cell and the 5 in another, giving 2 and 1 in
        // the 2 by 3 grid of 6 cells, while the leading 0 and the 99 add nothing.
        plotter.setData(new float[] { 0, 10, 10, 5, 99 }, 1, 4, 0, 10);
        plotter.compute(2, 3);
        assertArrayEquals(new int[] { 2, 0, 0, 1, 0, 0 }, plotter.getDensities());
        assertEquals(2, plotter.getMaxDensity());
    }

    @Test
    public void autoScaleFollowsTheViewUnlessOffAndLocalScaleFitsEachRow() throws Exception {
        TraceFrame frame = open(write(tmp.newFile("l.tset"), ramp(1000, 1), ramp(1000, 0.001f)));
        TraceChartPanel p = frame.getTracePanel();
        TraceSet ts = frame.getTraceSet();
        // One Down press leaves the first 500 samples, whose highest value in the first ramp is
        // 499.
        key(frame, VK_DOWN, 0);
        paint(p);
        assertEquals(499, ts.getYMax(), 0f);
        ts.setAutoScale(false);
        // With auto scale off, zooming back out to 1000 samples leaves the maximum at 499 instead
        // of following the view to 999.
        key(frame, VK_UP, 0);
        paint(p);
        assertEquals(499, ts.getYMax(), 0f);
        ts.setAutoScale(true);

        key(frame, VK_PAGE_UP, SHIFT_DOWN_MASK);
        // The second ramp peaks at 0.999 on a scale shared with the first, so its row stays under
        // 5 pixels high until local scale fits each row to its own range.
        assertTrue(blueHeight(paint(p), p.getHeight() / 2) < 5);
        ts.setLocalScale(true);
        assertTrue(blueHeight(paint(p), p.getHeight() / 2) > p.getHeight() / 4);
    }

    @Test
    public void logScaleIsFlooredAtTheSettingsMinimum() throws Exception {
        TraceFrame frame = open(write(tmp.newFile("log.tset"), 20, ts -> ts.setLogScale(true),
                new Trace(null, null, new float[] { 0, 10, 100, 1000 })));
        TraceChartPanel p = frame.getTracePanel();
        BufferedImage image = paint(p);
        assertNotNull(p.getTraceSet());
        assertEquals(Settings.getInstance().getMinLogScale(), p.getTraceSet().getYMin(), 0f);
        // The top of 30 matches 10 × log10(1000), and the 0 sample, whose logarithm is not finite,
        // is raised to the minimum from the settings.
        assertEquals(30, p.getTraceSet().getYMax(), 1e-4f);
        assertTrue(blueHeight(image, 0) > 300);
    }

    @Test(timeout = 20000)
    public void ctrlUShowsTheHeadersUnitsAndScales() throws Exception {
        // An x scale of 0.001 with label s and a y scale of 2, so with scales in use the top
        // sample 999 reads 1998 and the sample count carries the unit s.
        TraceFrame frame = open(write(tmp.newFile("u.tset"), 20, ts -> {
            ts.setXScale(0.001f);
            ts.setXLabel("s");
            ts.setYScale(2);
        }, new Trace(null, null, ramp(1000, 1))));
        TraceChartPanel p = frame.getTracePanel();
        Settings settings = Settings.getInstance();
        boolean useScale = settings.useScale();
        // useScale is a shared setting, so its value is kept and put back in finally.
        try {
            settings.setUseScale(false);
            paint(p);
            assertEquals("1000", info(frame, "Samples", false));
            assertEquals(999, p.getTraceSet().getYMax(), 0f);
            key(frame, VK_U, CTRL_DOWN_MASK);
            assertTrue(settings.useScale());
            paint(p);
            String samples = info(frame, "Samples", false);
            assertTrue(samples, samples.startsWith("1000") && samples.endsWith(" s"));
            assertEquals(1998, p.getTraceSet().getYMax(), 0f);
        } finally {
            settings.setUseScale(useScale);
        }
    }

    @Test
    public void movedTitleIsFoundAtItsNewPlace() throws Exception {
        TraceFrame frame = openRamps(tmp, 1, 1000);
        TraceChartPanel p = frame.getTracePanel();
        // A point 20 pixels left of the centre past LEFT_MARGIN, 10 pixels down, lies on the
        // single trace's title.
        int x = TraceChartPanel.LEFT_MARGIN + p.getWidth() / 2 - 20;
        assertEquals(3, p.hitTest(x, 10));
        // Once label move is on, the title follows the mouse: after a move to 100, 200 it is found
        // at 110, 195 and no longer at the top.
        p.enableLabelMove(null);
        mouse(p, MOUSE_MOVED, 100, 200, 0, 0);
        paint(p);
        assertEquals(0, p.hitTest(x, 10));
        assertEquals(3, p.hitTest(110, 195));
        // a press ends the move
        mouse(p, MOUSE_PRESSED, 300, 300, 0, 1);
        // After the press ends the move, further motion leaves the title where it was.
        mouse(p, MOUSE_MOVED, 500, 300, 0, 0);
        assertEquals(3, p.hitTest(110, 195));
    }

    @Test
    public void exportWritesALinePerVisibleTraceOrTheSelection() throws Exception {
        TraceFrame frame = openRamps(tmp, 3, 10);
        TraceChartPanel p = frame.getTracePanel();
        // Shift Page Up and then Page Down leave traces 1 and 2 in view, so the export has their
        // two lines.
        key(frame, VK_PAGE_UP, SHIFT_DOWN_MASK);
        key(frame, VK_PAGE_DOWN, 0);
        File out = tmp.newFile("out.txt");
        List<Integer> progress = new ArrayList<>();
        // exportTo reports progress to the consumer, and the last value is 100.
        p.exportTo(progress::add, new TextTraceChartExporter(out));
        assertEquals(List.of(line(ramp(10, 2), 0, 10), line(ramp(10, 3), 0, 10)), Files.readAllLines(out.toPath()));
        assertEquals(100, (int) progress.get(progress.size() - 1));

        paint(p);
        // A drag across the chart at y 100 selects part of the 10 samples, and the second export
        // writes only that range of the same two traces.
        drag(p, 200, 500, 100, 0);
        int start = p.selectionStart;
        int end = p.selectionEnd;
        assertTrue(end - start > 1 && end - start < 10);
        p.exportTo(progress::add, new TextTraceChartExporter(out));
        assertEquals(List.of(line(ramp(10, 2), start, end), line(ramp(10, 3), start, end)),
                Files.readAllLines(out.toPath()));
    }

    /**
     * Builds the expected line: samples from start to end - 1, tab-separated, each written as
     * StringBuilder.append writes a float, so ramp(10, 2) from 0 begins 0.0, 2.0, 4.0.
     */
    private static String line(float[] samples, int start, int end) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end; i++) {
            sb.append(i > start ? "\t" : "").append(samples[i]);
        }
        return sb.toString();
    }
}
