/*
 * Installs a MelvimexAsyncAppender that prints into a byte buffer as the platform's appender.
 * log4j is then configured so the root logger writes through MelvimexPlatformAppender, and the
 * tests check the forwarded fields, the limit on conversion failures, and the per-event lookup of
 * the platform appender.
 */
package com.melvimex.guestapp.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvimex.platform.log.AsyncAppenderHelper;
import com.melvimex.platform.log.MelvimexAsyncAppender;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.NDC;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Logs through log4j to a MelvimexPlatformAppender named in the log4j configuration
 */
public class MelvimexPlatformAppenderTest {

    private final ByteArrayOutputStream platform = new ByteArrayOutputStream();
    private final Logger cart = Logger.getLogger("com.acme.shop.Cart");

    @Before
    public void setUp() {
        LogManager.resetConfiguration();
        // The platform appender is held statically and otherwise prints to System.out, so each
        // test installs a fresh one on its own buffer.
        AsyncAppenderHelper.setMelvimexAsyncAppender(new MelvimexAsyncAppender(new PrintStream(platform, true)));
    }

    @After
    public void tearDown() {
        LogManager.resetConfiguration();
        // MDC and NDC are kept per thread, so removing them stops "user" and "req-7" from reaching
        // later tests on the same thread.
        MDC.remove("user");
        NDC.remove();
    }

    private static void configureLog4j() {
        Properties config = new Properties();
        // DEBUG on the root lets the info and warn calls through to the appender named "platform".
        config.setProperty("log4j.rootLogger", "DEBUG, platform");
        config.setProperty("log4j.appender.platform", MelvimexPlatformAppender.class.getName());
        PropertyConfigurator.configure(config);
    }

    private int count(String text) {
        // The text is a regular expression, so dots in class names match any character. The limit
        // -1 makes pieces minus one equal the number of matches.
        return platform.toString().split(text, -1).length - 1;
    }

    @Test
    public void forwardsEventFieldsToPlatform() {
        configureLog4j();
        MDC.put("user", "ann");
        NDC.push("req-7");

        cart.warn("stock low", new IllegalStateException("boom"));

        String line = platform.toString();
        assertTrue(line.contains("WARN com.acme.shop.Cart - stock low"));
        // No async appender is configured, so the event carries the calling thread's name.
        // Logger.warn is defined on Category, which becomes the fqn.
        assertTrue(line.contains("thread=" + Thread.currentThread().getName() + ", ndc=req-7, fqn=org.apache.log4j.Category"));
        // MDC values reach the event's properties map, which prints as "user=ann".
        assertTrue(line.contains("user=ann"));
        assertTrue(line.contains("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void tenthFailureIsReportedAsErrorAndForwardingStops() {
        configureLog4j();
        // An object whose toString throws makes every conversion of its message fail.
        Object unprintable = new Object() {
            @Override
            public String toString() {
                throw new IllegalStateException("unprintable");
            }
        };

        for (int i = 0; i < 10; i++)
            cart.info(unprintable);
        cart.info("after the limit");

        // The test expects failures 1 to 9 as WARN lines from the appender's class and the tenth
        // as one ERROR.
        assertEquals(9, count("WARN " + MelvimexPlatformAppender.class.getName() + " - Failed to convert"));
        assertEquals(1, count("ERROR " + MelvimexPlatformAppender.class.getName() + " - Reached maximum"));
        // After the tenth failure even a printable message is no longer forwarded.
        assertFalse(platform.toString().contains("after the limit"));
    }

    @Test
    public void retriesPlatformAppenderAtEachEvent() {
        MelvimexAsyncAppender platformAppender = AsyncAppenderHelper.getMelvimexAsyncAppender2();
        // With no platform appender, the first event must be dropped rather than kept for later.
        AsyncAppenderHelper.setMelvimexAsyncAppender(null);
        configureLog4j();
        cart.info("before the platform");

        // Forwarding works once the appender is back, so it is looked up at each event, not when
        // log4j is configured.
        AsyncAppenderHelper.setMelvimexAsyncAppender(platformAppender);
        cart.info("with the platform");

        assertFalse(platform.toString().contains("before the platform"));
        assertTrue(platform.toString().contains("INFO com.acme.shop.Cart - with the platform"));
    }
}
