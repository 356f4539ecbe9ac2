/*
 * Renders a discovery-table cell as an HTML link: clicking it calls configRowHandlerWebComm_Event
 * with the device path, the driver's node type and the device's node type. The device is read from
 * the row's CoreNode attribute. Only the attribute-based constructor looks up the localized hover
 * text.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.GenericContentHandler;
import com.callazo.green.web.util.Item;

import java.util.Locale;

public class ConfigLinkContentHandler extends GenericContentHandler {

    private String icon = "/_common/lvl5/graphics/main/blank.gif";
    private String hoverText;

    public ConfigLinkContentHandler(DiscoveryDataAttribute attribute, Locale locale) {
        super(attribute.attr());
        PropertyResource resource = new PropertyResource(locale, "HoverText");
        // Hover text is the "Config_Driver" entry of the locale's "HoverText" resource.
        hoverText = resource.lookup("Config_Driver");
    }

    public ConfigLinkContentHandler(Locale locale) {
        super(DiscoveryDataAttribute.StateHtml.attr());
    }

    @Override
    public Object getData(DataEntry entry, Item item) {
        // The row's core node is cast to a hardware device, so this handler suits only device
        // rows.
        CoreHWDevice device = (CoreHWDevice) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
        return getHtml(device);
    }

    public String getHtml(CoreHWDevice device) {
        String gqlpath = device.getPath();
        // nodetype is the node type of the device's driver, and parenttype is the node type of the
        // device itself.
        String nodetype = NodeType.toString(device.getDriver().getNodeType());
        String parenttype = NodeType.toString(device.getNodeType());
        // Each handler argument goes through CJIO.js before it is placed in single quotes inside
        // the onclick attribute.
        return "<div class=\"TableCtrl-State-text\" onclick=\"configRowHandlerWebComm_Event(this,'" + CJIO.js(gqlpath) +
                "', '" + CJIO.js(String.valueOf(nodetype)) + "', '" + CJIO.js(String.valueOf(parenttype)) + "')\" title=\""
                + hoverText + "\"><nobr><img class=\"configImage\"" +
                " src=\"" +
                "/_common/lvl5/skin/graphics/contextmenu/properties.gif" + "\"/></nobr></div>";
    }

}
