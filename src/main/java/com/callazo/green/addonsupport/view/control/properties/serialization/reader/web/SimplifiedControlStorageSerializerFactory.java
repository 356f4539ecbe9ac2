/*
 * Wires up a SimplifiedControlStorageSerializer with default collaborators. These are a
 * BasicControlStorageFactory built from new property and custom-data factories, a
 * RootStorageBuilderFactory using a new StorageUpgradeProcessFactory, and a
 * ControlStorageComponentReaderFactory. Each call to create builds the whole graph anew, so
 * serializers share no factory instances.
 */
package com.callazo.green.addonsupport.view.control.properties.serialization.reader.web;

import com.callazo.green.addonsupport.view.control.properties.ControlPropertiesFactory;
import com.callazo.green.addonsupport.view.control.properties.serialization.reader.builder.RootStorageBuilderFactory;
import com.callazo.green.addonsupport.view.control.properties.storage.BasicControlStorageFactory;
import com.callazo.green.addonsupport.view.control.properties.storage.BasicCustomDataFactory;
import com.callazo.green.addonsupport.view.control.properties.upgrade.StorageUpgradeProcessFactory;

public class SimplifiedControlStorageSerializerFactory {

    public SimplifiedControlStorageSerializer create(String pathToGeneratedView){
        ControlPropertiesFactory controlPropertiesFactory = new ControlPropertiesFactory();
        BasicCustomDataFactory basicCustomDataFactory = new BasicCustomDataFactory();
        BasicControlStorageFactory basicControlStorageFactory = new BasicControlStorageFactory(controlPropertiesFactory, basicCustomDataFactory);

        RootStorageBuilderFactory storageBuilderFactory = new RootStorageBuilderFactory(new StorageUpgradeProcessFactory());
        ControlStorageComponentReaderFactory controlStorageComponentReaderFactory = new ControlStorageComponentReaderFactory();

        // Goes through the public constructor, so the serializer parses with the default
        // XmlAbstraction.
        return new SimplifiedControlStorageSerializer(storageBuilderFactory, controlStorageComponentReaderFactory, basicControlStorageFactory, pathToGeneratedView);
    }
}
