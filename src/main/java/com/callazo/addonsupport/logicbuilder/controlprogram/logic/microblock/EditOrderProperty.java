package com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock;

/**
 * Describes a property that shows up in the Edit Order dialog.
 *
 */

public interface EditOrderProperty
{
    /**
     * Label for the column in the Edit Order dialog.
     */
    String getDisplayName();

    /**
     * Returns this property's value for the given microblock.
     */
    String getValue(final Microblock microblock);
}
