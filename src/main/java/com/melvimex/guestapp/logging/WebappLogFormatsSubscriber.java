/*
 * Applies platform pattern updates and clears to every appender attached to the root logger and to
 * each logger log4j currently holds. Both updatePatternLayout and clearPatternLayout go through
 * updateAll, which walks loggers, then each logger's appenders, and joins one newline-prefixed
 * report line per appender into the returned text. The layout factory is the only state and builds
 * each replacement layout. An appender attached to several loggers is visited and reported once
 * per logger.
 */
package com.melvimex.guestapp.logging;

import com.melvimex.platform.log.Log4jPatternLayoutSubscriber;

import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Subscriber that takes log format pattern updates from the platform and updates the appenders of all loaded loggers
 */
class WebappLogFormatsSubscriber implements
        Log4jPatternLayoutSubscriber {

    private final PatternLayoutFactory layoutFactory;
    
    public WebappLogFormatsSubscriber() {
    	// One factory is built here and reused for every appender on every update.
    	this.layoutFactory = new PatternLayoutFactory();
    	
    	// This logs through log4j itself, so a failure here makes LoggingContextListener keep the
    	// error and leave format propagation disabled.
    	Logger.getLogger(this.getClass()).debug("Initializing Melvimex logging log formats");
    }
    
    /**
     * Passing null gives every appender on every loaded logger log4j's default PatternLayout.
     */
    @Override
    public String clearPatternLayout() {
        return updateAll(null);
    }

    @Override
    public String updatePatternLayout(final String logPatternMsg) {
        return updateAll(logPatternMsg);
    }

    /**
     * Update all loggers with the new log pattern or clears the pattern if null is passed in
     * @param newLogPattern New pattern (log4j conversion pattern) to apply or null if we should clear out and use default
     * @return The output text
     */
    private String updateAll(final String newLogPattern) {
        String result = "";
        
        // The root logger is handled on its own because LogManager.getCurrentLoggers does not
        // return it.
        result = result + updateLoggerAppenders(Logger.getRootLogger(), newLogPattern);
        
        final Enumeration<Logger> loggers = LogManager.getCurrentLoggers();
        while (loggers.hasMoreElements()) {
            final Logger logger = loggers.nextElement();
            result = result + updateLoggerAppenders(logger, newLogPattern);
        }

        return result;
    }
    
    private String updateLoggerAppenders(Logger logger, String format) {
        String result = "";
        
        final Enumeration<Appender> loggerAppenders = logger.getAllAppenders();
                
        // The null check keeps a logger without an appender enumeration from failing the whole
        // update.
        while (loggerAppenders != null && loggerAppenders.hasMoreElements()) {
            final Appender appender = loggerAppenders.nextElement();
            result = result + updateLog4jAppenderPattern(appender, format);
        }
        
        return result;
    }

    private String updateLog4jAppenderPattern(final Appender appender,
            final String format) {
        String result = "";
        
        if (format != null) {
            final Layout layout = appender.getLayout();
            // Only a PatternLayout with the same conversion pattern is skipped: with "%d %m%n" in
            // place, "%d %m%n" gives a skip line and "%m%n" a new layout. Any other layout class,
            // or a null layout, is always replaced.
            if (layout instanceof PatternLayout) {
                final PatternLayout patternLayout = (PatternLayout) layout;
                if (patternLayout.getConversionPattern() != null
                        && patternLayout.getConversionPattern().equals(format)) {
                    result = result
                            + "\nFound a log pattern the same as the existing one, skipping Appender: "
                            + appender.getClass().getName();
                } else {
                    final Layout newLayout = layoutFactory.createLayout(format);

                    appender.setLayout(newLayout);
                    result = result
                            + "\nUpdated application Log4j pattern to new format "
                            + format + " for Appender: "
                            + appender.getClass().getName();
                }
            } else {
                final Layout newLayout = layoutFactory.createLayout(format);

                appender.setLayout(newLayout);
                result = result
                        + "\nUpdated application Log4j pattern to new format "
                        + format + " for Appender: "
                        + appender.getClass().getName();
            }
        } else {
            // The no-argument PatternLayout uses log4j's default conversion pattern, which is
            // "%m%n".
            appender.setLayout(new PatternLayout());
            result = result
                    + "\nCleared application Log4j pattern from Appender: "
                    + appender.getClass().getName();
        }
        
        return result;
    }
}
