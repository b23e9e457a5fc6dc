// Stand-in for the Melvimex platform's logging API, which the platform supplies at run time.
package com.melvimex.platform.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * A guest app's log event as the platform receives it
 */
public class GuestAppLoggingEvent {

    private String loggerName;
    private String levelName;
    private Object message;
    private String ndc;
    private String threadName;
    private Throwable throwable;
    private long timeStamp;
    private String fqnOfCategoryClass;
    private Map properties;

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    public void setNdc(String ndc) {
        this.ndc = ndc;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setFqnOfCategoryClass(String fqnOfCategoryClass) {
        this.fqnOfCategoryClass = fqnOfCategoryClass;
    }

    public void setProperties(Map properties) {
        this.properties = properties;
    }

    /**
     * @return The event as one line with all its fields, followed by the throwable's stack trace if any
     */
    @Override
    public String toString() {
        String line = "[platform] " + timeStamp + " " + levelName + " " + loggerName + " - " + message
                + " (thread=" + threadName + ", ndc=" + ndc + ", fqn=" + fqnOfCategoryClass
                + ", properties=" + properties + ")";
        if (throwable == null)
            return line;

        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace, true));
        return line + System.lineSeparator() + trace.toString().trim();
    }
}
