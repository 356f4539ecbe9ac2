/*
 * Lets an implementation pick one view class from candidates, narrow candidate lists, and report
 * flags and a creator string.
 */
package com.callazo.green.builder.foundation.interaction;

import java.util.List;

public interface NewViewInteraction
{
	public Class selectNewView(List<Class> acceptableViews);
	public List<Class> filterViews(List<Class> allignableViews);
	public boolean isForInternalUse();
	public String getViewCreator();
	public boolean isViewLockedFromUser();
}
