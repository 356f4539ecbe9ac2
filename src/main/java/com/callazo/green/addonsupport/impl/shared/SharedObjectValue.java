/*
 * Holds the current implementation for one registry key as an ObjectWrapper, together with the
 * listeners for that key. setObject swaps the wrapper atomically. When firing is requested, it
 * sends apiUnregistering for the old wrapper before apiRegistered for the new one. isApiRegistered
 * skips events for a missing wrapper or one that reports isNull. Listeners are kept as
 * ApiListenerWrapper instances, so each receives a proxy in its own interface's loader and can be
 * removed per extension.
 */
package com.callazo.green.addonsupport.impl.shared;

import com.callazo.green.addonsupport.ApiListener;
import com.callazo.green.extensionsupport.Extension;
import com.googlecode.transloader.ObjectWrapper;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

class SharedObjectValue<T> {

    private final AtomicReference<ObjectWrapper> objectRef = new AtomicReference<>();
    private final CopyOnWriteArrayList<ApiListenerWrapper<T>> listenerList = new CopyOnWriteArrayList<>();

    ProxyHelper proxyHelper;

    public SharedObjectValue(ProxyHelper proxyHelper) {
        this.proxyHelper = proxyHelper;
    }

    public void setObject(T object, boolean fireListeners) {
        ObjectWrapper objectWrapper = proxyHelper.wrapObject(object);
        // getAndSet hands back exactly the replaced wrapper, so unregistering is announced for the
        // value this call displaced.
        ObjectWrapper oldWrapper = objectRef.getAndSet(objectWrapper);
        if (fireListeners) {
            if (oldWrapper != null) {
                fireListenersApiUnregistering(oldWrapper);
            }
            if (objectWrapper != null) {
                fireListenersApiRegistered(objectWrapper);
            }
        }
    }

    private void fireListenersApiRegistered(ObjectWrapper objectWrapper) {
        if (isApiRegistered(objectWrapper)) {
            for (ApiListenerWrapper<T> apiListener : listenerList) {
                apiListener.apiRegistered(objectWrapper);
            }
        }
    }

    /**
     * Replays apiRegistered for whatever is current, and does nothing when no implementation is
     * set.
     */
    public void fireListenersApiRegistered() {
        fireListenersApiRegistered(objectRef.get());
    }

    private void fireListenersApiUnregistering(ObjectWrapper objectWrapper) {
        if (isApiRegistered(objectWrapper)) {
            for (ApiListenerWrapper<T> apiListener : listenerList) {
                apiListener.apiUnregistering(objectWrapper);
            }
        }
    }

    /**
     * The listener is added before the immediate event, so a concurrent setObject cannot slip
     * between the two and be missed entirely.
     */
    public void addListener(Class<T> tClass, ApiListener<T> listener, boolean fireListeners) {
        ApiListenerWrapper<T> apiListener = new ApiListenerWrapper<>(listener, tClass, proxyHelper);
        listenerList.add(apiListener);
        if (fireListeners) {
            fireListenerRegistered(apiListener);
        }
    }

    private void fireListenerRegistered(ApiListenerWrapper<T> apiListener) {
        ObjectWrapper objectWrapper = objectRef.get();
        if (isApiRegistered(objectWrapper)) {
            apiListener.apiRegistered(objectWrapper);
        }
    }

    private boolean isApiRegistered(ObjectWrapper objectWrapper) {
        return objectWrapper != null && !objectWrapper.isNull();
    }

    /**
     * Removing inside the loop is allowed because CopyOnWriteArrayList iterators walk a snapshot;
     * every wrapper owned by the extension is removed.
     */
    public void removeListenersFor(Extension extension) {
        for (ApiListenerWrapper<T> wrapper : listenerList) {
            if (wrapper.isMine(extension)) {
                listenerList.remove(wrapper);
            }
        }
    }

}
