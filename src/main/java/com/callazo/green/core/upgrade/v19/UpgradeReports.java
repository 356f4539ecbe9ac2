/*
 * Converts stored report and graph nodes to definition-based report nodes during a version
 * upgrade. doWork opens a CoreDataSession into the static field session and sets the static flag
 * upgradingPre19System; makeDefinition and the nested walkers read both, so they may only run
 * inside doWork. Control runs in a fixed order: report definitions are built from the reports/lvl5
 * .properties files, then ReportFinder replaces type-35 nodes under $geo and $net, the lvl5
 * directory is deleted, and GraphFinder turns type-40 nodes under /defs/equipment and $geo into
 * trendgraph reports. The nested ReportHelper and ReportBean create report instances and describe
 * them, and MergeTreeWalker copies node data from each old node into its replacement.
 */
package com.callazo.green.core.upgrade.v19;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyHash;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeAlreadyExistsException;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.data.category.TrendCategory;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.proxy.ProxyReportNode;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.ui.ReportConfigurationException;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeTask;
import com.callazo.green.core.xml.CoreSaxHandler;
import com.callazo.green.core.xml.CoreXmlParsingException;
import com.callazo.green.web.reports.ReportHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Upgrade task run through doWork; all conversion state is static, so two doWork calls must not
 * overlap.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class UpgradeReports implements UpgradeTask
{
    private static final CJTrace trace = new CJTrace(UpgradeReports.class);
    // Assigned by doWork and closed in its finally block; makeDefinition, both walkers and their
    // error logging use it, so they only work while doWork holds it open.
    private static CoreDataSession session = null;
    // Set from the upgrade context before any walking; GraphFinder reads it to decide whether
    // ~propfile children of converted graphs are deleted.
    private static boolean upgradingPre19System;

    // Runs the whole conversion in one session. Only TreeWalkerException and CoreDatabaseException
    // are caught and logged here, and either one stops the remaining passes; the finally block
    // closes the session whatever ends the run.
    @Override
    public void doWork(UpgradeContext ctx, CoreNode locationNode, Attributes attrs)
    {
        ctx.getReporter().reportMessage("Upgrading reports...");

        upgradingPre19System = ctx.shouldVersionedTaskExecute("1.8"); // See if we're upgrading from a pre-19 system.

        try
        {
            // Every later step commits or modifies through this session, so it is opened before
            // any definition or node work.
            session = CoreDataSession.open(ctx.getSession());

            // Definitions are built first so that convertReportNode's calls to makeDefinition
            // mostly find an existing definition instead of installing one mid-walk.
            createReportDefinitions();

            //replace report nodes
            new ReportFinder().start(session.getExpectedNode("$geo"));
            // Each root gets a fresh walker; the two roots are walked one after the other.
            new ReportFinder().start(session.getExpectedNode("$net"));

            // remove the old lvl5 reports folder
            File reportsLvl5Dir = new File(Core.getSystemDirectory(), "reports" + File.separator + "lvl5");
            // Removed only after both ReportFinder passes, which may still read .properties files
            // that ~propfile nodes point at.
            if (reportsLvl5Dir.exists()) CJFileUtils.deleteDirectory(reportsLvl5Dir);

            //replace graph nodes
            new GraphFinder().start(session.getExpectedNode("/defs/equipment"));
            // $geo is walked a second time, now for type-40 graph nodes rather than type-35 report
            // nodes.
            new GraphFinder().start(session.getExpectedNode("$geo"));
        }
        catch (TreeWalkerException ex)
        {
            String msg = "Error upgrading reports: ";
            if (trace.general) trace.error(msg, ex);
            ctx.getSession().logError(0, msg + ex.getMessage(), ex);
        }
        catch (CoreDatabaseException ex)
        {
            String msg = "Error upgrading reports: ";
            if (trace.general) trace.error(msg, ex);
            ctx.getSession().logError(0, msg + ex.getMessage(), ex);
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    // Creates report definitions from the .properties files in the reports/lvl5 directory.
	private void createReportDefinitions()
	{
		// Together these name the directory <system dir>/reports/lvl5 and the file suffix to pick
		// up.
		final String LVL5 = "lvl5";
		final String REPORTS = "reports";
		final String endsWith = ".properties";
		try
		{
			File reportDir = new File(Core.getSystemDirectory(), REPORTS + File.separator + LVL5);
			File[] files = null;

			// Returns null when the directory is missing or cannot be listed, and then no
			// definition is created.
			files = getFileList(reportDir, endsWith);
			if (files != null)
			{
				if (files.length != 0)
				{
					// The catch sits outside the loop, so the first file whose makeDefinition
					// throws ends the loop and the files after it are not processed.
					for (int i = 0; i < files.length; i++)
					{
						File nextFile = files[i];
                        makeDefinition(nextFile);
					}
				}
			}
		}
		catch (Exception ex)
		{
			trace.error("Report creating report definition. " + ex);
		}
	}

	// Reads one report .properties file and returns the matching report definition node,
	// installing it from the report sheet if none exists yet. It returns null when one of three
	// named extras reports was installed instead, and throws CJRuntimeException when the file
	// cannot be read, no sheet is given, or installation fails.
	private static CoreNode makeDefinition(File propFile)
	{
		// Holds one DISPLAY_NAME attribute per language; it is used later to copy per-language
		// descriptions onto a newly installed definition.
		List dispNames = NodeAttribute.findAllExtensions(CoreNode.DISPLAY_NAME);
		Hashtable descriptions;
		String reportSheet;
		String type;
        try
		{
			FileInputStream inFile = new FileInputStream(propFile);
			PropertyHash typeProperties = new PropertyHash();
			typeProperties.load(inFile);
			reportSheet = (String) typeProperties.get("report.sheet");
			// The descriptions are looked up later by language code, for example the "en" entry
			// for the English display name.
			descriptions = typeProperties.getHash("description");
			type = null;
			// Only the exact, case-sensitive value "true" gives "create"; a missing property or
			// any other value gives "adhoc".
			if ("true".equals(typeProperties.get("create")))
			{
				type = "create";
			}
			else
			{
				type = "adhoc";
			}
			inFile.close();
		}
		catch (Exception e)
		{
			throw new CJRuntimeException("Error reading report properties file " + e.toString());
		}

		if (reportSheet == null)
		{
			String path = propFile.getPath();
			int nameStart = path.lastIndexOf(File.separator) + 1;
			// Takes the file name up to its first dot, for example ".../lvl5/alertids.properties"
			// gives "alertids".
			String name = path.substring(nameStart, path.indexOf('.', nameStart));
			// These reports have no report sheet and are installed from the extras dir
			if (name.equalsIgnoreCase("alertids") || name.equalsIgnoreCase("equipmentsources") || name.equalsIgnoreCase("totalizerlinks"))
			{
				ReportHelper helper = new ReportHelper(session);
				// Such reports come from <base dir>/extras/web/reports/<name>.report, for example
				// extras/web/reports/alertids.report.
				File report = new File(CJProductDirectories.getBaseDir(), "extras" + File.separator + "web" + File.separator + "reports" + File.separator + name + ".report");
				try
				{
					helper.installReport(report, new HashMap());
					session.commit();
					// Null tells convertReportNode that no definition exists, so that caller
					// deletes the old node.
					return null;
				}
                catch (ReportConfigurationException e)
				{
					throw new CJRuntimeException("Error creating extras report file " + path + " " + e.toString());
				}
			}
			throw new CJRuntimeException("Not converting report " + propFile.getPath() + ". Report sheet is not specified.");
		}

		// Takes the sheet path's last segment up to the first dot, for example "sheets/usage.xml"
		// gives "usage", then passes it with "" and 40 to getReferenceNameBasedOnName.
		// installReport derives its name from the file name the same way, so the lookup after
		// installing finds the new node.
		String reportName = CoreSaxHandler.getReferenceNameBasedOnName(reportSheet.substring(reportSheet.lastIndexOf('/') + 1, reportSheet.indexOf('.')), "", 40);
		CoreNode reportDefNode;

		try
		{
			reportDefNode = CoreReportNode.getDefinition(session, reportName);
		}
		catch (CoreNotFoundException e)
		{
			try
			{
				ReportHelper helper = new ReportHelper(session);
				// The sheet path in the properties file is resolved against the system directory.
				File upFile = new File(Core.getSystemDirectory(), reportSheet);
				HashMap params = new HashMap();
				params.put("description", "Converted Report Description");
				params.put("category", "default");
				params.put("type", type);
				// Each install passes the fixed description "Converted Report Description",
				// category "default" and the type worked out above.
				helper.installReport(upFile, params);

				// Fetched again because installReport does not return the node it loaded.
				reportDefNode = CoreReportNode.getDefinition(session, reportName);

				for (Iterator nameIter = dispNames.iterator(); nameIter.hasNext();)
				{
					NodeAttribute name = (NodeAttribute) nameIter.next();
					// Languages with no entry in the description hash keep whatever display name
					// the installed definition already has.
					String description = (String) descriptions.get(name.getLanguage());
					if (description != null)
					{
						reportDefNode.setAttribute(name, description);
					}
				}

				// The two ~meta-inf flags are always written as a pair of opposite values, so
				// exactly one of adhoc and create is "true".
				if (type.equalsIgnoreCase("adhoc"))
				{
					reportDefNode.getChild("~meta-inf").getChild("adhoc").setValueString("true");
					reportDefNode.getChild("~meta-inf").getChild("create").setValueString("false");
				}
				else
				{
					reportDefNode.getChild("~meta-inf").getChild("create").setValueString("true");
					reportDefNode.getChild("~meta-inf").getChild("adhoc").setValueString("false");
				}
				session.commit();
			}
            catch (Exception e1)
			{
				// Any failure during install or setup, including a lookup that still finds
				// nothing, reaches callers as a CJRuntimeException.
				throw new CJRuntimeException("Error creating report definition " + e1.toString());
			}
		}

		return reportDefNode;
	}

	// Returns the files in fileDir whose names end with the suffix, or null when File.listFiles
	// cannot list the directory or an exception is logged.
	private File[] getFileList(File fileDir, final String endsWith)
	{
		File files[] = null;

		try
		{
			files = fileDir.listFiles(new FilenameFilter()
			{
				public boolean accept(File parentDir, String fileName)
				{
					// The suffix match is case-sensitive, so a file ending in ".PROPERTIES" is
					// skipped.
					if (fileName.endsWith(endsWith))
					{
						return true;
					}
					else
					{
						return false;
					}
				}
			});
		}
		catch (Exception ex)
		{
			trace.error("Problem getting filelist. " + ex);
		}
		return files;

	}

	// Walks a subtree and replaces each type-35 node it reaches with a new report instance built
	// from that node's property file.
	private static class ReportFinder extends TreeWalker
	{

		private ReportFinder()
		{
            super(false);
		}

		protected void process(CoreNode node) throws Exception
		{
			final short nodeType = node.getNodeType();
			// If this is a report node then convert it otherwise get the children and keep looking.
			if (nodeType == 35)
			{
                // The children of a node that is converted here are not walked further.
                convertReportNode(node);
			}
			else
			{
				walkChildrenList(node.getChildren());
			}
		}


        /**
         * Builds the new report beside the old node, in the reports folder of the old node's
         * parent, copies the old node's data across, then deletes the old node. Failures of type
         * CJException are logged and leave the old node in place.
         */
        protected void convertReportNode(CoreNode node)
		{
			try
			{
				CoreNode parent = node.getParent();
				List dispNames = NodeAttribute.findAllExtensions(CoreNode.DISPLAY_NAME); // Get the display names from NodeAttribute class

				// Node type, properties, graphics and table attributes of the old root are not
				// carried over to the new report.
				NodeAttribute[] skipAttrs = new NodeAttribute[4];
				skipAttrs[0] = CoreNodeConstants.NODE_TYPE;
				skipAttrs[1] = CoreNodeConstants.PROPERTIES;
				skipAttrs[2] = CoreNodeConstants.GRAPHICS;
				skipAttrs[3] = CoreNodeConstants.TABLE;
				NodeAttribute[] noAttrs = new NodeAttribute[0];

				CoreNode propFileNode;
				try
				{
					// A report node without ~propfile cannot be linked to a definition and is
					// reported as an error.
					propFileNode = node.getChild("~propfile");
				}
				catch (CoreNotFoundException e)
				{
					throw new CJRuntimeException("Error reading ~propfile node" + e.getMessage());
				}

				CoreNode reportDefNode;
				try
				{
					File propFile = PlatformUtility.getFileFromPortablePath(propFileNode.getValueString());
					// A null result from makeDefinition is turned into an exception here so it
					// takes the same delete-and-return path as any other failure.
					reportDefNode = makeDefinition(propFile);
					if (reportDefNode == null) throw new CJRuntimeException("No report definition for " + propFile.getPath());
				}
				catch (Exception ex)
				{
					trace.error("Error creating report definition. " + ex.toString());
					// When no definition can be made, the old report is deleted without any
					// replacement being created.
					node.delete();
					markSessionModified();
					return;
				}

				String reportName = reportDefNode.getReferenceName();
				String reportCatName = reportDefNode.getAttribute(CoreNode.ACTION_CATEGORY); // get the category from the report definition

				// get the old display name
				NodeAttribute na = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, "en");
				// Only the English display name becomes the new instance's display name; other
				// languages are copied further below.
				String displayName = node.getAttribute(na);

				ReportBean reportBean = new ReportBean();
				reportBean.setRefName(reportName);
				// Both names start as the definition's reference name: createReportInstance makes
				// the instance name unique within the reports folder, while the parent name stays
				// as given and is used to find /defs/reports/<name>.
				reportBean.setParentRefName(reportName);
				reportBean.setDisplayName(displayName);
				reportBean.setCategoryDefName(reportCatName);
				CoreReportNode report = ReportHelper.createReportInstance(parent, reportBean, true);
				// The parameter list that comes with the new instance is replaced by a clone of
				// the old node's list.
				report.getChild("parameter_list").delete();

				node.getChild("parameter_list").clone(report);
				MergeTreeWalker mtw = new MergeTreeWalker();
				// Only nodes present in both trees are merged; see MergeTreeWalker.
				CoreNodeUtility.walkTwoTrees(mtw, node, report); // walk both trees and merge the data of nodes found in both into the new report tree
				CoreNodeUtility.mergeNodeData(report, null, node, skipAttrs, noAttrs); // copy data overwriting format data
				// change all the attributes from the original node into the report node
				// except NODE_TYPE, PROPERTIES, GRAPHICS AND TABLE
				for (Iterator nameIter = dispNames.iterator(); nameIter.hasNext();)
				{
					// Each language's display name present on the old node overwrites the one on
					// the new report.
					NodeAttribute name = (NodeAttribute) nameIter.next();
					if (node.hasAttribute(name))
					{
						report.setAttribute(name, node.getAttribute(name));
					}
				}
				report.setBooleanAttribute(CoreNodeConstants.IS_DYNAMICALLY_CREATED, true); // mark the new node as dynamically created
				// ACTION_SET from the old node is not kept on the new report.
				report.clearAttribute(CoreNode.ACTION_SET);

				// Take the printarea and parameter_list definitions from the report definition
				report.getChild("printarea").setAttribute(CoreNode.DEFINITION, reportDefNode.getChild("printarea").getAttribute(CoreNode.DEFINITION));
				// Set after the merge so both definitions end up as the report definition's
				// values, overriding anything the merge copied from the old node.
				report.getChild("parameter_list").setAttribute(CoreNode.DEFINITION, reportDefNode.getChild("parameter_list").getAttribute(CoreNode.DEFINITION));
				node.delete();
				// Called after each successful change so the walker treats the session as
				// modified.
				markSessionModified();
			}
			catch (CJException e)
			{
				String msg = "Exception encountered: ";
				if (trace.general)
				{
					trace.error(msg, e);
				}
				// Uses the static session shared with doWork.
				session.logError(0, msg + e);
			}
		}

	}

	// Walks a subtree and converts each type-40 graph node into a report built on the "trendgraph"
	// definition.
	private static class GraphFinder extends TreeWalker
	{

		private GraphFinder()
		{
            super(false);
		}

		protected void process(CoreNode node) throws Exception
		{
			final short nodeType = node.getNodeType();
			// If this is a graph node then convert it otherwise get the children and keep looking.
			if (nodeType == 40)
			{
                // As in ReportFinder, a converted node's children are not walked.
                createTrendReportNode(node);
			}
			else
			{
				walkChildrenList(node.getChildren());
			}
		}


        /**
         * Handles two cases. Under a trend-category parent the graph node itself becomes type 35
         * and keeps its children. Otherwise a new type-35 child with the same reference name is
         * created in the parent's reports folder, filled from the old node, and the old node is
         * deleted.
         */
        protected void createTrendReportNode(CoreNode node)
		{
			CoreNode baseNode;
			try
			{
				CoreNode parent = node.getParent();
				short parentNodeType = parent.getNodeType();
				String definitionName = "trendgraph";
				NodeAttribute[] skipAttrs;

				skipAttrs = new NodeAttribute[2];
				skipAttrs[0] = CoreNodeConstants.NODE_TYPE;
				skipAttrs[1] = CoreNodeConstants.PROPERTIES;

				NodeAttribute[] noAttrs = new NodeAttribute[0];

				// The parent's node type decides between converting in place and creating a
				// separate report node.
				boolean isGraphUnderTrend = TrendCategory.isTrend(parentNodeType);
				if (isGraphUnderTrend)
				{
					baseNode = parent;
					// Convert the node from a graph to a report
					node.setAttribute(CoreNode.PHONE, "unused");  // Set then clear the phone attribute so it is marked as changed
					// Per the comment above, setting then clearing PHONE marks the node as changed
					// so the type rewrite below is saved with it.
					node.clearAttribute(CoreNode.PHONE);

					// The type is written into the node's database data directly, so no new node
					// is created and the reference name and children stay as they are.
					node.getDbNodeData().setInt(CoreNode.NODE_TYPE, 35);

					if (upgradingPre19System)
					{
						// Delete the config node (if any) if upgrading from a pre-19 system
						try
						{
							// Only when upgrading from a pre-19 system; a missing ~propfile is
							// only traced, and a database error is logged without ending the
							// conversion.
							CoreNode propFile = null;
							propFile = node.getChild("~propfile");
							propFile.delete();
							if (trace.general) trace.info("Deleted node " + node.getFullPath() + "/~propfile");
						}
						catch (CoreNotFoundException e)
						{
							if (trace.general) trace.info("Node " + node.getFullPath() + "/~propfile not found for delete");
						}
						catch (CoreDatabaseException e)
						{
							String msg = "Unable to delete " + node.getFullPath() + " :";
							if (trace.general) trace.error(msg, e);
							node.getSession().logError(0, msg, e);
						}
					}
					markSessionModified();
					return;
				}
				else
				{
					// The reports folder is found or created under the graph's parent, which is
					// the same call createReportInstance uses.
					baseNode = ProxyReportNode.getOrCreateReportsDir(parent); // get or create the reports folder under the parent
				}
				CoreReportNode report = (CoreReportNode) baseNode.createChild((short) 35, node.getReferenceName()); // same reference name
				report.setDefinition(definitionName);

				CoreNode targetSubgraphsParent = report.getChild("sub_graphs");
				CoreNode subgraph;

				// targetSubgraphsParent automatically has a child named newsubgraph. We don't want this.
				targetSubgraphsParent.getChild("newsubgraph").delete();
				// Each old subgraph is cloned under the new report's sub_graphs; the graph_type
				// child each clone gets is then removed.
				for (Iterator it = node.evalToNodes("sub_graphs/*").iterator(); it.hasNext();)
				{
					subgraph = (CoreNode) it.next();
					CoreNode newSubGraph = subgraph.clone(targetSubgraphsParent);
					// newSubGraph will automatically get a copy of the graph_type node from the treenode.
					newSubGraph.getChild("graph_type").delete();
				}

				MergeTreeWalker mtw = new MergeTreeWalker();
				CoreNodeUtility.walkTwoTrees(mtw, node, report); // walk both trees and merge the data of nodes found in both into the new report tree
				// Only node type and properties are skipped here, unlike ReportFinder's four, so
				// the graphics and table attributes are carried over.
				CoreNodeUtility.mergeNodeData(report, null, node, skipAttrs, noAttrs); // copy data overwriting format data
				// change all the attributes from the original node into the report node
				// except NODE_TYPE AND PROPERTIES
				List dispNames = NodeAttribute.findAllExtensions(CoreNode.DISPLAY_NAME); // Get the display names from NodeAttribute class
				for (Iterator nameIter = dispNames.iterator(); nameIter.hasNext();)
				{
					NodeAttribute name = (NodeAttribute) nameIter.next();
					if (node.hasAttribute(name))
					{
						report.setAttribute(name, node.getAttribute(name));
					}
				}
				report.setBooleanAttribute(CoreNode.IS_DYNAMICALLY_CREATED, true); // mark the new node as dynamically created
				// Unlike ReportFinder, which clears the attribute, this sets ACTION_SET to null.
				report.setAttribute(CoreNodeConstants.ACTION_SET, null);

				// If the old node had trends as its default tab
				// point the parent's default trends view at the new trend graph report
				if (node.getAttribute(CoreNodeConstants.DEFAULT_TAB) != null && "trends".equals(node.getAttribute(CoreNodeConstants.DEFAULT_TAB)))
				{
					// Attach an item under the ~defaultactionsviews node so that trends moves to the tab.
					ReportBean graphBean = ReportHelper.getReportBean(report);
					// gActionCat is the bean's category definition name, which is null when the
					// report has no ACTION_CATEGORY attribute; gActionInst is the new report's
					// reference name.
					String gAction = "trends";
					String gActionCat = graphBean.getCategoryDefName();
					String gActionInst = graphBean.getRefName();
					String gFacet = "view";
					String uiType = "lvl5";
					CoreNode defViewsNode;
					try
					{
						// If the parent has no ~defaultactionsviews, a copy of
						// /defs/core/~defaultactionsviews is cloned under it before it is
						// searched.
						defViewsNode = parent.getChild("~defaultactionsviews");
					}
					catch (CoreNotFoundException cnfe)
					{
						// copy the default ~defaultactionsviews node from defs/core to the parent
						defViewsNode = parent.getSession().getRoot().getExpectedChild("defs").getExpectedChild("core").getExpectedChild("~defaultactionsviews").clone(parent);
					}
					// Check to see what was on the default views node
					Iterator iterator;
					CoreNode currentDefTrend = null;

					// Searches only type-48 children and stops at the first one whose ACTION is
					// "trends" and UITYPE is "lvl5".
					for (iterator = defViewsNode.getChildrenByType((short) 48).iterator(); iterator.hasNext();)
					{
						CoreNode defViewNode = (CoreNode) iterator.next();
						if ("trends".equals(defViewNode.getAttribute(CoreNode.ACTION)) && "lvl5".equals(defViewNode.getAttribute(CoreNode.UITYPE)))
						{
							currentDefTrend = defViewNode;
							break;
						}
					}
					if (currentDefTrend == null)
					{
						// Create new prop for trends and set to our new report
						CoreNode newViewNode = defViewsNode.createNewChild();
						// A new entry gets ACTION "trends", FACET "view" and UITYPE "lvl5", plus
						// the new report's category and instance.
						newViewNode.setAttribute(CoreNode.ACTION, "trends");
						newViewNode.setAttribute(CoreNode.ACTION_CATEGORY, gActionCat);
						newViewNode.setAttribute(CoreNode.ACTION_INSTANCE, gActionInst);
						newViewNode.setAttribute(CoreNode.FACET, "view");
						newViewNode.setAttribute(CoreNode.UITYPE, "lvl5");

					}
					else
					{
						// set trends prop to our new report
						currentDefTrend.setAttribute(CoreNode.ACTION_CATEGORY, gActionCat);
						// An existing entry keeps its ACTION and UITYPE; only its category,
						// instance and facet are pointed at the new report.
						currentDefTrend.setAttribute(CoreNode.ACTION_INSTANCE, gActionInst);
						currentDefTrend.setAttribute(CoreNode.FACET, "view");
					}
				}
				// Remove old trend graph tab attribute, it is redundant with the trend
				report.setAttribute(CoreNodeConstants.DEFAULT_TAB, null);

				// The old graph is deleted only after its data, subgraphs and default-view entry
				// have been moved to the report.
				node.delete();
				markSessionModified();
			}
			catch (CJException e)
			{
				String msg = "Exception encountered: ";
				if (trace.general)
				{
					trace.error(msg, e);
				}
				session.logError(0, msg + e);
			}
		}
	}

	// Used with CoreNodeUtility.walkTwoTrees. Nodes found on only one side are left alone,
	// matching nodes of different families abort the walk with an exception, and nodes in both
	// have the old node's data merged into the new one.
	private static class MergeTreeWalker extends CoreNodeUtility.TwoTreeWalker
	{
		public void onlyInTarget(CoreNode sourceParent, CoreNode targetParent, CoreNode node)
		{
		}

		public void onlyInSource(CoreNode sourceParent, CoreNode targetParent, CoreNode node)
		{
		}

		public CoreNode nodeInBothDiffFamily(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent, CoreNode targetNode)
		{
			throw new CJRuntimeException("Error in nodeInBothDiffFamily");
		}

		public CoreNode nodeInBoth(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent, CoreNode targetNode)
		{
			NodeAttribute[] noAttrs = new NodeAttribute[0];
			// No attribute is skipped at this level, unlike the root merges, which pass skip
			// lists.
			CoreNodeUtility.mergeNodeData(targetNode, null, sourceNode, noAttrs, noAttrs);
			return targetNode;
		}
	}


	// Nested helper that shadows the imported web ReportHelper inside this class; it installs
	// report definitions from files, describes report nodes as ReportBean objects, and creates
	// report instances.
	private static class ReportHelper
	{
		public static final String CHANGE_ADHOC = "change_adhoc";
		public static final String CHANGE_CREATE = "change_create";
		public static final String CHANGE_DISPLAY_NAME = "change_display_name";
		public static final String CREATE_REF_NAME = "create_ref_name";
		public static final String SYSTEM_REPORT = "system_report";
		public static final String TRENDGRAPH = "trendgraph";
		private UserSession session = null;
		private CoreDataSession cds;

		public ReportHelper(CoreDataSession cds)
		{
			this.cds = cds;
			// The user session is taken from the data session once and kept with it.
			this.session = cds.getUserSession();
		}

		/**
		 * The name is derived from the file name, for example "alertids.report" gives "alertids"
		 * after getReferenceNameBasedOnName. The definition is loaded from the matching .report
		 * file inside CoreReportNode.REPORTS_DIR, and then both the passed file and that whole
		 * directory are deleted. The three load errors are each rethrown as a
		 * ReportConfigurationException with its own message key.
		 */
		public void installReport(File report, Map params) throws ReportConfigurationException
		{
			String fileName = report.getName();

			if (trace.detail) trace.info("installing report " + fileName);

			String dirName = fileName.substring(0, fileName.indexOf('.'));
			dirName = CoreSaxHandler.getReferenceNameBasedOnName(dirName, "", 40);

			CoreReportNode reportNode = null;

			try
			{
				File reportFile = new File(CoreReportNode.REPORTS_DIR, dirName + ".report");

				reportNode = (CoreReportNode) CoreReportNode.loadDefinition(reportFile, cds);

				report.delete();
				CJFileUtils.deleteDirectory(CoreReportNode.REPORTS_DIR);
			}
			catch (CoreNodeAlreadyExistsException e)
			{
				if (trace.general) trace.error("Install Report Error - CoreNodeAlreadyExistsException", e);
				throw new ReportConfigurationException("Report_already_exists", e);
			}
			catch (CoreXmlParsingException e)
			{
				if (trace.general) trace.error("Install Report Error - CoreXmlParsingException", e);
				throw new ReportConfigurationException("Error_parsing_report_xml", e);
			}
			catch (IOException e)
			{
				if (trace.general) trace.error("Install Report Error - IOException", e);
				throw new ReportConfigurationException("Error_finding_or_reading_report_xml", e);
			}
		}

		/**
		 * Builds a bean from a report node. For type 43 the node counts as its own definition and
		 * its ~meta-inf settings are read; for any other type the DEFINITION attribute gives the
		 * parent name. Category details are filled only when ACTION_CATEGORY is present; otherwise
		 * categoryDefName stays null.
		 */
		public static ReportBean getReportBean(CoreNode reportNode) throws CoreNotFoundException
		{

			ReportBean report = new ReportBean();

			report.setDisplayName(reportNode.getDisplayName());
			report.setRefName(reportNode.getReferenceName());
			report.setFacetPath(reportNode.getAttribute(CoreNodeConstants.ACTION_INSTANCE));

			if (reportNode.getNodeType() == 43)
			{
				report.setParentRefName(reportNode.getReferenceName());
			}
			else
			{
				report.setParentRefName(reportNode.getAttribute(CoreNodeConstants.DEFINITION));
			}

			if (reportNode.hasAttribute(CoreNodeConstants.ACTION_CATEGORY))
			{
				if (reportNode.getNodeType() == 43)
				{
					report.setCategoryDefName(reportNode.getChild("default_category").getValueString());
					CoreNode categoryNode = null;

					try
					{
						if (reportNode.getReferenceName().equals("trendgraph"))
						{
							// The "trendgraph" definition looks in #trendCategories and every
							// other definition looks in #reportCategories; if the expression
							// fails, categoryName stays null.
							categoryNode = reportNode.evalToNode("#trendCategories/" + report.getCategoryDefName());
						}
						else
						{
							categoryNode = reportNode.evalToNode("#reportCategories/" + report.getCategoryDefName());
						}
					}
					catch (CoreExpressionException e)
					{
					}

					if (categoryNode != null)
					{
						report.setCategoryName(categoryNode.getDisplayName());
					}

					CoreNode metaInf = reportNode.getChild("~meta-inf");
					CoreNode feature = metaInf.getChild("features");


					report.setAdhoc(metaInf.getChild("adhoc").getValueString());
					report.setPersistant(metaInf.getChild("create").getValueString());

					try
					{
						// file_name is optional and defaults to an empty string.
						report.setFileName(metaInf.getChild("file_name").getValueString());
					}
					catch (CoreNotFoundException ex)
					{
						report.setFileName("");
					}

					// loop through to find the features marked true
					List features = feature.getChildren();

					for (Iterator featureIter = features.iterator(); featureIter.hasNext();)
					{
						CoreNode featureNode = (CoreNode) featureIter.next();
						// Only features whose value is "true", in any letter case, are recorded by
						// reference name.
						if (featureNode.getValueString().equalsIgnoreCase("true"))
						{
							report.addFeature(featureNode.getReferenceName());
						}

					}

					try
					{
						// allowed_trees and allowed_nodes are optional; values that are not
						// integers are dropped by addTree and addNode.
						CoreNode tree = metaInf.getChild("allowed_trees");
						List trees = tree.getChildren();

						for (Iterator treeIter = trees.iterator(); treeIter.hasNext();)
						{
							CoreNode treeNode = (CoreNode) treeIter.next();
							report.addTree(treeNode.getValueString());
						}
					}
					catch (CoreNotFoundException e)
					{
					}

					try
					{
						CoreNode node = metaInf.getChild("allowed_nodes");
						List nodes = node.getChildren();

						for (Iterator nodeIter = nodes.iterator(); nodeIter.hasNext();)
						{
							CoreNode nodeNode = (CoreNode) nodeIter.next();
							report.addNode(nodeNode.getValueString());
						}
					}
					catch (CoreNotFoundException e)
					{
					}
				}
				else
				{
					String category = reportNode.getAttribute(CoreNode.ACTION_CATEGORY);
					if (category == null)
					{
						CoreNode reportDef;
						try
						{
							// Falls back to the default_category child of the node that DEFINITION
							// evaluates to; an expression failure becomes a CJRuntimeException.
							reportDef = reportNode.evalToNode(reportNode.getAttribute(CoreNodeConstants.DEFINITION));
							category = reportDef.getChild("default_category").getValueString();

						}
						catch (CoreExpressionException e)
						{
							throw new CJRuntimeException("Error setting report category - report definition did not evaluate to a node");
						}
					}

					CoreNode categoryNode = null;

					try
					{
						// A DEFINITION ending in "trendgraph" selects the trend category list, as
						// for type 43.
						if (reportNode.getAttribute(CoreNodeConstants.DEFINITION).endsWith("trendgraph"))
						{
							categoryNode = reportNode.evalToNode("#trendCategories/" + category);
						}
						else
						{
							categoryNode = reportNode.evalToNode("#reportCategories/" + category);
						}
					}
					catch (CoreExpressionException e)
					{
					}

					if (categoryNode != null)
					{
						report.setCategoryName(categoryNode.getDisplayName());
					}

					report.setCategoryDefName(category);
				}
			}
			return report;
		}

		/**
		 * Creates a type-35 report node in node's reports folder, based on /defs/reports/<parent
		 * ref name>, with auditing off during creation; once it is turned back on, one audit entry
		 * naming the display name is logged. Any failure is rethrown as a CJRuntimeException.
		 */
		public static CoreReportNode createReportInstance(CoreNode node, ReportBean reportBean, boolean makeUnique)
		{
			node.getSession().setAuditEnabled(false);
			CoreReportNode report;
			CoreNode baseNode = ProxyReportNode.getOrCreateReportsDir(node);

			try
			{
				// With makeUnique set, the bean's ref name is replaced by a unique one, so callers
				// must read the name from the bean after this call.
				if (makeUnique) reportBean.setRefName(baseNode.makeUniqueRefName(reportBean.getRefName()));
				// Evaluated before the child is created, so an unknown definition name fails
				// before any node exists.
				CoreNode reportDefNode = baseNode.evalToNode("/defs/reports/" + reportBean.getParentRefName());

				report = (CoreReportNode) baseNode.createChild((short) 35, reportBean.getRefName());

				report.setDefinition(reportBean.getParentRefName());
				// A null display name falls back to the definition's display name; an empty string
				// is kept as it is.
				if (reportBean.getDisplayName() == null)
				{
					report.setDisplayName(reportDefNode.getDisplayName());
				}
				else
				{
					report.setDisplayName(reportBean.getDisplayName());
				}

				if (reportBean.getCategoryDefName() != null)
				{
					report.setAttribute(CoreNodeConstants.ACTION_CATEGORY, reportBean.getCategoryDefName());
				}

				report.setBooleanAttribute(CoreNodeConstants.IS_DYNAMICALLY_CREATED, true);
			}
			catch (Exception e)
			{
				throw new CJRuntimeException("Error creating report node or setting definition or displayname " + e.getMessage());
			}

			node.getSession().setAuditEnabled(true);
			node.getSession().logAuditDetail("added \"" + reportBean.getDisplayName() + "\"");
			return report;
		}

	}

	// Plain holder for report details filled by getReportBean and createReportInstance; the lists
	// start empty, displayName, refName, parentRefName and fileName start as empty strings, and
	// the category fields start as null.
	private static class ReportBean
	{
		private List features;
		private List trees;
		private List nodes;

		private String displayName;
		private boolean adhoc;
		private boolean persistant;
		private String refName;
		private String categoryDefName;
		private String categoryName;
		private String facetPath;
		private String parentRefName;
		private String fileName;


		private ReportBean()
		{
			this.features = new ArrayList();
			this.trees = new ArrayList();
			this.nodes = new ArrayList();

			this.displayName = "";
			this.adhoc = false;
			this.persistant = false;
			this.refName = "";
			this.categoryDefName = null;
			this.categoryName = null;
			this.facetPath = null;
			this.parentRefName = "";
			this.fileName = "";
		}

		public void setFileName(String fileName)
		{
			this.fileName = fileName;
		}

		public void setCategoryName(String categoryName)
		{
			this.categoryName = categoryName;
		}

		public void setFacetPath(String facetPath)
		{
			this.facetPath = facetPath;
		}

		public void setDisplayName(String displayName)
		{
			this.displayName = displayName;
		}

		public String getDisplayName()
		{
			return displayName;
		}

		public void setCategoryDefName(String categoryName)
		{
			this.categoryDefName = categoryName;
		}

		public String getCategoryDefName()
		{
			return categoryDefName;
		}

		public void setParentRefName(String parentRefName)
		{
			this.parentRefName = parentRefName;
		}

		public String getParentRefName()
		{
			return parentRefName;
		}

		public void setRefName(String refName)
		{
			this.refName = refName;
		}

		public String getRefName()
		{
			return refName;
		}

		public void setAdhoc(String adhoc)
		{
			// Only "true", in any letter case, sets the flag; any other value leaves it as it was,
			// so it never goes back to false.
			if (adhoc.equalsIgnoreCase("true"))
			{
				this.adhoc = true;
			}
		}

		public void setPersistant(String persistant)
		{
			// Same rule as setAdhoc: only a case-insensitive "true" turns the flag on.
			if (persistant.equalsIgnoreCase("true"))
			{
				this.persistant = true;
			}
		}

		public void addFeature(String featureName)
		{
			features.add(featureName);
		}

		public void addTree(String tree)
		{
			try
			{
				// Tree ids are stored as Integer; for example "12" is stored as 12, while "abc" is
				// silently ignored.
				trees.add(new Integer(tree));
			}
			catch (NumberFormatException e)
			{
			}
		}

		public void addNode(String node)
		{
			try
			{
				// Same parsing as addTree: values that are not numeric are dropped without notice.
				nodes.add(new Integer(node));
			}
			catch (NumberFormatException e)
			{
			}
		}


	}


}
