/*
 * Reads a control instance's serialized properties back into its storage. The control definition's
 * upgrade tasks and the instance's current storage seed a root storage builder. A component reader
 * built for the given ResourceDirector parses the properties element into that builder. The
 * builder's save at the file version gives the result.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.reader;

import com.callazo.green.addonsupport.view.control.properties.serialization.reader.ControlStorageComponentReader;
import com.callazo.green.addonsupport.view.control.properties.serialization.reader.builder.RootStorageBuilder;
import com.callazo.green.addonsupport.view.control.properties.serialization.reader.builder.RootStorageBuilderFactory;
import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlAdapter;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;

import org.jdom.Element;

public class KnownControlStorageReader implements ControlStorageReader {
    private RootStorageBuilderFactory storageBuilderFactory;
    private ControlStorageComponentReaderFactory controlStorageComponentReaderFactory;

    public KnownControlStorageReader(ControlStorageComponentReaderFactory controlStorageComponentReaderFactory,
                                     RootStorageBuilderFactory storageBuilderFactory) {
        this.controlStorageComponentReaderFactory = controlStorageComponentReaderFactory;
        this.storageBuilderFactory = storageBuilderFactory;
    }

    @Override
    public boolean readIn(ExtensionProvidedControlAdapter controlInstance,
                          Element rootElement,
                          ResourceDirector resourceDirector, int version) {
        // Only a child named properties in the serializer namespace is read; when it is absent
        // nothing is built and false is returned.
        Element propertiesRootElement = rootElement.getChild("properties", CJVSerializer.XMLNS);
        if (propertiesRootElement == null) {
            return false;
        }

        RootStorageBuilder serializedInStorageBuilder =
                storageBuilderFactory.createRootBuilder(controlInstance.getControlDefinition().getAllUpgradeTasks(), controlInstance.getControlStorage());
        // A new component reader is made on each call, so each read uses this call's director, or
        // none when it is null.
        ControlStorageComponentReader reader = controlStorageComponentReaderFactory.create(resourceDirector);
        // Parsing must finish before save so that save(version) sees every value the reader put
        // into the builder; its boolean is returned unchanged.
        reader.readIn(propertiesRootElement, serializedInStorageBuilder);
        return serializedInStorageBuilder.save(version);
    }
}
