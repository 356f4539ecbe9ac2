/*
 * Contract for an edit order field: a key naming the field for display, and a text value computed
 * from an evaluator, value set and choice lookup.
 */
package com.callazo.logicbuilder.foundation.properties.editorder;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public interface EditOrderField {

    public String getDisplayNameKey();
    public String getValue(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier, ChoiceLord choiceLord);
}
