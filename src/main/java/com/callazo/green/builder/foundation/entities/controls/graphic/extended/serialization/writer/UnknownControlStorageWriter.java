/*
 * When saving, puts the properties element kept for an unknown control back under that control's
 * root element. A control of any other kind, and an unknown control with no kept element, leaves
 * the root untouched, so the writer can be called for every control without checks by the caller.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.writer;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlAdapter;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.UnknownExtensionProvidedControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.customdata.XmlUtility;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.unknown.UnknownControlPropertyStorage;

import org.jdom.Element;

/**
 * Writes back the "properties" element kept for a control whose definition is not installed, so
 * its data survives a save.
 */
public class UnknownControlStorageWriter implements ControlStorageWriter {
    private final XmlUtility xmlUtility;

    public UnknownControlStorageWriter(XmlUtility xmlUtility) {
        this.xmlUtility = xmlUtility;
    }

    @Override
    public void writeOut(ExtensionProvidedControlAdapter controlInstance, Element rootElement) {
        // Only unknown controls carry kept XML, so other controls end here.
        if (!(controlInstance instanceof UnknownExtensionProvidedControl)) {
            return;
        }
        UnknownControlPropertyStorage storage = ((UnknownExtensionProvidedControl) controlInstance).getUnknownStorage();
        // A null storage and a storage that never had an element are both skipped, so no empty
        // element is written.
        if (storage != null && storage.hasData()) {
            rootElement.addContent(xmlUtility.copyElement(storage.getPropertiesElement()));
        }
    }
}
