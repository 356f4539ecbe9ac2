/*
 * Collects, for one XML element name, one provider per started extension that declares that
 * element, each wrapped by ContextClassLoaderProxyFactory as a proxy of the provider interface.
 * ExtensionManager drives it through extensionStarted and extensionStopping, readers iterate or
 * stream the providers array, and listeners hear each addition and removal. The array is never
 * changed in place but replaced by a new copy, so an iterator keeps the snapshot it began with
 * while the synchronized mutators run. The identity map ties each extension's factory to its
 * proxy, so stopping removes exactly that proxy.
 */
package com.callazo.green.extensionsupport;

import com.callazo.green.common.ListenerList;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

public class ExtensionProviderList<T> implements Iterable<T>
{
    /**
     * Empty sentinel shared by all lists. providers always holds an Object[] at runtime, never an
     * array of the provider type.
     */
    private static final Object[] ZERO_SIZE_ARRAY = new Object[0];

    private static final ContextClassLoaderProxyFactory contextClassLoaderProxyFactory = new ContextClassLoaderProxyFactory();

    private final String xmlElementName;
    private final Class<T> providerType;
    private final Map<ExtensionProviderClassFactory, T> providersByExtensionMap = new IdentityHashMap<>();
    private final ListenerList<Listener<T>> listeners = new ListenerList<>();

    /**
     * Interfaces added by addExtraType. Each proxy built afterwards also exposes those that its
     * instance implements.
     */
    private Class[] extraTypes = new Class[0];
    private T[] providers = (T[]) ZERO_SIZE_ARRAY;

    public ExtensionProviderList(String xmlElementName, Class<T> providerType)
    {
        if (!providerType.isInterface())
        {
            throw new IllegalArgumentException("The providerType must be an interface");
        }
        this.xmlElementName = xmlElementName;
        this.providerType = providerType;
    }

    public boolean isEmpty()
    {
        return providers.length == 0;
    }

    public boolean hasExtraType(Class type)
    {
        return Arrays.asList(extraTypes).contains(type);
    }

    /**
     * Accepts only interfaces and ignores one already present. Otherwise it appends the type and
     * rebuilds every current proxy whose instance implements it, returning untouched proxies as
     * they are. Each map entry holding an old proxy is pointed at its replacement before the new
     * array is published.
     */
    public synchronized void addExtraType(Class type)
    {
        if (!type.isInterface())
        {
            throw new IllegalArgumentException("The type must be an interface");
        }

        if (!hasExtraType(type))
        {
            extraTypes = Arrays.copyOf(extraTypes, extraTypes.length + 1);
            extraTypes[extraTypes.length - 1] = type;

            T[] tmp = Arrays.copyOf(providers, providers.length);
            for (int i = 0; i < tmp.length; i++)
            {
                // The replacement is written into a new array, as add and remove do, and the
                // map entry for that provider is updated to the new proxy.
                T old = tmp[i];
                tmp[i] = contextClassLoaderProxyFactory.addExtraType(old, type, providerType, extraTypes);
                for (Map.Entry<ExtensionProviderClassFactory, T> entry : providersByExtensionMap.entrySet())
                {
                    if (entry.getValue() == old)
                    {
                        entry.setValue(tmp[i]);
                    }
                }
            }
            providers = tmp;
        }
    }

    @Override
    public Iterator<T> iterator()
    {
        return Arrays.asList(providers).iterator();
    }

    public Stream<T> stream()
    {
        return Arrays.asList(providers).stream();
    }

    /**
     * @return The provider associated with the given extension or null if no such extension provides this provider.
     */
    public T getProvider(Extension extension)
    {
        // Linear scan of the identity map that compares extensions with equals.
        for (Map.Entry<ExtensionProviderClassFactory, T> entry : providersByExtensionMap.entrySet())
        {
            if (entry.getKey().getExtension().equals(extension))
            {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * @return The extension for the supplied provider object.
     */
    public Extension getProviderExtension(Object providerInstance)
    {
        return ExtensionManager.getProviderExtension(providerInstance);
    }

    public void addListener(Listener<T> listener)
    {
        listeners.add(listener);
    }

    public void removeListener(Listener<T> listener)
    {
        listeners.remove(listener);
    }

    private void fireListenersProviderAdded(T provider)
    {
        for (Listener<T> listener : listeners)
        {
            listener.providerAdded(provider);
        }
    }

    private void fireListenersProviderRemoved(T provider)
    {
        for (Listener<T> listener : listeners)
        {
            listener.providerRemoved(provider);
        }
    }

    /**
     * A factory already in the map is skipped, so a replay from getProviderList after a direct
     * start adds nothing. No provider element means no provider. A class that doesn't implement
     * the provider interface throws ClassCastException to the caller, while construction and
     * class-loading failures are logged against the extension and swallowed.
     */
    synchronized void extensionStarted(ExtensionProviderClassFactory extensionClassFactory)
    {
        if (providersByExtensionMap.containsKey(extensionClassFactory))
        {
            return;
        }
        try
        {
            Class<T> providerClass = extensionClassFactory.getProviderClass(xmlElementName);

            if (providerClass != null)
            {
                if (providerType.isAssignableFrom(providerClass))
                {
                    //noinspection unchecked
                    try
                    {
                        // Uses the extra types known now, so a provider added after addExtraType
                        // also exposes them.
                        final T provider = contextClassLoaderProxyFactory.createProxy(providerType, providerClass, extraTypes);
                        // Map and array are updated before listeners run, so a listener that
                        // iterates the list already sees the new provider.
                        providersByExtensionMap.put(extensionClassFactory, provider);
                        addProvider(provider);
                        fireListenersProviderAdded(provider);
                    }
                    catch (InstantiationException | IllegalAccessException e)
                    {
                        ExtensionProviderLogger.getForExtension(extensionClassFactory.getExtension()).println(e);
                    }
                }
                else
                {
                    throw new ClassCastException(providerClass + " is not an instance of " + providerType);
                }
            }
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
            ExtensionProviderLogger.getForExtension(extensionClassFactory.getExtension()).println(e);
        }
    }

    synchronized void extensionStopping(ExtensionProviderClassFactory extensionClassFactory)
    {
        T provider = providersByExtensionMap.remove(extensionClassFactory);

        if (provider != null)
        {
            removeProvider(provider);
            fireListenersProviderRemoved(provider);
        }
    }

    private void addProvider(T provider)
    {
        // Starting from the sentinel builds a one-element array. Otherwise the old array is copied
        // with the provider appended, so [a, b] becomes [a, b, c].
        if (providers == ZERO_SIZE_ARRAY)
        {
            providers = (T[]) new Object[]{provider};
        }
        else
        {
            int i = providers.length;
            T[] tmp = (T[]) new Object[i + 1];
            System.arraycopy(providers, 0, tmp, 0, i);
            tmp[i] = provider;
            providers = tmp;
        }
    }

    /**
     * Compares by identity. With one element it clears to the sentinel only on a match. Otherwise
     * it scans from the end and drops the last identical entry, so removing b from [a, b, c]
     * copies a, then c, into a two-slot array. No match leaves the array unchanged.
     */
    private void removeProvider(T listener)
    {
        if (providers.length == 1)
        {
            if (providers[0] == listener)
            {
                providers = (T[]) ZERO_SIZE_ARRAY;
            }
        }
        else
        {
            for (int i = providers.length - 1; i >= 0; i--)
            {
                if (providers[i] == listener)
                {
                    T[] tmp = (T[]) new Object[providers.length - 1];
                    System.arraycopy(providers, 0, tmp, 0, i);
                    // Skips the second copy when the removed entry was the last one, since nothing
                    // follows it.
                    if (i < tmp.length)
                    {
                        System.arraycopy(providers, i + 1, tmp, i, tmp.length - i);
                    }
                    providers = tmp;
                    return;
                }
            }
        }
    }

    public interface Listener<T>
    {
        void providerAdded(T provider);

        void providerRemoved(T provider);
    }
}
