/*
 * A static registry that is filled once at class load with one instance per theme class, keyed by
 * that class. Lookups by class fall back to ViewBuilderTheme when the class is not registered.
 */
package com.callazo.green.builder.foundation;

import java.util.HashMap;

public class ThemeLibrarian
{
	private static HashMap themesMap = new HashMap();

	static
	{
		Theme theme = new FrontPageTheme();
		themesMap.put(theme.getClass(), theme);

		theme = new ViewBuilderTheme();
		themesMap.put(theme.getClass(), theme);
	}

	/**
	 * Returns null when no theme name matches; the loop does not stop early, so the last match in
	 * map order wins.
	 */
	public static Theme getThemeBasedOnName(String name)
	{
		Theme[] themes = new Theme[themesMap.size()];
		Theme theme = null;
		themesMap.values().toArray(themes);
		for(int i = 0; i < themes.length; i++)
		{
			if(name.equals(themes[i].getThemeName()))
			{
				theme = themes[i];
			}
		}
		return theme;
	}

	public static Theme getTheme(Class theClass)
	{
		if(themesMap.containsKey(theClass))
		{
			return (Theme) themesMap.get(theClass);
		}
		else
		{
			return (Theme) themesMap.get(ViewBuilderTheme.class);
		}
	}

	/**
	 * Each call returns a new array; its order follows the HashMap and is not fixed.
	 */
	public static Theme[] getThemes()
	{
		Theme[] themes = new Theme[themesMap.size()];
		return (Theme[])themesMap.values().toArray(themes);
	}
}
