package com.callazo.green.builder.foundation.view;

import com.callazo.green.builder.foundation.Theme;

/**
 * A view whose theme can be read directly.
 */
public interface ThemeableView
{
	/**
	 * Convenience method to get the theme from the view.
	 * @return - Theme
	 */
	public Theme getTheme();
}
