/*
 * Builds an ExtensionProvidedControlSerializer with all its collaborators. These are a control
 * factory backed by the ViewBuilderExtensionLord instance, a new PropertyUpgrader, and a
 * reader/writer factory whose storage builder wraps a storage upgrade process factory. Each create
 * call builds a fresh set of objects.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.addonsupport.view.control.properties.serialization.reader.builder.RootStorageBuilderFactory;
import com.callazo.green.addonsupport.view.control.properties.upgrade.StorageUpgradeProcessFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.customdata.XmlUtility;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.PropertyUpgrader;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.ControlStorageReaderWriterFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.writer.CustomDataWriterFactory;
import com.callazo.viewbuilder.extension.ViewBuilderExtensionLord;

public class ExtensionProvidedControlSerializerFactory
{
    public ExtensionProvidedControlSerializer create()
    {
        final ExtensionProvidedControlFactory extensionProvidedControlFactory = new ExtensionProvidedControlFactory(ViewBuilderExtensionLord.getInstance());
        // This one XmlUtility instance is passed to both the custom data writer factory and the
        // reader/writer factory.
        final XmlUtility xmlUtility = new XmlUtility();
        StorageUpgradeProcessFactory storageUpgradeProcessFactory = new StorageUpgradeProcessFactory();
        RootStorageBuilderFactory storageBuilderFactory = new RootStorageBuilderFactory(storageUpgradeProcessFactory);
        final CustomDataWriterFactory customDataWriterFactory = new CustomDataWriterFactory(xmlUtility);
        final ControlStorageReaderWriterFactory controlStorageReaderWriterFactory = new ControlStorageReaderWriterFactory(xmlUtility, storageBuilderFactory, customDataWriterFactory);
        return new ExtensionProvidedControlSerializer(extensionProvidedControlFactory, new PropertyUpgrader(), controlStorageReaderWriterFactory);
    }
}
