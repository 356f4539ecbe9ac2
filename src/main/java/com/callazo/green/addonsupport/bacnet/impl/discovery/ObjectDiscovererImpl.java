package com.callazo.green.addonsupport.bacnet.impl.discovery;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.ReadResultHandler;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.impl.result.BaseResult;
import com.callazo.green.addonsupport.bacnet.object.ObjectType;
import com.callazo.green.addonsupport.bacnet.property.ArrayPropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Lists the identifiers in a device's object list, optionally keeping only objects of chosen
 * types. Results arrive asynchronously through a ReadResult.
 */
public class ObjectDiscovererImpl
{
    /**
     * An empty type array means "no filter": filter() returns the list unchanged when given zero
     * types.
     */
    private static final ObjectType[] ALL_OBJECT_TYPES = new ObjectType[0];

    private final DiscoveryContext context;

    public ObjectDiscovererImpl(Context context)
    {
        this(new DiscoveryContext(context));
    }

    ObjectDiscovererImpl(DiscoveryContext context)
    {
        this.context = context;
    }

    public ReadResult<List<BACnetObjectIdentifier>> search(BACnetDevice devAddr)
    {
        return search(devAddr, ALL_OBJECT_TYPES);
    }

    /**
     * With no types given, every identifier is returned. Duplicate types are harmless because
     * their numbers go into a set.
     */
    public ReadResult<List<BACnetObjectIdentifier>> search(final BACnetDevice devAddr, final ObjectType... forTypes)
    {
        // Define the "Object List" property, an array of the identifiers of all objects
        // hosted by the device.
        ArrayPropertyDefinition<BACnetObjectIdentifier> objListDef =
                BACnetPropertyTypes.createArrayDefinition(
                        BACnetPropertyTypes.objectIdentifier,
                        BACnetPropertyIdentifiers.objectList);


        // Read the object list from the device object of the given device. The read is
        // asynchronous: the returned ReadResult gets a handler below instead of blocking on it.
        ReadResult<BACnetArray<BACnetObjectIdentifier>> objList = devAddr.readProperty(
                devAddr.getDeviceIdentifier(),
                objListDef);

        // A ReadResult that is completed from the outcome of another ReadResult.
        final BaseResult<List<BACnetObjectIdentifier>> finalResult = new BaseResult<List<BACnetObjectIdentifier>>() {};

        // When the object list has been read, a modifiable copy of it is filtered down
        // to the wanted types and "finalResult" is filled with that list.
        objList.whenDone(new ReadResultHandler<BACnetArray<BACnetObjectIdentifier>>() {
            @Override
            public void handleDone(ReadResult<BACnetArray<BACnetObjectIdentifier>> result) {
                try {
                    // copy into a modifiable list so unwanted objects can be removed from it
                    List<BACnetObjectIdentifier> filteredList = filter(new ArrayList<>(result.get()),
                            forTypes);
                    // Runs on whatever thread completes the object-list read, so the caller sees
                    // finalResult complete later, not before this method returns.
                    finalResult.set(filteredList);
                } catch (Throwable t) {
                    // pass the failure back to the caller through finalResult
                    finalResult.setException(t);
                }
            }
        });

        // Returned before the read finishes; callers must wait on it or attach a handler rather
        // than expect a value now.
        return finalResult;
    }

    /**
     * Changes the given list in place and returns that same list, so callers must pass a
     * modifiable copy.
     */
    private static List<BACnetObjectIdentifier> filter(List<BACnetObjectIdentifier> list, ObjectType...forTypes)
    {
        if (forTypes.length==0)
        {
            return list;  // no filtering desired
        }

        // Objects are matched by type number alone, so two ObjectType values with the same number
        // keep the same objects.
        Set<Short> typesToKeep = new TreeSet<>();
        for (ObjectType type : forTypes)
        {
            typesToKeep.add(type.getNumber());
        }

        Iterator<BACnetObjectIdentifier> iterator = list.iterator();
        while (iterator.hasNext())
        {
            BACnetObjectIdentifier objId = iterator.next();
            if (!typesToKeep.contains(objId.getTypeNumber()))
            {
                // Removing through the iterator avoids ConcurrentModificationException while
                // looping.
                iterator.remove();
            }
        }

        return list;
    }
}
