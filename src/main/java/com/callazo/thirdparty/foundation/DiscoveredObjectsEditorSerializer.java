/*
 * Saves and restores a DiscoveredObjectsEditor inside a JDOM element. The lord's devices and
 * objects go through a DiscoveredObjectsLordSerializer, and the hidden lists are stored as
 * unique-id links under hidden-devices and hidden-objects. On reading, the lord must be read
 * first, because the hidden links are resolved through lookups on that same serializer instance.
 * Both directions end by clearing the editor's modified flag.
 */
package com.callazo.thirdparty.foundation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class DiscoveredObjectsEditorSerializer<E extends DiscoveredObjectsEditor> {
    private static final String HIDDEN_OBJECTS = "hidden-objects";
    private static final String HIDDEN_DEVICES = "hidden-devices";

    public interface ErrorInteraction extends DiscoveredObjectsLordSerializer.ErrorInteraction {
    }

    /**
     * One instance is shared by readIn and the link lookups, so the serialized-ID lookups depend
     * on readInDiscoveredObjectsLord having run on this same object.
     */
    protected DiscoveredObjectsLordSerializer lordSerializer = new DiscoveredObjectsLordSerializer();

    /**
     * Clearing the flag after writing marks the editor's current state as saved.
     */
    public void writeOut(E editor, Element parentElement, ErrorInteraction errorInteraction) {
        lordSerializer.writeOutDiscoveredObjectsLord(editor.getDiscoveredObjectsLord(), parentElement, errorInteraction);
        writeOutVisibility(editor, parentElement, errorInteraction);
        editor.clearModifiedInternal();

    }

    /**
     * The order matters: the lord's content, then the hidden links that refer to it, then the
     * devices-added notification. Clearing the modified flag last undoes any flag set by those
     * steps, so a freshly loaded editor reports unmodified.
     */
    public void readIn(E editor, Element parentElement, ErrorInteraction errorInteraction) {
        lordSerializer.readInDiscoveredObjectsLord(editor.getDiscoveredObjectsLord(), parentElement, errorInteraction);

        readInVisibility(editor, parentElement, errorInteraction);

        editor.getDiscoveredObjectsLord().notifyDevicesAdded(editor.getDiscoveredObjectsLord().getAllDevices());
        editor.clearModifiedInternal();
    }

    /**
     * Both container elements are written even when a list is empty, so readInVisibility can find
     * both children on reading. Devices are written before objects.
     */
    private void writeOutVisibility(E editor, Element parentElement, ErrorInteraction errorInteraction) {
        Element hiddenDevices = new Element(HIDDEN_DEVICES);
        parentElement.addContent(hiddenDevices);
        Iterator<DiscoveredDevice> deviceIterator = editor.getHiddenDevices().iterator();
        while (deviceIterator.hasNext()) {
            DiscoveredDevice discoveredDevice = deviceIterator.next();
            writeOutDeviceLink(discoveredDevice, hiddenDevices);
        }


        Element hiddenObjects = new Element(HIDDEN_OBJECTS);
        parentElement.addContent(hiddenObjects);
        Iterator<DiscoveredObject> objectIterator = editor.getHiddenObjects().iterator();
        while (objectIterator.hasNext()) {
            DiscoveredObject discoveredObject = objectIterator.next();
            writeOutObjectLink(discoveredObject, hiddenObjects);
        }
    }

    /**
     * Devices are resolved before objects, and both lists are handed to the editor in one call, so
     * observers get a single batched notification.
     */
    private void readInVisibility(E editor, Element parentElement, ErrorInteraction errorInteraction) {
        Element hiddenDevices = parentElement.getChild(HIDDEN_DEVICES);
        List<DiscoveredDevice> hiddenDeviceList = readInDeviceLinks(hiddenDevices, "Failed to locate hidden discovered device.", errorInteraction);

        Element hiddenObjects = parentElement.getChild(HIDDEN_OBJECTS);
        List<DiscoveredObject> hiddenObjectList = readInObjectLinks(hiddenObjects, "Failed to locate hidden discovered object.", errorInteraction);

        editor.addHiddenObjects(hiddenObjectList, hiddenDeviceList);
    }

    private List<DiscoveredObject> readInObjectLinks(Element parentElement, String errorText, ErrorInteraction errorInteraction) {
        List<DiscoveredObject> objects = new ArrayList<DiscoveredObject>();
        // Each child has the form <object unique-id="42"/>. Links that cannot be resolved are
        // reported one by one and skipped, so the rest still load.
        Iterator iterator = parentElement.getChildren("object").iterator();
        while (iterator.hasNext()) {
            Element objectElement = (Element) iterator.next();
            // A missing attribute yields -1, which is looked up like any other ID and reported if
            // it resolves to nothing.
            long uniqueID = DiscoveredObjectsLordSerializer.getAttributeAsLong(objectElement, "unique-id", -1L);
            // The lookup goes through the lord serializer's serialized IDs, not the editor's
            // findObjectByUniqueID, so an ID is matched against what was just read.
            DiscoveredObject discoveredObject = lordSerializer.findObjectBySerializedUniqueID(uniqueID);
            if (discoveredObject != null)
                objects.add(discoveredObject);
            else
                errorInteraction.reportError("Internal error. " + errorText);
        }

        return objects;
    }

    /**
     * Writes the object's current getUniqueID(), which readInObjectLinks later resolves as a
     * serialized ID.
     */
    private Element writeOutObjectLink(DiscoveredObject discoveredObject, Element parentElement) {
        Element objectElement = new Element("object");
        parentElement.addContent(objectElement);
        objectElement.setAttribute("unique-id", Long.toString(discoveredObject.getUniqueID()));
        return objectElement;
    }

    /**
     * Same layout as the object link, but the element is named device, which is the child name
     * readInDeviceLinks looks for.
     */
    private void writeOutDeviceLink(DiscoveredDevice discoveredDevice, Element parentElement) {
        Element objectElement = new Element("device");
        parentElement.addContent(objectElement);
        objectElement.setAttribute("unique-id", Long.toString(discoveredDevice.getUniqueID()));
    }

    /**
     * Mirrors readInObjectLinks for devices: an unresolved or missing unique-id is reported with
     * errorText and the device is left out of the result.
     */
    private List<DiscoveredDevice> readInDeviceLinks(Element parentElement, String errorText, ErrorInteraction errorInteraction) {
        List<DiscoveredDevice> objects = new ArrayList<DiscoveredDevice>();
        Iterator iterator = parentElement.getChildren("device").iterator();
        while (iterator.hasNext()) {
            Element deviceElement = (Element) iterator.next();
            long uniqueID = DiscoveredObjectsLordSerializer.getAttributeAsLong(deviceElement, "unique-id", -1L);
            DiscoveredDevice discoveredDevice = lordSerializer.findDeviceBySerializedUniqueID(uniqueID);
            if (discoveredDevice != null)
                objects.add(discoveredDevice);
            else
                errorInteraction.reportError("Internal error. " + errorText);
        }

        return objects;
    }
}
