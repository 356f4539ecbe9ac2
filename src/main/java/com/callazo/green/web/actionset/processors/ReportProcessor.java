/*
 * Builds the report action for the current location. createActionCategories sets a category sorter
 * on the action, then a ReportActionBuilder makes one action category for each shown definition
 * under "#reportCategories". The builder fills those categories with instances for built-in ad hoc
 * reports, then for custom report nodes under the location's reports child, then optionally a "new
 * report" instance. The builder's categories map, keyed by category reference name, is the state
 * these steps share, so the constructor builds it before any add method runs. The categories are
 * then added and sorted, and the location's reports node is registered with the action set when it
 * exists.
 */
package com.callazo.green.web.actionset.processors;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionSetFactory;
import com.callazo.green.web.reports.ReportHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ReportProcessor extends ActionTypeProcessor
{
    private static final CJTrace trace = new CJTrace(ReportProcessor.class);
    /**
     * Evaluated relative to the action definition node; the sorted children of the node it reaches
     * are the report category definitions.
     */
    private static final String PATH_TO_ACTIONCATEGORYLIST_DEF = "#reportCategories";
    /**
     * Reference name of the create-report instance definition under the "new" child;
     * ReportInstanceSorter also uses it to put that instance after all others.
     */
    static String NEW_REPORT_NAME = "add_new_report";

    /**
     * Holds the inputs and category maps for a single createActionCategories call; its add methods
     * all put instances into the categories built by the constructor.
     */
    private static class ReportActionBuilder
    {
        private CoreNode actionDefNode;
        private Action action;
        private CoreDataSession session;
        private CoreNode loc;
        /**
         * Maps category reference name to ActionCategory, but only for categories that passed
         * showCategory.
         */
        private Map categories;
        /**
         * Holds every defined category name, shown or hidden, with a placeholder value, so custom
         * reports can tell a hidden category from one that is not defined at all.
         */
        private Map allCategories;
        private ActionTypeProcessor reportProcessor;
        private ActionSetFileManager fileManager;
        /**
         * Attributes passed when each custom report node is registered with the action set:
         * reference name, action category and the display name for the operator's locale.
         */
        private Set attrs;

        public ReportActionBuilder(ActionTypeProcessor reportProcessor, CoreNode actionDefNode, Action action, CoreDataSession session,
                                   CoreNode loc, ActionSetFileManager fileManager) throws CoreExpressionException
        {
            this.actionDefNode = actionDefNode;
            this.action = action;
            this.session = session;
            this.loc = loc;
            this.reportProcessor = reportProcessor;
            this.fileManager = fileManager;

            attrs = new HashSet(3);
            attrs.add(CoreNode.REFERENCE_NAME);
            attrs.add(CoreNode.ACTION_CATEGORY);
            attrs.add(NodeAttribute.lookup(CoreNode.DISPLAY_NAME, session.getUserSession().getOperator().getUserLocale()));

            // Runs last in the constructor because it reads actionDefNode, action, session and
            // reportProcessor, which are assigned above.
            categories = createCategoryToActionCategoryMap();
        }

        private Map createCategoryToActionCategoryMap() throws CoreExpressionException
        {
            // A failed evaluation throws CoreExpressionException out of the constructor, and
            // createActionCategories turns it into a CJRuntimeException.
            List actionCategoryDefList = actionDefNode.evalToNode(PATH_TO_ACTIONCATEGORYLIST_DEF).getSortedChildren();
            Map categoryToActionCategoryMap = new HashMap(actionCategoryDefList.size());
            allCategories = new HashMap(actionCategoryDefList.size());
            ActionSetFactory factory = new ActionSetFactory(action.getParentActionSet());
            Iterator actionCatIter = actionCategoryDefList.iterator();
            CoreNode categoryDefNode;
            while (actionCatIter.hasNext())
            {
                categoryDefNode = (CoreNode)actionCatIter.next();
                // A hidden category is left out of the returned map but is still recorded in
                // allCategories below.
                if (reportProcessor.showCategory(categoryDefNode, action))
                {
                    ActionCategory actCat = factory.addActionCategory(categoryDefNode.getReferenceName(),
                                                                          categoryDefNode.getDisplayName(),
                                                                          action, categoryDefNode);
                    Locale locale = session.getUserSession().getOperator().getUserLocale();
                    // Orders the instances inside this category with ReportInstanceSorter.
                    actCat.setComparator(new ReportInstanceSorter(locale));
                    categoryToActionCategoryMap.put(categoryDefNode.getReferenceName(), actCat);
                }
                allCategories.put(categoryDefNode.getReferenceName(), new Object());
            }
            return categoryToActionCategoryMap;
        }

        private void addCategoriesForBuiltinReports() throws CoreNotFoundException, CoreExpressionException
        {
            if ("protocol_mapping_report".equals(action.getName()))
            {
                // the protocol mapping report action does not list the built-in reports
                return;
            }
            ReportHelper helper = new ReportHelper(session);
            Iterator reportDefsIter = helper.getAllReportDefsAllowedForLicense().iterator();
            ActionSetFactory factory = new ActionSetFactory(action.getParentActionSet());
            ActionCategory actCat;
            CoreNode reportNode;
            CoreNode treeLocation;
            ActionInstance instance;
            CoreNode actionInstanceDefNode;
            ReportDefinition reportBean;
            while (reportDefsIter.hasNext())
            {
                reportBean = (ReportDefinition)reportDefsIter.next();
                // Skips reports that ReportHelper does not allow for the product at this location.
                if (!ReportHelper.isReportAllowedForProduct(loc, reportBean.getReportNode()))
                    continue;
                if (reportBean.isAdhoc())
                {
                    treeLocation = action.getParentActionSet().getLocationNode(session);
                    // An ad hoc report is listed only when it supports both the tree type and the
                    // node type of the action set's location node.
                    if (reportBean.hasTree(treeLocation.getTreeType()) && reportBean.hasNode(treeLocation.getNodeType()))
                    {
                        // A report whose category is hidden or not defined gets null here and is
                        // skipped; unlike custom reports, there is no fallback to "default".
                        actCat = (ActionCategory)categories.get(reportBean.getCategoryDefName());
                        if (actCat != null)
                        {
                            try
                            {
                                // The definition comes from "/defs/reports/<refName>", and its
                                // "facets" child supplies the facet definitions; if either is
                                // missing, the error is logged and only this report is skipped.
                                reportNode = loc.evalToNode("/defs/reports/" + reportBean.getRefName());
                                actionInstanceDefNode = reportNode.getChild("facets");
                            }
                            catch (CoreNotFoundException e)
                            {
                                trace.error("Failed to find the default instance node for adhoc report: " + reportBean.getRefName());
                                continue;
                            }
                            // The "facets" node serves as the instance definition that
                            // showInstance checks.
                            if (reportProcessor.showInstance(actionInstanceDefNode, actCat))
                            {
                                instance = factory.addActionInstance(reportBean.getRefName(), reportBean.getDisplayName(),
                                                                      reportNode.getPath(), fileManager,
                                                                      actionInstanceDefNode.getSortedChildren(), actCat);
                                instance.setUniqueId(reportNode.getDbidObject().toString());
                            }
                        }
                    }
                }
            }
        }


        private void addCategoriesForCustomReports() throws CoreNotFoundException, CoreExpressionException
        {
            if (!loc.hasChild(RefName.REPORTS))
                return;
            CoreNode reports = loc.getChild(RefName.REPORTS);
            // Only children of node type 35 under the reports node are considered, in sorted
            // order.
            List reportList = CoreNode.sort(reports.getChildrenByType((short)35));
            ActionSetFactory factory = new ActionSetFactory(action.getParentActionSet());
            Iterator reportsIter = reportList.iterator();
            CoreReportNode report;
            ReportDefinition reportBean;
            ActionCategory actCat;
            CoreNode actionInstanceDefNode;
            ActionInstance instance;
            while (reportsIter.hasNext())
            {
                report = (CoreReportNode)reportsIter.next();
                try
                {
                    // Evaluates the definition only as a probe: a report whose definition
                    // attribute fails to evaluate is logged and skipped before any registration.
                    report.evalToNode(report.getAttribute(CoreNodeConstants.DEFINITION));
                }
                catch (CoreExpressionException e)
                {
                    trace.error("Failed to find the report definition for Report: " + report);
                    continue;
                }
                if (ReportHelper.isReportAllowedForLicense(report) && !report.isTrendGraph())
                {
                    // Registers each licensed, non-trend-graph report with the attrs set built in
                    // the constructor.
                    action.getParentActionSet().register(report, attrs, false);

                    reportBean = ReportHelper.getReportBean(report);
                    try
                    {
                        actionInstanceDefNode = report.evalToNode(report.getAttribute(CoreNodeConstants.DEFINITION)).getChild("facets");
                    }
                    catch (CoreNotFoundException e)
                    {
                        trace.error("Failed to find the default instance node for Report: " + report);
                        continue;
                    }
                    actCat = (ActionCategory)categories.get(reportBean.getCategoryDefName());
                    // Falls back to "default" only when the category name is not defined at all.
                    // For example, a report in a defined but hidden category "energy" finds
                    // "energy" in allCategories, keeps null and is skipped, while one in an
                    // undefined category "foo" goes to "default", if that category is shown.
                    if(actCat == null && allCategories.get(reportBean.getCategoryDefName()) == null)
                        //catch all
                        actCat = (ActionCategory)categories.get("default");
                    if (actCat != null)
                    {
                        instance = factory.addActionInstance(reportBean.getRefName(), reportBean.getDisplayName(),report.getPath(), fileManager, actionInstanceDefNode.getSortedChildren(), actCat);

                        instance.setUniqueId(report.getDbidObject().toString());
                    }
                }
            }
        }

        private void addCreateReportAction()
        {
            // All four conditions must hold: a "new" child on the action definition, functional
            // privilege 215 for the operator, a location in tree 1, and installer report
            // privileges for the product.
            if (actionDefNode.hasChild("new") && actionDefNode.getSession().getOperator().hasFunctionalPrivilege(215) && loc.isInTree(1) && CoreProduct.hasInstallerReportPrivileges())
            {
                CoreNode actionCategoryNode = actionDefNode.getExpectedChild("new");
                CoreNode actionInstanceDefNode = actionCategoryNode.getExpectedChild(NEW_REPORT_NAME);
                List facetList = new ArrayList();
                CoreNode facetNode;
                Iterator facetIter = actionInstanceDefNode.getSortedChildren().iterator();
                while (facetIter.hasNext())
                {
                    facetNode = (CoreNode)facetIter.next();
                    // Facets are filtered by showFacet one by one; the instance is still added
                    // even if no facet passes.
                    if (reportProcessor.showFacet(facetNode, action))
                        facetList.add(facetNode);

                }
                // The create-report instance always goes into the "default" category.
                ActionCategory actCat = (ActionCategory)categories.get("default");
                ActionSetFactory actionSetFactory = new ActionSetFactory(action.getParentActionSet());
                // The display name gets "..." appended, and the instance points at the action
                // set's own location path.
                actionSetFactory.addActionInstance(actionInstanceDefNode.getReferenceName(), actionInstanceDefNode.getDisplayName() +
                          "...", action.getParentActionSet().getLocationPath(), fileManager, facetList, actCat);
            }
        }

        /**
         * Returns the builder's map itself, which createActionCategories hands to addCategories.
         */
        public Map getCategories()
        {
            return categories;
        }
    }

    @Override
    public void createActionCategories(ActionSetFileManager fileManager, CoreNode actionDefNode, Action action)
    {
        try
        {
            CoreDataSession session = actionDefNode.getSession();
            CoreNode loc = null;
            Locale locale = session.getUserSession().getOperator().getUserLocale();
            // Orders this action's categories by display name upper-cased in the operator's
            // locale.
            action.setComparator(new ReportCategorySorter(locale));
            loc = fileManager.getLocationCoreNode();
            ReportActionBuilder reportActionBuilder = new ReportActionBuilder(this, actionDefNode, action, session, loc, fileManager);
            // The order matters: categories exist before any instance is added, and built-in,
            // custom and create-report instances are added in that order.
            reportActionBuilder.addCategoriesForBuiltinReports();
            reportActionBuilder.addCategoriesForCustomReports();
            reportActionBuilder.addCreateReportAction();
            Map categories = reportActionBuilder.getCategories();

            // Nothing is added if an earlier step threw, because the exception skips these calls.
            addCategories(categories);
            sortCategories();

            try
            {
                CoreNode reports = loc.getChild(RefName.REPORTS);
                // Registers the whole reports container with no attribute set and the flag true; a
                // location with no reports child is ignored here.
                action.getParentActionSet().register(reports, null, true);
            }
            catch (CoreNotFoundException e)
            {
                // no custom report
            }
        }

        catch (CoreNotFoundException e)
        {
            // A missing node is logged only when tracing is on, and the action is left without
            // report categories.
            if (trace.on)
                trace.error("Problem building report ActionSet. ", e);
        }
        catch (CoreExpressionException e)
        {
            trace.error("Could not create action categories for action def node " + actionDefNode, e);
            // Expression failures are logged with their cause and rethrown without it, so the
            // caller sees only the message.
            throw new CJRuntimeException("Could not create action categories for action def node " + actionDefNode);
        }
    }

    private void sortCategories()
    {
        // Sorts the inherited category list by upper-cased display name using the default locale,
        // not the operator's locale that ReportCategorySorter uses.
        Collections.sort(actionCategoryList, new Comparator<ActionCategory>(){
            @Override
            public int compare(ActionCategory actionCategoryCompareFrom, ActionCategory actionCategoryCompareTo)
            {
                return actionCategoryCompareFrom.getDisplayName().toUpperCase().compareTo(actionCategoryCompareTo.getDisplayName().toUpperCase());
            }
        });
    }

    /**
     * Sorts instances first by rank and then by upper-cased display name in the given locale.
     */
    private static class ReportInstanceSorter implements Comparator<ActionInstance>
    {
        private Locale locale;

        public ReportInstanceSorter(Locale locale)
        {
            this.locale = locale;
        }

        private int checkManagers(ActionInstance o1, ActionInstance o2)
        {
            int o1Major = getMajorOrder(o1);
            int o2Major = getMajorOrder(o2);
            // Ranks are only 0, 1 or 2, so the subtraction cannot overflow and its sign gives the
            // order.
            return o1Major - o2Major;
        }

        /**
         * For example, "monthly" ranks 0, "_summary" ranks 1 and "add_new_report" ranks 2, so
         * regular reports come first, underscore names next and the create-report entry last.
         */
        private int getMajorOrder(ActionInstance ai)
        {
            if(NEW_REPORT_NAME.equals(ai.getName()))
                return 2;
            
            if (ai.getName().startsWith("_")) // names starting with underscore appear after the regular ones
                return 1;
            return 0;
        }

        @Override
        public int compare(ActionInstance o1, ActionInstance o2)
        {
            int majorSort = checkManagers(o1, o2);
            if (majorSort != 0)
                return majorSort;
            
            // Only reached when both instances have the same rank.
            return o1.getDisplayName().toUpperCase(locale).compareTo(o2.getDisplayName().toUpperCase(locale));  // sort by name as well
        }
    }

    private static class ReportCategorySorter implements Comparator<ActionCategory>
    {
        private Locale locale;

        public ReportCategorySorter(Locale locale)
        {
            this.locale = locale;
        }

        @Override
        public int compare(ActionCategory o1, ActionCategory o2)
        {
            // Uses the locale given at construction so that upper-casing follows the operator's
            // language rules.
            return o1.getDisplayName().toUpperCase(locale).compareTo(o2.getDisplayName().toUpperCase(locale));
        }
    }
}
