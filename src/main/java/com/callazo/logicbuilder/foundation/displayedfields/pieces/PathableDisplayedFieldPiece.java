/*
 * Exposes a piece's property path and lets callers replace it with a corrected path.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.interfaces.Path;

public interface PathableDisplayedFieldPiece
{
    Path getPropertyPath();
    void correctPropertyPath(Path path);
}
