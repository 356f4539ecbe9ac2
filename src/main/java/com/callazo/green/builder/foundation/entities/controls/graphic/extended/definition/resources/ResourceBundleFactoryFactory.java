/*
 * Creates a ResourceBundleFactory bound to a given class loader, so ResourcePackFactory can obtain
 * one per control definition.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.resources;

public class ResourceBundleFactoryFactory {
    public ResourceBundleFactory create(ClassLoader classLoader) {
        return new ResourceBundleFactory(classLoader);
    }
}
