/*
 * Refers to a property either by numeric id or by name, and binary is true for the id form.
 * Whichever constructor is not used leaves its field null, so callers check isBinary before
 * reading getPid or getName.
 */
package com.callazo.green.addonsupport.bacnet.impl.alc.data;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;

public class PropRef implements BACnetAny {
    private final boolean binary;
    private final BACnetUnsigned pid;
    private final BACnetString name;

    public PropRef(String name) {
        this.name = new BACnetString(name);
        this.pid = null;
        this.binary = false;
    }

    public PropRef(int pid) {
        this.pid = new BACnetUnsigned(pid);
        this.name = null;
        this.binary = true;
    }

    public BACnetUnsigned getPid() {
        return pid;
    }

    public BACnetString getName() {
        return name;
    }

    public boolean isBinary() {
        return binary;
    }

    @Override
    public String toString() {
        // Prints whichever field binary selects; for example PropRef(85) prints "PropRef: "
        // followed by that BACnetUnsigned's own text.
        return "PropRef: " + (binary ? pid : name);
    }
}
