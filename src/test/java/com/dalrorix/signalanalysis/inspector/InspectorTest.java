package com.dalrorix.signalanalysis.inspector;

import static com.dalrorix.signalanalysis.inspector.TraceFiles.*;
import static org.junit.Assert.*;

import com.dalrorix.signalanalysis.Trace;
import com.dalrorix.signalanalysis.TraceSet;

import java.awt.HeadlessException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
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

    private static final File HOME = new File(System.getProperty("inspector.home"));

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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
        Files.write(floats.toPath(), ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putFloat(1.5f)
                .putFloat(-2f).putFloat(3e6f).array());
        TraceFrame raw = openFile(floats);
        assertSame(frame.getDesktopPane(), raw.getDesktopPane());
        assertEquals(1, raw.getTraceSet().getNumberOfTraces());
        assertArrayEquals(new float[] { 1.5f, -2f, 3e6f }, raw.getTraceSet().getFromList(0).getSample(), 0f);

        File other = tmp.newFile("b.bin");
        Files.write(other.toPath(), new byte[] { 1, -1, 127, -128 });
        TraceSet bytes = openFile(other).getTraceSet();
        assertEquals(1, bytes.getNumberOfTraces());
        assertArrayEquals(new float[] { 1, -1, 127, -128 }, bytes.getFromList(0).getSample(), 0f);

        File broken = tmp.newFile("broken.tset");
        Files.write(broken.toPath(), new byte[80]);
        for (File f : new File[] { broken, new File(tmp.getRoot(), "missing.tset") }) {
            try {
                assertNull(openFile(f));
            } catch (HeadlessException e) {
                // the message box was to be shown
            }
        }
    }

    @Test
    public void recentFilesKeepOpenedAndSavedFilesFirst() throws Exception {
        RecentFiles recent = RecentFiles.getInstance();
        File a = write(tmp.newFile("a.tset"), ramp(10, 1));
        File b = write(tmp.newFile("b.tset"), ramp(10, 1));
        openFile(a);
        openFile(b);
        assertEquals(List.of(b.getPath(), a.getPath()), recent.getFiles().subList(0, 2));
        recent.processChoice(a.getPath(), TraceFrame.CHOICE_CLOSE);
        assertEquals(b.getPath(), recent.getFiles().get(0));

        String saved = new File(tmp.getRoot(), "saved.tset").getPath();
        recent.update(a.getPath(), saved);
        assertEquals(List.of(saved, b.getPath()), recent.getFiles().subList(0, 2));
        assertFalse(recent.getFiles().contains(a.getPath()));
        assertEquals(recent.getFiles(), Files.readAllLines(new File(HOME, "recent-files.txt").toPath()));
    }

    @Test
    public void settingsAreReadFromAndWrittenToTheHomesFile() throws Exception {
        Settings.getInstance();
        File file = new File(HOME, "settings.properties");
        byte[] kept = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        try {
            Files.write(file.toPath(), List.of("bufferedRandomAccess=false", "showTitle=false", "showNumber=false",
                    "minLogScale=-60"));
            Constructor<Settings> constructor = Settings.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            Settings settings = constructor.newInstance();
            assertFalse(settings.isBufferedRandomAccess() || settings.showTitle() || settings.showNumber());

            // a chart of these settings floors a log scale at the file's minimum
            TraceSet ts = new TraceSet(write(tmp.newFile("log.tset"), 20, s -> s.setLogScale(true),
                    new Trace(null, null, new float[] { 0, 100 })).getPath());
            ts.updateList(0, 1);
            TraceChartPanel chart = new TraceChartPanel(ts, settings, false, true);
            chart.setSize(400, 300);
            paint(chart);
            assertEquals(-60, ts.getYMin(), 0f);

            settings.setDiscardCloseTrace(true);
            Properties written = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                written.load(in);
            }
            assertEquals("true", written.getProperty("discardCloseTrace"));
            assertEquals("-60", written.getProperty("minLogScale"));
        } finally {
            if (kept != null) {
                Files.write(file.toPath(), kept);
            } else {
                file.delete();
            }
        }
    }
}
