/*
 * Opens files the way the program starts, through the shared Inspector instance on the event
 * thread, and checks the TraceFrame it returns. It also checks the RecentFiles list and the file
 * it writes, and the Settings read from the settings file. Both files sit in the directory named
 * by the inspector.home system property. The settings test replaces the Settings singleton by
 * reflection and restores both the object and the file afterwards, because the other tests share
 * them.
 */
package com.dalrorix.signalanalysis.inspector;

import static com.dalrorix.signalanalysis.inspector.TraceFiles.*;
import static org.junit.Assert.*;

import com.dalrorix.signalanalysis.TraceSet;

import java.awt.HeadlessException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Opening files as the start does, the recent files and the settings file.
 */
public class InspectorTest {

    /**
     * new File throws NullPointerException for a null path, so the test run must define
     * inspector.home.
     */
    private static final File HOME = new File(System.getProperty("inspector.home"));

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Unlike TraceFiles.open, this neither sizes, activates nor paints the frame, and it passes on
     * whatever openFile returns, including null for a file that fails.
     */
    private static TraceFrame openFile(File file) {
        return onEdt(() -> Inspector.getInstance().openFile(file.getPath()));
    }

    @Test
    public void eachKindOfFileOpensInAFrameOfTheDesktopAndABrokenOneGivesAMessage() throws Exception {
        TraceFrame frame = openFile(write(tmp.newFile("s.tset"), ramp(5, 1), ramp(5, 2)));
        assertEquals("s.tset", frame.getTitle());
        assertTrue(frame.isVisible());
        assertEquals(2, frame.getTraceSet().getNumberOfTraces());
        assertArrayEquals(ramp(5, 1), frame.getTraceSet().getFromList(0).getSample(), 0f);

        File floats = tmp.newFile("r.f32");
        // Twelve bytes holding three little-endian floats, in a file whose extension is not tset,
        // open as a single trace of those three samples.
        Files.write(floats.toPath(), ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putFloat(1.5f)
                .putFloat(-2f).putFloat(3e6f).array());
        TraceFrame raw = openFile(floats);
        assertSame(frame.getDesktopPane(), raw.getDesktopPane());
        assertEquals(1, raw.getTraceSet().getNumberOfTraces());
        assertArrayEquals(new float[] { 1.5f, -2f, 3e6f }, raw.getTraceSet().getFromList(0).getSample(), 0f);

        File other = tmp.newFile("b.bin");
        // Four bytes of another extension open as one trace of signed bytes, so -1 and -128 keep
        // their sign.
        Files.write(other.toPath(), new byte[] { 1, -1, 127, -128 });
        TraceSet bytes = openFile(other).getTraceSet();
        assertEquals(1, bytes.getNumberOfTraces());
        assertArrayEquals(new float[] { 1, -1, 127, -128 }, bytes.getFromList(0).getSample(), 0f);

        File broken = tmp.newFile("broken.tset");
        // Eighty zero bytes make a header the reader refuses.
        Files.write(broken.toPath(), new byte[80]);
        // a header of 2 traces of 1000 floats, and only 100 bytes of data
        File cut = write(tmp.newFile("cut.tset"), ramp(1000, 1), ramp(1000, 2));
        try (RandomAccessFile f = new RandomAccessFile(cut, "rw")) {
            // From TraceFiles.write each trace takes 4 title bytes, 2 data bytes and 1000 floats
            // of 4 bytes, 4006 in all, so removing both traces and adding 100 back leaves the
            // header plus 100 bytes.
            f.setLength(f.length() - 2 * (4 + 2 + 4000) + 100);
        }
        // A null result or a HeadlessException from the message box both count as refusal, and a
        // returned frame fails the assertion.
        for (File f : new File[] { broken, cut, new File(tmp.getRoot(), "missing.tset") }) {
            try {
                assertNull(openFile(f));
            } catch (HeadlessException e) {
                // the message box was to be shown
            }
        }
    }

    @Test
    public void recentFilesKeepOpenedAndSavedFilesFirst() throws Exception {
        // RecentFiles is a singleton shared with other tests, so only the first two entries are
        // compared.
        RecentFiles recent = RecentFiles.getInstance();
        File a = write(tmp.newFile("a.tset"), ramp(10, 1));
        File b = write(tmp.newFile("b.tset"), ramp(10, 1));
        openFile(a);
        openFile(b);
        assertEquals(List.of(b.getPath(), a.getPath()), recent.getFiles().subList(0, 2));
        // After the close choice for a, b is first again.
        recent.processChoice(a.getPath(), TraceFrame.CHOICE_CLOSE);
        assertEquals(b.getPath(), recent.getFiles().get(0));

        String saved = new File(tmp.getRoot(), "saved.tset").getPath();
        // update replaces a with the saved path and puts that path in front of b.
        recent.update(a.getPath(), saved);
        assertEquals(List.of(saved, b.getPath()), recent.getFiles().subList(0, 2));
        assertFalse(recent.getFiles().contains(a.getPath()));
        // The list is kept as one path per line in recent-files.txt in HOME, in the same order.
        assertEquals(recent.getFiles(), Files.readAllLines(new File(HOME, "recent-files.txt").toPath()));
    }

    /** The pixels of a frame's chart, opened on the file, where a single trace's title stands. */
    private static int titlePixels(File file) {
        TraceChartPanel p = open(file).getTracePanel();
        BufferedImage image = paint(p);
        int n = 0;
        // Every non-white pixel counts, from LEFT_MARGIN + width/2 - 30 to width/2 + 55 across and
        // rows 5 to 16 down; the alpha byte is masked off.
        for (int x = TraceChartPanel.LEFT_MARGIN + p.getWidth() / 2 - 30; x < p.getWidth() / 2 + 55; x++) {
            for (int y = 5; y < 17; y++) {
                n += (image.getRGB(x, y) & 0xffffff) != 0xffffff ? 1 : 0;
            }
        }
        return n;
    }

    private static Object storage(File file) throws Exception {
        // Reads the private storage field of a new accessor on the file, to see which TraceStorage
        // the current settings chose.
        Field storage = TraceFileAccessor.class.getDeclaredField("storage");
        storage.setAccessible(true);
        return storage.get(new TraceFileAccessor(new TraceSet(), file));
    }

    @Test
    public void settingsFileChoosesDirectAccessHidesTitlesAndKeepsWhatIsSet() throws Exception {
        // The singleton lives in the static field instance, and setting it to null makes the next
        // getInstance read the file written just before.
        Field instance = Settings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Settings kept = Settings.getInstance();
        File file = new File(HOME, "settings.properties");
        // The old bytes are kept, or null if there was no file, so the finally block can restore
        // the file or delete it.
        byte[] keptFile = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        File f = write(tmp.newFile("s.tset"), ramp(10, 1));
        // Under the settings in force before the change, the storage is buffered and the title is
        // drawn.
        assertTrue(storage(f) instanceof BufferedTraceStorage);
        assertTrue(titlePixels(f) > 0);
        try {
            Files.write(file.toPath(), List.of("bufferedRandomAccess=false", "showTitle=false"));
            instance.set(null, null);
            assertTrue(storage(f) instanceof DirectTraceStorage);
            assertEquals(0, titlePixels(f));

            // Setting one value writes the whole file, and the values loaded from it, such as
            // showTitle, stay in it.
            Settings.getInstance().setDiscardCloseTrace(true);
            Properties written = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                written.load(in);
            }
            assertEquals("true", written.getProperty("discardCloseTrace"));
            assertEquals("false", written.getProperty("showTitle"));
        } finally {
            // Both the object and the file are put back so the tests that follow see the earlier
            // settings.
            instance.set(null, kept);
            if (keptFile != null) {
                Files.write(file.toPath(), keptFile);
            } else {
                file.delete();
            }
        }
    }
}
