/*
 * Holds two boolean properties; Groovy leaves both false until they are assigned.
 */
package com.netease.tech.analysis.plugin.extensions

class MobileAnalysisConfigExtension {
    boolean traceStack
    boolean disable
}
