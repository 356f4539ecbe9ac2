/*
 * Builds the default aspect registry once, when the class initialises, and returns that same
 * instance on every call.
 */
package com.callazo.green.addonsupport.access.impl.aspect.registry;

import com.callazo.green.addonsupport.access.impl.aspect.registry.define.DefaultAspectRegistryFactory;

public class RegistrySingleton {
    private static final AspectRegistry aspectRegistry = new DefaultAspectRegistryFactory().create();

    public static AspectRegistry getAspectRegistry() {
        return aspectRegistry;
    }
}
