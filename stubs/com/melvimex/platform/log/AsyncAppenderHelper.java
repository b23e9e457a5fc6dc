// Stand-in for the Melvimex platform's logging API, which the platform supplies at run time.
package com.melvimex.platform.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Entry point of the platform's logging: hands out its appender and keeps the guest app's subscribers.
 * The push methods are the platform's own side.
 */
public class AsyncAppenderHelper {

    private static volatile MelvimexAsyncAppender appender = new MelvimexAsyncAppender(System.out);

    private static final List<Log4jPatternLayoutSubscriber> patternSubscribers = new CopyOnWriteArrayList<Log4jPatternLayoutSubscriber>();

    private static final List<Log4jLoggerSubscriber> loggerSubscribers = new CopyOnWriteArrayList<Log4jLoggerSubscriber>();

    /**
     * @return The platform's appender, null while there is none
     */
    public static MelvimexAsyncAppender getMelvimexAsyncAppender2() {
        return appender;
    }

    /**
     * @param platformAppender The appender that the platform hands out from now on, or null for none
     */
    public static void setMelvimexAsyncAppender(MelvimexAsyncAppender platformAppender) {
        appender = platformAppender;
    }

    public static void subscribePatternLayoutUpdate(Log4jPatternLayoutSubscriber subscriber) {
        patternSubscribers.add(subscriber);
    }

    public static void unsubscribePatternLayoutUpdate(Log4jPatternLayoutSubscriber subscriber) {
        patternSubscribers.remove(subscriber);
    }

    public static void subscribeLogOverrideUpdate(Log4jLoggerSubscriber subscriber) {
        loggerSubscribers.add(subscriber);
    }

    public static void unsubscribeLogOverrideUpdate(Log4jLoggerSubscriber subscriber) {
        loggerSubscribers.remove(subscriber);
    }

    /**
     * Pushes a conversion pattern, or a clear, to every pattern subscriber
     *
     * @param pattern The log4j conversion pattern, or null to clear it
     * @return What the subscribers answered
     */
    public static String pushPatternLayout(String pattern) {
        StringBuilder answers = new StringBuilder();
        for (Log4jPatternLayoutSubscriber subscriber : patternSubscribers)
            answers.append(pattern == null ? subscriber.clearPatternLayout() : subscriber.updatePatternLayout(pattern));
        return answers.toString();
    }

    /**
     * Pushes the whole list of logger overrides to every logger subscriber
     */
    public static void pushLogOverrides(List<LogOverrideMessage> logOverrides) {
        for (Log4jLoggerSubscriber subscriber : loggerSubscribers)
            subscriber.updateLogOverrides(logOverrides);
    }
}
