/*
 * Stand-in for Gradle's LoggingManager, which cannot run here: the Transform API's Context returns
 * it, and the plug-in never calls it.
 */
package org.gradle.api.logging

interface LoggingManager {
}
