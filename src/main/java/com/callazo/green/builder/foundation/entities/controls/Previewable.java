package com.callazo.green.builder.foundation.entities.controls;

import java.util.HashMap;
import java.util.Locale;

/**
 * Supplies the locale-specific values used in a control's preview.
 */
public interface Previewable
{
    /**
     * Return a HashMap of key=>value pairs to be used in each control's preview
     * @param locale
     */
    HashMap getPreviewValues(Locale locale);
}
