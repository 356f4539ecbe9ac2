/*
 * Contract for an object type: its numeric code plus a full name and a short name.
 */
package com.callazo.green.addonsupport.bacnet.object;

import org.jetbrains.annotations.NotNull;

public interface ObjectType {
    short getNumber();

    @NotNull
    String getName();

    @NotNull
    String getShortName();
}
