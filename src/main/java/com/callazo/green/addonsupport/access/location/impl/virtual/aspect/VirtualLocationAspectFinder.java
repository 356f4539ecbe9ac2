/*
 * Answers aspect queries for a single VirtualLocation. Local lookups take the location's
 * AspectFactory for the requested class and call it with the per-aspect user data. The resulting
 * object goes through the ClassloaderTransloader before it is returned. Directional searches and
 * checks go to the AspectFinder that the AspectRegistry supplies for the given context, and find
 * results are transloaded the same way.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectAcceptor;
import com.callazo.green.addonsupport.access.FindDirection;
import com.callazo.green.addonsupport.access.NoSuchAspectException;
import com.callazo.green.addonsupport.access.aspect.provider.AspectFactory;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.aspect.finder.AspectFinder;
import com.callazo.green.addonsupport.access.impl.aspect.registry.AspectRegistry;
import com.callazo.green.addonsupport.access.location.impl.virtual.VirtualLocation;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.transloader.ClassloaderTransloader;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VirtualLocationAspectFinder<T extends Aspect>
{
    private VirtualLocation location;
    private AspectRegistry aspectRegistry;
    private ClassloaderTransloader<T> classloaderTransloader;

    public VirtualLocationAspectFinder(VirtualLocation location, AspectRegistry aspectRegistry, ClassloaderTransloader<T> classloaderTransloader)
    {
        this.location = location;
        this.aspectRegistry = aspectRegistry;
        this.classloaderTransloader = classloaderTransloader;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public T getAspectIfPresent(@NotNull Class<T> aspectClass)
    {
        // A missing factory means the aspect is not available here. This yields null rather than
        // an exception, and getAspect builds on that.
        AspectFactory<? extends Aspect, Object> aspectFactory = location.getAspectFactory(aspectClass);
        if (aspectFactory == null)
        {
            return null;
        }

        // The factory is called on every lookup, so caching is up to the factory. The cast is
        // unchecked and relies on the factory being registered under aspectClass.
        T aspect = (T)aspectFactory.create(location, location.getUserDataForAspect(aspectClass));
        return classloaderTransloader.convertToTargetClassLoaderInstance(aspectClass, aspect);
    }

    @NotNull
    public T getAspect(@NotNull Class<T> aspectClass) throws NoSuchAspectException
    {
        T aspect = getAspectIfPresent(aspectClass);
        if (aspect == null)
        {
            // The message names the aspect class and the location's reference name, e.g. "Cannot
            // find aspect x.Foo at reports".
            throw new NoSuchAspectException(getNoSuchAspectMessage(aspectClass));
        }
        return aspect;
    }


    @NotNull
    private String getNoSuchAspectMessage(@NotNull Class aspectClass)
    {
        return "Cannot find aspect " + aspectClass.getName() + " at " + location.getReferenceName();
    }

    public boolean has(Class<? extends Aspect> aspectClass)
    {
        // Only checks that a factory exists; no aspect is created and the transloader is not
        // involved.
        AspectFactory<? extends Aspect, Object> aspectFactory = location.getAspectFactory(aspectClass);
        return (aspectFactory != null);
    }

    public boolean has(Class<T> aspectClass, AspectAcceptor<? super T> aspectAcceptor)
    {
        T aspect = getAspectIfPresent(aspectClass);
        if (aspect == null)
        {
            return false;
        }
        return aspectAcceptor.accept(aspect);
    }

    public boolean has(Context context, Class<T> aspectClass, AspectAcceptor<? super T> aspectAcceptor, FindDirection findDirection)
    {
        // A local match short-circuits, so the registry finder is consulted only when the location
        // itself lacks a matching aspect.
        if (has(aspectClass, aspectAcceptor))
        {
            return true;
        }

        AspectFinder<T> finder = aspectRegistry.getFinder(context, aspectClass);
        // The finder searches from this location in findDirection. Only a boolean comes back, so
        // nothing needs transloading.
        return finder.has(location, aspectAcceptor, findDirection);
    }

    public Collection<T> find(Context context, Class<T> aspectClass, AspectAcceptor<? super T> aspectAcceptor, FindDirection searchDirection)
    {
        AspectFinder<T> finder = aspectRegistry.getFinder(context, aspectClass);
        Collection<T> results = finder.find(location, aspectAcceptor, searchDirection);
        // Each result is converted one by one into a new list, so its size always equals the
        // finder's result count.
        return results.stream().map(aspect -> classloaderTransloader.convertToTargetClassLoaderInstance(aspectClass, aspect)).collect(Collectors.toList());
    }
}
