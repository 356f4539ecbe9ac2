/*
 * Holds one ResourcePackFactory and creates a new ResourceBundler for each extension file, class
 * loader and locale. It passes the same pack factory to every bundler it creates.
 */
package com.callazo.green.web.jsp.tags.extension;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.resources.ResourcePackFactory;

import java.io.File;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class ResourceBundlerFactory {
    @NotNull
    private ResourcePackFactory resourcePackFactory;

    public ResourceBundlerFactory(@NotNull ResourcePackFactory resourcePackFactory) {
        this.resourcePackFactory = resourcePackFactory;
    }

    public ResourceBundler create(@NotNull File extensionFile, @NotNull ClassLoader extensionClassloader, @NotNull Locale locale) {
        return new ResourceBundler(resourcePackFactory, extensionFile, extensionClassloader, locale);
    }
}
