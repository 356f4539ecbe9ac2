/*
 * Lazily fetches one named bean of a given type from the application context factory and caches it
 * in an atomic reference. The first get does the lookup by reflection, and later calls return the
 * cached instance with no further lookup.
 */
package com.callazo.green.addonsupport.access.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

class BeanReference<T> {
    private final Class<T> tClass;
    private final String beanName;
    private final AtomicReference<T> reference = new AtomicReference<>();

    BeanReference(Class<T> tClass, String beanName) {
        this.tClass = tClass;
        this.beanName = beanName;
    }

    @SuppressWarnings("unchecked")
    T get() {
        T impl = reference.get();
        if (impl == null) {
            try {
                // looked up reflectively so this class does not link against the context factory
                Class<?> linkClass = Class.forName("com.callazo.green.modulesupport.context.ApplicationContextFactory");
                Method getBeanMethod = linkClass.getDeclaredMethod("getBean", Class.class, String.class, Object[].class);
                // The third argument fills getBean's Object[] parameter with null, so the bean is
                // requested by type and name only.
                impl = (T) getBeanMethod.invoke(null, tClass, beanName, (Object) null);
                // Two threads may both do the lookup. Only the first store wins, and the other
                // thread returns the stored instance, so all callers share one bean.
                if (!reference.compareAndSet(null, impl)) {
                    impl = reference.get();
                }
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                    InvocationTargetException |
                    ClassCastException e) {
                // Reflection failures and exceptions thrown inside getBean surface as an unchecked
                // InternalError that keeps the original cause.
                throw new InternalError(e.getMessage(), e);
            }
        }
        return impl;
    }
}
