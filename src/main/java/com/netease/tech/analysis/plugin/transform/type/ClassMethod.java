package com.netease.tech.analysis.plugin.transform.type;

import java.util.Objects;

/**
 * 类方法信息: a method as "owner.name(desc)", or "name(desc)" with no owner, in internal names.
 */
public final class ClassMethod {

    private final String className;
    private final String methodName;
    private final String methodDesc;

    public ClassMethod(String className, String methodName, String methodDesc) {
        this.className = className;
        this.methodName = methodName;
        this.methodDesc = methodDesc;
    }

    /**
     * The owner is what stands before the last '.' ahead of the descriptor's '(', and is null when
     * there is none.
     */
    public static ClassMethod getClassMethod(String classMethod) {
        int paren = classMethod.indexOf('(');
        int dot = classMethod.lastIndexOf('.', paren);
        String className = dot < 0 ? null : classMethod.substring(0, dot);
        return new ClassMethod(className, classMethod.substring(dot + 1, paren), classMethod.substring(paren));
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodDesc() {
        return methodDesc;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ClassMethod)) {
            return false;
        }
        ClassMethod that = (ClassMethod) o;
        return Objects.equals(className, that.className) && Objects.equals(methodName, that.methodName)
                && Objects.equals(methodDesc, that.methodDesc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, methodName, methodDesc);
    }
}
