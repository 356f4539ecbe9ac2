package com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.reader;

import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlAdapter;

import org.jdom.Element;

/**
 * Loads an extended control's stored state from its XML element, taking the file version into
 * account.
 */
public interface ControlStorageReader {
    /**
     * Read the serialized data from the file
     *
     * @param controlInstance The extended control instance controlInstance to be persisted
     * @param rootElement The XML element from which to read data
     * @param resourceDirector The resourceDirector to use, if required
     * @param version The file version
     *
     * @return <code>true</code> if some data was read
     */

    boolean readIn(ExtensionProvidedControlAdapter controlInstance,
                   Element rootElement,
                   ResourceDirector resourceDirector,
                   int version);
}
