/*
 * Child-first class loader: a name is first sought in its own URLs and is handed to the usual
 * parent-first delegation only when that fails.
 */
package com.telnonor.efw.framework;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * A class loader that looks for a class in its own jars before it asks its parent. Classes its jars
 * do not hold, such as those of the java.* packages, come from the parent.
 */
public class ParentLastClassLoader extends URLClassLoader {

    public ParentLastClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The class-loading lock keeps two threads from defining the same class twice, which
        // defineClass would reject.
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try {
                    loaded = findClass(name);
                } catch (ClassNotFoundException notInOwnJars) {
                    // The superclass path asks the parent first and then these URLs again, and it
                    // handles resolve itself.
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }
}
