package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.objects.AbstractObject;
import com.callazo.green.comm.objects.primitives.BACnetAny;
import com.callazo.green.comm.objects.primitives.BACnetArray;
import com.callazo.green.comm.objects.primitives.BACnetCharStr;
import com.callazo.green.comm.objects.primitives.BACnetChoice;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.BACnetList;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;

/**
 * A group object that holds two lists of member references. Each member is an object identifier
 * followed by a list of property references.
 */
public class GroupObject extends AbstractObject {

    public GroupObject(int instance) {
        super(instance, BACnetObjectsSupported.GROUP);
        // The instance number is appended with no separator, so instance 5 gives the name
        // "Group5".
        objectName.setValue("Group" + instance);
        description.setValue("Group Object");
        // This runs after the name and description are set, so the constructor's defaults are in
        // place before the group's own properties are registered.
        addAllProperties();
    }

    public void addAllProperties() {
        // Property 53 holds the members. Each list element is built fresh by the supplier, so
        // entries never share one sequence instance.
        addRequiredProperty(53, new BACnetList<>(() ->  // Group: List of Group Members
                new BACnetSequence(
                        new BACnetObjId(0, true), // Index: Object Identifier
                        new BACnetList(1, true, () ->  // Property-Reference: Property Reference
                                new BACnetSequence(
                                        new BACnetEnum(0, true), // Index: Property Identifier Enumeration
                                        new BACnetUnsigned(1, true) // Index: Value containing property identifier if proprietary
                                ))
                )));
        // Property 85 uses the same member layout as 53. Its inner property reference adds a
        // choice element and uses tags 2 to 5 instead of 0 and 1. getPresentValue returns this
        // list, not a scalar.
        addRequiredProperty(85, new BACnetList<>(-1, false, () ->  // Datalink: Present Value
                new BACnetSequence(
                        new BACnetObjId(0, true), // Index: Object Identifier
                        new BACnetList(1, true, () ->  // Property-Reference: Property Reference
                                new BACnetSequence(
                                        new BACnetEnum(2, true), // Index: Property Identifier Enumeration
                                        new BACnetUnsigned(3, true), // Index: Value containing property identifier if proprietary
                                        new BACnetChoice(
                                                new BACnetAny(4, true), // Choice: A Wild Card for rare ContextSpecific usage
                                                new BACnetSequence(5, true, // AnyPrimitive: Unused Choice
                                                        new BACnetEnum(),
                                                        new BACnetEnum()
                                                )
                                        )
                                ))
                )));
    }

    /**
     * Required Property: Object Identifier
     */
    public BACnetObjId getObjectIdentifier() {
        return (BACnetObjId) getEncodableProperty(75);
    }

    /**
     * Required Property: Object Name
     */
    public BACnetCharStr getObjectName() {
        return (BACnetCharStr) getEncodableProperty(77);
    }

    /**
     * Required Property: Description
     */
    public BACnetCharStr getDescription() {
        return (BACnetCharStr) getEncodableProperty(28);
    }

    /**
     * Optional Property: Profile Name
     */
    public BACnetCharStr getProfileName() {
        return (BACnetCharStr) getEncodableProperty(168);
    }

    /**
     * Optional Property: Profile Location
     */
    public BACnetCharStr getProfileLocation() {
        return (BACnetCharStr) getEncodableProperty(485);
    }

    /**
     * Required Property: Property List
     */
    public BACnetArray getPropertyList() {
        return (BACnetArray) getEncodableProperty(371);
    }

    /**
     * Optional Property: Tags
     */
    public BACnetArray getTags() {
        return (BACnetArray) getEncodableProperty(486);
    }

    /**
     * Required Property: List of Group Members
     */
    public BACnetList getListOfGroupMembers() {
        // The identifier 53 must match the one registered in addAllProperties. A different type
        // under that identifier makes this cast throw ClassCastException.
        return (BACnetList) getEncodableProperty(53);
    }

    /**
     * Required Property: Present Value
     */
    public BACnetList getPresentValue() {
        // The cast to BACnetList matches the list registered for 85 in this class, unlike the
        // scalar present values of other object types.
        return (BACnetList) getEncodableProperty(85);
    }

}
