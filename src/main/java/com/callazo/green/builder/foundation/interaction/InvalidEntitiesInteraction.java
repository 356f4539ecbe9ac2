/*
 * Interaction hook with a single no-argument show method.
 */
package com.callazo.green.builder.foundation.interaction;

public interface InvalidEntitiesInteraction
{
	public void show();
}
