package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.UIDetective;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * Screen sensitive text: shows the long or short key depending on the client's screen width.
 *
 */
public class TagI18NShortText extends TagI18NText {
    private static final CJTrace trace = new CJTrace(TagI18NShortText.class);
    private final int DEFAULT_WIDTH = 20;

    // Attributes.
    private String width;
    private String shortkey;
    private String longkey;

    /**
     * Get the width
     * @return String
     */
    public String getWidth() {
        return width;
    }
    /**
     * Get the shortkey
      * @return String
     */
    public String getShortkey() {
        return shortkey;
    }
    /**
     * Get the longkey
     * @return String
     */
    public String getLongkey() {
        return longkey;
    }
    /**
     * Set the width
     * @param width
     */
    public void setWidth(String width) {
        this.width = width;
    }

    /**
     * Set the shortkey
     * @param shortkey
     */
    public void setShortkey(String shortkey) {
        this.shortkey = shortkey;
    }

    /**
     * Set the longkey
     * @param longkey
     */
    public void setLongkey(String longkey) {
        this.longkey = longkey;
    }

    /**
     * Picks longkey text when the client screen is wider than the width attribute and shortkey
     * text otherwise. A missing or non-numeric width falls back to 20.
     */
    public int doEndTag() throws JspException {
        try {
        UserSession us = getUserSessionFromContext(pageContext);
        int width;
        if ( this.width == null ) {
            width = DEFAULT_WIDTH;
        } else {
            try {
            width = Integer.parseInt(this.width);
            } catch(NumberFormatException nfe) {
                if (trace.general) trace.error("Invalid width in TagI18NShortText using default");
                width = DEFAULT_WIDTH;
            }
        }

        String text = null;
        // With no resource given, keys are looked up in "SmallText".
        String smRes = getResource();
        if(smRes== null) {
            smRes = "SmallText";
        }
        // first check width of device
        ClientProfile clientProfile = UIDetective.getUserAgentProfile(((HttpServletRequest)pageContext.getRequest()).getSession());
        // The comparison is strict, so a screen exactly equal to the width gets the short text.
        if (clientProfile.getScreenWidth() > width) {
            //  Get the longkey text for the context (unicode).
            text = getText(longkey, smRes, pageContext, us);
        } else {
            //  Get the shortkey text for the context (unicode).
            text = getText(shortkey, smRes, pageContext, us);
        }

        //  Write the text to the output stream.
        pageContext.getOut().print(text);

    } catch (Exception e) {
            trace.error("Problem in TagI18NShortText ", e);
        }
        return Tag.EVAL_PAGE;
    }

    /**
     * Releases any resources we may have (or inherit)
     */
    public void release() {
        // Own fields are cleared before the parent releases its state.
        doRelease();
        super.release();
    }

    /**
     * Release class fields
      */
    public void doRelease() {
        // Attributes.
        width     = null;
        shortkey  = null;
        longkey   = null;
    }

}
