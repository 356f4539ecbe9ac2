package com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.aspect.provider.AspectFactory;
import com.callazo.green.addonsupport.access.location.impl.aspect.resolver.AspectResolver;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.info.AspectResolverInfo;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.info.AspectResolverInfoMap;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Maps Aspect classes to the AspectResolverInfo that describes how to resolve them.
 */
public class AspectResolverMap {

    /**
     * Supplied by the caller or created here; all lookups and additions delegate to it.
     */
    private AspectResolverInfoMap aspectResolverInfoMap;

    /**
     * Creates the AspectResolverMap backed by the given AspectResolverInfoMap.
     */
    public AspectResolverMap(AspectResolverInfoMap aspectResolverInfoMap) {
        this.aspectResolverInfoMap = aspectResolverInfoMap;
    }

    /**
     * Creates the AspectResolverMap backed by a new AspectResolverInfoMap.
     */
    public AspectResolverMap() {
        this(new AspectResolverInfoMap());
    }

    /**
     * Creates a mapping between an Aspect and the info of a resolver that can return that aspect.
     *
     * @param aspectClass the class of the aspect
     * @param info the info class that describes the resolver
     * @param <A> the Aspect type
     */
    public <A extends Aspect> void add(Class<A> aspectClass, AspectResolverInfo info) {
        // Storage and the handling of a duplicate class are decided by the AspectResolverInfoMap.
        aspectResolverInfoMap.add(aspectClass, info);
    }

    /**
     * Gets the aspectFactory for a requested aspect.
     * @param aspectClass the class of the aspect
     * @param <A> the Aspect type
     * @return the AspectFactory for the given aspectClass, or null if the class is not mapped.
     */
    public <A extends Aspect> AspectFactory <A, Object> getAspectFactory(Class<A> aspectClass) {
        // A missing mapping returns null instead of throwing, so callers must check for null.
        AspectResolverInfo resolverInfo = getAspectResolverInfo(aspectClass);
        return resolverInfo == null ? null : resolverInfo.getAspectFactory();
    }

    /**
     * Gets the AspectResolver that can return the requested aspect.
     *
     * @param aspectClass the class (type) of the aspect to return
     * @param <A> The class of the aspect to return (or a subclass)
     * @return the internal resolver for the aspect, or null if the class is not mapped.
     */
    public <A extends Aspect> AspectResolver<A> get(Class<A> aspectClass){
        // Same null-on-missing rule as getAspectFactory.
        AspectResolverInfo resolverInfo = getAspectResolverInfo(aspectClass);
        return resolverInfo == null ? null : resolverInfo.getAspectResolver();
    }

    /**
     * Tells whether the aspect is writable. Aspects without resolver info are treated as writable.
     *
     * @param aspectClass the class of the aspect
     * @param <A> the Aspect type
     * @return true if the class is not mapped or its resolver info is writable.
     */
    public <A extends Aspect> boolean isWritable(Class<A> aspectClass){
        // Defaulting to writable means an unmapped class is never reported as read-only.
        AspectResolverInfo resolverInfo = getAspectResolverInfo(aspectClass);
        return (resolverInfo == null) || (resolverInfo.isWritable());
    }

    /**
     * Get the AspectResolverInfo for a given Aspect within the map.
     *
     * @param aspectClass the class of the aspect
     * @param <A> the Aspect type
     * @return The AspectResolverInfo class.
     */
    public <A extends Aspect> AspectResolverInfo getAspectResolverInfo(Class<A> aspectClass) {
        // Every other lookup here goes through this method, so they all share the same miss
        // behavior.
        return aspectResolverInfoMap.getAspectResolverInfo(aspectClass);
    }

    /**
     * Gets the Aspects of the resolver map.
     * @return the aspect within the map.
     */
    public Set<Class<? extends Aspect>> getAspects(){
    // The result is taken as returned by the info map.
    return aspectResolverInfoMap.getAspects();
    }

    /**
     * Null both when the class is unmapped and when the mapped info has no user data, so the two
     * cases cannot be told apart here.
     */
    @Nullable
    public Object getUserData(Class<? extends Aspect> aspectClass) {
        // Uses the same lookup as the other getters, so an unmapped class gives null.
        AspectResolverInfo resolverInfo = getAspectResolverInfo(aspectClass);
        return resolverInfo==null ? null : resolverInfo.getUserData();
    }


}
