/*
 * Handles the save and rename actions of one frame, which setFrame must supply before the dialogs
 * or renameTraceSet are used. The public save asks for a file and calls the package-private save.
 * That method copies the header and the chosen samples of every trace into a new structured file
 * and records its name and sample count for the getters. Renaming asks the frame to do the work
 * and then records the new name.
 */
package com.dalrorix.signalanalysis.inspector;

import com.dalrorix.signalanalysis.SignalException;
import com.dalrorix.signalanalysis.Trace;
import com.dalrorix.signalanalysis.TraceSet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Saves and renames the trace set file of one trace frame.
 */
public class TraceFileManager {

	/** Logging. */
	private static Log log = LogFactory.getLog(TraceFileManager.class);

	/** The frame whose files are managed. */
	private TraceFrame frame;

	/** The file the frame shows. */
	private String currentFile;

	/** The file written by the last save, and its number of samples. */
	private String savedFileName;
	private int savedSampleCount;

	/** The frame keeps its file after a save. */
	private boolean readOnly = false;

	/**
	 * @param frame
	 *            The frame whose files are managed.
	 */
	void setFrame(TraceFrame frame) {
		this.frame = frame;
	}

	/**
	 * Asks for a file and saves the trace set to it.
	 * 
	 * @param ts
	 *            The trace set.
	 * @param selStart
	 *            The start of the selected samples.
	 * @param selEnd
	 *            The end of the selected samples; without a selection, the
	 *            same as the start.
	 * @return true if the set was saved
	 */
	public boolean save(TraceSet ts, int selStart, int selEnd) {
		// The chooser opens in the folder of the current file, or in its default folder when there
		// is none.
		JFileChooser chooser = new JFileChooser(currentFile == null ? null : new File(currentFile).getParentFile());
		// Suggests the last part of the set's name with its final extension removed plus the
		// structured ending: "run.dat" becomes "run" and "a.b.c" becomes "a.b".
		chooser.setSelectedFile(new File(new File(ts.getName()).getName().replaceFirst("\\.[^.]*$", "")
				+ TraceFileAccessor.STRUCTURED_ENDING));
		// Cancelling returns false without any message.
		if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION)
			return false;
		// The reason for a failure is logged by the inner save; the user only sees the file name.
		if (!save(ts, selStart, selEnd, chooser.getSelectedFile())) {
			JOptionPane.showMessageDialog(frame, "Can't save " + chooser.getSelectedFile());
			return false;
		}
		return true;
	}

	/**
	 * Writes all traces of the set to a new structured file, their samples as
	 * shown (shifted): only the selected samples when there is a selection.
	 * 
	 * @return true if the set was saved
	 */
	boolean save(TraceSet ts, int selStart, int selEnd, File file) {
		// With no selection (start equal to end) the whole trace is saved from sample 0. For
		// example, selStart 100 and selEnd 250 save 150 samples starting at 100, so selEnd is
		// exclusive.
		int start = selStart != selEnd ? selStart : 0;
		int count = selStart != selEnd ? selEnd - selStart : ts.getNumberOfSamples();
		try {
			// Deleting first means the accessor starts from an empty file instead of an older one.
			Files.deleteIfExists(file.toPath());
			TraceSet out = new TraceSet();
			// Every trace written has exactly count samples and keeps the source's sample coding.
			TraceFileAccessor writer = new TraceFileAccessor(out, file, count, ts.getSampleCoding());
			try {
				out.setDataSpace(ts.getDataSpace());
				// Title space is at least what the local titles need, so no trace title is cut
				// off.
				out.setTitleSpace(Math.max(ts.getTitleSpace(), ts.getSpaceNeededForLocalTitles()));
				out.setGlobalTitle(ts.getGlobalTitle());
				out.setDescription(ts.getDescription());
				out.setXOffset(ts.getXOffset());
				out.setXLabel(ts.getXLabel());
				out.setYLabel(ts.getYLabel());
				out.setXScale(ts.getXScale());
				out.setYScale(ts.getYScale());
				out.setTraceOffset(ts.getTraceOffset());
				out.setLogScale(ts.isLogScale());
				// Optional header values are copied only when the source has them, so absent ones
				// stay absent in the new file.
				if (ts.hasAcquisitionRange())
					out.setAcquisitionRange(ts.getAcquisitionRange());
				if (ts.hasAcquisitionCoupling())
					out.setAcquisitionCoupling(ts.getAcquisitionCoupling());
				if (ts.hasAcquisitionOffset())
					out.setAcquisitionOffset(ts.getAcquisitionOffset());
				if (ts.hasAcquisitionInputImpedance())
					out.setAcquisitionInputImpedance(ts.getAcquisitionInputImpedance());
				if (ts.hasAcquisitionDeviceId())
					out.setAcquisitionDeviceId(ts.getAcquisitionDeviceId());
				if (ts.hasFilterType())
					out.setFilterType(ts.getFilterType());
				if (ts.hasFilterFrequency())
					out.setFilterFrequency(ts.getFilterFrequency());
				if (ts.hasFilterRange())
					out.setFilterRange(ts.getFilterRange());
				for (int i = 0; i < ts.getNumberOfTraces(); i++) {
					Trace trace = ts.getTrace(i);
					float[] samples = new float[count];
					for (int j = 0; j < count; j++)
						samples[j] = trace.getSample(start + j);
					// The copy keeps the title and data of the trace but takes the trimmed
					// samples.
					writer.addTrace(new Trace(trace.title, trace.data, samples));
				}
			} finally {
				// Closes the writer even when copying fails partway.
				writer.close();
			}
		} catch (IOException | SignalException e) {
			log.warn(file, e);
			return false;
		}
		// Reached only on success, so the getters keep describing the last successful save.
		savedFileName = file.getPath();
		savedSampleCount = count;
		return true;
	}

	/**
	 * Asks for a new name of the set's file and renames it through the frame.
	 * 
	 * @param ts
	 *            The trace set.
	 */
	public void renameTraceSet(TraceSet ts) {
		// The field is filled with the set's name; cancelling yields null and changes nothing.
		String name = (String) JOptionPane.showInputDialog(frame, "New file name:", "Rename",
				JOptionPane.PLAIN_MESSAGE, null, null, ts.getName());
		if (name == null)
			return;
		// The frame performs the rename; the recorded file changes only when it reports success.
		if (frame.renameTrace(name))
			updateFile(name);
		else
			JOptionPane.showMessageDialog(frame, "Can't rename to " + name);
	}

	/**
	 * @param file
	 *            A file of a trace set.
	 * @return true if the file lies in the temporary-files folder: it is new,
	 *         not yet saved by the user
	 */
	public boolean isNewFile(File file) {
		String temporary = new File(System.getProperty("java.io.tmpdir")).getAbsolutePath();
		// The separator is added so that a sibling folder such as /tmpdata isn't taken as lying
		// inside /tmp. The test compares absolute path strings only, and links are not resolved.
		return file.getAbsolutePath().startsWith(temporary + File.separator);
	}

	/**
	 * @param fileName
	 *            The file the frame shows now.
	 */
	public void updateFile(String fileName) {
		currentFile = fileName;
	}

	public String getSavedFileName() {
		return savedFileName;
	}

	public int getSavedSampleCount() {
		return savedSampleCount;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
}
