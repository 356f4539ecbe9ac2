package com.callazo.salamander.api.view;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * Hands out view renderers made by the first {@link ViewRendererFactory} that the class path
 * provides.
 */
public class ViewRendererProvider
{
    private static final ViewRendererProvider INSTANCE = new ViewRendererProvider();

    /**
     * Either set by setFactory or found on first use and then kept. Guarded by this object's lock.
     */
    private ViewRendererFactory factory;

    private ViewRendererProvider()
    {
    }

    public static ViewRendererProvider instance()
    {
        return INSTANCE;
    }

    /**
     * Uses the given factory instead of the one found on the class path.
     */
    public synchronized void setFactory(ViewRendererFactory factory)
    {
        this.factory = factory;
    }

    /**
     * A new renderer (not yet initialized).
     *
     * @throws IllegalStateException when no factory is available
     */
    public ViewRendererAPI provideViewRenderer()
    {
        // The lock is held only while the factory is found, so renderers are created outside it.
        return getFactory().createViewRenderer();
    }

    private synchronized ViewRendererFactory getFactory()
    {
        if (factory == null)
        {
            // Factories are looked up with the provider's own class loader, not the thread's
            // context loader.
            Iterator<ViewRendererFactory> it = ServiceLoader.load(ViewRendererFactory.class, ViewRendererProvider.class.getClassLoader()).iterator();
            // A listed factory that fails to load is skipped and the next one is tried. The first
            // one that loads is kept.
            while (factory == null)
            {
                try
                {
                    if (!it.hasNext())
                        break;
                    factory = it.next();
                }
                catch (ServiceConfigurationError | LinkageError e)
                {
                    // a listed factory that is not part of this build
                }
            }
            // Nothing is cached on failure, so the next call searches again.
            if (factory == null)
                throw new IllegalStateException("No view renderer available");
        }
        return factory;
    }
}
