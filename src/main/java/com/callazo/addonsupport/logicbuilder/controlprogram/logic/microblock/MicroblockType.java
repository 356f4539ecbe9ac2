/*
 * Identifies a microblock kind by a display name and an id string.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock;

import org.jetbrains.annotations.NotNull;

public interface MicroblockType
{
    @NotNull
    String getDisplayName();

    @NotNull
    String getId();
}
