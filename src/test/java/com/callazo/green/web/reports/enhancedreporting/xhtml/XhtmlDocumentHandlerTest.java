/*
 * Characters handed to the handler are held until flushText, which writes them to the writer.
 */
package com.callazo.green.web.reports.enhancedreporting.xhtml;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Text written into an XHTML report page. */
class XhtmlDocumentHandlerTest
{
    @Test
    void emojiIsWrittenAsOneReferenceOfItsCodePoint() throws Exception
    {
        StringWriter out = new StringWriter();
        XhtmlDocumentHandler handler = new XhtmlDocumentHandler(out);
        char[] text = "Lobby \uD83D\uDE00".toCharArray();   // U+1F600, a surrogate pair
        handler.characters(text, 0, text.length);
        handler.flushText();
        // The pair is written as one reference to U+1F600, which is 65536 + 0xF600 = 128512, not
        // as one reference per surrogate half.
        assertEquals("Lobby &#128512;", out.toString());
    }
}
