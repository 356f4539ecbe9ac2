/*
 * Holds the process-wide choice of which WebOperatorProvider handles web authentication, kept as a
 * default and an active provider in atomic references that both start as the NO_PROVIDER
 * placeholder. setActiveProvider switches the active provider to an extension's provider. It also
 * registers a listener on the provider list: a matching provider added later is activated only if
 * its extension's hash equals the authorized hash. If the active provider is removed, the
 * placeholder is restored.
 */
package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.common.CJProduct;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.extensionsupport.ExtensionProviderList;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

public class Authentication
{
    private final static WebOperatorProvider NO_PROVIDER = new NoWebOperatorProvider();

    public static final String PROVIDER_ELEMENT_NAME = "web-operator-provider";

    private final static ExtensionProviderList<WebOperatorProvider> operatorProviders =
                ExtensionManager.getProviderList(Authentication.PROVIDER_ELEMENT_NAME, WebOperatorProvider.class);

    private final static AtomicReference<WebOperatorProvider> activeProviderRef = new AtomicReference<>(NO_PROVIDER);
    private final static AtomicReference<WebOperatorProvider> defaultProviderRef = new AtomicReference<>(NO_PROVIDER);

    /**
     * At most one listener is registered at a time, because each setActiveProvider call removes
     * the previous one; it is only written inside that synchronized method.
     */
    private static ExtensionProviderList.Listener<WebOperatorProvider> listener = null;

    public static WebOperatorProvider getActiveProvider()
    {
        return activeProviderRef.get();
    }

    public static synchronized void setActiveProvider(final Extension extension, final String providerHash)
    {
        // A null or system extension goes back to the default provider. No listener is registered
        // for this, and any earlier listener is removed.
        if (extension == null || extension.getType() == Extension.Type.system)
        {
            if (listener != null)
                operatorProviders.removeListener(listener);
            listener = null;
            activeProviderRef.set(defaultProviderRef.get());
        }
        else
        {
            // If the extension's provider is already in the list, it becomes active at once;
            // otherwise NO_PROVIDER stays active until the listener sees the provider added.
            WebOperatorProvider provider = operatorProviders.getProvider(extension);

            activeProviderRef.set(provider != null ? provider : NO_PROVIDER);

            if (listener != null)
                operatorProviders.removeListener(listener);
            listener = new ExtensionProviderList.Listener<WebOperatorProvider>()
            {
                @Override
                public void providerAdded(WebOperatorProvider provider)
                {
                    Extension providerExtension = ExtensionManager.getProviderExtension(provider);
                    if (providerExtension.equals(extension))
                    {
                        try
                        {
                            // A new AuthenticationManager computes the hash of the added
                            // provider's extension. On a mismatch or an IOException, the fault is
                            // logged and the active provider is left unchanged.
                            if (new AuthenticationManager().computeProviderHash(providerExtension).equals(providerHash))
                                activeProviderRef.set(provider);
                            else
                                CJProduct.logFault("Not activating authenticator " + extension.getDisplayName() + " because it has changed since being authorized");
                        } catch (IOException e)
                        {
                            CJProduct.logFault("Not activating authenticator " + extension.getDisplayName() + " because of an exception while computing the hash", e);
                        }
                    }
                }

                @Override
                public void providerRemoved(WebOperatorProvider provider)
                {
                    // Compares by identity with the current active provider, so removing any other
                    // provider changes nothing.
                    if (activeProviderRef.get() == provider)
                    {
                        // If the Extension is completely removed, we don't allow anyone to log in
                        activeProviderRef.set(NO_PROVIDER);
                    }
                }
            };

            operatorProviders.addListener(listener);

        }
    }

    /**
     * Identity comparison. It is true at startup, since both references hold NO_PROVIDER, and
     * again after a null or system extension is set.
     */
    public static boolean isDefault()
    {
        return activeProviderRef.get() == defaultProviderRef.get();
    }

    static void setDefault(WebOperatorProvider aDefault)
    {
        defaultProviderRef.set(aDefault);
    }

    @Nullable
    public static WebOperatorProvider getDefault()
    {
        return defaultProviderRef.get();
    }

    public static String getActiveProviderName()
    {
        WebOperatorProvider webOperatorProvider = activeProviderRef.get();
        // NO_PROVIDER is tested first, so when the default is also NO_PROVIDER the name reported
        // is No Provider rather than Default.
        if (webOperatorProvider == NO_PROVIDER)
            return "No Provider";
        else if (webOperatorProvider == defaultProviderRef.get())
            return "Default";
        else
        {
            Extension providerExtension = ExtensionManager.getProviderExtension(webOperatorProvider);
            return providerExtension.getDisplayName();
        }
    }

    /**
     * Sets both references without touching the listener, so a listener left by setActiveProvider
     * can still replace the active provider later.
     */
    public static void setDefaultAndActive(WebOperatorProvider provider)
    {
        setDefault(provider);
        activeProviderRef.set(provider);
    }
}
