/*
 * Writes and reads controls that extensions provide, as an "extension" element. The element holds
 * the extension name, definition ID, id, size, lock flag, traits, version attributes and the
 * properties produced by a storage writer. serializeOut and serializeIn both cast the control to
 * ExtensionProvidedControlAdapter, so they need a control like the one createControl builds from
 * the element's name, ID and version attributes. Reading fills that control in a fixed order:
 * upgrade check, id, lock, size, properties, traits, completion, then preview. Its three
 * collaborators come from the constructor, and ExtensionProvidedControlSerializerFactory wires
 * them.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlAdapter;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.ControlDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.PropertyUpgrader;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.ControlStorageReaderWriterFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.SerializedControlInfo;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.reader.ControlStorageReader;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.writer.ControlStorageWriter;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.TraitDirectorsDirector;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.view.ResourceDependentView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.Rectangle;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class ExtensionProvidedControlSerializer implements ControlSerializer
{
    /**
     * These attribute names are shared by writing and reading, and EXTENSION is the element name
     * itself. Changing any value stops stored elements that use the old name from reading back.
     */
    public static final String EXTENSION_NAME = "extension-name";
    public static final String CONTROL_ID = "control-id";
    public static final String EXTENSION = "extension";
    public static final String CONTROL_VERSION = "control-version";
    public static final String FILE_VERSION = "file-version";

    @NotNull
    private ExtensionProvidedControlFactory extensionProvidedControlFactory;
    @NotNull
    private PropertyUpgrader propertyUpgrader;
    @NotNull
    private ControlStorageReaderWriterFactory controlStorageReaderWriterFactory;

    public ExtensionProvidedControlSerializer(@NotNull ExtensionProvidedControlFactory extensionProvidedControlFactory, @NotNull PropertyUpgrader propertyUpgrader, @NotNull ControlStorageReaderWriterFactory controlStorageReaderWriterFactory)
    {
        this.extensionProvidedControlFactory = extensionProvidedControlFactory;
        this.propertyUpgrader = propertyUpgrader;
        this.controlStorageReaderWriterFactory = controlStorageReaderWriterFactory;
    }

    @Override
    public Element serializeOut(Element parent, Control control, View view, OutSerializer serializer)
    {
        // A control of any other type fails here with a ClassCastException before anything is
        // written.
        final ExtensionProvidedControlAdapter extensionProvidedControl = (ExtensionProvidedControlAdapter) control;
        // Called before any value is read from the control for the element.
        extensionProvidedControl.aboutToSerializeOut();
        Element controlElement = new Element(EXTENSION, CJVSerializer.XMLNS);
        final ControlDefinition controlDefinition = extensionProvidedControl.getControlDefinition();
        // Built-in definitions get a leading underscore here. createControl later passes the
        // stored value, underscore included, straight to SerializedControlInfo.
        CJVSerializer.setAttributeValue(controlElement, EXTENSION_NAME, getExtensionSerializationName(controlDefinition));
        CJVSerializer.setAttributeValue(controlElement, CONTROL_ID, controlDefinition.getDefinitionID());
        CJVSerializer.setAttributeValue(controlElement, "id", extensionProvidedControl.getId());
        CJVSerializer.setAttributeValue(controlElement, "width", extensionProvidedControl.getBounds().width);
        CJVSerializer.setAttributeValue(controlElement, "height", extensionProvidedControl.getBounds().height);
        CJVSerializer.setAttributeValue(controlElement, "is-locked", control.isLocked());
        TraitDirectorsDirector.serializeOutTraits(controlElement, extensionProvidedControl.getAssignedTraits());

        writeProperties(view, extensionProvidedControl, controlElement);
        // The versions reported to the OutSerializer come from the control. The control-version
        // and file-version attributes below come from its definition.
        serializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
        serializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());
        controlElement.setAttribute(CONTROL_VERSION, controlDefinition.getCurrentControlVersion());
        // Stored as a decimal string. readProperties and createControl both read it back as an
        // int, using -1 when the attribute is absent.
        controlElement.setAttribute(FILE_VERSION, Integer.toString(controlDefinition.getCurrentFileVersion()));
        return controlElement;
    }

    /**
     * Add-on definitions keep their extension name as is. For other definitions an underscore is
     * prepended, so a built-in extension named "gauge" is written as "_gauge".
     */
    public String getExtensionSerializationName(ControlDefinition controlDefinition)
    {
        if (controlDefinition.isAddOnVsBuiltIn())
        {
            return controlDefinition.getExtensionName();
        }
        else
        {
            return "_" + controlDefinition.getExtensionName();
        }
    }

    private void writeProperties(View view, ExtensionProvidedControlAdapter extensionProvidedControl, Element controlElement)
    {
        // A new writer is created per call for this control and view, and that writer decides how
        // properties are laid out in the element.
        final ControlStorageWriter storageWriter = controlStorageReaderWriterFactory.createWriter(extensionProvidedControl, view);
        storageWriter.writeOut(extensionProvidedControl, controlElement);
    }

    @Override
    public Control serializeIn(Element controlElement, View view, InSerializer serializer, Control control, Rectangle parentRegion, LanguageInfo lookup)
    {
        ExtensionProvidedControlAdapter extensionProvidedControl = (ExtensionProvidedControlAdapter) control;

        // The upgrade check sees the raw element before any attribute is copied into the control.
        propertyUpgrader.checkForUpgrade(controlElement, extensionProvidedControl);

        extensionProvidedControl.setId(CJVSerializer.getAttributeValue(controlElement, "id"));
        control.setLocked(CJVSerializer.getAttributeValue(controlElement, "is-locked", false));
        // A missing width or height reads as 0, so an element without them yields a zero-size
        // control.
        int width = CJVSerializer.getAttributeValue(controlElement, "width", 0);
        int height = CJVSerializer.getAttributeValue(controlElement, "height", 0);
        extensionProvidedControl.setSize(new Dimension(width, height));
        // Properties are read after the size is set. Whether the reader upgraded them is passed on
        // to serializationInComplete.
        final boolean wasUpgradePerformed = readProperties(controlElement, view, extensionProvidedControl);
        Trait[] traits =  TraitDirectorsDirector.serializeInTraits(controlElement, view);
        extensionProvidedControl.setAssignedTraits(traits);
        extensionProvidedControl.serializationInComplete(wasUpgradePerformed);
        // The preview is rendered last, once the size, properties and traits are all in place.
        extensionProvidedControl.renderPreview(view);

        return extensionProvidedControl;
    }

    private boolean readProperties(Element controlElement, View view, ExtensionProvidedControlAdapter extensionProvidedControl)
    {
        // -1 stands for a missing file-version attribute and is passed to the reader as is.
        final int currentFileVersion = JDomUtility.getAttributeAsInt(controlElement, FILE_VERSION, -1);
        final ControlStorageReader readerInitiator = controlStorageReaderWriterFactory.createReader(extensionProvidedControl);
        // The view must be a ResourceDependentView; any other View fails here with a
        // ClassCastException.
        final boolean wasUpgradePerformed = readerInitiator.readIn(extensionProvidedControl, controlElement, ((ResourceDependentView) view).getResourceDirector(), currentFileVersion);
        if (wasUpgradePerformed)
        {
            // When the reader upgraded the stored properties, the view is flagged as modified and
            // so records unsaved changes.
            view.setModified(true);
        }
        return wasUpgradePerformed;
    }

    public ExtensionProvidedControlAdapter createControl(Element controlElement, View view)
    {
        final String extensionName = controlElement.getAttributeValue(EXTENSION_NAME);
        final String controlID = controlElement.getAttributeValue(CONTROL_ID);
        String currentVersion = controlElement.getAttributeValue(CONTROL_VERSION);
        // A missing control-version becomes an empty string. A missing extension-name or
        // control-id stays null, because JDOM's getAttributeValue returns null for an absent
        // attribute.
        if (currentVersion == null)
        {
            currentVersion = "";
        }
        final int currentFileVersion = JDomUtility.getAttributeAsInt(controlElement, FILE_VERSION, -1);
        SerializedControlInfo controlInfo = new SerializedControlInfo(extensionName, controlID, currentVersion, currentFileVersion);
        return extensionProvidedControlFactory.createControl(controlInfo, view.viewType());
    }
}
