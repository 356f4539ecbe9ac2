/*
 * Creates a new IFrameHTMLControlWriter per call; HTMLControlWriterHelperImpl takes this factory
 * as a constructor argument.
 */
package com.callazo.green.web.jsp.tags.extension;

import java.io.Writer;

public class IFrameHTMLControlWriterFactory {

    public IFrameHTMLControlWriter create(String contextPath, Writer outputWriter) {
        return new IFrameHTMLControlWriter(contextPath, outputWriter);
    }
}
