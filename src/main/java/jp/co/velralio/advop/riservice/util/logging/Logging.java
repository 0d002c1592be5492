/*
 * Keeps one shared set of logging properties and a registry of update listeners. Each logger
 * handed out by getLogger is configured from those properties at once and registers a listener.
 * propertiesFileChanged reloads the properties and then calls every registered listener, so the
 * configuration is reapplied to every logger made so far.
 */
package jp.co.velralio.advop.riservice.util.logging;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import jp.co.velralio.advop.riservice.util.Causable;

public class Logging {
	private static final File logConfig = null;
	private static final Properties loggingProperties = new Properties();
	/**
	 * Listeners are the keys, with null values, so adding the same listener twice keeps one entry.
	 */
	private static final Map updateListeners = new HashMap();

	public static interface UpdateListener {
		void update();
	}

	public static void addUpdateListener(UpdateListener l) {
		updateListeners.put(l, null);
	}

	public static Logger getLogger(String className) {
		// The logger name is the part after the last dot: "a.b.Foo" gives "Foo", and a name
		// without a dot is used whole.
		int lastDotPos = className.lastIndexOf('.');
		String name = lastDotPos >= 0 ? className.substring(lastDotPos + 1) : className;
		return getLogger(className, name);
	}

	public static Logger getLogger(final String className, String loggerName) {
		final Logger logr = new Logger(loggerName);
		UpdateListener lis = new UpdateListener() {
			Logger logger = logr;
			public void update() {
				Properties p = Logging.getProperties();
				logger.setConfigFromProperties(p, className);
			}
		};
		// Applying the properties once here configures the new logger before any reload happens.
		lis.update();
		addUpdateListener(lis);
		return logr;
	}

	public static Properties getProperties() {
		return loggingProperties;
	}

	public static void propertiesFileChanged() {
		// Reloading comes first so each listener reads the new values.
		refreshProperties();
		for (Iterator it = updateListeners.keySet().iterator(); it.hasNext();) {
			((UpdateListener) it.next()).update();
		}
	}

	private static void refreshProperties() {
		try {
			FileInputStream filein = new FileInputStream(logConfig);
			BufferedInputStream bin = new BufferedInputStream(filein);
			try {
				// Properties.load adds and overwrites keys in the shared set, and keys absent from
				// the file keep their current values.
				loggingProperties.load(bin);
			} finally {
				bin.close();
				filein.close();
			}
		} catch (IOException e) {
			throw new Causable.RuntimeException("Exception in logging initialization", e);
		}
	}

	public static void removeUpdateListener(UpdateListener l) {
		updateListeners.remove(l);
	}
}
