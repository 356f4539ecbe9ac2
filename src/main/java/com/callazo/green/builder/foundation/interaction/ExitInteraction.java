package com.callazo.green.builder.foundation.interaction;

/**
 * Asked before the builder exits; a false answer keeps the builder running.
 */
public interface ExitInteraction
{
	public boolean confirmExit(boolean showCancelButton);

	/**
	 * called right before the builder is going to exit.
	 * gives the ability to persist in the end anything relevant.
	 */
	public boolean aboutToExit();

}
