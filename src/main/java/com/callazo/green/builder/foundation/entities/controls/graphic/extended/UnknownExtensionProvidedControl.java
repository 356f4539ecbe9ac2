/*
 * A Java2D extension-provided control that also carries an UnknownControlPropertyStorage handed in
 * at construction; all other behaviour is inherited unchanged. The storage is kept as given, with
 * no copying or checks, and unlike the other constructor arguments it is not marked NotNull.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended;

import com.callazo.green.builder.foundation.actuators.control.ExtensionProvidedControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.Java2DControlDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ResourceLookupAdapterFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.unknown.UnknownControlPropertyStorage;

import org.jetbrains.annotations.NotNull;

/**
 * A specialized kind of extension provided control that simply holds on to the Unknown properties
 * which have been collected elsewhere.
 */
public class UnknownExtensionProvidedControl extends Java2DExtensionProvidedControl {
    private UnknownControlPropertyStorage storage;

    public UnknownExtensionProvidedControl(@NotNull Java2DControlDefinition controlDefinition, @NotNull ExtensionProvidedControlActuator extensionProvidedControlActuator, @NotNull ResourceLookupAdapterFactory resourceLookupAdapterFactory, UnknownControlPropertyStorage storage) {
        super(controlDefinition, extensionProvidedControlActuator, resourceLookupAdapterFactory);

        this.storage = storage;
    }


    /**
     * Returns the very instance passed to the constructor, which may be null, so changes made
     * through it are seen by every holder.
     */
    public UnknownControlPropertyStorage getUnknownStorage() {
        return storage;
    }
}
