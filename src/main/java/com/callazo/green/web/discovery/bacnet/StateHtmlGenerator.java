/*
 * Turns a UIState into the pieces of an HTML status row: a short label looked up from a resource,
 * a string of CSS classes, an img tag and JavaScript event attributes. The constructor computes
 * every value once, so the getters only return stored results.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.PropertyResource;

public class StateHtmlGenerator
{
    UIState state;
    String text="";
    String textStyle ="stateText";
    
    String icon = "/_common/lvl5/graphics/main/blank.gif";
    String iconStyle = "stateImg";
    boolean handler = false;

    public StateHtmlGenerator(UIState state, PropertyResource resource)
    {
        this(state, UIStateDetail.ALL, resource);
    }

    /**
     * The label key joins a fixed prefix, the state's lowercased name and the detail suffix, so
     * NEEDS_DOWNLOAD with STAGE gives controller_status_short_needs_download_stage. The checks run
     * in order, so CONFIRMED gets the check icon while other ok states keep the blank image and
     * the plain style.
     */
    public StateHtmlGenerator(UIState state, UIStateDetail stateDetail, PropertyResource resource)
    {
        this.state = state;
        text = resource.lookup("controller_status_short_" + state.getKey() + stateDetail.getKeySuffix());

        String iconUrl = "/_common/lvl5/graphics/main/blank.gif";

        if (state.equals( UIState.CONFIRMED)){
            iconUrl = "/_common/lvl5/graphics/icons/check.gif";
        } else if (state.isChanging())
        {
            textStyle += " stateActive";
            if (state== UIState.UPLOADING)
                iconUrl = "/_common/lvl5/graphics/icons/download/upload.png";
            else if (state== UIState.DOWNLOADING)
                iconUrl = "/_common/lvl5/graphics/icons/download/download.png";
            else
                iconUrl = "/_common/lvl5/graphics/icons/download/pending.png";
        }
        else if (state.isResolvable())
        {
            textStyle += " stateResolve";
            // Only resolvable states turn on the click attribute returned by getClickHandler.
            handler = true;
        }
        else if (state.isActionable())
            textStyle += " stateAction";
        else if (state.isError())
        {
            textStyle += " stateError";
            iconUrl = "/_common/lvl5/graphics/icons/download/failure.png";
        }
        icon = "<img class=\""+iconStyle+"\" src=\""+iconUrl+"\"/>";

        // A missing resource entry leaves the label empty instead of null.
        if (text==null)
            text = "";

    }

    public String getText()
    {
        return text;
    }

    public String getTextStyle()
    {
        return textStyle;
    }

    public String getIcon()
    {
        return icon;
    }

    public String getClickHandler()
    {
        if (handler)
            return " onclick=\"stateRowHandler_Event(this,'"+state.name()+"')\"";
        else
            return "";
    }

    public String getHoverHandler()
    {
        return " onmouseover=\"stateRowHandler_HoverText(this,'"+state.name()+"')\"";
    }

}
