// Stand-in for the Melvimex platform's logging API, which the platform supplies at run time.
package com.melvimex.platform.log;

/**
 * One logger override pushed by the platform
 *
 * @param type Override type, such as "Tag"
 * @param text Logger name, "root", or a name ending in "*" or ".*"
 * @param level log4j level name
 */
public record LogOverrideMessage(String type, String text, String level) {
}
