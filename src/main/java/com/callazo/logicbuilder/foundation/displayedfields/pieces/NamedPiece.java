package com.callazo.logicbuilder.foundation.displayedfields.pieces;

/**
 * An EditorDefinitionPiece which can has a display name that can be used by a 
 * UI object in order to add a label describing the piece.
 */
public interface NamedPiece extends EditorDefinitionPiece
{
	/**
	 * Returns the display name key associated with the piece
	 * @return
	 */
	public String getDisplayNameKey();
}
