package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.coreaccess.PrimitiveBinder;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspTagException;

/**
 * This class is a JAVA equivalent for the &ltarea&gt; tag used within
 * the &ltmap&gt; construct for image maps. It is used to create a link.
 * This tag must be used within the &ltmap&gt; tag.
 * <p>
 * Instances of this class allow a specific tree location to be
 * jumped to when the upon clicking on a named area within the image.
 * Each area may have one or more attributes.
 */
public class TagArea extends LinkBodyTagBase {
    private final static CJTrace trace = new CJTrace(TagArea.class);

    private String alt;
    private String coords;
    private String location;
    private String action;
    private String category;
    private String actionInstance;
    private String facet;
    private String mapId;
    private String shape;
    private String style;

    public void setAlt(String alt) {this.alt = alt;}
    public void setCoords(String coords) {this.coords = coords;}
    public void setLocation(String location) {this.location = location;}
    public void setAction(String action) {this.action = action;}
    @Override
    public void setCategory(String category) {this.category = category;}
    public void setActionInstance(String actionInstance) {this.actionInstance = actionInstance;}
    public void setFacet(String facet) {this.facet = facet;}
    public void setMapId(String mapId){this.mapId = mapId;}
    public void setShape(String shape){this.shape = shape;}
    public void setStyle(String style){this.style = style;}

    /**
     * Writes the &ltarea&gt; tag, defaulting the style to "linkText".
     */
    @Override
    protected void doStartTag_lvl5(Writer out) throws JspTagException {
        // A missing or empty style falls back to "linkText"; the default is kept until doRelease.
        if (style == null || style.length() == 0) {
            style = "linkText";
        }
        String link = createLink();
        try {
            out.write(link);
        } catch (IOException ioex) {
            throw new JspTagException("IO Error in doStartTag_lvl5" + ioex);
        }
    }

    private String createLink() {
        try {
            String hrefInfo = super.createLink(location, action, style, category, actionInstance, facet);
            StringBuffer areaTag = new StringBuffer("<area class=\"").append(style).append("\" href=\"").append(hrefInfo).append("\" ");
            if (alt != null) {
                areaTag.append("alt=\"").append(alt).append("\" ");
                areaTag.append("title=\"").append(alt).append("\" ");
            }
            areaTag.append("coords=\"").append(coords).append("\" ");
            areaTag.append("id=\"").append(mapId).append("\" ");
            areaTag.append("shape=\"").append(shape).append("\"/>");
            return areaTag.toString();
        } catch (CJRuntimeException e) {
            if (trace.verbose) {
                trace.error(e.getMessage(), e);
            }
            throw e;
        } catch (CJException e) {
            // the message holds the error link markup
            return e.getMessage();
        }
    }

    @Override
    protected String createErrorLink(String errorMessage) {
        StringBuffer buffer = new StringBuffer();
        // Attributes are appended without separating spaces.
        buffer.append("<area href=\"JavaScript: \"");

        if (alt != null) {
            buffer.append("alt=\"").append(alt).append("\"");
        }
        buffer.append("coords=\"").append(coords).append("\"");
        buffer.append("id=\"").append(mapId).append("\"");
        buffer.append("shape=\"").append(shape).append("\"/>");

        if (errorMessage != null) {
            // The error message is escaped with CJIO.js before it goes into the script string.
            buffer.append("<script>").append("throw new CJException.InvalidValue('" + CJIO.js(errorMessage) + "');").append("</script>");
        }
        return buffer.toString();
    }

    /*
    * Nothing is written at the end of the tag.
    */
    @Override
    protected void doEndTag_lvl5(Writer out, PrimitiveBinder primBinder) throws JspTagException {

    }

    @Override
    public void doRelease() {
        // Clears isRemote in the base class as well as this tag's own attributes.
        super.doRelease();
        alt = null;
        coords = null;
        location = null;
        action = null;
        category = null;
        actionInstance = null;
        facet = null;
        mapId = null;
        shape = null;
        style = null;
    }
}
