/*
 * Stand-in for the analysis library that an app links: Glide's classes, rewritten by the rules of
 * instrument.properties and by GlideDecodeJobClassVisitor, report here.
 */
package com.netease.tech.analysis.instrument

class GlideInstrumentation {

    private static final ThreadLocal<Long> decodeStart = new ThreadLocal<>()

    static void decodeResultFromCache(Object key) {
        println("glide: result from cache, key " + key)
    }

    static void decodeSourceFromCache(Object key) {
        println("glide: source from cache, key " + key)
    }

    static void decodeFromSource(Object id) {
        println("glide: decoded from source, id " + id)
    }

    static URLConnection openConnection(URLConnection connection) {
        println("glide: open " + connection.URL)
        connection
    }

    static InputStream loadData(InputStream stream) {
        println("glide: loaded " + stream)
        stream
    }

    static void decodeFromSourceStart() {
        decodeStart.set(System.nanoTime())
    }

    static void decodeFromSourceEnd() {
        Long start = decodeStart.get()
        if (start != null) {
            println("glide: decode from source took " + (System.nanoTime() - start).intdiv(1000000) + " ms")
        }
    }

    static int getResponseCode(HttpURLConnection connection) {
        int code = connection.getResponseCode()
        println("glide: " + connection.URL + " answered " + code)
        code
    }
}
