/*
 * Callback that ViewDirector.notifyViewModified invokes for each registered observer.
 */
package com.callazo.green.builder.foundation;

import com.callazo.green.builder.foundation.view.View;

public interface ViewPropertiesModifiedObserver
{
	public void viewPropertiesModified(View view);
}
