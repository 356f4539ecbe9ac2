package com.callazo.salamander.service;

import com.callazo.salamander.api.service.SalamanderService;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * Hands the SAL code the host's SalamanderService: the one set by the host, else the first one
 * registered with java.util.ServiceLoader (META-INF/services).
 */
public class SalamanderServiceProvider
{
    /**
     * There is one provider per class loader. Both methods are synchronized, so a service set by
     * the host and the lazy lookup cannot interleave.
     */
    private static final SalamanderServiceProvider INSTANCE = new SalamanderServiceProvider();

    private SalamanderService service;

    private SalamanderServiceProvider()
    {
    }

    public static SalamanderServiceProvider instance()
    {
        return INSTANCE;
    }

    /**
     * Uses the given service instead of the one found on the class path.
     */
    public synchronized void setService(SalamanderService service)
    {
        this.service = service;
    }

    /**
     * @throws IllegalStateException when no service is available
     */
    public synchronized SalamanderService provide()
    {
        // The lookup runs only while no service is held. A found or set service is returned again
        // without reloading, and setService(null) makes the next call search again.
        if (service == null)
        {
            Iterator<SalamanderService> it = ServiceLoader.load(SalamanderService.class, SalamanderServiceProvider.class.getClassLoader()).iterator();
            // A provider that fails to load is skipped and the next one is tried. The first one
            // that loads is used.
            while (service == null)
            {
                try
                {
                    if (!it.hasNext())
                        break;
                    service = it.next();
                }
                catch (ServiceConfigurationError | LinkageError e)
                {
                    // a listed service that is not part of this build
                }
            }
            // A failed lookup is not remembered, so the next call searches again.
            if (service == null)
                throw new IllegalStateException("No salamander service available");
        }
        return service;
    }
}
