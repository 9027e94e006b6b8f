/*
 * Each of the six overridden methods, from debug through both error forms, has an empty body, so
 * any message passed to them is dropped, along with its format arguments or throwable.
 */
package com.netease.tech.analysis.plugin.log;

/**
 * Prints nothing, whatever the level.
 */
public class LoggerNull extends Logger {

    @Override
    public void debug(String msg, Object... args) {
    }

    @Override
    public void verbose(String msg, Object... args) {
    }

    @Override
    public void info(String msg, Object... args) {
    }

    @Override
    public void warning(String msg, Object... args) {
    }

    @Override
    public void error(String msg, Object... args) {
    }

    @Override
    public void error(String msg, Throwable throwable, Object... args) {
    }
}
