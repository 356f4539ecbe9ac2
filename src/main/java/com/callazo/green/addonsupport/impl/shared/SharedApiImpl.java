/*
 * Registry of shared APIs, keyed by the interface's canonical name plus a string id, with the
 * empty string as the id for unnamed APIs. Each key holds a SharedObjectValue with the current
 * implementation and its listeners. registerApi and listenForApi both create the entry on demand,
 * so a listener may subscribe before any implementation exists. Listener events fire only while
 * the started flag is set. When the flag first turns on, apiRegistered is replayed for every entry
 * that has an implementation. When ExtensionManager reports an extension stopping, that
 * extension's listeners are dropped from every entry.
 */
package com.callazo.green.addonsupport.impl.shared;

import com.callazo.green.addonsupport.ApiListener;
import com.callazo.green.addonsupport.SharedApi;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionListener;
import com.callazo.green.extensionsupport.ExtensionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SharedApiImpl implements SharedApi {


    /**
     * Created at class initialisation, and the constructor registers an ExtensionManager listener,
     * so loading this class subscribes to extension events.
     */
    private static SharedApiImpl instance = new SharedApiImpl();

    private static final String EMPTY_STRING = ""; // private use only

    /**
     * Gates whether register, unregister and listen calls notify listeners immediately.
     */
    private final AtomicBoolean startedRef = new AtomicBoolean(false);

    private final Map<Key, SharedObjectValue> apiMap = new HashMap<>();

    private ProxyHelper proxyHelper = new ProxyHelper();

    protected SharedApiImpl() {
        // drop the listeners of an extension when it stops
        ExtensionManager.addExtentionListener(new ExtensionListener() {
            @Override
            public void started(Extension extension) {
                // we don't care about this.
            }

            @Override
            public void stopping(Extension extension) {
                removeExtension(extension);
            }
        });
    }


    public static SharedApiImpl singleton() {
        return instance;
    }

    /**
     * Walks every entry; entries whose listeners are all removed stay in the map.
     */
    public void removeExtension(Extension extension) {
        for (SharedObjectValue sharedObjectValue : apiMap.values()) {
            //noinspection unchecked
            sharedObjectValue.removeListenersFor(extension);
        }
    }

    /**
     * The first argument is the API's id. This replaces any earlier implementation; once started,
     * listeners get apiUnregistering for the old one, then apiRegistered for the new one.
     */
    public <T>  void registerApi(String value, Class<T> interfaceClass, T implementation) {
        SharedObjectValue<T> value1 = getOrCreate(interfaceClass, value);
        value1.setObject(implementation, startedRef.get());

    }

    public <T> void registerApi(Class<T> interfaceClass, T implementation) {
        registerApi(EMPTY_STRING, interfaceClass, implementation);
    }

    /**
     * An unknown key is a no-op. A known key keeps its entry and listeners, and only the
     * implementation is cleared.
     */
    public <T> void unregisterApi(String name, Class<T> interfaceClass) {
        Key key = new Key(interfaceClass, name);
        SharedObjectValue<T> value = apiMap.get(key);
        if (value != null) {
            value.setObject(null, startedRef.get());
        }
    }

    public <T> void unregisterApi(Class<T> interfaceClass) {
        unregisterApi(EMPTY_STRING, interfaceClass);
    }

    /**
     * Once started, a listener added while an implementation is present receives apiRegistered
     * immediately.
     */
    public <T> void listenForApi(String name, Class<T> interfaceClass, ApiListener<T> apiListener) {
        SharedObjectValue<T> value = getOrCreate(interfaceClass, name);
        value.addListener(interfaceClass, apiListener, startedRef.get());
    }

    public <T> void listenForApi(Class<T> interfaceClass, ApiListener<T> apiListener) {
        listenForApi(EMPTY_STRING, interfaceClass, apiListener);
    }

    public boolean isStarted() {
        return startedRef.get();
    }

    /**
     * Only a false-to-true transition fires. Setting true again, or setting false, notifies no
     * one, and no apiUnregistering is sent on stop.
     */
    public void setStarted(boolean started) {
        boolean wasStarted = this.startedRef.getAndSet(started);
        if (!wasStarted && started) {
            for (SharedObjectValue value : apiMap.values()) {
                value.fireListenersApiRegistered();
            }
        }


    }

    /**
     * Keys compare by canonical class name, so same-named interfaces loaded by different class
     * loaders share one entry.
     */
    private <T> SharedObjectValue<T> getOrCreate(Class<T> tClass, String id) {
        Key key = new Key(tClass, id);
        SharedObjectValue<T> value = apiMap.get(key);
        if (value == null) {
            value = new SharedObjectValue<>(proxyHelper);
            apiMap.put(key, value);
        }
        return value;
    }


    private static class Key {
        private final String className;
        private final String id;

        private Key(Class clazz, String id) {
            this.className = clazz.getCanonicalName();
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Key key = (Key) o;

            if (!className.equals(key.className)) return false;
            //noinspection RedundantIfStatement
            if (!id.equals(key.id)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = className.hashCode();
            result = 31 * result + id.hashCode();
            return result;
        }
    }
}
