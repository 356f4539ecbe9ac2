/*
 * Runs an export of the current data session into a file under the product base directory, driven
 * by query parameters. generate_export runs the export, and cancel_export flags it as cancelled.
 * get_status reports progress, cancellation, completion, conflicts or failures as JavaScript
 * payloads. Generating returns an empty list, and its failures are queued and delivered by the
 * next get_status. Fields kept between calls tie the commands together, so get_status and
 * cancel_export act on the most recent generate_export.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.proxy.ProxyAopenMerger;
import com.callazo.green.core.proxy.ProxyConflict;
import com.callazo.green.core.proxy.ProxyConflictConstant;
import com.callazo.green.core.proxy.ProxyOperationInProgressException;
import com.callazo.green.web.ajax.payload.JscriptResponsePayload;
import com.callazo.green.web.ajax.payload.XValueChangesetPayload;
import com.callazo.green.web.ajax.payload.XValueQueryPayload;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;
import com.callazo.green.web.util.DeleteFileOnClose;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AopenExportRegistrant extends CjxRegistrant {

	private static final CJTrace trace = new CJTrace(AopenExportRegistrant.class);

	private File clippingFile;
	private boolean reportedIssues = false;
	private AopenExportClippingStatus clippingExportStatus;
	private AopenExportProxyConflictCollector exportConflictCollector;
	/**
	 * Failure payloads from the last generate_export, returned by one get_status, after which
	 * reportedIssues blocks further status until the next export resets both.
	 */
	private List exportFailures = new ArrayList();

	public AopenExportRegistrant(WebBrowserSession wbs) {
		super(wbs);
	}

	@Override
	public List handleQuery( XValueQueryPayload queryPayload ) {
		return process(queryPayload);
	}

	@Override
	public List handleChange( XValueChangesetPayload changesetPayload ) {
		return null;
	}

	public List process( XValueQueryPayload queryPayload )
	{
		final QueryParameters queryParams = queryPayload.getParms();

		List messagePayloads = new ArrayList();
		// Parameters are checked in this order, so a request carrying several commands runs only
		// the first one found.
		if (queryParams.getParameter("generate_export") != null) {
			if (trace.verbose) trace.info("command \"generate_export: \"");
			String exportFileName = queryParams.getParameter("generate_export").getValue();
			generateExportFile(exportFileName);
		} else if (queryParams.getParameter("cancel_export") != null) {
			if (trace.verbose) trace.info("command \"cancel_export: \"");
			cancelExport();
		} else if (queryParams.getParameter("get_status") != null) {
			if (trace.verbose) trace.info("command \"get_status: \"");
			messagePayloads = getExportStatus();
			wbs.navigated();
		} else {
			if (trace.verbose) trace.info("command - unknown");
			// Unknown commands get the immutable shared empty list.
			messagePayloads = Collections.EMPTY_LIST;
		}
		return messagePayloads;
	}

	/*
 * Generates the Export File.
 */
	private void generateExportFile(String fileName) {
		boolean clippingOpInProgress = false;
		CoreDataSession session = wbs.getCurrentLocation().getSession();
		PropertyResource pr = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
		ProxyAopenMerger exportForMergeWorker = null;
		reportedIssues = false;
		// Clearing both fields keeps an earlier export's reported state from affecting this one.
		exportFailures = new ArrayList();
		try {
			// point to the export file
			File baseDir = new File(CJProductDirectories.getBaseDir(), "").getCanonicalFile();
			File exportFile = new File(CJProductDirectories.getBaseDir(), fileName).getCanonicalFile();
			// Canonical paths resolve "..", so a name that lands outside the base directory, or on
			// the base directory itself, raises IOException. The general catch below logs it and
			// queues a failure payload.
			if (!exportFile.toPath().startsWith(baseDir.toPath()) || exportFile.equals(baseDir)) {
				throw new IOException("Export file name is outside the base directory: " + fileName);
			}
			clippingFile = exportFile;

			clippingExportStatus = new AopenExportClippingStatus();
			exportConflictCollector = new AopenExportProxyConflictCollector();
			exportConflictCollector.setPropertyResource(new PropertyResource(wbs.getOperator().getUserLocale(),"core"));
			// A new collector and status object are made for each export and given to the merger;
			// get_status reads them later.
			exportForMergeWorker = new ProxyAopenMerger(session, true, clippingFile, exportConflictCollector, clippingExportStatus, true);
			exportForMergeWorker.performExport();

		} catch (ProxyOperationInProgressException e) {
			// Marks the locked case so the finally block does not register the file for deletion.
			clippingOpInProgress = true;
			String msg = pr.lookup("System_Export_Error_Locked");
			if (trace.detail) trace.info(msg, e);
			buildExportFailedResponsePayload(msg);
			return;
		} catch (Exception e) {
			String msg = pr.lookup("System_Export_Error_Msg");
			CoreProduct.logFault( msg, e);
			buildExportFailedResponsePayload(msg);
			return;
		} finally {
			// The merger is stored in the session under AOPEN_EXPORT whenever it was constructed,
			// even if performExport then threw.
			if (exportForMergeWorker != null) {
				wbs.put("AOPEN_EXPORT", exportForMergeWorker);
			}
			if (clippingFile != null &&
					clippingFile.exists() && !clippingOpInProgress) {
				// The file is registered in the session under its absolute path, wrapped in
				// DeleteFileOnClose.
				wbs.put(clippingFile.getAbsolutePath(), new DeleteFileOnClose(clippingFile));
			}
		}
	}

	private void cancelExport() {
		// Before any export has built a status object, cancelling does nothing.
		if (clippingExportStatus != null) {
			clippingExportStatus.cancelOperation();
		}
	}

	/*
	* Reports the status of the export file generation.
	*/
	private List getExportStatus() {

		// After failures or conflicts have been reported once, later polls get an empty list until
		// generate_export clears the flag.
		if (reportedIssues == true) {
			return Collections.EMPTY_LIST;
		}

		if (exportFailures.isEmpty() == false) {
			reportedIssues = true;
			return exportFailures;
		}

		// Cancellation is checked before finish, so a cancelled export reports as cancelled even
		// after it ended.
		if (clippingExportStatus != null) {
			if (clippingExportStatus.hasCancelled()) {
				return buildExportCancelledResponsePayload();
			} else if (clippingExportStatus.isFinished() == false) {
				Double percent = clippingExportStatus.getPercentComplete();
				return buildExportStatusResponsePayload(percent);
			} else {
				if (exportConflictCollector != null && exportConflictCollector.hasProblems()) {
					//If there were any warning messages, let the user know
					reportedIssues = true;
					return buildExportConflictResponsePayload(exportConflictCollector.getProblems());
				} else {
					return buildExportCompletedResponsePayload();
				}
			}
		}
		return new ArrayList();
	}

	private List buildExportStatusResponsePayload( Double percent) {
		List messagePayloads = new ArrayList();
		JscriptMsgList list = new JscriptMsgList();
		// With no steps added, getPercentComplete divides 0.0 by 0.0 and gets NaN, and the payload
		// is then sent without a setMasterValue call.
		if (percent.isNaN() == false) {
			list.addItem(new JscriptSimple("resultsPrim.setMasterValue('" + percent + "');"));
		}
		messagePayloads.add(new JscriptResponsePayload(list.toString()));
		return messagePayloads;
	}

	private void buildExportFailedResponsePayload( String message ) {
		JscriptMsgList list = new JscriptMsgList();
		// The message is passed through CJIO.js before it is placed inside the single-quoted
		// script argument.
		list.addItem(new JscriptSimple("handleExportFailure('" + CJIO.js(message) +"');"));
		exportFailures.add(new JscriptResponsePayload(list.toString()));
	}

	private List buildExportCompletedResponsePayload() {
		List messagePayloads = new ArrayList();
		JscriptMsgList list = new JscriptMsgList();
		list.addItem(new JscriptSimple("handleGenerateExportComplete();"));
		messagePayloads.add(new JscriptResponsePayload(list.toString()));
		return messagePayloads;
	}

	private List buildExportCancelledResponsePayload() {
		List messagePayloads = new ArrayList();
		JscriptMsgList list = new JscriptMsgList();
		list.addItem(new JscriptSimple("handleExportCancelled();"));
		messagePayloads.add(new JscriptResponsePayload(list.toString()));
		return messagePayloads;
	}

	private List buildExportConflictResponsePayload(List problems) {
		List messagePayloads = new ArrayList();
		JscriptMsgList list = new JscriptMsgList();
		list.addItem(new JscriptSimple("handleExportConflicts();"));
		for (Iterator iter = problems.iterator(); iter.hasNext();) {
			// Each problem string becomes one addConflictRow call, following the single
			// handleExportConflicts call.
			list.addItem(new JscriptSimple("addConflictRow('" + CJIO.js((String) iter.next()) + "');"));
		}
		messagePayloads.add(new JscriptResponsePayload(list.toString()));
		return messagePayloads;
	}

	private class AopenExportProxyConflictCollector implements ProxyConflict {
		private List<String> exportProblems = new ArrayList<String>();
		private PropertyResource pr;

		public void conflictFound(ProxyConflictConstant code, CoreNode node, String oldValue, String newValue) {
			// Conflicts are only traced, not collected, so they never reach the conflict report.
			if (trace.verbose) trace.info("Conflict found during export: code=[" + code + "] path=[" + node.getPath() + "] oldValue=[" + oldValue +"] newValue=[" + newValue +"]");
		}

		public void problemFound(ProxyConflictConstant code, CoreNode node, String message ) {

			// The node may be null so we do this to prevent null pointer exceptions
			final String path = node != null ? node.getPath() : "";

			if (trace.verbose) {
				trace.info("Problem found during export: code=[" + code + "] path=[" + path + "] msg=[" + message +"]");
			}

			StringBuilder problem = new StringBuilder();
			problem.append("Message: ").append(message.replace("\\", "/"));
			exportProblems.add(problem.toString());
		}

		public void setPropertyResource(PropertyResource pr) {
			this.pr = pr;
		}

		public List<String> getProblems() {
			return exportProblems;
		}

		public boolean hasProblems() {
			return !exportProblems.isEmpty();
		}
	}

	private class AopenExportClippingStatus implements LongOperationInteractionInterface {

		boolean cancelled = false;
		boolean ended = false;
		boolean firstTime = true;

		double totalSteps = 0.0;
		double remainingSteps = 0.0;

		/**
		 * Each call adds to the total and resets remaining to that total, so steps already
		 * completed count as remaining again. For example, addSteps(4), two stepComplete calls,
		 * then addSteps(2) leave 6 remaining of 6.
		 */
		public void addSteps( int numberOfSteps ) {
			totalSteps+= numberOfSteps;
			remainingSteps = totalSteps;
		}

		public void stepComplete() {
			remainingSteps--;
		}

		public double getPercentComplete() {
			// With 4 total and 3 remaining this gives (1 - 0.75) * 100 = 25.0; with no steps added
			// the result is NaN.
			return (1 - (remainingSteps/totalSteps)) * 100;
		}

		public void endingOperation() {
			// So isFinished becomes true only from the second endingOperation call on.
			if (firstTime == true) {
				firstTime = false; // the first ending event is ignored
			} else {
				ended = true;
			}
		}

		public boolean isFinished() {
			return ended;
		}

		/**
		 * The user's cancel and the operation's own cancel notice set the same flag, which
		 * getExportStatus checks first.
		 */
		public void cancelOperation() {
			cancelled = true;
		}

		public boolean hasCancelled() {
			return cancelled;
		}

		public void operationHasBeenCanceled() {
			cancelled = true;
		}
	}

}
