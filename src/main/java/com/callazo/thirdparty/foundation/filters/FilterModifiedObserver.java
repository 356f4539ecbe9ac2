/*
 * Callback that receives a BasicFilter after it has been modified.
 */
package com.callazo.thirdparty.foundation.filters;

public interface FilterModifiedObserver
{
	void filterModified(BasicFilter filter);
}
