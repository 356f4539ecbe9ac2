package com.callazo.green.modulesupport.context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Hands out Spring beans, one application context per {@link ModuleContextDescriptor}, built from
 * the descriptor's @Configuration classes when first needed.
 * <p>
 * Lookups given a package use the context of the descriptor with that package (or the nearest
 * enclosing one), else the default context ({@link DefaultModuleContext}). Lookups without a
 * package try the contexts whose package encloses the bean type's, nearest first, then all the
 * others, and take the first that defines the bean.
 */
public class ApplicationContextFactory
{
    /**
     * Registration order, guarded by the class lock. It is also the search order after the
     * enclosing packages.
     */
    private static final List<ModuleContextDescriptor> descriptors = new ArrayList<ModuleContextDescriptor>();
    /**
     * Linked, so closeAll closes contexts in the order they were built.
     */
    private static final Map<ModuleContextDescriptor, AnnotationConfigApplicationContext> contexts =
            new LinkedHashMap<ModuleContextDescriptor, AnnotationConfigApplicationContext>();
    private static ModuleContextDescriptor defaultDescriptor;
    /**
     * Set before loading, so a re-entrant call from the same thread returns at once.
     */
    private static boolean loaded;

    private ApplicationContextFactory()
    {
    }

    /** Adds a module context; a descriptor for a package already registered replaces it. */
    public static synchronized void register(ModuleContextDescriptor descriptor)
    {
        // Loading first lets this descriptor replace a service-loaded one for the same package,
        // not be joined by it later.
        loadDescriptors();
        // A descriptor without a package never matches, so it is never replaced.
        ModuleContextDescriptor old = findExact(descriptor.getPackage());
        if (old != null)
        {
            descriptors.remove(old);
            // The old context is closed, and the new descriptor's context is built on the next
            // lookup.
            AnnotationConfigApplicationContext context = contexts.remove(old);
            if (context != null)
                context.close();
        }
        descriptors.add(descriptor);
    }

    public static <T> T getBean(Class<T> type)
    {
        return getBean(type, null);
    }

    /**
     * The bean of the given name (a prototype bean's factory method gets the arguments), or the
     * bean of the given type when the name is null.
     */
    public static <T> T getBean(Class<T> type, String name, Object... args)
    {
        // The last failure seen is kept, so a broken context is reported rather than a plain "no
        // such bean".
        BeansException failure = null;
        // Each context is built, under the class lock, only when its turn in the search comes.
        for (ModuleContextDescriptor descriptor : searchOrder(type.getPackage()))
        {
            try
            {
                AnnotationConfigApplicationContext context = getContext(descriptor);
                // Contexts that do not define the bean are skipped, so one module cannot hide
                // another's bean.
                if (!defines(context, type, name))
                    continue;
                return lookup(context, type, name, args);
            }
            catch (BeansException e)
            {
                // A failure, such as a refresh error, does not stop the search. Later contexts are
                // still tried.
                failure = e;
            }
        }
        if (failure != null)
            throw failure;
        if (name == null)
            throw new NoSuchBeanDefinitionException(type);
        throw new NoSuchBeanDefinitionException(name, "in any module context (type " + type.getName() + ")");
    }

    public static <T> T getBean(Package pkg, Class<T> type)
    {
        return getBean(pkg, type, null);
    }

    public static <T> T getBean(Package pkg, Class<T> type, String name, Object... args)
    {
        // Only the chosen context is asked, with no fallback. Spring's exceptions reach the caller
        // as they are.
        return lookup(getContext(contextFor(pkg)), type, name, args);
    }

    /** Closes every context built so far; they are built again when next needed. */
    public static synchronized void closeAll()
    {
        for (AnnotationConfigApplicationContext context : contexts.values())
            context.close();
        contexts.clear();
    }

    private static <T> T lookup(AnnotationConfigApplicationContext context, Class<T> type, String name, Object[] args)
    {
        // By type. Spring throws when the context holds several candidates.
        if (name == null)
            return context.getBean(type);
        // Without arguments the plain lookup is used, since Spring accepts explicit arguments only
        // for prototype beans.
        if (args == null || args.length == 0)
            return type.cast(context.getBean(name));
        return type.cast(context.getBean(name, args));
    }

    private static boolean defines(AnnotationConfigApplicationContext context, Class<?> type, String name)
    {
        // A name match is enough here. The type is checked only by the cast in lookup.
        if (name != null)
            return context.containsBean(name);
        return context.getBeanNamesForType(type).length > 0;
    }

    private static synchronized AnnotationConfigApplicationContext getContext(ModuleContextDescriptor descriptor)
    {
        AnnotationConfigApplicationContext context = contexts.get(descriptor);
        if (context == null)
        {
            context = new AnnotationConfigApplicationContext();
            // The descriptor's class loader, so module classes resolve where the module was
            // loaded.
            context.setClassLoader(descriptor.getClass().getClassLoader());
            Class<?>[] configClasses = descriptor.getConfigClasses();
            // Spring's register rejects an empty array, so a descriptor without classes gets an
            // empty context.
            if (configClasses.length > 0)
                context.register(configClasses);
            // beans are made when first asked for, so a lookup starts only the module beans it needs
            context.addBeanFactoryPostProcessor(beanFactory -> {
                for (String name : beanFactory.getBeanDefinitionNames())
                    beanFactory.getBeanDefinition(name).setLazyInit(true);
            });
            // If refresh throws, nothing is cached and the next lookup builds the context again.
            context.refresh();
            contexts.put(descriptor, context);
        }
        return context;
    }

    /** The descriptor of the package or the nearest enclosing one, else the default. */
    private static synchronized ModuleContextDescriptor contextFor(Package pkg)
    {
        loadDescriptors();
        List<ModuleContextDescriptor> enclosing = enclosing(pkg);
        return enclosing.isEmpty() ? defaultDescriptor : enclosing.get(0);
    }

    private static synchronized List<ModuleContextDescriptor> searchOrder(Package pkg)
    {
        loadDescriptors();
        // enclosing returns a new list, so adding to it leaves shared state alone.
        List<ModuleContextDescriptor> order = enclosing(pkg);
        for (ModuleContextDescriptor d : descriptors)
            if (!order.contains(d))
                order.add(d);
        // The default context comes last and is searched even for types outside every module.
        order.add(defaultDescriptor);
        return order;
    }

    /** Descriptors whose package is pkg or encloses it, nearest first. */
    private static List<ModuleContextDescriptor> enclosing(Package pkg)
    {
        List<ModuleContextDescriptor> result = new ArrayList<ModuleContextDescriptor>();
        // A type without a package has no enclosing descriptors.
        if (pkg == null)
            return result;
        String name = pkg.getName();
        for (ModuleContextDescriptor d : descriptors)
        {
            Package p = d.getPackage();
            // The "." keeps "com.a.b" from matching package "com.a.bc".
            if (p != null && (name.equals(p.getName()) || name.startsWith(p.getName() + ".")))
                result.add(d);
        }
        // Longest name first is nearest first. The sort is stable, so equal lengths keep
        // registration order.
        result.sort((a, b) -> b.getPackage().getName().length() - a.getPackage().getName().length());
        return result;
    }

    private static ModuleContextDescriptor findExact(Package pkg)
    {
        for (ModuleContextDescriptor d : descriptors)
        {
            Package p = d.getPackage();
            if (p != null && pkg != null && p.getName().equals(pkg.getName()))
                return d;
        }
        return null;
    }

    private static void loadDescriptors()
    {
        if (loaded)
            return;
        // Set first, so a failure during loading is not retried on later calls.
        loaded = true;
        // The default descriptor exists even when no service is found.
        defaultDescriptor = new DefaultModuleContext();
        Iterator<ModuleContextDescriptor> it = ServiceLoader.load(ModuleContextDescriptor.class,
                ApplicationContextFactory.class.getClassLoader()).iterator();
        while (true)
        {
            try
            {
                // hasNext can throw as well as next, so both are inside the try.
                if (!it.hasNext())
                    break;
                // A provider that fails to load is skipped and the loop goes on with the next.
                descriptors.add(it.next());
            }
            catch (ServiceConfigurationError | LinkageError e)
            {
                // a listed module that is not in this build
            }
        }
    }
}
