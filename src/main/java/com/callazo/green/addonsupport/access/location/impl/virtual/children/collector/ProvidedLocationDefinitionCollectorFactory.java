package com.callazo.green.addonsupport.access.location.impl.virtual.children.collector;

import org.jetbrains.annotations.NotNull;

/**
 * Creates an empty {@link ProvidedLocationDefinitionCollector} for each round of child providing.
 */
public class ProvidedLocationDefinitionCollectorFactory {
    @NotNull
    public ProvidedLocationDefinitionCollector create() {
        // Each call returns a fresh collector. Sharing one across rounds would mix the children of
        // different parents.
        return new ProvidedLocationDefinitionCollector();
    }
}
