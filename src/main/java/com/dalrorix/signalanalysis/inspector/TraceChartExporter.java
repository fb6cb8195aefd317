package com.dalrorix.signalanalysis.inspector;

import com.dalrorix.signalanalysis.ProgressInterface;
import com.dalrorix.signalanalysis.TraceSet;

/**
 * Writes a range of traces and samples of a trace set somewhere else.
 *
 * @see TraceChartPanel#exportTo(ProgressInterface, TraceChartExporter)
 */
public interface TraceChartExporter {

    /**
     * @param pi told of the progress
     * @param traceSet the set
     * @param firstTrace the index of the first trace
     * @param traceCount the number of traces
     * @param start the first sample
     * @param samples the number of samples
     */
    void export(ProgressInterface pi, TraceSet traceSet, int firstTrace, int traceCount, int start, int samples);
}
