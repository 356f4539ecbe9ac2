package com.callazo.logicbuilder.foundation.interfaces;

/** Classes that want to copy themselves should implement this. */
public interface Copyable
{
	/** Returns a copy of the object. (or a new instance if not appropriate) */
	public Object copy();
}
