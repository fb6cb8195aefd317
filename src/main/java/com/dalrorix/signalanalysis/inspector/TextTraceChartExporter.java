/*
 * Writes a rectangle of samples as tab-separated text, one line per trace, and reports progress
 * after each trace. Checked read and write failures are rethrown as IllegalStateException, because
 * export declares none.
 */
package com.dalrorix.signalanalysis.inspector;

import com.dalrorix.signalanalysis.ProgressInterface;
import com.dalrorix.signalanalysis.SignalException;
import com.dalrorix.signalanalysis.Trace;
import com.dalrorix.signalanalysis.TraceSet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Exports to a text file: a line per trace, holding the range's samples separated by tabs.
 */
public class TextTraceChartExporter implements TraceChartExporter {

    private final File file;

    /**
     * @param file the text file to write
     */
    public TextTraceChartExporter(File file) {
        this.file = file;
    }

    /**
     * @throws IllegalStateException if the set can't be read or the file written
     */
    @Override
    public void export(ProgressInterface pi, TraceSet traceSet, int firstTrace, int traceCount, int start,
            int samples) {
        // PrintWriter(File) creates or truncates the file, and it fails with FileNotFoundException
        // if the file can't be opened.
        try (PrintWriter out = new PrintWriter(file)) {
            for (int t = 0; t < traceCount; t++) {
                Trace trace = traceSet.getTrace(firstTrace + t);
                StringBuilder line = new StringBuilder();
                for (int i = start; i < start + samples; i++) {
                    // Only samples after the first get a leading tab, so a line holds no trailing
                    // or leading tab.
                    line.append(i > start ? "\t" : "").append(trace.getSample(i));
                }
                out.println(line);
                // For example, four traces report 25, 50, 75 and 100; a count of zero skips the
                // loop and the division.
                pi.setProgress(100 * (t + 1) / traceCount);
            }
            // PrintWriter swallows its own write errors, so checkError is the only way to detect a
            // failed write.
            if (out.checkError()) {
                throw new IOException(file.getPath());
            }
        } catch (IOException | SignalException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
