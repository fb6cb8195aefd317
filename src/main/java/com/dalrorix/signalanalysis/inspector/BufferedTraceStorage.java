/*
 * Gives random access to a file through one 64 KiB window: reads and writes copy between the
 * caller's arrays and the window, and the window moves, after writing back what it holds, only
 * when an access falls outside it. seek and skip just set a position in memory, and length counts
 * bytes written to the window before they reach the file. close writes the window back, so bytes
 * written since the last move are lost if it is never called.
 */
package com.dalrorix.signalanalysis.inspector;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads and writes a trace set file through a RandomAccessFile and a buffer that holds one
 * window of the file; written bytes go to the file when the window moves or the file closes.
 */
public class BufferedTraceStorage implements TraceStorage {

    private static final int BUFFER_SIZE = 65536;

    private final RandomAccessFile file;
    private final byte[] buffer = new byte[BUFFER_SIZE];
    /** The file position of the first byte of the buffer. */
    private long bufferStart = 0;
    /** The number of valid bytes in the buffer. */
    private int bufferLength = 0;
    /** The buffer holds bytes not yet written to the file. */
    private boolean bufferDirty = false;
    private long position = 0;
    /**
     * Starts at the file's size and grows with writes past the end, ahead of the file itself.
     */
    private long length;

    /**
     * @param file the file to open
     * @param mode the access mode, see {@link TraceStorage#accessMode(File, String)}
     * @throws IOException if the file can't be opened
     */
    public BufferedTraceStorage(File file, String mode) throws IOException {
        this.file = new RandomAccessFile(file, TraceStorage.accessMode(file, mode));
        length = this.file.length();
    }

    /**
     * Moves the buffer's window to start at the position, after writing what it holds.
     */
    private void moveBuffer() throws IOException {
        flushBuffer();
        bufferStart = position;
        // Loads at most a full window, fewer near the end and none at or past the end; e.g. length
        // 100000 and position 65536 load 34464 bytes.
        bufferLength = (int) Math.min(BUFFER_SIZE, Math.max(0, length - position));
        file.seek(position);
        file.readFully(buffer, 0, bufferLength);
    }

    private void flushBuffer() throws IOException {
        if (bufferDirty) {
            file.seek(bufferStart);
            // The whole valid range is written back, not only the changed bytes.
            file.write(buffer, 0, bufferLength);
            bufferDirty = false;
        }
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public void seek(long position) {
        this.position = position;
    }

    @Override
    public void skip(long count) {
        position += count;
    }

    @Override
    public byte readByte() throws IOException {
        byte[] b = new byte[1];
        read(b, 0, 1);
        return b[0];
    }

    @Override
    public void read(byte[] b) throws IOException {
        read(b, 0, b.length);
    }

    @Override
    public void read(byte[] b, int offset, int count) throws IOException {
        // The check covers the whole request up front, so a read past the end throws before any
        // byte is copied.
        if (position < 0 || position + count > length) {
            throw new EOFException();
        }
        while (count > 0) {
            if (position < bufferStart || position >= bufferStart + bufferLength) {
                moveBuffer();
            }
            // Copies what the window holds from the position on, then loops and moves the window
            // for the rest.
            int n = (int) Math.min(count, bufferStart + bufferLength - position);
            System.arraycopy(buffer, (int) (position - bufferStart), b, offset, n);
            position += n;
            offset += n;
            count -= n;
        }
    }

    @Override
    public void writeByte(int value) throws IOException {
        write(new byte[] { (byte) value }, 0, 1);
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int offset, int count) throws IOException {
        while (count > 0) {
            // the buffer takes bytes within its window that leave no gap after its valid bytes
            if (position < bufferStart || position > bufferStart + bufferLength
                    || position >= bufferStart + BUFFER_SIZE) {
                // A write exactly at bufferStart + bufferLength appends to the window, while one
                // further on, or past the window's 65536 bytes, moves the window to start at the
                // position.
                moveBuffer();
            }
            int at = (int) (position - bufferStart);
            int n = Math.min(count, BUFFER_SIZE - at);
            System.arraycopy(b, offset, buffer, at, n);
            // Overwriting inside the valid bytes leaves their count unchanged; writing past them
            // extends it.
            bufferLength = Math.max(bufferLength, at + n);
            bufferDirty = true;
            position += n;
            offset += n;
            count -= n;
            length = Math.max(length, position);
        }
    }

    @Override
    public void close() throws IOException {
        flushBuffer();
        file.close();
    }
}
