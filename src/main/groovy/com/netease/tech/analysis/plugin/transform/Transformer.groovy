/*
 * Rewrites the project's compiled classes and dependency jars through ByteCodeManipulateEntry for
 * release variants, and passes them through unchanged for debug variants, as an Android Gradle
 * Transform. The transform method picks a branch from the task path. Before anything is rewritten,
 * the release branch calls PluginContext.checkDir and then setupClassLoader, so the shared
 * CustomClassLoader can see the boot classpath and every input. Directory inputs are rewritten in
 * place and then copied to their output location. Jar inputs are read fully, rewritten entry by
 * entry, and written straight to the output jar.
 */
package com.netease.tech.analysis.plugin.transform

import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformException
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.AppExtension
import com.android.build.gradle.internal.pipeline.TransformManager
import com.netease.tech.analysis.plugin.PluginContext

import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.io.FileUtils
import org.gradle.api.Project

class Transformer extends Transform {

    /**
     * Used only by setupClassLoader to read the Android plugin's AppExtension boot classpath.
     */
    Project project

    Transformer(Project project) {
        this.project = project
    }

    @Override
    String getName() {
        return "MobileAnalysisTransformer"
    }

    @Override
    Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS
    }

    @Override
    Set<QualifiedContent.Scope> getScopes() {
        // The full-project scope also covers subprojects and external libraries, so dependency
        // jars arrive as jarInputs and get rewritten too.
        return TransformManager.SCOPE_FULL_PROJECT
    }

    @Override
    boolean isIncremental() {
        // With incremental processing off, every run gets all inputs and must write an output for
        // each one, which both branches do.
        return false
    }

    @Override
    void transform(Context context, Collection<TransformInput> inputs, Collection<TransformInput> referencedInputs, TransformOutputProvider outputProvider, boolean isIncremental) throws IOException, TransformException, InterruptedException {

        String taskPath = context.path
        PluginContext.instance.logger.info("taskPath = %s", taskPath)
        // Matching is on the lowercased suffix, so a path ending in "ForDebug" or
        // "ForStagingDebug" takes this branch. A null path skips this test and hits the exception
        // in the next branch. A path ending in neither "debug" nor "release" reaches the final
        // throw.
        if (taskPath != null && taskPath.toLowerCase().endsWith("debug")) {
            PluginContext.instance.logger.info("skip transform for buildTypes Debug ")
            // Debug builds still copy every input to its output location; without the copy, later
            // tasks would find no classes.
            inputs.each { TransformInput input ->
                input.directoryInputs.each { DirectoryInput directoryInput ->
                    //利用transformOutputProvider找到output目录的路径
                    File dest = outputProvider.getContentLocation(directoryInput.getName(), directoryInput.getContentTypes(), directoryInput.getScopes(), Format.DIRECTORY)
                    FileUtils.copyDirectory(directoryInput.file, dest)
                }
                input.jarInputs.each { JarInput jarInput ->
                    //name ex. androidx.appcompat:appcompat-resources
                    String destName = jarInput.name
                    //name ex. androidx.appcompat:appcompat-resources_hexstring
                    def hexName = DigestUtils.md5Hex(jarInput.file.absolutePath)
                    // Strips the extension so the hash follows the base name. For example,
                    // "lib.jar" becomes "lib_" plus the 32-character hex digest.
                    if (destName.endsWith(".jar")) {
                        destName = destName.substring(0, destName.length() - 4)
                    }
                    File dest = outputProvider.getContentLocation(destName + "_" + hexName, jarInput.contentTypes, jarInput.scopes, Format.JAR)
                    FileUtils.copyFile(jarInput.file, dest)
                }
            }
        } else if (taskPath == null) {
            throw new RuntimeException("MobileAnalysisTransformer : taskPath is null")
        } else if (taskPath.toLowerCase().endsWith("release")) {
            // The output directory check and the class loader setup must both run before
            // traverseFolder or traverseJar start rewriting bytecode.
            PluginContext.instance.checkDir()
            setupClassLoader(inputs, referencedInputs)
            inputs.each { TransformInput input ->
                input.directoryInputs.each { DirectoryInput directoryInput ->
                    traverseFolder(directoryInput.getFile())
                    //利用transformOutputProvider找到output目录的路径
                    File dest = outputProvider.getContentLocation(directoryInput.getName(), directoryInput.getContentTypes(), directoryInput.getScopes(), Format.DIRECTORY)
                    FileUtils.copyDirectory(directoryInput.file, dest)
                }
                input.jarInputs.each { JarInput jarInput ->
                    //name ex. androidx.appcompat:appcompat-resources
                    String destName = jarInput.name
                    //name ex. androidx.appcompat:appcompat-resources_hexstring
                    def hexName = DigestUtils.md5Hex(jarInput.file.absolutePath)
                    if (destName.endsWith(".jar")) {
                        destName = destName.substring(0, destName.length() - 4)
                    }
                    File dest = outputProvider.getContentLocation(destName + "_" + hexName, jarInput.contentTypes, jarInput.scopes, Format.JAR)
                    // traverseJar writes the rewritten jar straight to dest, so no separate copy
                    // is needed here.
                    traverseJar(jarInput.getFile(), dest)
                }
            }
        } else {
            throw new RuntimeException("MobileAnalysisTransformer : taskPath is neither debug nor release , cannot be recognized ")
        }
    }

    /**
     * Collects the boot classpath plus every jar and directory from both the transformed and the
     * referenced inputs. The HashSet drops duplicates. These become the URLs of the class loader
     * shared through PluginContext.
     */
    def setupClassLoader(Collection<TransformInput> inputs, Collection<TransformInput> referencedInputs) {
        Set<File> dependencies = new HashSet<>()
        def android = project.extensions.getByType(AppExtension)
        dependencies.addAll(android.bootClasspath)
        inputs.each { TransformInput input ->
            input.jarInputs.each { JarInput jarInput ->
                dependencies.add(jarInput.file)
            }
            input.directoryInputs.each { DirectoryInput directoryInput ->
                dependencies.add(directoryInput.file)
            }
        }

        referencedInputs.each { TransformInput input ->
            input.jarInputs.each { JarInput jarInput ->
                dependencies.add(jarInput.file)
            }
            input.directoryInputs.each { DirectoryInput directoryInput ->
                dependencies.add(directoryInput.file)
            }
        }

        Set<URL> urls = new HashSet<>()
        dependencies.each { File dependencyFile ->
            def url = dependencyFile.toURI().toURL()
            PluginContext.instance.logger.debug("dependency:%s", url)
            urls.add(url)
        }

        // The loader lives in PluginContext, so the first call creates it with the thread context
        // loader as parent. Any later call adds its URLs to that existing loader instead of
        // replacing it.
        if (PluginContext.instance.customClassLoader == null) {
            PluginContext.instance.customClassLoader = new CustomClassLoader(urls.toArray(new URL[urls.size()]), Thread.currentThread().getContextClassLoader())
        } else {
            PluginContext.instance.customClassLoader.addUrls(urls)
        }
    }

    /**
     * Walks the tree depth-first and overwrites each regular file in place with its transformed
     * bytes. Every file goes through transformBytecode with FROM_FOLDER, not only .class files. A
     * missing or empty root returns without doing anything.
     */
    void traverseFolder(File rootFile) {
        if (rootFile == null || !rootFile.exists()) {
            return
        }
        File[] files = rootFile.listFiles()
        if (files == null || files.length == 0) {
            return
        }
        for (File innerFile : files) {
            if (innerFile.isDirectory()) {
                traverseFolder(innerFile)
            } else {
                // This is null if the read failed. writeToFile leaves the file untouched whenever
                // the transform returns null or an empty array.
                byte[] originClassData = getByteArrayFromFile(innerFile)
                byte[] out = ByteCodeManipulateEntry.transformBytecode(originClassData, PluginContext.FROM_FOLDER)
                writeToFile(innerFile, out)
            }
        }
    }

    /**
     * Loads every entry into memory before writing, so the whole jar is held at once. Only names
     * ending in ".class" are transformed, with FROM_JAR; all other entries are copied byte for
     * byte.
     */
    private void traverseJar(File file, File dest) {
        if (file == null || !file.exists()) {
            return
        }

        JarFile jarFile = null
        JarOutputStream out = null
        try {
            jarFile = new JarFile(file)
            // Because the map is keyed by entry name, the output jar lists its entries in sorted
            // name order rather than the input order.
            TreeMap treeMap = new TreeMap()
            Enumeration<JarEntry> entries = jarFile.entries()
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = entries.nextElement()
                byte[] bytes = getByteArrayFromInputStream(jarFile.getInputStream(jarEntry))
                treeMap.put(jarEntry.getName(), bytes)
            }

            // The location from the output provider may not exist yet, and FileOutputStream cannot
            // create missing parent directories.
            File parentFile = dest.getParentFile()
            if (parentFile != null) {
                parentFile.mkdirs()
            }

            out = new JarOutputStream(new FileOutputStream(dest))
            for (Map.Entry entry : treeMap.entrySet()) {
                String name = entry.getKey()
                // Only the name is carried over, so the input entry's timestamp, comment and extra
                // fields are not kept in the output.
                JarEntry jeNew = new JarEntry(name)
                out.putNextEntry(jeNew)
                byte[] b = null
                if (name != null && name.endsWith(".class")) {
                    b = ByteCodeManipulateEntry.transformBytecode((byte[]) entry.getValue(), PluginContext.FROM_JAR)
                } else {
                    b = (byte[]) entry.getValue()
                }
                out.write(b, 0, b.length)
            }
            // finish writes the jar's central directory; the close in finally then releases the
            // underlying file stream.
            out.finish()
        } catch (Exception ex) {
            // a jar that cannot be read, rewritten or written fails the transform, so no classes
            // are lost
            throw new TransformException(ex)
        } finally {
            jarFile?.close()
            out?.close()
        }
    }


    /**
     * Reads the file in 1000-byte chunks into memory. It returns null if the file is missing or
     * any read fails.
     */
    private byte[] getByteArrayFromFile(File file) {
        byte[] buffer = null
        FileInputStream fis = null
        try {
            fis = new FileInputStream(file)
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1000)
            byte[] b = new byte[1000]
            int n
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n)
            }
            fis.close()
            bos.close()
            buffer = bos.toByteArray()
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return buffer
    }

    /**
     * Drains and closes the stream. It returns null for a null stream or a read error, and an
     * empty array for an empty entry.
     */
    private byte[] getByteArrayFromInputStream(InputStream inputStream) {
        byte[] buffer = null
        if (inputStream != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1000)
            byte[] b = new byte[1000]
            int n
            try {
                while ((n = inputStream.read(b)) != -1) {
                    bos.write(b, 0, n)
                }
                inputStream.close()
                bos.close()
                buffer = bos.toByteArray()
            } catch (IOException e) {
            }
        }
        return buffer
    }

    /**
     * Replaces the whole content of an existing file. A missing file or null or empty data makes
     * it return without writing, and write errors are swallowed.
     */
    private void writeToFile(File file, byte... out) {
        if (file == null || !file.exists()) {
            return
        }
        if (out == null || out.length <= 0) {
            return
        }
        BufferedOutputStream bos = null
        FileOutputStream fos = null
        try {
            fos = new FileOutputStream(file)
            bos = new BufferedOutputStream(fos)
            bos.write(out)
        } catch (Exception ex) {

        } finally {
            // The buffered stream is closed first so its buffer is flushed into the file stream
            // before that is closed.
            if (bos != null) {
                try {
                    bos.close()
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close()
                } catch (IOException e) {
                }
            }
        }
    }


}
