package com.aldavio.library.object.property;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * A named property of a bean class, read and written through the bean's public getter and
 * setter. For example {@code new Property("Key", Config.class)} reads {@code config.getKey()}.
 */
public class Property implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String propertyName;

    private final Class beanClass;

    /**
     * @param propertyName the property name; "Key" or "key" both use getKey/setKey
     * @param beanClass the class that declares the property (may be null)
     */
    public Property(String propertyName, Class beanClass) {
        if (propertyName == null) {
            throw new IllegalArgumentException("propertyName is null");
        }
        this.propertyName = propertyName;
        this.beanClass = beanClass;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Class getBeanClass() {
        return beanClass;
    }

    /**
     * The property value of the target: the result of its getter, "get" or "is" followed by the
     * capitalised property name. A null target gives null.
     */
    public Object getValue(Object target) {
        if (target == null) {
            return null;
        }
        Method getter = findMethod(target.getClass(), "get", 0);
        if (getter == null) {
            getter = findMethod(target.getClass(), "is", 0);
        }
        if (getter == null) {
            throw new IllegalArgumentException("No getter for property " + propertyName + " on "
                + target.getClass().getName());
        }
        try {
            return getter.invoke(target);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read property " + propertyName + " of "
                + target.getClass().getName(), e);
        }
    }

    /**
     * Sets the property on the target through its one-argument setter.
     */
    public void setValue(Object target, Object value) {
        if (target == null) {
            throw new IllegalArgumentException("Cannot set property " + propertyName + " on null");
        }
        Method setter = findMethod(target.getClass(), "set", 1);
        if (setter == null) {
            throw new IllegalArgumentException("No setter for property " + propertyName + " on "
                + target.getClass().getName());
        }
        try {
            setter.invoke(target, value);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot set property " + propertyName + " of "
                + target.getClass().getName(), e);
        }
    }

    private Method findMethod(Class type, String prefix, int paramCount) {
        String name = prefix + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == paramCount) {
                return m;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return propertyName;
    }
}
