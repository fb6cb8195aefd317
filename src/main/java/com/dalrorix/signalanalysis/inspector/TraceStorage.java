/*
 * Gives byte-level random access to a trace set file around a current position that reads, writes
 * and skip advance. The static accessMode picks the RandomAccessFile mode that an implementation
 * opens the file with.
 */
package com.dalrorix.signalanalysis.inspector;

import java.io.File;
import java.io.IOException;

/**
 * Random access to the bytes of a trace set file.
 *
 * @see TraceFileAccessor
 */
public interface TraceStorage {

    /**
     * Chooses how a file is opened: for reading and writing, or for reading only where the
     * file can't be written.
     * @param file the file to open
     * @param mode the mode asked for; a blank one lets the file decide
     * @return the mode for a RandomAccessFile
     */
    static String accessMode(File file, String mode) {
        // A non-empty mode is passed through unchanged; mode must not be null.
        if (!mode.isEmpty()) {
            return mode;
        }
        // An existing file that can't be written opens as "r". A missing file gets "rw" so that it
        // can be created, and so does a writable one.
        return (file.exists() && !file.canWrite()) ? "r" : "rw";
    }

    long length() throws IOException;

    long getPosition() throws IOException;

    void seek(long position) throws IOException;

    /**
     * Moves the position forward.
     * @param count the number of bytes to move
     */
    void skip(long count) throws IOException;

    /**
     * @return the byte at the position
     * @throws java.io.EOFException at the end of the file
     */
    byte readByte() throws IOException;

    /**
     * Fills the buffer from the position.
     * @throws java.io.EOFException if the file ends first
     */
    void read(byte[] buffer) throws IOException;

    /**
     * Reads length bytes into the buffer from the position.
     * @throws java.io.EOFException if the file ends first
     */
    void read(byte[] buffer, int offset, int length) throws IOException;

    /**
     * Writes the low eight bits of the value at the position.
     */
    void writeByte(int value) throws IOException;

    void write(byte[] buffer) throws IOException;

    void write(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;
}
