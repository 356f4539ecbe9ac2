/*
 * Defines a BACnet elevator group object. The constructor passes the instance number and the
 * ELEVATOR_GROUP type to AbstractObject, fills in a default name and description, then registers
 * six required properties through addAllProperties. Each typed getter fetches a registered
 * encodable by its numeric property id and casts it, so callers read and change values through the
 * returned objects.
 */
package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.objects.AbstractObject;
import com.callazo.green.comm.objects.primitives.BACnetArray;
import com.callazo.green.comm.objects.primitives.BACnetCharStr;
import com.callazo.green.comm.objects.primitives.BACnetChoice;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.BACnetList;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDeviceObjectPropertyReference;

public class ElevatorGroupObject extends AbstractObject
{
    public ElevatorGroupObject(int instance)
    {
        super(instance, BACnetObjectsSupported.ELEVATOR_GROUP);
        // The name is "Elevator Group" followed directly by the instance with no space, so
        // instance 7 gives "Elevator Group7".
        objectName.setValue("Elevator Group" +instance);
        description.setValue("Elevator Group Object");
        // Registration runs after super, name and description, so the getters for the six ids
        // below find their encodables only once the constructor has finished.
        addAllProperties();
    }

    public void addAllProperties()
    {
        // property ids: machine room id, group id, group members, group mode, landing calls, landing call control
        addRequiredProperty(474, new BACnetObjId());
        addRequiredProperty(465, new BACnetUnsigned());
        // The element factory is a constructor reference, so each new array element is a fresh
        // BACnetDeviceObjectPropertyReference.
        addRequiredProperty(345, new BACnetArray<BACnetDeviceObjectPropertyReference>(1, BACnetDeviceObjectPropertyReference::new));
        addRequiredProperty(467, new BACnetEnum());
        // The supplier builds a new sequence per list entry: an unsigned tagged 0, a choice
        // between an enum tagged 1 and an unsigned tagged 2, and a character string tagged 3; each
        // call creates its own encodables, so entries never share state.
        addRequiredProperty(470,
                new BACnetList<>(() -> new BACnetSequence(new Encodable[] {new BACnetUnsigned(0,false), new BACnetChoice(-1,false, new Encodable[] {new BACnetEnum(1, true), new BACnetUnsigned(2,true)}), new BACnetCharStr(3,false)})));
        // This single sequence uses the same structure and context tags as a landing call entry.
        addRequiredProperty(471, new BACnetSequence(new Encodable[] {new BACnetUnsigned(0, false), new BACnetChoice(-1,false, new Encodable[] {new BACnetEnum(1, true) , new BACnetUnsigned(2,true)}), new BACnetCharStr(3,false)}));
    }

    /**
     * These seven getters read ids that addAllProperties does not register here; each cast assumes
     * the stored encodable has that type, or ClassCastException is raised.
     */
    public BACnetObjId getObjectIdentifier() { return (BACnetObjId) getEncodableProperty(75); }
    public BACnetCharStr getObjectName() { return (BACnetCharStr) getEncodableProperty(77); }
    public BACnetCharStr getDescription() { return (BACnetCharStr) getEncodableProperty(28); }
    public BACnetCharStr getProfileName() { return (BACnetCharStr) getEncodableProperty(168); }
    public BACnetCharStr getProfileLocation() { return (BACnetCharStr) getEncodableProperty(485); }
    public BACnetArray getPropertyList() { return (BACnetArray) getEncodableProperty(371); }
    public BACnetArray getTags() { return (BACnetArray) getEncodableProperty(486); }

    public BACnetObjId getMachineRoomId() { return (BACnetObjId) getEncodableProperty(474); }
    public BACnetUnsigned getGroupId() { return (BACnetUnsigned) getEncodableProperty(465); }
    public BACnetArray getGroupMembers() { return (BACnetArray) getEncodableProperty(345); }
    public BACnetEnum getGroupMode() { return (BACnetEnum) getEncodableProperty(467); }
    public BACnetList getLandingCalls() { return (BACnetList) getEncodableProperty(470); }
    public BACnetSequence getLandingCallControl() { return (BACnetSequence) getEncodableProperty(471); }
}
