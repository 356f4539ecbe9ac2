/*
 * Wraps one fixed X data string that getXData returns for every microblock, value set and unit
 * choice, and that getStaticData also returns.
 */
package com.callazo.logicbuilder.foundation.microblock.compiler;

import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class StaticXData implements XData {
    private String xData;

    public StaticXData(final String newXData) {
        xData = newXData;
    }

    public String getXData(final Microblock microblock, final ValueSetIdentifier valueSetIdentifier, final boolean isMetric) {
        return xData;
    }

    public String getStaticData() {
        return xData;
    }
}
