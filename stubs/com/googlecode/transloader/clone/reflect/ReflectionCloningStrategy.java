package com.googlecode.transloader.clone.reflect;

import com.googlecode.transloader.ClassWrapper;
import com.googlecode.transloader.clone.CloningStrategy;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stand-in for the Transloader library's reflection cloning: copies an object graph field by
 * field into instances of the classes of the same names in the target class loader. Objects
 * whose fields cannot be reached by reflection are copied with the fallback strategy.
 */
public final class ReflectionCloningStrategy implements CloningStrategy {
    private final CloningDecisionStrategy decider;
    private final InstantiationStrategy instantiator;
    private final CloningStrategy fallback;

    public ReflectionCloningStrategy(CloningDecisionStrategy decider, InstantiationStrategy instantiator, CloningStrategy fallback) {
        this.decider = decider;
        this.instantiator = instantiator;
        this.fallback = fallback;
    }

    public Object cloneObjectUsingClassLoader(Object original, ClassLoader targetClassLoader) throws Exception {
        return clone(original, targetClassLoader, new IdentityHashMap<Object, Object>());
    }

    private Object clone(Object original, ClassLoader targetClassLoader, Map<Object, Object> clones) throws Exception {
        if (original == null) {
            return null;
        }
        Object done = clones.get(original);
        if (done != null) {
            return done;
        }
        if (!decider.shouldCloneObjectItself(original, targetClassLoader)) {
            return original;
        }
        Class<?> type = original.getClass();
        if (type.isArray()) {
            Class<?> componentType = ClassWrapper.getClass(type.getComponentType().getName(), targetClassLoader);
            int length = Array.getLength(original);
            Object copy = Array.newInstance(componentType, length);
            clones.put(original, copy);
            for (int i = 0; i < length; i++) {
                Object element = Array.get(original, i);
                Array.set(copy, i, componentType.isPrimitive() ? element : clone(element, targetClassLoader, clones));
            }
            return copy;
        }
        Class<?> targetType = ClassWrapper.getClass(type.getName(), targetClassLoader);
        Object copy;
        try {
            copy = instantiator.newInstance(targetType);
            clones.put(original, copy);
            for (Class<?> from = type, to = targetType; from != null; from = from.getSuperclass(), to = to.getSuperclass()) {
                for (Field field : from.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    Field targetField = to.getDeclaredField(field.getName());
                    targetField.setAccessible(true);
                    Object value = field.get(original);
                    targetField.set(copy, field.getType().isPrimitive() ? value : clone(value, targetClassLoader, clones));
                }
            }
        } catch (RuntimeException e) {
            // e.g. InaccessibleObjectException for JDK internals on Java 9+
            clones.remove(original);
            copy = fallback.cloneObjectUsingClassLoader(original, targetClassLoader);
            clones.put(original, copy);
        }
        return copy;
    }
}
