package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;

/**
 * Bundle log. Writes to the program's standard output, with the OSGi LogService
 * levels: 1 error, 2 warning, 3 info and 4 debug. Debug messages are written
 * only when the framework property "mbs.debug" is "true".
 */
public class Log {

	private static final String[] LEVELS = { "", "ERROR", "WARNING", "INFO",
			"DEBUG" };

	/**
	 * Name of the bundle that logs.
	 */
	private final String name;

	/**
	 * Whether debug messages are written.
	 */
	private final boolean debug;

	/**
	 * Creates the log of a bundle.
	 * 
	 * @param context
	 *            the context of the bundle that logs
	 */
	public Log(final BundleContext context) {
		this.name = context.getBundle().getSymbolicName();
		this.debug = "true".equals(context.getProperty("mbs.debug"));
	}

	/**
	 * @return true when debug messages are written
	 */
	public boolean getDebug() {
		return this.debug;
	}

	public void error(final String message, final Throwable t) {
		log(1, message, t);
	}

	public void warning(final String message, final Throwable t) {
		log(2, message, t);
	}

	/**
	 * Writes a message of the given level, and the stack trace of t if it is
	 * not null.
	 */
	public void log(final int level, final String message, final Throwable t) {
		if (level > 3 && !this.debug) {
			return;
		}
		System.out.println('[' + this.name + "] " + LEVELS[level] + ": "
				+ message);
		if (null != t) {
			t.printStackTrace(System.out);
		}
	}

	/**
	 * Writes the used and total heap of the JVM as a debug message.
	 */
	public void printMeasurements() {
		final Runtime rt = Runtime.getRuntime();
		log(4, "Measurements: used heap " + (rt.totalMemory() - rt.freeMemory())
				+ " bytes, total heap " + rt.totalMemory() + " bytes", null);
	}

	/**
	 * Flushes what was written.
	 */
	public void close() {
		System.out.flush();
	}
}
