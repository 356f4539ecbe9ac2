package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.coreaccess.PrimitiveBinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Body tag that transforms its XML body with an XSL stylesheet of the web app and writes the
 * result in its place. The stylesheet path (relative to the web app root) comes from the xslurl
 * attribute or from a nested TagXslInclude. Without a stylesheet the body is written unchanged.
 */
public class TagXsl extends BodyTagBase
{
    private static final CJTrace trace = new CJTrace(TagXsl.class);

    /**
     * Indexes 0 to 8 are the base parameters, and xslurl follows them.
     */
    protected static final int XSLURL = 9;

    /**
     * One slot more than the highest index.
     */
    private static String[] paramNames = new String[XSLURL + 1];

    static
    {
        BaseTagHelper.initBaseParamNames(paramNames);

        paramNames[XSLURL] = "xslurl";
    }

    public TagXsl()
    {
        tagHelper.setParameterValueArray(new String[paramNames.length]);
    }

    public TagXsl(PageContext pageContext)
    {
        this.pageContext = pageContext;
        tagHelper.setParameterValueArray(new String[paramNames.length]);
    }

    public void setXslurl(String value)
    {
        tagHelper.setParameter(XSLURL, value);
    }

    public String getXslurl()
    {
        return tagHelper.getParameter(XSLURL);
    }

    @Override
    protected void doRelease()
    {
        tagHelper = null;
    }

    /**
     * Nothing is written at the start tag. All output is written at the end tag.
     */
    @Override
    protected void doStartTag_lvl5(Writer writer) throws JspTagException
    {
    }

    @Override
    protected void doAfterBody_lvl5(Writer writer) throws JspTagException
    {
        // the body is kept in the body content and transformed at the end tag
    }

    @Override
    protected void doEndTag_lvl5(Writer writer, PrimitiveBinder primBinder) throws JspTagException
    {
        BodyContent body = getBodyContent();
        // A missing body is treated as empty text.
        String xml = body == null ? "" : body.getString();
        String xslUrl = getXslurl();
        try
        {
            // A missing or empty xslurl writes the body unchanged.
            if (xslUrl == null || xslUrl.isEmpty())
            {
                writer.write(xml);
                return;
            }
            // getResourceAsStream needs a path that starts with "/", so a relative path is made
            // root-relative; for example, xsl/a.xsl becomes /xsl/a.xsl.
            String path = xslUrl.startsWith("/") ? xslUrl : "/" + xslUrl;
            try (InputStream xsl = pageContext.getServletContext().getResourceAsStream(path))
            {
                // JspTagException is not caught below, so this message reaches the caller
                // unchanged.
                if (xsl == null)
                    throw new JspTagException("Stylesheet not found: " + path);
                TransformerFactory factory = TransformerFactory.newInstance();
                // Secure processing restricts what the stylesheet may do, such as calling
                // extension functions.
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                // The factory and the stylesheet are created anew each time the tag ends.
                Transformer transformer = factory.newTransformer(new StreamSource(xsl));
                // The result streams straight into the writer, so part of it may already be
                // written when a transformation fails.
                transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(writer));
            }
        }
        catch (IOException | TransformerException e)
        {
            // The cause is logged here; the rethrown exception carries only its message.
            trace.error("Cannot transform with " + xslUrl, e);
            throw new JspTagException("XSL transformation failed: " + e.getMessage());
        }
    }
}
