/*
 * Rewrites the methods of the class named in PluginContext. Each visitMethod result is wrapped in
 * a WrapMethodAdapter, which looks up that method's rules when it is created. It then emits static
 * calls on entry, on exit and around call sites. The class name must be set before construction,
 * as InitContextClassVisitor does, because both the DecodeJob check and every rule lookup read it.
 * Each inserted call marks the context as modified.
 */
package com.netease.tech.analysis.plugin.transform.visitors;

import com.netease.tech.analysis.plugin.PluginContext;
import com.netease.tech.analysis.plugin.transform.type.ClassMethod;

import java.util.Collection;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Applies the rules of instrument.properties to the class being rewritten (PluginContext's class
 * name): WRAP_RETURN, WRAP_RETURN_IN_METHOD, PROBE_INTO_METHOD, PROBE_OUTOF_METHOD and
 * REPLACE_CALL_SITE. Glide's DecodeJob also gets the hooks of GlideDecodeJobClassVisitor.
 */
public class WrapMethodClassVisitor extends ClassVisitor {

    private static final String GLIDE_DECODE_JOB = "com/bumptech/glide/load/engine/DecodeJob";

    public static class WrapMethodAdapter extends MarkMethodVisitor {

        private final ClassMethod returnValueInMethodWrapper;
        private final ClassMethod methodProbe;
        private final ClassMethod methodOutProbe;

        public WrapMethodAdapter(MethodVisitor methodVisitor, int access, String name, String desc) {
            super(methodVisitor, access, name, desc);
            PluginContext context = PluginContext.getInstance();
            // The key takes its owner from PluginContext rather than from the method, so rules
            // match only while the context names this class. A null result means that rule does
            // not apply.
            ClassMethod method = new ClassMethod(context.getClassName(), name, desc);
            returnValueInMethodWrapper = context.getReturnValueInMethodWrappers(method);
            methodProbe = context.getMethodProbes(method);
            methodOutProbe = context.getMethodOutProbes(method);
        }

        @Override
        protected void onMethodEnter() {
            if (methodProbe != null) {
                invokeStatic(methodProbe);
            }
        }

        @Override
        protected void onMethodExit(int opcode) {
            // An ATHROW exit has no return value to wrap, so only the out probe runs there.
            if (returnValueInMethodWrapper != null && opcode != Opcodes.ATHROW) {
                invokeStatic(returnValueInMethodWrapper);
            }
            if (methodOutProbe != null) {
                invokeStatic(methodOutProbe);
            }
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
            // A matching replacement is emitted instead of the original instruction, which is then
            // dropped. Without a match, the original call is kept.
            ClassMethod replacement = findReplacement(opcode, owner, name, desc);
            if (replacement != null) {
                invokeStatic(replacement);
            } else {
                super.visitMethodInsn(opcode, owner, name, desc, itf);
            }
            // The lookup uses the original target, not the replacement. The wrapper call comes
            // right after whichever call was emitted, so it takes that call's result.
            ClassMethod returnValueWrapper = PluginContext.getInstance().getReturnValueWrappers(new ClassMethod(owner, name, desc));
            if (returnValueWrapper != null) {
                invokeStatic(returnValueWrapper);
            }
        }

        /**
         * A static call is replaced by a method of the same descriptor; any other call by one that
         * takes the owner as its first parameter.
         */
        private ClassMethod findReplacement(int opcode, String owner, String name, String desc) {
            Collection<ClassMethod> replacements = PluginContext.getInstance().getCallSiteReplacements(owner, name, desc);
            if (replacements == null) {
                return null;
            }
            // For a non-static call to android/widget/Toast with descriptor (I)V, the replacement
            // must have (Landroid/widget/Toast;I)V. A static call keeps its own descriptor. The
            // first match in collection order wins.
            String fitting = opcode == Opcodes.INVOKESTATIC ? desc : "(" + Type.getObjectType(owner).getDescriptor() + desc.substring(1);
            for (ClassMethod replacement : replacements) {
                if (fitting.equals(replacement.getMethodDesc())) {
                    return replacement;
                }
            }
            return null;
        }

        /**
         * Calling super here bypasses this adapter's own visitMethodInsn, so inserted calls are
         * never themselves replaced or wrapped.
         */
        private void invokeStatic(ClassMethod method) {
            super.visitMethodInsn(Opcodes.INVOKESTATIC, method.getClassName(), method.getMethodName(), method.getMethodDesc(), false);
            PluginContext.getInstance().markModified();
        }
    }

    public WrapMethodClassVisitor(ClassVisitor classVisitor) {
        // GlideDecodeJobClassVisitor sits downstream of this visitor, so it receives the methods
        // already rewritten by the adapters.
        super(Opcodes.ASM5, GLIDE_DECODE_JOB.equals(PluginContext.getInstance().getClassName())
                ? new GlideDecodeJobClassVisitor(classVisitor) : classVisitor);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        return new WrapMethodAdapter(mv, access, name, desc);
    }
}
