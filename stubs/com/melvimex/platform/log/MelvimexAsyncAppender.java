// Stand-in for the Melvimex platform's logging API, which the platform supplies at run time.
package com.melvimex.platform.log;

import java.io.PrintStream;

/**
 * The platform's appender for guest app events: writes each event it receives as a line on its stream
 */
public class MelvimexAsyncAppender {

    private final PrintStream out;

    public MelvimexAsyncAppender(PrintStream out) {
        this.out = out;
    }

    public void appendClientEvent(GuestAppLoggingEvent event) {
        out.println(event.toString());
    }
}
