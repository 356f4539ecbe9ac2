package com.callazo.green.update.wrapper;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.JDOMException;

/**
 * XML parsing the update code borrows from the common XMLHelper.
 */
public interface XMLHelperWrapper
{
    /**
     * Class name of the SAX parser to use.
     */
    String getSaxParser();

    /**
     * Parses the whole stream into a JDOM document. Malformed XML is reported as JDOMException and
     * read failures as IOException.
     */
    Document JDOMParse(InputStream inputStream) throws JDOMException, IOException;
}
