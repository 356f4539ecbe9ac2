/*
 * Removes the Reports Administration feature during upgrade. It deletes report definitions under
 * /defs/reports, their install folders on disk, matching report instances in the geographic tree,
 * and the reportsadministration child of the config tree. A definition or instance qualifies
 * through isReportsAdministrationNode, either by reference name or by having chart, sheet_name and
 * printarea children. Errors go in red to the upgrade progress reporter instead of being thrown,
 * so the upgrade continues.
 */
package com.callazo.green.core.upgrade.sr17.processor;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.ui.css.standards.UpdateReporter;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeProgressReporter;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RemoveReportsAdministration implements Processor {
	private static final CJTrace trace = new CJTrace(RemoveReportsAdministration.class);

	@Override
	public void execute(CoreNode node) {

		UpgradeContextReporter reporter = new UpgradeContextReporter(trace);
		try {
			CoreDataSession cs = node.getSession();
			CoreNode reportDefs = node.evalToNode("/defs/reports");
			List<CoreNode> reportsAdministrationDefs = getReportsAdministrationReportDefs(reportDefs);
			CoreNode geoRoot = node.evalToNode("/trees/geographic");
			CoreNode cfgRoot = node.evalToNode("/trees/config");
			ReportsAdministrationTreeWalker walker = new ReportsAdministrationTreeWalker();
			// Instances are walked and deleted before the definitions. A TreeWalkerException here
			// skips all later steps, including the final commit.
			walker.start(geoRoot);
			for (CoreNode reportDefinition : reportsAdministrationDefs) {
				// delete the report folder and contents
				File reportFolder = getReportFolder(reportDefinition);
				// listFiles returns null when the folder is missing or is not a directory, so that
				// case is skipped. Only files directly inside the folder are deleted, and
				// File.delete removes the folder only once it is empty.
				File[] fileList = reportFolder.listFiles();
				if (fileList != null) {
					for (File file : fileList) {
						file.delete();
					}

				}
				reportFolder.delete();
				// remove the definition
				try {
					reportDefinition.delete();
				} catch (CoreDatabaseException e) {
					// A failed definition delete is reported, and the loop goes on to the next
					// definition.
					reporter.updateError("Failed to remove Reports Administration report definition " + reportDefinition.getReferenceName()
							+ ": " + e.getMessage());
				}
			}

			if (cfgRoot.hasChild("reportsadministration")) {
				CoreNode ra = cfgRoot.getExpectedChild("reportsadministration");
				ra.delete();
			}
			// Commits the definition and config-tree deletions together. Instance deletions were
			// already committed one by one by the walker.
			cs.commit();
		} catch (CoreExpressionException e) {
			reporter.updateError("Failed to execute removal of Reports Administration: " + e.getMessage());
		} catch (TreeWalkerException e) {
			reporter.updateError("Failed to remove Reports Administration report instances: " + e.getMessage());
		} catch (CoreDatabaseException e) {
			reporter.updateError("Failed to execute removal of Reports Administration in Config Tree: " + e.getMessage());
		}
	}

	/**
	 * walks the def tree looking for the unique nodes the historical trends
	 * def has
	 */
	private List<CoreNode> getReportsAdministrationReportDefs(CoreNode reportDefs) {
		List<CoreNode> defs = new ArrayList<CoreNode>();
		for (CoreNode reportDefinition : reportDefs.getSortedChildren()) {
			if (isReportsAdministrationNode(reportDefinition)) {
				defs.add(reportDefinition);
			}
		}
		return defs;
	}

	/**
	 * checks the reference name or the child nodes for the unique defs used
	 * by Reports Admin.
	 */
	private boolean isReportsAdministrationNode(CoreNode reportDefinition) {
		// Reference names are compared ignoring case, so 'HistoricalTrends' matches too. Otherwise
		// all three children must be present, and two of them are not enough.
		if ("historicaltrends".equalsIgnoreCase(reportDefinition.getReferenceName()) || "equipmentsources".equalsIgnoreCase(reportDefinition.getReferenceName())) {
			return true;
		} else if (reportDefinition.hasChild("chart") && reportDefinition.hasChild("sheet_name") && reportDefinition.hasChild("printarea")) {
			return true;
		}
		return false;

	}

	/**
	 * gets the report folder location under the report install directory
	 */
	private File getReportFolder(CoreNode definition) {
		StringBuilder path = new StringBuilder();
		// For example, install dir D and reference name historicaltrends give D, then the platform
		// separator, then historicaltrends.
		path.append(CoreReportNode.getInstallDir());
		path.append(File.separator);
		path.append(definition.getReferenceName());

		return new File(path.toString());

	}

	/**
	 * just implements UpdateReporter, writes to either the Upgrade logs or the
	 * systemlogs
	 */
	private class UpgradeContextReporter implements UpdateReporter {
		private CJTrace tracer;
		private UpgradeProgressReporter reporter;

		public UpgradeContextReporter(CJTrace trace) {
			this.tracer = trace;
			// Fetches the reporter from the upgrade context once, at construction, so the context
			// must already exist when execute runs.
			this.reporter = UpgradeUtility.getUpgradeContext().getReporter();
		}

		@Override
		public void updateMessage(String message) {
			this.tracer.info(message);
		}

		public void updateError(String message) {
			this.reporter.reportMessage(message, Color.RED);
		}

	}

	private class ReportsAdministrationTreeWalker extends TreeWalker {



		public ReportsAdministrationTreeWalker() {
		}

		@Override
		protected void process(CoreNode node) throws Exception {

			// report nodes are deleted if they belong to Reports Administration; other nodes are walked
			if (node.getNodeType() == 35) {
				// Nodes of type 35 are tested as report nodes and are never descended into,
				// whether or not they match, while any other node has its children walked. Each
				// matching node is deleted and its session committed right away.
				if (isReportsAdministrationNode(node )) {
					
					node.delete();
					CoreDataSession cds = node.getSession();
					cds.commit();
				}
			} else {
				List<CoreNode> children = node.getChildren();
				walkChildrenList(children);
			}

		}

	}

}
