/*
 * Runs an extension provider with the thread's context class loader switched to the provider's own
 * class loader, and asks a subclass, through extractProvidedObjects, for the objects that provider
 * supplies. The switcher is closed by try-with-resources, so the original loader is restored
 * whether extraction returns or throws. Any Exception or Error is logged as a load fault and
 * becomes an empty list, so one failing provider yields no results instead of stopping the
 * caller's loop.
 */
package com.callazo.green.extensionsupport.impl.loader;

import com.callazo.green.common.CallbackLogger;
import com.callazo.green.extensionsupport.ExtensionProviderList;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractExtensionLoader<ProviderType, ExtensionResult>
{
    private ClassLoaderContextSwitcherFactory classLoaderContextSwitcherFactory;

    public AbstractExtensionLoader()
    {
        this.classLoaderContextSwitcherFactory= new ClassLoaderContextSwitcherFactory();
    }

    /**
     * Package-private constructor for supplying a different switcher factory.
     */
    AbstractExtensionLoader(ClassLoaderContextSwitcherFactory classLoaderContextSwitcherFactory)
    {
        this.classLoaderContextSwitcherFactory = classLoaderContextSwitcherFactory;
    }

    @NotNull
    public List<? extends ExtensionResult> loadExtension(ProviderType provider, ExtensionProviderList<ProviderType> extensionProviderList)
    {
        return executeProviderInSandboxedClassloader(provider, extensionProviderList);
    }

    @NotNull
    private List<? extends ExtensionResult> executeProviderInSandboxedClassloader(ProviderType provider, ExtensionProviderList<ProviderType> extensionProviderList)
    {
        CallbackLogger callbackLogger = new CallbackLogger();
        try (ClassLoaderContextSwitcher contextSwitcher = classLoaderContextSwitcherFactory.create(provider)){
            final List<? extends ExtensionResult> providedObjects = extractProvidedObjects(provider, extensionProviderList);
            // The slow-execution check runs only after a successful extraction, still inside the
            // switched context.
            callbackLogger.testAndLogSlowExecution(provider);
            return providedObjects;
        } catch (Error | Exception e) {
            callbackLogger.logFault("Load extension failed: ", e);
        }
        return Collections.emptyList();
    }

    @NotNull
    abstract protected List<? extends ExtensionResult> extractProvidedObjects(ProviderType provider, ExtensionProviderList<ProviderType> extensionProviderList);
}
