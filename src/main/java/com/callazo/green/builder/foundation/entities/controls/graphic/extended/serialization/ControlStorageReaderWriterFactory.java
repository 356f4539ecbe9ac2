/*
 * Chooses serialization readers and writers for extension-provided controls. A control that is an
 * UnknownExtensionProvidedControl, or a subclass of it, gets the unknown reader or writer built on
 * the XML utility; every other control gets the standard pipeline. The standard writer is
 * assembled anew on each call from a properties writer, a custom data writer tied to the view's
 * resource director, and a visitor factory, all sharing one XmlUtility. The three collaborators
 * are supplied once at construction and reused by every reader and writer this factory creates.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization;

import com.callazo.green.addonsupport.view.control.properties.serialization.reader.builder.RootStorageBuilderFactory;
import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlAdapter;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.UnknownExtensionProvidedControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.customdata.XmlUtility;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.reader.ControlStorageComponentReaderFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.reader.ControlStorageReader;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.reader.KnownControlStorageReader;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.reader.UnknownControlStorageReader;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.writer.ControlPropertiesWriter;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.writer.ControlStorageComponentWriter;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.writer.ControlStorageWriter;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.writer.CustomDataWriter;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.writer.CustomDataWriterFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.writer.PropertyWriterVisitorFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.writer.StandardControlStorageWriter;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.writer.UnknownControlStorageWriter;
import com.callazo.green.builder.foundation.view.ResourceDependentView;
import com.callazo.green.builder.foundation.view.View;

public class ControlStorageReaderWriterFactory {
    private XmlUtility xmlUtility;
    private RootStorageBuilderFactory storageBuilderFactory;
    private CustomDataWriterFactory customDataWriterFactory;

    public ControlStorageReaderWriterFactory(XmlUtility xmlUtility, RootStorageBuilderFactory storageBuilderFactory, CustomDataWriterFactory customDataWriterFactory) {
        this.xmlUtility = xmlUtility;
        this.storageBuilderFactory = storageBuilderFactory;
        this.customDataWriterFactory = customDataWriterFactory;
    }

    /**
     * instanceof is false for null, so a null control is treated as known and gets the standard
     * reader or writer.
     */
    private boolean isUnknown(ExtensionProvidedControlAdapter control) {
        return (control instanceof UnknownExtensionProvidedControl);
    }

    public ControlStorageReader createReader(ExtensionProvidedControlAdapter control) {
        if (isUnknown(control)) {
            return createUnknownReader();
        }
        return createStandardReader();
    }

    /**
     * A new component reader factory is made for each reader, while the storage builder factory
     * from the constructor is shared by all of them.
     */
    private ControlStorageReader createStandardReader() {
        ControlStorageComponentReaderFactory controlStorageComponentReaderFactory = new ControlStorageComponentReaderFactory();
        return new KnownControlStorageReader(controlStorageComponentReaderFactory, storageBuilderFactory);
    }

    private ControlStorageReader createUnknownReader() {
        return new UnknownControlStorageReader(xmlUtility);
    }

    /**
     * The view is used only on the known-control path; the unknown writer is built without it.
     */
    public ControlStorageWriter createWriter(ExtensionProvidedControlAdapter control, View view) {
        if (isUnknown(control))
            return createUnknownWriter();

        return createStandardWriter(view);
    }

    /**
     * Assembly follows the constructor dependencies: the properties writer and custom data writer
     * feed the visitor factory, which feeds the component writer that the standard writer wraps.
     */
    private ControlStorageWriter createStandardWriter(View view) {
        ControlPropertiesWriter controlPropertiesWriter = new ControlPropertiesWriter(xmlUtility);
        ResourceDirector resourceDirector = getResourceDirector(view);
        CustomDataWriter customDataWriter = customDataWriterFactory.create(resourceDirector);
        PropertyWriterVisitorFactory propertyWriterVisitorFactory = new PropertyWriterVisitorFactory(controlPropertiesWriter, customDataWriter, xmlUtility);
        ControlStorageComponentWriter controlStorageComponentWriter = new ControlStorageComponentWriter(xmlUtility, propertyWriterVisitorFactory);
        StandardControlStorageWriter standardControlStorageWriter = new StandardControlStorageWriter(controlStorageComponentWriter);
        return standardControlStorageWriter;
    }

    /**
     * Returns null for any view that is not a ResourceDependentView, including a null view. That
     * null is then passed to the custom data writer factory.
     */
    private ResourceDirector getResourceDirector(View view) {
        ResourceDirector resourceDirector = null;
        if (view instanceof ResourceDependentView)
            resourceDirector = ((ResourceDependentView) view).getResourceDirector();
        return resourceDirector;
    }

    private ControlStorageWriter createUnknownWriter() {
        return new UnknownControlStorageWriter(xmlUtility);
    }
}
