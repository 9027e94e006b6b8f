/*
 * Reads each class's name, super name and interfaces into the shared PluginContext singleton so
 * later passes can look rules up by class. It forwards nothing, since no delegate visitor is
 * given.
 */
package com.netease.tech.analysis.plugin.transform.visitors;

import com.netease.tech.analysis.plugin.PluginContext;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * First pass: puts the class name, super name and interfaces (comma-separated) into PluginContext.
 */
public class InitContextClassVisitor extends ClassVisitor {

    public InitContextClassVisitor() {
        super(Opcodes.ASM5);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        PluginContext.getInstance().setClassName(name);
        PluginContext.getInstance().setSuperClassName(superName);
        // Two interfaces, java/lang/Runnable and java/io/Serializable, are stored as
        // "java/lang/Runnable,java/io/Serializable".
        PluginContext.getInstance().setInterfaces(String.join(",", interfaces));
    }
}
