/*
 * Reads the current add-on's name from the extension held by AddOnInfoInternal.
 */
package com.callazo.green.addonsupport.access.location.impl.util;

import com.callazo.green.addonsupport.AddOnInfoInternal;

public class AddonInfoAbstraction {

    public String getAddOnName() {
        return AddOnInfoInternal.getAddOnInfoInternal().getExtension().getName();
    }
}
