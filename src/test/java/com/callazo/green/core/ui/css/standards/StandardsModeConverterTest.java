/*
 * Rewrites each font tag in a markup string to its own span, whose class follows from its
 * attribute: the face font becomes normText and the size font normHeader. The text between the
 * tags is left as it is.
 */
package com.callazo.green.core.ui.css.standards;

import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/** Page markup rewritten for standards mode, as the JSP upgrade does it. */
class StandardsModeConverterTest
{
    @Test
    void eachFontTagBecomesItsOwnSpanAndTheTextBetweenStays() throws Exception
    {
        StandardsModeConverter converter = new StandardsModeConverter();
        converter.setDrivers(true);
        String html = "<font face=\"Arial\">Zone</font> temperature <font size=\"3\">Setpoints</font>";
        assertEquals("<span class=\"normText\">Zone</span> temperature <span class=\"normHeader\">Setpoints</span>",
                converter.updateInvalidHtml(new FileUpdate(new File("page.jsp"), null), html));
    }
}
