/*
 * Wraps another BACnetAny value unchanged so it can travel as a distinct BACnetAny type.
 */
package com.callazo.green.addonsupport.bacnet.impl.alc.data;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;

public class Gen5Value implements BACnetAny {
    private final BACnetAny value;

    public Gen5Value(BACnetAny value) {
        this.value = value;
    }

    public BACnetAny getValue() {
        return value;
    }
}
