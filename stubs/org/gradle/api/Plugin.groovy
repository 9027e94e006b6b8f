/*
 * Stand-in for Gradle's Plugin, which cannot run here: what a build applies to a project.
 */
package org.gradle.api

interface Plugin<T> {
    void apply(T target)
}
