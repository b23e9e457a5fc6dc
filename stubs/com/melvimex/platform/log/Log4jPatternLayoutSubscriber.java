// Stand-in for the Melvimex platform's logging API, which the platform supplies at run time.
package com.melvimex.platform.log;

/**
 * Receives the log4j conversion patterns that the platform pushes
 */
public interface Log4jPatternLayoutSubscriber {

    /**
     * @param pattern The log4j conversion pattern to apply
     * @return Report lines for the platform
     */
    String updatePatternLayout(String pattern);

    /**
     * @return Report lines for the platform
     */
    String clearPatternLayout();
}
