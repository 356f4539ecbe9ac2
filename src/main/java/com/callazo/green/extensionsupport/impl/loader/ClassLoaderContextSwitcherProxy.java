/*
 * Wraps an object behind a dynamic proxy for one interface, so that each call on the proxy runs
 * inside a ClassLoaderContextSwitcher set to the wrapped object's class loader. forObjectList
 * applies this to each element and collects the proxies into a new list.
 */
package com.callazo.green.extensionsupport.impl.loader;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class ClassLoaderContextSwitcherProxy implements InvocationHandler
{
    private Object realObject;

    private ClassLoaderContextSwitcherProxy(Object realObject)
    {
        this.realObject = realObject;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        try (ClassLoaderContextSwitcher ignored= new ClassLoaderContextSwitcher(realObject))
        {
            return method.invoke(realObject, args);
        }
        catch (InvocationTargetException e)
        {
            // Unwrapping the reflective wrapper lets callers see the exception the real method
            // threw.
            throw e.getTargetException();
        }
    }

    static public <T> T forObject (T object, Class<T> interfaceClass)
    {
        InvocationHandler handler = new ClassLoaderContextSwitcherProxy(object);
        // The proxy class is defined in the interface's class loader and implements only that
        // interface.
        return (T) Proxy.newProxyInstance(
                interfaceClass.getClassLoader(), new Class[]{interfaceClass}, handler);
    }

    static public <T> List<T> forObjectList( List<T> objects, Class<T> interfaceClass)
    {
        List<T> returnList= new ArrayList<>();
        for (T o : objects)
            returnList.add(forObject(o, interfaceClass));
        return returnList;
    }
}
