/*
 * Lets a control carry a style key and report which style aspects it supports. By default these
 * are font size, color and horizontal alignment, as passed through the view's language support.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.attributes;

import com.callazo.viewbuilder.touchview.foundation.view.ResourceUser;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleKey;

import java.util.Arrays;
import java.util.List;

public interface StyleUser extends ResourceUser {

    enum StyleAspect {FontSize, Color, HorizontalAlignment, VerticalAlignment}

    /**
     * Vertical alignment is left out of the defaults. Arrays.asList makes this shared list
     * fixed-size, so it can't be added to or removed from.
     */
    List<StyleAspect> DEFAULT_SUPPORTED_ASPECTS = Arrays.asList(StyleAspect.FontSize, StyleAspect.Color, StyleAspect.HorizontalAlignment);

    StyleKey getStyleKey();

    void setStyleKey(StyleKey styleKey);

    /**
     * SupportedLanguage decides the result from these defaults and the given view. An implementer
     * with other aspects overrides this method.
     */
    default List<StyleAspect> fetchSupportedAspects(TouchView touchView) {
        return SupportedLanguage.getLanguageSupportedStyleAspects(DEFAULT_SUPPORTED_ASPECTS, touchView);
    }
}
