/*
 * Builds an HTML popup that lists a device's mismatches as rows of label, database value and
 * device value, and returns it as a JavaScript call to top.popupHTML. execute wraps the markup
 * from createMessageHtml in a page with a localized title and a stylesheet link. createMessageHtml
 * writes a heading naming the location, then a three-column table, and calls buildRow once per
 * mismatch. If the location's device cannot be found, the heading falls back to the device's
 * network and instance.
 */
package com.callazo.green.web.commonheader;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.discovery.bacnet.DeviceAddress;

import java.util.List;

/*

Display the mismatch detail data passed in the data param

 */
public class MismatchDetailsAction implements FollowUpAction {

    private static final CJTrace trace = new CJTrace(MismatchDetailsAction.class);

    MismatchDetailsAction virtual;

    UserSession us;
    List<Mismatch> data;
    DeviceAddress address;
    CoreNode location;

    public MismatchDetailsAction(UserSession us, CoreNode location, DeviceAddress address, List<Mismatch> data) {
        this.us = us;
        this.data = data;
        this.address = address;
        this.location = location;
    }

    public String execute() {
        if (trace.verbose)
            trace.info("Executing MismatchDetailsAction action: New Core Details will appear on page");

        PropertyResource pr = new PropertyResource(us.getOperator().getUserLocale(), "StaticText");

        StringBuilder sb = new StringBuilder();
        sb.append("<HTML><title>").append(pr.lookup("Details")).append("</title>");
        sb.append("<LINK ID=\"ctrlStyles\" REL=STYLESHEET TYPE=\"text/css\" HREF=\"/_common/lvl5/includes/properties_controlstyles_css.jsp\">");

        sb.append(createMessageHtml());

        sb.append("</HTML>");

        // The whole page is passed through CJIO.js before being placed between the single quotes
        // of the popupHTML argument.
        return "top.popupHTML('" + CJIO.js(sb.toString()) + "' )";
    }

    public String createMessageHtml() {
        PropertyResource pr = new PropertyResource(us.getOperator().getUserLocale(), "StaticText");

        StringBuilder sb = new StringBuilder();

        sb.append("<div class=\"normHeader\">");

        // This is the default heading, kept when findMyDevice throws CoreNotFoundException. For
        // example, network 5 and instance 1200 give the localized "Device" text followed by "
        // 5:1200".
        String description =
                pr.lookup("Device") + " " + address.getNetwork() + ":" + address.getInstance();
        try {
            // The device path and location name replace the default only when the lookup succeeds,
            // and only this form goes through CJIO.html.
            description = CJIO.html(location.findMyDevice().getDisplayPath() + " / " + location.getDisplayName());
        } catch (CoreNotFoundException ignored) {
        }
        sb.append(description);
        sb.append("</div><br><table cellpadding=0 cellspacing=0>");

        sb.append("<tr style=\"font-size:20px; font-weight:bold;\">");
        sb.append("<td nowrap class=\"normTextBold\" style=\"padding-left:10px; padding-right:5px; text-align:right\">").append(pr.lookup("Detail")).append("</td>");
        sb.append("<td nowrap class=\"normTextBold\" style=\"padding-left:5px\">").append(pr.lookup("Database")).append("</td>");
        sb.append("<td nowrap class=\"normTextBold\" style=\"padding-left:5px;\">").append(pr.lookup("Device")).append("</td>");

        // buildRow writes nothing for a SPACER, because its server and field are both empty. A
        // second row of non-breaking spaces is therefore added after it to show a visible blank
        // line between groups.
        for (Mismatch mismatch : data) {
            buildRow(mismatch, sb);
            if (mismatch == Mismatch.SPACER)
                buildRow(new Mismatch("&nbsp;", "&nbsp;", "&nbsp;"), sb);
        }
        sb.append("</table>");

        return sb.toString();
    }

    /**
     * Appends one table row and returns the same builder. A row whose server and field are both
     * empty strings adds nothing, which covers both Mismatch.SPACER and Mismatch.MISMATCH_ERROR.
     * Only the label cell changes style: alarmText when the two values differ, normText otherwise.
     * Values are appended as they are stored in the Mismatch.
     */
    StringBuilder buildRow(Mismatch mismatch, StringBuilder sb) {
        if ("".equals(mismatch.server) && "".equals(mismatch.field))
            return sb;

        String labelStyle = "";

        if (mismatch.different)
            labelStyle = "class=\"alarmText\" style=\"padding-left:10px; padding-right:5px; text-align:right;\"";
        else
            labelStyle = "class=\"normText\" style=\"padding-left:10px; padding-right:5px; text-align:right;\"";

        String valueStyle = "class=\"normText\" style=\"padding-left:5px;\"";

        sb.append("<tr><td nowrap ").append(labelStyle).append(">").append(mismatch.label).append("</td><td nowrap ").append(valueStyle).append(">").append(mismatch.server).append("</td><td nowrap ").append(valueStyle).append(">").append(mismatch.field).append("</td></tr>");

        return sb;
    }

}
