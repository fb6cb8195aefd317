/*
 * Passes each call straight to one RandomAccessFile with no buffer, so position and length are the
 * file's own and each read or write reaches the file at once.
 */
package com.dalrorix.signalanalysis.inspector;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads and writes a trace set file directly through a RandomAccessFile.
 */
public class DirectTraceStorage implements TraceStorage {

    private final RandomAccessFile file;

    /**
     * @param file the file to open
     * @param mode the access mode, see {@link TraceStorage#accessMode(File, String)}
     * @throws IOException if the file can't be opened
     */
    public DirectTraceStorage(File file, String mode) throws IOException {
        this.file = new RandomAccessFile(file, TraceStorage.accessMode(file, mode));
    }

    @Override
    public long length() throws IOException {
        return file.length();
    }

    @Override
    public long getPosition() throws IOException {
        return file.getFilePointer();
    }

    @Override
    public void seek(long position) throws IOException {
        file.seek(position);
    }

    @Override
    public void skip(long count) throws IOException {
        // Skipping moves the file pointer by seeking; a skip past the end is allowed, and the file
        // grows only when a later write lands there.
        file.seek(file.getFilePointer() + count);
    }

    @Override
    public byte readByte() throws IOException {
        return file.readByte();
    }

    @Override
    public void read(byte[] buffer) throws IOException {
        // readFully either fills the whole range or throws EOFException, so callers never get a
        // partial read.
        file.readFully(buffer);
    }

    @Override
    public void read(byte[] buffer, int offset, int length) throws IOException {
        file.readFully(buffer, offset, length);
    }

    @Override
    public void writeByte(int value) throws IOException {
        // RandomAccessFile.write(int) keeps only the low eight bits of the value.
        file.write(value);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        file.write(buffer);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        file.write(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
