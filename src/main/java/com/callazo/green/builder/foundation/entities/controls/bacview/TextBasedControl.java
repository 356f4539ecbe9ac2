/*
 * Lets a control expose its displayed text as one string.
 */
package com.callazo.green.builder.foundation.entities.controls.bacview;

public interface TextBasedControl
{
	public String getTextualValue();
}
