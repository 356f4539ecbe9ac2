/*
 * Default theme returned by ThemeLibrarian for unregistered classes; toString gives the display
 * name, and its labels are not bold.
 */
package com.callazo.green.builder.foundation;

public class ViewBuilderTheme implements Theme
{

	public String getThemeName()
	{
		return "viewbuilder";
	}

    public String getDisplayName()
    {
        return "ViewBuilder";
    }

	public String toString(){
		return this.getDisplayName();
	}

	@Override
	public boolean labelsAreBold()
	{
		return false;
	}
}
