/*
 * Starts a Jetty servlet context with LoggingContextListener and checks how platform pushes reach
 * log4j. Three appenders are set up: root with a different pattern, com.acme.shop with no layout,
 * and com.acme.audit already using PATTERN. Tests push through AsyncAppenderHelper and check
 * layouts, logger levels and report text. Each test starts from a reset log4j configuration and a
 * freshly started listener.
 */
package com.melvimex.guestapp.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melvimex.platform.log.AsyncAppenderHelper;
import com.melvimex.platform.log.LogOverrideMessage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;

import org.apache.log4j.Appender;
import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ListenerHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.log.StdErrLog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the listener in a Jetty servlet context, as a webapp's registration would, and pushes from the platform
 */
public class LoggingContextListenerTest {

    /**
     * Both the pushed pattern and the audit appender's existing pattern, so that appender is
     * expected to be skipped.
     */
    private static final String PATTERN = "%-5p [%c] %m%n";

    /**
     * Receives the servlet context's log, where the listener's startup messages are checked.
     */
    private final ByteArrayOutputStream contextLog = new ByteArrayOutputStream();
    private Server server;
    private Appender rootAppender;
    private Appender shopAppender;
    private Appender samePatternAppender;

    @Before
    public void startWebapp() throws Exception {
        // Clears appenders and levels left by earlier tests so that report counts and null levels
        // are exact.
        LogManager.resetConfiguration();
        rootAppender = addAppender(Logger.getRootLogger(), new PatternLayout("%m%n"));
        // A null layout; the tests expect this appender to receive an EnhancedPatternLayout or
        // default layout like the others.
        shopAppender = addAppender(Logger.getLogger("com.acme.shop"), null);
        samePatternAppender = addAppender(Logger.getLogger("com.acme.audit"), new PatternLayout(PATTERN));

        StdErrLog log = new StdErrLog("webapp");
        // Autoflush makes each message visible in contextLog as soon as it is written.
        log.setStdErrStream(new PrintStream(contextLog, true));
        ServletContextHandler context = new ServletContextHandler();
        context.setLogger(log);
        context.getServletHandler().addListener(new ListenerHolder(LoggingContextListener.class));
        server = new Server();
        server.setHandler(context);
        // Starting runs the listener's context initialisation, which the tests expect to subscribe
        // to both kinds of push.
        server.start();
    }

    @After
    public void stopWebapp() throws Exception {
        // AsyncAppenderHelper keeps subscribers in static lists, so stopping is needed to keep one
        // test's listener from answering another test's pushes.
        server.stop();
        LogManager.resetConfiguration();
    }

    private static Appender addAppender(Logger logger, Layout layout) {
        Appender appender = new WriterAppender(layout, new StringWriter());
        logger.addAppender(appender);
        return appender;
    }

    private static LogOverrideMessage tag(String text, String level) {
        return new LogOverrideMessage("Tag", text, level);
    }

    @Test
    public void startUpLogsEnabledAndSubscribesBothSubscribers() {
        assertTrue(contextLog.toString().contains("Melvimex application platform logging features enabled"));
        assertTrue(contextLog.toString().contains("Melvimex application log4j format propagation enabled"));

        // The listener's answer is the whole return value here, so the text must come from its
        // report.
        assertTrue(AsyncAppenderHelper.pushPatternLayout(PATTERN).contains("Updated application Log4j pattern"));
        AsyncAppenderHelper.pushLogOverrides(Collections.singletonList(tag("com.acme.shop", "ERROR")));
        assertEquals(Level.ERROR, Logger.getLogger("com.acme.shop").getLevel());
    }

    @Test
    public void shutdownUnsubscribesBothSubscribers() throws Exception {
        // With the listener stopped, no subscriber is left: the empty StringBuilder makes the push
        // return "".
        server.stop();
        Layout rootLayout = rootAppender.getLayout();

        assertEquals("", AsyncAppenderHelper.pushPatternLayout(PATTERN));
        AsyncAppenderHelper.pushLogOverrides(Collections.singletonList(tag("com.acme.shop", "ERROR")));
        // assertSame shows no new layout object was installed, not merely an equal one.
        assertSame(rootLayout, rootAppender.getLayout());
        // A null level means the logger still inherits its level, so the override was not applied.
        assertNull(Logger.getLogger("com.acme.shop").getLevel());
    }

    @Test
    public void patternReachesRootAndLoggerAppendersAndSkipsSamePattern() {
        // Kept before the push so assertSame can show the audit appender's layout object was not
        // replaced.
        Layout samePatternLayout = samePatternAppender.getLayout();

        String report = AsyncAppenderHelper.pushPatternLayout(PATTERN);

        for (Appender appender : Arrays.asList(rootAppender, shopAppender)) {
            assertTrue(appender.getLayout() instanceof EnhancedPatternLayout);
            assertEquals(PATTERN, ((EnhancedPatternLayout) appender.getLayout()).getConversionPattern());
        }
        assertSame(samePatternLayout, samePatternAppender.getLayout());
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts
        // occurrences: "xAyAz" on "A" gives 3 pieces, 2 matches. The expected 2 are root and shop.
        assertEquals(2, report.split("Updated application Log4j pattern to new format", -1).length - 1);
        assertTrue(report.contains("Found a log pattern the same as the existing one, skipping Appender"));
    }

    @Test
    public void clearGivesEveryAppenderTheDefaultLayout() {
        String report = AsyncAppenderHelper.pushPatternLayout(null);

        // Clearing also resets the audit appender and the one that had no layout, giving three
        // reports.
        for (Appender appender : Arrays.asList(rootAppender, shopAppender, samePatternAppender))
            assertEquals(PatternLayout.DEFAULT_CONVERSION_PATTERN, ((PatternLayout) appender.getLayout()).getConversionPattern());
        assertEquals(3, report.split("Cleared application Log4j pattern from Appender", -1).length - 1);
    }

    @Test
    public void tagOverridesNameLoggersByPrefixAndRootAndIgnoreOtherTypes() {
        // "com.foo.*" and "com.bar*" should reach com.foo and com.bar, "root" the root logger, and
        // the "Class" type should be ignored.
        AsyncAppenderHelper.pushLogOverrides(Arrays.asList(tag("com.foo.*", "ERROR"), tag("com.bar*", "WARN"),
                tag("root", "ERROR"), new LogOverrideMessage("Class", "com.baz", "ERROR")));

        assertEquals(Level.ERROR, Logger.getLogger("com.foo").getLevel());
        assertEquals(Level.WARN, Logger.getLogger("com.bar").getLevel());
        assertEquals(Level.ERROR, Logger.getRootLogger().getLevel());
        assertNull(Logger.getLogger("com.baz").getLevel());
    }

    @Test
    public void removedOverrideInheritsAgainWhileKeptOneStays() {
        AsyncAppenderHelper.pushLogOverrides(Arrays.asList(tag("com.foo.*", "ERROR"), tag("com.bar", "WARN"), tag("root", "ERROR")));
        // The second push sends the whole list again with com.foo.* and root left out.
        AsyncAppenderHelper.pushLogOverrides(Collections.singletonList(tag("com.bar", "WARN")));

        // com.foo goes back to inheriting, while the test expects the root logger to keep ERROR.
        assertNull(Logger.getLogger("com.foo").getLevel());
        assertEquals(Level.WARN, Logger.getLogger("com.bar").getLevel());
        assertEquals(Level.ERROR, Logger.getRootLogger().getLevel());
    }
}
