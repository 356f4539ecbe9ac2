/*
 * Builds an HTML popup comparing database and field values for a location's parameters and returns
 * it as a top.popupHTML JavaScript call. execute writes the head, then the body from
 * createMessageHtml, then the closing tags. If the list holds Mismatch.MISMATCH_ERROR, an error
 * text replaces the table. Otherwise the list is consumed from the front, and each SPACER starts a
 * new section with its own version header and table. Because items are removed as they are
 * rendered, the caller's list is empty afterwards, and a second call renders headers with no rows.
 */
package com.callazo.green.web.commonheader;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.ui.UserSession;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ParameterDetails implements FollowUpAction{
	private static final CJTrace trace = new CJTrace(ParameterDetails.class);
	UserSession us;
	/**
	 * Used for the description text and for the CMnet check that decides whether the Resolve
	 * column appears.
	 */
	CoreNode location;
	/**
	 * This list is shared with the caller and is modified in place by removeDetail and
	 * createDetailMessage.
	 */
	List<Mismatch> mismatches;

	public ParameterDetails(UserSession us, CoreNode location, List<Mismatch> mismatches){
		this.us = us;
		this.location = location;
		this.mismatches = mismatches;
	}

	public String execute(){
		if(trace.verbose) trace.info("In execute() for ParameterDetails");
		StringBuilder msg = new StringBuilder();
		addHeaderHtml(msg);
		msg.append(createMessageHtml());
		return complete(msg);
	}

	private void addHeaderHtml(StringBuilder msg) {
		PropertyResource pr = new PropertyResource(us.getOperator().getUserLocale(), "StaticText");
		msg.append("<HTML><head><title>").append(pr.lookup("Details")).append("</title>");
		msg.append("<LINK ID=\"ctrlStyles\" REL=STYLESHEET TYPE=\"text/css\" HREF=\"/_common/lvl5/includes/properties_controlstyles_css.jsp\">");
		msg.append("</head><BODY>");
	}

	public String createMessageHtml(){
		PropertyResource pr = new PropertyResource(us.getOperator().getUserLocale(), "StaticText");

 		StringBuilder msg = new StringBuilder();
 		msg.append("<div style=\"padding-left:20px;padding-right:20px\">");
 		if (hasMismatchError())
			generateErrorMessage(msg, pr);
		else
			createDetailMessage(pr, msg);
 		buildDialogEnd(msg);
 		return msg.toString();
 	}

	/**
	 * The match is by reference, so only the shared MISMATCH_ERROR constant counts. A new Mismatch
	 * whose label is "MISMATCH_ERROR" does not trigger the error text.
	 */
	private boolean hasMismatchError() {
		for(Mismatch mismatch : mismatches)
			if(mismatch == Mismatch.MISMATCH_ERROR) return true;
		return false;
	}

	private void generateErrorMessage(StringBuilder msg, PropertyResource pr) {
		msg.append("<div align=\"left\" class=\"normTextBold\">");
		msg.append(pr.lookup("Unable_to_get_mismatch_details"));
		msg.append(" ").append(getDescription()).append(". ");
		msg.append(pr.lookup("Try_again_another_location"));
		msg.append("</div>");
	}

	@NotNull
	private String getDescription() {
		String description = location.getParent().getDisplayPath() + " / " + location.getDisplayName();
		if (location.isInCategory(8192)){
			try {
				description = location.findMyDevice().getDisplayPath() + " / " + location.getDisplayName();
			} catch (CoreNotFoundException ignore) {
			}
		}
		return description;
	}

	private void createDetailMessage(PropertyResource pr, StringBuilder msg) {
		msg.append("<div align=\"left\" class=\"normTextBold\">");
		// For CMnet locations the Resolve header and the direction cell are both left out, so the
		// header and the rows keep the same number of columns.
		boolean isCMnet = location.isInCategory(NodeType.PROTOCOL_CMNET);
		msg.append(pr.lookup("Differences_between_field_and_database_values_for")).append(" ").append(getDescription()).append(":");
		msg.append("</div>");

		buildParstampHeaderInfo(pr, msg);

		// A first item whose field is exactly "&nbsp;&nbsp;" switches the first section to the
		// two-column control-program table. The flag is cleared at the first SPACER, so every
		// later section uses the standard layout.
		boolean inEquMismatchTable = isFirstMismatchControlProgram();
		if (inEquMismatchTable)
			buildEqTableStart(pr, msg, isCMnet);
		else
			buildTableStart(pr, msg, isCMnet);

		// Items are taken from index 0 and removed. As a result, when buildParstampHeaderInfo runs
		// after a SPACER, it searches only the items of the next section.
		while(mismatches.size() > 0){
			Mismatch mismatch = mismatches.remove(0);
			if (mismatch == Mismatch.SPACER){
				buildTableEnd(msg);
				buildParstampHeaderInfo(pr, msg);
				buildTableStart(pr, msg, isCMnet);
				inEquMismatchTable = false;
				continue;
			}
			String direction = "";
			// An arrow appears only for values that differ and have a decided direction. True
			// gives the left "Upload from Field" icon, false gives the right "Download to Field"
			// icon, and null leaves the cell empty.
			if(mismatch.different && mismatch.resolveAsUpload != null){
				if(mismatch.resolveAsUpload){
					direction = "<img src='/_common/lvl5/graphics/icons/download/left.png' title='Upload from Field'/>";
				} else {
					direction = "<img src='/_common/lvl5/graphics/icons/download/right.png' title='Download to Field'/>";
				}
			}
			msg.append("<tr><td>").append(mismatch.label).append("</td>");
			msg.append("<td>").append(mismatch.server).append("</td>");
			// Control-program rows have just two cells (label and status) to match the two headers
			// from buildEqTableStart.
			if (!inEquMismatchTable)
			{
				if (!isCMnet)
					msg.append("<td align=\"center\">").append(direction).append("</td>");
				msg.append("<td>").append(mismatch.field).append("</td>");
			}
			msg.append("</tr>");
		}
		buildTableEnd(msg);

	}

	@NotNull
	private String complete(StringBuilder msg) {
		msg.append("</BODY></HTML>");
		return "top.popupHTML('" + CJIO.js(msg.toString()) + "' )";
	}

	private boolean isFirstMismatchControlProgram() {
		// Returning false for an empty list keeps get(0) from throwing.
		if (mismatches.size() == 0)
			return false;
		String firstItemFieldValue = mismatches.get(0).field;
		return "&nbsp;&nbsp;".equals(firstItemFieldValue);
	}

	private void buildEqTableStart(PropertyResource pr, StringBuilder msg, boolean CMnet) {
		msg.append("<br/><table class=\"DataTable\" cellpadding=0 cellspacing=0 >\r\n");
		msg.append("<tr><th>").append(pr.lookup("Control_program")).append("</th>");
		msg.append("<th>").append(pr.lookup("Status")).append("</th></tr>");

	}

    private void buildTableStart(PropertyResource pr, StringBuilder msg, boolean CMnet) {
        msg.append("<table class=\"DataTable\" cellpadding=0 cellspacing=0 >\r\n");
        msg.append("<tr><th>").append(pr.lookup("Expression")).append("</th>");
        msg.append("<th>").append(pr.lookup("Database")).append("</th>");
		if(!CMnet)
			msg.append("<th>").append(pr.lookup("Resolve")).append("</th>");
		msg.append("<th>").append(pr.lookup("Device")).append("</th></tr>");
	}

	private void buildTableEnd(StringBuilder msg){
 		msg.append("</table>");
 	}

 	private void buildDialogEnd(StringBuilder msg){
 		msg.append("</div>");
 		msg.append("<br>");
 	}

 	/**
 	 * Pulls the current section's _VERSION_, _SYNC_VERSION_ and driver items out of the list, so
 	 * they show as header lines instead of table rows. The version item supplies both the database
 	 * and the controller change lines. The sync item supplies only its server value, shown as the
 	 * last resolve. Each missing item drops its line, but the inner table is still written even
 	 * when it ends up empty.
 	 */
 	private void buildParstampHeaderInfo(PropertyResource pr, StringBuilder msg){
 		Mismatch versionMismatch = removeDetail("_VERSION_");
 		Mismatch syncVersionMismatch = removeDetail("_SYNC_VERSION_");
 		Mismatch driverIntroMismatch = removeDetail("driver");

 		String dps = null;
 		String fps = null;
 		String sps = null;
 		if(versionMismatch != null){
 			dps = versionMismatch.server;
 			fps = versionMismatch.field;
 		}

 		if(syncVersionMismatch != null){
 			sps = syncVersionMismatch.server;
 		}

 		if (driverIntroMismatch != null){
 			msg.append("<div align=\"left\" class=\"normTextBold\">" + pr.lookup("Driver_Parameter_Differences") + "</div>");
		}

 		msg.append("<div><table class=\"normText\">");
 		if(dps != null)
 			msg.append("<tr><td align=\"left\">"+pr.lookup("Last_Database_Change")+" : </td><td align=\"left\">"+dps+"</td></tr>");
 		if(fps != null)
 			msg.append("<tr><td align=\"left\">"+pr.lookup("Last_Controller_Change")+" : </td><td align=\"left\">"+fps+"</td></tr>");
 		if(sps != null)
 			msg.append("<tr><td align=\"left\">"+pr.lookup("Last_Resolve")+" : </td><td align=\"left\">"+sps+"</td></tr>");
 		msg.append("</table></div>");
 	}

	/**
	 * Searches only up to the next SPACER, so a key belonging to a later section is left for that
	 * section's header. Only the first match is removed. Items built with the three-argument
	 * Mismatch constructor have a null key and never match.
	 */
	private Mismatch removeDetail(String keyName) {

		for (final Iterator<Mismatch> iterator = mismatches.iterator(); iterator.hasNext();) {
			Mismatch item = iterator.next();
			if (item == Mismatch.SPACER)
				break;
			if(keyName.equals(item.key)){
				iterator.remove();
 				return item;
			}
 		}
 		return null;
 	}
}
