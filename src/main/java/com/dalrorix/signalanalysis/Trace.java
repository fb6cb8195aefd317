/*
 * Holds one trace's title, data bytes and samples, and reads samples through a view shift so a
 * trace can move left or right without copying its array. getSample(int) is the one path for
 * shifted reads, and getSampleRange builds on it, so samples outside the array count as 0 there
 * too.
 */
package com.dalrorix.signalanalysis;

/**
 * One measured trace: a title, some data bytes and a row of samples.
 * <p>
 * The view of a trace may be shifted: view index i shows the stored sample i + shifted.
 */
public class Trace {

    /** The title of the trace, or null. */
    public String title;

    /** The data bytes of the trace, or null. */
    public byte[] data;

    /** The trace set the trace was read from. */
    public TraceSet ts;

    /** How far the content is moved to the left in the view. */
    public int shifted = 0;

    private float[] sample;

    private float xScale;

    /**
     * @param title the title, or null
     * @param data the data bytes, or null
     * @param sample the samples
     */
    public Trace(String title, byte[] data, float[] sample) {
        // The three-argument form gives every sample a length of 1.
        this(title, data, sample, 1.0f);
    }

    /**
     * @param title the title, or null
     * @param data the data bytes, or null
     * @param sample the samples
     * @param xScale the length of one sample
     */
    public Trace(String title, byte[] data, float[] sample, float xScale) {
        this.title = title;
        this.data = data;
        this.sample = sample;
        this.xScale = xScale;
    }

    /**
     * @return the stored samples
     */
    public float[] getSample() {
        return sample;
    }

    /**
     * @param index the view index of the sample
     * @return the sample shown at the index, the shift applied; 0 outside the samples
     */
    public float getSample(int index) {
        // Example: with shifted 3, view index 0 reads stored sample 3 and view index -3 reads
        // sample 0; a null array, or any index past either end, gives 0 instead of an exception.
        int i = index + shifted;
        return (sample == null || i < 0 || i >= sample.length) ? 0f : sample[i];
    }

    /**
     * Finds the range of the samples shown from begin to end (exclusive).
     * @param minmax receives the maximum in the first position and the minimum in the second
     * @param begin the first view index
     * @param end the view index after the last
     * @param raw kept for the callers: the stored samples are always used as they are
     */
    public void getSampleRange(float[] minmax, int begin, int end, boolean raw) {
        // Both ends start from the sample at begin, so when end is begin + 1 or less the range is
        // that single value; the else keeps a value that has just raised the maximum from also
        // being tested as a minimum.
        float max = getSample(begin);
        float min = max;
        for (int i = begin + 1; i < end; i++) {
            float v = getSample(i);
            if (v > max) {
                max = v;
            } else if (v < min) {
                min = v;
            }
        }
        minmax[0] = max;
        minmax[1] = min;
    }

    /**
     * @return the data bytes as hex, or null without data
     */
    public String getDataString() {
        if (data == null || data.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // A negative byte is formatted as its unsigned value, so data {0x0A, (byte) 0xFF}
            // becomes "0A FF " before the trim drops the trailing space.
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    public int getNumberOfSamples() {
        // A null sample array counts as no samples.
        return sample == null ? 0 : sample.length;
    }

    public void setSample(float[] sample) {
        this.sample = sample;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getShifted() {
        return shifted;
    }

    public void setShifted(int shifted) {
        this.shifted = shifted;
    }
}
