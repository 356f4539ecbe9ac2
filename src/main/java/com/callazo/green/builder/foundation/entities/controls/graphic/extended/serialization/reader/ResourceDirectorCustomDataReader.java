/*
 * Supplies the bytes of an embedded resource to the custom data reading base class by looking up
 * the given embedded path in the ResourceDirector passed at construction.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.reader;

import com.callazo.green.addonsupport.view.control.properties.serialization.reader.AbstractCustomDataReader;
import com.callazo.green.builder.foundation.entities.ResourceDirector;

public class ResourceDirectorCustomDataReader extends AbstractCustomDataReader {
    private ResourceDirector resourceDirector;

    public ResourceDirectorCustomDataReader(ResourceDirector resourceDirector) {
        this.resourceDirector = resourceDirector;
    }

    @Override
    protected byte[] readData(String embeddedPath) {
        return resourceDirector.getResourceByteArray(embeddedPath);
    }
}
