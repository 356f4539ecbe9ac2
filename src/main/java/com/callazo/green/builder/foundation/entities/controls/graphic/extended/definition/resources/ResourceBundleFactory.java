/*
 * Loads resource bundles from one fixed class loader, so bundles are searched on that loader's
 * classpath rather than the caller's.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.resources;

import java.util.Locale;
import java.util.ResourceBundle;

public class ResourceBundleFactory {
    private ClassLoader classLoader;

    public ResourceBundleFactory(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ResourceBundleAbstraction create(String name, Locale locale) {
        // ResourceBundle.getBundle throws MissingResourceException when no bundle matches the base
        // name for the locale or its fallbacks.
        return new ResourceBundleAbstraction(ResourceBundle.getBundle(name, locale, classLoader));
    }
}
