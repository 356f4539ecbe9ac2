/*
 * Builds the reader that fills a control's storage from serialized XML, pairing a fresh
 * ControlPropertiesReader with a custom data reader that fetches embedded bytes through the given
 * ResourceDirector.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.reader;

import com.callazo.green.addonsupport.view.control.properties.serialization.reader.ControlPropertiesReader;
import com.callazo.green.addonsupport.view.control.properties.serialization.reader.ControlStorageComponentReader;
import com.callazo.green.addonsupport.view.control.properties.serialization.reader.CustomDataReader;
import com.callazo.green.builder.foundation.entities.ResourceDirector;

public class ControlStorageComponentReaderFactory {
    public ControlStorageComponentReader create(ResourceDirector resourceDirector) {
        ControlPropertiesReader controlPropertiesReader = new ControlPropertiesReader();
        CustomDataReader customDataReader = createCustomDataReader(resourceDirector);
        return new ControlStorageComponentReader(controlPropertiesReader, customDataReader);
    }

    /**
     * A null director gives a null custom data reader, so the component reader then has no way to
     * load embedded resource bytes.
     */
    private CustomDataReader createCustomDataReader(ResourceDirector resourceDirector) {
        if (resourceDirector == null) {
            return null;
        }
        return new ResourceDirectorCustomDataReader(resourceDirector);
    }
}
