package com.callazo.green.builder.foundation.view;

/**
 * For views that have a choice between saving as a regular or symbol type view
 */
public interface ViewInfoSupportsSymbols extends ViewInfo
{
	/**
	 * True only after a save that used a symbol filter.
	 */
	public boolean savedAsSymbol();
	public void setSavedAsSymbol(boolean savedAsSymbol);
}
