/*
 * Render error that holds fixed text and returns it for every locale, so the message is never
 * translated.
 */
package com.callazo.salamander.common.renderer;

import com.callazo.salamander.api.logic.RenderError;

import java.util.Locale;

public class RenderErrorInstance implements RenderError {

    private String message;

    public RenderErrorInstance(String message) {
        this.message = message;
    }

    @Override
    public String getMessage(Locale locale) {
        return message;
    }
}
