/*
 * Lifecycle callbacks that ViewDirector fires when views are activated, opened, closed or saved.
 */
package com.callazo.green.builder.foundation;

import com.callazo.green.builder.foundation.view.View;

public interface ViewObserver
{
	public void activeViewChanged(View view);
	public void viewOpened(View view);
	public void viewClosed(View view);
	public void viewSaved(View view);
}
