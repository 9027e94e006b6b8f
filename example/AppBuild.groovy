/*
 * The start: plays the Android build's part for one app, since Gradle and the Android build cannot
 * run here. Arguments: release|debug OUT_DIR INPUT..., each INPUT a classes directory or a jar;
 * -DtraceStack=true sets mobileAnalysis.traceStack as a build script would.
 */
package example

import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.AppExtension
import com.android.build.gradle.AppPlugin
import com.android.build.gradle.internal.pipeline.TransformManager
import com.netease.tech.analysis.plugin.MobileAnalysisPlugin
import com.netease.tech.analysis.plugin.extensions.MobileAnalysisConfigExtension
import org.gradle.api.Project

/**
 * Runs the app's build without Gradle: the static build method sets up a project, turns the input
 * files into transform inputs and runs each registered transform, and main only parses arguments
 * and prints where the results went.
 */
class AppBuild {

    static void main(String[] args) {
        File outDir = new File(args[1])
        // args.drop(2) gives an empty list when only two arguments are given, so the transforms
        // then run on no inputs.
        build(args[0], outDir, args.drop(2).collect { new File(it) })
        println("outputs: " + new File(outDir, "transforms"))
        println("rewritten classes: " + new File(outDir, "build/mobileanalysis"))
    }

    /**
     * Applies AppPlugin before the analysis plug-in, since AppPlugin creates the android extension
     * (AppExtension) in which the registered transform is looked up later. Sets traceStack before
     * evaluate, so the afterEvaluate actions see it, then runs each registered transform once over
     * all inputs and returns the project.
     */
    static Project build(String variant, File outDir, List<File> inputFiles) {
        outDir.mkdirs()
        Project project = new Project(buildDir: new File(outDir, "build"))
        project.plugins.apply(AppPlugin)
        project.plugins.apply(MobileAnalysisPlugin)
        // Boolean.getBoolean reads the system property traceStack; it is true only for the text
        // "true", case ignored, so an unset property leaves the flag false.
        project.extensions.getByType(MobileAnalysisConfigExtension).traceStack = Boolean.getBoolean("traceStack")
        project.evaluate()

        // The task path ends in the capitalized variant, e.g. "release" gives
        // ":app:transformClassesWithMobileAnalysisTransformerForRelease"; the tests show any
        // variant but debug or release makes the transform throw.
        Context context = [getPath: { ":app:transformClassesWithMobileAnalysisTransformerFor" + variant.capitalize() }] as Context
        // Each input becomes a map that answers the content getters: its file name, the file,
        // class content and full-project scope.
        def contents = inputFiles.collect { File file ->
            [getName: { file.name }, getFile: { file }, getContentTypes: { TransformManager.CONTENT_CLASS },
             getScopes: { TransformManager.SCOPE_FULL_PROJECT }]
        }
        // Directories become DirectoryInput and every other file, jars included, becomes JarInput;
        // each getter call filters the list again.
        TransformInput input = [
                getDirectoryInputs: { contents.findAll { it.getFile().isDirectory() }.collect { it as DirectoryInput } },
                getJarInputs      : { contents.findAll { !it.getFile().isDirectory() }.collect { it as JarInput } }] as TransformInput
        // A JAR output goes to transforms/NAME.jar and a directory output to transforms/NAME, so a
        // directory named classes is written to transforms/classes.
        TransformOutputProvider outputProvider = [getContentLocation: { String name, types, scopes, Format format ->
            new File(outDir, "transforms/" + name + (format == Format.JAR ? ".jar" : ""))
        }] as TransformOutputProvider
        // finishBuild sits in finally so the buildFinished actions, which the tests show clearing
        // the plug-in's class loader, run even when a transform throws.
        try {
            project.extensions.getByType(AppExtension).transforms.each {
                // One input, no referenced inputs and isIncremental false.
                it.transform(context, [input], [], outputProvider, false)
            }
        } finally {
            project.gradle.finishBuild()
        }
        project
    }
}
