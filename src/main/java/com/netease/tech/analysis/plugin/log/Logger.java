/*
 * Defines the logger kinds and message levels shared by all loggers. A higher level number is more
 * verbose, and subclasses print a message only when the configured level is at least the message's
 * level.
 */
package com.netease.tech.analysis.plugin.log;

public abstract class Logger {

    public static final int LOGGER_NULL = 0x0;
    public static final int LOGGER_CONSOLE = 0x01;
    public static final int LOGGER_FILE = 0x02;

    /**
     * Example: at the default INFO (3), info, warning and error messages print, while verbose (4)
     * and debug (5) do not; a level of 0 silences everything.
     */
    public static final int DEBUG = 0x5;
    public static final int VERBOSE = 0x4;
    public static final int INFO = 0x3;
    public static final int WARNING = 0x2;
    public static final int ERROR = 0x1;

    protected int level = INFO;

    public abstract void debug(String msg, Object... args);

    public abstract void verbose(String msg, Object... args);

    public abstract void info(String msg, Object... args);

    public abstract void warning(String msg, Object... args);

    public abstract void error(String msg, Object... args);

    public abstract void error(String msg, Throwable throwable, Object... args);

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Frame 0 is this method, frame 1 is the logging method, and frame 2 is its caller. It must
     * therefore be called directly from a logging method, or the wrong location is reported. The
     * output looks like " at com.x.Y,run(Y.java:42) ".
     */
    protected static String callMethodAndLine() {
        String rst = " at ";
        StackTraceElement thisMethodStack = (new Exception()).getStackTrace()[2];
        rst = rst+thisMethodStack.getClassName() + "," ;
        rst = rst+thisMethodStack.getMethodName();
        rst = rst+"(" + thisMethodStack.getFileName();
        rst = rst+":" + thisMethodStack.getLineNumber() + ") ";
        return rst;
    }
}
