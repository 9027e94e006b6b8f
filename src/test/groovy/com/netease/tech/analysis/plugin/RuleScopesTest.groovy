/*
 * Checks rule scopes and owner matching against rules that only this test defines. A new
 * URLClassLoader over the platform loader loads the plug-in with a rules directory first on its
 * class path, so that directory's META-INF/instrument/instrument.properties is found before any
 * other. Scoped is compiled once and rewritten as if it came from a folder and from a jar.
 */
package com.netease.tech.analysis.plugin

import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertEquals

/**
 * Rules of every scope, read by a copy of the plug-in whose class path starts with this test's own
 * instrument.properties.
 */
class RuleScopesTest {

    /**
     * Each key is RULE\:owner.name(desc), with the colon escaped for the properties format; each
     * value is scope:target, where scope is all, dir, jar or a comma list of class prefixes.
     */
    static final String RULES = '''
PROBE_INTO_METHOD\\:demo/Scoped.all()V=all:demo/Probe.hit()V
PROBE_INTO_METHOD\\:demo/Scoped.dir()V=dir:demo/Probe.hit()V
PROBE_INTO_METHOD\\:demo/Scoped.jar()V=jar:demo/Probe.hit()V
PROBE_INTO_METHOD\\:demo/Scoped.prefix()V=other/,demo/Sc:demo/Probe.hit()V
REPLACE_CALL_SITE\\:demo/Clock.now()J=all:demo/Probe.now(Ldemo/Clock;)J
REPLACE_CALL_SITE\\:demo/Clock.start()J=all:demo/Probe.start()J
'''
    static final String SCOPED = '''package demo;
public class Scoped {
    void all() {}
    void dir() {}
    void jar() {}
    void prefix() {}
    long time(Clock clock) { return clock.now() - Clock.start(); }
    long other(Other other) { return other.now(); }
}
class Clock {
    long now() { return 2; }
    static long start() { return 1; }
}
class Other {
    long now() { return 3; }
}'''

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder()
    static Class entry
    static byte[] scoped

    @BeforeClass
    static void loadPluginWithOwnRules() {
        File rules = new File(tmp.root, "rules/META-INF/instrument/instrument.properties")
        rules.parentFile.mkdirs()
        rules.text = RULES
        List<File> classPath = [new File(tmp.root, "rules")] + System.getProperty("surefire.test.class.path").split(File.pathSeparator).collect { new File(it) }
        // With the platform loader as parent, the test's own copy of the plug-in is not used, so
        // the plug-in loads from this class path and reads these rules.
        URLClassLoader loader = new URLClassLoader(classPath*.toURI()*.toURL() as URL[], ClassLoader.platformClassLoader)
        // entry is a Class from the other loader, so its static methods are called through
        // Groovy's dynamic dispatch.
        entry = loader.loadClass("com.netease.tech.analysis.plugin.transform.ByteCodeManipulateEntry")
        scoped = new File(TestData.compile(tmp.root, ["demo.Scoped": SCOPED]), "demo/Scoped.class").bytes
    }

    static List<String> probed(int from) {
        byte[] out = entry.transformBytecode(scoped, from)
        ["all", "dir", "jar", "prefix"].findAll { TestData.calls(out, it).contains("demo/Probe.hit()V") }
    }

    @Test
    void eachScopeHoldsForItsSource() {
        // prefix is probed from both sources because demo/Sc is a prefix of demo/Scoped.
        assertEquals(["all", "dir", "prefix"], probed(PluginContext.FROM_FOLDER))
        assertEquals(["all", "jar", "prefix"], probed(PluginContext.FROM_JAR))
    }

    @Test
    void ownerQualifiedCallSiteReplacesOnlyThatOwner() {
        byte[] out = entry.transformBytecode(scoped, PluginContext.FROM_FOLDER)
        assertEquals(["demo/Probe.now(Ldemo/Clock;)J", "demo/Probe.start()J"], TestData.calls(out, "time"))
        // The rule names the owner demo/Clock, so Other.now, with the same name and descriptor,
        // stays.
        assertEquals(["demo/Other.now()J"], TestData.calls(out, "other"))
    }
}
