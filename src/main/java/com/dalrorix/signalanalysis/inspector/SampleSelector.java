/*
 * Finds, over every trace of the set's list, the span of samples that stand far from their trace's
 * mean. It does three passes per trace: the mean, the largest deviation, and then the samples at
 * or above half of it. The span found is merged across traces into the public start and length
 * fields.
 */
package com.dalrorix.signalanalysis.inspector;

import com.dalrorix.signalanalysis.Trace;
import com.dalrorix.signalanalysis.TraceSet;

/**
 * Picks the interesting range of the shown traces: the shortest range holding every sample
 * whose distance from the mean of the searched range is at least half the largest distance.
 */
public class SampleSelector {

    /** The first sample of the range found. */
    public int start;

    /** The number of samples of the range found. */
    public int length;

    /**
     * Searches the traces of the set's list.
     * @param offset the first sample of the view
     * @param count the number of samples of the view
     * @param traceSet the set
     * @param wholeTrace whether the whole trace is searched instead of the view
     * @return false when there is nothing to search
     */
    public boolean findSelection(int offset, int count, TraceSet traceSet, boolean wholeTrace) {
        int from = wholeTrace ? 0 : offset;
        int to = wholeTrace ? traceSet.getNumberOfSamples() : offset + count;
        int first = Integer.MAX_VALUE;
        int last = -1;
        Trace trace;
        // An empty range (to <= from) skips the loop, so the division below never sees zero; the
        // loop ends at the first null that getFromList returns.
        for (int t = 0; to > from && (trace = traceSet.getFromList(t)) != null; t++) {
            double mean = 0;
            for (int i = from; i < to; i++) {
                mean += trace.getSample(i);
            }
            mean /= to - from;
            double largest = 0;
            for (int i = from; i < to; i++) {
                largest = Math.max(largest, Math.abs(trace.getSample(i) - mean));
            }
            for (int i = from; i < to; i++) {
                // On a flat trace the largest deviation is 0, so every sample qualifies. Example:
                // for mean 0 and largest 8, samples with |value| >= 4 count.
                if (Math.abs(trace.getSample(i) - mean) >= largest / 2) {
                    first = Math.min(first, i);
                    last = Math.max(last, i);
                }
            }
        }
        // Without a hit, start and length keep their earlier values.
        if (last < 0) {
            return false;
        }
        start = first;
        // The range is inclusive at both ends, so first 10 and last 19 give length 10.
        length = last - first + 1;
        return true;
    }
}
