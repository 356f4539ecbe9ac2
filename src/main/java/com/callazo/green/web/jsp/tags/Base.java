package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJIO;
import com.callazo.green.web.Location;
import com.callazo.green.web.PlatformUserSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Generates the <i>base</i> tag in the jsp-generated HTML document, pointing
 * at the current page so that relative resources (css, javascript, images)
 * are resolved against it.
 **/
public class Base extends TagSupport
{
    /**
     * Text placed before the page URL in the base href; empty in normal use, so the href is only
     * the page path.
     */
    private static String unitTestPrefix = "";

    // To be used by unit test classes
    public static void resetUnitTestPrefix()
    {
        // Tests should call this afterwards, because the static prefix is shared by every request
        // and would otherwise affect later pages.
        unitTestPrefix = "";
    }

    // To be used by unit test classes
    public static void setUnitTestPrefix(String val)
    {
        unitTestPrefix = val;
    }

    public static String getUnitTestPrefix()
    {
        return unitTestPrefix;
    }

    /**
     * Fails with JspException when there is no current session or location, since any exception
     * here, including a NullPointerException, is wrapped.
     */
    public int doStartTag()
                throws javax.servlet.jsp.JspException
    {
        try
        {
            HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
            PlatformUserSession us = PlatformUserSession.findCurrentSession(request);
            Location loc = us.getLocationObject();

            pageContext.getOut().print("<base href=\"");
            String page = loc.getCurrentPage(us, request);
            pageContext.getOut().print(getUnitTestPrefix());
            // The page path is URL-path encoded before it goes into the href attribute.
            pageContext.getOut().print(CJIO.urlPath(page));
            pageContext.getOut().print("\"/>");

        }
        catch (Exception ex)
        {
            throw new JspException("Error creating base tag", ex);
        }

        // The tag writes a complete self-closed element, so any body content is ignored.
        return SKIP_BODY;
    }
}
