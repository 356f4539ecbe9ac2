package com.callazo.salamander.api.logic;

import java.util.Locale;

/**
 * A problem found while rendering or validating a control program.
 */
public interface RenderError
{
    /**
     * The message in the given locale (implementations may ignore the locale).
     */
    String getMessage(Locale locale);
}
