package com.callazo.green.addonsupport.web;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Retrieves an implementation of the given class from the platform. This has two advantages over direct reference:
 * it allows loading of this API in a standalone environment where Add-On apps aren't running and it reduces the
 * number of times the class must be load to a maximum of one.
 *
 * @param <T> the type of bean
 */
class BeanReference<T>
{
    private final Class<T> tClass;
    /**
     * Holds the platform bean once it has been resolved; null means it has not been looked up yet.
     */
    private final AtomicReference<T> reference = new AtomicReference<>();

    BeanReference(Class<T> tClass)
    {
        this.tClass = tClass;
    }

    T get()
    {
        // Fast path with no locking. Two threads may both find null and both look up the bean; the
        // compareAndSet below makes sure only one result is kept.
        T impl = reference.get();
        if (impl == null)
        {
            try
            {
                // Obtain a reference to ApplicationContextFactory using class.forName because we don't know when it will be loaded
                Class<?> linkClass = Class.forName("com.callazo.green.modulesupport.context.ApplicationContextFactory");
                // Now get the declared getBean method with single argument of class Class
                Method getBeanMethod = linkClass.getDeclaredMethod("getBean", Class.class);
                // Invoke this method statically (no object needed) which returns the desired bean
                impl = (T)getBeanMethod.invoke(null, tClass);
                // If someone else hasn't already set this reference, set it to the bean.
                if (!reference.compareAndSet(null, impl))
                {
                    // Another thread stored its bean first. Use that one so every caller shares
                    // the same instance.
                    impl = reference.get();
                }
            }
            catch(ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassCastException e)
            {
                // Every lookup failure becomes an InternalError, so callers declare no checked
                // exceptions. A null bean is never cached, so the next call looks it up again.
                throw new InternalError(e.getMessage(), e);
            }
        }
        return impl;
    }
}
