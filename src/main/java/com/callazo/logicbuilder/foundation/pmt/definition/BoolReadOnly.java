/*
 * A ReadOnly answer fixed at construction: isReadOnly ignores the microblock and value set and
 * always returns the stored flag, and copy makes a new instance with the same flag.
 */
package com.callazo.logicbuilder.foundation.pmt.definition;

import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class BoolReadOnly implements ReadOnly {

    private boolean isReadOnly;

    public BoolReadOnly(boolean readOnly){
        this.isReadOnly = readOnly;
    }

    @Override
    public boolean isReadOnly(Microblock microBlock, ValueSetIdentifier valueSetIdentifier) {
        return isReadOnly;
    }

    @Override
    public String toString(){
       return Boolean.toString(isReadOnly);
    }

    @Override
    public ReadOnly copy() {
        return new BoolReadOnly(isReadOnly);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so any BoolReadOnly subclass with the same flag counts as equal;
        // hashCode maps true to 1 and false to 0 to match.
        if (!(o instanceof BoolReadOnly)) return false;

        BoolReadOnly that = (BoolReadOnly) o;

        if (isReadOnly != that.isReadOnly) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return isReadOnly ? 1 : 0;
    }
}
