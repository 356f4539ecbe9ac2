/*
 * Keeps the registry of discovered devices and their objects, gives each one a numeric unique ID,
 * and tells registered ObjectObserver instances about additions and removals. Devices are kept in
 * an ordered list plus an ID map; objects are stored on their device and in a separate ID map.
 * Adding a device or object first looks for an existing match and returns it instead of creating a
 * duplicate. The public add methods notify observers for each single item, while performMerge uses
 * the internal adders and sends one objects-added and one devices-added notification for the whole
 * merge.
 */
package com.callazo.thirdparty.foundation;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.logicbuilder.foundation.BACnetObjectType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DiscoveredObjectsLord
{
    private List<DiscoveredDevice> devices;
    /**
     * Lookup maps from unique ID to device or object. Their sizes are the starting points for the
     * ID generators.
     */
    private HashMap<Long, DiscoveredObject> uniqueIdToObjectMap;
    private HashMap<Long, DiscoveredDevice> uniqueIdToDeviceMap;
    private ObserverLord<ObjectObserver> observerLord;

    public DiscoveredObjectsLord()
    {
        devices = new ArrayList<DiscoveredDevice>();
        uniqueIdToObjectMap = new HashMap<>();
        uniqueIdToDeviceMap = new HashMap<>();
        observerLord = new ObserverLord<ObjectObserver>();
    }

    public void addObjectObserver(ObjectObserver observer, boolean inEventQueue)
    {
        observerLord.addObserver(observer, inEventQueue);
    }

    public void removeObjectObserver(ObjectObserver observer)
    {
        observerLord.removeObserver(observer);
    }

    public DiscoveredDevice addDevice(String id, String name, String description,
                                      String vendorName, String vendorId, Calendar discoveryDateTime, String location, String model)
    {
        DiscoveredDevice discoveredDevice = addDeviceInternal(id, name, description, vendorName, vendorId, discoveryDateTime, location,
            model);
        // Observers are notified even when addDeviceInternal returned a device that was already
        // known rather than a new one.
        notifyDevicesAdded(ListUtil.createList(discoveredDevice));
        return discoveredDevice;
    }

    private DiscoveredDevice addDeviceInternal(String id, String name, String description,
                                               String vendorName, String vendorId, Calendar discoveryDateTime, String location, String model)
    {
        // The milliseconds are set to zero on the caller's own Calendar, which changes the
        // caller's value; this argument must not be null.
        discoveryDateTime.set(Calendar.MILLISECOND, 0);
        // A match needs the same id, name, vendor name, vendor ID, location and model. Description
        // and discovery time are ignored, so a device that is found again keeps its old
        // description and time.
        DiscoveredDevice device = findDevice(id, name, vendorName,vendorId,location, model);
        if (device == null)
        {
            // 0 is reserved to be used as a unique id not associated with a device
            long uniqueID = generateUniqueIDForDevice();
            device = new DiscoveredDevice(uniqueID, id, name, description, vendorName, vendorId,
                discoveryDateTime, location, model);
            uniqueIdToDeviceMap.put(uniqueID, device);
            devices.add(device);
        }
        return device;
    }

    void notifyDevicesAdded(final List<DiscoveredDevice> addedDevices)
    {
        observerLord.notifyObservers(new ObserverLord.ObserverNotification<ObjectObserver>()
        {
            @Override
            public void notify(ObjectObserver observer)
            {
                observer.devicesAdded(addedDevices);
            }
        });
    }

    public void removeDevice(DiscoveredDevice device)
    {
        removeDevices(ListUtil.createList(device));
    }

    public void removeDevices(List<DiscoveredDevice> devicesToRemove)
    {
        Iterator<DiscoveredDevice> deviceIterator = devicesToRemove.iterator();
        while (deviceIterator.hasNext())
        {
            DiscoveredDevice deviceToRemove = deviceIterator.next();
            // Each device's objects go through removeObjects first, which removes them from the
            // object map and fires objectsRemoved. Only after that are the devices taken out of
            // the list.
            removeObjects(deviceToRemove.getAllObjects());
        }

        devices.removeAll(devicesToRemove);
    }

    public DiscoveredDevice findDevice(final String id, final String name,
                                       final String vendorName, final String vendorId, final String location, final String model)
    {

        return ListUtil.find(devices, new ListUtil.Criteria<DiscoveredDevice>()
        {
            @Override
            public boolean matches(DiscoveredDevice device)
            {
                // Each comparison calls equals on an argument, so every argument must be non-null
                // or matching throws NullPointerException. Device fields may be null, which simply
                // gives no match.
                return id.equals(device.getId()) &&
                    name.equals(device.getName()) &&
                    vendorName.equals(device.getVendorName()) &&
                    vendorId.equals(device.getVendorId()) &&
                    location.equals(device.getLocation()) &&
                    model.equals(device.getModel());
            }
        });
    }

    public List<DiscoveredDevice> getAllDevices()
    {
        // The returned list is a read-only view, so it shows later additions and removals rather
        // than a snapshot.
        return Collections.unmodifiableList(devices);
    }

    /**
     * Object adds are synchronized on this lord; device adds and removals are not.
     */
    public synchronized DiscoveredObject addObject(DiscoveredDevice device, int instanceNumber, String name, String description,
                                                   BACnetObjectType type, Calendar discoveryDateTime)
    {
        DiscoveredObject discoveredObject = addObjectInternal(device, instanceNumber, name, description, type, discoveryDateTime);
        notifyObjectsAdded(ListUtil.createList(discoveredObject));
        return discoveredObject;
    }

    private synchronized DiscoveredObject addObjectInternal(DiscoveredDevice device, int instanceNumber,
                                                            String name, String description, BACnetObjectType type, Calendar discoveryDateTime)
    {
        // Unlike a device, an object may be added with no discovery time.
        if (discoveryDateTime != null)
            discoveryDateTime.set(Calendar.MILLISECOND, 0);
        // If an object on this device has the same instance number, name and type, that object is
        // returned, with its original ID, description and time.
        DiscoveredObject object = device.findObject(instanceNumber, name, type);
        if (object == null)
        {
            long uniqueID = generateUniqueIDForObject();
            object = new DiscoveredObject(uniqueID, device, instanceNumber, name, description, type, discoveryDateTime);
            addObjectInternal(device, object);
        }
        return object;
    }

    private synchronized void addObjectInternal(DiscoveredDevice device, DiscoveredObject object)
    {
        long uniqueID = object.getUniqueID();
        uniqueIdToObjectMap.put(uniqueID, object);
        device.addObjectInternal(object);
    }

    private void notifyObjectsAdded(final List<DiscoveredObject> addedObjects)
    {
        observerLord.notifyObservers(new ObserverLord.ObserverNotification<ObjectObserver>()
        {
            @Override
            public void notify(ObjectObserver observer)
            {
                observer.objectsAdded(addedObjects);
            }
        });
    }

    private long generateUniqueIDForObject()
    {
        long id = uniqueIdToObjectMap.size() + 1; // start with 1 since 0 in reserved for objects with no unique id
        // The first candidate is the map size plus one, and it steps upward past IDs already in
        // use. With IDs 1, 2 and 4 stored, the size is 3, so it tries 4, finds it taken, and
        // returns 5. If IDs 1 to 3 are stored and 3 is removed, the size is 2, so 3 is tried and
        // returned again: a freed ID can be reused.
        while (findObjectByUniqueID(id) != null)
        {
            id++;
        }
        return id;
    }

    public DiscoveredObject findObjectByUniqueID(long uniqueID)
    {
        return uniqueIdToObjectMap.get(uniqueID);
    }

    private long generateUniqueIDForDevice()
    {
        long id = uniqueIdToDeviceMap.size() + 1; // start with 1 since 0 in reserved for objects with no unique id
        // The same scheme as for objects, applied to the device map.
        while (findDeviceByUniqueID(id) != null)
        {
            id++;
        }
        return id;
    }

    public DiscoveredDevice findDeviceByUniqueID(long uniqueID)
    {
        return uniqueIdToDeviceMap.get(uniqueID);
    }

    void removeObject(DiscoveredObject object)
    {
        removeObjects(ListUtil.createList(object));
    }

    void removeObjects(List<DiscoveredObject> objectsToRemove)
    {
        // The argument is copied, so the loop and the observers work on a fixed snapshot even if
        // the argument list changes while objects are being removed from their devices.
        final List<DiscoveredObject> removedObjects = new ArrayList<DiscoveredObject>(objectsToRemove);
        Iterator<DiscoveredObject> objectIterator = removedObjects.iterator();
        while (objectIterator.hasNext())
        {
            DiscoveredObject discoveredObject = objectIterator.next();
            uniqueIdToObjectMap.remove(discoveredObject.getUniqueID());
            discoveredObject.getDevice().removeObjectInternal(discoveredObject);
        }

        // Observers are notified once for the whole batch, even when it is empty.
        observerLord.notifyObservers(new ObserverLord.ObserverNotification<ObjectObserver>()
        {
            @Override
            public void notify(ObjectObserver observer)
            {
                observer.objectsRemoved(removedObjects);
            }
        });
    }

    public void clear()
    {
        // A copy of the device list is passed, so the list being read is not the one being edited.
        removeDevices(new ArrayList<DiscoveredDevice>(devices));
    }

    public interface ObjectObserver
    {
        void objectsRemoved(List<DiscoveredObject> discoveredObject);

        void devicesRemoved(List<DiscoveredDevice> discoveredDevice);

        void objectsAdded(List<DiscoveredObject> discoveredObject);

        void devicesAdded(List<DiscoveredDevice> discoveredDevice);

    }


    public void performMerge(DiscoveredObjectsLord source)
    {
        // Source devices and objects are recreated here with IDs from this lord. Any that match
        // entries already present are reused, and they still appear in the added lists.
        List<DiscoveredObject> addedObjects = new ArrayList<>();
        List<DiscoveredDevice> addedDevices = new ArrayList<>();

        for (Iterator<DiscoveredDevice> iterator = source.getAllDevices().iterator(); iterator.hasNext(); )
        {
            DiscoveredDevice sourceDevice = iterator.next();
            mergeDevice(sourceDevice, addedDevices, addedObjects);
        }
        // Objects are announced before devices, each group in a single notification, even when the
        // lists are empty.
        notifyObjectsAdded(addedObjects);
        notifyDevicesAdded(addedDevices);
    }

    private void mergeDevice(DiscoveredDevice sourceDevice, List<DiscoveredDevice> addedDevices, List<DiscoveredObject> addedObjects)
    {
        DiscoveredDevice destinationDevice = addDeviceInternal(
            sourceDevice.getId(), sourceDevice.getName(), sourceDevice.getDescription(),
            sourceDevice.getVendorName(), sourceDevice.getVendorId(),
            sourceDevice.getDiscoveryDateTime(), sourceDevice.getLocation(), sourceDevice.getModel());
        addedDevices.add(destinationDevice);

        for (Iterator<DiscoveredObject> objectIterator = sourceDevice.getAllObjects().iterator(); objectIterator.hasNext(); )
        {
            DiscoveredObject sourceObject = objectIterator.next();
            // Objects are attached to the destination device found or created in this lord, not to
            // the source device.
            DiscoveredObject discoveredObject = addObjectInternal(destinationDevice, sourceObject.getInstanceNumber(),
                sourceObject.getName(), sourceObject.getDescription(), sourceObject.getObjectType(),
                sourceObject.getDiscoveryDateTime());
            addedObjects.add(discoveredObject);
        }
    }
}
