/*
 * Builds one Mismatch per parameter reported through process and gathers them into the list
 * returned by getMismatches. Every expression and value is HTML-escaped. The resolve direction is
 * upload unless the node needs writing or is an instance override. The parstamp entries _VERSION_
 * and _SYNC_VERSION_ get keys, localized labels and formatted times, and are inserted at the front
 * of the list. An exception passed to setError is only stored for getError.
 */
package com.callazo.green.web.commonheader;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.List;

public class ParameterMismatchConsumer implements ParameterUpload.ParameterMismatchConsumer {

	UserSession us;
	CoreEquipmentNode location;
	Exception error;
	PropertyResource pr;
	/**
	 * Version entries are inserted at index 0. When both appear, whichever was processed later
	 * ends up first.
	 */
	List<Mismatch> mismatches = new ArrayList<>();

	public ParameterMismatchConsumer(UserSession us, CoreEquipmentNode location) {
		this.us = us;
		this.location = location;
		pr = new PropertyResource(us.getOperator().getUserLocale(), "StaticText");
	}

	@Override
	public void process(CoreNode node, String expression,
			String dbValue, String fieldValue) throws Exception {

		Mismatch mismatch = new Mismatch(escapeHtml(expression), escapeHtml(dbValue), escapeHtml(fieldValue));
		boolean addToTop = false;
		// The direction is true (upload) when the node has no pending write. An instance override
		// below forces it to false.
		mismatch.resolveAsUpload = !node.getParNeedsWriting();

		CoreBACnetHWDevice myDevice = (CoreBACnetHWDevice)node.findMyDevice();
 		if (InstanceOverride.isAnInstanceOverride(node, myDevice))
 			mismatch.resolveAsUpload = false;

		// Only parstamp nodes get keys, which is what lets ParameterDetails.removeDetail find
		// them. Other nodes keep a null key.
		if (location.isMyParStamp(node)) {
			//Map the parameter keys into the PropertyResource for internationalization

			if ("_VERSION_".equals(expression)) {
				mismatch.key = ("_VERSION_");
				mismatch.label = pr.lookup("Version");
				// For CMnet locations the version values keep their escaped raw text. Otherwise
				// both values are converted using the user's locale and date and time formats,
				// which requires location to be a CoreBACnetEquipmentNode.
				if (!location.isInCategory(NodeType.PROTOCOL_CMNET)) {
					int timeFormat = us.getTimeFormat();
					int dateFormat = us.getDateFormat();
					mismatch.server = escapeHtml(((CoreBACnetEquipmentNode) location).convertParStampToString(pr.getLocale(), dbValue, dateFormat, timeFormat));
					mismatch.field = escapeHtml(((CoreBACnetEquipmentNode) location).convertParStampToString(pr.getLocale(), fieldValue, dateFormat, timeFormat));
				}
				addToTop = true;
			}

			if ("_SYNC_VERSION_".equals(expression)) {
				mismatch.key = ("_SYNC_VERSION_");
				mismatch.label = pr.lookup("Sync_Version");
				if (!location.isInCategory(NodeType.PROTOCOL_CMNET)) {
					int timeFormat = us.getTimeFormat();
					int dateFormat = us.getDateFormat();
					mismatch.server = escapeHtml(((CoreBACnetEquipmentNode) location).convertParStampToString(pr.getLocale(), dbValue, dateFormat, timeFormat));
					mismatch.field = escapeHtml(((CoreBACnetEquipmentNode) location).convertParStampToString(pr.getLocale(), fieldValue, dateFormat, timeFormat));
				}
				addToTop = true;
				// The sync version always resolves as upload, overriding both earlier direction
				// settings.
				mismatch.resolveAsUpload = true;
			}
		} else {
			//Skip nodes that are both downloaded and uploaded
			if (node.getIsDownloaded() && node.getIsUploaded())
				return;
		}
		//Mark nodes that exist only in the field or only in the database
		if (node.getNewlyCreated())
			mismatch.server = pr.lookup("only_in_field");
		else if (node.getMarkedForDelete())
			mismatch.field = pr.lookup("only_in_database");

		//Add version and sync_version to top of list
		if (addToTop)
			mismatches.add(0,mismatch);
		else
			mismatches.add(mismatch);

	}

	@Override
	public boolean doCommit() {
		//We will not perform any DB Updates
		return false;
	}

	@Override
	public void setError(Exception e) {
		this.error = e;
	}

	public Exception getError() {
		return error;
	}

	public List<Mismatch> getMismatches() {
		return mismatches;
	}

	/**
	 * Replaces the five HTML-significant characters with entities. For example, a<b & 'c' becomes
	 * a&lt;b &amp; &#39;c&#39;. Null passes through unchanged, so Mismatch still treats a missing
	 * value as null when setting different.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
