package com.callazo.green.addonsupport.impl.shared.transcoder;

import com.googlecode.transloader.ObjectWrapper;

import java.util.Arrays;

/**
 * Unwraps an ObjectWrapper by creating a Proxy class that presents the target interface, and returns the Proxy cast
 * as the interface type.
 *
 * @param <T> The type of the unwrapped object, as retrieved via {@link ObjectWrapper#getUnwrappedSelf()}
 */
public class ObjectUnwrapper<T> {

    private TranscoderHelper<T> transcoderHelper;

    public ObjectUnwrapper(TranscoderHelper<T> transcoderHelper) {
        this.transcoderHelper = transcoderHelper;
    }

    public ObjectUnwrapper() {
        this(new TranscoderHelper<T>());
    }

    /**
     * Creates a proxy instance from the wrapped object and returns it cast as the desired interface.
     *
     * @param objectWrapper  The objectWrapper to unwrap
     * @param targetInterface  The interface the caller expects. This must be an interface implemented by the unwrapped object in {@link ObjectWrapper#getUnwrappedSelf()}
     * @return The wrapped instance, as the given interface
     */
    public T unwrap(ObjectWrapper objectWrapper, Class<T> targetInterface) {
        // The proxy is defined in the caller's loader but exposes every interface of the unwrapped
        // object's class, so the caller's loader must resolve those interface names; interfaces
        // inherited from superclasses are not included, except the target interface, which is always added.
        Class<?>[] interfaces = objectWrapper.getUnwrappedSelf().getClass().getInterfaces();
        if (!Arrays.asList(interfaces).contains(targetInterface)) {
            interfaces = Arrays.copyOf(interfaces, interfaces.length + 1);
            interfaces[interfaces.length - 1] = targetInterface;
        }
        T proxy = transcoderHelper.newProxyInstance(targetInterface.getClassLoader(),
                interfaces,
                new SharedObjectInvoker(objectWrapper, transcoderHelper));
        return proxy;
    }

}
