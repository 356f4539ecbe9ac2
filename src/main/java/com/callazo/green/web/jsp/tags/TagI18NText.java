package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.jsp.controls.MicroBlockContext;
import com.callazo.green.web.util.I18NTextHelper;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * JSP tag that prints localized text looked up by key, escaped for HTML or JavaScript according to
 * the session UI type, with {n} parameters and %mb% placeholders substituted.
 */
public class TagI18NText extends BodyTagSupport
{
    private static final CJTrace trace = new CJTrace(TagI18NText.class);

    private String key;

    //The name of the properties file. This is usually the jsp that is associated with the properties file
    private String resource;

    //By default the text is assumed to be put on the html page, used when it will be add to JS
    //    if true then the text is js escaped
    private boolean javaScript = false;

    //Locale language
    private String language;

    //Locale country
    private String country;

    //The class type for the span tag
    private String category = "normText";

    //Flag for checking if a category is set
    private boolean hasCategory = false;

    //Flag for skipping the extra span HTML
    private boolean skipExtraHtml = false;

    private boolean clearNbsp = false;

    private static I18NTextHelper helper = new I18NTextHelper();

    //The list of replacable parameters
    private Object[] replacableParameters = new String[10];
    private String mbReferenceName;

    public void setKey(String value)
    {
        key = value;
    }

    public void setResource(String value)
    {
        resource = value;
    }

    public void setJs(String value)
    {
        javaScript = (value == null) ? false : value.equalsIgnoreCase("true");
    }

    public void setLanguage(String value)
    {
        language = value;
    }

    public void setCountry(String value)
    {
        country = value;
    }

    public void setCategory(String value)
    {
        category = value;
        hasCategory = true;
    }

    public void setSkipextrahtml(String value)
    {
        skipExtraHtml = (value == null) ? false : value.equalsIgnoreCase("true");
    }

    public void setClearnbsp(String value)
    {
        clearNbsp = (value == null) ? false : value.equalsIgnoreCase("true");
    }

    public String getKey()
    {
        return key;
    }

    public String getResource()
    {
        return resource;
    }

    public String getJs()
    {
        return String.valueOf(javaScript);
    }

    public String getLanguage()
    {
        return language;
    }

    public String getCountry()
    {
        return country;
    }

    public String getCategory()
    {
        return category;
    }

    public String getSkipextrahtml()
    {
        return String.valueOf(skipExtraHtml);
    }

    public String getClearnbsp()
    {
        return String.valueOf(clearNbsp);
    }

    /**
     *
     * Add a value to the replacableParameters object.
     * 
     * @param index The index to replace.
     * @param value The value to replace the index with.
     */
    public void addReplacableParameters(int index, String value)
    {
        // The index is the MessageFormat argument number, so index 2 fills {2}.
        replacableParameters[index] = value;
    }

    /**
     * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
     */
    public int doEndTag() throws JspException
    {
        try
        {
            PlatformUserSession us = null;
            String uiType = null;
            Locale loc = null;
            // With no valid session, the tag falls back to the language and country attributes and
            // treats the page as lvl5. If the language attribute is also absent, nothing is
            // printed.
            try
            {
                us = (PlatformUserSession)getUserSessionFromContext(pageContext);
                uiType = us.getUIType();
                loc = us.getOperator().getUserLocale();
            }
            catch(CJInvalidSessionException ex)
            {
                if(language == null)
                {
                    trace.error("Could not get the language from usersession or tag attribute ", ex);
                    return SKIP_BODY;
                }
                //The language tag should be valid
                loc = new Locale(language, ((country == null) ? "" : country));
                uiType = "lvl5";
            }
            // A request attribute named mbrefname takes priority over the session's current tree
            // location.
            mbReferenceName = (String)pageContext.getAttribute("mbrefname", PageContext.REQUEST_SCOPE);

            if (mbReferenceName == null && us != null && us.getCoreDataSession() != null && us.getCurrentTreeLocation() != null) {

                mbReferenceName = us.getCurrentTreeLocation().getReferenceName();
            }
            String text = getText(key, resource, pageContext, uiType, loc);
            if (mbReferenceName != null)
            {
                text = replacePlaceholder(text);
            }
            pageContext.getOut().print(text);
        }
        catch (Exception ex)
        {
            trace.error("Problem in TagI18NText ", ex);
        }

        return EVAL_PAGE;
    }

    /**
     * Returns the micro block name from the cjMBPropertyPage request attribute, or null when that
     * attribute is absent, of another type, or holds an empty name.
     */
    public String getDefaultBlockName()
    {
        Object cjMBPropertyPage = pageContext.getAttribute("cjMBPropertyPage", PageContext.REQUEST_SCOPE);
        String cjMicroBlockName = null;
        String blockname = null;
        if (cjMBPropertyPage != null && cjMBPropertyPage instanceof MicroBlockContext)
        {
            cjMicroBlockName = ((MicroBlockContext) cjMBPropertyPage).getMicroBlockName();
        }
        if (cjMicroBlockName != null && cjMicroBlockName.length() == 0)
        {
            cjMicroBlockName = null;
        }
        if ((blockname == null) && (cjMicroBlockName != null))
        {
            blockname = cjMicroBlockName;
        }
        return blockname;
    }

    public String getText(String key, String resource, PageContext context, String uiType, Locale loc)
    {
        String text = null;

        if (resource == null)
        {
            text = helper.getTextByPageType(key, null, context, uiType, loc);
        }
        else
        {
            text = helper.getTextByResource(key, null, resource, context, loc);
        }

        // A missing key shows up on the page as ??key??, so it is visible without breaking the
        // page.
        if (text == null)
        {
            text = "??" + key + "??";
        }
        else
        {
            // Single quotes are doubled before MessageFormat runs, because MessageFormat treats a
            // lone quote as the start of a quoted section and drops it. "don't" would otherwise
            // print as "dont".
            if (text.indexOf("'") > -1)
            {
                text = text.replaceAll("'", "''");
            }

            //This is the default i.e. resource will be used in an html file
            if (!javaScript)
            {
                text = escapeText(text, uiType);

                if (clearNbsp)
                {
                  text = text.replaceAll("&nbsp;", " ");
                }
            }

            //Now if we have any replacable parameters then substitute them in to the string
            MessageFormat mf = new MessageFormat(text);
            text = mf.format(replacableParameters);

            //Now if i18n text will be used from JS then just do a js escape on it
            if (javaScript)
            {
                text = escapeText(text, uiType);
            }
        }
        return text;
    }

    /**
     * Look up the text using the UI type and locale of the given UserSession.
     *
     * @return the text, or null if there is no UserSession
     */
    public String getText(String key, String resource, PageContext context, UserSession us)
    {
        // Throws NullPointerException if the session has no operator.
        return (us == null) ? null : getText(key, resource, context, us.getUIType(), us.getOperator().getUserLocale());
    }

    /**
     * Return the current UserSession from the pageContext
     *
     * @return the current UserSession set in the pageContext
     *
     * @throws CJInvalidSessionException if the session is not valid
     */
    public UserSession getUserSessionFromContext(PageContext context) throws CJInvalidSessionException
    {
        UserSession us = (UserSession)context.getAttribute("usersession");
        if (us == null)
        {
          try
          {
              us = PlatformUserSession.findCurrentSession((HttpServletRequest)context.getRequest());
              // The session is cached in page scope, so later tags on the same page skip the
              // lookup.
              context.setAttribute("usersession", us);
          }
          catch (ServletException ex)
          {
              throw new CJInvalidSessionException("Could not get the HttpServletRequest from the "
                      + "PageContext so was unable to find the UserSession");
          }
        }
        return us;
    }

    /**
     * Only key and resource are reset. The flags, the locale attributes and the parameter array
     * carry over to the next use if the container reuses this instance.
     */
    public void release()
    {
        key = null;
        resource=null;
    }


    /**
     * Replaces every %mb% with mbReferenceName. The loop only ends if mbReferenceName does not
     * itself contain %mb%.
     */
    public String replacePlaceholder(String input)
    {
        String retVal = input;

        while (retVal.indexOf("%mb%") >= 0)
        {
            retVal = retVal.substring(0, retVal.indexOf("%mb%")) +
                    mbReferenceName +
                    retVal.substring((retVal.indexOf("%mb%") + "%mb%".length()));
        }
        return retVal;
    }


    //Note that this escaping changes when the UIType is lvl5/java !!!
    private String escapeText(String text, String uiType)
    {
        if(uiType.equals("lvl5"))
        {
            if (javaScript)
            {
                return CJIO.js(text);
            }
            else
            {
                if (skipExtraHtml)
                {
                    return CJIO.html(text);
                }
                else
                {
                    return this.formatString(CJIO.html(text));
                }
            }
        }
        else if(uiType.equals("java"))
        {
            return this.formatString(CJIO.html(text));
        }
        else
        {
            //we should have had a valid uiType coming in if not leave the text as is
            return text;
        }
    }

    //See if we have any replacable parameters in the string; if so wrap the text around them in spans
    private String formatString(String param)
    {
        //String now contains information that could replaced by java so add the span around the params
        final String regex = "\\{[0-9]\\}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(param);
        int x = 0;
        int y = 0;
        if (!matcher.find())
        {
            // Without placeholders, a span is added only if a category was set explicitly. With
            // placeholders, every run of text is wrapped using the default normText class.
            if (hasCategory)
            {
               return "<span class=\"" + category + "\">" + param + "</span>";
            }
            else
            {
                return param;
            }
        }
        else
        {
            StringBuffer value = new StringBuffer();
            //Convert the spaces if there are any
            param = CJIO.escape(param, new char[] {' '}, new String[] {"&nbsp;"}, true);
            matcher = pattern.matcher(param);
            while(matcher.find(x))
            {
                // Takes the next '{' after x as the start of the match. An earlier non-placeholder
                // '{' such as {a} would be mistaken for it. Example: "a {0} b" gives span
                // "a&nbsp;", then "{0}", then span "&nbsp;b".
                y = param.indexOf('{', x);
                value.append("<span class=\"").append(category).append("\">");
                value.append(param.substring(x, y));
                value.append("</span>");
                value.append(param.substring(y, y+3));
                x = y + 3;
            }
            value.append("<span class=\"").append(category).append("\">");
            value.append(param.substring(x));
            value.append("</span>");
            return value.toString();
        }
    }
}
