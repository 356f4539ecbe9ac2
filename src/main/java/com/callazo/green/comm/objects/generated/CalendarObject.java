/*
 * Models a calendar object as a set of typed property slots keyed by numeric property identifier.
 * The constructor passes the instance number and the calendar type to AbstractObject, renames the
 * inherited name and description, then registers the two calendar-specific slots. Each getter
 * fetches a slot by identifier and casts it to the type registered there.
 */
package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.objects.AbstractObject;
import com.callazo.green.comm.objects.primitives.BACnetArray;
import com.callazo.green.comm.objects.primitives.BACnetBoolean;
import com.callazo.green.comm.objects.primitives.BACnetCharStr;
import com.callazo.green.comm.objects.primitives.BACnetChoice;
import com.callazo.green.comm.objects.primitives.BACnetList;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetOctStr;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDate;

public class CalendarObject extends AbstractObject {

    public CalendarObject(int instanceNumber) {
        // The name is the type label plus the instance number with no separator, so instance 4
        // gives Calendar4.
        super(instanceNumber, BACnetObjectsSupported.CALENDAR);

        //Set object specific name and description
        objectName.setValue("Calendar" + instanceNumber);
        description.setValue("Calendar Object");

        //Add all properties for this object
        addAllProperties();
    }


    /**
     * Registers the slots that getPresentValue (85) and getDateList (23) read back, so changing a
     * slot's type here also means changing the cast in its getter.
     */
    public void addAllProperties() {
        //Required properties
        addRequiredProperty(85, new BACnetBoolean());
        // Date list entries are made by the supplier, one new object per call, and each entry is a
        // choice of a single date at tag 0, a two-date sequence at tag 1 or an octet string at tag
        // 2.
        addRequiredProperty(23, new BACnetList<>(() -> new BACnetChoice(new Encodable[]{
                new BACnetDate(0, true),
                new BACnetSequence(1, true, new Encodable[]{
                        new BACnetDate(),
                        new BACnetDate()}),
                new BACnetOctStr(2, true)})));
    }

    public BACnetObjId getObjectIdentifier() {
        // Identifier 75, like 77, 28, 168, 485, 371 and 486 below, is not registered in
        // addAllProperties, so the getter returns whatever the superclass stored under it, and a
        // value of another type makes the cast throw ClassCastException.
        return (BACnetObjId) getEncodableProperty(75);
    }


    public BACnetCharStr getObjectName() {
        return (BACnetCharStr) getEncodableProperty(77);
    }


    public BACnetCharStr getDescription() {
        return (BACnetCharStr) getEncodableProperty(28);
    }


    public BACnetCharStr getProfileName() {
        return (BACnetCharStr) getEncodableProperty(168);
    }


    public BACnetCharStr getProfileLocation() {
        return (BACnetCharStr) getEncodableProperty(485);
    }


    public BACnetArray getPropertyList() {
        return (BACnetArray) getEncodableProperty(371);
    }


    public BACnetArray getTags() {
        return (BACnetArray) getEncodableProperty(486);
    }


    public BACnetBoolean getPresentValue() {
        return (BACnetBoolean) getEncodableProperty(85);
    }


    public BACnetList getDateList() {
        // Returns the raw list type, whose entries are the choice objects built by the supplier
        // registered under 23.
        return (BACnetList) getEncodableProperty(23);
    }


}
