/*
 * Gets and sets an object's reference name.
 */
package com.callazo.logicbuilder.foundation.interfaces;

public interface ReferenceNameable
{
	public String getReferenceName();
	public void setReferenceName( String name );
}
