/*
 * Stand-in for the Android build's "android" extension, which cannot run here: it keeps the boot
 * classpath and the registered transforms, which the host then runs on every variant.
 */
package com.android.build.gradle

import com.android.build.api.transform.Transform

class AppExtension {

    List<File> bootClasspath = []
    List<Transform> transforms = []

    void registerTransform(Transform transform, Object... dependencies) {
        transforms << transform
    }
}
