package com.dalrorix.signalanalysis;

import java.io.IOException;

/**
 * Reads and writes the traces of a trace set file.
 *
 * @see TraceSet
 */
public interface TraceIO {

    /**
     * Moves the file to a new name.
     * @param newName the new path of the file
     * @return true if the file was renamed
     */
    boolean rename(String newName);

    /**
     * Writes what is pending and closes the file.
     * @throws IOException if the file can't be written or closed
     */
    void close() throws IOException;

    /**
     * Writes what is pending, such as the number of traces in the header.
     * @throws IOException if the file can't be written
     */
    void flush() throws IOException;

    /**
     * @param traceNumber the index of the trace
     * @return the trace with all its samples
     * @throws SignalException if the trace is not in the file
     * @throws IOException if the file can't be read
     */
    Trace getTrace(int traceNumber) throws SignalException, IOException;

    /**
     * @param traceNumber the index of the trace
     * @param start the first sample to read
     * @param count the number of samples to read; 0 reads only the title and data
     * @return the trace with the samples read
     * @throws SignalException if the trace is not in the file
     * @throws IOException if the file can't be read
     */
    Trace getTrace(int traceNumber, int start, int count) throws SignalException, IOException;

    /**
     * Appends a trace to the file.
     * @param trace the trace to write
     * @return the index of the added trace
     * @throws SignalException if the trace doesn't fit the set
     * @throws IOException if the file can't be written
     */
    int addTrace(Trace trace) throws SignalException, IOException;

    /**
     * Moves to the start of the trace data.
     * @return the number of blocks of trace data
     */
    int getBlocks();

    /**
     * Reads the next block of trace data.
     * @param block the number of the block
     * @return the block, or null if it can't be read
     */
    byte[] getBlock(int block);

    /**
     * Appends a block of trace data, writing the header first if needed.
     * @param buf the block
     * @throws SignalException if the header can't be written
     * @throws IOException if the file can't be written
     */
    void setBlock(byte[] buf) throws SignalException, IOException;
}
