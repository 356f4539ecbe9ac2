/*
 * Registers resolver info per aspect class and looks it up in three steps: by the Class object,
 * then by canonical class name, then up the type hierarchy through SuperClassAspectFinder, which
 * calls back into this map for each ancestor.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.info;

import com.callazo.green.addonsupport.access.Aspect;

import java.util.HashMap;
import java.util.Set;

public class AspectResolverInfoMap {
	private HashMap<Class<? extends Aspect>, AspectResolverInfo> classToFactoryMap;
	private HashMap<String, AspectResolverInfo> classPathToFactoryMap;
    private SuperClassAspectFinder superClassAspectFinder;

	public AspectResolverInfoMap(HashMap<Class<? extends Aspect>, AspectResolverInfo> classToFactoryMap, HashMap<String, AspectResolverInfo> classPathToFactoryMap, SuperClassAspectFinder superClassAspectFinder) {
		this.classToFactoryMap = classToFactoryMap;
		this.classPathToFactoryMap = classPathToFactoryMap;
        this.superClassAspectFinder = superClassAspectFinder;
    }

    public AspectResolverInfoMap() {
		this(new HashMap<Class<? extends Aspect>, AspectResolverInfo>(), new HashMap<String, AspectResolverInfo>(), new SuperClassAspectFinder());
	}

	public <A extends Aspect> void add(Class<A> aspectClass, AspectResolverInfo info) {
		// Both maps are written together, and adding the same class again replaces the earlier
		// info in each.
		classToFactoryMap.put(aspectClass, info);
		classPathToFactoryMap.put(aspectClass.getCanonicalName(), info);
	}

	public <A extends Aspect> AspectResolverInfo getAspectResolverInfo(Class<A> aspectClass) {
		AspectResolverInfo resolverInfo = classToFactoryMap.get(aspectClass);
        if (resolverInfo != null) {
            return resolverInfo;
        }
        // This step finds an entry for a class with the same canonical name that is a different
        // Class object, such as one loaded by another class loader.
        resolverInfo = classPathToFactoryMap.get(aspectClass.getCanonicalName());
        if (resolverInfo != null) {
            return resolverInfo;
        }
        // No AspectResolverInfo found, so we need to look for one up the inheritance hierarchy
        return superClassAspectFinder.findAspect(this, aspectClass);
	}

	public Set<Class<? extends Aspect>> getAspects() {
		// This is the HashMap's key set view, so it reflects later adds.
		return classToFactoryMap.keySet();
	}
}
