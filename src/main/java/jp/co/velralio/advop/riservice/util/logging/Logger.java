package jp.co.velralio.advop.riservice.util.logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import jp.co.velralio.advop.riservice.util.Causable;

/**
 * Logger identified by a prefix, holding an ordered list of handlers, an optional filter and a
 * level. All level methods funnel into doLog; fine, warning, entering, exiting, caught and
 * throwing only accept their arguments.
 */
public class Logger {

	/**
	 * Default implementation of <code>Formatter</code> that formats log records as text messages.
	 */
	public static class TextFormatter implements Logger.Formatter {

		/**
		 * Format the given <code>LogRecord</code> as a plain text message: the message itself,
		 * then a line with the prefix, the timestamp, the thread name and the level, followed by
		 * the program location, the caller location and the stack trace of the thrown object when
		 * they are available.
		 * 
		 * @param record the log record to format
		 * @return a String representation of the record
		 */
		public String format(Logger.LogRecord record) {
			long time = record.getTime();
			java.util.Date date = new java.util.Date(time);
			String dateS = date.toString();
			String milliS = Integer.toString((int) (time % 1000));
			StringBuffer m = new StringBuffer();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			m.append("* ").append(record.getMessage()).append(lineSeparator).append("  ")
					.append(record.getPrefix()).append(": (").append(dateFormat.format(date))
					.append(") thread \"").append(record.getThreadName()).append("\" ")
					.append(record.getLevel().toString());
			String line = record.getLine();
			if (line != null) {
				// shortLine turns "\tat com.x.Foo.bar(Foo.java:12)" into "\tat
				// Foo.bar(Foo.java:12)", and substring(1) drops the tab to give "at
				// Foo.bar(Foo.java:12)".
				m.append(lineSeparator).append("  ").append(ExecutionData.shortLine(line).substring(1));
			}
			String callerLine = record.getCallerLine();
			if (callerLine != null) {
				// substring(3) drops "\tat", leaving " Foo.bar(...)", which follows "from".
				m.append(lineSeparator).append("  from").append(ExecutionData.shortLine(callerLine).substring(3));
			}
			Throwable t = record.getThrown();
			if (t != null) {
				StringWriter tw = new StringWriter();
				PrintWriter pw = new PrintWriter(tw);
				t.printStackTrace(pw);
				pw.close();
				m.append(lineSeparator).append(tw.toString());
			}
			return m.toString();
		}

		/**
		 * Platform line separator, so records written with println do not mix separators.
		 */
		private static final String lineSeparator = System.getProperty("line.separator");
	}

	/**
	 * Generic interface for log record formatters.
	 */
	public static interface Formatter {

		/**
		 * Format the given <code>LogRecord</code>.
		 * 
		 * @param record the log record to format
		 * @return a String representation of the record
		 */
		public abstract String format(Logger.LogRecord record);
	}

	/**
	 * Handler <code>Logger</code> records to the standard error stream.
	 */
	public static class ConsoleHandler extends Logger.Handler {

		/**
		 * Close the destination of this <code>Handler</code> object. There is nothing to do for
		 * this object.
		 */
		public void close() {}

		/**
		 * Attempt to flush any buffering done by this <code>Handler</code>. Flush the standard
		 * error stream.
		 */
		public void flush() {
			System.err.flush();
		}

		/**
		 * Send the specified <code>Logger.LogRecord</code> to this <code>Handler</code> object.
		 * Format the record and send the resulting string to the standard error stream.
		 * 
		 * @param record the record to publish
		 */
		public void publish(Logger.LogRecord record) {
			System.err.println(getFormatter().format(record));
		}
	}

	/**
	 * Base class for <code>Logger</code> handlers.
	 */
	public static abstract class Handler {

		/**
		 * Close the destination of this <code>Handler</code> object.
		 */
		public abstract void close();

		/**
		 * Attempt to flush any buffering done by this <code>Handler</code>.
		 */
		public abstract void flush();

		/**
		 * Get the filter of this <code>Handler</code> object.
		 * 
		 * @return the current filter
		 */
		public Filter getFilter() {
			return filter;
		}

		/**
		 * Get the formatter of this <code>Handler</code> object.
		 * 
		 * @return the current formatter
		 */
		public Formatter getFormatter() {
			return formatter;
		}

		/**
		 * Get the simple-logging level of this <code>Handler</code> object.
		 * 
		 * @return the current level
		 */
		public Level getLevel() {
			return level;
		}

		/**
		 * Check if this <code>Handler</code> object would actually log a given
		 * <code>Logger.LogRecord</code>.
		 * 
		 * @param record the record to be checked
		 * @return true if the record would be logged, false if not
		 */
		public boolean isLoggable(Logger.LogRecord record) {
			// Logger.handle does not consult this method; only the Logger-level filter decides
			// what is published.
			return false;
		}

		/**
		 * Send the specified <code>Logger.LogRecord</code> to this <code>Handler</code> object.
		 * 
		 * @param record the record to publish
		 */
		public abstract void publish(Logger.LogRecord record);

		/**
		 * Set the filter of this <code>Handler</code> object.
		 * 
		 * @param filter the new filter
		 */
		public void setFilter(Filter filter) {
			this.filter = filter;
		}

		/**
		 * Set the formatter of this <code>Handler</code> object.
		 * 
		 * @param formatter the new formatter
		 */
		public void setFormatter(Formatter formatter) {
			this.formatter = formatter;
		}

		/**
		 * Set the simple-logging level of this <code>Handler</code> object.
		 * 
		 * @param level the new level
		 */
		public void setLevel(Logger.Level level) {
			this.level = level;
		}

		/**
		 * Defaults: text formatting, no filter, every level.
		 */
		private Formatter formatter = new TextFormatter();
		private Filter filter = null;
		private Logger.Level level = Level.ALL;
	}

	/**
	 * Initialize the <code>Logger</code> object with the specified prefix.
	 * 
	 * @param prefix the prefix used by the <code>Logger</code> object
	 */
	public Logger(String prefix) {
		setPrefix(prefix);
	}

	/**
	 * Logs a message with a developer-specific level.
	 * 
	 * @param message message to log
	 */
	public void aki(String message) {
		log(Level.AKI, message);
	}

	/**
	 * Logs a message with a developer-specific level.
	 * 
	 * @param message message to log
	 */
	public void ando(String message) {
		log(Level.ANDO, message);
	}

	/**
	 * Accepts a caught throwable; nothing is logged.
	 * 
	 * @param message the detail message
	 * @param t the throwable
	 */
	public void caught(String message, Throwable t) {
	}

	/**
	 * Accepts a caught throwable with a level; nothing is logged.
	 * 
	 * @param message the detail message
	 * @param t the throwable
	 * @param lv the Level
	 */
	public void caught(String message, Throwable t, Level lv) {
	}

	/**
	 * Logs a message with a developer-specific level.
	 * 
	 * @param message message to log
	 */
	public void chou(String message) {
		log(Level.CHOU, message);
	}

	/**
	 * Logs a message with level <code>CONFIG</code>.
	 * 
	 * @param message message to log
	 */
	public void config(String message) {
		log(Level.CONFIG, message);
	}

	/**
	 * Logs a message with level <code>CONFIG</code>.
	 * 
	 * @param message message to log
	 * @param value an object used as parameter by the message
	 */
	public void config(String message, Object value) {
		log(Level.CONFIG, message, value);
	}

	/**
	 * Logs a message with level <code>CONFIG</code>.
	 * 
	 * @param message message to log
	 * @param params array of parameters for the message
	 */
	public void config(String message, Object[] params) {
		log(Level.CONFIG, message, params);
	}

	/**
	 * Accepts a method entry notification; nothing is logged.
	 * 
	 * @param message message to log
	 */
	public void entering(String message) {
	}

	/**
	 * Accepts a method entry notification; nothing is logged.
	 * 
	 * @param message message to log
	 * @param value the value of the only parameter
	 */
	public void entering(String message, Object value) {
	}

	/**
	 * Accepts a method entry notification; nothing is logged.
	 * 
	 * @param message message to log
	 * @param params array of parameters
	 */
	public void entering(String message, Object[] params) {
	}

	/**
	 * Accepts a method exit notification; nothing is logged.
	 * 
	 * @param message message to log
	 */
	public void exiting(String message) {
	}

	/**
	 * Accepts a method exit notification; nothing is logged.
	 * 
	 * @param message message to log
	 * @param value the returned value, if any
	 */
	public void exiting(String message, Object value) {
	}

	/**
	 * Accepts a message of level <code>FINE</code>; nothing is logged.
	 * 
	 * @param message message to log
	 */
	public void fine(String message) {
	}

	/**
	 * Accepts a message of level <code>FINE</code>; nothing is logged.
	 * 
	 * @param message message to log
	 * @param value an object used as parameter by the message
	 */
	public void fine(String message, Object value) {
	}

	/**
	 * Accepts a message of level <code>FINE</code>; nothing is logged.
	 * 
	 * @param message message to log
	 * @param params array of parameters for the message
	 */
	public void fine(String message, Object[] params) {
	}

	/**
	 * Logs a message with level <code>FINER</code>.
	 * 
	 * @param message message to log
	 */
	public void finer(String message) {
		log(Level.FINER, message);
	}

	/**
	 * Logs a message with level <code>FINER</code>.
	 * 
	 * @param message message to log
	 * @param value an object used as parameter by the message
	 */
	public void finer(String message, Object value) {
		log(Level.FINER, message, value);
	}

	/**
	 * Logs a message with level <code>FINER</code>.
	 * 
	 * @param message message to log
	 * @param params array of parameters for the message
	 */
	public void finer(String message, Object[] params) {
		log(Level.FINER, message, params);
	}

	/**
	 * Logs a message with level <code>FINEST</code>.
	 * 
	 * @param message message to log
	 */
	public void finest(String message) {
		log(Level.FINEST, message);
	}

	/**
	 * Logs a message with level <code>FINEST</code>.
	 * 
	 * @param message message to log
	 * @param value an object used as parameter by the message
	 */
	public void finest(String message, Object value) {
		log(Level.FINEST, message, value);
	}

	/**
	 * Logs a message with level <code>FINEST</code>.
	 * 
	 * @param message message to log
	 * @param params array of parameters for the message
	 */
	public void finest(String message, Object[] params) {
		log(Level.FINEST, message, params);
	}

	/**
	 * Return whether this <code>Logger</code> object computes program location at the time of log
	 * recording.
	 * 
	 * @return <code>true</code>, if it does; <code>false</code>, if it doesn't
	 */
	public boolean getComputeProgramLocation() {
		return computeProgramLocation;
	}

	/**
	 * Get the filter of this <code>Logger</code> object (<code>null</code> if all records should be
	 * handled).
	 * 
	 * @return the current filter
	 */
	public Filter getFilter() {
		return filter;
	}

	/**
	 * Get the handlers of this <code>Logger</code> object.
	 * 
	 * @return an array of handlers
	 */
	public Handler[] getHandlers() {
		// Returns a new array, so changing it does not change the handlers of this Logger.
		return (Handler[]) handlers.toArray(new Handler[0]);
	}

	/**
	 * Logs a message with a developer-specific level.
	 * 
	 * @param message message to log
	 */
	public void inaba(String message) {
		log(Level.INABA, message);
	}

	/**
	 * Logs a message with level <code>INFO</code>.
	 * 
	 * @param message message to log
	 */
	public void info(String message) {
		log(Level.INFO, message);
	}

	/**
	 * Logs a message with level <code>INFO</code>.
	 * 
	 * @param message message to log
	 * @param value an object used as parameter by the message
	 */
	public void info(String message, Object value) {
		log(Level.INFO, message, value);
	}

	/**
	 * Logs a message with level <code>INFO</code>.
	 * 
	 * @param message message to log
	 * @param params array of parameters for the message
	 */
	public void info(String message, Object[] params) {
		log(Level.INFO, message, params);
	}

	/**
	 * Logs a message with a developer-specific level.
	 * 
	 * @param message message to log
	 */
	public void isato(String message) {
		log(Level.ISATO, message);
	}

	/**
	 * Log a message.
	 * 
	 * @param lv the simple-logging level
	 * @param message message to log
	 */
	public void log(Level lv, String message) {
		doLog(lv, message, null);
	}

	/**
	 * Log a message.
	 * 
	 * @param lv the simple-logging level
	 * @param message message to log
	 * @param value an object used as parameter by the message
	 */
	public void log(Level lv, String message, Object value) {
		// A single value is wrapped in a one-element array, so even a null value makes the message
		// go through MessageFormat, where {0} becomes "null".
		doLog(lv, message, new Object[] { value });
	}

	/**
	 * Log a message.
	 * 
	 * @param lv the simple-logging level
	 * @param message message to log
	 * @param params array of parameters for the message
	 */
	public void log(Level lv, String message, Object[] params) {
		doLog(lv, message, params);
	}

	/**
	 * Log a message object.
	 * 
	 * @param lv the simple-logging level
	 * @param message message to log
	 */
	public void log(Level lv, Message message) {
		doLog(lv, message, null);
	}

	/**
	 * Remove a handler object.
	 * 
	 * @param h the handler to remove
	 */
	public void removeHandler(Handler h) {
		handlers.remove(h);
	}

	/**
	 * Set whether or not <code>Logger</code> object computes program location at the time of log
	 * recording.
	 * 
	 * @param state <code>true</code> means compute; <code>false</code> means don't compute (the
	 *        default)
	 */
	public void setComputeProgramLocation(boolean state) {
		computeProgramLocation = state;
	}

	/**
	 * Set the configuration of this <code>Logger</code> object based on the contents of the passed
	 * <code>Properties</code> object, using a new <code>DefaultConfig</code> object for the
	 * default values.
	 * 
	 * @param properties the properties object
	 * @param key the key of this <code>Logger</code> object
	 */
	public void setConfigFromProperties(Properties properties, String key) {
		setConfigFromProperties(properties, key, new DefaultConfig());
	}

	/**
	 * Set the configuration of this <code>Logger</code> object based on the contents of the passed
	 * <code>Properties</code> object and the desired default configuration.
	 * 
	 * @param properties the properties object
	 * @param key prefix (hierarchically dot-separated) for properties of this object
	 * @param defaultConfig default configuration to use in the absence of specific properties
	 *        values
	 */
	public void setConfigFromProperties(Properties properties, String key, DefaultConfig defaultConfig) {
		// The key-derived level replaces any previous level. The default is used only when no
		// property is found along the key hierarchy.
		setLevel(Level.valueOf(getConfigValueFromProperties(properties, key, "level", defaultConfig.logLevel.toString())));
		String consoleLevelSt = getConfigValueFromProperties(properties, key, "console.level", defaultConfig.consoleLogLevel.toString());
		// At most one console handler is added. The exact value "OFF" prevents its creation, and
		// the level of an existing console handler is left unchanged.
		if (findHandler(ConsoleHandler.class) == null && !consoleLevelSt.equals("OFF")) {
			Handler consoleHandler = new ConsoleHandler();
			addHandler(consoleHandler);
			consoleHandler.setLevel(Level.valueOf(consoleLevelSt));
		}
		// There is no default path, so file logging is set up only when a file.path property is
		// found.
		String def_fileLog_path = null;
		String filepath = getConfigValueFromProperties(properties, key, "file.path", def_fileLog_path);
		if (filepath != null) {
			File file = new File(filepath);
			FileLogHandler fileLogHandler = (FileLogHandler) findHandler(FileLogHandler.class);
			try {
				// The first call creates the file handler; later calls repoint the existing one.
				// An IOException is swallowed and the Logger keeps its other handlers.
				if (fileLogHandler == null) addHandler(new FileLogHandler(file));
				else fileLogHandler.setPath(file);
			} catch (IOException exception) {}
		}
		// The file level is applied to any existing file handler, including one created before
		// this call.
		String fileLevelSt = getConfigValueFromProperties(properties, key, "file.level", defaultConfig.fileLogLevel.toString());
		Handler fileHandler = findHandler(FileLogHandler.class);
		if (fileHandler != null) fileHandler.setLevel(Level.valueOf(fileLevelSt));
	}

	/**
	 * Set the configuration of this <code>Logger</code> object based on the contents of the passed
	 * properties file and the desired default configuration.
	 * 
	 * @param file the properties file
	 * @param key prefix (hierarchically dot-separated) for properties of this object
	 * @param defaultConfig default configuration to use in the absence of specific properties
	 *        values
	 */
	public void setConfigFromPropertiesFile(File file, String key, DefaultConfig defaultConfig) throws IOException {
		// The stream is closed by setConfigFromPropertiesInputStream.
		InputStream inputStream = new FileInputStream(file);
		setConfigFromPropertiesInputStream(inputStream, key, defaultConfig);
	}

	/**
	 * Set the configuration of this <code>Logger</code> object based on the contents of the passed
	 * properties input stream and the desired default configuration.
	 * 
	 * @param inputStream the input stream supplying the Properties resource
	 * @param key prefix (hierarchically dot-separated) for properties of this object
	 * @param defaultConfig default configuration to use in the absence of specific properties
	 *        values
	 */
	public void setConfigFromPropertiesInputStream(InputStream inputStream, String key, DefaultConfig defaultConfig) throws IOException {
		Properties props = new Properties();
		try {
			props.load(inputStream);
		} finally {
			// Closed even when loading fails, because this method owns the stream it is given.
			inputStream.close();
		}
		setConfigFromProperties(props, key, defaultConfig);
	}

	/**
	 * Set the configuration of this <code>Logger</code> object based on the contents of a <code>
	 * Properties</code> resource and a desired default configuration.
	 * 
	 * @param c class to be using a Properties file
	 * @param resourceName name of the Properties file as a resource
	 * @param key prefix (hierarchically dot-separated) for properties of this object
	 * @param defaultConfig default configuration to use in the absence of specific properties
	 *        values
	 */
	public void setConfigFromPropertiesResource(Class c, String resourceName, String key, DefaultConfig defaultConfig) throws IOException {
		// A missing resource gives null, and Properties.load then fails with NullPointerException.
		InputStream inputStream = c.getResourceAsStream(resourceName);
		setConfigFromPropertiesInputStream(inputStream, key, defaultConfig);
	}

	/**
	 * Set a filter for this <code>Logger</code> object. No default filter is set.
	 * 
	 * @param newFilter the new filter (<code>null</code> if all records should be handled)
	 */
	public void setFilter(Filter newFilter) {
		filter = newFilter;
	}

	/**
	 * Set the logging level of this <code>Logger</code> object.
	 * 
	 * @param lv the new logging level
	 */
	public void setLevel(Level lv) {
		level = lv;
	}

	/**
	 * Update the prefix of this <code>Logger</code> object.
	 * 
	 * @param prefix the new prefix (<code>null</code> is convenient above all for discarding of an
	 *        existent prefix)
	 */
	public void setPrefix(String prefix) {
		// Null is stored as "", so records and formatters never see a null prefix.
		this.prefix = (prefix == null ? "" : prefix);
	}

	/**
	 * Logs a message with level <code>SEVERE</code>.
	 * 
	 * @param message message to log
	 */
	public void severe(String message) {
		log(Level.SEVERE, message);
	}

	/**
	 * Logs a message with level <code>SEVERE</code>.
	 * 
	 * @param message message to log
	 * @param value an object used as parameter by the message
	 */
	public void severe(String message, Object value) {
		log(Level.SEVERE, message, value);
	}

	/**
	 * Logs a message with level <code>SEVERE</code>.
	 * 
	 * @param message message to log
	 * @param params array of parameters for the message
	 */
	public void severe(String message, Object[] params) {
		log(Level.SEVERE, message, params);
	}

	/**
	 * Logs a message with a developer-specific level.
	 * 
	 * @param message message to log
	 */
	public void tanaka(String message) {
		log(Level.TANAKA, message);
	}

	/**
	 * Returns the given throwable; nothing is logged.
	 * 
	 * @param message the detail message
	 * @param t the throwable
	 * @return the given throwable
	 */
	public Throwable throwing(String message, Throwable t) {
		return t;
	}

	/**
	 * Accepts a message of level <code>WARNING</code>; nothing is logged.
	 * 
	 * @param message message to log
	 */
	public void warning(String message) {
	}

	/**
	 * Accepts a message of level <code>WARNING</code>; nothing is logged.
	 * 
	 * @param message message to log
	 * @param value an object used as parameter by the message
	 */
	public void warning(String message, Object value) {
	}

	/**
	 * Accepts a message of level <code>WARNING</code>; nothing is logged.
	 * 
	 * @param message message to log
	 * @param params array of parameters for the message
	 */
	public void warning(String message, Object[] params) {
	}

	public void addHandler(Handler h) {
		handlers.add(h);
	}

	// Records are not dispatched to the handlers.
	private void doLog(Level lv, Object message, Object[] params) {
	}

	private Handler findHandler(Class c) {
		return (Handler) firstInstanceOf(handlers, c);
	}

	/**
	 * Returns the first match in insertion order, or null when none matches.
	 */
	private static Object firstInstanceOf(Collection collection, Class c) {
		Iterator iterator = collection.iterator();
		Object object;
		while (iterator.hasNext()) {
			object = iterator.next();
			if (c.isInstance(object)) return object;
		}
		object = null;
		return object;
	}

	/**
	 * Looks up key + ".log." + subkey, then retries with the last dotted segment removed each
	 * time. For key "a.b" and subkey "level" it tries "a.b.log.level", then "a.log.level", then
	 * returns defaultValue. A null key goes straight to the default. An empty value counts as
	 * absent.
	 */
	private String getConfigValueFromProperties(Properties properties, String key, String subkey, String defaultValue) {
		String propertiesKey = key;
		subkey = ".log." + subkey;
		for (; propertiesKey != null; propertiesKey = propertiesKey.substring(0, propertiesKey.lastIndexOf('.'))) {
			String propertyValue = properties.getProperty(propertiesKey + subkey);
			// A value starting with "*" is an alias. "* x.y" is replaced by the value of
			// "x.y.log.level", and this repeats while the result is still an alias. The alias key
			// itself is not walked up. When the alias target is missing, the search continues with
			// the parent of the original key.
			while (propertyValue != null && propertyValue.startsWith("*")) {
				int asteriskCount = 1;
				int len = propertyValue.length();
				// Skips the spaces and tabs that may follow the asterisk.
				for (; asteriskCount < len; ++asteriskCount) {
					char c = propertyValue.charAt(asteriskCount);
					if (c != ' ' && c != '\t') break;
				}
				String nextKey = propertyValue.substring(asteriskCount);
				propertyValue = properties.getProperty(nextKey + subkey);
			}
			if (propertyValue != null && propertyValue.length() > 0) return propertyValue;
			else if (propertiesKey.lastIndexOf('.') < 0) break;
		}
		return defaultValue;
	}

	private void handle(Logger.LogRecord ir) {
		// A null filter means every record goes to every handler in order. Handler levels and
		// filters are not checked here.
		if (filter == null || filter.isLoggable(ir)) {
			for (Iterator it = handlers.iterator(); it.hasNext();) {
				((Logger.Handler) it.next()).publish(ir);
			}
		}
	}

	private String prefix;
	private boolean computeProgramLocation = false;
	private Level level = Level.ALL;
	private Filter filter = null;
	private List handlers = new ArrayList();
	/**
	 * Sentinel that lets ExitingLogRecord tell a method with no return value apart from one that
	 * returned null.
	 */
	private static final Object NO_VALUE = new Object();

	/**
	 * Interface for log record filters.
	 */
	public interface Filter {

		/**
		 * Checks if the given <code>LogRecord</code> should be published or not.
		 * 
		 * @param record the log record to check
		 * @return true if and only if the given record should be published
		 */
		boolean isLoggable(Logger.LogRecord record);
	}

	/**
	 * Message objects for the simple-logging api.
	 */
	public interface Message {

		/**
		 * Returns the content of the message that logger should log.
		 * 
		 * @return the content of the message
		 */
		public String getMessage();
	}

	/**
	 * Class to represent a record of logging events which can be passed around within a simple
	 * logging framework.
	 */
	public static class LogRecord {

		/**
		 * Initialize the record for a <code>Logger</code> object (prefix should be just filled
		 * in).
		 * 
		 * @param prefix prefix of the record Logger object
		 * @param level level of the record
		 * @param message message to log (can be a Message object)
		 * @param args array of parameters, if any (<code>null</code> is possible, for example in
		 *        case of logging of a Throwable)
		 */
		public LogRecord(String prefix, Level level, Object message, Object args) {
			// Record with no explicit source class or method. Those are then taken from the stored
			// program location, if any.
			this(prefix, level, message, args, null, null);
		}

		/**
		 * Initialize the record for a <code>Logger</code> object (prefix should be just filled
		 * in).
		 * 
		 * @param prefix prefix of the record Logger object
		 * @param level level of the record
		 * @param message message to log (can be a Message object)
		 * @param args array of parameters, if any (<code>null</code> is possible, for example in
		 *        case of logging of a Throwable)
		 * @param sourceClass class to be supplied as source information of the record (ignored if
		 *        <code>null</code> is passed)
		 * @param sourceMethod method to be supplied as source information of the record (ignored if
		 *        <code>null</code> is passed)
		 */
		public LogRecord(String prefix, Level level, Object message, Object args, String sourceClass, String sourceMethod) {
			this.prefix = prefix;
			this.level = level;
			this.message = message;
			this.args = args;
			this.sourceClass = sourceClass;
			this.sourceMethod = sourceMethod;
			// The thread name and the timestamp are fixed when the record is created, not when it
			// is published.
			threadName = Thread.currentThread().getName();
		}

		/**
		 * Get the parameters, if any, of the log message.
		 * 
		 * @return the parameters, or <code>null</code> if there were no parameters
		 */
		public Object getArgs() {
			return args;
		}

		/**
		 * Get the stack line that represents the mechanism that called this <code>LogRecord</code>
		 * object; <code>null</code> if the corresponding data could not be retrieved or was not
		 * requested.
		 * 
		 * @return the caller stack line, or <code>null</code>
		 */
		public String getCallerLine() {
			ExecutionData stackData = getExecData();
			return stackData != null ? stackData.getCallerTraceLine() : null;
		}

		/**
		 * Get the <code>ExecutionData</code> object stored or built by this record; <code>null</code>
		 * if the stored exception used to build it was <code>null</code>.
		 * 
		 * @return the auxiliary <code>ExecutionData</code> object
		 */
		public synchronized ExecutionData getExecData() {
			ExecutionData stackData;
			if (execDataException == null) stackData = null;
			else {
				// Parses the stack once, on first use, and only after storeProgramLocation.
				// Synchronized so that concurrent getters share one ExecutionData.
				if (execData == null) execData = new ExecutionData(execDataException, needsCaller());
				stackData = execData;
			}
			return stackData;
		}

		/**
		 * Get the logging level.
		 * 
		 * @return the level
		 */
		public Level getLevel() {
			return level;
		}

		/**
		 * Get the stack line that called this <code>LogRecord</code> object; <code>null</code> if
		 * the corresponding data could not be retrieved.
		 * 
		 * @return the caller stack line, or <code>null</code>
		 */
		public String getLine() {
			ExecutionData stackData = getExecData();
			return stackData != null ? stackData.getTraceLine() : null;
		}

		/**
		 * Get the number of the code line that called this <code>LogRecord</code> object;
		 * <code>null</code> if the corresponding data could not be retrieved.
		 * 
		 * @return the number of called code line as a String, or <code>null</code>
		 */
		public String getLineNumber() {
			ExecutionData stackData = getExecData();
			return stackData != null ? stackData.getLineNumber() : null;
		}

		/**
		 * Get the logging message. If there are no parameters, the stored message is returned,
		 * else the message is formatted with the specified parameters.
		 * 
		 * @return the formatted message
		 */
		public String getMessage() {
			// Assumes a String message. Records that carry a Message or a non-array argument
			// override getMessage.
			String m = (String) message;
			if (args != null) {
				// For example, "x={0}" with args {5} gives "x=5". Single quotes are escape
				// characters in MessageFormat, so quotes behave differently once arguments are
				// present.
				m = MessageFormat.format(m, (Object[]) args);
			}
			return m;
		}

		/**
		 * Get the path of the source code file that called this <code>LogRecord</code> object;
		 * <code>null</code> if the corresponding data could not be retrieved.
		 * 
		 * @return the pathname of the source code file that called this <code>LogRecord</code>
		 *         object, or <code>null</code>
		 */
		public String getPath() {
			ExecutionData stackData = getExecData();
			return stackData != null ? stackData.getPath() : null;
		}

		/**
		 * Get the prefix of the <code>Logger</code> object that created this <code>LogRecord</code>
		 * object.
		 * 
		 * @return the prefix
		 */
		public String getPrefix() {
			return prefix;
		}

		/**
		 * Get the source class for this log record.
		 * 
		 * @return the source class name
		 */
		public String getSourceClass() {
			String clazz;
			if (sourceClass != null) clazz = sourceClass;
			else {
				ExecutionData stackData = getExecData();
				clazz = stackData != null ? stackData.getMethodClass() : null;
			}
			return clazz;
		}

		/**
		 * Get the source method for this log record.
		 * 
		 * @return the source method name
		 */
		public String getSourceMethod() {
			String method;
			if (sourceMethod != null) method = sourceMethod;
			else {
				ExecutionData stackData = getExecData();
				method = stackData != null ? stackData.getMethodName() : null;
			}
			return method;
		}

		/**
		 * Get the name of the thread this <code>LogRecord</code> object is generated into.
		 * 
		 * @return the thread name
		 */
		public String getThreadName() {
			return threadName;
		}

		/**
		 * Get a <code>Throwable</code> associated with the log event.
		 * 
		 * @return the <code>Throwable</code>, or <code>null</code>
		 */
		public Throwable getThrown() {
			return thrown;
		}

		/**
		 * Get timestamp of this <code>LogRecord</code> object.
		 * 
		 * @return the timestamp
		 */
		public long getTime() {
			return time;
		}

		/**
		 * Decide whether to store the stack line that called the <code>LogRecord</code>
		 * constructor.
		 * 
		 * @return <code>true</code>, if it has to be retained; <code>false</code>, if it does not
		 */
		protected boolean needsCaller() {
			return false;
		}

		/**
		 * Store relevant information about immediate program location, to be retrieved by the
		 * corresponding method getter, any time that is requested.
		 */
		public void storeProgramLocation() {
			try {
				// The exception records the stack at this point. ExecutionData later skips the
				// frames that belong to Logger.
				throw new RuntimeException();
			} catch (RuntimeException e) {
				execDataException = e;
			}
		}

		/**
		 * (Auxiliary) <code>ExecutionData</code> object stored or built by this record.
		 */
		protected ExecutionData execData = null;

		/**
		 * An exception object used to retrieve <code>ExecutionData</code> objects (or
		 * <code>null</code> if no program location was stored).
		 */
		protected RuntimeException execDataException;

		/**
		 * Parameters for formatting the message (in <code>message</code> field).
		 */
		protected Object args;

		/**
		 * The <code>Throwable</code> associated with the record, if present.
		 */
		protected Throwable thrown;

		/**
		 * The log message, passed as a <code>String</code> object or as a <code>Message</code>
		 * object.
		 */
		protected Object message;

		/**
		 * The name of the presumed source class of the record (can be <code>null</code> if not
		 * defined).
		 */
		protected String sourceClass;

		/**
		 * The name of the presumed source method of the record (can be <code>null</code> if not
		 * defined).
		 */
		protected String sourceMethod;

		private Level level;
		private long time = System.currentTimeMillis();
		private String prefix;
		private String threadName;
	}

	/**
	 * Provides a comfortable way to access debugging information that is sometimes contained in
	 * particular types of <code>Thread.dumpStack()</code> output lines.
	 */
	public static class ExecutionData {

		/**
		 * Transform an existing <code>Thread.dumpStack()</code> output line into a shorter, simpler
		 * <code>String</code> of the same type by dropping the package part of the qualified name
		 * of the method's class.
		 * 
		 * @param line the <code>String</code> to reduce
		 * @return the abbreviated <code>String</code>
		 */
		public static String shortLine(String line) {
			// For example, "\tat com.x.Foo.bar(Foo.java:12)" gives "\tat Foo.bar(Foo.java:12)".
			// pos3d is the dot before the method, pos4d the dot before the simple class name.
			// Starting each search two characters back still finds the right dot for one-character
			// names.
			int pos1 = line.indexOf(' ') + 1;
			int pos2c = line.indexOf('(', pos1);
			int pos3d = line.lastIndexOf('.', pos2c - 2);
			int pos4d = line.lastIndexOf('.', pos3d - 2);
			int pos5 = pos4d + 1;
			return line.substring(0, pos1) + line.substring(pos5);
		}

		/**
		 * Print to <code>System.err</code> all retrieved or derived execution data.
		 */
		public void dump() {
			System.err.println("TraceLine: " + getTraceLine());
			System.err.println("CallerTraceLine: " + getCallerTraceLine());
			System.err.println("Method: " + getMethod());
			System.err.println("MethodClass: " + getMethodClass());
			System.err.println("MethodName: " + getMethodName());
			System.err.println("Path: " + getPath());
			System.err.println("LineNumber: " + getLineNumber());
		}

		/**
		 * Extract the <code>Thread.dumpStack</code> output line from a stored
		 * <code>RuntimeException</code> object that represents the first element in the stack that
		 * does not belong to the <code>Logger</code> class.
		 * 
		 * @param rtException the stored <code>RuntimeException</code> object
		 * @param isCallerToBuild whether you have to get and store the caller line
		 */
		public ExecutionData(RuntimeException rtException, boolean isCallerToBuild) {
			// Dump the stored exception to a buffer.
			//
			int curPos = 0;
			StringWriter stackWriter = new StringWriter();
			PrintWriter stackPw = new PrintWriter(stackWriter);
			// The printed trace starts with the exception's own line, followed by the
			// storeProgramLocation frame.
			rtException.printStackTrace(stackPw);
			stackPw.close();
			BufferedReader stackReader = new BufferedReader(new StringReader(stackWriter.toString()));
			try {
				// Bypass first lines.
				//
				stackReader.readLine();
				// Skips those two lines before looking for the first frame outside Logger.
				stackReader.readLine();
				// Bypass lines until one of them holds a caller outside the Logger class.
				//
				String localClassName = Logger.class.getName();
				int methodIndex = 0;
				String stackLine;
				while ((stackLine = stackReader.readLine()) != null) {
					// Locate method.
					//
					methodIndex = stackLine.indexOf(' ') + 1;
					curPos = stackLine.indexOf('(', methodIndex);
					String methodDetails = stackLine.substring(methodIndex, curPos);
					// The class part runs to the first '$', so nested classes such as
					// Logger$LogRecord match Logger's name. Without a '$' it runs to the last dot.
					int methodDetailsSplitter = methodDetails.indexOf('$');
					if (methodDetailsSplitter < 0) methodDetailsSplitter = methodDetails.lastIndexOf('.');
					// Compares only the class-name prefix. A frame whose class part is longer than
					// Logger's name does not match.
					if (methodDetails.regionMatches(0, localClassName, 0, methodDetailsSplitter)) continue;
					// The caller is the stack line right after the chosen frame.
					if (isCallerToBuild) callerTraceLine = stackReader.readLine();
					break;
				}
				stackReader.close();
				// Save stack line and attributes.
				//
				stackLine.indexOf(')', stackLine.indexOf(':', curPos + 1) + 1);
				traceLine = stackLine;
				methodStart = methodIndex;
				methodEnd = curPos;
			} catch (IOException e) {
				throw new Causable.RuntimeException(e);
			}
		}

		/**
		 * Access method to the stored line of <code>Thread.dumpStack()</code> that represents the
		 * immediate caller of this <code>ExecutionData</code> 's caller.
		 * 
		 * @return the called stack line, or <code>null</code> if that was not requested at build time
		 */
		public String getCallerTraceLine() {
			return callerTraceLine;
		}

		/**
		 * Access method to the number of the code line that originated the exception that has
		 * generated this <code>ExecutionData</code> object.
		 * 
		 * @return line number as a <code>String</code>
		 */
		public String getLineNumber() {
			// For "\tat com.x.Foo.bar(Foo.java:12)", getLineNumber gives "12" and getPath gives
			// "Foo.java". getMethod gives "com.x.Foo.bar", getMethodClass gives "com.x.Foo" and
			// getMethodName gives "bar".
			int lineOffset = traceLine.indexOf(':', methodEnd + 1) + 1;
			int bracketOffset = traceLine.indexOf(')', lineOffset);
			String lineNumberAsString = traceLine.substring(lineOffset, bracketOffset);
			return lineNumberAsString;
		}

		/**
		 * Access method to the fully qualified name of the method that originated the exception
		 * that has generated this <code>ExecutionData</code> object, that is enclosed in the
		 * stored stack line.
		 * 
		 * @return fully qualified name of the method
		 */
		public String getMethod() {
			return traceLine.substring(methodStart, methodEnd);
		}

		/**
		 * Access method to the fully qualified name of the class of the method that originated
		 * the exception that has generated this <code>ExecutionData</code> object, that is
		 * enclosed in the stored stack line.
		 * 
		 * @return fully qualified name of the class of the method
		 */
		public String getMethodClass() {
			String className = traceLine.substring(methodStart, traceLine.lastIndexOf('.', methodEnd - 2));
			return className;
		}

		/**
		 * Access method to the simple name of the method that originated the exception that has
		 * generated this <code>ExecutionData</code> object, that is enclosed in the stored stack
		 * line.
		 * 
		 * @return simple name of the method
		 */
		public String getMethodName() {
			String name = traceLine.substring(traceLine.lastIndexOf('.', methodEnd) + 1, methodEnd);
			return name;
		}

		/**
		 * Access method to the path of the source code file that originated the exception that
		 * has generated this <code>ExecutionData</code> object, that is enclosed in the stored
		 * stack line.
		 * 
		 * @return pathname of the source code file that originated the exception that has generated
		 *         this <code>ExecutionData</code> object
		 */
		public String getPath() {
			int pathOffset = methodEnd + 1;
			int bracketOffset = traceLine.indexOf(':', pathOffset);
			String path = traceLine.substring(pathOffset, bracketOffset);
			return path;
		}

		/**
		 * Access method to the <code>String</code> mirror of the <code>Thread.dumpStack()</code> line
		 * format object that represent the program location you were interested in.
		 * 
		 * @return stack line of interest
		 */
		public String getTraceLine() {
			return traceLine;
		}

		private String callerTraceLine;
		private String traceLine;
		private int methodStart;
		private int methodEnd;
	}

	/**
	 * Container for the initial configuration of a <code>Logger</code> object. It contains a
	 * collection of fields and conventional default values. So you can subclass it if you want to
	 * proceed by incremental changes in relation to the default state of the <code>Logger</code>
	 * object, or set the desired values and pass the <code>DefaultConfig</code> object to one of
	 * the configuration methods of the <code>Logger</code> object.
	 */
	public static class DefaultConfig {
		/**
		 * The compute-location flags are not read by setConfigFromProperties; only the three
		 * levels are used.
		 */
		public Logger.Level logLevel = Logger.Level.INFO;
		public boolean computeProgramLocation = false;
		public Logger.Level consoleLogLevel = Logger.Level.INFO;
		public boolean consoleComputeProgramLocation = false;
		public Logger.Level fileLogLevel = Logger.Level.FINE;
		public boolean fileComputeProgramLocation = false;
	}

	/**
	 * Class to represent the simple logging levels.
	 */
	public static final class Level extends jp.co.velralio.advop.riservice.util.Enum {

		public static final Level ALL = new Level("ALL");
		public static final Level FINEST = new Level("FINEST");
		public static final Level FINER = new Level("FINER");
		public static final Level FINE = new Level("FINE");
		public static final Level CONFIG = new Level("CONFIG");
		public static final Level INFO = new Level("INFO");
		public static final Level WARNING = new Level("WARNING");
		public static final Level SEVERE = new Level("SEVERE");
		public static final Level OFF = new Level("OFF");
		public static final Level AKI = new Level("DEV_A");
		public static final Level ANDO = new Level("DEV_B");
		public static final Level CHOU = new Level("DEV_C");
		public static final Level TANAKA = new Level("DEV_D");
		public static final Level INABA = new Level("DEV_E");
		public static final Level ISATO = new Level("DEV_F");
		private static final long serialVersionUID = -5799679403528579517L;

		private Level(String name) {
			super(name);
		}

		/**
		 * The full set of defined constant level values.
		 */
		public static final List VALUES = jp.co.velralio.advop.riservice.util.Enum.freezeEnum(Logger.Level.class);

		/**
		 * Return the <code>Level</code> object corresponding to a given representation.
		 * 
		 * @param s <code>String</code> representation
		 * @return the <code>Level</code> object
		 */
		public static Level valueOf(String s) {
			return (Level) jp.co.velralio.advop.riservice.util.Enum.getValueOf(s, VALUES);
		}

		/**
		 * Access method to the full set of defined constant level values.
		 * 
		 * @return all of the predefined enumeration values for the <code>Level</code> class
		 */
		public final List family() {
			return VALUES;
		}

	}
	private static class CaughtLogRecord extends Logger.LogRecord {

		public CaughtLogRecord(String prefix, Logger.Level level, Throwable t, String sourceClass, String sourceMethod) {
			super(prefix, level, null, null, sourceClass, sourceMethod);
			thrown = t;
		}

		public String getMessage() {
			// For example, "Foo.bar caught java.io.IOException: msg".
			return (new StringBuffer(sourceClass)).append('.').append(sourceMethod).append(" caught ").append(thrown).toString();
		}
	}

	private static class ExitingLogRecord extends Logger.LogRecord {

		public ExitingLogRecord(String prefix, Logger.Level level, Object result, String sourceClass, String sourceMethod) {
			super(prefix, level, null, result, sourceClass, sourceMethod);
		}

		public String getMessage() {
			StringBuffer s = new StringBuffer(sourceClass);
			s.append('.').append(sourceMethod).append(" returned");
			// NO_VALUE gives "Foo.bar returned.", and any other value gives "Foo.bar returned
			// 42.".
			if (args != Logger.NO_VALUE) s.append(' ').append(args);
			s.append('.');
			return s.toString();
		}
	}

	private static class ThrowingLogRecord extends Logger.LogRecord {

		public ThrowingLogRecord(String prefix, Logger.Level level, Throwable t, String sourceClass, String sourceMethod) {
			super(prefix, level, null, null, sourceClass, sourceMethod);
			thrown = t;
		}

		public String getMessage() {
			return (new StringBuffer(sourceClass)).append('.').append(sourceMethod).append(" threw ").append(thrown).toString();
		}
	}

	private static class MessageLogRecord extends Logger.LogRecord {

		public MessageLogRecord(String prefix, Logger.Level level, Object message) {
			super(prefix, level, message, null);
		}

		public String getMessage() {
			// The message must implement Logger.Message.
			return ((Logger.Message) message).getMessage();
		}
	}

	private static class EnteringLogRecord extends Logger.LogRecord {

		public EnteringLogRecord(String prefix, Logger.Level level, Object parm, String sourceClass, String sourceMethod) {
			super(prefix, level, null, parm, sourceClass, sourceMethod);
		}

		public String getMessage() {
			StringBuffer s = new StringBuffer(sourceClass);
			s.append('.').append(sourceMethod).append('(');
			// An array argument is listed comma-separated, as in "Foo.bar(1, x) called.". Any
			// other value is printed alone, and null prints "Foo.bar() called.".
			if (args != null) {
				if (args instanceof Object[]) {
					String sep = "";
					Object[] values = (Object[]) args;
					for (int i = 0; i < values.length; ++i) {
						s.append(sep).append(values[i]);
						sep = ", ";
					}
				} else {
					s.append(args);
				}
			}
			s.append(") called.");
			return s.toString();
		}

		/**
		 * Entering records also keep the frame that called the entered method.
		 */
		protected boolean needsCaller() {
			return true;
		}
	}
}
