/*
 * Rewrites one class's bytecode in two ASM passes that share state through the PluginContext
 * singleton. A first pass reads only the class header so the context can decide whether to skip
 * the class. A second pass runs either the stack-tracing visitor or the method-wrapping visitor
 * into a writer that recomputes maxs and frames. The original bytes are returned when the class is
 * skipped, when nothing was modified, or when any exception is thrown.
 */
package com.netease.tech.analysis.plugin.transform;

import com.netease.tech.analysis.plugin.PluginContext;
import com.netease.tech.analysis.plugin.transform.visitors.DebugClassVisitor;
import com.netease.tech.analysis.plugin.transform.visitors.InitContextClassVisitor;
import com.netease.tech.analysis.plugin.transform.visitors.TransformClassWriter;
import com.netease.tech.analysis.plugin.transform.visitors.WrapMethodClassVisitor;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

/**
 * 字节码织入操作
 */
public class ByteCodeManipulateEntry {

    private ByteCodeManipulateEntry() {
    }

    /**
     * asm实现，进行字节码织入
     *
     * @param classByte 原始字节码
     * @param from      当前class的来源
     * @return 修改后的字节码的byte数组
     */
    public static synchronized byte[] transformBytecode(byte[] classByte, int from) {
        // Per-class data lives in one shared singleton and is reset here for each class, so the
        // method is synchronized to keep two calls from mixing their class data.
        PluginContext.getInstance().clearClassData();
        PluginContext.getInstance().setClassDataFrom(from);
        try {
            ClassReader cr = new ClassReader(classByte);
            // 只读取类信息，跳过代码、调试信息和帧
            cr.accept(new InitContextClassVisitor(), ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            if (PluginContext.getInstance().skip()) {
                return classByte;
            }

            ClassWriter cw = new TransformClassWriter(cr, ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES, PluginContext.getInstance().getCustomClassLoader());
            ClassVisitor cv;
            //是否进行调试模式
            if (PluginContext.getInstance().traceStack()) {
                cv = new DebugClassVisitor(cw);
            } else {
                cv = new WrapMethodClassVisitor(cw);
            }

            cr.accept(cv, ClassReader.EXPAND_FRAMES | ClassReader.SKIP_FRAMES);
            // Visitors that inject code call markModified; if none did, the original array is
            // returned instead of a re-serialized copy.
            if (!PluginContext.getInstance().isClassModified()) { // 类没有修改就不转换bytecode
                return classByte;
            }

            byte[] rst = cw.toByteArray();
            PluginContext.getInstance().printClass(rst);
            return rst;
        } catch (Exception e) {
            // A TransformedException from MarkMethodVisitor also ends up here, so a class that was
            // already instrumented is logged and returned unchanged.
            PluginContext
                    .getInstance()
                    .getLogger()
                    .error("ByteCodeManipulateEntry.transformBytecode() Exception! %s", e, PluginContext.getInstance().getClassName());
        }
        return classByte;
    }
}
