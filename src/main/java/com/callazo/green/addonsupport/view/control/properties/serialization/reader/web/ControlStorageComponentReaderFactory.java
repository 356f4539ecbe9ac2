/*
 * Assembles a ControlStorageComponentReader from a new ControlPropertiesReader and a
 * ResourceReader bound to the generated view path. Each call to create yields an independent pair
 * of readers.
 */
package com.callazo.green.addonsupport.view.control.properties.serialization.reader.web;

import com.callazo.green.addonsupport.view.control.properties.serialization.reader.ControlPropertiesReader;
import com.callazo.green.addonsupport.view.control.properties.serialization.reader.ControlStorageComponentReader;
import com.callazo.green.addonsupport.view.control.properties.serialization.reader.CustomDataReader;

public class ControlStorageComponentReaderFactory {
    public ControlStorageComponentReaderFactory() {

    }

    public ControlStorageComponentReader create(String pathToGeneratedView) {
        ControlPropertiesReader controlPropertiesReader = new ControlPropertiesReader();
        CustomDataReader resourceReader = createResourceReader(pathToGeneratedView);
        return new ControlStorageComponentReader(controlPropertiesReader, resourceReader);
    }

    /**
     * The ResourceReader prefixes this path to resource paths that do not start with a slash, so
     * those property values point under the generated view.
     */
    private CustomDataReader createResourceReader(String pathToGeneratedView) {
        return new ResourceReader(pathToGeneratedView);
    }
}
