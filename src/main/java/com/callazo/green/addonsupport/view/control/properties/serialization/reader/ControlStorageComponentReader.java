/*
 * Runs the regular-property reader and then, if one was given, the custom data reader over the
 * same properties element, so both fill one StorageBuilder.
 */
package com.callazo.green.addonsupport.view.control.properties.serialization.reader;

import com.callazo.green.addonsupport.view.control.properties.serialization.reader.builder.StorageBuilder;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Aggregates the reading in the properties and their custom data.
 */
public class ControlStorageComponentReader {

    @NotNull
    private ControlPropertiesReader controlPropertiesReader;

    /**
     * When null, only regular properties are read and resource elements are skipped entirely.
     */
    @Nullable
    private CustomDataReader customDataReader;

    public ControlStorageComponentReader(@NotNull ControlPropertiesReader controlPropertiesReader, @Nullable CustomDataReader customDataReader) {
        this.controlPropertiesReader = controlPropertiesReader;
        this.customDataReader = customDataReader;
    }

    public void readIn(Element propertiesRootElement, StorageBuilder serializedInStorageBuilder) {
        // Regular properties go into the builder before any custom data, always in this order.
        controlPropertiesReader.readIn(propertiesRootElement, serializedInStorageBuilder);
        if (customDataReader != null) {
            customDataReader.readIn(propertiesRootElement, serializedInStorageBuilder);
        }
    }
}
