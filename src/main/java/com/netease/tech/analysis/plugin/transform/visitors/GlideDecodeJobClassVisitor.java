/*
 * Adds callbacks to three Glide decode methods, matched by name and descriptor only, for whatever
 * class it visits. When one of these methods is about to exit with a non-null result, the adapter
 * reads the job's resultKey and passes it to a GlideInstrumentation hook. The returned value stays
 * on the stack untouched. Methods that match none of the three cases pass through unchanged and do
 * not mark the class modified.
 */
package com.netease.tech.analysis.plugin.transform.visitors;

import com.netease.tech.analysis.plugin.PluginContext;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

public class GlideDecodeJobClassVisitor extends ClassVisitor {

    public static class GlideDecodeJobMethodAdapter extends AdviceAdapter {
        private final String name;
        private final String desc;


        public GlideDecodeJobMethodAdapter(MethodVisitor methodVisitor, int access, String name, String desc) {
            super(Opcodes.ASM5, methodVisitor, access, name, desc);
            this.name = name;
            this.desc = desc;
        }

        /**
         * The three cases share one pattern. The value about to be returned is duplicated and
         * null-tested, and only on the non-null path is the hook called, consuming exactly what it
         * pushed.
         */
        @Override
        protected void onMethodExit(int opcode) {
            if ("decodeResultFromCache".equals(name) && "()Lcom/bumptech/glide/load/engine/Resource;".equals(desc)) {
                // Stack [res] becomes [res,res], and ifNull pops the copy, so [res] is what
                // remains for the return instruction.
                dup();
                Label label = new Label();
                ifNull(label);

                // 返回值不为空时
                loadThis();
                //这里ASM不支持泛型参数的类型解析，所以真实类型不能写Lcom/bumptech/glide/load/engine/DecodeJob<TR;>;
                getField(Type.getType("Lcom/bumptech/glide/load/engine/DecodeJob;"), "resultKey", Type.getType("Lcom/bumptech/glide/load/engine/EngineKey;"));
                invokeStatic(Type.getType("Lcom/netease/tech/analysis/instrument/GlideInstrumentation;"), new Method("decodeResultFromCache", "(Ljava/lang/Object;)V"));

                // Both the null and non-null paths meet here with only [res] on the stack.
                visitLabel(label);

                PluginContext.getInstance().markModified();
            } else if ("decodeSourceFromCache".equals(name) && "()Lcom/bumptech/glide/load/engine/Resource;".equals(desc)) {
                dup();
                Label label = new Label();
                ifNull(label);

                // 返回值不为空时
                loadThis();
                //这里ASM不支持泛型参数的类型解析，所以真实类型不能写Lcom/bumptech/glide/load/engine/DecodeJob<TR;>;
                getField(Type.getType("Lcom/bumptech/glide/load/engine/DecodeJob;"), "resultKey", Type.getType("Lcom/bumptech/glide/load/engine/EngineKey;"));
                invokeStatic(Type.getType("Lcom/netease/tech/analysis/instrument/GlideInstrumentation;"), new Method("decodeSourceFromCache", "(Ljava/lang/Object;)V"));

                visitLabel(label);

                PluginContext.getInstance().markModified();
            } else if ("decodeFromSource".equals(name) && "()Lcom/bumptech/glide/load/engine/Resource;".equals(desc)) {
                dup();
                Label label = new Label();
                Label label2 = new Label();
                ifNull(label);

                // 返回值不为空时
                loadThis();
                //这里ASM不支持泛型参数的类型解析，所以真实类型不能写Lcom/bumptech/glide/load/engine/DecodeJob<TR;>;
                getField(Type.getType("Lcom/bumptech/glide/load/engine/DecodeJob;"), "resultKey", Type.getType("Lcom/bumptech/glide/load/engine/EngineKey;"));
                // Trace: [res,key] after dup is [res,key,key], ifNull leaves [res,key], getField
                // id gives [res,id], and the call leaves [res]. A null key jumps to label2 with
                // [res,key], where pop restores [res].
                dup();
                ifNull(label2);
                getField(Type.getType("Lcom/bumptech/glide/load/engine/EngineKey;"), "id", Type.getType("Ljava/lang/String;"));
                invokeStatic(Type.getType("Lcom/netease/tech/analysis/instrument/GlideInstrumentation;"), new Method("decodeFromSource", "(Ljava/lang/Object;)V"));
                goTo(label);

                visitLabel(label2);
                pop();

                visitLabel(label);

                PluginContext.getInstance().markModified();
            }
        }


    }

    public GlideDecodeJobClassVisitor(ClassVisitor classVisitor) {
        super(Opcodes.ASM5, classVisitor);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        return new GlideDecodeJobMethodAdapter(mv, access, name, desc);
    }
}
