/*
 * Builds the attributed label text for one locale from a multilingual string and a style, adding
 * underline and font attributes; LabelPainter uses it to break the text into lines.
 */
package com.callazo.green.builder.foundation.association.parts.label;

import com.callazo.green.builder.common.MultilingualString;
import com.callazo.green.builder.foundation.entities.traits.style.Style;

import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.Locale;

public class LabelSizeCalculator {

    public AttributedString getAttributedStringLabelText( MultilingualString multilingualString, Locale locale, Style style ) {

        String text = multilingualString.getText( locale );

        if (text == null) text = "";
        AttributedString attributedLabelText = new AttributedString(text);
        // Null text becomes empty, and attributes are added only to non-empty text, since
        // AttributedString.addAttribute throws on an empty range.
        if (!text.equals("")) {

            if( style.isUnderlined() ){
                attributedLabelText.addAttribute( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL, 0, text.length());
            }
            attributedLabelText.addAttribute(TextAttribute.FONT, style.getFont(), 0, text.length());
        }
        return attributedLabelText;
    }

}
