/*
 * Builds an edit order validator around a given original microblock list.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.util.List;

public class EditOrderValidatorFactory {
    public EditOrderValidator create(List<Microblock> microblockList) {
        return new EditOrderValidator(microblockList);
    }
}
