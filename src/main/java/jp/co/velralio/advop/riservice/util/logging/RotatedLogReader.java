/*
 * Reads a log and its rotated compressed parts as one stream of lines, oldest first. The
 * constructor lists the log's directory once and keeps the log itself plus names that start with
 * the log's name, have a digit one character later and end in .gz. It orders them with the highest
 * part number first and the uncompressed log last. readLine then opens each file in turn,
 * unzipping .gz parts, and can put a header block before each file. This matches
 * RotatedLogWriter's numbering, where part 1 is the newest.
 */
package jp.co.velralio.advop.riservice.util.logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.GZIPInputStream;

public class RotatedLogReader {
	private File dir;
	private String[] fileNames;
	/**
	 * -1 so the first readLine moves to index 0; once it reaches fileNames.length it stays there
	 * and readLine keeps returning null.
	 */
	private int fileIndex = -1;
	private BufferedReader in = null;
	private boolean decorate;
	private File partFile;
	/**
	 * 0 means reading lines; 1, 2 and 3 emit the block of blank line, file path line, optional
	 * error line and blank line that comes before each file when decorating.
	 */
	private int decoratorState = 0;
	private String errorMessage = null;		//	Used when decorating

	/**
	 * Prints the whole log to standard output, decorated unless the first argument is
	 * -undecorated; unlike the one-argument constructor, decoration is the default here.
	 */
	public static void main(String[] args) throws IOException {
		boolean decorate;
		int index;
		if (args.length > 0 && args[0].equals("-undecorated")) {
			decorate = false;
			index = 1;
		}
		else {
			decorate = true;
			index = 0;
		}
		if (args.length <= index) {
			System.err.println("Usage: java " + RotatedLogReader.class.getName() + " [-undecorated] <log file>");
			System.exit(2);
		}
		RotatedLogReader re = new RotatedLogReader(new File(args[index]), decorate);
		String line;
		while ((line = re.readLine()) != null) {
			System.out.println(line);
		}
	}

	public RotatedLogReader(File file) {
		this(file, false);
	}

	public RotatedLogReader(File file, boolean decorateParts) {
		file = file.getAbsoluteFile();
		this.decorate = decorateParts;
		dir = file.getParentFile();
		final String name = file.getName();
		final int nameLength = name.length();
		// Shortest accepted part name is the log name plus a separator, one digit and ".gz":
		// "app.log" (7 chars) needs at least 12, as in "app.log.1.gz".
		final int minCompressedNameLength = nameLength + 5;
		String[] fileNames = dir.list(new FilenameFilter() {
			int digitOffset = nameLength + 1;
			public boolean accept(File parent, String fileName) {
				int fileNameLength = fileName.length();
				if (!fileName.startsWith(name)) {
					return false;
				}
				else if (fileNameLength == nameLength) {
					return true;
				}
				else if (fileNameLength < minCompressedNameLength) {
					return false;
				}
				else {
					// digitOffset skips the log name and one separator character, so only the
					// first character of the number is tested.
					char ch = fileName.charAt(digitOffset);
					return (ch >= '0' && ch <= '9' && fileName.endsWith(".gz"));
				}
			}
		});
		// A name without .gz, that is the log itself, sorts after the compressed parts, which go
		// by number descending: "app.log.12.gz", then "app.log.3.gz", then "app.log".
		Arrays.sort(fileNames, new Comparator() {
			public int compare(Object o1, Object o2) {
				String s1 = (String) o1;
				if (!s1.endsWith(".gz")) {
					return 1;
				}
				else {
					String s2 = (String) o2;
					if (!s2.endsWith(".gz")) {
						return -1;
					}
					else {
						int i1end = s1.length() - 3;	//	".gz"
						int i1 = i1end;
						char ch;
						// Walks back from just before ".gz" over digits; for "app.log.12.gz" it
						// stops at the dot at index 7, so the number is the substring from 8 to
						// 10, "12".
						while (--i1 >= 0 && (ch = s1.charAt(i1)) >= '0' && ch <= '9')
							;
						int i2end = s2.length() - 3;	//	".gz"
						int i2 = i2end;
						while (--i2 >= 0 && (ch = s2.charAt(i2)) >= '0' && ch <= '9')
							;
						int n1 = Integer.parseInt(s1.substring(i1 + 1, i1end));
						int n2 = Integer.parseInt(s2.substring(i2 + 1, i2end));
						return n2 - n1;		//	Higher part numbers come first
					}
				}
			}
		});
		this.fileNames = fileNames;
	}

	public void close() throws IOException {
		if (in != null) {
			in.close();
		}
	}

	public String readLine() throws IOException {
		String line;
		for (;;) {
			switch (decoratorState) {
			case 0:
				if (in == null) {
					// Both checks return null at the end: the first once the index is already past
					// the last file, the second when advancing moves it there.
					if (fileIndex >= this.fileNames.length) {
						return null;
					}
					else if (++fileIndex >= this.fileNames.length) {
						return null;
					}
					else {
						String name = this.fileNames[fileIndex];
						this.partFile = new File(this.dir, name);
						InputStreamReader reader;
						try {
							if (name.endsWith(".gz")) {
								FileInputStream fin = new FileInputStream(this.partFile);
								try {
									reader = new InputStreamReader(new GZIPInputStream(fin));
								}
								catch (IOException e) {
									fin.close();
									throw e;
								}
							}
							else {
								reader = new FileReader(this.partFile);
							}
							in = new BufferedReader(reader);
						}
						catch (FileNotFoundException e) {
							// A file that vanished after listing becomes an error line instead of
							// an exception; undecorated it is returned at once, and since in stays
							// null the next call moves on to the following file.
							line = "Error: " + e.getMessage();
							if (decorate) {
								errorMessage = line;
							}
							else {
								break;
							}
						}
						// With decoration, the header block is emitted before the first line of
						// this file.
						if (decorate) {
							decoratorState++;
							continue;
						}
					}
				}
				line = in.readLine();
				// At the end of a file the reader is closed and cleared so the loop opens the next
				// one.
				if (line == null) {
					if (in != null) {
						in.close();
					}
					in = null;
				}
				else {
					break;
				}
				continue;
			case 1:
				line = "";
				decoratorState++;
				break;
			case 2:
				line = "######## " + partFile + " ########";
				decoratorState++;
				break;
			// State 3 emits the error line if there is one, staying in state 3, then a blank line
			// that returns to reading; without an error the block is blank, path, blank.
			default:
				if (errorMessage != null) {
					line = errorMessage;
					errorMessage = null;
					break;
				}
				else {
					decoratorState = 0;
					line = "";
					break;
				}
			}
			break;
		}
		return line;
	}
}
