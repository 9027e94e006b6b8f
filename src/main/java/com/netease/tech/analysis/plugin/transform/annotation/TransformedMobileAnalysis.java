package com.netease.tech.analysis.plugin.transform.annotation;

/**
 * 表示已经进行过字节码注入。
 */
public @interface TransformedMobileAnalysis {
}
