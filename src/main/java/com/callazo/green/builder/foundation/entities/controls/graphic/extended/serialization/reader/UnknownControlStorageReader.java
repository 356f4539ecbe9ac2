/*
 * Reads a control whose definition is not installed. It finds the "properties" child in the
 * serializer's namespace and stores a copy of it in the control's unknown-property storage. It
 * returns true only when the element, the control type and the storage all exist.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.reader;

import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlAdapter;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.UnknownExtensionProvidedControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.customdata.XmlUtility;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.unknown.UnknownControlPropertyStorage;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;

import org.jdom.Element;

/**
 * Reads a control whose definition is not installed by keeping a copy of its "properties" element,
 * without interpreting it.
 */
public class UnknownControlStorageReader implements ControlStorageReader {
    private final XmlUtility xmlUtility;

    public UnknownControlStorageReader(XmlUtility xmlUtility) {
        this.xmlUtility = xmlUtility;
    }

    @Override
    public boolean readIn(ExtensionProvidedControlAdapter controlInstance,
                          Element rootElement,
                          ResourceDirector resourceDirector,
                          int version) {
        // The child is looked up in CJVSerializer.XMLNS, so a "properties" element in any other
        // namespace is not found.
        Element propertiesRootElement = rootElement.getChild("properties", CJVSerializer.XMLNS);
        // Both cases return false before anything is stored: a missing element, or a control that
        // is not an UnknownExtensionProvidedControl.
        if (propertiesRootElement == null || !(controlInstance instanceof UnknownExtensionProvidedControl)) {
            return false;
        }
        UnknownControlPropertyStorage storage = ((UnknownExtensionProvidedControl) controlInstance).getUnknownStorage();
        if (storage == null) {
            return false;
        }
        // The storage gets a copy made by xmlUtility, not the node of the tree being read.
        storage.setPropertiesElement(xmlUtility.copyElement(propertiesRootElement));
        return true;
    }
}
