/*
 * Names a theme and says whether its labels render bold.
 */
package com.callazo.green.builder.foundation;

public interface Theme
{
	public String getThemeName();

	public boolean labelsAreBold();

    public String getDisplayName();
}
