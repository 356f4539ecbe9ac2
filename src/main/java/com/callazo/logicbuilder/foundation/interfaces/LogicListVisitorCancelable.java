package com.callazo.logicbuilder.foundation.interfaces;

/**
 * A visitor that may stop a visit early.
 */
public interface LogicListVisitorCancelable extends LogicListVisitor
{
	/** return false to stop further iteration. (returning false simply stops visiting further elements, it does not abort the iteration altogether) */
	public boolean keepVisiting();
}
