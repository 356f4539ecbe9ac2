package com.googlecode.transloader;

import java.lang.reflect.Array;

/**
 * Stand-in for the Transloader library's class helper: loads classes by name (primitive and
 * array names included) in a given class loader.
 */
public final class ClassWrapper {
    private ClassWrapper() {
    }

    /**
     * @param className   a name as given by {@link Class#getName()}, e.g. "int" or "[Ljava.lang.String;"
     * @param classLoader the class loader to load it with
     * @return the class
     */
    public static Class getClass(String className, ClassLoader classLoader) {
        switch (className) {
            case "boolean": return boolean.class;
            case "byte": return byte.class;
            case "char": return char.class;
            case "short": return short.class;
            case "int": return int.class;
            case "long": return long.class;
            case "float": return float.class;
            case "double": return double.class;
            case "void": return void.class;
            default:
                try {
                    return Class.forName(className, false, classLoader);
                } catch (ClassNotFoundException e) {
                    throw new TransloaderException("Unable to load class '" + className + "' in " + classLoader + ".", e);
                }
        }
    }

    /**
     * @param classNames  names as given by {@link Class#getName()}
     * @param classLoader the class loader to load them with
     * @return the classes, in the same order
     */
    public static Class[] getClasses(String[] classNames, ClassLoader classLoader) {
        Class[] classes = new Class[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            classes[i] = getClass(classNames[i], classLoader);
        }
        return classes;
    }

    static Class arrayClassOf(Class componentType) {
        return Array.newInstance(componentType, 0).getClass();
    }
}
