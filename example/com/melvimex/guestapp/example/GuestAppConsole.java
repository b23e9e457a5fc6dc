/*
 * Starts embedded Jetty on a loopback address with LoggingContextListener registered, so starting
 * the server subscribes the app to the platform's pushes. It then reads commands from standard
 * input, either pushing patterns and overrides through AsyncAppenderHelper or logging through
 * log4j, and stops the server on "quit" or end of input.
 */
package com.melvimex.guestapp.example;

import com.melvimex.guestapp.logging.LoggingContextListener;
import com.melvimex.platform.log.AsyncAppenderHelper;
import com.melvimex.platform.log.LogOverrideMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ListenerHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Example guest webapp: loads its log4j configuration, runs in embedded Jetty with LoggingContextListener
 * registered, then plays the platform's console, one command a line from standard input
 */
public class GuestAppConsole {

    public static void main(String[] args) throws Exception {
        PropertyConfigurator.configure("example/log4j.properties");

        Server server = new Server();
        // No port is set, so Jetty binds a free port when the server starts, and getLocalPort
        // reports it.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.getServletHandler().addListener(new ListenerHolder(LoggingContextListener.class));
        server.setHandler(context);
        server.start();
        System.out.println("Guest webapp started on port " + connector.getLocalPort()
                + "; commands: pattern <pattern>, clear, overrides <type>:<text>:<level> ..., log <logger> <LEVEL> <message>, quit");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String command = line.trim();
            // The limit of 4 keeps the log message whole: "log com.acme INFO out of stock" gives
            // log, com.acme, INFO and "out of stock".
            String[] words = command.split("\\s+", 4);
            if (words[0].equals("pattern") && words.length > 1) {
                // Since words[0] is "pattern", the first 7 characters are that word, and the
                // trimmed rest keeps its inner spaces: "pattern %-5p %m%n" pushes "%-5p %m%n".
                System.out.println("Platform got back:" + AsyncAppenderHelper.pushPatternLayout(command.substring(7).trim()));
            } else if (command.equals("clear")) {
                System.out.println("Platform got back:" + AsyncAppenderHelper.pushPatternLayout(null));
            } else if (words[0].equals("overrides")) {
                // Cutting the 9 characters of "overrides" leaves an empty string for a bare
                // "overrides", which pushes an empty list.
                pushOverrides(command.substring(9).trim());
            } else if (words[0].equals("log") && words.length == 4) {
                // Needs exactly four words, so "log" without a message is reported as unknown.
                // Level.toLevel turns an unknown level name into DEBUG.
                Logger.getLogger(words[1]).log(Level.toLevel(words[2]), words[3]);
            } else if (!command.isEmpty()) {
                System.out.println("Unknown command: " + command);
            }
        }

        server.stop();
    }

    /**
     * Sends all entries in one push, and one malformed entry aborts the command with nothing
     * pushed. The split limit of 3 leaves further colons in the level, so "Tag:a:b:c" gives level
     * "b:c".
     */
    private static void pushOverrides(String list) {
        List<LogOverrideMessage> overrides = new ArrayList<LogOverrideMessage>();
        for (String entry : list.isEmpty() ? new String[0] : list.split("\\s+")) {
            String[] fields = entry.split(":", 3);
            if (fields.length < 3) {
                System.out.println("Not an override, expected <type>:<text>:<level>: " + entry);
                return;
            }
            overrides.add(new LogOverrideMessage(fields[0], fields[1], fields[2]));
        }
        AsyncAppenderHelper.pushLogOverrides(overrides);
        System.out.println("Platform pushed " + overrides.size() + " override(s)");
    }
}
