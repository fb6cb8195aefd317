package com.dalrorix.signalanalysis.inspector;

import com.dalrorix.signalanalysis.ProgressInterface;
import com.dalrorix.signalanalysis.SignalException;
import com.dalrorix.signalanalysis.Trace;
import com.dalrorix.signalanalysis.TraceSet;
import com.dalrorix.util.ImageSelection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TraceChartPanel extends JPanel {
	private static final long serialVersionUID = 0L;
	
    private static final int HEADER_HEIGHT = 20;

	private static Log log = LogFactory.getLog(TraceChartPanel.class);
    
	private boolean rawSamples;
	private float[] scaledSamples;

    //--------------------------------------------------------------------------
    // Public static final attributes
    //--------------------------------------------------------------------------

    public static final int LAYOUT_NONE = 0;

    public static final int LAYOUT_SINGLE = 1;

    public static final int LAYOUT_DOUBLE = 2;

    public static final int LAYOUT_TRIPLE = 3;

    /**
     * The average width of a character when the Graphics2D is not enabled.
     */
    public static final float CHAR_WIDTH = 6.5f;

    public static final int SCALE_NONE = 0;

    public static final int SCALE_LINEAR = 1;

    public static final int SCALE_LOG = 2;

    public static final int SCALE_AUTO = 3;

    /**
     * The width of the left margin in pixels.
     */
    public static final int LEFT_MARGIN = 35;

    /**
     * The RGB value of black.
     */
    public static final int BLACK_RGB = 0xFF000000;

    /**
     * The RGB value of white.
     */
    public static final int WHITE_RGB = 0xFFFFFFFF;

    /**
     * The natural logarithm of 10.
     */
    public static final double LOG_10 = Math.log(10.0);

    //--------------------------------------------------------------------------
    // Private static final attributes
    //--------------------------------------------------------------------------

    private static final int KILO = 1000;

    private static final int TITLE_X_OFFSET = 3;

    private static final int TITLE_Y_OFFSET = 2;

    private static final int MIN_TRACE_ROWS = 1;

    private static final int RIGHT_MARGIN = LEFT_MARGIN;

    /**
     * The height in pixels of the x axis area below a trace.
     */
    private static final int X_AXIS_HEIGHT = 16;

    private static final int BOTTOM_MARGIN = 18;

    private static final int TICK_GAP = 5;

    //--------------------------------------------------------------------------
    // Public static final attributes
    //--------------------------------------------------------------------------

    /**
     * An empty array of ints.
     */
    public static final int[] EMPTY_INTS_1 = { };

    /**
     * An empty array of ints.
     */
    public static final int[] EMPTY_INTS_2 = { };

    /**
     * The palette for the trace set.
     */
    public static final int[] PALETTE_RGB = { 0x0000C0, 0xC00000, 0x008000, 0xC06000, 0x8000C0, 0x008080, 0x808000,
        0x404040, 0x4040FF, 0xFF4040, 0x00D000, 0xFFA000, 0xC040FF, 0x00D0D0, 0xD0D000, 0x909090 };

    //--------------------------------------------------------------------------
    // Private attributes
    //--------------------------------------------------------------------------
    /**
     * The colors to use to draw traces.
     */
    private Color[] traceColors = new Color[16];

    /**
     * The buffer to draw the trace set.
     */
    private BufferedImage buffer;

    /**
     * The width of the trace set panel.
     */
    private int panelWidth = 0;

    /**
     * The height of the trace set panel.
     */
    private int panelHeight = 0;

    private JLabel traceCountLabel, indexLabel, selectedTraceLabel, sampleCountLabel, offsetLabel, selectionLabel, rangeLabel,
            dataLabel;
    private JPanel rangePanel, dataPanel;
    private TitledBorder rangeBorder;

    private Settings settings;

    /**
     * Overlay traces onto a single row.
     */
    public boolean overlay = false;

    /**
     * The panel needs to be redrawn.
     */
    public boolean needsRedraw = false;

    /**
     * The height of a row.
     */
    private int rowHeight = 0;

    /**
     * The scaled number of samples shown in one row.
     */
    private float pixelSpan = 0.0F;

    /**
     * The range of the data in a trace.
     */
    private float yRange = 0.0F;

    /**
     * The width of the area to plot traces.
     */
    private int plotWidth = 0;

    /**
     * The height of the area to plot traces.
     */
    private int plotHeight = 0;

    /**
     * The x zoom factor.
     */
    private float xZoom = 1.0F;

    /**
     * The y zoom factor.
     */
    private float yZoom = 1.0F;

    /**
     * The number of visible traces.
     */
    public int visibleTraces = 0;

    /**
     * The non-shifted offset into each trace.
     */
    public int sampleOffset = 0;

    /**
     * The number of non-shifted samples in each trace to display
     */
    public int sampleCount = 0;

    /**
     * The base width between x-grid lines.
     */
    private double xTickUnit = 1.0;

    /**
     * The base height between y-grid lines. This gives the sample height of the grid.
     */
    private double yTickUnit = 1.0;

    /**
     * The displayed width between x-grid lines.
     */
    private float xTickStep = 1.0F;

    private int dragShift = 0;

    /**
     * The displayed height between y-grid lines.
     */
    private float yTickStep = 1.0F;

    /**
     * The start of the selection segment, in samples.
     */
    public int selectionStart = 0;

    /**
     * The end (exclusive) of the selection segment, in samples.
     */
    public int selectionEnd = 0;

    /**
     * The y scale factor applied to the samples.
     */
    private float yScale;

    private int pressedSample;

    /**
     * Number of rows over which each trace is split.
     */
    public int tracesPerGroup = 1;

    /**
     * Offset added to the displayed trace numbers.
     */
    private int traceNumberOffset = 0;

    /**
     * The y value of the trace when it was clicked.
     */
    private float pressedValue = 0.0F;

    /**
     * Which scale label is being dragged.
     */
    private int dragHandle;

    /**
     * Enable dragging a scale label.
     */
    private boolean labelMoveArmed = false;

    /**
     * The horizontal position of the trace titles.
     */
    private int titleX;

    /**
     * The vertical position of the trace titles within a row.
     */
    private int titleY;

    /**
     * The right edge of the x scale label.
     */
    private int xLabelRight;

    /**
     * The distance of the x scale label from the bottom of a row.
     */
    private int xLabelBottom;

    /**
     * The left edge of the y scale label.
     */
    private int yLabelLeft;

    /**
     * The vertical position of the y scale label within a row.
     */
    private int yLabelTop;

    private String xScaleLabel;
    private String yScaleLabel;

    /**
     * The TraceSet index of the first visible trace.
     */
    public int firstTraceIndex;

    /**
     * The TraceSet index of the visible trace that was clicked last.
     */
    public int selectedTrace;

    /**
     * The recycled x coordinate buffer.
     */
    private int[] polyX;

    /**
     * The recycled y coordinate buffer.
     */
    private int[] polyY;

    /**
     * A recycled buffer for computing sample minima and maxima.
     */
    private float[] rangeBuffer = { 0F, 0F };

    /**
     * A drag with the first mouse button is in progress.
     */
    private boolean dragging = false;

    /**
     * The last press was a double click; the marker lines are drawn.
     */
    private boolean doubleClicked = false;

    /**
     * Show information about the trace set.
     */
    public boolean showInfo = true;

    private TraceSet traceSet = null;

    /**
     * The Graphics handle.
     */
    private Graphics graphics;

    /**
     * The Graphics handle as Graphics2D, if available.
     */
    private Graphics2D graphics2D = null;

    /**
     * The font to use.
     */
    private Font font = null;

    /**
     * The current view mode. 1: sample selection; 2: trace shifting.
     */
    private int viewMode = 0;

    /**
     * To transfer focus to.
     */
    private Component focusComponent;

    private DensityPlotter densityPlotter = new DensityPlotter();

    private static final int CURSOR_PADDING = 4;
    private static final int MAX_DENSITY_SAMPLES = 2500;

    //--------------------------------------------------------------------------
    // Public constructors
    //--------------------------------------------------------------------------
    /**
     * Creates a trace chart panel that keeps the given information labels up to date.
     */
    public TraceChartPanel(TraceSet traceSet, Component source, Settings settings, JLabel traceCountLabel,
            JLabel indexLabel, JLabel selectedTraceLabel, JLabel sampleCountLabel, JLabel offsetLabel, JLabel selectionLabel,
            JLabel rangeLabel, JLabel dataLabel, boolean rawSamples) {
        super();

        focusComponent = source;
        this.traceCountLabel = traceCountLabel;
        this.indexLabel = indexLabel;
        this.selectedTraceLabel = selectedTraceLabel;
        this.sampleCountLabel = sampleCountLabel;
        this.offsetLabel = offsetLabel;
        this.selectionLabel = selectionLabel;
        this.rangeLabel = rangeLabel;
        this.dataLabel = dataLabel;
        this.settings = settings;
        this.rawSamples = rawSamples;

        rangePanel = (JPanel) rangeLabel.getParent();
        dataPanel = (JPanel) dataLabel.getParent();
        rangeBorder = (TitledBorder) rangePanel.getBorder();

        for (int i = 0; i < 16; i++) {
            traceColors[i] = new Color(PALETTE_RGB[i]);
        }
        buffer = null;
        needsRedraw = true;
        setTraceSet(traceSet, true);
    }

    /**
     * Creates a trace chart panel without information labels.
     */
    public TraceChartPanel(TraceSet traceSet, Settings settings, boolean updateVisibleList, boolean rawSamples) {
        super();

        this.settings = settings;
        this.rawSamples = rawSamples;

        for (int i = 0; i < 16; i++) {
            traceColors[i] = new Color(PALETTE_RGB[i]);
        }
        buffer = null;
        needsRedraw = true;
        setTraceSet(traceSet, updateVisibleList);
    }

    //--------------------------------------------------------------------------
    // Public methods
    //--------------------------------------------------------------------------
    /**
     * Resets the panel for use with a new TraceSet (sets zoom factors,
     * scrolls, etc. to defaults).
     */
    public void resetView() {
        visibleTraces = 0;
        sampleOffset = 0;
        sampleCount = 0;
        xTickUnit = 1;
        yTickUnit = 1;
        xTickStep = 1;
        dragShift = 0;
        yTickStep = 1;
        selectionStart = 0;
        selectionEnd = 0;
        tracesPerGroup = 1;
        traceNumberOffset = 0;
        pressedValue = 0f;
        overlay = false;
        firstTraceIndex = 0;
        selectedTrace = 0;
        viewMode = 0;
        dragHandle = 0;
    }

    /**
     * Resizes the buffers to the current panel size, if a trace set is shown.
     */
    public void refresh() {
        if (traceSet != null) {
            resizeBuffers(traceSet);
        }
    }

    /**
     * Creates the internal image and image buffer and performs related initializations, if the panel size changed.
     *
     * @param set    the trace set to display
     */
    public void resizeBuffers(TraceSet set) {
        if (panelWidth == getWidth() && panelHeight == getHeight()) {
            return;
        }
        panelWidth = getWidth();
        panelHeight = getHeight();
        plotWidth = panelWidth - LEFT_MARGIN - BOTTOM_MARGIN;

        polyX = new int[plotWidth * 4];
        polyY = new int[plotWidth * 4];
        buffer = new BufferedImage(panelWidth, panelHeight, BufferedImage.TYPE_INT_RGB);
        graphics = buffer.getGraphics();
        if (graphics instanceof Graphics2D) {
            graphics2D = (Graphics2D) graphics;
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        font = graphics.getFont();

        titleX = LEFT_MARGIN + panelWidth / 2 - (30);
        titleY = HEADER_HEIGHT - 3;
        xLabelRight = panelWidth - 2;
        xLabelBottom = BOTTOM_MARGIN + 1;
        yLabelLeft = LEFT_MARGIN + 5;
        yLabelTop = HEADER_HEIGHT - 5;

        repaint();
    }

    /**
     * Sets the TraceSet to display. Calls resetView() first and sizes the buffers for the new set.
     *
     * @param set the new TraceSet to serve
     * @param updateVisibleList whether the visible trace list of the set is updated
     */
    void setTraceSet(TraceSet set, boolean updateVisibleList) {
        resetView();
        if (set == null) {
            traceSet = set;
            return;
        }

        Inspector.getInstance().getSampleControl().setNumberOfSamples(set.getNumberOfSamples());

        resizeBuffers(set);
        traceSet = set;
        needsRedraw = true;
        if (updateVisibleList) {
            setVisibleTraces(set.getNumberOfTraces() > 0 ? 1 : 0);
        } else if (set.getNumberOfTraces() > 0) {
            visibleTraces = 1;
        }
    }

    /**
     * Draws the plot, if needed.
     *
     * @param g the graphics object on which the plot is drawn
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);

        try {
            if (needsRedraw) {
                renderChart();
            }
            if (buffer != null) {
                g.drawImage(buffer, 0, 0, this);
            }
            if (showInfo && focusComponent != null) {
                updateLabels();
            }
        } catch (Exception e) {
            log.warn(strings[4], e);
            System.err.println(strings[3] + e.getMessage());
            e.printStackTrace(System.err);
            traceSet = null;
        }
    }

    @Override
    public void repaint() {
        needsRedraw = true;
        super.repaint();
    }

    /**
     * Update the dynamic labels in the InfoPanel.
     */
    private void updateLabels() {
        if (traceSet == null) {
            return;
        }
        traceCountLabel.setText(String.valueOf(traceSet.getNumberOfTraces()));

        String traceText = String.valueOf(firstTraceIndex);
        boolean showScaled = currentXScale() != 1 && settings.useScale();
        float scale = currentXScale();

        if (visibleTraces > 1) {
            traceText += strings[9] + String.valueOf(firstTraceIndex + visibleTraces - 1);
        }
        indexLabel.setText(traceText);
        selectedTraceLabel.setText(String.valueOf(firstTraceIndex + selectedTrace));
        sampleCountLabel.setText(formatSample(traceSet.getNumberOfSamples(), scale, showScaled));
        offsetLabel
            .setText(formatSample(sampleCount, scale, showScaled) + strings[11] + formatSample(sampleOffset, scale, showScaled));
        selectionLabel.setText(
            selectionEnd != selectionStart ? formatSample(selectionEnd - selectionStart, scale, showScaled) + strings[11]
                + formatSample(selectionStart, scale, showScaled) : "");
        Trace trace = traceSet.getFromList(selectedTrace);
        boolean hasData = (trace != null) && (trace.getDataString() != null);
        dataPanel.setVisible(hasData);
        if (hasData) {
            dataLabel.setText(trace.getDataString());
            int dataSize = (trace.data == null) ? 0 : trace.data.length;
            dataLabel.setToolTipText(strings[10] + dataSize + strings[13]);
        }

        switch (viewMode) {
            case 0:
                rangePanel.setVisible(false);
                return;
            case 1:
                if (selectionEnd != selectionStart) {
                    rangePanel.setVisible(false);
                    return;
                }

                int sample = traceSet.getXOffset() + pressedSample;
                rangeBorder.setTitle(strings[12]);
                rangeLabel.setText(pressedValue + strings[11] + formatSample(sample, scale, showScaled));
                break;
            case 2:
                if (trace != null) {
                    rangeBorder.setTitle(strings[14]);
                    rangeLabel.setText(strings[15] + formatSample(trace.getShifted(), scale, showScaled));
                }
                break;
            default:
                return;
        }
        rangePanel.setVisible(true);
    }

    private String formatSample(int sample, float scale, boolean showScaled) {
        return String.valueOf(sample) + (showScaled ? strings[1] + formatWithUnit(sample * scale, 4, 3, traceSet.getXLabel()) + ""
                                                   : "");
    }

    /**
     * Gets the x scaling factor for the plot.
     *
     * @return the x scaling factor
     */
    private float currentXScale() {
        return settings.useScale() ? traceSet.getXScale() : 1F;
    }

    /**
     * Updates the y scaling factor for the plot.
     */
    private void updateYScale() {
        yScale = (settings.useScale() || (traceSet != null && traceSet.isLogScale())) ? traceSet.getYScale() : 1;
    }

    /**
     * Recomputes the horizontal values of the plot, such as the shown sample range, the x grid step and the x zoom
     * factor.
     *
     * @return true if all values successfully computed
     */
    private boolean computeXLayout() {
        if (traceSet == null) {
            return false;
        }

        if (traceSet.getXScale() == 0F) {
            traceSet.setXScale(1);
        }
        if (traceSet.getYScale() == 0F) {
            traceSet.setYScale(1);
        }
        updateYScale();

        int traceLen = traceSet.getNumberOfSamples();

        if ((sampleCount == 0) || (sampleOffset < 0)) {
            sampleOffset = 0;
            sampleCount = traceLen;
        }
        if (sampleCount >= traceLen) {
            sampleCount = traceLen;
        }
        if (sampleOffset + sampleCount >= traceLen) {
            sampleOffset = traceLen - sampleCount;
        }

        pixelSpan = tracesPerGroup > 0 ? (sampleCount - 1) * currentXScale() / tracesPerGroup
                                       : (sampleCount - 1) * traceSet.getXScale();
        if (plotWidth <= 0) {
            return false;
        }

        xTickStep = Math.max(pixelSpan, 0);
        xTickUnit = 1;
        while (xTickStep < plotWidth / 30F) {
            int compare = 0;
            if (currentXScale() < 1F) {
                compare = -1;
            } else if (currentXScale() != 1) {
                compare = 1;
            }
            if (compare < 0 && xTickStep != 0f) {
                xTickStep *= 10;
                xTickUnit /= 10;
                continue;
            }
            break;
        }
        while (xTickStep > plotWidth / 3F) {
            xTickStep /= 10;
            xTickUnit *= 10;
        }

        xZoom = pixelSpan > 0 ? plotWidth / pixelSpan : currentXScale();
        return true;
    }

    /**
     * Determine the y-zoom factor and y-step distance for a trace.
     * @param trace      the trace being graphed
     * @param checkAll   whether the following visible traces are also included in the range
     * @return true if all coordinates were successfully recomputed
     */
    private boolean updateYRange(int trace, boolean checkAll) {
        if (traceSet.isAutoScale() && visibleTraces > 0) {
            fillSampleRange(traceSet.getFromList(trace), rangeBuffer, sampleOffset, sampleOffset + sampleCount);
            traceSet.setYMax(rangeBuffer[0]);
            traceSet.setYMin(rangeBuffer[1]);
            if (checkAll) {
                for (int i = trace + 1; i < visibleTraces; i++) {
                    Trace t = traceSet.getFromList(i);
                    if (t != null) {
                        fillSampleRange(t, rangeBuffer, sampleOffset, sampleOffset + sampleCount);
                        if (rangeBuffer[0] > traceSet.getYMax()) {
                            traceSet.setYMax(rangeBuffer[0]);
                        }
                        if (rangeBuffer[1] < traceSet.getYMin()) {
                            traceSet.setYMin(rangeBuffer[1]);
                        }
                    }
                }
            }
        }

        yRange = traceSet.getYMax() - traceSet.getYMin();
        if (yRange < 1E-30) {
            traceSet.setYMax(traceSet.getYMax() + 1);
            traceSet.setYMin(traceSet.getYMin() - 1);
            yRange = 2;
        }

        plotHeight = rowHeight - TICK_GAP - X_AXIS_HEIGHT
                     - (settings.aboveChart() && settings.showTitle() ? 15 : 0);
        if (plotHeight < 0) {
            plotHeight = 0;
        }
        if (plotHeight <= 0 || Float.isInfinite(yRange)) {
            return false;
        }

        yTickStep = yRange;
        yTickUnit = 1;
        while (yTickStep < plotHeight / 30F) {
            yTickStep *= 10;
            yTickUnit /= 10;
        }
        while (yTickStep > plotHeight / 3F) {
            yTickStep /= 10;
            yTickUnit *= 10;
        }
        yZoom = plotHeight / yRange;
        return true;
    }

    /**
     * Draws the axes with their ticks and tick labels for a trace.
     * @param trace      the index of the trace
     * @param row        the row of the trace's group
     * @param clipTop    the top of the row
     * @param clipBottom the bottom of the row
     */
    private void drawGrid(int trace, int row, int clipTop, int clipBottom) {
        int minX = LEFT_MARGIN;
        int maxX = panelWidth - BOTTOM_MARGIN;
        int minY = clipBottom - X_AXIS_HEIGHT;
        int maxY = clipTop + TICK_GAP;
        int xWidth = maxX - minX;
        int yHeight = minY - maxY;

        Trace t = traceSet.getFromList(trace);
        int start = (int) StrictMath.floor((row * pixelSpan) / currentXScale() + traceSet.getXOffset() + sampleOffset
                                + (t != null ? t.getShifted() : 0));
        graphics.setColor(Color.black);
        graphics.drawLine(minX, minY, maxX, minY); // horizontal axis
        graphics.drawLine(minX, minY, minX, maxY); // vertical axis

        if (traceSet != null) {
            double advance = xTickUnit * xZoom;
            int tick = (int) StrictMath.round(start * currentXScale() / xTickUnit);
            // tick number within the current block of a thousand
            int shortTick = tick % KILO;
            int firstDivOffset = (int) StrictMath.round((tick * xTickUnit - start * currentXScale()) * xZoom);
            boolean fullLabel = true;
            float labelSpacing = xTickStep / 10.0F;
            int labelInterval = 1;
            while (labelSpacing > 20.0F) {
                labelSpacing /= 2.0F;
                labelInterval++;
            }
            int majorTicks = 0;
            float firstDivPos = firstDivOffset;
            for (int i = 0; i <= xTickStep; i++) {
                boolean wraps = shortTick + i >= KILO;
                int tX = LEFT_MARGIN + StrictMath.round(firstDivPos);
                boolean labelled = false;
                boolean tickMod10 = ((tick + i) % 10 == 0);
                boolean tickMod5 = ((tick + i) % 5 == 0);
                int smallTickSize;
                if (tickMod10) {
                    smallTickSize = 3;
                    labelled = majorTicks++ % labelInterval == 0;
                } else if (tickMod5) {
                    smallTickSize = 2;
                } else {
                    smallTickSize = 1;
                }

                graphics.drawLine(tX, minY - smallTickSize, tX, minY + smallTickSize + 1);

                if (tickMod10 && labelled || (tickMod5 && xTickStep <= xWidth / 16) || xTickStep <= xWidth / 32) {
                    if (fullLabel || wraps) {
                        String tickLabel = String.format(strings[8], tick + i);
                        int tickLabelWidth = graphics.getFontMetrics().stringWidth(tickLabel);
                        graphics.drawString(tickLabel, tX - tickLabelWidth / 2, minY + 3 + 12);
                    } else {
                        // abbreviated label within the current thousand block
                        String tickLabel = String.format(strings[7], shortTick + i);
                        int tickLabelWidth = graphics.getFontMetrics().stringWidth(tickLabel);
                        graphics.setColor(Color.GRAY);
                        graphics.drawString(tickLabel, tX - tickLabelWidth / 2, minY + 3 + 12);
                        graphics.setColor(Color.BLACK);
                    }
                    if (shortTick != tick) {
                        fullLabel = false;
                    }
                    if (wraps) {
                        shortTick -= KILO;
                    }
                }
                firstDivPos = (float) (firstDivPos + advance);
            }

            // draw the Y axis ticks and labels
            advance = yTickUnit * yZoom;
            tick = (int) StrictMath.ceil(traceSet.getYMin() / yTickUnit);
            int firstDivHeight = (int) StrictMath.round((tick * yTickUnit - traceSet.getYMin()) * yZoom);
            float divHeight = firstDivHeight;
            for (int i = 0; i < yTickStep; i++) {
                int tY = clipBottom - X_AXIS_HEIGHT - StrictMath.round(divHeight);
                boolean tickMod10 = ((tick + i) % 10 == 0);
                boolean tickMod5 = ((tick + i) % 5 == 0);
                int smallTickSize = tickMod10 ? 3 : (tickMod5 ? 2 : 1);

                graphics.drawLine(minX - smallTickSize, tY, minX + smallTickSize + 1, tY);

                if (tickMod10 || (tickMod5 && yTickStep <= yHeight / 4) || yTickStep <= yHeight / 12) {
                    String tickLabel = String.valueOf(tick + i);
                    int tickLabelWidth = getStringWidth(tickLabel) + 2;
                    if (tickLabelWidth > minX - 3) {
                        tickLabelWidth = minX - 3;
                    }
                    graphics.drawString(tickLabel, minX - 3 - tickLabelWidth, tY + 5);
                }
                divHeight = (float) (divHeight + advance);
            }
        }
    }

    /**
     * Approximates the width of a string.
     * @param text the string to be measured
     */
    private int getStringWidth(String text) {
        return (graphics2D == null) ? (int) (text.length() * CHAR_WIDTH)
                                      : (int) ((font.getStringBounds(text, graphics2D.getFontRenderContext())).getWidth());
    }

    /**
     * Approximates the height of a string.
     * @param text the string to be measured
     */
    private int getStringHeight(String text) {
        return (graphics2D == null) ? 13
                                      : (int) ((font.getStringBounds(text, graphics2D.getFontRenderContext())).getHeight());
    }

    /**
     * Draws the border, the scale labels and the trace titles of a row.
     * @param firstTrace   the index of the first trace to label
     * @param visibleCount the number of traces to label
     * @param clipTop      the top of the labelled area
     * @param clipBottom   the bottom of the labelled area
     */
    private void drawLabels(int firstTrace, int visibleCount, int clipTop, int clipBottom) {
        if (traceSet == null) {
            return;
        }

        String traceTitle;

        graphics.setColor(Color.black);
        int right = panelWidth - 1;
        graphics.drawLine(0, clipTop, 0, clipBottom); // draw trace border
        graphics.drawLine(0, clipBottom, right, clipBottom);
        graphics.drawLine(right, clipBottom, right, clipTop);
        graphics.drawLine(right, clipTop, 0, clipTop);
        xScaleLabel = formatValue(xTickUnit, 3, 0, settings.useScale() ? traceSet.getXLabel() : null);
        graphics.drawString(xScaleLabel, xLabelRight - getStringWidth(xScaleLabel),
            clipBottom - xLabelBottom);
        yScaleLabel = formatValue(yTickUnit, 3, 0, traceSet.isLogScale() ? strings[16] : (settings.useScale()
                ? traceSet.getYLabel() : null));
        graphics.drawString(yScaleLabel, yLabelLeft, yLabelTop + clipTop);

        if (settings.showTitle()) {
            Trace t;
            for (int i = 0, traceNumber = firstTraceIndex + traceNumberOffset + firstTrace; i < visibleCount; i++, traceNumber++) {
                t = traceSet.getFromList(i + firstTrace);
                traceTitle = (t == null ? null : t.getTitle());
                boolean useDefaultTitle = (traceTitle == null || traceTitle.trim().length() == 0);
                if (useDefaultTitle) {
                    traceTitle = settings.showNumber()
                        ? (traceSet.getGlobalTitle() + " " + String.valueOf(traceNumber + traceSet.getTraceOffset()))
                        : traceSet.getGlobalTitle();
                }

                if (visibleCount > 1 && visibleCount <= 8) {
                    graphics.setColor(traceColors[i % 8]);
                }
                if (visibleCount <= 8) {
                    graphics.drawString(traceTitle.trim(), traceCenterX(i, visibleCount), clipTop + titleY);
                } else if (i == 0) {
                    if (settings.showNumber()) {
                        if (useDefaultTitle) {
                            traceTitle = traceTitle + "" + String.valueOf(traceNumber + visibleCount - 1
                                                                          + traceSet.getTraceOffset());
                        } else {
                            traceTitle = traceTitle + strings[17] + String.valueOf(visibleCount - 1) + "";
                        }
                    }
                    graphics.drawString(traceTitle, traceCenterX(0, 1), clipTop + titleY);
                }
            }
        }
    }

    /**
     * Draws a trace and its selection background.
     *
     * @param trace the index of the trace to be drawn
     * @param row   the row of the trace's group in which the part is drawn
     * @param grid  the y coordinate of the base line of the row
     */
    private void drawTrace(int trace, int row, int grid) {
        if (traceSet == null) {
            return;
        }

        int colorIndex = overlay ? trace : 0; // color index of the trace
        int start = sampleOffset + (int) (row * pixelSpan / currentXScale());
        int lastSample = start + (int) (pixelSpan / currentXScale());
        if (lastSample >= traceSet.getNumberOfSamples()) {
            lastSample = traceSet.getNumberOfSamples() - 1;
        }
        Trace selected = traceSet.getFromList(selectedTrace);
        int selectedShift = (selected != null ? selected.getShifted() : 0);
        Trace t = traceSet.getFromList(trace);
        if (t == null) {
            return;
        }

        float m = xZoom * currentXScale();
        Color shadeColor = new Color(0xe0e0e0);
        int shiftedSample = start + selectedShift;
        boolean selectedColor = applyColor(colorIndex, shiftedSample >= selectionStart && shiftedSample < selectionEnd);

        if (m > 0.25) {
            // wide samples: draw a polyline, split at the selection borders
            int pointCount = 0;
            for (int x = 0, sample = start; sample <= lastSample && x <= (int) Math.ceil(plotWidth / m);
                     x++, sample++, pointCount++, shiftedSample++) {
                polyX[pointCount] = LEFT_MARGIN + StrictMath.round(x * m);
                int valueHeight = StrictMath.round((getScaledSample(t, sample) - traceSet.getYMin()) * yZoom);
                polyY[pointCount] = (valueHeight >= 0) ? (valueHeight <= plotHeight ? grid - valueHeight : grid - plotHeight) : grid;
                int selectionBorder = (shiftedSample != selectionEnd
                                  && (shiftedSample + 1 != selectionEnd || lastSample >= selectionEnd))
                    ? (shiftedSample == selectionStart ? 1 : 0)
                    : 2;
                if (selectionBorder != 0 && pointCount > 0) {
                    int last = pointCount;
                    pointCount = 0;
                    int lastX = polyX[last];
                    int lastY = polyY[last];
                    if (x > 0) {
                        polyX[last] = (polyX[last] + polyX[last - 1]) / 2;
                        polyY[last] = (polyY[last] + polyY[last - 1]) / 2;
                        if (selectionBorder == 2 && selectionStart != selectionEnd && (!overlay || trace == 0)) {
                            graphics.setColor(shadeColor);
                            graphics.fillRect(polyX[0] + 1, grid - plotHeight, polyX[last] - polyX[0] - 1, plotHeight);
                            applyColor(colorIndex, true);
                        }
                        graphics.drawPolyline(polyX, polyY, last + 1);
                        polyX[pointCount] = polyX[last];
                        polyY[pointCount] = polyY[last];
                        pointCount++;
                    }
                    polyX[pointCount] = lastX;
                    polyY[pointCount] = lastY;
                    applyColor(colorIndex, selectionBorder == 1);
                }
            }
            graphics.drawPolyline(polyX, polyY, pointCount);
            drawMarker(start + selectedShift, lastSample, grid, trace, row, m);
            graphics.setColor(Color.black);
            return;
        }

        boolean densityPlot = traceSet.useDensityPlot() && ((lastSample - start) / plotWidth < MAX_DENSITY_SAMPLES);
        if (densityPlot) {
            densityPlotter.setData(getScaledSamples(t), start + t.shifted, lastSample - start, traceSet.getYMin(),
                traceSet.getYMax());
            densityPlotter.compute(plotWidth, plotHeight);
            int[] densityBuf = densityPlotter.getDensities();
            int maxDensity = densityPlotter.getMaxDensity();
            int left = LEFT_MARGIN + 1;
            int top = grid - plotHeight;
            WritableRaster raster = buffer.getRaster();
            ColorModel cm = buffer.getColorModel();
            Object argb = null;
            Object defaultBg = cm.getDataElements(shadeColor.getRGB(), null);
            float[] hsb = null;
            for (int x = 0; x < plotWidth; x++) {
                int sample = (int) (x / m + start) + selectedShift;
                boolean inSelection = (selectionStart <= sample && sample < selectionEnd);
                Color c = pickColor(colorIndex, inSelection);
                hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), hsb);
                for (int y = 0; y < plotHeight; y++) {
                    int idx = x + y * plotWidth;
                    argb = raster.getDataElements(left + x, top + y, argb);
                    int rgb = cm.getRGB(argb) & 0xffffff;
                    if (rgb != 0x000000) {
                        if (densityBuf[idx] == 0) {
                            if (inSelection && (!overlay || trace == 0)) { // are we within the selection?
                                raster.setDataElements(left + x, top + y, defaultBg);
                            }
                        } else {
                            double saturation = 0.25 + 0.75 * densityBuf[idx] / maxDensity;

                            assert 0.0 <= saturation && saturation <= 1.0 : strings[18];
                            argb = cm.getDataElements(Color.HSBtoRGB(hsb[0], (float) saturation, hsb[2]), argb);
                            raster.setDataElements(left + x, top + y, argb);
                        }
                    }
                }
            }
            drawMarker(start + selectedShift, lastSample, grid, trace, row, m);
            graphics.setColor(Color.black);
            return;
        }

        // draw the selection background
        if (selectionStart != selectionEnd && (!overlay || trace == 0)) {
            graphics.setColor(shadeColor);
            int x = (int) ((selectionStart - start - selectedShift) * m) + LEFT_MARGIN;
            int width = (int) ((selectionEnd - selectionStart) * m);
            graphics.fillRect(x, grid - plotHeight, width, plotHeight);
            selectedColor = applyColor(colorIndex, false);
        }

        // narrow samples: draw the minimum and maximum of the samples in each pixel column
        int columns = (int) ((lastSample - start) * m);
        int lastX = 0;
        int lastY = 0;
        for (int column = 0, x = LEFT_MARGIN; column < columns; column++, x++) {
            int sample = (int) (column / m + start);
            int shiftedColumnSample = sample + selectedShift;
            fillSampleRange(t, rangeBuffer, sample, (int) ((column + 1) / m + start));
            int minY = (int) ((rangeBuffer[1] - traceSet.getYMin()) * yZoom);
            minY = (minY >= 0) ? (minY <= plotHeight ? grid - minY : grid - plotHeight) : grid;
            int maxY = (int) ((rangeBuffer[0] - traceSet.getYMin()) * yZoom);
            maxY = (maxY >= 0) ? (maxY <= plotHeight ? grid - maxY : grid - plotHeight) : grid;
            if (!selectedColor && shiftedColumnSample >= selectionStart && shiftedColumnSample < selectionEnd) {
                selectedColor = applyColor(colorIndex, true);
            } else if (selectedColor && shiftedColumnSample >= selectionEnd) {
                selectedColor = applyColor(colorIndex, false);
            }
            int midY = (minY + maxY) / 2;
            if (shiftedColumnSample > 0) {
                if (column != 0) {
                    graphics.drawLine(lastX, lastY, x, midY);
                }
                graphics.drawLine(x, minY, x, maxY);
            }
            lastX = x;
            lastY = midY;
        }

        drawMarker(start + selectedShift, lastSample, grid, trace, row, m);
        graphics.setColor(Color.black);

    }

    /**
     * Draw a marker for an editing point.
     *
     * @param firstSample the first shown sample of the trace
     * @param lastSample  the last shown sample of the trace
     * @param grid        y coordinate of the base line of the trace
     * @param trace       the trace to be drawn
     * @param row         the row in which the trace is in
     * @param m           the horizontal scale
     */
    private void drawMarker(int firstSample, int lastSample, int grid, int trace, int row, float m) {
        if ((doubleClicked && trace == selectedTrace && pressedSample >= firstSample && pressedSample <= lastSample)) {
            graphics.setColor(Color.lightGray);
            int x = LEFT_MARGIN + StrictMath.round((pressedSample - firstSample) * m);
            int y = StrictMath.round((pressedValue - traceSet.getYMin()) * yZoom);

            y = (y >= 0) ? (y <= plotHeight ? grid - y : grid - plotHeight) : grid;
            graphics.drawLine(LEFT_MARGIN, y, LEFT_MARGIN + plotWidth, y);
            graphics.drawLine(x, grid, x, grid - plotHeight);
        }
    }

    /**
     * Renders the trace set to the off-screen buffer.
     * @return zero if the chart was rendered, one otherwise
     * @throws     SignalException if an unexpected signal error occurs.
     * @throws     IOException if a file system access error occurs.
     */
    private int renderChart() throws SignalException, IOException {
        int labelTop, rowBottom;
        int rowTop;
        boolean localScale;

        if (traceSet == null) {
            return 1;
        }
        if (graphics == null) {
            refresh();
        }
        graphics.setColor(Color.white);
        graphics.fillRect(0, 0, panelWidth, panelHeight);

        if (selectedTrace >= visibleTraces) {
            selectedTrace = 0;
        }
        rowHeight = (panelHeight - 1) / (tracesPerGroup * (overlay ? 1 : visibleTraces > 0 ? visibleTraces : 1));

        if (!computeXLayout()) {
            return 1;
        }
        if (!traceSet.isLocalScale() && !updateYRange(0, true)) {
            return 1;
        }
        for (int row = 0; row < visibleTraces; row++) {
            // Update the y-zoom level for traces with local scaling
            localScale = traceSet.isLocalScale();
            if (localScale && !updateYRange(row, false)) {
                return 1;
            }
            for (int group = 0; group < tracesPerGroup; group++) {
                rowTop = overlay ? group * rowHeight : (row * tracesPerGroup + group) * rowHeight;
                rowBottom = rowTop + rowHeight;
                drawTrace(row, group, rowBottom - X_AXIS_HEIGHT);
                if (row == visibleTraces - 1 || !overlay) {
                    drawGrid(row, group, rowTop, rowBottom);
                }
            }
            if (row == 0 || !overlay) {
                labelTop = overlay ? 0 : row * tracesPerGroup * rowHeight;
                drawLabels(row, overlay ? visibleTraces : 1, labelTop, labelTop + tracesPerGroup * rowHeight);
            }
        }
        needsRedraw = false;
        if (focusComponent != null) {
            focusComponent.requestFocus();
        }
        return 0;
    }

    /**
     * Gets a sample from a trace.
     * @param sample the index of a sample in the trace
     * @return the y value at the point
     */
    private float getScaledSample(Trace t, int sample) {
        float value = t.getSample(sample) * yScale;
        return !traceSet.isLogScale() ? value : toLogScale(value);
    }

    /**
     * Gets all the samples from a trace, scaled.
     * @return array containing all the samples
     */
    private float[] getScaledSamples(Trace t) {
        float[] s = t.getSample();
        if (s == null) {
            return null;
        }
        if (scaledSamples == null || scaledSamples.length != s.length) {
            scaledSamples = new float[s.length];
        }
        for (int i = 0; i < s.length; i++) {
            scaledSamples[i] = traceSet.isLogScale() ? toLogScale(s[i] * yScale) : s[i] * yScale;
        }
        return scaledSamples;
    }

    /**
     * Gets the range of sample values in a range.
     * @param minmax receives the maximum value in the first position and the minimum value in the second position
     * @param begin  the start of the range
     * @param end    the end of the range
     */
    private void fillSampleRange(Trace trace, float[] minmax, int begin, int end) {
        if (trace == null) {
            return;
        }
        trace.getSampleRange(minmax, begin, end, rawSamples);
        minmax[0] *= yScale;
        minmax[1] *= yScale;

        if (!traceSet.isLogScale()) {
            return;
        }
        minmax[0] = toLogScale(minmax[0]);
        minmax[1] = toLogScale(minmax[1]);
    }

    private float toLogScale(float v) {
        float ls = (float) (10.0 * Math.log(Math.abs(v)) / LOG_10);
        return ls < settings.getMinLogScale() ? settings.getMinLogScale() : ls;
    }

    /**
     * Registers mouse presses with the panel. A press with the first button selects a sample of the trace under the
     * mouse; with control the trace is shifted on dragging, with shift all shifts are reset.
     *
     * @param event the mouse event that occurred
     */
    void mousePressed(MouseEvent event) {
        int x = event.getX();
        int y = event.getY();
        int modifiers = event.getModifiers();

        labelMoveArmed = false;
        if (traceSet == null) {
            return;
        }
        int sample = xToSample(x, y);
        selectedTrace = (overlay ? nearestTrace(sample, y) : traceAtY(y));
        if (traceSet != null && (modifiers & InputEvent.BUTTON1_MASK) != 0) {
            pressedSample = clampSample(sample, selectedTrace);
            selectionStart = pressedSample;
            selectionEnd = selectionStart;
            if ((modifiers & InputEvent.SHIFT_MASK) != 0) {
                dragShift = -traceSet.getFromList(selectedTrace).getShifted();
            } else {
                dragShift = 0;
            }
            if ((modifiers & InputEvent.CTRL_MASK) != 0) {
                // trace shifting
                viewMode = 2;
            } else if ((modifiers & InputEvent.SHIFT_MASK) != 0) {
                // reset all shifts
                for (int i = 0; i < visibleTraces; i++) {
                    traceSet.getFromList(i).setShifted(0);
                }
            } else {
                // sample selection
                viewMode = 1;
            }
            Trace selected = traceSet.getFromList(selectedTrace);
            pressedValue = selected != null ? getScaledSample(selected, pressedSample - selected.getShifted()) : 0f;
            doubleClicked = event.getClickCount() > 1;
            dragging = true;
            needsRedraw = true;
            repaint();
        }
    }

    /**
     * Registers mouse releases with the panel.
     *
     * @param event the mouse event that occurred
     */
    void mouseReleased(MouseEvent event) {
        dragging = false;
        repaint();
    }

    /**
     * Moves the armed trace title or scale label to the mouse position.
     *
     * @param event the mouse event that occurred
     */
    void mouseMoved(MouseEvent event) {
        if (!labelMoveArmed || traceSet == null) {
            return;
        }
        int x = event.getX();
        int y = event.getY() % rowHeight;

        if (dragHandle == 3) {
            titleX = x;
            titleY = y;
        }
        if (dragHandle == 1) {
            xLabelRight = x;
            xLabelBottom = rowHeight - y;
        }
        if (dragHandle == 2) {
            yLabelLeft = x;
            yLabelTop = y;
        }
        repaint();
    }

    /**
     * Updates the selection, or with control shifts the selected trace, when the user drags the mouse.
     *
     * @param event the mouse event that occurred
     */
    void mouseDragged(MouseEvent event) {
        int mask = event.getModifiers();

        if (traceSet == null || (mask & InputEvent.BUTTON1_MASK) == 0 || !dragging) {
            return;
        }
        int sample = clampSample(xToSample(event.getX(), event.getY()), selectedTrace);

        if ((mask & InputEvent.CTRL_MASK) == 0) {
            if (sample < pressedSample) {
                selectionStart = sample;
                selectionEnd = pressedSample + 1;
            } else {
                selectionStart = pressedSample;
                selectionEnd = sample + 1;
            }
            if (selectionEnd > traceSet.getNumberOfSamples()) {
                selectionEnd = traceSet.getNumberOfSamples();
            }
            repaint();
            return;
        }

        dragShift = (pressedSample - sample);
        selectionEnd = selectionStart;
        Trace t = traceSet.getFromList(selectedTrace);
        int offset = (t != null ? t.getShifted() : 0);
        if (dragShift != 0) {
            // shift the trace unless the whole view can be scrolled instead
            if (offset != 0 || visibleTraces > 1 || sampleOffset + dragShift < 0
                                         || sampleOffset + dragShift + sampleCount >= traceSet.getNumberOfSamples()) {
                offset = offset + dragShift;
                if (t != null) {
                    t.setShifted(offset);
                }
            } else {
                sampleOffset += dragShift;
            }
        }
        if (offset == 0) {
            viewMode = 0;
        } else {
            viewMode = 2;
        }
        repaint();
    }

    /**
     * Returns the sample number that corresponds to a position in the panel.
     * @param x the x-offset to be converted
     * @param y the y-offset, selecting the row of the trace's group
     * @return the corresponding non-shifted sample number
     */
    public int xToSample(int x, int y) {
        if (xZoom <= 0 || traceSet == null || rowHeight == 0) {
            return 0;
        }
        if (x > panelWidth) {
            x = panelWidth;
        }
        int sample = (int) (StrictMath.round((x - LEFT_MARGIN) / (xZoom * currentXScale()))
                            + (sampleOffset + (y / rowHeight % tracesPerGroup) * pixelSpan / currentXScale()));
        if (sample >= traceSet.getNumberOfSamples()) {
            sample = traceSet.getNumberOfSamples() - 1;
        }
        if (sample < 0) {
            sample = 0;
        }
        return sample;
    }

    /**
     * Clamps a sample selection to the bounds of a shifted trace.
     *
     * @param sample         the sample selected
     * @param traceIndex the trace in which the point must lie
     * @return the clamped sample
     */
    int clampSample(int sample, int traceIndex) {
        if (visibleTraces == 0) {
            return 0;
        }
        Trace t = traceSet.getFromList(traceIndex);
        if (t != null) {
            sample = sample + t.getShifted();
        }
        if (sample >= traceSet.getNumberOfSamples()) {
            sample = traceSet.getNumberOfSamples() - 1;
        }
        if (sample < 0) {
            sample = 0;
        }
        return sample;
    }

    /**
     * Returns the visible trace at a vertical position of the panel.
     * @param yOffset the vertical coordinate in the panel
     * @return the index of the visible trace at that coordinate
     */
    private int traceAtY(int yOffset) {
        int index = yOffset / (rowHeight * tracesPerGroup);
        if (index >= visibleTraces) {
            index = 0;
        }
        return index;
    }

    /**
     * Used to find the trace nearest the point clicked on when the traces are overlaid.
     * @param sample   the sample at which the click occurred
     * @param clickY the y coordinate of the click
     * @return the index of the visible trace nearest the click
     */
    private int nearestTrace(int sample, int clickY) {
        int distance = 0, nearest = 0;

        for (int i = 0; i < visibleTraces; i++) {
            Trace t = traceSet.getFromList(i);
            float v = (t != null ? getScaledSample(t, sample) : 0F);
            int newDistance = Math.abs((panelHeight - X_AXIS_HEIGHT)
                    - rowHeight * (tracesPerGroup - 1 - (sample - sampleOffset) * tracesPerGroup / sampleCount)
                    - clickY
                    - (StrictMath.round((v - traceSet.getYMin()) * yZoom)));

            if (i == 0 || newDistance <= distance) {
                nearest = i;
                distance = newDistance;
            }
        }
        return nearest;
    }

    /**
     * Sets the drawing color for a trace.
     * @param index       the index of the trace to set a color of
     * @param isSelected  whether the drawn part is within the selected range
     * @return the given selection state
     */
    private boolean applyColor(int index, boolean isSelected) {
        graphics.setColor(pickColor(index, isSelected));
        return isSelected;
    }

    /**
     * Chooses the color for a trace.
     * @param trace       the index of the trace
     * @param isSelected  whether the drawn part is within the selected range
     * @return the color to choose
     */
    private Color pickColor(int trace, boolean isSelected) {
        if (isSelected && focusComponent != null) {
            return (overlay
                    ? traceColors[8 + trace % 8]
                    : new Color(0xFFFF0000));
        } else if (!isSelected && focusComponent == null) {
            return new Color(0xFFBF0000);
        } else {
            return traceColors[trace % 8];
        }
    }

    /**
     * Turns a value and a string suffix into a scaled string.
     * @param value            the value to format
     * @param digits           the number of significant digits
     * @param minLength        the minimum length of the number
     * @param suffix           the string suffix to append or null
     * @return the concatenated string
     */
    private String formatValue(double value, int digits, int minLength, String suffix) {
        String out = formatWithUnit(value, digits, minLength, suffix);
        if (out.equals("")) {
            return "";
        }
        if (out.startsWith(strings[5])) {
            return out.substring(strings[5].length());
        }
        return "" + out;
    }

    /**
     * Turns a value and a string suffix into a scaled string.
     * @param value            the value to format
     * @param digits           the number of significant digits
     * @param minLength        the minimum length of the number
     * @param suffix           the string suffix to append or null
     * @return the concatenated string
     */
    private String formatWithUnit(double value, int digits, int minLength, String suffix) {
        int exp = 0;
        String unit = suffix == null ? "" : suffix;

        if (!unit.equals("") && value > 1E-12) {
            if (value < 1E-9) {
                value *= 1E12;
                unit = "" + unit;
            } else if (value < 1E-6) {
                value *= 1E9;
                unit = "" + unit;
            } else if (value < 1.0E-3) {
                value *= 1.0E6;
                unit = "" + unit;
            } else if (value < 1.0) {
                value *= 1000.0;
                unit = "" + unit;
            } else if (!unit.toLowerCase().equals(strings[2]) && !unit.toLowerCase().equals("") && value >= 1.0E3) {
                if (value < 1.0E6) {
                    value *= 1.0E-3;
                    unit = "" + unit;
                } else if (value < 1.0E9) {
                    value *= 1.0E-6;
                    unit = "" + unit;
                } else if (value < 1.0E12) {
                    value *= 1.0E-9;
                    unit = "" + unit;
                } else if (value < 1.0E15) {
                    value *= 1.0E-12;
                    unit = "" + unit;
                }
            }
        }
        if (unit.length() > 0) {
            unit = " " + unit;
        }
        if (value > 0 && (value < 1.0 || value >= 1.0E3)) {
            exp = (int) StrictMath.round(Math.log(value) / LOG_10);
            value = value * StrictMath.exp(-exp * LOG_10);
            unit = "" + String.valueOf(exp) + unit;
        }
        return formatNumber(value, digits, minLength) + unit;
    }

    /**
     * Rounds a number to the given number of significant digits and pads it to a minimum length.
     */
    protected String formatNumber(double v, int digits, int minLength) {
        String text;
        int exponent = (int) Math.round(Math.log(v) / LOG_10);
        double factor = Math.exp(LOG_10 * (digits - exponent));
        factor = (factor >= 1) ? Math.round(factor) : 1L / Math.round(1 / factor);
        text = String.valueOf(Math.round(factor * v) / factor);
        minLength = (v < 0 ? minLength + 1 : minLength);
        int end = text.length();
        while (--end >= 0 && text.charAt(end) == '0') {
        }
        char lastChar = text.charAt(end);
        if (lastChar == '.' && text.length() > minLength) {
            text = text.substring(0, end > minLength ? end : minLength);
        }
        if (text.indexOf('.') < 0 && text.length() < minLength) {
            text = text + "";
        }
        if (text.indexOf('.') >= 0) {
            minLength++;
        }
        if (text.length() < minLength) {
            text = text + "";
        }
        return text;
    }

    /**
     * Finds the trace title or scale label under a point.
     * @param x the x coordinate
     * @param y the y coordinate
     * @return 3 for a trace title, 1 for the x scale label, 2 for the y scale label, 0 for none
     */
    public int hitTest(int x, int y) {
        if (traceSet == null || visibleTraces == 0) {
            return 0;
        }
        int rowY = y % rowHeight;
        dragHandle = 0;
        for (int i = 0; i < visibleTraces && dragHandle == 0; i++) {
            int left = overlay && visibleTraces <= 8 ? traceCenterX(i, visibleTraces)
                : traceCenterX(0, 1);
            if (x >= left && x < left + 50 && rowY >= titleY - 12 && rowY < titleY) {
                if (overlay) {
                    selectedTrace = i;
                }
                dragHandle = 3;
            }
        }
        if (dragHandle == 0 && x < xLabelRight && rowY < rowHeight - xLabelBottom && x > xLabelRight
                                   - getStringWidth(xScaleLabel) && rowY > rowHeight - xLabelBottom
                                                           - getStringHeight(xScaleLabel)) {
            dragHandle = 1;
        }
        if (dragHandle == 0 && x > yLabelLeft && rowY < yLabelTop && x < yLabelLeft
                                   + getStringWidth(yScaleLabel) && rowY > yLabelTop - getStringHeight(yScaleLabel)) {
            dragHandle = 2;
        }
        return dragHandle;
    }

    private int traceCenterX(int index, int visibleTraces) {
        if (visibleTraces <= 0) {
            visibleTraces = 1;
        }
        return titleX - (panelWidth / 2 - (30))
                + (panelWidth - 60) * (2 * index + 1) / (2 * visibleTraces);
    }

    public void copyImage(ActionEvent event) {
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            ImageSelection selection = new ImageSelection(buffer);
            clipboard.setContents(selection, selection);
        } catch (Exception e) {
            System.err.println(strings[0]);
        }
    }

    /**
     * Enables dragging a trace title or scale label.
     * @param event the triggering event, not used
     */
    public void enableLabelMove(ActionEvent event) {
        labelMoveArmed = true;
    }


    /**
     * Gets the TraceSet served by the panel.
     * @return the TraceSet used by the panel
     */
    public TraceSet getTraceSet() {
        return traceSet;
    }

    /**
     * Passes the visible traces and the selected sample range to an exporter.
     */
    public void exportTo(ProgressInterface pi, TraceChartExporter exporter) {
        int start = 0;
        int samples = traceSet != null ? traceSet.getNumberOfSamples() : 0;
        if (selectionEnd != selectionStart) {
            start = selectionStart;
            samples = selectionEnd - selectionStart;
        }
        exporter.export(pi, traceSet, firstTraceIndex, visibleTraces, start, samples);
    }

    @Override
    protected void finalize() {}

    public void setVisibleTraces(int visibleTraces) {
        this.visibleTraces = visibleTraces;
        try {
            traceSet.updateList(firstTraceIndex, visibleTraces);
        } catch (Exception e) {
            log.warn(strings[6], e);
            System.err.println(e);
        }
    }

    private static final String[] strings;

    // decodes the XOR-encoded string table
    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int c = 0; c < chars.length; c++) {
                int key;
                switch (c % 5) {
                    case 0:
                        key = 17;
                        break;
                    case 1:
                        key = 76;
                        break;
                    case 2:
                        key = 103;
                        break;
                    case 3:
                        key = 126;
                        break;
                    default:
                        key = 62;
                        break;
                }
                chars[c] = (char) (chars[c] ^ key);
            }
            strings[n] = new String(chars).intern();
        }
    }
}
