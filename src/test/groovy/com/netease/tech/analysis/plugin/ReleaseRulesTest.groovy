/*
 * Runs one release build for the whole class over a compiled directory and the Glide jar, then
 * checks the results from several sides. The directory holds demo.App and a Fetch class in Glide's
 * package. The @BeforeClass step keeps the original class bytes, seeds the dump directory with a
 * stale file, runs AppBuild and reads every entry of the rewritten Glide jar into jarOut by entry
 * name. The tests only read these static fields, so their order does not matter. They cover
 * in-place rewriting and dumps, scopes, each shipped rule kind on Glide classes, a replacement
 * that does not fit, the DecodeJob reports and the mark that stops a second rewrite.
 */
package com.netease.tech.analysis.plugin

import com.netease.tech.analysis.plugin.transform.ByteCodeManipulateEntry
import example.AppBuild
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.util.jar.JarFile

import static org.junit.Assert.*

/** One release run, as the Android build makes it, over a classes directory and the Glide 3.7.0 jar. */
class ReleaseRulesTest {

    // Fetch sits under com.bumptech.glide, where the rules reach it; its own getResponseCode has
    // HttpURLConnection's method name but a different owner.
    static final String FETCH = '''package com.bumptech.glide.demo;
public class Fetch {
    public java.net.URLConnection open(java.net.URL url) throws java.io.IOException { return url.openConnection(); }
    int getResponseCode() { return 7; }
    public int own() { return getResponseCode(); }
}'''
    // Prefix of the reporting methods that the rules call; the tests add the name and descriptor.
    static final String GLIDE_INSTRUMENTATION = "com/netease/tech/analysis/instrument/GlideInstrumentation."

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder()
    static File classes, out, dump
    static byte[] appBefore, fetchBefore
    static Map<String, byte[]> jarOut = [:]

    @BeforeClass
    static void release() {
        classes = TestData.compile(tmp.root, ["demo.App": TestData.APP, "com.bumptech.glide.demo.Fetch": FETCH])
        appBefore = new File(classes, "demo/App.class").bytes
        fetchBefore = new File(classes, "com/bumptech/glide/demo/Fetch.class").bytes
        out = new File(tmp.root, "out")
        dump = new File(out, "build/mobileanalysis")
        dump.mkdirs()
        // The release build must remove this file, as a later test checks.
        new File(dump, "stale.class").text = "left by an earlier build"

        AppBuild.build("release", out, [classes, TestData.glideJar()])

        // The rewritten jar's name starts with the jar's base name and an underscore.
        File jar = new File(out, "transforms").listFiles().find { it.name.startsWith("glide-3.7.0_") }
        // Reads every entry, META-INF files included, into memory once; withCloseable closes the
        // jar afterwards.
        new JarFile(jar).withCloseable { JarFile file -> file.entries().each { jarOut[it.name] = file.getInputStream(it).bytes } }
    }

    // Bytes of a rewritten Glide class by its path under com/bumptech/glide, or null if the jar
    // has no such entry.
    static byte[] glideClass(String name) {
        jarOut["com/bumptech/glide/" + name + ".class"]
    }

    @Test
    void releaseRewritesDirectoryInPlaceAndJarAndDumpsChangedClasses() {
        byte[] fetch = new File(out, "transforms/classes/com/bumptech/glide/demo/Fetch.class").bytes
        assertFalse(Arrays.equals(fetchBefore, fetch))
        // Release rewrites the directory input in place: the source directory now holds the same
        // bytes as the output.
        assertArrayEquals(fetch, new File(classes, "com/bumptech/glide/demo/Fetch.class").bytes)
        // A dumped class is named by its internal name with slashes turned to underscores.
        assertArrayEquals(fetch, new File(dump, "com_bumptech_glide_demo_Fetch.class").bytes)
        assertArrayEquals(glideClass("load/engine/DecodeJob"), new File(dump, "com_bumptech_glide_load_engine_DecodeJob.class").bytes)
        assertFalse(new File(dump, "stale.class").exists())
        assertNotNull(jarOut["META-INF/MANIFEST.MF"])

        // the rewritten class runs and reports through the app-side library
        URLClassLoader loader = new URLClassLoader([new File(out, "transforms/classes").toURI().toURL()] as URL[], getClass().classLoader)
        URL url = new File(tmp.root, "image.png").toURI().toURL()
        // open runs the rewritten openConnection call site, which passes the connection through
        // GlideInstrumentation and prints its URL.
        String printed = TestData.stdout { loader.loadClass("com.bumptech.glide.demo.Fetch").newInstance().open(url) }
        assertEquals("glide: open " + url + "\n", printed)
    }

    @Test
    void classOutsideEveryScopeKeepsItsBytes() {
        // demo.App lies outside every rule's scope, so its bytes are unchanged and it is not
        // dumped.
        assertArrayEquals(appBefore, new File(out, "transforms/classes/demo/App.class").bytes)
        assertFalse(new File(dump, "demo_App.class").exists())
    }

    @Test
    void shippedRulesRewriteGlide() {
        // Each assertion's message names the rule kind that it checks.
        List<String> build = TestData.calls(glideClass('load/data/HttpUrlFetcher$DefaultHttpUrlConnectionFactory'), "build")
        int open = build.indexOf("java/net/URL.openConnection()Ljava/net/URLConnection;")
        // WRAP_RETURN places the reporting call right after openConnection; it takes the
        // connection and returns it.
        assertEquals("WRAP_RETURN", GLIDE_INSTRUMENTATION + "openConnection(Ljava/net/URLConnection;)Ljava/net/URLConnection;", build[open + 1])

        assertTrue("WRAP_RETURN_IN_METHOD", TestData.calls(glideClass("load/data/HttpUrlFetcher"), "loadData")
                .contains(GLIDE_INSTRUMENTATION + "loadData(Ljava/io/InputStream;)Ljava/io/InputStream;"))

        List<String> decodeFromSource = TestData.calls(glideClass("load/engine/DecodeJob"), "decodeFromSource")
        // PROBE_INTO_METHOD makes the start probe the first call in the method.
        assertEquals("PROBE_INTO_METHOD", GLIDE_INSTRUMENTATION + "decodeFromSourceStart()V", decodeFromSource.first())
        assertTrue("PROBE_OUTOF_METHOD", decodeFromSource.contains(GLIDE_INSTRUMENTATION + "decodeFromSourceEnd()V"))

        List<String> redirects = TestData.calls(glideClass("load/data/HttpUrlFetcher"), "loadDataWithRedirects")
        assertTrue("REPLACE_CALL_SITE", redirects.contains(GLIDE_INSTRUMENTATION + "getResponseCode(Ljava/net/HttpURLConnection;)I"))
        // REPLACE_CALL_SITE swaps the call, so the original no longer appears.
        assertFalse(redirects.contains("java/net/HttpURLConnection.getResponseCode()I"))
    }

    @Test
    void replacementThatDoesNotFitLeavesTheCall() {
        byte[] fetch = new File(out, "transforms/classes/com/bumptech/glide/demo/Fetch.class").bytes
        // The only call in own goes to Fetch's own getResponseCode, which the HttpURLConnection
        // rule does not match, so it stays.
        assertEquals(["com/bumptech/glide/demo/Fetch.getResponseCode()I"], TestData.calls(fetch, "own"))
    }

    @Test
    void glideDecodeJobReportsWhereTheImageCameFrom() {
        byte[] decodeJob = glideClass("load/engine/DecodeJob")
        assertTrue(TestData.calls(decodeJob, "decodeResultFromCache").contains(GLIDE_INSTRUMENTATION + "decodeResultFromCache(Ljava/lang/Object;)V"))
        assertTrue(TestData.calls(decodeJob, "decodeSourceFromCache").contains(GLIDE_INSTRUMENTATION + "decodeSourceFromCache(Ljava/lang/Object;)V"))
        assertTrue(TestData.calls(decodeJob, "decodeFromSource").contains(GLIDE_INSTRUMENTATION + "decodeFromSource(Ljava/lang/Object;)V"))
    }

    @Test
    void markedClassIsNotRewrittenTwice() {
        byte[] factory = glideClass('load/data/HttpUrlFetcher$DefaultHttpUrlConnectionFactory')
        // assertSame: a class that already carries the mark comes back as the very same array.
        assertSame(factory, ByteCodeManipulateEntry.transformBytecode(factory, PluginContext.FROM_JAR))
    }
}
