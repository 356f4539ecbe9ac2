/*
 * The result for one PropRef: either a value or a BACnetError. Whichever constructor is not used
 * leaves the other field null, so hasError tells the two cases apart.
 */
package com.callazo.green.addonsupport.bacnet.impl.alc.data;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetError;

public class ValuePair implements BACnetAny {
    private final PropRef ref;
    private final BACnetAny value;
    private final BACnetError error;

    public ValuePair(PropRef ref, BACnetAny value) {
        this.ref = ref;
        this.value = value;
        this.error = null;
    }

    public ValuePair(PropRef ref, BACnetError error) {
        this.ref = ref;
        this.value = null;
        this.error = error;
    }

    public boolean hasError() {
        return error != null;
    }

    public BACnetError getError() {
        return error;
    }

    public PropRef getRef() {
        return ref;
    }

    public BACnetAny getValue() {
        return value;
    }

    @Override
    public String toString() {
        // For an error pair the value prints as null and the error itself is not shown.
        return "ValuePair: " + ref + " = " + value;
    }
}
