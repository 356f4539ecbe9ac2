/*
 * Turns a UICcnDiscoveryState into the HTML shown in a discovery status cell. The constructor
 * picks a localized text, a CSS class suffix and an icon for the state, reading from the
 * StaticText and network-messages resources. generateHtml wraps those values in a div, an icon and
 * a span, and generateProgressHtml adds a percent label and a bar. The hover script is always
 * attached, and the click script only for the two mismatch states.
 */
package com.callazo.green.web.ccn.autodiscovery.ccnweb2;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.web.discovery.bacnet.UIState;

import java.util.Locale;

public class CcnDiscoveryStateHtml {
    public static final String ICON_ERROR = "/_common/lvl5/graphics/icons/download/failure.png";
    public static final String ICON_DOWNLOAD = "/_common/lvl5/graphics/icons/download/download.png";
    public static final String ICON_INFO = "/_common/lvl5/graphics/icons/info.gif";
    public static final String ICON_CHECK = "/_common/lvl5/graphics/icons/check.gif";

    /**
     * The field values set here are the defaults. A state with no case in the switch keeps an
     * empty text, the blank icon and the plain stateText class.
     */
    UICcnDiscoveryState state;
    String text = "";
    String textStyle = "stateText";
    String icon = "/_common/lvl5/graphics/main/blank.gif";
    String iconStyle = "stateImg";
    /**
     * Set only for TYPE_MISMATCH and MISMATCH; it makes the span carry the onclick script.
     */
    boolean handler;

    public CcnDiscoveryStateHtml(UICcnDiscoveryState state, Locale locale) {
        PropertyResource resource =  new PropertyResource(locale,"StaticText");
        PropertyResource resource2 =  new PropertyResource(locale,"network-messages");
        this.state = state;
        // The appended class suffixes group the states: stateResolve for mismatches, stateAction
        // when the user must act, stateActive while downloading and stateError for failures.
        switch (state) {
            case EXISTING:
                text = "";
                icon = ICON_CHECK;
                break;

            case UNKNOWN:
                text = "";
                break;

            case NEW:
                text = resource.lookup("New_Equipment");
                icon = ICON_INFO;
                break;

            case EQ_DEF_MISMATCH:
                text = resource.lookup("New_Version_Applied");
                icon = ICON_INFO;
                break;

            case TYPE_MISMATCH:
                text = resource.lookup("Classification_Mismatch");
                textStyle = textStyle + " stateResolve";
                icon = ICON_ERROR;
                handler = true;
                break;

            case MISMATCH:
                text = resource.lookup("Model_Mismatch");
                textStyle = textStyle + " stateResolve";
                icon = ICON_ERROR;
                handler = true;
                break;
            case RESCAN_REQUIRED:
                text = resource.lookup("Rescan_Required");
                textStyle = textStyle + " stateAction";
                icon = ICON_ERROR;
                break;

            case DOWNLOADING:
                // These keys are built by joining "controller_status_short_" with the matching
                // UIState key, so the download and communication texts come from the network
                // messages resource.
                text = resource2.lookup("controller_status_short_" + UIState.DOWNLOADING.getKey());
                textStyle = textStyle + " stateActive";
                icon = ICON_DOWNLOAD;
                break;

            case DOWNLOAD_REQUIRED:
                text = resource2.lookup("controller_status_short_" + UIState.NEEDS_DOWNLOAD.getKey());
                textStyle = textStyle + " stateAction";
                icon = ICON_INFO;
                break;

            case DOWNLOAD_FAILED:
                text = resource2.lookup("controller_status_short_" + UIState.DOWNLOAD_FAILED.getKey());
                textStyle = textStyle + " stateError";
                icon = ICON_ERROR;
                break;

            case UNPLUGGED:
                text = resource2.lookup("controller_status_short_" + UIState.UNPLUGGED.getKey());
                textStyle = textStyle + " stateError";
                icon = ICON_ERROR;
                break;

            case NO_COMM:
                text = resource2.lookup("controller_status_short_" + UIState.NO_COMM.getKey());
                textStyle = textStyle + " stateError";
                icon = ICON_ERROR;
                break;
        }
    }

    public String generateHtml(String contentClass){
        // For example, NEW with class "cell" yields a div with the hover script, an info icon img,
        // and a span of class "stateText" holding the New_Equipment text.
        return createHtmlPrefix(contentClass) + getText() + createHtmlSuffix();
    }

    public String generateProgressHtml(String contentClass, int percent){
        // The bar div is placed after the closing div, and the percent is written into the width
        // style as given, with no clamping.
        return createHtmlPrefix(contentClass) + percent + "% " + getText() + createHtmlSuffix() + getProgressBarHtml(percent);
    }

    private String createHtmlPrefix(String contentClass){
        return "<div class=\"" + contentClass + "\"" + getHoverHandler() + "><nobr>" + getIconHtml() + "<span class=\"" + getTextStyle() + "\"" + getClickHandler() + ">";
    }

    private String getIconHtml(){
        return "<img class=\""+iconStyle+"\" src=\"" + getIcon() + "\"/>";
    }

    private String getProgressBarHtml(int percent){
        return "<div class=\"TableCtrl-State-bar\"><div class=\"TableCtrl-State-pct\" style=\"width:" + percent + "%;\"></div></div>";
    }

    private String createHtmlSuffix(){
        return "</span></nobr></div>";
    }

    private String getText() {
        return text;
    }

    private String getTextStyle() {
        return textStyle;
    }

    private String getIcon() {
        return icon;
    }

    private String getClickHandler(){
        if (handler){
            // The state's enum name is passed to the script as a quoted string, as in 'MISMATCH'.
            return " onclick=\"ccnStateRowHandler_Event(this,'"+state.name()+"')\"";
        } else {
            return "";
        }
    }

    private String getHoverHandler(){
        return " onmouseover=\"ccnStateRowHandler_HoverText(this,'"+state.name()+"')\"";
    }
}
