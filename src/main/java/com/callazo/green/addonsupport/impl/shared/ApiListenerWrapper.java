/*
 * Adapts an extension's typed ApiListener so that it can receive ObjectWrapper events. On each
 * callback the wrapper is turned into a proxy that is castable to the listener's interface class.
 * The listener is then called inside a ClassLoaderContextSwitcher built from the listener, and the
 * call is timed through CallbackLogger. Any Error or Exception is logged instead of thrown. The
 * owning extension's name is captured once at construction so that isMine can pick out this
 * wrapper when that extension stops.
 */
package com.callazo.green.addonsupport.impl.shared;

import com.callazo.green.addonsupport.ApiListener;
import com.callazo.green.common.CallbackLogger;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.extensionsupport.impl.loader.ClassLoaderContextSwitcher;
import com.googlecode.transloader.ObjectWrapper;

class ApiListenerWrapper<T> implements ApiListener<ObjectWrapper> {
    private final ApiListener<T> apiListener;
    private final String extensionName;
    private final Class<T> clazz;
    ProxyHelper proxyHelper;

    public ApiListenerWrapper(ApiListener<T> apiListener, Class<T> clazz, ProxyHelper proxyHelper) {
        this.apiListener = apiListener;
        this.clazz = clazz;
        this.proxyHelper = proxyHelper;

        // The extension is resolved from the class loader of the listener's own class, not from
        // the caller. Only its name is kept, and isMine compares against that name.
        Extension extension = ExtensionManager.determineExtension(apiListener.getClass().getClassLoader());
        extensionName = extension.getName();
    }

    @Override
    public void apiRegistered(ObjectWrapper objectWrapper) {
        final CallbackLogger logger = new CallbackLogger();
        try (final ClassLoaderContextSwitcher ccs = new ClassLoaderContextSwitcher(apiListener)) {
            apiListener.apiRegistered(unwrap(objectWrapper));
            logger.testAndLogSlowExecution(apiListener);
        } catch (Error|Exception ex) { // a failing listener must not escape, Errors included
            logger.logFault("ShareApi's ApiListener.apiRegistered failed: ", ex);
        }
    }

    @Override
    public void apiUnregistering(ObjectWrapper objectWrapper) {
        final CallbackLogger logger = new CallbackLogger();
        try (final ClassLoaderContextSwitcher ccs = new ClassLoaderContextSwitcher(apiListener)) {
            apiListener.apiUnregistering(unwrap(objectWrapper));
            logger.testAndLogSlowExecution(apiListener);
        } catch (Error|Exception ex) { // a failing listener must not escape, Errors included
            logger.logFault("ShareApi's ApiListener.apiUnregistering failed: ", ex);
        }
    }

    /**
     * Matching is by name equality, so any Extension object reporting the same name counts as the
     * owner.
     */
    boolean isMine(Extension extension) {
        return extension.getName().equals(extensionName);
    }

    private T unwrap(ObjectWrapper objectWrapper) {
        // The proxy is created in clazz's class loader, so the listener receives an object its own
        // loader can cast to T; a wrapper of null gives the listener null.
        return proxyHelper.makeCastableTo(objectWrapper, clazz.getClassLoader(), clazz);
    }
}
