/*
 * Callback that ModificationObservable invokes when a view's modified state changes.
 */
package com.callazo.green.builder.foundation;

import com.callazo.green.builder.foundation.view.View;

public interface ViewChangeObserver
{
	public void viewChange(View view);
}
