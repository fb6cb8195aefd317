/*
 * Saves trace sets through TraceFileManager and reads the written files back with TraceSet. One
 * test saves a whole set opened in a frame after editing titles in memory. The other saves a
 * sample range of a set holding a shifted trace over an older, larger file. It then checks that a
 * failing save returns false and keeps the last saved name.
 */
package com.dalrorix.signalanalysis.inspector;

import static com.dalrorix.signalanalysis.inspector.TraceFiles.*;
import static org.junit.Assert.*;

import com.dalrorix.signalanalysis.Trace;
import com.dalrorix.signalanalysis.TraceSet;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Saving behind the licence guard: what TraceFileManager writes.
 */
public class TraceFileManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void saveWritesTheWholeSetWithItsHeaderAndEditedTitles() throws Exception {
        File in = write(tmp.newFile("in.tset"), 20, ts -> {
            header(ts);
            ts.setTitleSpace(4);
            ts.setDataSpace(2);
        }, new Trace("a", new byte[] { 1, 2 }, ramp(10, 1)), new Trace("b", new byte[] { 3, 4 }, ramp(10, 2)),
                new Trace("c", new byte[] { 5, 6 }, ramp(10, 3)));
        TraceFrame frame = open(in);
        TraceSet ts = frame.getTraceSet();
        // edited as the title prompts do
        ts.getFromList(0).setTitle("a much longer title");
        // The new title has 19 characters against a title space of 4, and telling the set how much
        // space it needs lets the save keep the title whole.
        ts.setSpaceNeededForLocalTitles(19);
        ts.setGlobalTitle("renamed set");

        File out = new File(tmp.getRoot(), "out.tset");
        TraceFileManager manager = frame.getFileManager();
        // A start and end of 0 save every sample, 10 here.
        assertTrue(manager.save(ts, 0, 0, out));
        assertEquals(out.getPath(), manager.getSavedFileName());
        assertEquals(10, manager.getSavedSampleCount());
        TraceSet saved = new TraceSet(out.getPath());
        assertEquals(HEADER, describe(saved));
        assertEquals("renamed set", saved.getGlobalTitle());
        assertEquals(3, saved.getNumberOfTraces());
        String[] titles = { "a much longer title", "b", "c" };
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], saved.getTrace(i).title);
            assertArrayEquals(new byte[] { (byte) (2 * i + 1), (byte) (2 * i + 2) }, saved.getTrace(i).data);
            assertArrayEquals(ramp(10, i + 1), saved.getTrace(i).getSample(), 0f);
        }
    }

    @Test
    public void saveOfASelectionWritesOnlyItsSamplesAsShownToAFreshFile() throws Exception {
        TraceSet ts = new TraceSet(write(tmp.newFile("in.tset"), ramp(100, 1), ramp(100, 2)).getPath());
        ts.updateList(0, 2);
        ts.getFromList(1).setShifted(5);
        File out = write(tmp.newFile("out.tset"), ramp(500, 1), ramp(500, 1), ramp(500, 1));
        long older = out.length();
        TraceFileManager manager = new TraceFileManager();
        // The range 10 to 30 covers 20 samples; trace 1 is shifted by 5, so its samples 15 to 35
        // are saved, as shown.
        assertTrue(manager.save(ts, 10, 30, out));
        assertEquals(20, manager.getSavedSampleCount());
        // The file ends up shorter than the older three traces of 500 samples, so the save does
        // not leave old bytes at its end.
        assertTrue(out.length() < older);
        TraceSet saved = new TraceSet(out.getPath());
        assertEquals(2, saved.getNumberOfTraces());
        assertEquals(20, saved.getNumberOfSamples());
        assertEquals("t1", saved.getTrace(1).title);
        assertArrayEquals(Arrays.copyOfRange(ramp(100, 1), 10, 30), saved.getTrace(0).getSample(), 0f);
        assertArrayEquals(Arrays.copyOfRange(ramp(100, 2), 15, 35), saved.getTrace(1).getSample(), 0f);

        // A missing parent directory makes the save fail, and the saved name still refers to the
        // last successful save.
        assertFalse(manager.save(ts, 0, 0, new File(tmp.getRoot(), "no/such/out.tset")));
        assertEquals(out.getPath(), manager.getSavedFileName());
    }
}
