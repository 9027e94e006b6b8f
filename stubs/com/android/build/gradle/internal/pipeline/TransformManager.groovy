/*
 * Stand-in for the Android build's TransformManager, which cannot run here: the content type and
 * scope sets that a transform declares.
 */
package com.android.build.gradle.internal.pipeline

import com.android.build.api.transform.QualifiedContent

class TransformManager {

    static final Set<QualifiedContent.ContentType> CONTENT_CLASS =
            Collections.unmodifiableSet([QualifiedContent.DefaultContentType.CLASSES] as Set<QualifiedContent.ContentType>)

    static final Set<QualifiedContent.Scope> SCOPE_FULL_PROJECT = Collections.unmodifiableSet(EnumSet.of(
            QualifiedContent.Scope.PROJECT, QualifiedContent.Scope.SUB_PROJECTS, QualifiedContent.Scope.EXTERNAL_LIBRARIES))
}
