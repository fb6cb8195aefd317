/*
 * Checks how TraceSet pages its shown traces and how a shifted Trace reads its samples. A
 * four-trace file from TraceFiles.write is loaded window by window through updateList. A trace
 * edited while it is listed must come back as the same object when the window returns to it. A
 * shifted trace is read one sample at a time and by range, and positions past either end of the
 * shifted view read as zero.
 */
package com.dalrorix.signalanalysis;

import static com.dalrorix.signalanalysis.inspector.TraceFiles.ramp;
import static com.dalrorix.signalanalysis.inspector.TraceFiles.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The list of shown traces and the view of a shifted trace.
 */
public class TraceSetTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tracesLoadedThroughUpdateListKeepTheirEdits() throws Exception {
        File f = write(tmp.newFile("e.tset"), ramp(10, 1), ramp(10, 2), ramp(10, 3), ramp(10, 4));
        TraceSet ts = new TraceSet(f.getPath());
        ts.updateList(0, 2);
        Trace first = ts.getFromList(0);
        first.setTitle("edited");
        first.setSample(new float[] { 9 });
        first.setShifted(1);
        ts.updateList(2);
        assertEquals("t2", ts.getFromList(0).title);
        assertEquals("t3", ts.getFromList(1).title);
        assertNull(ts.getFromList(2));
        // Returning to 0 must give the very object edited earlier, not a fresh read, so its title,
        // samples and shift survive the move away.
        ts.updateList(0);
        assertSame(first, ts.getFromList(0));
        assertSame(first, ts.getTrace(0));
        assertEquals(1, ts.getFromList(0).getShifted());
        assertArrayEquals(new float[] { 9 }, ts.getFromList(0).getSample(), 0f);
        assertEquals("t1", ts.getFromList(1).title);
    }

    @Test
    public void shiftedTraceShowsItsSamplesMovedLeft() {
        Trace t = new Trace(null, null, new float[] { 1, 5, -3, 2 });
        t.setShifted(1);
        assertEquals(5, t.getSample(0), 0f);
        assertEquals(2, t.getSample(2), 0f);
        assertEquals(0, t.getSample(3), 0f);
        assertEquals(0, t.getSample(-2), 0f);
        float[] minmax = new float[2];
        // With shift 1 the view is 5, -3, 2, 0, so the range from 1 gives max 2 and min -3, and
        // the range from 0 to 4 gives max 5.
        t.getSampleRange(minmax, 1, 3, false);
        assertArrayEquals(new float[] { 2, -3 }, minmax, 0f);
        t.getSampleRange(minmax, 0, 4, false);
        assertArrayEquals(new float[] { 5, -3 }, minmax, 0f);
    }
}
