/*
 * Stand-in for the Android build's application plug-in, which cannot run here: applying it adds
 * the "android" extension.
 */
package com.android.build.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project

class AppPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        project.extensions.create("android", AppExtension)
    }
}
