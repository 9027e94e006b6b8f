package com.netease.tech.analysis.plugin.transform.visitors;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * Resolves the classes that frame computation asks about through the given loader, which sees the
 * boot classpath and every input of the transform.
 */
public class TransformClassWriter extends ClassWriter {

    private final ClassLoader classLoader;

    public TransformClassWriter(ClassReader classReader, int flags, ClassLoader classLoader) {
        super(classReader, flags);
        this.classLoader = classLoader;
    }

    @Override
    protected ClassLoader getClassLoader() {
        return classLoader;
    }
}
