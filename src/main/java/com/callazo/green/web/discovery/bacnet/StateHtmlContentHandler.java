/*
 * Renders the discovery state of a data entry as an HTML fragment for a table column. The
 * constructor precomputes one StateHtmlGenerator per state for the given locale, keyed by state
 * name, or by DOWNLOADING plus a detail suffix. getData reads the UIState from the source
 * attribute: DOWNLOADING yields a progress line and bar built from the Percent attribute, and
 * other states yield the state text plus an optional debug-mode marker. Prefix and suffix helpers
 * wrap each variant in the same div, nobr and span structure.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.GenericContentHandler;
import com.callazo.green.web.util.Item;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StateHtmlContentHandler extends GenericContentHandler
{
    private DiscoveryDataAttribute sourceAttribute;
    private Map<String, StateHtmlGenerator> stateHtmlGenerators;

    /**
     * Reads the state from the same attribute that the handler serves.
     */
    public StateHtmlContentHandler(DiscoveryDataAttribute attribute, Locale locale)
    {
        super(attribute.attr());
        stateHtmlGenerators = createGenerators(locale);
        this.sourceAttribute = attribute;
    }

        /**
         * Serves StateHtml while reading the state from State.
         */
        public StateHtmlContentHandler(Locale locale)
    {
        super(DiscoveryDataAttribute.StateHtml.attr());
        stateHtmlGenerators = createGenerators(locale);
        this.sourceAttribute = DiscoveryDataAttribute.State;
    }

    public Object getData(DataEntry entry, Item context)
    {
        UIState state = (UIState) entry.getAttribute(sourceAttribute.attr());
        boolean isDebugMode = false;
        // Checked first so entries without the attribute count as not in debug mode; a present but
        // null value would fail on unboxing.
        if(entry.hasAttribute(DiscoveryDataAttribute.DeBugMode.attr())){
          isDebugMode = (Boolean) entry.getAttribute(DiscoveryDataAttribute.DeBugMode.attr());
        }
        
        if (state == UIState.DOWNLOADING)
        {
            // Entries other than DeviceDataEntry fall back to the NONE detail.
            UIStateDetail detail = UIStateDetail.NONE;
            if(entry instanceof DeviceDataEntry)
                detail = ((DeviceDataEntry)entry).getDownloadDetail();

            // Downloading entries must carry a Percent value, since it is unboxed to int.
            int percent = (Integer) entry.getAttribute(DiscoveryDataAttribute.Percent.attr());
            return getProgressHtml(state, detail, percent);
        }

        return getHtml(state, isDebugMode);
    }

    /**
     * Finds only states stored under their bare name, which createGenerators does for all but
     * DOWNLOADING.
     */
    public String getHtml(UIState state, boolean isDebugMode)
    {
        StateHtmlGenerator info = stateHtmlGenerators.get(state.name());
        return createHtmlPrefix(info) + info.getText() + getDebugModeInfo(isDebugMode) + createHtmlSuffix();
    }

    private String getDebugModeInfo(boolean isDebugMode)
    {
        if(isDebugMode)
        {
            // Looked up in the system locale, not the constructor's locale, and reloaded on every
            // call.
            PropertyResource pr = new PropertyResource(LanguageManager.getSystemLocale(), "network-messages");

            return " <b><font class=\"stateError\"> - " + pr.lookup("Debug_Mode_Controller_Status_Msg") + "</font></b>";
        }
        else
            return "";
    }

    public String getProgressHtml(UIState state, UIStateDetail detail, int percent)
    {
        StateHtmlGenerator info = stateHtmlGenerators.get(state.name() + detail.getKeySuffix());
        // For percent 40 the text starts "40% " before the state text and the bar below gets
        // width:40%; the value is used as given.
        return createHtmlPrefix(info) + percent + "% " + info.getText() + createHtmlSuffix() + getProgressBarHtml(percent);

    }

    private String getProgressBarHtml(int percent)
    {
        return "<div class=\"TableCtrl-State-bar\">" +
                "<div class=\"TableCtrl-State-pct\" style=\"width:" + percent + "%;\">" +
                "</div>" +
                "</div>";
    }

    private String createHtmlPrefix(StateHtmlGenerator info)
    {
        // Opens div, nobr and span; createHtmlSuffix closes them in reverse order, so the two must
        // be used together.
        return "<div class=\"TableCtrl-State-text\"" + info.getHoverHandler() + ">" +
                    "<nobr>" +
                        info.getIcon() +
                        "<span class=\"" + info.getTextStyle() + "\"" + info.getClickHandler() + ">";

    }

    private String createHtmlSuffix()
    {
        return        "</span>" +
                    "</nobr>" +
                "</div>";
    }
    /**
     * One shared PropertyResource feeds every generator; DOWNLOADING gets one entry per
     * UIStateDetail, so getProgressHtml can find name plus suffix.
     */
    private static Map<String, StateHtmlGenerator> createGenerators(Locale locale)
    {
        PropertyResource resource = new PropertyResource(locale, "network-messages");

        Map<String, StateHtmlGenerator> generators = new HashMap<String, StateHtmlGenerator>();
        for (UIState state : UIState.values())
        {
            if (state == UIState.DOWNLOADING)
            {
                for(UIStateDetail stateDetail : UIStateDetail.values())
                {
                    StateHtmlGenerator uiStateHtml = new StateHtmlGenerator(UIState.DOWNLOADING, stateDetail, resource);
                    generators.put(UIState.DOWNLOADING.name() + stateDetail.getKeySuffix(), uiStateHtml);
                }
            }
            else
            {
                StateHtmlGenerator uiStateHtml = new StateHtmlGenerator(state, resource);
                generators.put(state.name(), uiStateHtml );
            }
        }
        return generators;
    }
}
