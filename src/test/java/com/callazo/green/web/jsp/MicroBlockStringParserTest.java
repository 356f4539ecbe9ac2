package com.callazo.green.web.jsp;

import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.jsp.controls.MicroBlockContext;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A microblock's text turned into HTML: an empty primitive ("$$") at the end writes nothing, and
 * each call gives the HTML of the text once.
 */
class MicroBlockStringParserTest
{
    @Test
    void emptyPrimitiveAtTheEndAndARepeatedCall()
    {
        // The text ends in an empty primitive "$$". A null binder is enough because there is no
        // primitive to bind.
        MicroBlockContext block = new MicroBlockContext((PrimitiveBinder) null, "fan", "On$$");
        String html = block.toHTML();
        assertEquals("<SPAN class=\"normText\">On</SPAN>\n<BR>\n", html);
        // A second call must give the same HTML, so toHTML must not use up the parsed text.
        assertEquals(html, block.toHTML());
    }
}
