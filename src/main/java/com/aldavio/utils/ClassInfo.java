package com.aldavio.utils;

import java.lang.reflect.Modifier;

/**
 * What the class scanner knows about one class file on the class path: its name, its direct
 * supertypes and its access flags. Equal by class name.
 */
public class ClassInfo {

    private static final int ACC_SYNTHETIC = 0x1000;
    private static final int ACC_ANNOTATION = 0x2000;
    private static final int ACC_ENUM = 0x4000;

    private final String qualifiedClassName;

    private final String superClassName;

    private final String[] interfaceNames;

    private final int accessFlags;

    ClassInfo(String qualifiedClassName, String superClassName, String[] interfaceNames, int accessFlags) {
        this.qualifiedClassName = qualifiedClassName;
        this.superClassName = superClassName;
        this.interfaceNames = interfaceNames;
        this.accessFlags = accessFlags;
    }

    public String getQualifiedClassName() {
        return qualifiedClassName;
    }

    /**
     * Null for java.lang.Object.
     */
    String getSuperClassName() {
        return superClassName;
    }

    String[] getInterfaceNames() {
        return interfaceNames;
    }

    /**
     * A public class that can be instantiated: not an interface, annotation, enum, abstract or
     * compiler-generated class.
     */
    boolean isConcrete() {
        return Modifier.isPublic(accessFlags) && !Modifier.isInterface(accessFlags) && !Modifier.isAbstract(accessFlags)
                && (accessFlags & (ACC_SYNTHETIC | ACC_ANNOTATION | ACC_ENUM)) == 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ClassInfo && qualifiedClassName.equals(((ClassInfo) obj).qualifiedClassName);
    }

    @Override
    public int hashCode() {
        return qualifiedClassName.hashCode();
    }

    @Override
    public String toString() {
        return qualifiedClassName;
    }
}
