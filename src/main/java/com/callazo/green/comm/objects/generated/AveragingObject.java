/*
 * Models an averaging object as a table of typed property values kept by integer key in the base
 * class. The constructor names the instance and then registers eleven typed values through
 * addAllProperties. The getters read the same keys back, each cast to the type registered for it.
 * The order matters: super(...) must have built objectName and description before they are set,
 * and the table is filled last. Every getter relies on its cast matching the registered class, and
 * a mismatch fails with ClassCastException only when that getter is called.
 */
package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.objects.AbstractObject;
import com.callazo.green.comm.objects.primitives.BACnetArray;
import com.callazo.green.comm.objects.primitives.BACnetCharStr;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetReal;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetDeviceObjectPropertyReference;

public class AveragingObject extends AbstractObject{
    public AveragingObject(int instance) {
        super(instance, BACnetObjectsSupported.AVERAGING);
        
        // The instance is appended with no separator, so instance 7 gives "Averaging7". objectName
        // is inherited and must already be non-null when the super constructor returns.
        objectName.setValue("Averaging"+instance);
        description.setValue("Averaging Object");
        
        // This runs last, after the naming, so the overridden addAllProperties runs once for each
        // new object.
        addAllProperties();
    }
    
   
    
    @Override
    public void addAllProperties() {
        // All eleven registrations are required, and each gets a fresh encodable. The keys match
        // the getters below: for example, 136 is read by getMinimumValue as a BACnetReal, and 78
        // holds the single device-object-property reference.
        addRequiredProperty(136,new BACnetReal());
        addRequiredProperty(150,new BACnetDateTime());
        addRequiredProperty(125,new BACnetReal());
        addRequiredProperty(151,new BACnetReal());
        addRequiredProperty(135,new BACnetReal());
        addRequiredProperty(149,new BACnetDateTime());
        addRequiredProperty(124,new BACnetUnsigned());
        addRequiredProperty(146,new BACnetUnsigned());
        addRequiredProperty(78,new BACnetDeviceObjectPropertyReference());
        addRequiredProperty(147,new BACnetUnsigned());
        addRequiredProperty(148,new BACnetUnsigned());
       
    }
    
    
    
    @Override
    public BACnetObjId getObjectIdentifier() {
        // Key 75 is never registered in addAllProperties, so this returns whatever the base class
        // holds under it.
        return (BACnetObjId) getEncodableProperty(75);
    }
    @Override
    public BACnetCharStr getObjectName() {
        return (BACnetCharStr) getEncodableProperty(77);
    }
    @Override
    public BACnetCharStr getDescription() {
        return (BACnetCharStr) getEncodableProperty(28);
    }
    @Override
    public BACnetCharStr getProfileName() {
        return (BACnetCharStr) getEncodableProperty(168);
    }
    @Override
    public BACnetCharStr getProfileLocation() {
        return (BACnetCharStr) getEncodableProperty(485);
    }
    @Override
    public BACnetArray getPropertyList() {
        return (BACnetArray) getEncodableProperty(371);
    }
    @Override
    public BACnetArray getTags() {
        return (BACnetArray) getEncodableProperty(486);
    }
    /**
     * Each getter from here on casts to the class registered for its key in addAllProperties, so a
     * type change must be made in both places.
     */
    public BACnetReal getMinimumValue() {
        return (BACnetReal) getEncodableProperty(136);
    }
    public BACnetDateTime getMinimumValueTimestamp() {
        return (BACnetDateTime) getEncodableProperty(150);
    }
    public BACnetReal getAverageValue() {
        return (BACnetReal) getEncodableProperty(125);
    }
    public BACnetReal getVarianceValue() {
        return (BACnetReal) getEncodableProperty(151);
    }
    public BACnetReal getMaximumValue() {
        return (BACnetReal) getEncodableProperty(135);
    }
    public BACnetDateTime getMaximumValueTimestamp() {
        return (BACnetDateTime) getEncodableProperty(149);
    }
    public BACnetUnsigned getAttemptedSamples() {
        return (BACnetUnsigned) getEncodableProperty(124);
    }
    public BACnetUnsigned getValidSamples() {
        return (BACnetUnsigned) getEncodableProperty(146);
    }
    public BACnetDeviceObjectPropertyReference getObjectPropertyReference() {
        return (BACnetDeviceObjectPropertyReference) getEncodableProperty(78);
    }
    public BACnetUnsigned getWindowInterval() {
        return (BACnetUnsigned) getEncodableProperty(147);
    }
    public BACnetUnsigned getWindowSamples() {
        return (BACnetUnsigned) getEncodableProperty(148);
    }
}
