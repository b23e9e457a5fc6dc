package com.melvimex.guestapp.logging;

import com.melvimex.platform.log.MelvimexAsyncAppender;
import com.melvimex.platform.log.AsyncAppenderHelper;
import com.melvimex.platform.log.GuestAppLoggingEvent;

import java.util.Date;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Grabs a log4j 1.x logging event and converts it to a GuestAppLoggingEvent for the platform appender
 */
public class MelvimexPlatformAppender extends AppenderSkeleton {

    /**
     * The maximum number of event conversion errors needed to occur before we stop trying to send events to the platform
     */
    private static final int MAX_APPEND_EVENT_FAILURES = 10;

    /**
     * The wrapped Melvimex application logging event appender
     */
    private MelvimexAsyncAppender wrappedAppender;

    /**
     * How many failiures we've had sending an application event to the platform, once failiures
     * hit the maximum we will stop sending any events to the platform
     */
    private int appendEventConvertFailiures = 0;

    /**
     * If true we are running in a container with ancient log4j, logging details are degraded
     */
    private boolean usingAncientLog4j = false;

    /**
     * Builds the wrapped appender and runs the old-log4j probe before any event arrives. If the
     * helper returns null here, append() retries on each event.
     */
    public MelvimexPlatformAppender() {
        this.initAppender();
    }

    @Override
    protected void append(LoggingEvent event) {
        // lets handle the case where we tank on our initial appender build and have a log line
        //  come in
        if (this.wrappedAppender == null)
            this.initAppender();
        
        // Once MAX_APPEND_EVENT_FAILURES failures have built up, every later event is dropped
        // without notice. The counter is never reset for the life of this appender.
        if (this.wrappedAppender != null && this.appendEventConvertFailiures < MAX_APPEND_EVENT_FAILURES) {
            try {
                GuestAppLoggingEvent guestAppEvent = this.buildGuestAppEvent(event);
                this.wrappedAppender.appendClientEvent(guestAppEvent);
            } catch (Throwable t) {
                // Failures from appendClientEvent count toward the limit the same as conversion
                // failures. The failure that reaches the limit logs ERROR and earlier ones log WARN,
                // so the shutdown is reported exactly once.
                this.appendEventConvertFailiures++;
                
                // don't actually throw this error lest we kill someone's application
                if (this.appendEventConvertFailiures == MAX_APPEND_EVENT_FAILURES) {
                    MelvimexPlatformAppender.forcedPlatformLog(MelvimexPlatformAppender.class.getName(), 
                            "Reached maximum client event conversion limit, shutting down Melvimex platform appender",
                            "ERROR", t);
                } else {
                    MelvimexPlatformAppender.forcedPlatformLog(MelvimexPlatformAppender.class.getName(), 
                            "Failed to convert application logging event to guest app event", "WARN", t);
                }
            }
        }
    }

    /**
     * Initialize the wrapped appender synchronized so we don't double initialize the appender
     */
    private synchronized void initAppender() {
        // May return null. The probe below still runs in that case, and append() calls this method
        // again on the next event.
        this.wrappedAppender = AsyncAppenderHelper.getMelvimexAsyncAppender2();
        
        try {
            // test that we can make a guest app event out of this. log4j versions prior to 1.2.16 
            	//   do NOT have access to the FQN class name
            Logger testLogger = Logger.getLogger(MelvimexPlatformAppender.class);
            // Any Throwable from this probe switches on degraded mode, not only an old log4j
            // version. The flag is never set back to false, even if a later call to this method
            // succeeds.
            this.buildGuestAppEvent(new LoggingEvent(Logger.class.getName(), testLogger, Level.DEBUG, "Client event conversion test", null));
        } catch (Throwable t) {
            this.usingAncientLog4j = true;
            forcedPlatformLog(MelvimexPlatformAppender.class.getName(), "Detected old log4j version, attempting to keep logging details, albeit degraded. Upgrade to log4j 1.2.16 or newer", "WARN", t);
        }
    }

    @Override
    public void close() {
        // don't need to close anything here!
    }

    @Override
    public boolean requiresLayout() {
        // We don't need to have a formatter sent to us as we will handle log formatting 
        return false;
    }

    /**
     * Builds a GuestAppLoggingEvent from an Java/Log4j event
     *
     * @param event Log4j event to convert into a GuestAppLoggingEvent
     * @return A filled in GuestAppLoggingEvent instance
     */
    private GuestAppLoggingEvent buildGuestAppEvent(LoggingEvent event) {
        GuestAppLoggingEvent guestAppEvent = new GuestAppLoggingEvent();
        guestAppEvent.setLoggerName(event.getLoggerName());

        // A null level leaves the level name unset rather than failing the conversion.
        if (event.getLevel() != null)
            guestAppEvent.setLevelName(event.getLevel().toString());

        guestAppEvent.setMessage(event.getMessage());
        guestAppEvent.setNdc(event.getNDC());
        guestAppEvent.setThreadName(event.getThreadName());
        
        if (event.getThrowableInformation() != null)
            guestAppEvent.setThrowable(event.getThrowableInformation().getThrowable());
        
        // Reads the public timeStamp field directly, which exists in every log4j 1.x version.
        guestAppEvent.setTimeStamp(event.timeStamp);

        // In degraded mode, properties are not copied and the FQN is fixed to the Logger class
        // name.
        if (!this.usingAncientLog4j) {
            // Attempt to get the FQN of the category class and set that, will bomb out if running in container with
            //  too old a version of log4j
            guestAppEvent.setFqnOfCategoryClass(event.getFQNOfLoggerClass());
            guestAppEvent.setProperties(event.getProperties());
        } else {
            guestAppEvent.setFqnOfCategoryClass(Logger.class.getName());
        }

        return guestAppEvent;
    }

    /**
     * Force log an event to the Melvimex platform logger, this is useful for when we are trying to see why things fail in
     * a container and we don't have access to standard Java logging mechanisms
     *
     * @param loggerName Name of the logger to use
     * @param msg Message to log
     * @param levelName Level to log at
     * @param error An optional error to log along with it
     */
    public static void forcedPlatformLog(String loggerName, String msg, String levelName, Throwable error) {
        // Catches every Throwable so a platform logging failure never reaches the caller. LogLog
        // is the only fallback.
        try {
        	// Use the helper to avoid NCDFE
            MelvimexAsyncAppender platformAppender = AsyncAppenderHelper.getMelvimexAsyncAppender2();

            // Null means no platform appender is available, and the message is dropped.
            if (platformAppender != null) {
                // If not null then we know the GuestAppLoggingEvent class should always be available
                GuestAppLoggingEvent guestAppEvent = new GuestAppLoggingEvent();
                guestAppEvent.setTimeStamp(new Date().getTime());
                guestAppEvent.setFqnOfCategoryClass(Logger.class.getName());
                guestAppEvent.setLoggerName(loggerName);
                guestAppEvent.setLevelName(levelName);
                guestAppEvent.setMessage(msg);
                guestAppEvent.setThreadName(Thread.currentThread().getName());
                if (error != null)
                    guestAppEvent.setThrowable(error);
                
                platformAppender.appendClientEvent(guestAppEvent);
            }           
        } catch (Throwable t) {
            // fall back to log4j's internal logging
            LogLog.error("Failed to force log application event to the platform", t);
        }
    }
}
