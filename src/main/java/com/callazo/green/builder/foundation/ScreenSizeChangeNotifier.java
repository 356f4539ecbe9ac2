/*
 * Forwards screen-size-change events to at most one listener, which is set package-privately; with
 * no listener set, screenSizeChanged does nothing.
 */
package com.callazo.green.builder.foundation;

import com.callazo.green.builder.common.ViewScreenSizeChangeListener;

public class ScreenSizeChangeNotifier
{
	private ViewScreenSizeChangeListener observer;

	ScreenSizeChangeNotifier()
	{
	}

	void setListener(ViewScreenSizeChangeListener observer)
	{
		this.observer = observer;
	}

	public void screenSizeChanged()
	{
		if(observer != null){
			this.observer.screenSizeChanged();
		}
	}

}
