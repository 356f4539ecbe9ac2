package com.callazo.green.addonsupport.bacnet.impl.object;

import com.callazo.green.addonsupport.bacnet.api.device.DeviceObjectProperties;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetObjectProperties;
import com.callazo.green.addonsupport.bacnet.api.object.DuplicateObjectException;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.object.BACnetObjectTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class for keeping a list of a Device's BACnetObjects. This class is threadsafe.
 *
 */
public class BACnetObjectList {
    /**
     * Guards all three maps; held across a beginChange/endChange pair so renames and
     * re-identifications stay atomic with add and remove.
     */
    private final ReentrantLock lock = new ReentrantLock();

    private final DeviceObjectProperties device;

    /**
     * Both lookup maps hold the same objects and must always change together; objectTypeCountMap
     * counts entries per object type number.
     */
    private final Map<String, BACnetObjectProperties>       objectListByName   = new HashMap<>();
    private final Map<Short, Integer>                       objectTypeCountMap = new HashMap<>();
    private final Map<BACnetObjectIdentifier, BACnetObjectProperties> objectListById     = new HashMap<>();

    /**
     * One shared listener lets every added object move its own map keys when its name or
     * identifier changes.
     */
    private final ObjIdOrNameChangeListenerImpl objIdOrNameChangeListener = new ObjIdOrNameChangeListenerImpl();

    /**
     * Create an empty BACnetObjectList without a DeviceObjectProperties.
     */
    public BACnetObjectList() {
        // With no device, the list starts empty and getDevice returns null.
        this.device = null;
    }

    /**
     * Create a BACnetObjectList for the given DeviceObjectProperties. The properties for the Device are
     * added to the list. The device objects listeners for changes to object identifiers and names are
     * added here (once).
     *
     * @param device The DeviceObjectProperties for this BACnetObjectList
     */
    public BACnetObjectList(DeviceObjectProperties device) {
        this.device = device;
        // The device is inserted without the duplicate check or the lock, since no other object
        // can be present yet.
        objectListByName.put(device.getObjectName().getValue(), device);
        objectListById.put(device.getObjectIdentifier(), device);
        ((BACnetObjectPropertiesImpl) device).addObjIdOrNameChangeListener(objIdOrNameChangeListener);

        // Counts the device itself so getObjectTypes includes the device type from the start.
        addObjectTypeCountMap(BACnetObjectTypes.device.getNumber());
    }

    /**
     * Get the DeviceObjectProperties for this BACnetObjectList.
     *
     * @return The DeviceObjectProperties for this BACnetObjectList
     */
    public DeviceObjectProperties getDevice() {
        return device;
    }

    /**
     * Add the given BACnetObject.Properties to the BACnetObjectList.
     *
     * @param object The BACnetObject.Properties to add
     * @throws DuplicateObjectException If the new BACnetObjectProperties's object identifier or object name is duplicated
     *                                  by an existing object
     */
    public void add(BACnetObjectProperties object) throws DuplicateObjectException {
        // Name and identifier are read before the lock, so they reflect the object as it was at
        // that moment.
        final String             name = object.getObjectName().getValue();
        final BACnetObjectIdentifier id   = object.getObjectIdentifier();

        ((BACnetObjectPropertiesImpl) object).addObjIdOrNameChangeListener(objIdOrNameChangeListener);

        // The listener is attached before the duplicate check, so a rejected object keeps the
        // listener registered.
        try {
            lock.lock();

            // don't allow duplicate name or object identifier
            if (objectListByName.containsKey(name) || objectListById.containsKey(id)) {
                throw new DuplicateObjectException("BACnetObject " + name + " (" + id + ") could not be added to the server.");
            }

            objectListByName.put(name, object);
            objectListById.put(id, object);

            // Counting by identifier type keeps objectTypeCountMap in step with objectListById.
            addObjectTypeCountMap(id.getTypeNumber());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Add the given object type to the objectTypeCountMap.
     *
     * @param type The number of the object type to add
     * @return The new number of object of the give type
     */
    private int addObjectTypeCountMap(short type) {
        int count = 0;
        if (objectTypeCountMap.containsKey(type)) {
            count = objectTypeCountMap.get(type);
        }
        objectTypeCountMap.put(type, ++count);

        return count;
    }

    /**
     * Remove the given object type from the objectTypeCountMap.
     *
     * @param type The number of the object type to remove
     * @return The new number of object of the give type
     */
    private int removeObjectTypeCountMap(short type) {
        int count = 0;
        if (objectTypeCountMap.containsKey(type)) {
            count = objectTypeCountMap.get(type);
        }
        if (count > 1) {
            objectTypeCountMap.put(type, --count);
        } else {
            objectTypeCountMap.remove(type);
        }

        return count;
    }

    /**
     * Remove the given BACnetObject.Properties from the BACnetObjectList, if it exists.
     *
     * @param object The BACnetObject.Properties to remove
     * @return True if the BACnetObject.Properties existed in the list and was removed
     */
    public boolean remove(BACnetObjectProperties object) {
        boolean result = false;
        final String             name = object.getObjectName().getValue();
        final BACnetObjectIdentifier id   = object.getObjectIdentifier();

        ((BACnetObjectPropertiesImpl) object).removeObjIdOrNameChangeListener(objIdOrNameChangeListener);

        try {
            lock.lock();

            // Removal is by key, not by identity, so any entry under this name or identifier is
            // removed even if it belongs to a different object.
            BACnetObjectProperties removedByName = objectListByName.remove(name);
            BACnetObjectProperties removedById   = objectListById.remove(id);

            // The type count drops once when either map had an entry, so the count stays
            // consistent even if only one key matched.
            result = ((removedByName != null) || (removedById != null));
            if (result) {
                removeObjectTypeCountMap(id.getTypeNumber());
            }
        } finally {
            lock.unlock();
        }

        return result;
    }

    /**
     * Return a List of this BACnetObjectList's BACnetObjects. The List contains a specific snapshot of
     * the objects in the list at the time of the call and will not change if the list changes subsequently.
     *
     * @return A List of this BACnetObjectList's BACnetObjects
     */
    public List<BACnetObjectProperties> getBACnetObjects() {
        try {
            lock.lock();

            // Values of objectListById in hash map order, so the list has no defined ordering.
            return new ArrayList<>(objectListById.values());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Return this BACnetObjectList's BACnetObjectProperties for an object with the given name, if one exists.
     *
     * @param name The name of the BACnetObjectProperties to find
     * @return An Optional containing this BACnetObjectList's BACnetObjectProperties for an object with the
     * given name, if one exists
     */
    public Optional<BACnetObjectProperties> getObjectByName(String name) {
        try {
            lock.lock();

            return Optional.ofNullable(objectListByName.get(name));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Return this BACnetObjectList's BACnetObjectProperties for an object with the given identifier, if one exists.
     *
     * @param identifier The BACnetObjectIdentifier of the BACnetObjectProperties to find
     * @return An Optional containing this BACnetObjectList's BACnetObjectProperties for an object with the
     * given identifier, if one exists
     */
    public Optional<BACnetObjectProperties> getObjectById(BACnetObjectIdentifier identifier) {
        try {
            lock.lock();

            return Optional.ofNullable(objectListById.get(identifier));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Return a List of this BACnetObjectList's BACnetObject types. The List contains a snapshot of
     * the objects in the list at the time of the call and will not change if the list changes subsequently.
     *
     * @return A List of this BACnetObjectList's BACnetObject types
     */
    public List<Short> getObjectTypes() {
        try {
            lock.lock();

            // Only types with a count of at least one are keys, so each type appears once in no
            // defined order.
            return new ArrayList<>(objectTypeCountMap.keySet());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Methods other than beginChange and endChange assume the caller already holds the lock
     * through beginChange. Every beginChange must be matched by endChange on the same thread, or
     * the lock stays held.
     */
    private class ObjIdOrNameChangeListenerImpl implements ObjIdOrNameChangeListener {
        @Override
        public void beginChange() {
            lock.lock();
        }

        @Override
        public boolean checkChangeId(BACnetObjectIdentifier toId) {
            // Any existing entry blocks the change, including the object's own current identifier.
            return !objectListById.containsKey(toId);
        }

        @Override
        public void performChangeId(BACnetObjectIdentifier fromId, BACnetObjectProperties object) {
            // The object must already report its new identifier here, since the new key is read
            // from it.
            objectListById.remove(fromId);
            objectListById.put(object.getObjectIdentifier(), object);
        }

        @Override
        public boolean checkChangeName(BACnetString toName) {
            return !objectListByName.containsKey(toName.getValue());
        }

        @Override
        public void performChangeName(BACnetString fromName, BACnetObjectProperties object) {
            // The object must already report its new name here, since the new key is read from it.
            objectListByName.remove(fromName.getValue());
            objectListByName.put(object.getObjectName().getValue(), object);
        }

        @Override
        public void endChange() {
            lock.unlock();
        }
    }
}
