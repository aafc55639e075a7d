/*
 * Builds a name-keyed index of class-file headers from every class path entry and answers which
 * concrete, instantiable classes extend or implement a given type. getSubclassInfo gets the index
 * from getClassIndex, which works out the class path on every call and rebuilds the index only
 * when that list differs from the one last indexed. The index and the class path it came from live
 * on the singleton and are replaced together under its lock. indexEntry walks directories and jars
 * and follows jar manifest Class-Path entries, and readClassInfo parses each header without
 * loading the class. Matching first walks supertype names through the index, then loads each
 * survivor without initialising it to confirm it.
 */
package com.aldavio.utils;

import com.indigo.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * Finds the concrete classes on the class path (directories and jars) that are assignable to a
 * given class or interface, such as all config descriptors or all start-up services.
 * <p>
 * The class files are indexed once by reading their headers (name, superclass, interfaces,
 * access flags), so no class is loaded or initialised while searching; only the matches are
 * loaded, without initialisation, to confirm them. The index is rebuilt when the class path
 * changes. The class path is "config.class.path", "java.class.path" and the URLs of this class's
 * class loaders (web application and plugin loaders), plus the Class-Path of jar manifests.
 */
public class IsAssignableFromUtils {

    private static final String CLASS_NAME = IsAssignableFromUtils.class.getName();

    private static final String CONFIG_CLASS_PATH = "config.class.path";

    private static final String JAVA_CLASS_PATH = "java.class.path";

    private static final IsAssignableFromUtils INSTANCE = new IsAssignableFromUtils();

    /**
     * The class path list that classIndex was built from; compared with equals on each request to
     * decide whether to rebuild.
     */
    private List<File> indexedClassPath;

    /**
     * Class name to header info in class path order; the first file seen for a name is kept and
     * later duplicates are skipped.
     */
    private Map<String, ClassInfo> classIndex;

    private IsAssignableFromUtils() {
    }

    public static IsAssignableFromUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The concrete classes assignable to the named type (the type itself excluded), sorted by
     * name, as a new list the caller may change.
     */
    public Collection<ClassInfo> getSubclassInfo(String superTypeName) {
        // This may rebuild the index first, so the call can take as long as a full scan when the
        // class path has changed.
        Map<String, ClassInfo> index = getClassIndex();
        ClassLoader loader = getClassLoader();
        Class<?> superType = null;
        // When loading fails, superType stays null and candidates are kept on the name walk alone,
        // without the assignability check in isUsable.
        try {
            superType = Class.forName(superTypeName, false, loader);
        } catch (Throwable e) {
            Log.notice(CLASS_NAME, "getSubclassInfo", "Type " + superTypeName + " cannot be loaded, matching by name only");
        }

        List<ClassInfo> result = new ArrayList<ClassInfo>();
        // Memo of class name to answer, shared by every candidate of this query, so each supertype
        // chain is walked at most once.
        Map<String, Boolean> known = new HashMap<String, Boolean>();
        for (ClassInfo info : index.values()) {
            String className = info.getQualifiedClassName();
            // The cheap header checks come first, so only classes that pass them are loaded by
            // isUsable.
            if (className.equals(superTypeName) || !info.isConcrete() || !isSubtype(className, superTypeName, index, known)) {
                continue;
            }
            if (isUsable(className, superType, loader)) {
                result.add(info);
            }
        }
        // Sorted by name, because the index itself is in class path order.
        Collections.sort(result, new Comparator<ClassInfo>() {
            @Override
            public int compare(ClassInfo first, ClassInfo second) {
                return first.getQualifiedClassName().compareTo(second.getQualifiedClassName());
            }
        });
        Log.info(CLASS_NAME, "getSubclassInfo", "Found " + result.size() + " classes assignable to " + superTypeName);
        return result;
    }

    /**
     * The names of {@link #getSubclassInfo(String)}, as a new ordered set the caller may change
     * (adding the names of another query keeps each name once).
     */
    public Collection<String> getQualifiedNamesForSubclasses(String superTypeName) {
        // A LinkedHashSet keeps the sorted order of getSubclassInfo.
        Set<String> names = new LinkedHashSet<String>();
        for (ClassInfo info : getSubclassInfo(superTypeName)) {
            names.add(info.getQualifiedClassName());
        }
        return names;
    }

    private static ClassLoader getClassLoader() {
        ClassLoader loader = IsAssignableFromUtils.class.getClassLoader();
        // A null loader stands for the bootstrap loader, so the system class loader is used
        // instead.
        return loader != null ? loader : ClassLoader.getSystemClassLoader();
    }

    /**
     * True when the class (or one of its supertypes) extends or implements the type. Supertypes
     * outside the index (the JDK's) are not followed.
     */
    private static boolean isSubtype(String className, String superTypeName, Map<String, ClassInfo> index, Map<String, Boolean> known) {
        // A null name ends the chain; readClassInfo gives null as the superclass when the header
        // names none.
        if (className == null) {
            return false;
        }
        if (className.equals(superTypeName)) {
            return true;
        }
        // Answers already found in this query are reused; this also returns the provisional FALSE
        // for a class whose walk is still in progress.
        Boolean answer = known.get(className);
        if (answer != null) {
            return answer;
        }
        // Guards against a cycle in broken class files.
        known.put(className, Boolean.FALSE);
        boolean subtype = false;
        ClassInfo info = index.get(className);
        if (info != null) {
            subtype = isSubtype(info.getSuperClassName(), superTypeName, index, known);
            for (String interfaceName : info.getInterfaceNames()) {
                if (subtype) {
                    break;
                }
                subtype = isSubtype(interfaceName, superTypeName, index, known);
            }
        }
        // The final answer replaces the provisional FALSE set above.
        known.put(className, subtype);
        return subtype;
    }

    /**
     * Loads the class without initialising it and checks that it can be instantiated by the
     * callers: a public top-level or static member class that really is assignable to the type.
     */
    private static boolean isUsable(String className, Class<?> superType, ClassLoader loader) {
        try {
            // Passing false means static initialisers do not run.
            Class<?> candidate = Class.forName(className, false, loader);
            // Confirms the name walk against the loaded types' real relation.
            if (superType != null && !superType.isAssignableFrom(candidate)) {
                return false;
            }
            // Anonymous and local classes have no usable name to be created from.
            if (candidate.isAnonymousClass() || candidate.isLocalClass()) {
                return false;
            }
            // A non-static member class needs an enclosing instance, so only top-level and static
            // nested classes pass.
            return candidate.getEnclosingClass() == null || Modifier.isStatic(candidate.getModifiers());
        } catch (Throwable e) {
            Log.notice(CLASS_NAME, "isUsable", "Skipping " + className + ", it cannot be loaded: " + e);
            return false;
        }
    }

    private synchronized Map<String, ClassInfo> getClassIndex() {
        List<File> classPath = getClassPath();
        // The index is built on first use and whenever the class path list is not equal to the one
        // indexed.
        if (classIndex == null || !classPath.equals(indexedClassPath)) {
            long start = System.currentTimeMillis();
            Map<String, ClassInfo> index = new LinkedHashMap<String, ClassInfo>();
            // Each entry is scanned at most once, even when it appears both on the class path and
            // in a jar manifest, and manifests that refer to each other stop.
            Set<File> done = new LinkedHashSet<File>();
            for (File entry : classPath) {
                indexEntry(entry, index, done);
            }
            classIndex = index;
            indexedClassPath = classPath;
            Log.info(CLASS_NAME, "getClassIndex", "Indexed " + index.size() + " classes from " + done.size()
                    + " class path entries in " + (System.currentTimeMillis() - start) + " ms");
        }
        return classIndex;
    }

    private static List<File> getClassPath() {
        // The set drops duplicates but keeps order: the config path first, then the Java class
        // path, then loader URLs, so earlier entries win name clashes.
        Set<File> entries = new LinkedHashSet<File>();
        addPath(System.getProperty(CONFIG_CLASS_PATH), entries);
        addPath(System.getProperty(JAVA_CLASS_PATH), entries);
        addLoaderUrls(getClassLoader(), entries);
        return new ArrayList<File>(entries);
    }

    private static void addPath(String path, Set<File> entries) {
        if (path == null) {
            return;
        }
        // Blank elements are skipped and "%20" is turned back into a space before the path is made
        // absolute.
        for (String element : path.split(File.pathSeparator)) {
            if (!element.trim().isEmpty()) {
                entries.add(new File(element.trim().replace("%20", " ")).getAbsoluteFile());
            }
        }
    }

    private static void addLoaderUrls(ClassLoader loader, Set<File> entries) {
        // Every loader up the parent chain is visited; loaders that are not URLClassLoaders
        // contribute nothing but do not stop the walk.
        for (ClassLoader current = loader; current != null; current = current.getParent()) {
            if (!(current instanceof URLClassLoader)) {
                continue;
            }
            for (URL url : ((URLClassLoader) current).getURLs()) {
                if ("file".equals(url.getProtocol())) {
                    try {
                        // toURI decodes all percent escapes; when the URL is not a valid URI, the
                        // raw path is used with only "%20" decoded.
                        entries.add(new File(url.toURI()).getAbsoluteFile());
                    } catch (URISyntaxException | IllegalArgumentException e) {
                        entries.add(new File(url.getPath().replace("%20", " ")).getAbsoluteFile());
                    }
                }
            }
        }
    }

    private static void indexEntry(File entry, Map<String, ClassInfo> index, Set<File> done) {
        // done.add returns false for an entry already visited, and missing entries are skipped.
        if (!done.add(entry) || !entry.exists()) {
            return;
        }
        if (entry.isDirectory()) {
            indexDirectory(entry, "", index);
        } else if (entry.getName().toLowerCase().endsWith(".jar") || entry.getName().toLowerCase().endsWith(".zip")) {
            indexJar(entry, index, done);
        }
    }

    private static void indexDirectory(File directory, String packagePrefix, Map<String, ClassInfo> index) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                // A directory name containing a dot cannot be a package segment, so that subtree
                // is not indexed.
                if (!name.contains(".")) {
                    indexDirectory(file, packagePrefix + name + ".", index);
                }
            } else if (isClassFileName(name)) {
                // Example: Foo.class under prefix "com.x." gives "com.x.Foo"; a nested class file
                // Foo$Bar.class gives "com.x.Foo$Bar".
                String className = packagePrefix + name.substring(0, name.length() - ".class".length());
                // A class already indexed from an earlier entry is not read again.
                if (!index.containsKey(className)) {
                    try (InputStream in = new FileInputStream(file)) {
                        addClassInfo(in, className, index);
                    } catch (IOException e) {
                        Log.notice(CLASS_NAME, "indexDirectory", "Cannot read " + file + ": " + e.getMessage());
                    }
                }
            }
        }
    }

    private static void indexJar(File jar, Map<String, ClassInfo> index, Set<File> done) {
        List<File> manifestClassPath = new ArrayList<File>();
        // The jar is opened without signature verification; only entry bytes and the manifest are
        // read.
        try (JarFile jarFile = new JarFile(jar, false)) {
            Enumeration<? extends ZipEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String name = zipEntry.getName();
                // Everything under META-INF/ is skipped, including versioned class files there.
                if (zipEntry.isDirectory() || name.startsWith("META-INF/") || !isClassFileName(name)) {
                    continue;
                }
                // Example: "com/x/Foo.class" becomes "com.x.Foo".
                String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
                if (!index.containsKey(className)) {
                    // A read error here is not caught per entry, so it ends the scan of this jar
                    // and its manifest is then not read.
                    try (InputStream in = jarFile.getInputStream(zipEntry)) {
                        addClassInfo(in, className, index);
                    }
                }
            }
            Manifest manifest = jarFile.getManifest();
            // The manifest Class-Path attribute lists further jars as URLs separated by spaces.
            String classPath = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
            if (classPath != null) {
                for (String element : classPath.trim().split("\\s+")) {
                    manifestClassPath.add(resolveManifestEntry(jar, element));
                }
            }
        } catch (IOException e) {
            Log.notice(CLASS_NAME, "indexJar", "Cannot read " + jar + ": " + e.getMessage());
        }
        // Manifest entries are indexed after the jar is closed; indexEntry's done set stops
        // repeats.
        for (File entry : manifestClassPath) {
            if (entry != null) {
                indexEntry(entry, index, done);
            }
        }
    }

    private static File resolveManifestEntry(File jar, String element) {
        try {
            // Resolved against the jar's directory, e.g. "b.jar" listed in lib/a.jar gives
            // lib/b.jar; a non-file URL gives null and is skipped.
            URL url = new URL(jar.getParentFile().toURI().toURL(), element);
            return "file".equals(url.getProtocol()) ? new File(url.toURI()).getAbsoluteFile() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isClassFileName(String name) {
        // module-info and package-info files describe a module or package and hold no class to
        // index.
        return name.endsWith(".class") && !name.endsWith("module-info.class") && !name.endsWith("package-info.class");
    }

    private static void addClassInfo(InputStream in, String expectedName, Map<String, ClassInfo> index) throws IOException {
        ClassInfo info = readClassInfo(readAll(in));
        // The header name must match the name taken from the file's path; files whose header
        // disagrees are left out.
        if (info != null && info.getQualifiedClassName().equals(expectedName)) {
            index.put(expectedName, info);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Reads the class file header up to the interface list (JVM specification, chapter 4). Only
     * the class names needed are decoded.
     */
    private static ClassInfo readClassInfo(byte[] bytes) {
        try {
            // Files without the class-file magic number are not indexed.
            if (u4(bytes, 0) != 0xCAFEBABE) {
                return null;
            }
            // The constant pool count sits after the magic (4 bytes) and the minor and major
            // versions (2 bytes each); entries are numbered 1 to count - 1.
            int poolCount = u2(bytes, 8);
            int[] offsets = new int[poolCount];
            int position = 10;
            // Records where each pool entry starts so Class constants can be resolved later; sizes
            // include the tag byte, e.g. a Utf8 of length 5 takes 1 + 2 + 5 = 8 bytes.
            for (int i = 1; i < poolCount; i++) {
                offsets[i] = position;
                int tag = bytes[position] & 0xFF;
                switch (tag) {
                case 1: // Utf8
                    position += 3 + u2(bytes, position + 1);
                    break;
                case 7: // Class
                case 8: // String
                case 16: // MethodType
                case 19: // Module
                case 20: // Package
                    position += 3;
                    break;
                case 15: // MethodHandle
                    position += 4;
                    break;
                case 3: // Integer
                case 4: // Float
                case 9: // Fieldref
                case 10: // Methodref
                case 11: // InterfaceMethodref
                case 12: // NameAndType
                case 17: // Dynamic
                case 18: // InvokeDynamic
                    position += 5;
                    break;
                case 5: // Long
                case 6: // Double
                    position += 9;
                    // The slot after a Long or Double has no entry; its offset stays 0.
                    i++; // takes two slots
                    break;
                default:
                    // An unknown tag leaves the size of the entry unknown, so the rest of the
                    // header cannot be found.
                    return null;
                }
            }
            // After the pool come access flags, this_class, super_class, the interface count and
            // one index per interface, two bytes each.
            int accessFlags = u2(bytes, position);
            String className = className(bytes, offsets, u2(bytes, position + 2));
            String superClassName = className(bytes, offsets, u2(bytes, position + 4));
            int interfaceCount = u2(bytes, position + 6);
            String[] interfaceNames = new String[interfaceCount];
            for (int i = 0; i < interfaceCount; i++) {
                interfaceNames[i] = className(bytes, offsets, u2(bytes, position + 8 + 2 * i));
            }
            return className == null ? null : new ClassInfo(className, superClassName, interfaceNames, accessFlags);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * The dotted name of the Class constant at the index, or null (index 0 means none).
     */
    private static String className(byte[] bytes, int[] offsets, int classIndex) throws ArrayIndexOutOfBoundsException {
        // The index must point at a pool entry with the Class tag (7).
        if (classIndex <= 0 || classIndex >= offsets.length || (bytes[offsets[classIndex]] & 0xFF) != 7) {
            return null;
        }
        // A Class entry holds the pool index of the Utf8 entry with the slash-separated name.
        int utf8Offset = offsets[u2(bytes, offsets[classIndex] + 1)];
        if ((bytes[utf8Offset] & 0xFF) != 1) {
            return null;
        }
        int length = u2(bytes, utf8Offset + 1);
        // Class names are plain ASCII in practice; other characters go through the modified UTF-8
        // decoder of DataInputStream.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            int b = bytes[utf8Offset + 3 + i];
            // Java bytes are signed, so a zero byte or a byte with the high bit set makes b not
            // positive and the slower decoder takes over.
            if (b <= 0) {
                String decoded = decodeUtf8(bytes, utf8Offset);
                return decoded == null ? null : decoded.replace('/', '.');
            }
            chars[i] = b == '/' ? '.' : (char) b;
        }
        return new String(chars);
    }

    private static String decodeUtf8(byte[] bytes, int utf8Offset) {
        try {
            // readUTF first reads the two-byte length, so the stream starts just after the tag
            // byte.
            return new DataInputStream(new ByteArrayInputStream(bytes, utf8Offset + 1, bytes.length - utf8Offset - 1)).readUTF();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Big-endian unsigned 16-bit value, e.g. bytes 0x01 0x02 give 258.
     */
    private static int u2(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    private static int u4(byte[] bytes, int offset) {
        // The result may be negative as an int; the magic check compares it with an int literal of
        // the same bit pattern, so it still matches.
        return (u2(bytes, offset) << 16) | u2(bytes, offset + 2);
    }

}
