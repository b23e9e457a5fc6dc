package com.melvimex.guestapp.logging;

/**
 * Finds out which logging features the container that runs the webapp offers. Each check loads
 *  a class by its name, so this class still loads where that class is missing
 */
public class LoggingConfig {

	/**
	 * @return true if the Melvimex platform's logging classes are there, false otherwise
	 */
	public static boolean isLoggingSupported() {
		return isClassPresent("com.melvimex.platform.log.AsyncAppenderHelper");
	}

	/**
	 * @return true if log4j's EnhancedPatternLayout (log4j 1.2.16 and newer) is there, false otherwise
	 */
	public static boolean isEnhancedLogPatternSupported() {
		return isClassPresent("org.apache.log4j.EnhancedPatternLayout");
	}

	private static boolean isClassPresent(String className) {
		try {
			Class.forName(className, false, LoggingConfig.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		} catch (LinkageError e) {
			return false;
		}
	}
}
