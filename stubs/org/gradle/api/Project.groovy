/*
 * Stand-in for Gradle's Project, which cannot run here: the members the plug-in calls (buildDir,
 * extensions, plugins, gradle.buildFinished, afterEvaluate, configurations), and the host's own
 * calls evaluate() and gradle.finishBuild() that fire the afterEvaluate and buildFinished closures.
 */
package org.gradle.api

class Project {

    File buildDir
    ExtensionContainer extensions = new ExtensionContainer()
    PluginContainer plugins = new PluginContainer(this)
    Gradle gradle = new Gradle()
    List<Configuration> configurations = []
    private List<Closure> afterEvaluateActions = []

    void afterEvaluate(Closure action) {
        afterEvaluateActions << action
    }

    /** Host call: the build script has run. */
    void evaluate() {
        afterEvaluateActions.each { it.call(this) }
    }

    static class ExtensionContainer {
        private Map<String, Object> extensions = [:]

        def <T> T create(String name, Class<T> type) {
            T extension = type.newInstance()
            extensions[name] = extension
            extension
        }

        def <T> T getByType(Class<T> type) {
            T extension = extensions.values().find { type.isInstance(it) } as T
            if (extension == null) {
                throw new IllegalStateException("Extension of type ${type.name} does not exist")
            }
            extension
        }
    }

    static class PluginContainer {
        private Project project
        private List<Plugin> applied = []

        PluginContainer(Project project) {
            this.project = project
        }

        void apply(Class<? extends Plugin> type) {
            Plugin plugin = type.newInstance()
            applied << plugin
            plugin.apply(project)
        }

        boolean hasPlugin(Class<? extends Plugin> type) {
            applied.any { type.isInstance(it) }
        }
    }

    static class Gradle {
        private List<Closure> buildFinishedActions = []

        void buildFinished(Closure action) {
            buildFinishedActions << action
        }

        /** Host call: the build has finished. */
        void finishBuild() {
            buildFinishedActions.each { it.call() }
        }
    }

    /**
     * A configuration's resolved files, such as the jars of an app's dependencies. A declaration
     * configuration such as "implementation" cannot be resolved, so asking for its files throws.
     */
    static class Configuration {
        Set<File> files = []
        boolean canBeResolved = true

        Set<File> getFiles() {
            if (!canBeResolved) {
                throw new IllegalStateException("Resolving this configuration is not allowed")
            }
            files
        }
    }
}
