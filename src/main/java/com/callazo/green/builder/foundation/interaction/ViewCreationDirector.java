/*
 * Maps a view class to the interaction that gathers its creation settings.
 */
package com.callazo.green.builder.foundation.interaction;

public interface ViewCreationDirector
{
	public ViewCreationInteraction getCreationInteraction(Class viewClass);
}
