/*
 * Prints log messages to standard output. Each message is formatted, tagged with its level, and
 * ends with the caller's class, method, file and line, but only when the configured level allows
 * that kind of message.
 */
package com.netease.tech.analysis.plugin.log;

public class LoggerConsole extends Logger {

    @Override
    public void debug(String msg, Object... args) {
        // msg is a String.format pattern, so a literal percent sign must be written as %%, or
        // formatting throws.
        if (level >= DEBUG) {
            String message = String.format(msg, args);
            message = message+callMethodAndLine();
            print("DEBUG", message);
        }
    }

    @Override
    public void verbose(String msg, Object... args) {
        if (level >= VERBOSE) {
            String message = String.format(msg, args);
            message = message+callMethodAndLine();
            print("VERBOSE", message);
        }
    }

    @Override
    public void info(String msg, Object... args) {
        if (level >= INFO) {
            String message = String.format(msg, args);
            message = message+callMethodAndLine();
            print("INFO", message);
        }
    }

    @Override
    public void warning(String msg, Object... args) {
        if (level >= WARNING) {
            String message = String.format(msg, args);
            message = message + callMethodAndLine();
            print("WARN", message);
        }
    }

    @Override
    public void error(String msg, Object... args) {
        // ERROR is 1, so error messages print at every level of 1 or above.
        if (level >= ERROR) {
            String message = String.format(msg, args);
            message = message+callMethodAndLine();
            print("ERROR", message);
        }
    }

    @Override
    public void error(String msg, Throwable throwable, Object... args) {
        if (level >= ERROR) {
            String message = String.format(msg, args);
            // The throwable is added through its toString, so only its class and message appear,
            // not its stack trace.
            message = message+callMethodAndLine() + "\r\n" + throwable;
            print("ERROR", message);
        }
    }

    /**
     * Protected, so a subclass can send the tagged line elsewhere while keeping the same level
     * checks.
     */
    protected void print(String level, String message) {
        System.out.println("[" + level + "] " + message);
    }

}
