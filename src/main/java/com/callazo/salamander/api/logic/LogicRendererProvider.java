package com.callazo.salamander.api.logic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * Hands out logic renderers made by the {@link LogicRendererFactory} that supports the wanted
 * type, among those the class path provides.
 */
public class LogicRendererProvider
{
    /**
     * Created eagerly when the class loads, so instance() needs no locking.
     */
    private static final LogicRendererProvider INSTANCE = new LogicRendererProvider();

    /**
     * Filled lazily on first use. It is touched only from the synchronized public methods, which
     * guard it.
     */
    private List<LogicRendererFactory> factories;

    private LogicRendererProvider()
    {
    }

    public static LogicRendererProvider instance()
    {
        return INSTANCE;
    }

    /**
     * Adds a factory ahead of those found on the class path.
     */
    public synchronized void addFactory(LogicRendererFactory factory)
    {
        // getFactories() scans the class path before the insert, so this factory stays ahead of
        // every loaded one. A later addFactory goes in front of an earlier one.
        getFactories().add(0, factory);
    }

    public LogicRendererAPI provideEquipmentBuilderWebLogicRenderer()
    {
        return provide(LogicRendererType.equipmentBuilderWeb);
    }

    public LogicRendererAPI provideDiscoveryLogicRenderer()
    {
        return provide(LogicRendererType.discovery);
    }

    /**
     * A new renderer (not yet initialized) of the given type.
     *
     * @throws IllegalStateException when no factory supports the type
     */
    public synchronized LogicRendererAPI provide(LogicRendererType type)
    {
        // The first match wins: added factories (newest first), then class-path factories in
        // ServiceLoader order.
        for (LogicRendererFactory factory : getFactories())
        {
            if (factory.supports(type))
                return factory.createLogicRenderer();
        }
        throw new IllegalStateException("No logic renderer available for " + type);
    }

    private List<LogicRendererFactory> getFactories()
    {
        if (factories == null)
        {
            factories = new ArrayList<LogicRendererFactory>();
            // Uses this class's own loader rather than the thread context loader.
            Iterator<LogicRendererFactory> it = ServiceLoader.load(LogicRendererFactory.class, LogicRendererProvider.class.getClassLoader()).iterator();
            while (true)
            {
                // hasNext() and next() can both throw for one bad entry. Catching inside the loop
                // skips that entry and goes on with the rest.
                try
                {
                    if (!it.hasNext())
                        break;
                    factories.add(it.next());
                }
                catch (ServiceConfigurationError | LinkageError e)
                {
                    // a listed factory that is not part of this build
                }
            }
        }
        return factories;
    }
}
