/*
 * Writes text to a log file and rotates it by size into gzip-compressed parts named <log>.1.gz up
 * to <log>.<maxParts>.gz, with part 1 the newest. Every print and println first passes its
 * character count to checkRotate, which adds it to the running length. Once that length exceeds
 * maxPartSize, checkRotate closes the log, shifts the parts up by one, compresses the current log
 * into part 1 and reopens it empty, and the text is then written to the new file. Rotation
 * failures are only recorded and reported by checkError.
 */
package jp.co.velralio.advop.riservice.util.logging;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

public class RotatedLogWriter {
	private File logDir;
	private String logFileName;
	private PrintWriter out;
	private int newLineLength;
	private long maxPartSize;
	private int maxParts;
	/**
	 * Starts at the existing file's length because the log is opened for appending; it counts
	 * characters as passed to checkRotate.
	 */
	private long fileLength = 0;
	private boolean error = false;	//	set when rotation fails
	private File logFile;

	/**
	 * Copies a source file line by line into a rotated log, with 230400 as the default part size
	 * and 5 parts.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			usage("Too few arguments");
		}
		long maxPartSize = 230400L;
		int maxParts = 5;
		try {
			if (args.length > 2) {
				maxPartSize = Integer.parseInt(args[2]);
				if (args.length > 3) {
					maxParts = Integer.parseInt(args[3]);
				}
			}
		}
		catch (NumberFormatException e) {
			usage("Bad number format");
		}
		BufferedReader in = new BufferedReader(new FileReader(args[0]));
		RotatedLogWriter out = new RotatedLogWriter(new File(args[1]), maxPartSize, maxParts);
		String line;
		while ((line = in.readLine()) != null) {
			out.println(line);
		}
	}

	private static void usage(String msg) {
		System.err.println(msg);
		System.err.println("Usage: java " + RotatedLogWriter.class.getName() + " <source file> <log file> [<max part size> [<max parts>]");
		System.exit(2);
	}

	public RotatedLogWriter(File logFile) throws FileNotFoundException, IOException {
		// Defaults are 102400 (100*1024) as the part size and five parts.
		this(logFile, 100l*1024, 5);
	}

	public RotatedLogWriter(File logFile, long maxPartSize, int maxParts) throws FileNotFoundException, IOException {
		if (maxParts < 1) {
			throw new IllegalArgumentException("maxParts is less than 1");
		}
		File logDir = new File(logFile.getAbsoluteFile().getParent());
		if (!logDir.exists()) {
			logDir.mkdirs();
		}
		this.fileLength = logFile.length();
		// Appending with autoflush, so existing content is kept and each println reaches the file.
		PrintWriter out = new PrintWriter(new FileWriter(logFile.getPath(), true), true) ;
		this.out = out;
		this.logFile = logFile;
		this.logDir = logFile.getParentFile();
		this.logFileName = logFile.getName();
		this.maxPartSize = maxPartSize;
		this.maxParts = maxParts;
		// 1 where the separator is "\n", 2 where it is "\r\n"; println adds it to the size
		// counted.
		this.newLineLength = System.getProperty("line.separator").length();
	}

	private File logFileN(int n) {
		return new File(logDir, logFileName + "." + n + ".gz");
	}

	public boolean checkError() {
		return this.error || out.checkError();
	}

	public void close() {
		out.close();
	}

	public void flush() {
		out.flush();
	}

	private void checkRotate(int writingSize) {
		this.fileLength += writingSize;
		if (fileLength > maxPartSize) {
			try {
				out.close();
				// Removes parts numbered above maxParts, stopping at the first missing number.
				for (int i = maxParts + 1;; i++) {
					File file = logFileN(i);
					if (!file.exists()) {
						break;
					}
					file.delete();
				}
				File outFile = logFileN(maxParts);
				outFile.delete();
				// Shifts each part up one number, oldest first: with maxParts 5, part 5 was
				// deleted, then 4 goes to 5, 3 to 4, 2 to 3, 1 to 2, leaving outFile as part 1;
				// with maxParts 1 the loop does nothing and part 1 is simply replaced.
				for (int n = maxParts; --n >= 1;) {
					File src = logFileN(n);
					File dst = outFile;	//	Reuse the File object of the next part
					src.renameTo(dst);
					outFile = src;
				}
				try (BufferedOutputStream out = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(outFile)));
						BufferedInputStream in = new BufferedInputStream(new FileInputStream(logFile))) {
					int byt;
					while ((byt = in.read()) >= 0) {
						out.write(byt);
					}
				}
				// No append flag, so the log is truncated; its previous content is now in part 1.
				this.out = new PrintWriter(new FileWriter(logFile), true);
				this.fileLength = 0;
			}
			catch (IOException e) {
				// Writing continues after a failure; checkError reports it.
				error = true;
			}
		}
	}

	public void print(Object obj) {
		String str = obj.toString();
		checkRotate(str.length());
		out.print(str);
	}

	public void println() {
		checkRotate(newLineLength);
		out.println();
	}

	public void println(Object obj) {
		String str = obj.toString();
		checkRotate(str.length() + newLineLength);
		out.println(str);
	}
}
