/*
 * Call setData, then compute, then read the counts; compute needs the samples from setData and
 * replaces the counts on each call.
 */
package com.dalrorix.signalanalysis.inspector;

/**
 * Counts how many samples of a trace fall on each pixel of a plot, for a density plot of a
 * trace with many samples per pixel column.
 */
public class DensityPlotter {

    private float[] samples;
    private int start;
    private int count;
    private float yMin;
    private float yMax;
    private int[] densities = new int[0];
    private int maxDensity;

    /**
     * @param samples the samples
     * @param start the first sample to plot
     * @param count the number of samples to plot
     * @param yMin the value at the bottom of the plot
     * @param yMax the value at the top of the plot
     */
    public void setData(float[] samples, int start, int count, float yMin, float yMax) {
        // Keeps the caller's array itself, not a copy.
        this.samples = samples;
        this.start = start;
        this.count = count;
        this.yMin = yMin;
        this.yMax = yMax;
    }

    /**
     * Counts the hits per pixel; samples outside the trace or the value range are left out.
     * @param width the width of the plot
     * @param height the height of the plot
     */
    public void compute(int width, int height) {
        densities = new int[width * height];
        maxDensity = 0;
        for (int i = Math.max(start, 0); i < start + count && i < samples.length; i++) {
            // The long product avoids int overflow; e.g. count 1000 and width 200 put five samples
            // in each column, and sample start + 7 lands in column 1.
            int x = (int) ((long) (i - start) * width / count);
            // yMax maps to row 0 and yMin to row height - 1; e.g. yMin 0, yMax 10, height 11 and
            // sample 2.5 give 7.5, rounded to row 8.
            int y = Math.round((yMax - samples[i]) / (yMax - yMin) * (height - 1));
            if (y >= 0 && y < height) {
                int hits = ++densities[x + y * width];
                maxDensity = Math.max(maxDensity, hits);
            }
        }
    }

    /**
     * @return the hits per pixel, at index x + y * width, y = 0 at the top
     */
    public int[] getDensities() {
        return densities;
    }

    public int getMaxDensity() {
        return maxDensity;
    }
}
