/*
 * Wraps JDK proxy creation, transloader class lookup, reflective invocation and
 * suppressed-exception recording in instance methods. The unwrapper and invoker call these methods
 * through an injected helper.
 */
package com.callazo.green.addonsupport.impl.shared.transcoder;

import com.googlecode.transloader.ClassWrapper;
import com.googlecode.transloader.clone.CloningStrategy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class TranscoderHelper<T> {

    public T newProxyInstance(ClassLoader loader, Class<?>[] interfaces, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(loader, interfaces, handler);
    }

    public Class[] getClassWrapperClasses(String[] classNames, ClassLoader classLoader) {
        return ClassWrapper.getClasses(classNames, classLoader);
    }

    /**
     * Returns the given strategy unchanged, so the invoker clones with MAXIMAL.
     */
    public CloningStrategy getCloner(CloningStrategy maximal) {
        return maximal;
    }

    public Object invokeMethod(Method method, Object obj, Object... args) throws InvocationTargetException, IllegalAccessException {
        // Exceptions thrown by the target arrive wrapped in InvocationTargetException, which the
        // invoker unwraps and rethrows.
        return method.invoke(obj, args);
    }

    public void addSuppressedException(Exception source, Throwable throwableToBeSuppressed) {
        source.addSuppressed(throwableToBeSuppressed);
    }
}
