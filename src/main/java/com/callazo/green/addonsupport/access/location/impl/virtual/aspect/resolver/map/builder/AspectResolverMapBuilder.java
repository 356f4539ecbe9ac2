package com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.builder;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.aspect.provider.AspectFactory;
import com.callazo.green.addonsupport.access.aspect.provider.resolver.CompositeAspectResolver;
import com.callazo.green.addonsupport.access.aspect.provider.resolver.ThreadedAspectResolver;
import com.callazo.green.addonsupport.access.location.impl.aspect.resolver.AspectResolver;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.CompositeInternalAspectResolver;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.SimpleInternalAspectResolver;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.AspectResolverMap;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.info.AspectResolverInfo;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.info.AspectResolverInfoFactory;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.threaded.ThreadedInternalAspectResolver;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Fills an AspectResolverMap with the mapping of aspect classes to the info of the resolver for each.
 */
public class AspectResolverMapBuilder<Provider> {

    /**
     * The map is filled in place, so other holders of the same instance see every put.
     */
    private AspectResolverMap aspectResolverMap;
    /**
     * Every put builds its entry through this factory, so all entries share the provider and fault
     * logger it was given.
     */
    private AspectResolverInfoFactory<Provider> aspectResolverInfoFactory;

    /**
     * The ctor.
     * @param aspectResolverMap the map that stores the values.
     * @param aspectResolverInfoFactory the factory that creates the AspectResolverInfo entries.
     */
    public AspectResolverMapBuilder(AspectResolverMap aspectResolverMap, AspectResolverInfoFactory<Provider> aspectResolverInfoFactory) {
        this.aspectResolverMap = aspectResolverMap;
        this.aspectResolverInfoFactory = aspectResolverInfoFactory;
    }

    /**
     * Maps the aspect class to a simple resolver and stores its AspectFactory.
     * @param aspectClass the class of the aspect
     * @param factory the factory that creates the aspect
     * @param userData the user data stored with the resolver info
     * @param isWritable whether the aspect is writable
     * @param <A> the Aspect type
     */
    public <A extends Aspect> void put(Class<A> aspectClass,
                                       AspectFactory<A, Object> factory,
                                       Object userData,
                                       boolean isWritable) {
        // The simple resolver takes no user data; the user data is only stored in the info entry.
        AspectResolver resolver = new SimpleInternalAspectResolver<>();
        // The factory, user data and writable flag go into the info entry, where AspectResolverMap
        // reads them back.
        add(aspectClass,aspectResolverInfoFactory.create(resolver,factory, userData, isWritable));
    }

    /**
     * Maps the aspect class to a resolver backed by the given CompositeAspectResolver.
     *
     * @param aspectClass the class of the aspect
     * @param aspectFactory the factory that creates the aspect
     * @param compositeAspectResolver the composite resolver used to resolve the aspect
     * @param userData the user data stored with the resolver info
     * @param isWritable whether the aspect is writable
     * @param <A> the Aspect type
     */
    public <A extends Aspect> void putFastResolver(Class<A> aspectClass, AspectFactory<A, Object> aspectFactory,
                                                  CompositeAspectResolver compositeAspectResolver,
                                                  Object userData, boolean isWritable) {
        // Unlike put, the user data is handed both to the resolver and to the info entry.
        AspectResolver resolver = new CompositeInternalAspectResolver<>(compositeAspectResolver, userData);
        add(aspectClass,aspectResolverInfoFactory.create(resolver,aspectFactory, userData, isWritable));
    }

    /**
     * Maps the aspect class to a resolver backed by the given ThreadedAspectResolver.
     * @param aspectClass the class of the aspect
     * @param aspectFactory the factory that creates the aspect
     * @param threadedAspectResolver the threaded resolver used to resolve the aspect
     * @param userData the user data stored with the resolver info
     * @param isWritable whether the aspect is writable
     * @param <A> the Aspect type
     */
    public <A extends Aspect> void putSlowResolver(Class<A> aspectClass, AspectFactory<A, Object> aspectFactory,
                                                  ThreadedAspectResolver threadedAspectResolver,
                                                  Object userData,
                                                  boolean isWritable) {
        // Wraps the threaded resolver so the aspect is resolved in the background. The user data
        // goes to both the resolver and the info entry.
        AspectResolver resolver = new ThreadedInternalAspectResolver<>(threadedAspectResolver, userData);
        add(aspectClass,aspectResolverInfoFactory.create(resolver, aspectFactory, userData, isWritable));
    }

    /**
     * All three put variants end up here, so one mapping call decides how each aspect class is
     * stored.
     */
    private <A extends Aspect> void add(Class<A> aspectClass, AspectResolverInfo aspectResolverInfo){
        aspectResolverMap.add(aspectClass, aspectResolverInfo);
    }

    /**
     * Returns the same instance the builder was given, not a copy.
     */
    public AspectResolverMap getAspectResolverMap() {
        return aspectResolverMap;
    }


    @Override
    public boolean equals(Object that) {
        // Reflection equality compares the map and the info factory fields.
        return EqualsBuilder.reflectionEquals(this,that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
