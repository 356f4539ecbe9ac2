/*
 * Wraps a list of value set identifiers, exposing only an iterator over it and its size.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Iterator;
import java.util.List;

public class ValueSetLocaleInfo {

    List<ValueSetIdentifier> valueSetIdentifiers;

    /**
     * Keeps the caller's list itself, so later changes to that list show in both methods.
     */
    public ValueSetLocaleInfo(List<ValueSetIdentifier> valueSetIdentifiers) {
        this.valueSetIdentifiers = valueSetIdentifiers;
    }

    public Iterator<ValueSetIdentifier> getValueSetIdentifiers() {
        return valueSetIdentifiers.iterator();
    }

    public int getValueSetCount() {
        return valueSetIdentifiers.size();
    }
}
