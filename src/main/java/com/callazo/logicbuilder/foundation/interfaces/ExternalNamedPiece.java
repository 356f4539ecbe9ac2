package com.callazo.logicbuilder.foundation.interfaces;

/** If the logic block needs to be checked from the outside of the logic block, DisplayedField pieces should implement this interface so that the saver can get at the value of the pieces. */
public interface ExternalNamedPiece
{
	/**
	 * The name used to find this piece's value from outside the logic block.
	 */
	public String getExternalName();

	public void setExternalName( String externalName );

	/**
	 * Whether this piece can be found by a search.
	 */
	public boolean isSearchable();

	/**
	 * Where the piece's value is found in the property tree.
	 */
	public Path    getPropertyPath();
}
