/*
 * Checks the plug-in from applying it to a project through running its transform. Applying
 * registers one transform and sets a console logger at INFO, and evaluation builds the custom
 * class loader from the jars in the resolvable configurations. A debug build copies every input
 * unchanged, a bad variant, a null task path or an unreadable jar throws, and traceStack makes
 * each method report its entry and exit. setLogger switches the logger type and level.
 * PluginContext.instance is one shared object, and these tests change its logger and project
 * without resetting them.
 */
package com.netease.tech.analysis.plugin

import com.android.build.api.transform.Context
import com.android.build.api.transform.TransformException
import com.android.build.gradle.AppExtension
import com.android.build.gradle.AppPlugin
import com.netease.tech.analysis.plugin.log.Logger
import com.netease.tech.analysis.plugin.log.LoggerConsole
import com.netease.tech.analysis.plugin.log.LoggerFile
import com.netease.tech.analysis.plugin.log.LoggerNull
import com.netease.tech.analysis.plugin.transform.Transformer
import example.AppBuild
import org.apache.commons.codec.digest.DigestUtils
import org.gradle.api.Project
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

class MobileAnalysisPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    @Test
    void applyRegistersTransformAndBuildsLoaderFromConfigurationJars() {
        File jar = TestData.glideJar()
        Project project = new Project(buildDir: tmp.newFolder("build"))
        // The assertion after evaluate expects only the jar's URL, so the folder in the same
        // configuration does not reach the loader.
        project.configurations << new Project.Configuration(files: [jar, tmp.newFolder("classes")] as Set)
        // a declaration configuration is skipped, not resolved
        project.configurations << new Project.Configuration(canBeResolved: false)
        project.plugins.apply(AppPlugin)
        project.plugins.apply(MobileAnalysisPlugin)

        assertEquals(["MobileAnalysisTransformer"], project.extensions.getByType(AppExtension).transforms*.name)
        // Right after apply, before evaluate, the logger is the console one at INFO.
        assertEquals(LoggerConsole, PluginContext.instance.logger.class)
        assertEquals(Logger.INFO, PluginContext.instance.logger.level)

        // Evaluating runs the afterEvaluate actions, and the class loader is built there from the
        // configurations.
        project.evaluate()
        assertEquals([jar.toURI().toURL()], PluginContext.instance.customClassLoader.URLs as List)
        // under debug logging a later jar whose URL holds "%20" is still added
        URL spaced = new File(tmp.root, "with space.jar").toURI().toURL()
        PluginContext.instance.setLogger(Logger.LOGGER_CONSOLE, Logger.DEBUG)
        // Wrapped in stdout so anything the console logger prints at DEBUG is captured rather than
        // shown.
        TestData.stdout { PluginContext.instance.customClassLoader.addUrls([spaced] as Set) }
        assertEquals([jar.toURI().toURL(), spaced], PluginContext.instance.customClassLoader.URLs as List)
        project.gradle.finishBuild()
        // finishBuild runs the buildFinished actions, which drop the loader.
        assertNull(PluginContext.instance.customClassLoader)
    }

    @Test
    void debugCopiesEveryInputUnchanged() {
        File classes = TestData.compile(tmp.root, ["demo.App": TestData.APP])
        File jar = TestData.glideJar()
        File out = new File(tmp.root, "out")
        AppBuild.build("debug", out, [classes, jar])

        assertArrayEquals(new File(classes, "demo/App.class").bytes, new File(out, "transforms/classes/demo/App.class").bytes)
        // The jar's output name is its name without .jar, an underscore and the MD5 hex of its
        // absolute path, e.g. glide-3.7.0_ followed by 32 hex digits and .jar.
        File copy = new File(out, "transforms/glide-3.7.0_" + DigestUtils.md5Hex(jar.absolutePath) + ".jar")
        assertArrayEquals(jar.bytes, copy.bytes)
        // Debug writes no dump directory.
        assertFalse(new File(out, "build/mobileanalysis").exists())
    }

    @Test
    void taskPathThatIsNeitherDebugNorReleaseOrAnUnreadableJarThrows() {
        File classes = TestData.compile(tmp.root, ["demo.App": TestData.APP])
        try {
            // "staging" gives a task path ending in ForStaging, which fails the variant check.
            AppBuild.build("staging", new File(tmp.root, "out"), [classes])
            fail()
        } catch (RuntimeException e) {
            assertTrue(e.message.contains("taskPath is neither debug nor release"))
        }
        File broken = tmp.newFile("broken.jar")
        broken.text = "not a jar"
        try {
            // The broken jar is the second input; the IOException from reading it arrives as the
            // cause of a TransformException.
            AppBuild.build("release", new File(tmp.root, "out"), [classes, broken])
            fail()
        } catch (TransformException e) {
            assertTrue(e.cause instanceof IOException)
        }
        try {
            // With a null task path the transform fails on the path before it touches the inputs
            // or the output provider, which is null here.
            new Transformer(new Project()).transform([getPath: { null }] as Context, [], [], null, false)
            fail()
        } catch (RuntimeException e) {
            assertTrue(e.message.contains("taskPath is null"))
        }
    }

    @Test
    void traceStackReportsEveryMethodEntryAndExit() {
        File classes = TestData.compile(tmp.root, ["demo.App": TestData.APP])
        File out = new File(tmp.root, "out")
        // traceStack is read from the system property inside build, so it is set just around that
        // call and cleared in finally so later tests see it unset.
        System.setProperty("traceStack", "true")
        try {
            AppBuild.build("release", out, [classes])
        } finally {
            System.clearProperty("traceStack")
        }

        // The test's own loader is the parent, so the Debug class that the rewritten code calls is
        // found through it.
        URLClassLoader loader = new URLClassLoader([new File(out, "transforms/classes").toURI().toURL()] as URL[], getClass().classLoader)
        String printed = TestData.stdout { loader.loadClass("demo.App").main([] as String[]) }
        // Entries indent two spaces per open call and each exit line matches its entry; main's
        // println falls between the exit of twice and the exit of main.
        assertEquals(["-> demo/App.main([Ljava/lang/String;)V", "  -> demo/App.twice(I)I", "  <- demo/App.twice(I)I",
                      "result 42", "<- demo/App.main([Ljava/lang/String;)V"], printed.readLines())
    }

    @Test
    void setLoggerPicksLoggerAndLevel() {
        PluginContext context = PluginContext.instance
        context.project = new Project(buildDir: new File(tmp.root, "build"))
        // The file logger writes to mobileanalysis.log under the project's buildDir and formats
        // the message with its arguments.
        context.setLogger(Logger.LOGGER_FILE, Logger.DEBUG).logger.debug("to file %d", 1)
        assertEquals(LoggerFile, context.logger.class)
        assertTrue(new File(tmp.root, "build/mobileanalysis.log").text.startsWith("[DEBUG] to file 1 at "))

        assertEquals(LoggerNull, context.setLogger(Logger.LOGGER_NULL, Logger.DEBUG).logger.class)
        context.setLogger(Logger.LOGGER_CONSOLE, Logger.DEBUG)
        // an unknown type keeps the logger and still sets the level
        context.setLogger(7, Logger.WARNING)
        assertEquals(LoggerConsole, context.logger.class)
        String printed = TestData.stdout {
            context.logger.info("hidden")
            context.logger.warning("shown %s", "warning")
        }
        // At WARNING the info call prints nothing and the warning prints with the [WARN] tag.
        assertTrue(printed.startsWith("[WARN] shown warning at "))
        assertFalse(printed.contains("hidden"))
    }
}
