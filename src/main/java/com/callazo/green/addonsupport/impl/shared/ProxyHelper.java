/*
 * Moves objects between class loaders in three ways: wrapping with Transloader, reflective cloning
 * into a target loader, and java.lang.reflect.Proxy instances defined in a target loader whose
 * calls go to SharedInvocationHandler. One cloner serves both cloneObject and the transloader's
 * wrapping. makeCastableTo caches proxies per wrapped object and loader so that repeated crossings
 * of the same object can return the same proxy. SharedInvocationHandler calls back into this class
 * to convert arguments, results and exceptions.
 */
package com.callazo.green.addonsupport.impl.shared;

import com.googlecode.transloader.DefaultTransloader;
import com.googlecode.transloader.ObjectWrapper;
import com.googlecode.transloader.Transloader;
import com.googlecode.transloader.clone.CloningStrategy;
import com.googlecode.transloader.clone.reflect.InstantiationStrategy;
import com.googlecode.transloader.clone.reflect.MaximalCloningDecisionStrategy;
import com.googlecode.transloader.clone.reflect.ReflectionCloningStrategy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.WeakHashMap;

import org.objenesis.Objenesis;
import org.objenesis.ObjenesisStd;

public class ProxyHelper {

    /**
     * Maps the string key built in makeCastableTo to the last proxy created for it.
     */
    private final WeakHashMap<Object, Object> instanceToProxyMap = new WeakHashMap<>();
    private final CloningStrategy cloner = new ReflectionCloningStrategy(new MaximalCloningDecisionStrategy(),
            new NonCachingObjenesisInstantiationStrategy(), CloningStrategy.MAXIMAL);
    private final Transloader transloader = new DefaultTransloader(cloner);

    public ProxyHelper() {
    }

    public Object cloneObject(Object object, ClassLoader classLoader) throws Exception {
        return cloner.cloneObjectUsingClassLoader(object, classLoader);
    }

    public ObjectWrapper wrapObject(Object object) {
        return transloader.wrap(object);
    }

    /**
     * o must not be null, since its class is read first. A proxy already backed by a
     * SharedInvocationHandler gives back its original wrapper, so sending an object back across
     * does not stack a proxy on a proxy.
     */
    public ObjectWrapper wrapObjectOrUnwrapProxy(Object o) {
        if (Proxy.isProxyClass(o.getClass())) {
            final InvocationHandler invocationHandler;
            invocationHandler = Proxy.getInvocationHandler(o);

            // only our own handlers carry a reusable ObjectWrapper
            if (invocationHandler instanceof SharedInvocationHandler) {
                SharedInvocationHandler invoker = (SharedInvocationHandler) invocationHandler;
                return invoker.getObjectWrapper();
            }
        }
        return wrapObject(o);
    }

    /**
     * Returns null for a wrapper of null. Otherwise it reuses the cached proxy only if isProxyFor
     * accepts it, and else builds a new one and overwrites the entry. When two objects share a
     * key, each call for the other object fails the check, so each builds a new proxy and replaces
     * the previous entry.
     */
    public <T> T makeCastableTo(ObjectWrapper objectWrapper, ClassLoader intoClassLoader, Class<T>... targetInterfaces) {

        if (objectWrapper.isNull()) {
            return null;
        }

        final Object unWrappedSelf = objectWrapper.getUnwrappedSelf();
        // Key combines two identity hashes, for example 12345&678. Different objects can collide,
        // so a cached proxy is only reused when it wraps this object with the requested interfaces.
        final String key = Integer.toString(unWrappedSelf.hashCode()) + '&' + Integer.toString(intoClassLoader.hashCode());

        Object proxyInstance = instanceToProxyMap.get(key);
        if (proxyInstance == null || !isProxyFor(proxyInstance, unWrappedSelf, intoClassLoader, targetInterfaces)) {
            proxyInstance = Proxy.newProxyInstance(intoClassLoader, targetInterfaces, new SharedInvocationHandler(objectWrapper, this));
            instanceToProxyMap.put(key, proxyInstance);
        }

        @SuppressWarnings("unchecked")
        final T castForm = (T) proxyInstance;
        return castForm;
    }

    /**
     * Returns true only if all of these hold: the handler is a SharedInvocationHandler, it wraps
     * the very same instance (reference comparison), the proxy class was defined by loader, and
     * the proxy implements every requested interface. An empty interfaces array passes the loop.
     */
    private static boolean isProxyFor(Object proxy, Object target, ClassLoader loader, Class<?>[] interfaces) {
        final InvocationHandler handler = Proxy.getInvocationHandler(proxy);
        if (!(handler instanceof SharedInvocationHandler)
                || ((SharedInvocationHandler) handler).getObjectWrapper().getUnwrappedSelf() != target
                || proxy.getClass().getClassLoader() != loader) {
            return false;
        }
        for (Class<?> targetInterface : interfaces) {
            if (!targetInterface.isInstance(proxy)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Objenesis creates instances without running constructors; the false argument turns off its
     * instantiator cache.
     */
    private static class NonCachingObjenesisInstantiationStrategy implements InstantiationStrategy {
        private final Objenesis objenesis = new ObjenesisStd(false);

        public Object newInstance(Class type) throws Exception {
            return objenesis.newInstance(type);
        }
    }
}
