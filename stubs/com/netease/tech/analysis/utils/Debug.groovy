/*
 * Stand-in for the analysis library that an app links: classes rewritten with traceStack call it on
 * entry (flag 1) and at each exit (flag -1) of every method.
 */
package com.netease.tech.analysis.utils

class Debug {

    private static final ThreadLocal<Integer> depth = ThreadLocal.withInitial { 0 }

    static void traceStack(int flag, String className, int access, String name, String desc) {
        if (flag < 0) {
            depth.set(depth.get() - 1)
        }
        println("  " * depth.get() + (flag > 0 ? "-> " : "<- ") + className + "." + name + desc)
        if (flag > 0) {
            depth.set(depth.get() + 1)
        }
    }
}
