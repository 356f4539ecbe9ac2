/*
 * Frame control contract: hide, show, close, and an untyped result.
 */
package com.callazo.salamander.common;

public interface FrameActions
{
	public void hide();

	public void show();

	public void close();

	public Object getResult();
}
