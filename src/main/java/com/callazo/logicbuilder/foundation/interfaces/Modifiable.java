/*
 * Tracks whether an object is modified and which kinds of change happened.
 */
package com.callazo.logicbuilder.foundation.interfaces;

public interface Modifiable
{
	/**
	 * NOT_MODIFIED is 0 and the other kinds are distinct powers of two. This lets them combine, so
	 * PROPERTY_CHANGE | STRUCTURAL_CHANGE = 3.
	 */
	public static final int NOT_MODIFIED         = 0;
	public static final int PROPERTY_CHANGE      = 1;
	public static final int STRUCTURAL_CHANGE    = 2;
	public static final int PROPERTY_PAGE_CHANGE = 4;
	public static final int OTHER                = 8;

	public boolean isModified();
	public void setModified( boolean modified, final int modifiedType );
	public int getModifiedType();
}
