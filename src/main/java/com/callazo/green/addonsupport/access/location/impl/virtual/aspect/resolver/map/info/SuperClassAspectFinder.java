/*
 * Supplies the hierarchy step of AspectResolverInfoMap lookups. Each call climbs one level and
 * asks the map again, so the walk recurses until some level is found in the map or no Aspect
 * ancestor remains.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.info;

import com.callazo.green.addonsupport.access.Aspect;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Looks up an AspectResolverInfo for a class through its superclass or, failing that, its directly
 * implemented Aspect interfaces.
 */
public class SuperClassAspectFinder {
    public AspectResolverInfo findAspect(AspectResolverInfoMap aspectResolverInfoMap, Class aspectClass) {
        // An interface argument ends the search, so the super-interfaces of an interface are never
        // tried.
        if (aspectClass.isInterface()) {
            return null;
        }
        final Class superclass = aspectClass.getSuperclass();
        // When the superclass is an Aspect, only that branch is followed, and the class's own
        // interfaces are skipped even if the superclass chain finds nothing. For example, if C
        // extends B and implements X, and B implements Aspect, a miss on C looks up B and never X.
        if (superclass != null && Aspect.class.isAssignableFrom(superclass)) {
            return aspectResolverInfoMap.getAspectResolverInfo(superclass);
        }
        return tryInterfaces(aspectResolverInfoMap, aspectClass);
    }

    private AspectResolverInfo tryInterfaces(AspectResolverInfoMap aspectResolverInfoMap, Class aspectClass) {
        final Class<?>[] interfaces = aspectClass.getInterfaces();
        for (Class<?> anInterface : interfaces) {
            if (Aspect.class.isAssignableFrom(anInterface)) {
                return aspectResolverInfoMap.getAspectResolverInfo(anInterface.asSubclass(Aspect.class));
            }
        }
        return null;
    }

    @Override
    public boolean equals(final Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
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
