package com.callazo.green.builder.foundation.view.bacview;

/**
 *	This represents a cursor which exists in an area on a Bacview screen's grid.
 */
public class GridBasedCursor {
	/**
	 * Constructor
	 * @param position			The position of this cursor.
	 */
	public GridBasedCursor(BacviewCellPosition position) {
		// The position may be null, since it is stored without any check.
		setPosition(position);
	}

	/////////////////////////////////////// Instance Attributes ///////////////////////////////////////
	private BacviewCellPosition position = null;
	/**
	 * This returns the same position object that is stored, not a copy, so changes to it move the
	 * cursor.
	 */
	public BacviewCellPosition getPosition() {			return position;	}
	public void setPosition(BacviewCellPosition position) {	this.position = position;	}
}
