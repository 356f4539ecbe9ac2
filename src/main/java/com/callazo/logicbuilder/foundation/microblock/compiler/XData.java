/*
 * Contract for producing a microblock's X data text, given the value set and whether metric units
 * apply.
 */
package com.callazo.logicbuilder.foundation.microblock.compiler;

import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public interface XData {
    public String getXData(final Microblock microblock, final ValueSetIdentifier valueSetIdentifier, final boolean isMetric);
}
