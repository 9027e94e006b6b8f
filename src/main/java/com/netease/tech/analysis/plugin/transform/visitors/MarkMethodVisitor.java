/*
 * Tags each visited method with the TransformedMobileAnalysis annotation and aborts the transform
 * if a method already carries it, so code is not injected twice.
 */
package com.netease.tech.analysis.plugin.transform.visitors;

import com.netease.tech.analysis.plugin.transform.annotation.TransformedMobileAnalysis;
import com.netease.tech.analysis.plugin.transform.exception.TransformedException;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * 给方法打上标记，防止重复的字节码注入操作。
 */
public class MarkMethodVisitor extends AdviceAdapter {

    protected String methodName;
    protected String methodDesc;

    protected MarkMethodVisitor(MethodVisitor methodVisitor, int access, String name, String desc) {
        super(Opcodes.ASM5, methodVisitor, access, name, desc);
        methodName = name;
        methodDesc = desc;
    }

    /**
     * Throwing here stops the whole class visit, and the entry point then returns the original
     * bytes.
     */
    @Override
    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
        if (Type.getDescriptor(TransformedMobileAnalysis.class).equals(descriptor)) {
            throw new TransformedException();
        }
        return super.visitAnnotation(descriptor, visible);
    }

    /**
     * Calls super directly so the new annotation bypasses the check above, adding a
     * non-runtime-visible tag just before the method ends.
     */
    @Override
    public void visitEnd() {
        // 添加已注入标记
        super.visitAnnotation(Type.getDescriptor(TransformedMobileAnalysis.class), false);
        super.visitEnd();
    }
}
