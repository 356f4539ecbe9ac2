/*
 * Asks for a yes/no answer on removing a screen, given its name and title.
 */
package com.callazo.green.builder.foundation.interaction;

public interface RemoveScreenInteraction
{
	public boolean promptToRemoveScreen(String screenName, String screenTitle);
}
