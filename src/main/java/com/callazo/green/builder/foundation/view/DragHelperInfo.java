/*
 * Carries the copy and deep flags of a drag, both false until set, and is passed to the DragHelper
 * drag methods.
 */
package com.callazo.green.builder.foundation.view;

public class DragHelperInfo
{
	private boolean isCopyDrag = false;
	public boolean isCopyDrag()
	{
		return isCopyDrag;
	}

	public void setIsCopyDrag(boolean isCopyDrag)
	{
		this.isCopyDrag = isCopyDrag;
	}

	private boolean isDeepDrag = false;
	public boolean isDeepDrag()
	{
		return isDeepDrag;
	}

	public void setIsDeepDrag(boolean isDeepDrag)
	{
		this.isDeepDrag = isDeepDrag;
	}
}
