package com.callazo.green.core.xml;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.main.Core;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Base of the SAX handlers that import a database export (core, event): each element name maps to
 * an element type (filled by {@link #initElementTypeMap}); {@link #currentElementType} is the
 * type of the element being opened or closed. The document element is checked by
 * {@link #validateDocument}; the product and version it states can be checked with
 * {@link #validateProductAndVersion}. Errors that do not stop the parse are collected with
 * {@link #setParseError}.
 */
public abstract class BaseSaxHandler extends BaseXmlHandler
{
    private static final CJTrace trace = new CJTrace(BaseSaxHandler.class);

    /** Element type of names not in the map. */
    protected static final int UNKNOWN = 0;

    protected CoreDataSession session;
    protected HashMap options;
    protected final Map<String, Integer> elementTypeMap = new HashMap<String, Integer>();
    protected int currentElementType = UNKNOWN;

    private Locator locator;
    private int depth;
    private CJException parseException;
    private int parseErrorCount;

    protected BaseSaxHandler(CoreDataSession session, HashMap options)
    {
        this.session = session;
        // A null options map means every check stays on.
        this.options = options != null ? options : new HashMap();
        // Runs from this constructor, before a subclass's field initializers and constructor body.
        // An implementation must not depend on them.
        initElementTypeMap();
    }

    /** Fills {@link #elementTypeMap}. */
    protected abstract void initElementTypeMap();

    /**
     * Checks the document element.
     *
     * @return false to stop parsing
     */
    protected abstract boolean validateDocument(String name, Attributes atts);

    @Override
    public void setDocumentLocator(Locator locator)
    {
        this.locator = locator;
    }

    @Override
    public void startDocument() throws SAXException
    {
        // Reset at each document so the handler can parse again.
        depth = 0;
        parseException = null;
        parseErrorCount = 0;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {
        // Set before validateDocument, so it already sees the document element's type.
        currentElementType = typeOf(localName, qName);
        // Only the document element (depth 0) is validated. Returning false stops the parse by
        // throwing.
        if (depth++ == 0 && !validateDocument(nameOf(localName, qName), atts))
            throw new SAXParsingStopException();
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        depth--;
        // When an element closes, this is the closing element's type, not its parent's.
        currentElementType = typeOf(localName, qName);
    }

    private int typeOf(String localName, String qName)
    {
        return getElementType(nameOf(localName, qName));
    }

    /** @return the element type of the element name, or UNKNOWN */
    protected int getElementType(String name)
    {
        Integer type = elementTypeMap.get(name);
        return type == null ? UNKNOWN : type.intValue();
    }

    private static String nameOf(String localName, String qName)
    {
        // Without namespace processing the local name is empty, so the qualified name is used.
        return localName != null && localName.length() != 0 ? localName : qName;
    }

    /**
     * Checks the product ("product", the family key) and database version ("version",
     * revision.subversion) of the document against the running server, unless the options
     * {@link CoreXml#OPTION_CHECK_PRODUCT_TYPE} / {@link CoreXml#OPTION_CHECK_DB_VERSION} are
     * false.
     *
     * @throws CJRuntimeException if the document is for another product or version
     */
    protected void validateProductAndVersion(String name, Attributes atts)
    {
        // Only Boolean.FALSE switches a check off. A missing option or the string "false" leaves
        // it on.
        if (!Boolean.FALSE.equals(options.get(CoreXml.OPTION_CHECK_PRODUCT_TYPE)))
        {
            String product = atts.getValue("product");
            String expected = CJProduct.getFamilyKey();
            // A missing attribute fails the check.
            if (product == null || !product.equals(expected))
                throw new CJRuntimeException("The XML document is for product \"" + product + "\", not \"" + expected + "\"");
        }
        if (!Boolean.FALSE.equals(options.get(CoreXml.OPTION_CHECK_DB_VERSION)))
        {
            String version = atts.getValue("version");
            // Revision 7 with subversion 3 expects exactly "7.3".
            String expected = CJProduct.getServerRevision() + "." + Core.getSubVersion();
            if (version == null || !version.equals(expected))
                throw new CJRuntimeException("The XML document is database version " + version + ", this server is version " + expected);
        }
    }

    /** Where the parser is, e.g. "line 12 of file:/tmp/x.xml", for messages. */
    protected String getSourceLocation()
    {
        if (locator == null)
            return "unknown location";
        return "line " + locator.getLineNumber() + " of " + locator.getSystemId();
    }

    protected void setParseError(String message)
    {
        setParseError(new CJException(message + " (" + getSourceLocation() + ")"));
    }

    protected void setParseError(CJException e)
    {
        parseErrorCount++;
        // Only the first error is kept; the count feeds the summary in getParseException.
        if (parseException == null)
            parseException = e;
        if (trace.general)
            trace.error("XML parse error: " + e.getMessage());
    }

    @Override
    public boolean hasParseErrors()
    {
        return parseException != null;
    }

    @Override
    public CJException getParseException()
    {
        // For three errors: the first message plus " (and 2 more errors)", with the first error as
        // cause.
        if (parseException != null && parseErrorCount > 1)
            return new CJException(parseException.getMessage() + " (and " + (parseErrorCount - 1) + " more errors)", parseException);
        return parseException;
    }
}
