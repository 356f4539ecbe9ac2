package com.callazo.addonsupport.logicbuilder.impl.controlprogram.definition;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.EditOrderProperty;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.MicroblockImpl;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.properties.editorder.EditOrderField;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

/**
 * One field of a microblock definition's edit order, as add-ons see it: its display name key
 * and its value in a given microblock (in the value set the property was created for).
 */
public class EditOrderPropertyImpl implements EditOrderProperty {
    private final EditOrderField editOrderField;
    private final ValueSetIdentifier valueSetIdentifier;
    private final ChoiceLord choiceLord;

    public EditOrderPropertyImpl(EditOrderField editOrderField, ValueSetIdentifier valueSetIdentifier, ChoiceLord choiceLord) {
        this.editOrderField = editOrderField;
        this.valueSetIdentifier = valueSetIdentifier;
        this.choiceLord = choiceLord;
    }

    /**
     * @return the resource key of the field's display name
     */
    public String getDisplayName() {
        return editOrderField.getDisplayNameKey();
    }

    /**
     * Only microblocks handed out by this add-on API can be read.
     */
    public String getValue(final Microblock microblock) {
        // Only MicroblockImpl exposes the source microblock the edit order field reads from. Any
        // other Microblock, and null, is refused with IllegalArgumentException.
        if (!(microblock instanceof MicroblockImpl))
            throw new IllegalArgumentException("Not a microblock of this logic: " + microblock);
        // Always reads in the value set given at construction, whichever microblock is passed.
        return editOrderField.getValue(((MicroblockImpl) microblock).getSource(), valueSetIdentifier, choiceLord);
    }
}
