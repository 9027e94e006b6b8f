/*
 * Parses "scope:method" rule strings and also records, in static state shared by every instance,
 * which kinds of scope any rule has used.
 */
package com.netease.tech.analysis.plugin.transform.type;

import java.util.HashSet;
import java.util.Set;

/**
 * 包含作用域的类方法信息
 */
public final class ClassMethodWithScope {

    private ClassMethod classMethod;
    private String scope;


    /**
     * 代表全部的作用域
     */
    public static final String SCOPE_ALL = "all";
    /**
     * 代表文件夹的作用域
     */
    public static final String SCOPE_DIR = "dir";
    /**
     * 代表jar的作用域
     */
    public static final String SCOPE_JAR = "jar";


    private static final int MARK_ALL = 0b1000;
    private static final int MARK_DIR = 0b100;
    private static final int MARK_JAR = 0b10;
    private static final int MARK_CUSTOM = 0b1;

    /**
     * Bit set, one bit per scope kind, ORed in by every constructor call and never cleared in this
     * class. For example, an "all" rule followed by a "dir" rule gives 0b1100.
     */
    private static int unionScope = 0b0;

    private static Set<String> customScopes = new HashSet<>();

    public ClassMethodWithScope(String classMethodWithScope) {
        // The input must contain a colon, or parts[1] throws. Any text after a second colon is
        // dropped.
        String[] parts = classMethodWithScope.split(":");
        scope = parts[0];
        classMethod = ClassMethod.getClassMethod(parts[1]);
        switch (scope) {
            case SCOPE_ALL:
                unionScope |= MARK_ALL;
                break;
            case SCOPE_DIR:
                unionScope |= MARK_DIR;
                break;
            case SCOPE_JAR:
                unionScope |= MARK_JAR;
                break;
            // Matching is exact and case-sensitive, so "ALL" lands here. For example,
            // "com.a,com.b" adds both prefixes.
            default:
                unionScope |= MARK_CUSTOM;
                String[] scopes = scope.split(",");
                for (String s : scopes) {
                    if (s != null) {
                        customScopes.add(s);
                    }
                }
                break;
        }
    }

    public ClassMethod getClassMethod() {
        return classMethod;
    }


    /**
     * @see #SCOPE_ALL
     * @see #SCOPE_JAR
     * @see #SCOPE_DIR
     */
    public String getScope() {
        return scope;
    }


    public static boolean isAllUnionScope() {
        return (unionScope & MARK_ALL) != 0;
    }

    public static boolean isDirUnionScope() {
        return (unionScope & MARK_DIR) != 0;
    }

    public static boolean isJarUnionScope() {
        return (unionScope & MARK_JAR) != 0;
    }

    /**
     * Plain prefix test: with the prefix "com.a", both "com.a.B" and "com.ab.C" match. A null name
     * or an empty set gives false.
     */
    public static boolean isInUnionScope(String className) {
        if (className != null && customScopes.size() > 0) {
            for (String c : customScopes) {
                if (className.startsWith(c)) {
                    return true;
                }
            }
        }

        return false;
    }
}
