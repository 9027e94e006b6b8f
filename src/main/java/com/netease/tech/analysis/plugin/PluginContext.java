/*
 * Holds one process-wide context for a Gradle class-instrumentation plugin. When the class
 * initialises, the constructor reads a bundled properties resource and sorts its entries by key
 * prefix into static rule maps: return-value wrappers, method entry and exit probes, and call-site
 * replacements, each target carrying a scope string. For each class it processes, a caller sets
 * the class name and the origin of its bytes, then calls skip() and the lookup methods, which
 * filter rules by scope against that current class. clearClassData resets the per-class fields
 * between classes, and checkDir must run before printClass will write anything.
 */
package com.netease.tech.analysis.plugin;

import com.netease.tech.analysis.plugin.extensions.MobileAnalysisConfigExtension;
import com.netease.tech.analysis.plugin.log.Logger;
import com.netease.tech.analysis.plugin.log.LoggerConsole;
import com.netease.tech.analysis.plugin.log.LoggerFile;
import com.netease.tech.analysis.plugin.log.LoggerNull;
import com.netease.tech.analysis.plugin.transform.CustomClassLoader;
import com.netease.tech.analysis.plugin.transform.type.ClassMethod;
import com.netease.tech.analysis.plugin.transform.type.ClassMethodWithScope;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import org.gradle.api.Project;

public class PluginContext{

    public Project project;
    /**
     * Starts as a LoggerNull, so getLogger returns a usable logger even if setLogger is never
     * called.
     */
    private Logger logger = new LoggerNull();
    private String className;
    private String superClassName;
    private String interfaces;
    /**
     * Bit flags: FROM_FOLDER is 1 and FROM_JAR is 2. The default UNCONCERN is 3, which has both
     * bits set, so fromFolder() and fromJar() are both true until setClassDataFrom narrows it.
     */
    private int classDataFrom = UNCONCERN;

    static Map<ClassMethod, ClassMethodWithScope> returnValueWrappers = new HashMap<ClassMethod, ClassMethodWithScope>();
    static Map<ClassMethod, ClassMethodWithScope> returnValueInMethodWrappers = new HashMap<ClassMethod, ClassMethodWithScope>();
    static Map<ClassMethod, ClassMethodWithScope> methodProbes = new HashMap<ClassMethod, ClassMethodWithScope>();
    static Map<ClassMethod, ClassMethodWithScope> methodOutProbes = new HashMap<ClassMethod, ClassMethodWithScope>();
    /**
     * Keyed by "name:desc" for unqualified rules or "owner.name:desc" for owner-qualified ones, so
     * one call can match both kinds; each value may hold several replacements.
     */
    static Map<String, Collection<ClassMethodWithScope>> callSiteReplacements = new HashMap<String, Collection<ClassMethodWithScope>>();

    /**
     * Must stay below the static maps: static initialisers run in text order, so the constructor's
     * initProperties would otherwise find the maps still null and throw.
     */
    private static PluginContext ourInstance = new PluginContext();

    public static PluginContext getInstance() {
        return ourInstance;
    }

    private PluginContext() {
        initProperties();
    }

    private static void initProperties() {
        Properties props = new Properties();
        URL resource = PluginContext.class.getResource("/META-INF/instrument/instrument.properties");

        // A missing resource, or any Throwable while reading it, ends the whole JVM with status 1
        // rather than letting the context start with no rules.
        if (resource == null) {
            System.exit(1);
        }

        InputStream in = null;
        try {
            in = resource.openStream();
            props.load(in);
        } catch (Throwable ex) {
            System.exit(1);
        } finally {
            // A close failure is ignored because the properties have already been loaded by then.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {}
            }
        }

        // Each of the four loops scans every entry, keeps one prefix and strips it, so
        // "WRAP_RETURN:X" yields the signature "X". The property value is parsed into the wrapping
        // target and its scope.
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            if (!entry.getKey().toString().startsWith("WRAP_RETURN:")) {
                continue;
            }
            String originalSig = entry.getKey().toString().substring("WRAP_RETURN:".length());
            ClassMethod origClassMethod = ClassMethod.getClassMethod(originalSig);
            ClassMethodWithScope wrappingMethod = new ClassMethodWithScope(entry.getValue().toString());
            returnValueWrappers.put(origClassMethod, wrappingMethod);
        }

        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            if (!entry.getKey().toString().startsWith("WRAP_RETURN_IN_METHOD:")) {
                continue;
            }
            String originalSig = entry.getKey().toString().substring("WRAP_RETURN_IN_METHOD:".length());
            ClassMethod origClassMethod = ClassMethod.getClassMethod(originalSig);
            ClassMethodWithScope wrappingMethod = new ClassMethodWithScope(entry.getValue().toString());
            returnValueInMethodWrappers.put(origClassMethod, wrappingMethod);
        }

        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            if (!entry.getKey().toString().startsWith("PROBE_INTO_METHOD:")) {
                continue;
            }
            String originalSig = entry.getKey().toString().substring("PROBE_INTO_METHOD:".length());
            ClassMethod origClassMethod = ClassMethod.getClassMethod(originalSig);
            ClassMethodWithScope wrappingMethod = new ClassMethodWithScope(entry.getValue().toString());
            methodProbes.put(origClassMethod, wrappingMethod);
        }

        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            if (!entry.getKey().toString().startsWith("PROBE_OUTOF_METHOD:")) {
                continue;
            }
            String originalSig = entry.getKey().toString().substring("PROBE_OUTOF_METHOD:".length());
            ClassMethod origClassMethod = ClassMethod.getClassMethod(originalSig);
            ClassMethodWithScope wrappingMethod = new ClassMethodWithScope(entry.getValue().toString());
            methodOutProbes.put(origClassMethod, wrappingMethod);
        }

        // Sets let several replacements share one signature; a HashSet also drops entries that
        // compare equal.
        HashMap<String, HashSet<ClassMethodWithScope>> replacementSets = new HashMap<String, HashSet<ClassMethodWithScope>>();

        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            if (!entry.getKey().toString().startsWith("REPLACE_CALL_SITE:")) {
                continue;
            }
            String originalSig = entry.getKey().toString().substring("REPLACE_CALL_SITE:".length());
            // A key containing "." is treated as owner-qualified; any other key is treated as a
            // bare method name plus descriptor.
            if (originalSig.contains(".")) {
                // signature qualified with its owner class
                ClassMethod origClassMethod = ClassMethod.getClassMethod(originalSig);
                ClassMethodWithScope replacement = new ClassMethodWithScope(entry.getValue().toString());
                // This pattern must match exactly the qualified key built in
                // getCallSiteReplacements, or the rule is never found.
                String key = MessageFormat.format("{0}.{1}:{2}", origClassMethod.getClassName(), origClassMethod.getMethodName(), origClassMethod.getMethodDesc());
                HashSet<ClassMethodWithScope> replacements = replacementSets.get(key);
                if (replacements == null) {
                    replacements = new HashSet<ClassMethodWithScope>();
                    replacementSets.put(key, replacements);
                }
                replacements.add(replacement);
            } else {
                // The bare form must contain "(": "foo(I)V" gives paren 3, name "foo", desc "(I)V"
                // and key "foo:(I)V". Without "(", indexOf returns -1 and substring throws during
                // class initialisation.
                int paren = originalSig.indexOf("(");
                String methodName = originalSig.substring(0, paren);
                String methodDesc = originalSig.substring(paren);
                String key = MessageFormat.format("{0}:{1}", methodName, methodDesc);
                ClassMethodWithScope replacement = new ClassMethodWithScope(entry.getValue().toString());
                HashSet<ClassMethodWithScope> replacements = replacementSets.get(key);
                if (replacements == null) {
                    replacements = new HashSet<ClassMethodWithScope>();
                    replacementSets.put(key, replacements);
                }
                replacements.add(replacement);
            }
        }

        for (Map.Entry<String, HashSet<ClassMethodWithScope>> entry : replacementSets.entrySet()) {
            callSiteReplacements.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * UNCONCERN is FROM_FOLDER | FROM_JAR.
     */
    public static final int UNCONCERN = 0x00000003;
    public static final int FROM_FOLDER = 0x00000001;
    public static final int FROM_JAR = 0x00000002;

    public Logger getLogger() {
        return logger;
    }

    /**
     * An unrecognised loggerType keeps the current logger but still applies the new level. It
     * returns this so calls can be chained.
     */
    public PluginContext setLogger(int loggerType, int logLevel) {
        switch (loggerType) {
            case Logger.LOGGER_NULL:
                logger = new LoggerNull();
                break;
            case Logger.LOGGER_CONSOLE:
                logger = new LoggerConsole();
                break;
            case Logger.LOGGER_FILE:
                logger = new LoggerFile();
                break;
        }
        logger.setLevel(logLevel);
        return this;
    }

    /**
     * Resets only the per-class fields; classDataFrom and the class loader keep their values, so
     * the caller sets classDataFrom again for each class.
     */
    public void clearClassData() {
        className = null;
        superClassName = null;
        interfaces = null;
        classModified = false;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setSuperClassName(String superClassName) {
        this.superClassName = superClassName;
    }

    public void setInterfaces(String interfaces) {
        this.interfaces = interfaces;
    }

    public String getClassName() {
        return className;
    }

    public String getSuperClassName() {
        return superClassName;
    }

    private CustomClassLoader customClassLoader;

    public void setCustomClassLoader(CustomClassLoader customClassLoader) {
        this.customClassLoader = customClassLoader;
    }

    public CustomClassLoader getCustomClassLoader() {
        return customClassLoader;
    }

    /**
     * The order of checks matters. With no current class, or a class under the plugin's own
     * package, the class is always skipped. With trace-stack enabled, every other class is
     * processed; otherwise the class must fall inside the union of all rule scopes.
     */
    public boolean skip(){
        if(className == null){
            return true;
        }
        if(className.startsWith("com/netease/tech/analysis")){
            return true;
        }
        if(getInstance().traceStack()){
            return false;
        }
        return !inUnionScope();
    }

    /**
     * The broad "all", "dir" and "jar" union flags are checked first; only then is className
     * matched against the collected prefixes.
     */
    private boolean inUnionScope() {
        if (ClassMethodWithScope.isAllUnionScope()) {
            return true;
        }
        if(ClassMethodWithScope.isDirUnionScope() && fromFolder()){
            return true;
        }

        if(ClassMethodWithScope.isJarUnionScope() && fromJar()){
            return true;
        }

        return ClassMethodWithScope.isInUnionScope(className);
    }

    public void setClassDataFrom(int classDataFrom) {
        this.classDataFrom = classDataFrom;
    }

    /**
     * Example: with classDataFrom 1, fromFolder is true and fromJar is false; with 3, both are
     * true.
     */
    public boolean fromFolder() {
        return (FROM_FOLDER & classDataFrom) != 0;
    }

    public boolean fromJar() {
        return (FROM_JAR & classDataFrom) != 0;
    }

    /**
     * Returns the wrapper target only if its scope covers the current class; the other three
     * lookups below work the same way. Null means either no rule exists or the rule is out of
     * scope.
     */
    public ClassMethod getReturnValueWrappers(ClassMethod method) {
        ClassMethodWithScope wrapper = returnValueWrappers.get(method);
        if (wrapper != null && inScope(wrapper.getScope())) {
            return wrapper.getClassMethod();
        }
        return null;
    }

    public ClassMethod getReturnValueInMethodWrappers(ClassMethod method) {
        ClassMethodWithScope wrapper = returnValueInMethodWrappers.get(method);
        if (wrapper != null && inScope(wrapper.getScope())) {
            return wrapper.getClassMethod();
        }
        return null;
    }

    public ClassMethod getMethodProbes(ClassMethod method) {
        ClassMethodWithScope wrapper = methodProbes.get(method);
        if (wrapper != null && inScope(wrapper.getScope())) {
            return wrapper.getClassMethod();
        }
        return null;
    }

    public ClassMethod getMethodOutProbes(ClassMethod method) {
        ClassMethodWithScope wrapper = methodOutProbes.get(method);
        if (wrapper != null && inScope(wrapper.getScope())) {
            return wrapper.getClassMethod();
        }
        return null;
    }

    /**
     * "all", "dir" and "jar" are keywords; any other value is a comma-separated list of class-name
     * prefixes. For example, "com/a,com/b" matches "com/b/X". A null scope gives false, and
     * className must already be set. An empty piece between commas matches every class, because
     * startsWith("") is true.
     */
    private boolean inScope(String scope) {
        if("all".equals(scope)){
            return true;
        }

        if("dir".equals(scope)){
            return fromFolder();
        }

        if("jar".equals(scope)){
            return fromJar();
        }

        boolean rst = false;
        if (scope != null) {
            String[] strings = scope.split(",");
            for (String s : strings) {
                if (s != null && className.startsWith(s)) {
                    rst = true;
                }
            }
        }
        return rst;
    }

    /**
     * Set by markModified during a transform and cleared by clearClassData, so it reflects only
     * the current class.
     */
    private boolean classModified = false;

    public boolean isClassModified() {
        return classModified;
    }

    public void markModified() {
        classModified = true;
    }

    /**
     * Merges matches on the bare "name:desc" key with matches on the owner-qualified key, then
     * keeps those in scope. It returns null when neither key exists, but an empty list when
     * matches exist and none are in scope.
     */
    public Collection<ClassMethod> getCallSiteReplacements(String owner, String name, String desc) {
        ArrayList<ClassMethodWithScope> methodsWithScope = new ArrayList<ClassMethodWithScope>();
        Collection<ClassMethodWithScope> matches = callSiteReplacements.get(MessageFormat.format("{0}:{1}", name, desc));
        if (matches != null) {
            methodsWithScope.addAll(matches);
        }
        matches = callSiteReplacements.get(MessageFormat.format("{0}.{1}:{2}", owner, name, desc));
        if (matches != null) {
            methodsWithScope.addAll(matches);
        }

        if (methodsWithScope.size() > 0) {
            ArrayList<ClassMethod> methods = new ArrayList<ClassMethod>();
            for (ClassMethodWithScope m : methodsWithScope) {
                if (m != null && inScope(m.getScope())) {
                    methods.add(m.getClassMethod());
                }
            }
            return methods;
        } else {
            return null;
        }
    }

    /**
     * traceStack() reads this; while it is null, trace-stack counts as off.
     */
    public MobileAnalysisConfigExtension mobileAnalysisConfig;

    public boolean traceStack() {
        if (mobileAnalysisConfig != null && mobileAnalysisConfig.getTraceStack()) {
            return true;
        }
        return false;
    }

    /**
     * Holds the dump directory path with a trailing separator; it stays null until checkDir runs,
     * which keeps printClass inactive.
     */
    private String apmDir = null;

    /**
     * Does nothing until checkDir has set apmDir. The file name flattens "/" to "_" and "$" to
     * "S", e.g. "a/B$C" becomes "a_BSC.class".
     */
    public void printClass(byte[] classData) {
        if (apmDir == null || classData == null) {
            return;
        }
        try {
            // If className is null, this throws inside the try block, and the error is only
            // logged.
            String name = className.replace('/', '_').replace('$', 'S');
            try (FileOutputStream fileOutputStream = new FileOutputStream(apmDir + name + ".class")) {
                fileOutputStream.write(classData);
                fileOutputStream.flush();
            }
        } catch (Exception e) {
            PluginContext.getInstance().getLogger().error("Log.printClass() Exception");
        }
    }

    public void checkDir() {
        // project must be set before this call; the dump directory is build/mobileanalysis.
        File dir = new File(project.getBuildDir().getAbsolutePath() + File.separator + "mobileanalysis");
        apmDir = dir.getAbsolutePath() + File.separator;

        //删除目录的所有子目录和文件
        if (dir.exists()) {
            // Clears dumps left over from an earlier build so that only classes from this run
            // remain.
            deleteFile(dir);
        }
        //判断build目录是否存在,无则创建
        File buildDir = project.getBuildDir();
        if (!buildDir.exists()) {
            buildDir.mkdir();
        }

        // 创建mobileanalysis目录
        dir.mkdir();
    }

    /**
     * Deletes depth-first, because a directory can only be deleted once it is empty. The extra
     * delete after each recursive call usually finds the entry already gone and just returns
     * false.
     */
    private void deleteFile(File file) {
        if (file.isFile() || file.list().length == 0) {//判断是否为文件或空目录
            file.delete();//删除文件或空目录
            return;
        } else {
            File[] files = file.listFiles();//声明目录下所有的文件 files[];
            for (int i = 0; i < files.length; i++) {//遍历目录下所有的文件
                deleteFile(files[i]);//把每个文件用这个方法进行迭代
                files[i].delete();//删除文件
            }
            if (file.exists()) {//如果目录本身仍存在，就要删除目录
                file.delete();
            }
        }
    }
}
