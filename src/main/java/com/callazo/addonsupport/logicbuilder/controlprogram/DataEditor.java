/*
 * Keyed store of raw byte arrays for a control program: add, fetch or remove an entry by string
 * key, or list the key names.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DataEditor {
    void addData(@NotNull String key, @NotNull byte[] data);

    /**
     * May return null, as the annotation allows, so check the result before use.
     */
    @Nullable
    byte[] getData(@NotNull String key);

    void removeData(@NotNull String key);

    @NotNull
    List<String> getDataNames();
}
