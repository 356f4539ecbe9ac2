/*
 * Displayed field piece with an external name and property path. It adds a read-only-markable flag
 * and a value-set-overridable flag.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;

public interface PropertyDisplayedFieldPieceInterface extends DisplayedFieldPiece, ExternalNamedPiece
{
	public boolean isReadOnlyMarkable();
	public void TOOLS_ONLY_setReadOnlyMarkable( final boolean readOnlyMarkable );

	public Path getPropertyPath();

	public boolean isValueSetOverridable();
}
