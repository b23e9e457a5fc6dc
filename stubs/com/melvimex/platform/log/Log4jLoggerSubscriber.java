// Stand-in for the Melvimex platform's logging API, which the platform supplies at run time.
package com.melvimex.platform.log;

import java.util.List;

/**
 * Receives the whole list of logger overrides each time the platform pushes it
 */
public interface Log4jLoggerSubscriber {

    void updateLogOverrides(List<LogOverrideMessage> logOverrides);
}
