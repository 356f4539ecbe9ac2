/*
 * Chooses how a control definition gets its localized text. With resources on, it returns a
 * JavaBundleResource that reads the "resources" base name through the definition's class loader;
 * otherwise it returns a NoResourcePack. Each bundle-backed pack gets its own factory and an empty
 * cache.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.resources;

import java.util.HashMap;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class ResourcePackFactory {
    private ResourceBundleFactoryFactory resourceBundleFactoryFactory;
    /**
     * Base bundle name handed to ResourceBundle.getBundle; a French lookup tries resources_fr
     * before the plain resources bundle.
     */
    private static final String PATH_TO_RESOURCE_BUNDLE_PROPERTIES = "resources";

    public ResourcePackFactory(ResourceBundleFactoryFactory resourceBundleFactoryFactory) {
        this.resourceBundleFactoryFactory = resourceBundleFactoryFactory;
    }

    public ResourcePack create(boolean useResources, @NotNull ClassLoader controlDefinitionClassLoader) {
        if(useResources){
            return createJavaBundleResource(PATH_TO_RESOURCE_BUNDLE_PROPERTIES,controlDefinitionClassLoader);
        }
        return new NoResourcePack();
    }

    private JavaBundleResource createJavaBundleResource(String resourceClassPath, @NotNull ClassLoader controlDefinitionClassLoader) {
        ResourceBundleFactory resourceBundleFactory = resourceBundleFactoryFactory.create(controlDefinitionClassLoader);
        // A fresh map per pack keeps cached bundles from being shared between control definitions.
        return new JavaBundleResource(resourceClassPath,new HashMap<Locale, ResourceBundleAbstraction>(), resourceBundleFactory);
    }
}
