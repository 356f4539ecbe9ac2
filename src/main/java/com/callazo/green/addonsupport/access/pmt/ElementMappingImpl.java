/*
 * Exposes an element mapping's name key and, when one is present, its BACnet property, wrapped
 * once at construction.
 */
package com.callazo.green.addonsupport.access.pmt;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.core.pmt.IElementMapping;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ElementMappingImpl implements ElementMapping {
    private IElementMapping elementMapping;
    private BACnetProperty baCnetProperty;

    public ElementMappingImpl(Context context, IElementMapping elementMapping) {
        this.elementMapping = elementMapping;
        // Without a BACnet property the field stays null, and getBACnetProperty returns that null.
        if (elementMapping.getBACnetProperty() != null) {
            baCnetProperty = new BACnetPropertyImpl(context, elementMapping.getBACnetProperty());
        }
    }

    @NotNull
    public String getName() {
        return elementMapping.getNameKey();
    }

    @Nullable
    public BACnetProperty getBACnetProperty() {
        return baCnetProperty;
    }

}
