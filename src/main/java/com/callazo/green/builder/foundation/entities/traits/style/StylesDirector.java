/*
 * Thin layer over a StyleDefaultsDirector that registers the styles it builds as traits through
 * the inherited addTrait, while the choice lists come straight from the static settings.
 */
package com.callazo.green.builder.foundation.entities.traits.style;

import com.callazo.green.builder.foundation.Theme;
import com.callazo.green.builder.foundation.entities.traits.TraitDirectorAbstract;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

import org.jdom.Element;

public class StylesDirector extends TraitDirectorAbstract {
    private StyleDefaultsDirector styleDefaultsDirector;
    public StylesDirector(StyleDefaultsDirector styleDefaultsDirector) {
        super("style-idref", "style");
        this.styleDefaultsDirector = styleDefaultsDirector;
    }

    /**
     * Takes the default style, overrides only its colour, then registers it.
     */
    public Style addStyle(Color color) {
        Style style = styleDefaultsDirector.createDefaultStyle();
        style.setPropertyValue("color", Style.convertColorToString(color));
        return (Style) super.addTrait(style);
    }

    /**
     * Unlike addStyle and getDefaultStyle, the result is not registered through addTrait.
     */
    public Style createDefaultStyle() {
        return styleDefaultsDirector.createDefaultStyle();
    }

    public List getFontSizeChoices() {
        return StyleDefaultsDirector.getFontSizeChoices();
    }

    public List<Color> getColorChoices() {
        return StyleDefaultsDirector.getColorChoices();
    }

    /**
     * Builds the theme-specific default for the given definition and registers it.
     */
    public Style getDefaultStyle(Element definition, Font defaultFont, Theme theme) {
       Style  style = styleDefaultsDirector.createDefaultStyle(definition, defaultFont, theme);
       return (Style)addTrait(style);
    }
}
