/*
 * Keeps a trace set's header values, its view settings and two collections of traces: a map of
 * every trace loaded for display, keyed by index, and the list now shown. getTrace answers from
 * the map first and falls back to the TraceIO, so a trace once shown comes back as the same
 * object, with its edits, on every later call. updateList fills both collections from a first
 * index and a count, and close empties them and closes the file. The path constructor makes the
 * file access object and the no-argument constructor leaves it null, so in such a set a trace must
 * be in the map before getTrace is asked for it.
 */
package com.dalrorix.signalanalysis;

import com.dalrorix.signalanalysis.inspector.TraceFileAccessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A set of traces in a file, with the values of the file's header and the list of the traces
 * that are shown. Traces loaded into the list keep their edits until the set is closed.
 *
 * @see Trace
 * @see TraceFileAccessor
 */
public class TraceSet {

    /** Prints what the file access does. */
    public static boolean debug = false;

    /**
     * Shared by all sets; failures to read a listed trace or to close the file are logged here.
     */
    private static Log logger = LogFactory.getLog(TraceSet.class);

    private String name;
    /**
     * Null for a set made by the no-argument constructor; close checks for that.
     */
    private TraceIO io;

    /** Traces loaded into the list, by index; they keep their edits. */
    private final Map<Integer, Trace> loaded = new HashMap<>();
    /** The traces shown. */
    private final List<Trace> list = new ArrayList<>();
    /**
     * The count last passed to updateList, kept even when fewer traces were loaded, so
     * updateList(first) shows as many as before.
     */
    private int listCount = 0;

    // header values
    private int numberOfTraces;
    private int numberOfSamples;
    private int sampleCoding;
    private int dataSpace;
    private int titleSpace;
    private String globalTitle = "";
    private String description;
    private int xOffset;
    private String xLabel;
    private String yLabel;
    private float xScale = 1.0f;
    private float yScale = 1.0f;
    private int traceOffset;
    private boolean logScale;
    private int version;
    private String referredTraceSet;
    private String parameterSettings;
    private String outputText;
    private int traceCoding;
    private String onTheFlyChain;
    /**
     * Set through setCorrupt; Inspector.openFile refuses any set for which isCorrupt is true.
     */
    private boolean corrupt;
    private boolean structured;
    private int currentTraceIndex;

    // optional acquisition and filter values, null when not read or set
    private Float acquisitionRange;
    private Integer acquisitionCoupling;
    private Float acquisitionOffset;
    private Float acquisitionInputImpedance;
    private String acquisitionDeviceId;
    private Integer filterType;
    private Float filterFrequency;
    private Float filterRange;

    // view values
    private int spaceNeededForLocalTitles;
    private float yMin;
    private float yMax;
    /**
     * Auto scale starts on; the other view flags start off.
     */
    private boolean autoScale = true;
    private boolean localScale;
    private boolean densityPlot;

    /**
     * Creates an empty set that a {@link TraceFileAccessor} can write.
     */
    public TraceSet() {
    }

    /**
     * Opens a trace set file.
     * @param file the path of the file
     * @throws IOException if the file can't be read
     * @throws SignalException if the file is not a valid trace set
     */
    public TraceSet(String file) throws IOException, SignalException {
        File f = new File(file);
        // Anything that is not an existing regular file, a directory included, is refused before
        // the accessor opens it.
        if (!f.isFile()) {
            throw new FileNotFoundException(file);
        }
        // The name is the path exactly as given; Inspector passes an absolute path.
        name = file;
        // The accessor is given this set and the File; a SignalException or IOException from it
        // leaves the set unmade.
        io = new TraceFileAccessor(this, f);
    }

    /**
     * @return the path of the file
     */
    public String getName() {
        return name;
    }

    /**
     * @param index the index of the trace in the set
     * @return the trace as loaded into the list, with its edits, or else as read from the file
     * @throws SignalException if the trace is not in the file
     * @throws IOException if the file can't be read
     */
    public Trace getTrace(int index) throws SignalException, IOException {
        // Only traces put into the map by updateList or addAndShowTrace come back as the same
        // object; any other index is read anew from the file on each call.
        Trace trace = loaded.get(index);
        return trace != null ? trace : io.getTrace(index);
    }

    /**
     * Loads the traces to show.
     * @param first the index of the first trace
     * @param count the number of traces
     */
    public void updateList(int first, int count) {
        listCount = count;
        // The list is rebuilt from empty, but the map keeps every trace loaded before, so it grows
        // until close.
        list.clear();
        // Example: first 8, count 5 and 10 traces in the set load only traces 8 and 9.
        for (int i = first; i < first + count && i < numberOfTraces; i++) {
            try {
                Trace trace = getTrace(i);
                // Putting the trace in the map makes later getTrace calls return this object, so
                // edits to it survive the list being rebuilt.
                loaded.put(i, trace);
                list.add(trace);
            } catch (SignalException | IOException e) {
                logger.warn(name, e);
                System.err.println(e.getMessage());
                // The first failing trace ends the load; the list keeps the traces before it, and
                // the failure is only logged and printed, not thrown.
                return;
            }
        }
    }

    /**
     * Loads the traces to show, as many as before.
     * @param first the index of the first trace
     */
    public void updateList(int first) {
        // Before any call with a count, listCount is 0 and nothing is loaded.
        updateList(first, listCount);
    }

    /**
     * @param index the index in the list of shown traces
     * @return the trace, or null if the list is shorter
     */
    public Trace getFromList(int index) {
        // Indexes into the shown list, not into the set; index 0 is the first trace loaded by
        // updateList.
        return (index >= 0 && index < list.size()) ? list.get(index) : null;
    }

    /**
     * Adds a trace to an empty set and shows it; the set takes its number of samples.
     * @param trace the trace
     */
    public void addAndShowTrace(Trace trace) {
        trace.ts = this;
        // The set's sample and trace counts come from this one trace and replace any header
        // values.
        numberOfSamples = trace.getNumberOfSamples();
        numberOfTraces = 1;
        // The trace goes into the map first so that updateList's getTrace finds it there and never
        // reaches the file access, which an empty set lacks; the trace count of 1 lets the loop
        // reach index 0.
        loaded.put(0, trace);
        updateList(0, 1);
    }

    /**
     * Moves the file to a new name.
     * @param newName the new path
     * @return true if the file was renamed
     */
    public boolean rename(String newName) {
        // The name changes only when the file access reports the rename done; on false the set
        // keeps its old path.
        if (!io.rename(newName)) {
            return false;
        }
        name = newName;
        return true;
    }

    /**
     * Closes the file; the loaded traces and their edits are dropped.
     */
    public void close() {
        // Clearing the map drops every edit to loaded traces; a failure to close is logged, not
        // thrown.
        loaded.clear();
        list.clear();
        try {
            if (io != null) {
                io.close();
            }
        } catch (IOException e) {
            logger.warn(name, e);
        }
    }

    /**
     * Returns a printable name of a header tag.
     * @param tag the tag
     * @return the tag as a character and as a number
     */
    public static String tagToString(byte tag) {
        // Example: tag 0x41 gives "'A' (65)"; the mask prints a negative byte in the range 0 to
        // 255, so (byte) 0xC8 shows 200.
        return "'" + (char) tag + "' (" + (tag & 0xff) + ")";
    }

    /** Samples of one and more bytes are read and written as signed numbers. */
    public boolean isSigned() {
        return true;
    }

    /** Samples of more than one byte are read and written least significant byte first. */
    public boolean isLittleEndian() {
        return true;
    }

    public int getNumberOfTraces() {
        return numberOfTraces;
    }

    public void setNumberOfTraces(int numberOfTraces) {
        // updateList never loads an index at or past this count.
        this.numberOfTraces = numberOfTraces;
    }

    public int getNumberOfSamples() {
        return numberOfSamples;
    }

    public void setNumberOfSamples(int numberOfSamples) {
        // addAndShowTrace overwrites this with its trace's sample count.
        this.numberOfSamples = numberOfSamples;
    }

    public int getSampleCoding() {
        return sampleCoding;
    }

    public void setSampleCoding(int sampleCoding) {
        this.sampleCoding = sampleCoding;
    }

    public int getDataSpace() {
        return dataSpace;
    }

    public void setDataSpace(int dataSpace) {
        this.dataSpace = dataSpace;
    }

    public int getTitleSpace() {
        return titleSpace;
    }

    public void setTitleSpace(int titleSpace) {
        this.titleSpace = titleSpace;
    }

    public String getGlobalTitle() {
        return globalTitle;
    }

    public void setGlobalTitle(String globalTitle) {
        this.globalTitle = globalTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getXOffset() {
        return xOffset;
    }

    public void setXOffset(int xOffset) {
        this.xOffset = xOffset;
    }

    public String getXLabel() {
        return xLabel;
    }

    public void setXLabel(String xLabel) {
        this.xLabel = xLabel;
    }

    public String getYLabel() {
        return yLabel;
    }

    public void setYLabel(String yLabel) {
        this.yLabel = yLabel;
    }

    public float getXScale() {
        return xScale;
    }

    public void setXScale(float xScale) {
        this.xScale = xScale;
    }

    public float getYScale() {
        return yScale;
    }

    public void setYScale(float yScale) {
        this.yScale = yScale;
    }

    public int getTraceOffset() {
        return traceOffset;
    }

    public void setTraceOffset(int traceOffset) {
        this.traceOffset = traceOffset;
    }

    public boolean isLogScale() {
        return logScale;
    }

    public void setLogScale(boolean logScale) {
        this.logScale = logScale;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setReferredTraceSet(String referredTraceSet) {
        this.referredTraceSet = referredTraceSet;
    }

    public void setParameterSettings(String parameterSettings) {
        this.parameterSettings = parameterSettings;
    }

    public void setOutputText(String outputText) {
        this.outputText = outputText;
    }

    public void setTraceCoding(int traceCoding) {
        this.traceCoding = traceCoding;
    }

    public void setOnTheFlyChain(String onTheFlyChain) {
        this.onTheFlyChain = onTheFlyChain;
    }

    /**
     * @return true if the file's header or data size did not read as a trace set
     */
    public boolean isCorrupt() {
        return corrupt;
    }

    public void setCorrupt(boolean corrupt) {
        this.corrupt = corrupt;
    }

    public void setStructured(boolean structured) {
        this.structured = structured;
    }

    public int getCurrentTraceIndex() {
        return currentTraceIndex;
    }

    public void setCurrentTraceIndex(int currentTraceIndex) {
        this.currentTraceIndex = currentTraceIndex;
    }

    public boolean hasAcquisitionRange() {
        return acquisitionRange != null;
    }

    public float getAcquisitionRange() {
        // Unboxes the field, so calling it before any value is set throws NullPointerException;
        // test hasAcquisitionRange first. The other optional getters below behave the same way.
        return acquisitionRange;
    }

    public void setAcquisitionRange(float acquisitionRange) {
        // Boxing the value makes hasAcquisitionRange true from then on; no setter here sets the
        // field back to null.
        this.acquisitionRange = acquisitionRange;
    }

    public boolean hasAcquisitionCoupling() {
        return acquisitionCoupling != null;
    }

    public int getAcquisitionCoupling() {
        return acquisitionCoupling;
    }

    public void setAcquisitionCoupling(int acquisitionCoupling) {
        this.acquisitionCoupling = acquisitionCoupling;
    }

    public boolean hasAcquisitionOffset() {
        return acquisitionOffset != null;
    }

    public float getAcquisitionOffset() {
        return acquisitionOffset;
    }

    public void setAcquisitionOffset(float acquisitionOffset) {
        this.acquisitionOffset = acquisitionOffset;
    }

    public boolean hasAcquisitionInputImpedance() {
        return acquisitionInputImpedance != null;
    }

    public float getAcquisitionInputImpedance() {
        return acquisitionInputImpedance;
    }

    public void setAcquisitionInputImpedance(float acquisitionInputImpedance) {
        this.acquisitionInputImpedance = acquisitionInputImpedance;
    }

    public boolean hasAcquisitionDeviceId() {
        return acquisitionDeviceId != null;
    }

    public String getAcquisitionDeviceId() {
        return acquisitionDeviceId;
    }

    public void setAcquisitionDeviceId(String acquisitionDeviceId) {
        this.acquisitionDeviceId = acquisitionDeviceId;
    }

    public boolean hasFilterType() {
        return filterType != null;
    }

    public int getFilterType() {
        return filterType;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public boolean hasFilterFrequency() {
        return filterFrequency != null;
    }

    public float getFilterFrequency() {
        return filterFrequency;
    }

    public void setFilterFrequency(float filterFrequency) {
        this.filterFrequency = filterFrequency;
    }

    public boolean hasFilterRange() {
        return filterRange != null;
    }

    public float getFilterRange() {
        return filterRange;
    }

    public void setFilterRange(float filterRange) {
        this.filterRange = filterRange;
    }

    public int getSpaceNeededForLocalTitles() {
        return spaceNeededForLocalTitles;
    }

    public void setSpaceNeededForLocalTitles(int spaceNeededForLocalTitles) {
        this.spaceNeededForLocalTitles = spaceNeededForLocalTitles;
    }

    public float getYMin() {
        return yMin;
    }

    public void setYMin(float yMin) {
        this.yMin = yMin;
    }

    public float getYMax() {
        return yMax;
    }

    public void setYMax(float yMax) {
        this.yMax = yMax;
    }

    public boolean isAutoScale() {
        return autoScale;
    }

    public void setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
    }

    public boolean isLocalScale() {
        return localScale;
    }

    public void setLocalScale(boolean localScale) {
        this.localScale = localScale;
    }

    public boolean useDensityPlot() {
        return densityPlot;
    }

    public void setDensityPlot(boolean densityPlot) {
        this.densityPlot = densityPlot;
    }
}
