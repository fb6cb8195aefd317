/*
 * Writes trace set files through TraceFiles and reads them back with TraceSet and
 * TraceFileAccessor. It checks header values, title and data spaces and each sample coding. Broken
 * or cut files must be refused with SignalException. Both TraceStorage kinds run the same sequence
 * of writes, seeks and reads and must agree in what they return and in the bytes they leave. Block
 * copying moves one set into a new file through getBlock and setBlock, and the copy is then
 * compared trace by trace.
 */
package com.dalrorix.signalanalysis.inspector;

import static com.dalrorix.signalanalysis.inspector.TraceFiles.*;
import static org.junit.Assert.*;

import com.dalrorix.signalanalysis.SignalException;
import com.dalrorix.signalanalysis.Trace;
import com.dalrorix.signalanalysis.TraceSet;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading and writing trace set files: header, codings, broken files, storages, blocks.
 */
public class TraceFileAccessorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void headerTitlesAndDataReadBack() throws Exception {
        File f = write(tmp.newFile("h.tset"), 20, ts -> {
            header(ts);
            ts.setTitleSpace(6);
            ts.setDataSpace(3);
        }, new Trace("first", new byte[] { 1, 2, 3 }, new float[] { 1.5f, -2f }),
                new Trace("much too long", new byte[] { 4 }, new float[] { 0f, 7f }));
        TraceSet ts = new TraceSet(f.getPath());
        // header sets every value a file keeps, so comparing describe with HEADER shows they all
        // survive the round trip.
        assertEquals(HEADER, describe(ts));
        assertEquals("global", ts.getGlobalTitle());
        assertEquals(2, ts.getNumberOfTraces());
        assertEquals("first", ts.getTrace(0).title);
        assertArrayEquals(new byte[] { 1, 2, 3 }, ts.getTrace(0).data);
        assertArrayEquals(new float[] { 1.5f, -2f }, ts.getTrace(0).getSample(), 0f);
        // titles are cut to the title space, data padded to the data space
        assertEquals("much t", ts.getTrace(1).title);
        assertArrayEquals(new byte[] { 4, 0, 0 }, ts.getTrace(1).data);
        assertArrayEquals(new float[] { 0f, 7f }, ts.getTrace(1).getSample(), 0f);
    }

    @Test
    public void eachSampleCodingReadsBack() throws Exception {
        int[] codings = { 1, 2, 4, 20 };
        // Each coding gets values at or near the ends of the range it has to carry, so a value
        // that did not fit would come back changed.
        float[][] values = { { -128, 0, 127 }, { -32768, 1, 32767 }, { -2000000000f, -1, 2000000000f },
            { -1.5e-7f, 3.25f, Float.MAX_VALUE } };
        for (int i = 0; i < codings.length; i++) {
            // The empty header consumer leaves acquisition range, filter type and log scale unset,
            // which the last assertion checks.
            File f = write(tmp.newFile(i + ".tset"), codings[i], ts -> { }, new Trace(null, null, values[i]));
            TraceSet ts = new TraceSet(f.getPath());
            assertEquals(codings[i], ts.getSampleCoding());
            assertArrayEquals("coding " + codings[i], values[i], ts.getTrace(0).getSample(), 0f);
            assertFalse(ts.hasAcquisitionRange() || ts.hasFilterType() || ts.isLogScale());
        }
    }

    /**
     * The timeout turns a reader that stalls on these headers into a failure.
     */
    @Test(timeout = 10000)
    public void brokenOrTooLongHeaderGivesSignalException() throws Exception {
        byte[] unknownTags = new byte[80];
        byte[] tooManyTags = new byte[3 * 33];
        for (int i = 0; i < 40; i++) {
            unknownTags[2 * i] = 'a';
        }
        for (int i = 0; i < 33; i++) {
            tooManyTags[3 * i] = 'O';
            tooManyTags[3 * i + 1] = 1;
        }
        for (byte[] header : new byte[][] { unknownTags, tooManyTags }) {
            File f = File.createTempFile("broken", ".tset", tmp.getRoot());
            Files.write(f.toPath(), header);
            try {
                new TraceSet(f.getPath());
                fail("read a broken header");
            } catch (SignalException e) {
                // refused
            }
        }
    }

    @Test
    public void traceCutOffByTheFileEndGivesSignalException() throws Exception {
        File f = write(tmp.newFile("cut.tset"), ramp(100, 1), ramp(100, 2), ramp(100, 3));
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            // Cutting 10 bytes damages only the last trace, so traces 0 and 1 still read whole.
            raf.setLength(raf.length() - 10);
        }
        TraceSet ts = new TraceSet(f.getPath());
        assertArrayEquals(ramp(100, 2), ts.getTrace(1).getSample(), 0f);
        // Index 2 is cut short, 3 is past the trace count and -1 is negative, and each must throw.
        for (int missing : new int[] { 2, 3, -1 }) {
            try {
                ts.getTrace(missing);
                fail("read trace " + missing);
            } catch (SignalException e) {
                // refused
            }
        }
        // updateList does not throw on the cut trace; it leaves that slot null while the earlier
        // ones load.
        ts.updateList(0, 3);
        assertNotNull(ts.getFromList(1));
        assertNull(ts.getFromList(2));
    }

    @Test
    public void directAndBufferedStorageAgree() throws Exception {
        File direct = tmp.newFile("direct");
        File buffered = tmp.newFile("buffered");
        // Both storages start on empty files and get the same calls, so the returned text and the
        // files' bytes must match.
        String expected = exercise(new DirectTraceStorage(direct, ""));
        assertEquals(expected, exercise(new BufferedTraceStorage(buffered, "")));
        byte[] bytes = Files.readAllBytes(buffered.toPath());
        assertArrayEquals(Files.readAllBytes(direct.toPath()), bytes);
        assertEquals(100000, bytes.length);
        assertArrayEquals(new byte[] { -1, 2, 3 }, Arrays.copyOfRange(bytes, 10, 13));
        assertEquals((byte) (70000 * 7), bytes[70000]);
    }

    /** Writes across the buffer's window, overwrites, reads and skips; returns what was read. */
    private static String exercise(TraceStorage s) throws IOException {
        byte[] big = new byte[100000];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i * 7);
        }
        // Byte i holds i * 7 cut to a byte, so byte 70000 holds (byte) 490000, which the test
        // checks afterwards.
        s.write(big);
        s.seek(10);
        s.writeByte(-1);
        // Writes bytes 2 and 3 from offset 1 right after the -1 at 10, so bytes 10 to 12 become
        // -1, 2, 3.
        s.write(new byte[] { 1, 2, 3 }, 1, 2);
        byte[] read = new byte[20];
        s.seek(65530);
        s.read(read);
        s.seek(5);
        // Skipping 6 from 5 reaches 11, so readByte returns byte 11, which is 2, and getPosition
        // then gives 12.
        s.skip(6);
        String out = Arrays.toString(read) + s.readByte() + " " + s.getPosition() + " " + s.length();
        s.seek(99999);
        out += " " + s.readByte();
        // At 99999 only one byte is left, so the next read must throw EOFException, which the text
        // records.
        try {
            s.readByte();
            out += " read past the end";
        } catch (EOFException e) {
            out += " EOF";
        }
        s.close();
        return out;
    }

    @Test
    public void blocksCopyOneSetIntoAnother() throws Exception {
        File src = write(tmp.newFile("src.tset"), ramp(100000, 1), ramp(100000, -1), ramp(100000, 0.5f));
        TraceSet in = new TraceSet();
        TraceFileAccessor reader = new TraceFileAccessor(in, src);
        File dst = tmp.newFile("dst.tset");
        TraceSet out = new TraceSet();
        // The writer takes the reader's sample count and coding; title space, data space and trace
        // count are copied before any block is written.
        TraceFileAccessor writer = new TraceFileAccessor(out, dst, in.getNumberOfSamples(), in.getSampleCoding());
        out.setTitleSpace(in.getTitleSpace());
        out.setDataSpace(in.getDataSpace());
        out.setNumberOfTraces(in.getNumberOfTraces());
        int blocks = reader.getBlocks();
        // Three traces of 100000 float samples come out as 2 blocks here.
        assertEquals(2, blocks);
        for (int i = 0; i < blocks; i++) {
            writer.setBlock(reader.getBlock(i));
        }
        writer.close();

        TraceSet copy = new TraceSet(dst.getPath());
        assertEquals(3, copy.getNumberOfTraces());
        for (int i = 0; i < 3; i++) {
            assertEquals("t" + i, copy.getTrace(i).title);
            assertArrayEquals(reader.getTrace(i).data, copy.getTrace(i).data);
            assertArrayEquals(reader.getTrace(i).getSample(), copy.getTrace(i).getSample(), 0f);
        }
    }
}
