/*
 * Unchecked signal that a method already carries the injection marker.
 */
package com.netease.tech.analysis.plugin.transform.exception;

public class TransformedException extends RuntimeException {
}
