package com.melvimex.guestapp.logging;

import com.melvimex.platform.log.Log4jLoggerSubscriber;
import com.melvimex.platform.log.LogOverrideMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Subscriber responsible for applying logger level overrides whenever new overrides are passed in and clearing
 * the levels of overrides that were removed
 */
class WebappLogOverrideSubscriber implements Log4jLoggerSubscriber {

    private static final String TAG_OVERRIDE_TYPE = "Tag";
    private static final String ROOTLOGGER_OVERRIDE_NAME = "root";
    /**
     * Starts empty, so the first update clears no loggers.
     */
    private List<LogOverrideMessage> oldLogOverrides = new ArrayList<LogOverrideMessage>();
    
    public WebappLogOverrideSubscriber() {
    	Logger.getLogger(WebappLogOverrideSubscriber.class).debug("Initializing application logging with root logger : " + Logger.getRootLogger());
    }
    
    @Override
    public void updateLogOverrides(List<LogOverrideMessage> logOverrides) {
        // Apply runs before clear. clearOldLoggers drops every name that the new list applies again,
        // so loggers that were just set are not reset.
        this.applyNewOverrides(logOverrides);
        this.clearOldLoggers(logOverrides);
        
        // The list is stored as passed in, and the next update compares against it.
        this.oldLogOverrides = logOverrides;
    }

    /**
     * Gets the log override tag name for a given log override
     * @param logOverride Log override to get the tag name for
     * @return The tag name
     */
    private String getLoggerName(LogOverrideMessage logOverride) {
        // Trailing wildcards map to the prefix logger, and log4j levels pass down to its
        // descendants. For example, "com.foo.*" and "com.foo*" both become "com.foo".
        String tagName = logOverride.text();
        if (tagName.endsWith(".*"))
            tagName = tagName.substring(0, tagName.length() - 2);
        else if (tagName.endsWith("*"))
            tagName = tagName.substring(0, tagName.length() - 1);
        
        return tagName;
    }
    
    /**
     * Iterate over the log overrides and add these to the current log4j loggers
     * @param logOverrides New log overrides that were passed in
     */
    private void applyNewOverrides(List<LogOverrideMessage> logOverrides) {
        for (LogOverrideMessage logOverride : logOverrides) {
            // Only overrides of type "Tag" are applied. All other types are ignored.
            if (TAG_OVERRIDE_TYPE.equals(logOverride.type())) {
                String loggerName = this.getLoggerName(logOverride);
                if (ROOTLOGGER_OVERRIDE_NAME.equals(loggerName)) {
                    // Level.toLevel returns DEBUG for an unrecognised level string.
                    Logger.getRootLogger().setLevel(Level.toLevel(logOverride.level()));
                } else {
                    final Logger logger = Logger.getLogger(loggerName);
                    logger.setLevel(Level.toLevel(logOverride.level()));
                }
            }
        }
    }

    /**
     * Clear the level of loggers whose overrides were removed (effectively inheriting the parent level)
     */
    private void clearOldLoggers(List<LogOverrideMessage> newLogOverrides) {
        List<String> oldLogOverrideNames = new ArrayList<String>();
        for (LogOverrideMessage logOverride : this.oldLogOverrides)
            if (TAG_OVERRIDE_TYPE.equals(logOverride.type()))
                oldLogOverrideNames.add(this.getLoggerName(logOverride));
        
        // remove any names that are in the old logger overrides that we have re-added
        for (LogOverrideMessage newOverride : newLogOverrides) {
            String newOverrideName = this.getLoggerName(newOverride);
            if (TAG_OVERRIDE_TYPE.equals(newOverride.type()))
                oldLogOverrideNames.removeAll(Collections.singleton(newOverrideName));
        }
        
        // clear the leftovers
        for (String name : oldLogOverrideNames) {
            // Root is skipped because the log4j root logger rejects a null level. A removed root
            // override leaves root at the last level applied.
            if (name.equals(ROOTLOGGER_OVERRIDE_NAME))
                continue;
            
            // A null level makes the logger inherit the level of its nearest ancestor.
            Logger.getLogger(name).setLevel(null);
        }
    }
}
