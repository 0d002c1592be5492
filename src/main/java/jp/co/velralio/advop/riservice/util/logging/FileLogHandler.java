package jp.co.velralio.advop.riservice.util.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handler that prints each formatted record as one line to a RotatedLogWriter, which owns the file
 * and its rotation.
 */
public class FileLogHandler extends Logger.Handler {

	/**
	 * Handler that writes <code>Logger</code> records to rotating disk files.
	 * 
	 * @param file the first (auxiliary) disk file to log to
	 */
	public FileLogHandler(File file) throws FileNotFoundException, IOException {
		// Defaults: 100 × 1024 = 102400 bytes per file, cycling through 5 files.
		this(file, 100 * 1024, 5);
	}

	/**
	 * Handler that writes <code>Logger</code> records to rotating disk files, allowing more
	 * parameters to be specified. Parameter <code>size</code> is the maximum size of an individual
	 * file; parameter <code>qty</code> is the maximum number of files to cycle.
	 * 
	 * @param file the first (auxiliary) disk file to log to
	 * @param size the maximum size of any individual file
	 * @param qty the maximum number of files to cycle
	 */
	public FileLogHandler(File file, long size, int qty) throws FileNotFoundException, IOException {
		path = file;
		out = new RotatedLogWriter(file, size, qty);
	}

	/**
	 * Close the destination of this <code>Handler</code> object.
	 */
	public void close() {
		out.close();
	}

	/**
	 * Attempt to flush any buffering done by this <code>Handler</code>.
	 */
	public void flush() {
		out.flush();
	}

	/**
	 * Return the file to which this <code>Handler</code> object outputs.
	 * 
	 * @return the path of the disk file
	 */
	public File getPath() {
		return path;
	}

	/**
	 * Send the specified <code>Logger.LogRecord</code> to this <code>Handler</code> object.
	 * 
	 * @param record the record to publish
	 */
	public void publish(Logger.LogRecord record) {
		// Uses the handler's formatter, which is a TextFormatter unless replaced with
		// setFormatter.
		out.println(getFormatter().format(record));
	}

	/**
	 * Set the pathname of the disk file to which this <code>Handler</code> object outputs.
	 * 
	 * @param file the path of the disk file
	 */
	public void setPath(File file) throws FileNotFoundException, IOException {
		out.close();
		path = file;
		System.out.println("[SDK_P_LOG__] #################log Path = " + file.toString());
		// The single-argument writer constructor is used here, so the size and file count given at
		// construction do not carry over to the new path.
		out = new RotatedLogWriter(file);
	}

	private File path;
	private RotatedLogWriter out;
}
