/*
 * Decides whether a property is read-only for a given microblock and value set, and can duplicate
 * itself.
 */
package com.callazo.logicbuilder.foundation.pmt.definition;

import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public interface ReadOnly {
    public boolean isReadOnly(Microblock microBlock, ValueSetIdentifier valueSetIdentifier);
    public ReadOnly copy();
}
