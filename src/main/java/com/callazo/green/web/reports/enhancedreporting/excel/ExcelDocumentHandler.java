package com.callazo.green.web.reports.enhancedreporting.excel;

import com.callazo.green.common.CJException;
import com.callazo.green.web.reports.enhancedreporting.xhtml.XhtmlDocumentHandler;

import java.io.OutputStream;

import org.xml.sax.SAXException;

/**
 * XHTML handler class for use during XLS streaming.
 */
public class ExcelDocumentHandler extends XhtmlDocumentHandler {

    public ExcelDocumentHandler(OutputStream xhtmlOStream) throws CJException {
        super(xhtmlOStream);
    }

    /*
     * Handles the characters of the sax document so that characters above 0x80
     * are written as numeric character references
     * */
    @Override
    public void characters(char buf[],
						   int offset,
						   int len) throws SAXException {

        // Characters above 0x80 become decimal references, e.g. 'ü' (252) becomes &#252;. 0x80
        // itself passes through unchanged.
        for (int i=offset; i<offset+len; ++i) {
            if (buf[i] > 0x80) {
                int cp = Character.codePointAt(buf, i, offset+len);
                textBuffer.append("&#");
                textBuffer.append(Integer.toString(cp));
                textBuffer.append(";");
                i += Character.charCount(cp) - 1;
            } else {
                textBuffer.append(buf[i]);
            }

        }
    }

}
