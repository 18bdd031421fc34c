/*
 * Finds the classes that sit directly in one package and loads them through the context class
 * loader. Each classpath location for the package's path is read either as a jar, whose entries
 * are all listed, or as a directory, whose file names are given the same slash-separated form. A
 * single filter then keeps the top-level .class names, and each one is loaded and initialized.
 */
package com.bramevio.messagenotifi.util;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassUtil {

    /***
     * 取得包下的所有类，包在目录（target/classes）或classpath上的jar中都可以
     * @param packageName 包名
     */
    public static List<Class<?>> getClasses(String packageName) {
        List<Class<?>> classes = new ArrayList<>();
        String path = packageName.replace('.', '/');
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            // The same package path can appear in several directories and jars on the classpath,
            // and each one is scanned.
            for (URL url : Collections.list(loader.getResources(path))) {
                List<String> names = new ArrayList<>();
                if ("jar".equals(url.getProtocol())) {
                    URLConnection connection = url.openConnection();
                    // With caching off, the JarFile closed by try-with-resources is not a cached
                    // instance shared with other connections.
                    connection.setUseCaches(false);
                    try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            names.add(entry.getName());
                        }
                    }
                } else {
                    // The directory names get the path prefix so they match the full entry names
                    // that a jar yields.
                    for (String name : new File(url.toURI()).list()) {
                        names.add(path + "/" + name);
                    }
                }
                for (String name : names) {
                    // 只取本包下的类，不含子包
                    if (name.startsWith(path + "/") && name.endsWith(".class")
                            && name.indexOf('/', path.length() + 1) < 0) {
                        String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
                        // Passing true runs each class's static initializers as it loads.
                        classes.add(Class.forName(className, true, loader));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return classes;
    }
}
