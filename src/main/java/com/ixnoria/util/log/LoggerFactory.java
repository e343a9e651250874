/*
 * Gives every caller one shared Logger, created at class load.
 */
package com.ixnoria.util.log;

public final class LoggerFactory {
	private static final Logger logger = new Logger();

	public static Logger getLogger() {
		return logger;
	}
}
