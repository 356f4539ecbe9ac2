package com.callazo.green.addonsupport.xdatabase.dsl;

import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import org.jetbrains.annotations.NotNull;

/**
 * The local side of a foreign key.
 */
public interface ForeignKeyLocal {
    /**
     * Takes the columns of the referenced table that this local side points to.
     */
    @NotNull
    ForeignKey references(@NotNull Column<?>... foreignColumns);
}
