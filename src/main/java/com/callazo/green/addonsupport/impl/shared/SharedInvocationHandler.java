/*
 * Serves calls on proxies created by ProxyHelper. Each call is resolved again by method name and
 * parameter type names against the wrapped object's own class in that object's loader. The
 * arguments are converted into that loader, and the method is invoked with it as the thread
 * context loader. The result is then converted into the caller's context loader. An exception
 * thrown by the target is cloned into the caller's loader and rethrown; any other failure becomes
 * a TransloaderException. Collections are rebuilt element by element, interface-typed values are
 * proxied, and other values are cloned or passed through.
 */
package com.callazo.green.addonsupport.impl.shared;

import com.googlecode.transloader.ClassWrapper;
import com.googlecode.transloader.InvocationDescription;
import com.googlecode.transloader.ObjectWrapper;
import com.googlecode.transloader.TransloaderException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SharedInvocationHandler implements InvocationHandler {

    /**
     * The wrapped target object; ProxyHelper reads it to unwrap proxies and to check cache hits.
     */
    private final ObjectWrapper objectWrapper;
    private ProxyHelper proxyHelper;

    public SharedInvocationHandler(ObjectWrapper objectWrapper, ProxyHelper proxyHelper) {
        this.objectWrapper = objectWrapper;
        this.proxyHelper = proxyHelper;
    }

    public ObjectWrapper getObjectWrapper() {
        return objectWrapper;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] parameters) throws Throwable {
        return invoke(new InvocationDescription(method, parameters));
    }

    private Object invoke(InvocationDescription description) throws Throwable {
        // The target loader is the loader of the target's runtime class, not of the proxy or of
        // the interface.
        Object unwrappedObject = objectWrapper.getUnwrappedSelf();
        Class wrappedClass = unwrappedObject.getClass();
        ClassLoader intoClassLoader = wrappedClass.getClassLoader();

        try {
            // Parameter types are looked up by name in the target loader; a type that is not
            // visible there fails here and is wrapped by the generic catch below.
            Class[] parameterTypes = ClassWrapper.getClasses(description.getParameterTypeNames(), intoClassLoader);

            Object[] clonedParameters = convertParameters(description.getParameters(), parameterTypes, intoClassLoader);

            // getMethod finds only public methods, inherited ones included. setAccessible lets the
            // call go through even when the declaring class itself is not public.
            Method method = wrappedClass.getMethod(description.getMethodName(), parameterTypes);
            method.setAccessible(true);

            // The caller's context loader is both restored in the finally block and used as the
            // loader the result is converted into.
            final ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(intoClassLoader);
                final Object result = method.invoke(unwrappedObject, clonedParameters);
                return convertReturn(result, method.getReturnType(), oldContextClassLoader);
            } finally {
                Thread.currentThread().setContextClassLoader(oldContextClassLoader);
            }
        } catch (InvocationTargetException e) {
            Throwable clonedException;
            try {
                clonedException = (Throwable) proxyHelper.cloneObject(e.getTargetException(), Thread.currentThread().getContextClassLoader());
            } catch (Throwable secondaryThrowable) {
                e.addSuppressed(secondaryThrowable);
                String method = description.getMethodName() + Arrays.asList(description.getParameterTypeNames());
                throw new TransloaderException("Exception from invoking '" + method + "' on '" + unwrappedObject + "'.", e);
            }

            throw clonedException;
        } catch (Exception e) {
            String method = description.getMethodName() + Arrays.asList(description.getParameterTypeNames());
            throw new TransloaderException("Exception from invoking '" + method + "' on '" + unwrappedObject + "'.", e);
        }
    }


    /**
     * The checks run in order: null; primitive return type (the boxed value passes unchanged);
     * List, Map or Set by runtime class; bootstrap-loaded declared type; interface type proxied. A
     * ClassCastException in these steps falls through to cloning, and one during cloning returns
     * the result unchanged.
     */
    private Object convertReturn(Object result, Class returnType, ClassLoader intoClassLoader)
            throws Exception {
        if (result == null)
            return null;

        try {
            if (returnType.isPrimitive()) {
                return result;
            }

            if (List.class.isAssignableFrom(result.getClass())) {
                return wrapListContent(intoClassLoader, (List) result);
            }
            if (Map.class.isAssignableFrom(result.getClass())) {
                return wrapMapContent(intoClassLoader, (Map) result);
            }
            if (Set.class.isAssignableFrom(result.getClass())) {
                return wrapSetContent(intoClassLoader, (Set) result);
            }

            // This tests the declared type, so a custom object returned through a method declared
            // to return Object or String passes through unconverted.
            if (returnType.getClassLoader() == null) {
                return result;
            }

            if (returnType.isInterface()) {
                ObjectWrapper wrapper = proxyHelper.wrapObjectOrUnwrapProxy(result);
                // The interface already comes from the caller's loader, so it is used directly;
                // otherwise the same name is resolved there.
                Class returnClass = returnType.getClassLoader() == intoClassLoader ? returnType :
                        ClassWrapper.getClass(returnType.getName(), intoClassLoader);

                return proxyHelper.makeCastableTo(wrapper, intoClassLoader, returnClass);
            }
        } catch (ClassCastException e) {
            //noop
        }

        try {
            // attempt cloning into the caller's class loader
            if (result.getClass().getClassLoader()==intoClassLoader) {
                return result;
            } else {
                return proxyHelper.cloneObject(result, intoClassLoader);
            }
        } catch (ClassCastException e) {
            // pass. the original result is returned as is.
        }

        return result;
    }

    /**
     * Each element is converted, and the list is then rebuilt as the same class through a
     * constructor taking Collection, or else one taking List. Any failure there returns the plain
     * ArrayList.
     */
    private List wrapListContent(ClassLoader intoClassLoader, List resultList) throws Exception {
        List<Object> newList = new ArrayList<>();
        for (Object o : resultList) {
            newList.add(convertObject(intoClassLoader, o));
        }
        try {
            Constructor ctor;
            try {
                ctor = resultList.getClass().getDeclaredConstructor(Collection.class);
            } catch (NoSuchMethodException e) {
                ctor = resultList.getClass().getDeclaredConstructor(List.class);
            }
            ctor.setAccessible(true);
            return (List) ctor.newInstance(newList);
        } catch (Exception e) {
            return newList;
        }
    }

    /**
     * Same as the list case, but the fallback is a LinkedHashSet, which keeps the original
     * iteration order.
     */
    private Set wrapSetContent(ClassLoader intoClassLoader, Set resultSet) throws Exception {
        Set<Object> newSet = new LinkedHashSet<>();
        for (Object o : resultSet) {
            newSet.add(convertObject(intoClassLoader, o));
        }
        try {
            Constructor ctor;
            try {
                ctor = resultSet.getClass().getDeclaredConstructor(Collection.class);
            } catch (NoSuchMethodException e) {
                ctor = resultSet.getClass().getDeclaredConstructor(Set.class);
            }
            ctor.setAccessible(true);
            return (Set) ctor.newInstance(newSet);
        } catch (Exception e) {
            return newSet;
        }
    }

    /**
     * Only the values are converted; keys are kept as they are. Only a missing Map constructor
     * falls back to newMap, and any other construction failure propagates up to invoke's
     * TransloaderException.
     */
    private Map wrapMapContent(ClassLoader intoClassLoader, Map resultMap) throws Exception {
        Map<Object, Object> newMap = new LinkedHashMap<>();
        for (Object key : resultMap.keySet()) {
            newMap.put(key, convertObject(intoClassLoader, resultMap.get(key)));
        }
        try {
            Constructor ctor = resultMap.getClass().getDeclaredConstructor(Map.class);
            ctor.setAccessible(true);
            return (Map) ctor.newInstance(newMap);
        } catch (NoSuchMethodException e) {
            return newMap;
        }
    }

    /**
     * getInterfaces lists only the runtime class's directly declared interfaces. If any of them is
     * not bootstrap-loaded, the object is proxied as all of them, resolved by name in the target
     * loader. For example, a class implementing Serializable plus one custom interface gets a
     * proxy for both. Otherwise the object is kept when it is already in the target loader, or
     * else cloned into it.
     */
    private Object convertObject(ClassLoader intoClassLoader, Object o) throws Exception {
        if (o == null)
            return null;
        Object convertedObject;
        // collect the object's interfaces and count those not from the bootstrap loader
        Class<?>[] interfaces = o.getClass().getInterfaces();
        String[] interfaceNames = new String[interfaces.length];
        int interfacesInCustomClassLoader = 0;
        for (int i = 0; i < interfaces.length; i++) {
            Class<?> anInterface = interfaces[i];
            if (anInterface.getClassLoader() != null) {
                interfacesInCustomClassLoader++;
            }
            interfaceNames[i] = anInterface.getName();
        }
        if (interfacesInCustomClassLoader > 0) {

            ObjectWrapper wrapper = proxyHelper.wrapObjectOrUnwrapProxy(o);
            Class[] targetInterface = ClassWrapper.getClasses(interfaceNames, intoClassLoader);
            convertedObject = proxyHelper.makeCastableTo(wrapper, intoClassLoader, targetInterface);
        } else {
            try {
                if (o.getClass().getClassLoader()==intoClassLoader  ) {
                    convertedObject = o;
                } else {
                    convertedObject = proxyHelper.cloneObject(o, intoClassLoader);
                }

            } catch (ClassCastException e) {
                convertedObject = o;
            }
        }
        return convertedObject;
    }

    /**
     * Each argument is first cloned into the target loader. If cloning throws or yields null, the
     * argument is instead proxied as its declared parameter type.
     */
    private Object[] convertParameters(Object[] parameters, Class[] parameterTypes, ClassLoader intoClassLoader) throws Exception {
        Object[] clonedParameters = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Object clonedParameter;
            try {
                clonedParameter = proxyHelper.cloneObject(parameters[i], intoClassLoader);
            } catch (Exception e) {
                clonedParameter = null;
            }
            if (clonedParameter == null) {
                clonedParameter = wrapParameter(parameters[i], parameterTypes[i]);
            }
            clonedParameters[i] = clonedParameter;
        }
        return clonedParameters;
    }

    /**
     * The proxy is defined in the loader that actually defined parameterType, which may be a
     * parent of the target loader.
     */
    private Object wrapParameter(Object parameter, Class parameterType) {
        ObjectWrapper wrapper = proxyHelper.wrapObject(parameter);
        return proxyHelper.makeCastableTo(wrapper, parameterType.getClassLoader(), parameterType);
    }


}
