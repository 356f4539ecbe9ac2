package com.callazo.logicbuilder.userinterface.pmt.lonworks;

/**
 * ShowHideColumn - Interface to enable hiding and unhiding of columns.
 */
public interface ShowHideColumn
{
	/**
	 * showColumn -
	 * @param show true if the column is to be shown.
	 */
	public void showColumn(boolean show);

	/**
	 * isShown.
	 * @return true if the column is shown
	 */
	public boolean isShown();
}
