/*
 * Reads and writes trace set files through a TraceStorage, moving every header value into or out
 * of the shared TraceSet. The reading constructor picks the layout from the file-name ending. A
 * structured file has its tag-length-value header parsed field by field until the '_' data marker
 * fixes where trace data starts, while raw float files and all other files become one trace
 * spanning the whole file. The writing constructor emits the trace-count, sample-count and coding
 * fields; the first addTrace or setBlock then writes the rest of the header and the marker,
 * records dataStart and computes the layout, and flush or close rewrites the trace count at the
 * start of the file. computeLayout derives bytesPerSample, sampleBytes, traceStride and dataSize
 * from the TraceSet, and getTrace, addTrace and the block methods all locate data with them.
 */
package com.dalrorix.signalanalysis.inspector;

import com.dalrorix.signalanalysis.SignalException;
import com.dalrorix.signalanalysis.Trace;
import com.dalrorix.signalanalysis.TraceIO;
import com.dalrorix.signalanalysis.TraceSet;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * These are the old set of functions to read and write a trace set file.
 *
 * @see Trace
 * @see TraceSet
 */
public class TraceFileAccessor implements TraceIO {

    /** Block size used when reading and writing trace data. */
    private static final int BLOCK_SIZE = 1048576;
    /**
     * The header loop throws once more than 30 unknown fields have been skipped, that is on the
     * 31st.
     */
    private static final int MAX_UNKNOWN_FIELD_COUNT = 30;
    /**
     * The header loop throws once more than 32 fields have been read in total, so a 33rd field
     * ends the read.
     */
    private static final int MAX_TAG_COUNT = 32;

    /** The file-name ending of a structured trace set file, the kind that a save writes. */
    public static final String STRUCTURED_ENDING = ".tset";
    /** The file-name ending of a raw file of four-byte float samples. */
    public static final String RAW_FLOAT_ENDING = ".f32";

    /**
     * Receives every header value read from the file and supplies the values written; getTrace and
     * addTrace read the layout settings back from it.
     */
    private TraceSet ts;
    private File file;
    /**
     * Replaced when rename reopens a file and set to null by close.
     */
    private TraceStorage storage;

    /**
     * File offset of the first trace; for raw float and byte files it stays 0, so the whole file
     * is sample data.
     */
    private long dataStart = 0;
    private long fileLength;
    /**
     * Running sum of the header field sizes, kept apart from the storage position and used only to
     * decide when the header loop ends.
     */
    private long headerPosition = 0;
    /**
     * Set once writeHeader has written the header, meaning the trace-count field at offset 0 is
     * out of date; flush rewrites that field and clears the flag, and addTrace and setBlock write
     * the header whenever it is false.
     */
    private boolean dirty = false;
    /**
     * These four layout values are assigned only in computeLayout, so they no longer match if the
     * sample count, coding, data space, title space or trace count change afterwards without
     * another call.
     */
    private int bytesPerSample = 0;
    private int sampleBytes = 0;
    private long traceStride = 0;
    private long dataSize = 0;
    /**
     * Allocated by writeField for the 'D' and 'E' fields and reused by addTrace for every trace's
     * data and title; writeHeader writes those fields only when the spaces are nonzero.
     */
    private byte[] dataSpaceBuffer;
    private byte[] titleSpaceBuffer;

    // number of unknown header fields that were skipped
    private int unknownFieldCount = 0;
    // number of header fields read
    private int tagCount = 0;

    private static Log logger = LogFactory.getLog(TraceFileAccessor.class);

    /**
     * The sample write buffer sits behind a soft reference, so the collector may reclaim it under
     * memory pressure and addTrace then allocates a new one.
     */
    private Reference<byte[]> bufferRef = new SoftReference<>(null);

    /**
     * Text for log lines and exception messages, looked up by index throughout the class.
     */
    private static final String[] MESSAGES;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
        };
        // Each entry is decoded once when the class loads and keeps the same index in MESSAGES as
        // in the source array.
        MESSAGES = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            MESSAGES[index] = decode(encoded[index]);
        }
    }

    /**
     * Decodes a message by XOR-ing each character with a repeating five-value key.
     */
    private static String decode(String encoded) {
        // Works on a new character array from toCharArray; because XOR with the same key is its
        // own inverse, applying decode twice restores the input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles through five values by position, so characters at index 0, 5 and 10
            // use the first key and index 7 uses the third (7 % 5 = 2).
            switch (index % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning returns the canonical String instance, so equal decoded messages share one
        // object.
        return new String(chars).intern();
    }

    /**
     * Creates a new instance of TraceFileAccessor
     * @param ts  The TraceSet to use.
     * @param file Data or trace file.
     * @throws java.io.IOException
     * @throws com.dalrorix.signalanalysis.SignalException
     */
    public TraceFileAccessor(TraceSet ts, File file) throws IOException, SignalException {
        this.ts = ts;
        this.file = file;

        // Opened with the reading mode; the writing constructor passes a different mode for the
        // new file.
        storage = openStorage(file, "");

        // Taken once here; the header loop and the '_' size check compare against this value, not
        // the live length.
        fileLength = storage.length();

        if (TraceSet.debug) {
            System.err.println(MESSAGES[8] + file.getName() + MESSAGES[9] + fileLength);
        }

        // The ending decides the format: a raw float file is read as one trace of four-byte
        // floats, e.g. a 4000-byte file gives 1000 samples, and integer division drops any
        // trailing bytes.
        if (file.getName().endsWith(RAW_FLOAT_ENDING)) {
            // raw file of four-byte float samples.
            ts.setNumberOfSamples((int) (fileLength / 4));
            ts.setNumberOfTraces(1);
            // Coding 20 marks four-byte floats; computeLayout turns it into four bytes per sample
            // (20 & 15 = 4).
            ts.setSampleCoding(20);
            // The layout must be computed here because no '_' field will trigger it for an
            // unstructured file.
            computeLayout();
        } else if (file.getName().endsWith(STRUCTURED_ENDING)) {
            // structured file with a tagged header
            ts.setStructured(true);
            try {
                // dataSize is 0 until the '_' field calls computeLayout, so the bound is the whole
                // file until then; afterwards fileLength - dataSize is where trace data begins,
                // and the loop normally ends once headerPosition reaches it.
                while (headerPosition < (fileLength - dataSize)) {

                    if (TraceSet.debug) {
                        System.err.println(MESSAGES[13] + headerPosition);
                    }

                    // Each field is a tag byte followed by a length byte.
                    byte tag = storage.readByte();
                    int value = storage.readByte();

                    int longCount = 0;

                    // A length byte with the high bit set holds in its low seven bits the count of
                    // little-endian length bytes that follow; e.g. 0x82, 0x2C, 0x01 gives
                    // longCount 2 and length 0x2C + (0x01 << 8) = 300.
                    if ((value & 0x80) != 0) {
                        // get a bigger num (read little endian bytes)
                        longCount = value & 127;
                        value = 0;

                        for (int i = 0; i < longCount; i++) {
                            value += (storage.readByte() & 255) << (i * 8);
                        }
                    }
                    if (TraceSet.debug) {
                        System.err.println(MESSAGES[11] + (TraceSet.tagToString(tag)));
                    }

                    // readField consumes the field's content, or seeks past the trace data for
                    // '_', and catches its own exceptions, marking the set corrupt instead of
                    // throwing.
                    readField(tag, value);
                    tagCount++;
                    // Advances by tag byte, length byte, extra length bytes and content: for the
                    // 300-byte example, 2 + 2 + 300 = 304.
                    headerPosition += (2 + longCount)+value;

                    // These checks bound how many fields a malformed file can make the loop read.
                    if (unknownFieldCount > MAX_UNKNOWN_FIELD_COUNT) {
                        throw new SignalException(MESSAGES[12]);
                    }
                    if (tagCount > MAX_TAG_COUNT) {
                        throw new SignalException(MESSAGES[4]);
                    }
                }
            } catch (IOException | SignalException e) {
                // The storage is closed before rethrowing, since the caller never receives this
                // object to close it.
                storage.close();
                throw e;
            }
        } else {
            // any other file is read as a single trace of bytes
            ts.setNumberOfSamples((int) fileLength);
            // Any other ending is read as one trace with one byte per sample, the sample count
            // being the file length.
            ts.setNumberOfTraces(1);
            // Coding 1 makes getTrace read single bytes, signed or unsigned as the TraceSet says.
            ts.setSampleCoding(1);
            computeLayout();
        }
        if (TraceSet.debug) {
            System.err.println(MESSAGES[6] + ts.getNumberOfTraces() + MESSAGES[10] + ts.getNumberOfSamples() + MESSAGES[7] + dataStart + MESSAGES[5] + ts.getXScale());
        }
    }

    /**
     * Create a new empty TraceFile that can be used to write traces.
     * @param ts TraceSet that will contain the new traces.
     * @param file File to write the traces to.
     * @param numberOfSamples the number of samples in the traces.
     * @param sampleSize the sample coding; values above 16 are written as float coding.
     * @throws java.io.IOException can happen during read, write or open.
     */
    public TraceFileAccessor(TraceSet ts, File file, int numberOfSamples, int sampleSize) throws IOException {
        this.ts = ts;
        this.file = file;
        // The new file is opened with a different mode from the reading constructor so it can be
        // written.
        storage = openStorage(file, MESSAGES[31]);

        storage.skip(0L);
        // The trace-count field goes first, at offset 0, with a fixed four-byte content, so flush
        // can later overwrite exactly these six bytes with the real count; it starts at 0.
        writeField((byte) 'A', 0, 4);

        ts.setNumberOfSamples(numberOfSamples);
        writeField((byte) 'B', ts.getNumberOfSamples(), 4);

        // Codings above 16 are stored as 20, the four-byte float coding; e.g. 32 becomes 20, while
        // 1, 2 and 4 stay as given.
        if (sampleSize > 16) {
            sampleSize = 20;
        }

        ts.setSampleCoding(sampleSize);
        // The coding is a one-byte field; nothing more of the header is written until the first
        // addTrace or setBlock.
        writeField((byte)'C', ts.getSampleCoding(), 1);
    }

    /**
     * @see TraceIO#rename(String)
     */
    @Override
    public boolean rename(String newName) {
        // The storage is closed first and reopened on whichever name applies afterwards: the new
        // one when renameTo succeeds, the old one otherwise.
        try {
            File oldFile = file;
            storage.close();
            File newFile = new File(newName);
            // File.renameTo reports failure by returning false rather than throwing, which falls
            // through to reopening the old file.
            if (oldFile.renameTo(newFile)) {
                storage = openStorage(newFile, "");
                file = newFile;
                return true;
            }
        } catch (Exception e) {
            logger.info(MESSAGES[21], e);
            System.out.println(MESSAGES[20] + e.getMessage());
        }
        // Reached on a false renameTo or on any exception, including one from opening the renamed
        // file; if this reopen also fails the error is only logged.
        try {
            storage = openStorage(file, "");
        } catch (Exception e) {
            logger.info(MESSAGES[19], e);
            System.err.println(MESSAGES[22] + e.getMessage());
        }
        return false;
    }

    /**
     * Open the storage, using buffering if that is set in the settings.
     * @param file the file to open
     * @param mode the access mode
     * @return the opened storage
     * @throws java.io.IOException
     */
    private TraceStorage openStorage(File file, String mode) throws IOException {
        // The Settings flag picks a buffered or a direct storage; both get the same file and mode.
        if ( Settings.getInstance().isBufferedRandomAccess() ) {
            return new BufferedTraceStorage(file,mode);
        } else {
            return new DirectTraceStorage(file,mode);
        }
    }

    /**
     * Close this TraceIO.
     */
    @Override
    public void close() throws IOException {
        // Flushing first writes the final trace count into the header before the storage is
        // closed; afterwards storage is null.
        flush();
        if (storage != null) {
            storage.close();
        }
        storage = null;
    }

    /**
     * @see TraceIO#flush()
     */
    @Override
    public void flush() throws IOException {
        // Nothing to rewrite until a header has been written.
        if (!dirty) {
            return;
        }

        if (storage != null) {
            // Update the number of traces at the start of the header.
            long current = storage.getPosition();

            // Seeks to offset 0, where the writing constructor put the trace-count field, and
            // rewrites it in the same four-byte form so no other bytes move.
            storage.seek(0L);
            writeField((byte) 'A', ts.getNumberOfTraces(), 4);

            // Restores the previous position so the next addTrace appends after the last trace.
            storage.seek(current);

            dirty = false;
            if (TraceSet.debug) {
                System.err.println(MESSAGES[32] + current);
            }
        }
    }

    /**
     * Returns the trace with all its samples.
     * @see TraceIO#getTrace(int)
     */
    @Override
    public Trace getTrace(int traceNumber) throws SignalException, IOException {
        // Reads from sample 0 for the set's full sample count.
        return getTrace(traceNumber, 0, ts.getNumberOfSamples());
    }

    /**
     * Here samplesToRead is the number of samples to read. If more samples are requested than
     * available, only the available samples are read.
     * If the samplesToRead value is 0, only the title and data for the given trace number are loaded.
     *
     * @return Trace at traceNumber.
     * @throws com.dalrorix.signalanalysis.SignalException if the trace is not available or the sample coding is unknown.
     * @throws java.io.IOException
     */
    @Override
    public Trace getTrace(int traceNumber, int start, int samplesToRead) throws SignalException, IOException {

        if (TraceSet.debug) {
            System.err.println(ts.getName() + MESSAGES[38] + traceNumber);
        }

        // The trace's scale is the reciprocal of the stored x scale, e.g. 0.5 gives 2.0, and a
        // stored 0 gives 1 to avoid dividing by zero.
        float xScale = ts.getXScale() == 0.0f ? 1.0f : (1.0f / ts.getXScale());

        // All checks run before any read: offsets, trace index and layout values must be
        // nonnegative and the index below the trace count.
        if (dataStart < 0) {
            throw new SignalException(MESSAGES[37]);
        }

        if (start < 0) {
            throw new SignalException(MESSAGES[40]);
        }
        if ((traceNumber < 0) || (traceNumber >= ts.getNumberOfTraces())) {
            throw new SignalException(MESSAGES[39]);
        }
        if ((ts.getTitleSpace() < 0) || (ts.getDataSpace() < 0) || (ts.getNumberOfSamples() < 0)
                || (traceStride < 0)) {
            throw new SignalException(MESSAGES[39]);
        }
        // the whole trace has to lie within the file
        long traceLength = (long) ts.getTitleSpace() + ts.getDataSpace() + sampleBytes;
        // The whole trace must end inside the file; e.g. dataStart 100, stride 4016, trace 9 and a
        // trace length of 4016 need at least 100 + 36144 + 4016 = 40260 bytes.
        if ((dataStart + traceNumber * traceStride + traceLength) > storage.length()) {
            throw new SignalException(MESSAGES[39]);
        }
        // The current index is set only after validation, so a rejected request leaves it
        // unchanged.
        ts.setCurrentTraceIndex(traceNumber);

        byte[] data = null;
        float[] sample = null;
        String title = null;

        // Title, data and samples of a trace lie back to back in that order, starting at dataStart
        // + traceNumber * traceStride.
        storage.seek((dataStart + traceNumber * traceStride));

        // The title is decoded with the platform charset and trimmed, which removes the space
        // padding addTrace writes.
        if (ts.getTitleSpace() > 0) {
            byte[] titleBytes = new byte[ts.getTitleSpace()];
            storage.read(titleBytes);

            // remove any padding
            title = (new String(titleBytes)).trim();
        }

        if (ts.getDataSpace() > 0) {
            data = new byte[ts.getDataSpace()];
            storage.read(data);
        }

        // With samplesToRead 0 no sample array is made and the trace gets only its title and data.
        if (samplesToRead > 0) {
            sample = new float[samplesToRead];
            int byteOffset = start * bytesPerSample;
            // A request running past the trace is clipped: with 1000 samples, start 990 and 20
            // requested, only 10 are read, while the sample array keeps its requested length of 20
            // with the tail left at 0.
            if ((start + samplesToRead) * bytesPerSample > sampleBytes) {
                samplesToRead = sampleBytes / bytesPerSample - start;
            }
            int readLen = samplesToRead * bytesPerSample;
            byte[] buf = new byte[readLen];
            // At offset 0 the position already sits at the first sample after reading title and
            // data, so a seek is needed only for a later start.
            if (byteOffset > 0) {
                storage.seek((dataStart + traceNumber * traceStride + ts.getTitleSpace() + ts.getDataSpace() + byteOffset));
            }
            storage.read(buf, 0, readLen);

            // Little-endian codings are tried first, then the same codings in big-endian order; 1
            // is a byte, 2 a 16-bit integer, 4 a 32-bit integer and 20 a four-byte float.
            if (ts.getSampleCoding() == 1) {
                if (ts.isSigned()) {
                    for (int i = 0; i < samplesToRead; i++) {
                        // Signed bytes keep Java's sign, so 0xFF gives -1; the unsigned branch
                        // masks it to 255.
                        sample[i] = buf[i];
                    }
                } else {
                    for (int i = 0; i < samplesToRead; i++) {
                        sample[i] = buf[i] & 0xff;
                    }
                }
            } else if (ts.isLittleEndian() && (ts.getSampleCoding() == 2)) {
                for (int i = 0, j = 0; i < samplesToRead; i++) {
                    // Low byte masked, high byte kept signed, giving a signed 16-bit value: bytes
                    // 0x34, 0xFF give 52 + (-1 << 8) = -204.
                    sample[i] = ((buf[j++]) & 0xff) + ((buf[j++]) << 8);
                }
            } else if (ts.isLittleEndian() && (ts.getSampleCoding() == 4)) {
                for (int i = 0, j = 0; i < samplesToRead; i++) {
                    sample[i] = ((buf[j++]) & 0xff) + ((buf[j++] & 0xff) << 8) + ((buf[j++] & 0xff) << 16) + ((buf[j++]) << 24);
                }
            } else if (ts.isLittleEndian() && (ts.getSampleCoding() == 20)) {
                for (int i = 0, j = 0; i < samplesToRead; i++) {
                    // The four bytes form an int bit pattern that is reinterpreted as an IEEE
                    // float rather than converted numerically.
                    sample[i] = Float.intBitsToFloat(((buf[j++]) & 0xff) + (((buf[j++]) & 0xff) << 8)
                            + (((buf[j++]) & 0xff) << 16) + (((buf[j++]) & 0xff) << 24));
                }
            } else if (ts.getSampleCoding() == 2) {
                for (int i = 0, j = 0; i < samplesToRead; i++) {
                    // Big-endian order puts the signed high byte first, so 0xFF, 0x34 again gives
                    // -204.
                    sample[i] = ((buf[j++]) << 8) + ((buf[j++]) & 0xff);
                }
            } else if (ts.getSampleCoding() == 4) {
                for (int i = 0, j = 0; i < samplesToRead; i++) {
                    sample[i] = (buf[j++] << 24) + ((buf[j++] & 0xff) << 16) + ((buf[j++] & 0xff) << 8) + (buf[j++] & 0xff);
                }
            } else if (ts.getSampleCoding() == 20) {
                for (int i = 0, j = 0; i < samplesToRead; i++) {
                    sample[i] = Float.intBitsToFloat(((buf[j++] & 0xff) << 24) + ((buf[j++] & 0xff) << 16)
                            + ((buf[j++] & 0xff) << 8) + (buf[j++] & 0xff));
                }
            } else {
                // Any other coding fails here, after the title and data have already been read.
                throw new SignalException(MESSAGES[25] + Integer.toHexString(ts.getSampleCoding()));
            }
        }

        if (TraceSet.debug) {
            System.err.println(MESSAGES[36] + traceNumber);
        }

        // Create a new trace with this sample.
        Trace ret = new Trace(title, data, sample, xScale);
        // The returned trace keeps a reference to its TraceSet.
        ret.ts = ts;
        return ret;
    }

    /**
     * Appends a trace to the file, writing the header first if needed.
     * The sample buffer is allocated once and reused while memory allows.
     *
     * @return the index of the added trace.
     * @see TraceIO#addTrace(Trace)
     */
    @Override
    public int addTrace(Trace trace) throws SignalException, IOException {
        // A null trace, or a sampleless trace added to a set that has samples, is rejected before
        // anything is written.
        if (trace == null) {
            throw new SignalException(MESSAGES[26]);
        }
        int samplesPerTrace = trace.getNumberOfSamples();
        float[] sample = trace.getSample();

        if (TraceSet.debug) {
            System.err.println(MESSAGES[30] + ts.getNumberOfTraces());
        }

        if ((ts.getNumberOfSamples() > 0) && (trace.getNumberOfSamples() == 0)) {
            throw new SignalException(MESSAGES[29]);
        }

        // The header is written whenever dirty is false, so title space, data space and the other
        // settings must be on the TraceSet before the first add.
        if (!dirty) {
            writeHeader();
        }

        ts.setCurrentTraceIndex(ts.getCurrentTraceIndex() + 1);

        /*
         * Write trace title.
         */
        if (ts.getTitleSpace() > 0) {
            int len = 0;
            if (trace.title != null) {
                len = trace.title.length();
                // Titles longer than the title space are cut to it and shorter ones padded with
                // spaces; e.g. a 5-character title in 8 bytes gets 3 spaces, which getTrace's trim
                // removes.
                if (len > ts.getTitleSpace()) {
                    len = ts.getTitleSpace();
                }
                if (len > 0) {
                    System.arraycopy(trace.title.getBytes(), 0, titleSpaceBuffer, 0, len);
                }
            }

            Arrays.fill(titleSpaceBuffer, len, ts.getTitleSpace(), (byte) ' ');
            storage.write(titleSpaceBuffer);
        }

        /*
         * Fill the data buffer and write it.
         */
        if (ts.getDataSpace() > 0) {
            int len = 0;
            if (trace.data != null) {
                len = trace.data.length;
                // Data is cut or padded with zero bytes the same way, so every trace fills exactly
                // the data space.
                if (len > ts.getDataSpace()) {
                    len = ts.getDataSpace();
                }
                if (len > 0) {
                    System.arraycopy(trace.data, 0, dataSpaceBuffer, 0, len);
                }
            }
            Arrays.fill(dataSpaceBuffer, len, ts.getDataSpace(), (byte) 0);
            storage.write(dataSpaceBuffer);
        }

        if (ts.getNumberOfSamples() > 0) {
            // Reuses the soft-referenced buffer while it is still alive.
            byte[] b = bufferRef.get();

            if (b == null) {
                // room for one block of four-byte samples
                b = new byte[4 * BLOCK_SIZE];
                // The buffer holds 4 * BLOCK_SIZE bytes, enough for one block at the widest sample
                // size of four bytes.
                bufferRef = new SoftReference<>(b);
                if (TraceSet.debug) {
                    System.err.println(MESSAGES[28]);
                }
            }

            // Samples are written in blocks of BLOCK_SIZE; sampleIndex runs across blocks and
            // stops at the trace's own sample count, and samples beyond the set's count are never
            // written.
            for (int j = 0, sampleIndex = 0; j < ts.getNumberOfSamples(); j += BLOCK_SIZE) {
                int sampleLimit;

                // The last block holds the remainder: for 2,500,000 samples the blocks are
                // 1,048,576, 1,048,576 and 402,848 samples.
                sampleLimit = (j < (ts.getNumberOfSamples() - BLOCK_SIZE)) ? BLOCK_SIZE
                        : ts.getNumberOfSamples() - j;
                // samples past the end of a shorter trace are written as zero
                Arrays.fill(b, 0, sampleLimit * bytesPerSample, (byte) 0);

                // Every multi-byte coding is written low byte first; the byte and integer codings
                // cast the float, dropping any fraction, so 3.7 is stored as 3.
                if (ts.getSampleCoding() == 1) {
                    for (int k = 0; (k < sampleLimit) && (sampleIndex < samplesPerTrace); k++) {
                        b[k] = (byte) sample[sampleIndex++];
                    }
                } else if (ts.getSampleCoding() == 2) {
                    int idx = 0;
                    for (int k = 0; (k < sampleLimit) && (sampleIndex < samplesPerTrace); k++) {
                        int t = (int) sample[sampleIndex++];
                        b[idx++] = (byte) (t);
                        b[idx++] = (byte) (t >> 8);
                    }
                } else if (ts.getSampleCoding() == 4) {
                    int idx = 0;

                    for (int k = 0; (k < sampleLimit) && (sampleIndex < samplesPerTrace); k++) {
                        int t = (int) sample[sampleIndex++];
                        b[idx++] = (byte) (t);
                        b[idx++] = (byte) (t >> 8);
                        b[idx++] = (byte) (t >> 16);
                        b[idx++] = (byte) (t >> 24);
                    }
                } else if (ts.getSampleCoding() == 20) {
                    int idx = 0;
                    for (int k = 0; (k < sampleLimit) && (sampleIndex < samplesPerTrace); k++) {
                        // Floats are written as their IEEE bit pattern, so getTrace's
                        // little-endian float branch reads them back unchanged.
                        int t = Float.floatToIntBits(sample[sampleIndex++]);
                        b[idx++] = (byte) (t);
                        b[idx++] = (byte) (t >> 8);
                        b[idx++] = (byte) (t >> 16);
                        b[idx++] = (byte) (t >> 24);
                    }
                } else {
                    throw new SignalException(MESSAGES[25] + Integer.toHexString(ts.getSampleCoding()));
                }
                // Only the bytes of this block are written, e.g. 402,848 * 4 bytes for the last
                // block of a float trace.
                storage.write(b, 0, (sampleLimit * bytesPerSample));
            }
            // Dropping the local leaves only the soft reference holding the buffer.
            b = null;
        }

        if (TraceSet.debug) {
            System.err.println(MESSAGES[27] + ts.getNumberOfTraces());
        }
        // The count grows only after every byte is written, and the returned index is the count
        // before the increment, e.g. 0 for the first trace.
        ts.setNumberOfTraces(ts.getNumberOfTraces() + 1);
        return ts.getNumberOfTraces() - 1;
    }

    /**
     * Reads one header field. Unknown fields are counted and skipped.
     * @param tag the field tag
     * @param length the length of the content
     */
    private void readField(byte tag, int length) {
        try {
            // Each case reads exactly length bytes of content, except '_', whose content is empty
            // and which seeks past the trace data.
            switch (tag) {
                case 'A':
                    // Integer fields are little-endian of the given length and are cast to int.
                    ts.setNumberOfTraces((int) readValue(length));
                    break;

                case 'B':
                    ts.setNumberOfSamples((int) readValue(length));
                    break;

                case 'C':
                    ts.setSampleCoding((int) readValue(length));
                    break;

                case 'D':
                    ts.setDataSpace((int) readValue(length));
                    break;

                case 'E':
                    ts.setTitleSpace((int) readValue(length));
                    break;

                case 'F':
                    ts.setGlobalTitle(readString(length));
                    break;

                case 'G':
                    ts.setDescription(readString(length));
                    break;

                case 'H':
                    ts.setXOffset((int) readValue(length));
                    break;

                case 'I':
                    ts.setXLabel(readString(length));
                    break;

                case 'J':
                    ts.setYLabel(readString(length));
                    break;

                case 'K':
                    ts.setXScale(readFloat(length));
                    break;

                case 'L':
                    ts.setYScale(readFloat(length));
                    break;

                case 'M':
                    ts.setTraceOffset((int) readValue(length));
                    break;

                case 'N':
                    ts.setLogScale(readValue(length) != 0);
                    break;

                case 'O':
                    ts.setVersion((int) readValue(length));
                    break;

                case 'P':
                    ts.setReferredTraceSet(readString(length));
                    break;

                case 'Q':
                    ts.setParameterSettings(readString(length));
                    break;

                case 'R':
                    ts.setOutputText(readString(length));
                    break;

                case 'S': // trace coding
                    ts.setTraceCoding((int) readValue(length));
                    break;

                case 'T':
                    ts.setOnTheFlyChain(readString(length));
                    break;

                case '_': // data marker for the file
                    // At the marker, the 'A' to 'E' fields read before it fix the layout, so they
                    // must precede the marker in the file.
                    computeLayout();

                    // The data starts right after the marker's tag and length bytes.
                    dataStart = storage.getPosition();
                    // A size mismatch marks the set corrupt but reading goes on; e.g. with
                    // dataSize 40160, a file holding 40000 bytes after the marker is flagged.
                    if ((fileLength - dataStart) != dataSize) {
                        System.err.println(MESSAGES[15] + (fileLength - dataStart) + "");

                        ts.setCorrupt(true);
                    }

                    // Move the file pointer past the trace data.
                    storage.seek(dataStart + dataSize);
                    break;

                /*
                 * Acquisition settings
                 */
                case 'U':
                    ts.setAcquisitionRange(readFloat(length));
                    break;

                case 'V':
                    ts.setAcquisitionCoupling((int) readValue(length));
                    break;

                case 'W':
                    ts.setAcquisitionOffset(readFloat(length));
                    break;

                case 'X':
                    ts.setAcquisitionInputImpedance(readFloat(length));
                    break;

                case 'Y':
                    ts.setAcquisitionDeviceId(readString(length));
                    break;

                /*
                 * Filter settings
                 */
                case 'Z':
                    ts.setFilterType((int) readValue(length));
                    break;

                case '[':
                    ts.setFilterFrequency(readFloat(length));
                    break;

                case '\\':
                    ts.setFilterRange(readFloat(length));
                    break;

                default: // No support.
                    // Unknown tags are counted toward the limit checked in the constructor, and
                    // their content is skipped.
                    unknownFieldCount++;

                    storage.skip(length);
                    break;

            }
        } catch (Exception e) {
            // Any failure inside a field, such as a bad float length or an I/O error, is logged
            // and marks the set corrupt; the header loop then continues with the next field.
            logger.warn(MESSAGES[18], e);
            System.err.println(MESSAGES[17] + TraceSet.tagToString(tag) + MESSAGES[16] + e.getMessage());
            ts.setCorrupt(true);
        }

    }

    private long readValue(int valLen) throws IOException {
        long val = 0;

        // Byte i is shifted left by 8 * i, e.g. 0x10, 0x27 gives 16 + 39 * 256 = 10000.
        for (int i = 0; i < valLen; i++) {
            val += ((storage.readByte() & 0xff) << (i * 8));
        }

        if (TraceSet.debug) {
            System.err.println(MESSAGES[23] + val);
        }

        return val;
    }

    private float readFloat(int valLen) throws SignalException, IOException {
        // only four-byte floats are supported
        if (valLen != 4) {
            throw new SignalException(MESSAGES[35] + valLen + "");
        }
        // The four bytes are reinterpreted as IEEE float bits.
        float out = Float.intBitsToFloat((int) readValue(4));
        if (TraceSet.debug) {
            System.err.println(MESSAGES[34] + out);
        }
        return out;
    }

    private String readString(int valLen) throws SignalException, IOException {
        // Strings longer than 65535 bytes are rejected before any allocation.
        if (valLen > 65535) {
            throw new SignalException(MESSAGES[1] + valLen + "");
        }

        byte[] value = new byte[valLen];
        storage.read(value);

        if (TraceSet.debug) {
            System.err.println(MESSAGES[24] + (new String(value)));
        }
        // Decoded with the platform default charset, as is the debug output.
        return new String(value);
    }

    /**
     * Write the field with the specified length.
     */
    private void writeField(byte tag, int value, int fieldLen) throws IOException {
        // Mirrors the value into the TraceSet before writing, so the object and the file agree;
        // only the tags listed here are mirrored.
        switch (tag) {
            case 'A':
                ts.setNumberOfTraces(value);
                break;

            case 'B':
                ts.setNumberOfSamples(value);
                break;

            case 'C':
                ts.setSampleCoding(value);
                break;

            case 'D':
                ts.setDataSpace(value);
                // These buffers are what addTrace fills for each trace, so the space fields must
                // be written before any trace.
                dataSpaceBuffer = new byte[value];
                break;

            case 'E':
                ts.setTitleSpace(value);
                titleSpaceBuffer = new byte[value];
                break;

            case 'H':
                ts.setXOffset(value);
                break;

            case 'V':
                ts.setAcquisitionCoupling(value);
                break;

            case 'Z':
                ts.setFilterType(value);
                break;
        }

        if (TraceSet.debug) {
            System.err.println(MESSAGES[0] + TraceSet.tagToString(tag) + MESSAGES[2] + value);
        }

        // Layout on disk: tag byte, encoded length, then the lowest fieldLen bytes of value, low
        // byte first; e.g. 'B' with 1000 samples gives 'B', 4, 0xE8, 0x03, 0x00, 0x00.
        storage.writeByte(tag);

        writeLength(fieldLen);

        for (int i = 0; i < fieldLen; i++) {
            storage.writeByte((value >> (i * 8)));
        }
    }

    private void writeIntField(byte tag, int value) throws IOException {
        // Data space gets two bytes, title space one and every other tag four; writeField keeps
        // only that many low bytes of the value.
        switch (tag) {
            case 'D':
                writeField(tag, value, 2);
                break;

            case 'E':
                writeField(tag, value, 1);
                break;

            default:
                writeField(tag, value, 4);
                break;
        }
    }

    private void writeFloatField(byte tag, float value) throws IOException {
        // Mirrors the value into the TraceSet for the tags listed, then writes its IEEE bits as a
        // four-byte little-endian field.
        switch (tag) {
            case 'K':
                ts.setXScale(value);
                break;

            case 'L':
                ts.setYScale(value);
                break;

            case 'U':
                ts.setAcquisitionRange(value);
                break;

            case 'W':
                ts.setAcquisitionOffset(value);
                break;

            case 'X':
                ts.setAcquisitionInputImpedance(value);
                break;

            case '[':
                ts.setFilterFrequency(value);
                break;

            case '\\':
                ts.setFilterRange(value);
                break;

        }

        storage.writeByte(tag);

        int intValue = Float.floatToIntBits(value);

        writeLength(4);

        for (int i = 0; i < 4; i++) {
            storage.writeByte(intValue >> (i * 8));
        }
    }

    private void writeStringField(byte tag, String value) throws SignalException, IOException {
        // Null and empty strings write no field at all.
        if ((value == null) || (value.length() == 0)) {
            return;
        }

        switch (tag) {
            case 'F':
                ts.setGlobalTitle(value);
                break;

            case 'G':
                ts.setDescription(value);
                break;

            case 'I':
                ts.setXLabel(value);
                break;

            case 'J':
                ts.setYLabel(value);
                break;

            case 'Y': // acquisition Device ID
                ts.setAcquisitionDeviceId(value);
                break;

        }

        if (TraceSet.debug) {
            System.err.println(MESSAGES[0] + TraceSet.tagToString(tag) + MESSAGES[2] + value);
        }
        storage.writeByte(tag);

        if (value.length() > 0xFFFFFF) {
            throw new SignalException(MESSAGES[1] + value.length() + "");
        }

        // The length written is the byte count in the platform default encoding, which can exceed
        // the character count.
        byte[] b = value.getBytes();

        writeLength(b.length);
        storage.write(b);
    }

    private void writeLength(long len) throws IOException {
        // Lengths above 127 are written as a byte count with the high bit set,
        // followed by the length in little endian bytes.
        if (len > 127) {
            // Length bytes needed: 300 gives 1 + floor(log 300 / log 256) = 2, so 0x82, 0x2C, 0x01
            // is written; 200 gives 0x81, 0xC8; lengths up to 127 take a single byte.
            int longCount = 1 + (int) (Math.log(len) / Math.log(256));
            storage.writeByte((byte) (0x80 + longCount));

            for (int i = 0; i < longCount; i++) {
                storage.writeByte((byte) (len >> (i * 8)));
            }
        } else {
            storage.writeByte((byte) len);
        }
    }

    /**
     * Writes the header to the file.
     * The position of the data is then marked.
     */
    private void writeHeader() throws SignalException, IOException {
        if (dirty) {
            return;        // Header has already been written.
        }

        // Data and title spaces are written only when nonzero, matching the checks in addTrace
        // that use their buffers.
        if (ts.getDataSpace() != 0) {
            writeIntField((byte)'D', ts.getDataSpace());
        }

        if (ts.getTitleSpace() != 0) {
            writeIntField((byte)'E', ts.getTitleSpace());
        }

        // writeStringField itself skips null or empty strings.
        writeStringField((byte)'F', ts.getGlobalTitle());

        writeStringField((byte)'G', ts.getDescription());

        if (ts.getXOffset() != 0) {
            writeIntField((byte)'H', ts.getXOffset());
        }


        writeStringField((byte)'I', ts.getXLabel());

        writeStringField((byte)'J', ts.getYLabel());

        // Scales of exactly 1.0 and a false log scale are not written.
        if (ts.getXScale() != 1.0f) {
            writeFloatField((byte)'K', ts.getXScale());
        }

        if (ts.getYScale() != 1.0f) {
            writeFloatField((byte)'L', ts.getYScale());
        }

        if (ts.isLogScale()) {
            writeIntField((byte)'N', 1);
        }

        if (ts.getTraceOffset() != 0) {
            writeIntField((byte)'M', ts.getTraceOffset());
        }

        // Acquisition settings

        if (ts.hasAcquisitionRange()) {
            writeFloatField((byte)'U', ts.getAcquisitionRange());
        }

        if (ts.hasAcquisitionCoupling()) {
            writeIntField((byte)'V', ts.getAcquisitionCoupling());
        }

        if (ts.hasAcquisitionOffset()) {
            writeFloatField((byte)'W',  ts.getAcquisitionOffset());
        }

        if (ts.hasAcquisitionInputImpedance()) {
            writeFloatField((byte)'X',  ts.getAcquisitionInputImpedance());
        }

        if (ts.hasAcquisitionDeviceId()) {
            writeStringField((byte)'Y',  ts.getAcquisitionDeviceId());
        }

        if (ts.hasFilterType()) {
            writeIntField((byte)'Z',  ts.getFilterType());
        }

        if (ts.hasFilterFrequency()) {
            writeFloatField((byte)'[',  ts.getFilterFrequency());
        }

        if (ts.hasFilterRange()) {
            writeFloatField((byte)'\\',  ts.getFilterRange());
        }

        storage.writeByte('_'); // Data marker field with zero length.
        storage.writeByte(0);

        // The trace data starts after the header.
        dataStart = storage.getPosition();

        // computeLayout runs after the header so dataStart and the layout describe the file as now
        // written.
        computeLayout();

        // Until flush clears this flag, flush knows to rewrite the trace count and addTrace does
        // not write the header again.
        dirty = true;

        if (TraceSet.debug) {
            System.err.println(MESSAGES[33] + dataStart);
        }
    }

    /**
     * Compute some internal settings needed for fast layout of traces in the file.
     *
     */
    @Deprecated
    public void computeLayout() {
        // The low four bits of the coding give the sample width: 1, 2 and 4 map to themselves and
        // 20 (0x14) to 4. E.g. 1000 float samples, data space 16 and title space 0 give
        // sampleBytes 4000, traceStride 4016 and, for 10 traces, dataSize 40160.
        bytesPerSample = ts.getSampleCoding() & 15;
        sampleBytes = ts.getNumberOfSamples() * bytesPerSample;
        traceStride = (sampleBytes + ts.getDataSpace() + ts.getTitleSpace());
        dataSize = ts.getNumberOfTraces() * traceStride;
    }

    /**
     * Calculates the number of blocks of trace data and moves to the start of the data.
     * The number of traces should already be set.
     *
     * @return blocks number of blocks, or 0 on failure
     * @see #BLOCK_SIZE
     */
    @Deprecated
    @Override
    public int getBlocks() {
        try {
            storage.seek(dataStart);
            // Rounds up, e.g. 3,000,000 data bytes give (3,000,000 + 1,048,575) / 1,048,576 = 3
            // blocks; the seek sets where getBlock starts reading, and any exception returns 0.
            return (int) ((dataSize + BLOCK_SIZE - 1) / BLOCK_SIZE);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Get the block specified by the desired block number.
     * @see #BLOCK_SIZE
     */
    @Deprecated
    @Override
    public byte[] getBlock(int block) {
        byte[] buf;

        try {
            int len = BLOCK_SIZE;

            // getBlock does not seek, so blocks come back in order from the current position,
            // normally after getBlocks; the last is shorter, e.g. with 3,000,000 data bytes block
            // 2 has 3,000,000 - 2,097,152 = 902,848 bytes.
            if (((block + 1) * (long) BLOCK_SIZE) > dataSize) {
                len = (int) (dataSize - ((block) * (long) BLOCK_SIZE));
            }

            buf = new byte[len];
            // Any read failure returns null.
            storage.read(buf);
            return buf;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Set a block to be equal to buf.
     */
    @Deprecated
    @Override
    public void setBlock(byte[] buf) throws SignalException, IOException {
        // The header is written on the first call, then each block is appended at the current
        // position.
        if (!dirty) {
            writeHeader();
        }
        storage.write(buf);
    }
}
