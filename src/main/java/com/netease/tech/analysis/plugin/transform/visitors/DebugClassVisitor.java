/*
 * Instruments every method of a class to call Debug.traceStack on entry and at each exit, passing
 * the class name, access flags, method name and descriptor. The class name comes from visit, which
 * ASM calls before any visitMethod. Because the adapter extends MarkMethodVisitor, each method
 * also receives the injected-marker annotation.
 */
package com.netease.tech.analysis.plugin.transform.visitors;

import com.netease.tech.analysis.plugin.PluginContext;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

public class DebugClassVisitor extends ClassVisitor {


    public static class DebugMethodAdapter extends MarkMethodVisitor {

        private final String name;
        private final String desc;
        private final int access;

        public DebugMethodAdapter(MethodVisitor methodVisitor, int access, String name, String desc) {
            super(methodVisitor, access, name, desc);
            this.access = access;
            this.name = name;
            this.desc = desc;
        }


        /**
         * Pushes 1 as the first argument, marking entry, followed by the four identifying values.
         * Calling markModified makes the entry point emit the rewritten bytes.
         */
        @Override
        protected void onMethodEnter() {
            super.onMethodEnter();
            visitInsn(Opcodes.ICONST_1);
            visitLdcInsn(className);
            visitLdcInsn(access);
            visitLdcInsn(name);
            visitLdcInsn(desc);
            invokeStatic(Type.getObjectType("com/netease/tech/analysis/utils/Debug"), new Method("traceStack", "(ILjava/lang/String;ILjava/lang/String;Ljava/lang/String;)V"));

            PluginContext.getInstance().markModified();
        }

        /**
         * AdviceAdapter calls this before every return and throw; -1 marks the exit.
         */
        @Override
        protected void onMethodExit(int opcode) {
            super.onMethodExit(opcode);
            visitInsn(Opcodes.ICONST_M1);
            visitLdcInsn(className);
            visitLdcInsn(access);
            visitLdcInsn(name);
            visitLdcInsn(desc);
            invokeStatic(Type.getObjectType("com/netease/tech/analysis/utils/Debug"), new Method("traceStack", "(ILjava/lang/String;ILjava/lang/String;Ljava/lang/String;)V"));
            PluginContext.getInstance().markModified();

        }
    }

    /**
     * Static, so it is shared by all instances and holds the most recently visited class name.
     */
    private static String className;

    public DebugClassVisitor(ClassVisitor classVisitor) {
        super(Opcodes.ASM5, classVisitor);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        className = name;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        return new DebugMethodAdapter(mv, access, name, desc);
    }
}
