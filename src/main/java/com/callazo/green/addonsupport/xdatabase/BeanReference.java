package com.callazo.green.addonsupport.xdatabase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Get a reference to a bean from the application context.
 * <p/>
 * No synchronization done in this class -- multiple threads can access the beans but it can initially
 * lead to multiple bean loads.
 */
class BeanReference<T>
{
    /**
     * Class passed to the bean lookup; it also fixes the type the cached bean is cast to.
     */
    private final Class<T> tClass;
    /**
     * Holds the first bean that was published; it stays null until get succeeds once.
     */
    private final AtomicReference<T> reference;

    BeanReference(Class<T> tClass)
    {
        this.reference = new AtomicReference<T>();
        this.tClass = tClass;
    }

    /**
     * Two threads can both see null here and both load a bean, but only one is kept.
     */
    T get()
    {
        T impl = reference.get();
        if (impl == null)
        {
            try
            {
                // the application context factory is resolved by reflection rather than linked directly
                final Class<?> linkClass = Class.forName("com.callazo.green.modulesupport.context.ApplicationContextFactory");
                final Method getBeanMethod = linkClass.getDeclaredMethod("getBean", Class.class);
                impl = (T) getBeanMethod.invoke(null, tClass);
                // The first loader to publish wins, and a losing thread drops its own bean and
                // returns the shared one.
                if (!reference.compareAndSet(null, impl))
                    impl = reference.get();
            }
            catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassCastException e)
            {
                // Any lookup or reflection failure becomes an Error, so callers have no checked
                // exception to handle.
                throw new InternalError(e.getMessage(), e);
            }
        }
        return impl;
    }
}
