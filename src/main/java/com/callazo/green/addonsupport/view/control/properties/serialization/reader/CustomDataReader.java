package com.callazo.green.addonsupport.view.control.properties.serialization.reader;

import com.callazo.green.addonsupport.view.control.properties.serialization.reader.builder.StorageBuilder;

import org.jdom.Element;

/**
 * Interface for reading in properties that are represented in the XML with a custom style.
 */
public interface CustomDataReader {

    /**
     * Reads in a custom style properties like {@link PropertyElementFinder.PropertyType#Resource} into the
     * {@code serializedInStorageBuilder}.
     */
    void readIn(Element propertiesRootElement, StorageBuilder serializedInStorageBuilder);

}
