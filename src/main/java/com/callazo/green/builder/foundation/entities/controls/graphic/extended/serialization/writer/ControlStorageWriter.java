package com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.writer;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlAdapter;

import org.jdom.Element;

/**
 * Writes an extended control's persistent state under the given XML element.
 */
public interface ControlStorageWriter {
    /**
     * Write the serialized values to the file
     *
     * @param controlInstance The extended control instance whose control definition is to be persisted
     * @param rootElement The XML element to which to write data
     */

    void writeOut(ExtensionProvidedControlAdapter controlInstance,
                  Element rootElement);
}
