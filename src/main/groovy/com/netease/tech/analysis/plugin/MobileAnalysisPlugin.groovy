/*
 * Sets up bytecode analysis for a Gradle build by storing the project, its "mobileAnalysis"
 * settings and a logger in the shared PluginContext. For Android application projects it registers
 * a Transformer; for every project it closes the shared class loader when the build finishes. After
 * evaluation it builds or extends that loader from every jar in the project's configurations. The
 * Transformer and the buildFinished hook both use this PluginContext state.
 */
package com.netease.tech.analysis.plugin

import com.android.build.gradle.AppExtension
import com.android.build.gradle.AppPlugin
import com.netease.tech.analysis.plugin.extensions.MobileAnalysisConfigExtension
import com.netease.tech.analysis.plugin.log.Logger
import com.netease.tech.analysis.plugin.transform.CustomClassLoader
import com.netease.tech.analysis.plugin.transform.Transformer
import org.gradle.api.Plugin
import org.gradle.api.Project

class MobileAnalysisPlugin implements Plugin<Project>{

    @Override
    void apply(Project project) {
        project.extensions.create("mobileAnalysis", MobileAnalysisConfigExtension)
        PluginContext.instance.mobileAnalysisConfig = project.extensions.getByType(MobileAnalysisConfigExtension)
        // Returning here also skips the afterEvaluate hook, so no class loader is built.
        if (PluginContext.instance.mobileAnalysisConfig.disable){
            return
        }
        PluginContext.instance.project = project
        PluginContext.instance.setLogger(Logger.LOGGER_CONSOLE, Logger.INFO)
        PluginContext.instance.logger.debug("hello MobileAnalysis !")
        def isApp = project.plugins.hasPlugin(AppPlugin)
        if (isApp){
            PluginContext.instance.logger.debug("app apply !")
            def android = project.extensions.getByType(AppExtension)
            def transformer = new Transformer(project)
            android.registerTransform(transformer)
        }
        // Closing releases the loader's jars, and resetting it to null makes the next
        // afterEvaluate create a new loader.
        project.gradle.buildFinished {
            // release temp classloader!
            if ( PluginContext.instance.customClassLoader != null ){
                PluginContext.instance.logger.debug("release classes !")
                PluginContext.instance.customClassLoader.close()
                PluginContext.instance.customClassLoader = null
            }
        }
        // This hook runs for library projects as well as applications.
        project.afterEvaluate {

            // A set keeps a file that appears in several configurations only once.
            Set<File> all = new HashSet<>()

            // Calling getFiles resolves each configuration's dependencies.
            // Declaration configurations such as "implementation" cannot be resolved, so they are
            // skipped.
            project.configurations.findAll { it.canBeResolved }.each { conf ->
                all.addAll(conf.getFiles())
            }

            Set<URL> urls = new HashSet<>()
            for (File file : all) {
                try {
                    URL url = file.toURI().toURL()
                    // Only jars are kept, so directories and other archives are not added to the
                    // loader.
                    if (url != null && url.getFile().endsWith(".jar")) {
                        PluginContext.instance.logger.debug("configuarion dependency: %s", url)
                        urls.add(url)
                    }
                } catch (MalformedURLException e) {
                    // A file whose URL fails is skipped, and the loop goes on.
                    e.printStackTrace()
                }
            }
            // create the shared class loader once, later evaluations only add their jars
            PluginContext.instance.customClassLoader == null ?
                    (PluginContext.instance.customClassLoader = new CustomClassLoader(urls.toArray(new URL[urls.size()]),
                            Thread.currentThread().getContextClassLoader()))
                    : PluginContext.instance.customClassLoader.addUrls(urls)
        }
    }
}
