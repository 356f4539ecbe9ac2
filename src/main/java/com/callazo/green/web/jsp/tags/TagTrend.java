/*
 * Writes an iframe showing a trend graph that GraphManagerFactory resolves from the current tree
 * location of a PlatformUserSession plus the locationstring path. The graph's content URL becomes
 * the iframe source. Width and height are turned into CSS lengths by their setters and feed the
 * iframe attributes, a wrapping div style and the URL query. On pages whose request attribute
 * pagetype is "graphics", the URL gets interactive=false, the background color comes from request
 * scope, and the frame stays hidden until it loads. A successful render ends with doRelease, which
 * clears every attribute except id.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.addonsupport.web.IncludeContext;
import com.callazo.green.addonsupport.web.URLBase;
import com.callazo.green.addonsupport.web.UserContext;
import com.callazo.green.addonsupport.web.UserContextFactory;
import com.callazo.green.addonsupport.web.graph.Graph;
import com.callazo.green.addonsupport.web.graph.GraphManagerFactory;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.directaccess.LocationReference;
import com.callazo.green.directaccess.LocationReferenceFactory;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.jsp.IncludeContextImpl;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

/**
 * This tag resolves a trend graph and embeds its content in an iframe
 */
public class TagTrend extends TagBase {
    /**
     * Written into the iframe's id attribute when set; doRelease does not clear it.
     */
    protected String id;    // id of the IFrame that is created
    protected String fontsize;
    protected String titlefont;
    protected String width, height;
    protected String locationstring;

    public void setId(String value) {
        id = value;
    }

    public void setWidth(String value) {
        // The value must be non-null; for example "300" becomes "300px" while "50%" is kept as is.
        if (value.endsWith("%")) {
            width = value;
        } else {
            width = value + "px";
        }
    }

    public void setHeight(String value) {
        if (value.endsWith("%")) {
            height = value;
        } else {
            height = value + "px";
        }
    }

    public void setLocationstring(String value) {
        // A null path is stored as an empty string.
        locationstring = (value == null) ? "" : value;
    }

    public String getId() {
        return id;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public String getLocationstring() {
        return locationstring;
    }

    public void setFontsize(String value) {
        fontsize = value;
    }

    public void setTitlefont(String value) {
        titlefont = value;
    }

    public String getFontsize() {
        return fontsize;
    }

    public String getTitlefont() {
        return titlefont;
    }


    @Override
    public void generateCode_lvl5(Writer writer, PrimitiveBinder primBinder) throws JspTagException {
        Graph graph = null;

        try {
            WebBrowserSession wbs = (WebBrowserSession) getUserSession();
            // Guards against null because doRelease resets locationstring to null after each
            // render.
            String pathString = locationstring == null ? "" : locationstring;
            UserSession userSession = primBinder.getCoreDataSession().getUserSession();
            // Only a PlatformUserSession supplies the current tree location that the graph path is
            // resolved from, so any other session is logged as a fault and rejected.
            if (!(userSession instanceof PlatformUserSession)) {
                String msg = "Trend tag can't render without a PlatformUserSession";
                CoreProduct.logFault(msg);
                throw new JspTagException(msg);
            }
            CoreNode baseLocation = ((PlatformUserSession) userSession).getCurrentTreeLocation();
            UserContext userContext = UserContextFactory.create(wbs);
            LocationReference locationRef = LocationReferenceFactory.fromNode(baseLocation);
            graph = GraphManagerFactory.instance().resolve(userContext, locationRef, pathString);
            // An unresolved path produces a localized Could_not_find_trend message with
            // locationstring as parameter 0, written as a script that throws; this return skips
            // doRelease.
            if (graph == null) {
                TagI18NText newTextObj = new TagI18NText();

                String param = locationstring;
                newTextObj.addReplacableParameters(0, param);
                newTextObj.setSkipextrahtml("true");
                String text = newTextObj.getText("Could_not_find_trend", "main", pageContext, wbs);

                writer.write("\n" + "<SCRIPT>\nthrow new CJException.InvalidValue('" + text +
                                "');" + "</SCRIPT>");
                return;
            }
            // Each unset attribute leaves its string empty so the tag omits it; the div style is
            // only built when width and height are both set.
            String idString = "";
            if (id != null) {
                idString = " id=\"" + id + "\"";
            }
            String widthString = "";
            if (width != null) {
                widthString = " width=\"" + width + "\"";
            }
            String heightString = "";
            if (height != null) {
                heightString = " height=\"" + height + "\"";
            }
            String styleString = "";
            if (width != null && height != null) {
                styleString = " style=\"width:" + width + "; height:" + height + "; display:inline-block;\"";
            }

            boolean onGraphicsPage = isOnGraphicsPage();

            IncludeContext ctx = new IncludeContextImpl(getBackgroundColor(onGraphicsPage));
            URLBase contentURL = graph.getContentURL(ctx);
            if( onGraphicsPage ) {
                contentURL.addQuery("interactive", "false");
            }
            // Width and height are passed as stored, including the px or % suffix the setters
            // added.
            contentURL.addQuery("width", width);
            contentURL.addQuery("height", height);
            // The onload handler registers the frame through AddOn.registerBuiltIn and shows it,
            // so on graphics pages the initially hidden frame appears only once its content has
            // loaded.
            writer.write("<div" + styleString + ">" +
                    "<iframe " + idString + " onload=\"" +
                    "AddOn.registerBuiltIn(this); " +
                    "this.style.visibility = 'visible';\"" + " src=\"" + contentURL.toString() + "\"" +
                    widthString +
                    heightString +
                    " tabIndex=\"1\" seamless=\"seamless\" scrolling=\"no\" frameborder=\"0\" " +
                    "style=\"border-style:none; visibility:" + (onGraphicsPage ? "hidden" : "visible") +";\"" +
                    "></iframe>" +
                    "</div>");
        }
        catch (IOException ex) {
            // I/O failures are rethrown carrying only the exception's text.
            throw new JspTagException(ex.toString());
        }

        doRelease();
    }

    private boolean isOnGraphicsPage() {
        // Calling equals on the literal makes a missing attribute count as not a graphics page.
        return ( "graphics".equals( pageContext.getAttribute("pagetype", PageContext.REQUEST_SCOPE )  ) );
    }

    /**
     * The color comes from request scope on graphics pages and from session scope otherwise, and
     * falls back to #D5D5D5 when that scope has no value.
     */
    private String getBackgroundColor( boolean onGraphicsPage ){
        String color;

        if( onGraphicsPage ){
            color = (String)pageContext.getAttribute("bg_color", PageContext.REQUEST_SCOPE);
        }else{
            color = (String)pageContext.getAttribute("color_stdBg", PageContext.SESSION_SCOPE);
        }

        if( color == null ){
            color = "#D5D5D5";
        }

        return color;
    }

    @Override
    public void doRelease() {
        fontsize = null;
        titlefont = null;
        width = null;
        height = null;
        locationstring = null;
    }
}
