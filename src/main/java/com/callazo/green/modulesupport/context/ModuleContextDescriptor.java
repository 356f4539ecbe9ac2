package com.callazo.green.modulesupport.context;

/**
 * Describes one module's Spring context: the package it serves and the @Configuration classes it
 * is built from. Descriptors are found through {@link java.util.ServiceLoader} (listed in
 * META-INF/services/com.callazo.green.modulesupport.context.ModuleContextDescriptor) or given to
 * {@link ApplicationContextFactory#register}.
 */
public interface ModuleContextDescriptor
{
    /**
     * May be null, as for DefaultModuleContext.
     */
    Package getPackage();

    /**
     * May be empty, never null in DefaultModuleContext.
     */
    Class<?>[] getConfigClasses();
}
