/*
 * Helpers shared by the tests: they compile Java sources with the system compiler, locate the
 * Glide jar from a system property, list the calls in one method of some class bytes with ASM, and
 * capture what a closure prints.
 */
package com.netease.tech.analysis.plugin

import javax.tools.ToolProvider

import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/** Test data: Java compiled by javac for release 8, the Glide 3.7.0 jar, and reading classes back. */
class TestData {

    static final String APP = '''package demo;
public class App {
    static int twice(int x) { return 2 * x; }
    public static void main(String[] args) { System.out.println("result " + twice(21)); }
}'''

    /** Compiles the sources (class name to source) into a new directory under parent. */
    static File compile(File parent, Map<String, String> sources) {
        // Both directories sit under parent, so two compile calls with the same parent write into
        // one classes directory.
        File src = new File(parent, "src"), classes = new File(parent, "classes")
        classes.mkdirs()
        // --release 8 compiles against the Java 8 API and class file version.
        List<String> args = ["--release", "8", "-d", classes.path]
        sources.each { name, code ->
            File file = new File(src, name.replace('.', '/') + ".java")
            file.parentFile.mkdirs()
            file.text = code
            args << file.path
        }
        // A compile error makes run return nonzero, and the assert fails the test.
        assert ToolProvider.systemJavaCompiler.run(null, null, null, args as String[]) == 0
        classes
    }

    static File glideJar() {
        // Throws NullPointerException when the glideJar property is unset.
        new File(System.getProperty("glideJar"))
    }

    /** The calls made in one method, as "owner.name(desc)". */
    static List<String> calls(byte[] classBytes, String method) {
        List<String> found = []
        // Returning null from visitMethod skips other methods, so the calls of every method with
        // that name, overloads included, end up in one list in code order.
        new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                name != method ? null : new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    void visitMethodInsn(int opcode, String owner, String callName, String callDesc, boolean itf) {
                        // Only method instructions are seen; invokedynamic calls are not listed.
                        found << (owner + "." + callName + callDesc)
                    }
                }
            }
        }, 0)
        found
    }

    static String stdout(Closure action) {
        PrintStream out = System.out
        ByteArrayOutputStream captured = new ByteArrayOutputStream()
        // Autoflush is on; the old stream is restored in finally even if the action throws.
        System.out = new PrintStream(captured, true)
        try {
            action.call()
        } finally {
            System.out = out
        }
        // toString decodes with the platform charset.
        captured.toString()
    }
}
