/*
 * Wraps an extension's provider object in a java.lang.reflect.Proxy so that each call through the
 * proxy runs with the thread context class loader set to the loader that defined the provider's
 * class. The public createProxy builds the instance under that loader, then the private overload
 * picks the proxy interfaces and pairs them with a ContextClassLoaderInvocationHandler holding the
 * instance. addExtraType unwraps such a proxy through its handler and builds a fresh one over the
 * same instance.
 */
package com.callazo.green.extensionsupport;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class ContextClassLoaderProxyFactory
{

    /**
     * Needs a no-argument constructor reachable from here, and newInstance rethrows whatever that
     * constructor throws. The context loader is switched only for construction, and the finally
     * block restores it even when construction fails.
     */
    public <T> T createProxy(Class<T> interfaceToProxy, Class<T> instanceClass, Class... otherInterfaces) throws IllegalAccessException, InstantiationException
    {
        final ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
        final T instance;
        try
        {
            Thread.currentThread().setContextClassLoader(instanceClass.getClassLoader());
            instance = instanceClass.newInstance();
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(oldContextClassLoader);
        }

        return createProxy(interfaceToProxy, instance, otherInterfaces);
    }

    private <T> T createProxy(Class<T> interfaceToProxy, T instance, Class ... otherInterfaces)
    {
        // The instance's own loader defines the proxy class, so every interface passed must be
        // visible from it, and the same loader becomes the context loader for each call.
        ClassLoader classLoader = instance.getClass().getClassLoader();
        return (T) Proxy.newProxyInstance(classLoader, getSupportedTypes(instance, interfaceToProxy, otherInterfaces),
                             new ContextClassLoaderInvocationHandler(classLoader, instance));
    }

    /**
     * The main interface always comes first, and extras are kept only when the instance's class
     * implements them. For example, extras {A, B} on a class implementing only B give {iface, B}.
     * Proxy.newProxyInstance rejects a repeated interface, so iface must not also be among the
     * extras.
     */
    private static Class[] getSupportedTypes(Object instance, Class iface, Class... extraIfaces)
    {
        List<Class> classes = new ArrayList<>();
        classes.add(iface);
        for (Class extraIface : extraIfaces)
        {
            if (extraIface.isAssignableFrom(instance.getClass()))
            {
                classes.add(extraIface);
            }
        }
        return classes.toArray(new Class[classes.size()]);
    }

    /**
     * Returns provider unchanged when the wrapped instance doesn't implement newType. Otherwise it
     * returns a new proxy over the same instance, whose interfaces come from extraTypes, so
     * newType is exposed only if extraTypes already holds it. Only proxies whose handler is this
     * class's handler are accepted.
     */
    public <T> T addExtraType(T provider, Class newType, Class<T> interfaceToProxy, Class[] extraTypes)
    {
        //noinspection SuspiciousMethodCalls
        if (!Proxy.isProxyClass(provider.getClass()))
        {
            throw new IllegalArgumentException("Cannot add a type to a non-Proxy object");
        }
        final InvocationHandler invocationHandler = Proxy.getInvocationHandler(provider);
        if (!(invocationHandler instanceof ContextClassLoaderInvocationHandler))
        {
            throw new IllegalArgumentException("Cannot handle proxies created by a different factory");
        }
        final ContextClassLoaderInvocationHandler handler = (ContextClassLoaderInvocationHandler) invocationHandler;
        final Object instance = handler.instance;

        if (!newType.isAssignableFrom(instance.getClass()))
        {
            // This instance doesn't implement the new interface. Do nothing.
            return provider;
        }

        return createProxy(interfaceToProxy, (T) instance, extraTypes);
    }

    public static class ContextClassLoaderInvocationHandler implements InvocationHandler
    {
        private final ClassLoader classLoader;
        private final Object instance;

        public ContextClassLoaderInvocationHandler(ClassLoader classLoader, Object instance)
        {
            this.classLoader = classLoader;
            this.instance = instance;
        }

        public ClassLoader getClassLoader()
        {
            return classLoader;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            final Thread currentThread = Thread.currentThread();
            // While a security manager is installed, calls on a ForkJoinPool innocuous worker
            // thread, recognised by its class name, are refused with a logged fault before the
            // context loader is touched.
            if (System.getSecurityManager() != null && currentThread.getClass().getSimpleName().contains("InnocuousForkJoinWorkerThread"))
            {
                String msg = "Cannot be in ForkJoinPool with security manager enabled";
                CJProduct.logFault(msg);
                throw new CJRuntimeException(msg);
            }
            final ClassLoader contextClassLoader = currentThread.getContextClassLoader();
            try
            {
                currentThread.setContextClassLoader(classLoader);
                return method.invoke(instance, args);
            }
            catch (InvocationTargetException e)
            {
                // Unwraps the reflective wrapper so callers see the provider's own exception
                // rather than InvocationTargetException.
                throw e.getCause();
            }
            finally
            {
                currentThread.setContextClassLoader(contextClassLoader);
            }
        }
    }
}
