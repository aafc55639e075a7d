package com.indigo.utils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Support for compiling and loading classes at run time. The class path it reports is the one
 * the running code was really loaded from, which inside a container is more than
 * java.class.path.
 */
public final class DynamicCompiler {

    private DynamicCompiler() {
    }

    /**
     * Returns the file entries of the class loaders of the current thread and of this class, as a
     * path-separator list, or null when none of them lists its locations.
     *
     * @throws IOException when a location of a class loader cannot be read as a file path
     */
    public static String getClasspath() throws IOException {
        Set<String> entries = new LinkedHashSet<>();
        addEntries(Thread.currentThread().getContextClassLoader(), entries);
        addEntries(DynamicCompiler.class.getClassLoader(), entries);
        if (entries.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String e : entries) {
            if (sb.length() > 0) {
                sb.append(File.pathSeparatorChar);
            }
            sb.append(e);
        }
        return sb.toString();
    }

    private static void addEntries(ClassLoader loader, Set<String> entries) throws IOException {
        for (ClassLoader l = loader; l != null; l = l.getParent()) {
            if (!(l instanceof URLClassLoader)) {
                continue;
            }
            for (URL url : ((URLClassLoader) l).getURLs()) {
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                try {
                    entries.add(new File(url.toURI()).getPath());
                } catch (URISyntaxException | IllegalArgumentException e) {
                    throw new IOException("Bad class path entry " + url, e);
                }
            }
        }
    }
}
