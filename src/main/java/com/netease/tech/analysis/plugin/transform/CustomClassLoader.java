/*
 * URL class loader whose lookups fall back to the current thread's context class loader, with
 * debug logging of every URL it is given.
 */
package com.netease.tech.analysis.plugin.transform;

import com.netease.tech.analysis.plugin.PluginContext;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Set;

public class CustomClassLoader extends URLClassLoader {

    public CustomClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);

        if (urls != null && urls.length > 0) {
            for (URL url : urls) {
                PluginContext.getInstance().getLogger().debug("CustomClassLoader.init   %s", url);
            }
        }

    }

    /**
     * Tries this loader's URLs first and swallows any Throwable from that attempt. It then asks
     * the thread context loader and throws ClassNotFoundException only if neither finds the class.
     */
    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        Class<?> clazz = null;
        try {
            clazz = super.findClass(name);
        } catch (Throwable ignore) {
        }
        if (clazz == null) {
            try {
                clazz = Thread.currentThread().getContextClassLoader().loadClass(name);
            } catch (ClassNotFoundException e) {

            }
        }
        if (clazz != null) {
            return clazz;
        }
        throw new ClassNotFoundException(name);
    }

    /**
     * Makes the protected addURL public and logs each added URL.
     */
    public void addUrl(URL url) {
        PluginContext.getInstance().getLogger().debug("addUrl:%s", url);
        super.addURL(url);
    }

    public void addUrls(Set<URL> urls) {
        if (urls != null && urls.size() > 0) {
            for (URL url : urls) {
                addUrl(url);
            }
        }
    }
}
