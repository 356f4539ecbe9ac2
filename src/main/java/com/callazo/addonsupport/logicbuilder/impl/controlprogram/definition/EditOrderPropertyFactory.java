/*
 * Creates EditOrderProperty objects that wrap an edit-order field and a value set identifier, each
 * sharing the ChoiceLord given at construction.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.definition;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.EditOrderProperty;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.properties.editorder.EditOrderField;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class EditOrderPropertyFactory {
    private ChoiceLord choiceLord;

    public EditOrderPropertyFactory(ChoiceLord choiceLord) {
        this.choiceLord = choiceLord;
    }

    /**
     * Returns a new property on each call; the caller chooses the value set identifier.
     */
    public EditOrderProperty create(EditOrderField editOrderField, ValueSetIdentifier valueSetIdentifier) {
        return new EditOrderPropertyImpl(editOrderField, valueSetIdentifier, choiceLord);
    }
}
