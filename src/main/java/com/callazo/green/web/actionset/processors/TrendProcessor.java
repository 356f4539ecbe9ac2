/*
 * Builds the "trends" action of an action set for one location: it gathers trend logs from the
 * points under that location, places each under a category, and adds extension-supplied graphs and
 * "new graph" entries. createActionCategories drives everything. It first sets the actionSet and
 * the attribute sets, then calls getTrendsFromPoints, which walks the node tree through
 * addTrendsForPoint and its per-block helpers. Every trend found ends up in addTrendInfo, which
 * stores a TrendInfo in allTrendLogs and registers the nodes it depends on with the action set.
 * The collected list is then sorted with TrendInfoComparator and turned into action instances. The
 * static getLocationRequestForTrendNode later finds such an instance again by its unique id.
 */
package com.callazo.green.web.actionset.processors;

import com.callazo.green.addonsupport.web.Page;
import com.callazo.green.addonsupport.web.SimplePage;
import com.callazo.green.addonsupport.web.URLBase;
import com.callazo.green.addonsupport.web.UserContextFactory;
import com.callazo.green.addonsupport.web.graph.Graph;
import com.callazo.green.addonsupport.web.graph.GraphManagerFactory;
import com.callazo.green.addonsupport.web.graph.GraphType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.BACnetMicroblockAdapter;
import com.callazo.green.core.data.CMnetPointUtility;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.trend.BACnetTrend;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.directaccess.LocationReference;
import com.callazo.green.directaccess.LocationReferenceFactory;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionLocation;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.actionset.ActionSetFactory;
import com.callazo.green.web.actionset.Facet;
import com.callazo.green.web.actionset.GeneralFacetFactory;
import com.callazo.green.web.reports.ReportHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TrendProcessor extends ActionTypeProcessor{
    private static final CJTrace trace = new CJTrace(TrendProcessor.class);

        /**
         * Turns extension pages into facets for both the existing-graph entries and the
         * create-graph entries.
         */
        GeneralFacetFactory facetFactory = new GeneralFacetFactory();
        /**
         * Set at the start of createActionCategories; addTrendInfo and the other helpers register
         * nodes on it, so they must not run before that assignment.
         */
        private ActionSet actionSet;
        /**
         * Filled by addTrendInfo while the point tree is walked and read back in
         * createActionCategories; createActionCategories never clears it, so entries stay on this
         * instance across calls.
         */
        private java.util.List allTrendLogs = new ArrayList();

        /**
         * Attribute sets passed to actionSet.register for the matching kind of node; they are
         * rebuilt at the start of each createActionCategories call and are null before the first
         * one.
         */
        Set attr_Value;
        Set attr_ActionCat;
        Set attr_DisplayName;
        Set attr_Points;
        Set attr_NetVisible;


        /**
         * Runs in a fixed order: collect trend logs, map category definitions, add extension
         * graphs, add sorted trend instances, add create entries, then add the visible categories
         * and register the definition node; any CoreExpressionException on the way becomes a
         * CJRuntimeException.
         */
        public void createActionCategories(ActionSetFileManager fileManager, CoreNode actionDefNode, Action action)
        {
            // Must come before getTrendsFromPoints, because addTrendInfo registers nodes on this
            // action set.
            actionSet = action.getParentActionSet();
            attr_Value = new HashSet(1);
            attr_Value.add(CoreNode.VALUE);
            attr_ActionCat = new HashSet(1);
            attr_ActionCat.add(CoreNode.ACTION_CATEGORY);
            attr_DisplayName = new HashSet(1);
            // The display-name attribute is looked up for the operator's locale, so a change to
            // the localized name is what gets registered for points.
            attr_DisplayName.add(NodeAttribute.lookup(CoreNode.DISPLAY_NAME,actionDefNode.getSession().getUserSession().getOperator().getUserLocale()));
            attr_Points = new HashSet(2);
            attr_Points.add(ChangeProperty.POINT_ENABLED);
            // Point nodes are registered for both their enabled flag and their localized display
            // name, so a trend entry can follow changes to either.
            attr_Points.addAll(attr_DisplayName);
            attr_NetVisible = new HashSet(1);
            attr_NetVisible.add(CoreNode.VALUE);


            try
            {
                actionDefNode.getSession();
                CoreNode loc = fileManager.getLocationCoreNode();
                // Fills allTrendLogs from the location before any category exists, so each
                // TrendInfo carries only a category reference name at this stage.
                getTrendsFromPoints(loc);

                // The sorted children of the trend categories node are the category definitions;
                // their order is reused below when the categories are finally added.
                List actionCategoryDefList =
                    actionDefNode.evalToNode(RefName.TREND_CATEGORIES.toString()) // This has the category nodes ("active", "inactive")
                        .getSortedChildren();

                HashMap categories = new HashMap(actionCategoryDefList.size());

                ActionSetFactory   factory = new ActionSetFactory(actionSet);
                Iterator           trendCatIter = actionCategoryDefList.iterator();

                // Stands in for every category that showCategory rejects, so a trend or graph
                // naming such a category is dropped rather than moved to "default";
                // isHiddenCategory recognises it by its missing parent action.
                ActionCategory HIDDEN = new ActionCategory("hidden","Hidden Fake Category");//this object will be identified as invisible to the UI
                while (trendCatIter.hasNext())
                {
                    final CoreNode categoryDefNode = (CoreNode)trendCatIter.next();
                    // Known reference names always get a map entry, either a real category or the
                    // HIDDEN sentinel; only names absent from the definitions stay unmapped.
                    if (showCategory(categoryDefNode, action))
                    {
                        final ActionCategory actCat = factory.addActionCategory(categoryDefNode.getReferenceName(),
                                                                                categoryDefNode.getDisplayName(),
                                                                                action,
                                                                                categoryDefNode);
                        categories.put(categoryDefNode.getReferenceName(), actCat);
                    }
                    else
                    {
                        categories.put(categoryDefNode.getReferenceName(), HIDDEN);
                    }
                }

                final ActionCategory defaultCat = (ActionCategory)categories.get("default");

               // Extension graphs are added before the point trends and look up their categories
               // in the same map, so hidden or unknown categories skip them.
               addGraphsFromExtensions(action, categories, loc);

                // Sorts by display name with the operator's collator, so the instances are added
                // in the order users see for their locale.
                Collections.sort(allTrendLogs, new TrendInfoComparator(loc.getSession().getOperator().getUserLocale()));
                Iterator iter = allTrendLogs.iterator();
                while (iter.hasNext())
                {
                    TrendInfo trendInfo = (TrendInfo)iter.next();
                    ActionCategory actCat = (ActionCategory)categories.get(trendInfo.category);
                    try
                    {
                        // The facet path from the trend's report definition gives the facet nodes;
                        // a bad path throws and only this trend is skipped, as logged below.
                        List  facetDefNodeList = loc.evalToNode(trendInfo.facetpath).getSortedChildren();
                        //if the category is unknown show it under the default
                        if(isMissingCategory(actCat))
                        {
                            // Unmapped category names, such as one missing from the definitions,
                            // fall back to "default"; a name mapped to HIDDEN is not missing and
                            // is dropped at the next check.
                            actCat = (ActionCategory)categories.get("default");
                        }
                            //dont add Hidden item
                        if(!isHiddenCategory(actCat))
                        {
                            ActionInstance instance = factory.addActionInstance( trendInfo.instance,
                                                                                    trendInfo.displayName,
                                                                                    trendInfo.location,
                                                                                    fileManager, facetDefNodeList, actCat
                                );
                            // The unique id is the dbid of the trend graph node, which
                            // getLocationRequestForTrendNode compares against to find this
                            // instance again.
                            instance.setUniqueId(trendInfo.uniqueId);
                        }

                    }
                    catch (CoreExpressionException e)
                    {
                        trace.error("Could not find facets at " + trendInfo.facetpath + " for trend graph report " + trendInfo.instance, e );
                    }
                }

                // The create-graph entries go only into the "default" category and only at
                // locations that pass canCreateHere.
                if (canCreateHere(loc))
                {
                    final ActionCategory actCat = (ActionCategory)categories.get("default");
                    addCreateGraphFromExtensions(action, actCat, loc);
                }

                // Walks the definitions again so that categories are added in definition order,
                // not in HashMap order.
                Iterator actionCatIter = actionCategoryDefList.iterator();
                while (actionCatIter.hasNext())
                {
                    String catName = ((CoreNode)actionCatIter.next()).getReferenceName();
                    ActionCategory actCat = (ActionCategory)categories.get(catName);
                    // Missing and hidden categories are both left out, so the HIDDEN sentinel is
                    // never added.
                    if (isAvailableCategory(actCat))//if it is neither missing nor hidden add it
                    {
                        addCategory(actCat);
                    }
                }

                // Registers the definition node itself with the action set, after all categories
                // and instances exist.
                action.getParentActionSet().register(actionDefNode, null, true);
            }
            catch (CoreExpressionException e)
            {
                trace.error("Could not create action elements for action def node " + actionDefNode.getPath(), e);
                // The original exception goes to the trace only; callers receive an unchecked
                // exception with the same message.
                throw new CJRuntimeException("Could not create action elements for action def node " + actionDefNode.getPath());
            }

        }

        /**
         * True only for a category that is mapped and is not the HIDDEN sentinel; the null test
         * comes first because isHiddenCategory dereferences its argument.
         */
        private boolean isAvailableCategory(ActionCategory actCategory)
        {
            return !isMissingCategory(actCategory) && !isHiddenCategory(actCategory);
        }

        private boolean isMissingCategory(ActionCategory actCategory)
        {
            return actCategory == null;
        }

        /**
         * A category without a parent action counts as hidden; real categories from
         * addActionCategory are given the action.
         */
        private boolean isHiddenCategory(ActionCategory actCat)
        {
            return actCat.getParentAction() == null;
        }


        /**
         * Only a location in category 16 qualifies, and then only when it is its own equipment
         * (same dbid) or no equipment is found above it; for example, a node whose findMyEquipment
         * returns a different node gets no create entries.
         */
        private boolean canCreateHere(CoreNode here)
        {
            if (here.isInCategory(16))
            {
                try
                {
                    return here.findMyEquipment().getDbid() == here.getDbid();
                }
                catch (CoreNotFoundException e)
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Asks the graph manager, with the operator's user context and a reference to this
         * location, for the graph types that can be created here.
         */
        private List<GraphType> getGraphTypesFromExtensions(CoreNode locNode)
        {
            final LocationReference locationRef = LocationReferenceFactory.fromNode(locNode);
            return GraphManagerFactory.instance().getAllGraphTypes(UserContextFactory.create(locNode.getSession().getUserSession()), locationRef);
        }

        /**
         * Same lookup as above but for existing graphs, which addGraphsFromExtensions turns into
         * action instances.
         */
        private List<Graph> getGraphsFromExtensions(CoreNode locNode)
        {
            final LocationReference locationRef = LocationReferenceFactory.fromNode(locNode);
            return GraphManagerFactory.instance().getAllGraphs(UserContextFactory.create(locNode.getSession().getUserSession()), locationRef);
        }

    /**
     * Adds one "new graph" action instance per extension graph type that supplies a creation URL,
     * each with a single facet that opens that URL.
     */
    private void addCreateGraphFromExtensions(Action action, ActionCategory defaultActCat, CoreNode locNode)
    {
        final PropertyResource pr = new PropertyResource(locNode.getSession().getOperator().getUserLocale(), "StaticText");
        final boolean timeMachineActive = action.getParentActionSet().isTimeMachineActive();
        final List<GraphType> graphTypes = getGraphTypesFromExtensions(locNode);
        ActionCategory actCat = defaultActCat;
        String resourceKey = "Trend_New_Single";
        // Case-insensitive sort by display name fixes both the order shown and the numbers given
        // to the instance names below.
        Collections.sort(graphTypes, new Comparator<GraphType>()
        {
            @Override
            public int compare(GraphType g1, GraphType g2)
            {
                return g1.getDisplayName().compareToIgnoreCase(g2.getDisplayName());
            }
        });
        // The counter advances for every graph type, even those without a URL, so names can skip
        // numbers; for types A (no URL) and B, B is named "num1B".
        int instNum = 0;
        ActionSetFactory factory = new ActionSetFactory(action.getParentActionSet());
        for (GraphType graphType : graphTypes)
        {
            final ArrayList<Facet> facets = new ArrayList<Facet>();
            URLBase newGraphURL = graphType.getNewGraphURL();
            String instanceName = "num" + (instNum++) + graphType.getName();
            String displayName = graphType.getDisplayName();
            if (newGraphURL != null)
            {
                // The shown label comes from the "Trend_New_Single" text in the StaticText
                // resource for the operator's locale, with the graph type's display name passed
                // in.
                String typeName = pr.lookup(resourceKey, displayName);
                // Wraps the creation URL in a single page, which becomes both the only facet and
                // the default facet of the instance.
                Page createPage = new SimplePage("default", "default", "", 1, newGraphURL.toString(), true);
                Facet facet = facetFactory.createFacet(createPage, instanceName, actCat, timeMachineActive);
                facets.add(facet);
                factory.addActionInstance(instanceName, typeName, locNode.getPath(), facets, facet, actCat);
            }
        }
    }

    /**
     * Adds one action instance for each existing extension graph, under the category the graph
     * names, with one facet per page of the graph.
     */
    private void addGraphsFromExtensions(Action action, HashMap categories, CoreNode locNode)
    {
        final boolean timeMachineActive = action.getParentActionSet().isTimeMachineActive();
        final List<Graph> graphs = getGraphsFromExtensions(locNode);
        Collections.sort(graphs, new Comparator<Graph>()
        {
            @Override
            public int compare(Graph g1, Graph g2)
            {
                return g1.getDisplayName().compareToIgnoreCase(g2.getDisplayName());
            }
        });

        ActionSetFactory factory = new ActionSetFactory(action.getParentActionSet());
        for (Graph g : graphs)
        {
            final ArrayList<Facet> facets = new ArrayList<Facet>();
            String instanceName = g.getReferenceName();
            String displayName = g.getDisplayName();
            // The graph's trend category is resolved through the same reference-name map as the
            // point trends, so it may be null or the HIDDEN sentinel.
            ActionCategory actCategory = (ActionCategory)categories.get(g.getTrendCategory().getReferenceName());
            // Each graph's watcher is registered, even for graphs that are then skipped, so the
            // set can still react when a skipped graph changes.
            actionSet.register(g.getWatcher());
            // Graphs with no pages or with a missing or hidden category are skipped, so
            // facets.get(0) below always has an element.
            if(!g.getPages().isEmpty()&&isAvailableCategory(actCategory))
            {
                for(Page page : g.getPages())
                {
                    facets.add(facetFactory.createFacet(page,instanceName,actCategory ,timeMachineActive));
                }
                final String altPath = g.getAlternateLocationPath();
                // An alternate location path on the graph takes the place of the current
                // location's path.
                final String path = altPath == null?locNode.getPath():altPath;
                factory.addActionInstance(instanceName, displayName, path, facets, facets.get(0), actCategory);
            }
        }
    }



        /**
         * Decides whether the location is under BACnet equipment, then reports the trends of the
         * location's children, or of the location itself when it is a single point.
         */
        private void getTrendsFromPoints(CoreNode loc)
        {
            boolean isBACnet = false;
            try
            {
                // The equipment type is found once and passed down, so addTrendsForPoint can tell
                // which rule to use for a disabled microblock point.
                final CoreNode eq = loc.findMyEquipment();

                if (eq instanceof CoreBACnetEquipmentNode)
                {
                    isBACnet = true;
                }
            }
            catch (CoreNotFoundException e)
            {
                // Oh well, must not be BACnet
            }

            // Locations in category 8192 or 1048576 are treated as containers whose sorted
            // children are scanned; any other location is handled as a point.
            if (loc.isInCategory(8192) || loc.isInCategory(1048576))
            {
                // Add trends for points inside the location.
                final java.util.List children = loc.getSortedChildren();
                final Iterator iterator = children.iterator();
                while (iterator.hasNext())
                {
                    final CoreNode pointNode = (CoreNode) iterator.next();

                    // checks if its a driver and process trend logs if so
                    if (pointNode.getNodeType() == 108  || pointNode.getNodeType() == 106)
                    {
                        // A child of type 108 or 106 named "driver_trends" has its own children
                        // scanned as trend sources as well.
                        if (pointNode.getReferenceName().equals("driver_trends"))
                        {
                            final List<CoreNode> trendChildren = pointNode.getChildren();
                            for (CoreNode node : trendChildren)
                            {
                                addTrendsForPoint(node, isBACnet);
                            }
                        }

                    }
                    // Every child, the "driver_trends" node included, is then also checked as a
                    // trend source of its own.
                    addTrendsForPoint(pointNode, isBACnet);
                }
                // The color trend is added only for container locations, after their children.
                addColorTrend(loc, isBACnet);
            }
            else
            {
                // This must be a point -- add trends for just it.
                addTrendsForPoint(loc, isBACnet);
            }
        }

    /**
     * adds the hybrid trend definied at define address trend if its available
     * this only shows up with time machine
     * @param loc  a core node
     * @param BACnet yip/no
     *
     */
    private void addColorTrend(CoreNode loc, boolean BACnet)
    {
        // Without TimeMachine support the color trend is never looked up.
        if (Feature.TimeMachine.isSupported())
        {
            try
            {
                // The color trend node sits at a fixed path under the location; when that path
                // does not resolve, the location simply has no color trend.
                CoreNode colorTrend = loc.evalToNode(RefName.DB_TRENDS + "/" + RefName.COLORTREND);
                addTrendsForPoint(colorTrend, BACnet);
            }
            catch (CoreExpressionException e)
            {
                //ignore
            }
        }
    }

        /**
         *
         * @param pointNode the corenode
         * @param isBACnet  yip/no
         */
        private void addTrendsForPoint(CoreNode pointNode, boolean isBACnet)
        {
            // Dispatches on the node type to a block-specific helper or to the generic trend and
            // microblock checks; a CoreNotFoundException from any branch drops only this node.
            try
            {
                int type = pointNode.getNodeType();
                // Types 256, 282, 269, 272 and 270 are handled by independent if statements, so
                // those nodes are still tested against the else-if chain below that starts with
                // type 277.
                if (type == 256)
                {
                    addTrendsForAirFlow(pointNode);
                }
                if(type == 282)
                {
                    addTrendsForPID(pointNode);
                }
                if(type==269||type==272)
                {
                    addTrendForRS(pointNode);
                }
                if(type==270)
                {
                   addTrendForBAF(pointNode);
                }
                if(type==277)
                {
                    addTrendForBYP(pointNode);
                }
                else if(type==273||type==289)
                {
                    addTrendForBSPT(pointNode);
                }
                else if(type==211 && pointNode.getParent().getNodeType() == 256)
                {
                    //airflow is the parent
                    CoreNode trendLogNode = pointNode.getChild("flow_input_trend");
                    // A type 211 node under a type 256 parent has two trend logs,
                    // "flow_input_trend" and "percent_of_max_trend", each recorded with its own
                    // name.
                    addTrendInfo(trendLogNode, trendLogNode.getChild("~trend"), null, null);
                    trendLogNode = pointNode.getChild("percent_of_max_trend");
                    addTrendInfo(trendLogNode, trendLogNode.getChild("~trend"), null, null);
                }
                else if (TrendAdapter.isTrendNode(pointNode))
                {
                    // A node that is itself a trend log is recorded with its own "~trend" child as
                    // the graph node.
                    addTrendInfo(pointNode, pointNode.getChild("~trend"), null, null);
                }
                else if (pointNode.isInCategory(64))
                {
                    // now we have to scan for ring geared trend logs attached to points that are built from microblocks
                    boolean pointEnabled = true;
                    // On non-BACnet equipment every point in category 64 is treated as enabled.
                    if (isBACnet)
                    {
                        // for BACnet, no need to go on if point is disabled
                        BACnetMicroblockAdapter bmb = new BACnetMicroblockAdapter(pointNode);
                        pointEnabled =  bmb.isEnabledPoint();
                    }

                    if (pointEnabled)
                    {
                        // The microblock point's trend graph is expected at "trend_log/~trend"; if
                        // either child is missing, the catch below skips the point.
                        CoreNode trendGraphNode = pointNode.getChild("trend_log").getChild("~trend");
                        addTrendInfo(pointNode, trendGraphNode, null, null);
                    }
                    else
                    {
                        // A disabled point is still registered for its enabled flag and display
                        // name, so enabling it later can be picked up.
                        actionSet.register(pointNode, attr_Points, false);
                    }
                }
            }
            catch (CoreNotFoundException e)
            {
                // Just skip it
            }
        }
        /**
         *
         * @param bsptNode the bspt or bspt custom bacnet microblock
         * @throws CoreNotFoundException  if one of the children are not found
         */
        private void addTrendForBSPT(CoreNode bsptNode)throws CoreNotFoundException
        {
            // Records the cool and heat setpoint trends through addNestedTrendLog, then the zone
            // temperature and occupancy status trend logs directly under the block.
            addNestedTrendLog(bsptNode, "effective_cool_setpoint");
            addNestedTrendLog(bsptNode, "effective_heat_setpoint");
            //zone temperature
            CoreNode zttl = bsptNode.getChild("zone_temp_trend_log");
            // Names are prefixed with the block; for a block "bspt1" this gives
            // "bspt1_zone_temp_trend_log", and the display name joins the two display names with "
            // - ".
            String useRef = bsptNode.getReferenceName() + "_" + zttl.getReferenceName();
            String useDisp = bsptNode.getDisplayName() + " - " + zttl.getDisplayName();
            addTrendInfo(zttl,zttl.getChild("~trend"),useRef,useDisp);
           //occupancy status
            CoreNode ostl = bsptNode.getChild("occ_status_trend_log");
            useRef = bsptNode.getReferenceName() + "_" + ostl.getReferenceName();
            useDisp = bsptNode.getDisplayName() + " - " + ostl.getDisplayName();
            addTrendInfo(ostl,ostl.getChild("~trend"),useRef,useDisp);

        }
        /**
         *
         * @param mbNode       the microBLock node which this tend is under
         * @param refName      the pointNode (bai) we want the trend under
         * @throws CoreNotFoundException
         */
        private void addNestedTrendLog(CoreNode mbNode, String refName)throws CoreNotFoundException
        {
            // The trend graph is taken from the inner point's "trend_log/~trend", and the names
            // combine the block and the inner point, for example "bspt1_effective_cool_setpoint".
            CoreNode innerPointNode = mbNode.getChild(refName);
            CoreNode trendGraphNode = innerPointNode.getChild("trend_log").getChild("~trend");
            String useRef = mbNode.getReferenceName() + "_" + innerPointNode.getReferenceName();
            String useDisp = mbNode.getDisplayName() + " - " + innerPointNode.getDisplayName();
            addTrendInfo(innerPointNode, trendGraphNode, useRef, useDisp);
        }
    /**
     *
     * @param rsNode the room sensor microblock node
     * @throws CoreNotFoundException when it cant find the zone trend tree
     */
    private void addTrendForRS(CoreNode rsNode)throws CoreNotFoundException
    {
        // The room sensor trend comes from its "zone_temp" point but is listed under the block's
        // own reference and display names.
        CoreNode pointNode = rsNode.getChild("zone_temp");
        CoreNode  trendGraphNode = pointNode.getChild("trend_log").getChild("~trend");
        addTrendInfo(pointNode, trendGraphNode, rsNode.getReferenceName(), rsNode.getDisplayName());
    }

    /**
     *
     * @param bafNode a BAF mircroblock node
     * @throws   CoreNotFoundException when it the zone trend tree is not found
     */
    private void addTrendForBAF(CoreNode bafNode)throws CoreNotFoundException
    {
        // Like the room sensor case, but the trend comes from the "flow_input" point.
        CoreNode pointNode = bafNode.getChild("flow_input");
        CoreNode  trendGraphNode = pointNode.getChild("trend_log").getChild("~trend");
        addTrendInfo(pointNode, trendGraphNode, bafNode.getReferenceName(), bafNode.getDisplayName());
     }
    /**
     *
     * @param bypNode a BYP mircroblock node
     * @throws   CoreNotFoundException when it the zone trend tree is not found
     */
    private void addTrendForBYP(CoreNode bypNode)throws CoreNotFoundException
    {
        // Like the room sensor case, but the trend comes from the "press_input" point.
        CoreNode pointNode = bypNode.getChild("press_input");
        CoreNode  trendGraphNode = pointNode.getChild("trend_log").getChild("~trend");
        addTrendInfo(pointNode, trendGraphNode, bypNode.getReferenceName(), bypNode.getDisplayName());
     }
      /**
          * Adds the trend logs attached to the points of the airflow
          *
          * @param airflowNode The node representing the airflow
          */
         private void addTrendsForAirFlow(final CoreNode airflowNode)
         {
             // Each name is prefixed with the airflow block's name plus "_" and each display name
             // with its display name plus " - ".
             final String airflowName = airflowNode.getReferenceName() + "_";
             final String airflowDisplay = airflowNode.getDisplayName() + " - ";
             // Only the block's children in category 64 are scanned, in sorted order; a missing
             // trend node under one point is logged and the loop goes on.
             List  airFlowPoints = CoreNode.sort(airflowNode.getChildrenByCategory(64));
             for (Iterator iterator=airFlowPoints.iterator(); iterator.hasNext();)
             {
                 final CoreNode pointNode = (CoreNode)iterator.next();
                try
                {
                    if (pointNode.getNodeType() == 211)
                    {

                        CoreNode trendLogNode = pointNode.getChild("flow_input_trend");
                        // For type 211 points the trend log's reference name is used in both the
                        // instance name and the display name, for example "af1_flow_input_trend"
                        // and "Airflow - flow_input_trend".
                        addTrendInfo(trendLogNode, trendLogNode.getChild("~trend"), airflowName + trendLogNode.getReferenceName(), airflowDisplay + trendLogNode.getReferenceName() );
                        trendLogNode = pointNode.getChild("percent_of_max_trend");
                        addTrendInfo(trendLogNode, trendLogNode.getChild("~trend"),airflowName + trendLogNode.getReferenceName(), airflowDisplay + trendLogNode.getReferenceName());
                    }
                    else
                    {//all other trend logs
                        CoreNode trendGraphNode = pointNode.getChild("trend_log").getChild("~trend");
                        addTrendInfo(pointNode, trendGraphNode, airflowName + pointNode.getReferenceName(), airflowDisplay + pointNode.getReferenceName());
                    }
                }
                catch (CoreNotFoundException ex)
                {
                    trace.error("Could not find the trend nodes under the BAIRFLOW's BAI point", ex);
                }
            }
        }

    /**
     * Adds the loop in control trend log of the PID and the trend logs of the BAV points under it
     * @param pidNode the Process control Loop Core Node
     */
    private void addTrendsForPID(final CoreNode pidNode)
    {
        // Prefixes are built as in the airflow case; the loop trend and each point trend are
        // looked up separately, so one missing node does not stop the others.
        final String pidName = pidNode.getReferenceName() + "_";
        final String pidDisplay = pidNode.getDisplayName() + " - ";

        //no reason to get exceptions just post to trace
        try
        {
            final CoreNode loopNode = pidNode.getChild("loop_in_control_trendlog");
            final CoreNode loopGraphNode = loopNode.getChild("~trend");
            // The instance name uses the graph node's reference name, while the display name uses
            // the trend log node's display name.
            addTrendInfo(pidNode, loopGraphNode, pidName + loopGraphNode.getReferenceName(), pidDisplay+loopNode.getDisplayName());
        }
        catch (CoreNotFoundException ex)
        {
            trace.error("Could not find the loop_in_control_trendlog trend node under the BPID", ex);

        }

        // Only children of type 213 are scanned, in sorted order, each through its
        // "trend_log/~trend" child.
        List points =  CoreNode.sort(pidNode.getChildrenByType((short) 213));
        for (Iterator iterator=points.iterator(); iterator.hasNext();)
        {
            final CoreNode pointNode = (CoreNode)iterator.next();
            try
           {
               CoreNode trendGraphNode = pointNode.getChild("trend_log").getChild("~trend");
               addTrendInfo(pointNode, trendGraphNode, pidName + pointNode.getReferenceName(), pidDisplay+pointNode.getDisplayName());
           }
           catch (CoreNotFoundException ex)
           {
               trace.error("Could not find the trend nodes under the BPID's BAV point", ex);
           }
        }

    }
    /**
     *
     * @param pointNode ~point connected to the trend
     * @param trendGraphNode ~trend connected to the recordset
     * @param alternateName does this of an alternate ref name
     * @param alternateDisplay does this of an alternate display name
     * @throws CoreNotFoundException throws when the recordSet cant be found
     */

        private void addTrendInfo(CoreNode pointNode, CoreNode trendGraphNode, String alternateName, String alternateDisplay) throws CoreNotFoundException
        {
                // Trends whose trend log node is marked invisible are skipped entirely; nothing is
                // recorded or registered for them.
                if (!trendGraphNode.getParent().getIsInvisible())
                {
                    // The report definition supplies the category name and the facet path that
                    // createActionCategories later resolves.
                    final ReportDefinition bean = ReportHelper.getReportBean(trendGraphNode);
                    final TrendProcessor.TrendInfo info = new TrendInfo();
                    TrendAdapter trendAdapter = null;
                    try
                    {
                        // If no adapter can be found, the CJException path leaves trendAdapter
                        // null, so neither branch below records the trend.
                        trendAdapter = TrendAdapter.getMyAdapter(trendGraphNode.getParent());
                        info.category = bean.getCategoryDefName();

                        // A report definition without a category puts the trend under "default".
                        if (info.category == null)
                        {
                            info.category = "default";
                        }
                        // "automatic" is resolved from the adapter: disabled gives "inactive";
                        // enabled gives "active" unless visibility is set by the parent and the
                        // trend is not network visible, which gives "invisible" on a carrier
                        // product and "inactive" otherwise.
                        if (info.category.equals("automatic"))
                        {
                            if (trendAdapter.isEnabled())
                            {
                                if (trendAdapter.isTrendVisiblityDeterminedByParent()
                                        && !trendAdapter.isNetworkVisible())
                                {
                                    info.category = isCarrier() ? "invisible" :"inactive";
                                }
                                else
                                {
                                    info.category = "active";
                                }
                            }
                            else
                            {
                                info.category = "inactive";
                            }
                        }


                    }
                    catch (CJException e)
                    {
                        // On failure the category stays as the report definition gives it, without
                        // the "default" or "automatic" handling above.
                        info.category = bean.getCategoryDefName();
                       
                    }
                    info.facetpath = bean.getFacetPath();
                    // BACnet trends are recorded unconditionally and may use the caller's
                    // alternate names; every other trend must have an adapter and an enabled
                    // point.
                    if (trendAdapter instanceof BACnetTrend)
                    {
                        info.location = trendGraphNode.getPath();
                        info.instance = alternateName == null ? pointNode.getReferenceName() : alternateName;
                        info.displayName = alternateDisplay == null ? pointNode.getDisplayName() : alternateDisplay;
                        // The dbid of the graph node becomes the unique id used later to find this
                        // instance again.
                        info.uniqueId = trendGraphNode.getDbidObject().toString();
                        allTrendLogs.add(info);
                        // The point is watched for enabled state and display name, the graph node
                        // for its action category and the enabled node for its value.
                        actionSet.register(pointNode, attr_Points, false);
                        actionSet.register(trendGraphNode, attr_ActionCat, false);
                        try
                        {
                            actionSet.register(trendAdapter.getEnabledNode(), attr_Value, false);
                            if(trendAdapter.isTrendVisiblityDeterminedByParent())
                            {
                                // For a parent of type 273 or 289 that has the
                                // "use_orphan_trend_net_visible" option, the watched
                                // network-visible flag depends on which trend log this is; if that
                                // option is not "true", nothing is registered here.
                                if((trendAdapter.getNode().getParent().getNodeType()==273||
                                    trendAdapter.getNode().getParent().getNodeType()==289)&&
                                    trendAdapter.getNode().getParent().getChild("option_present_flags").
                                    hasChild("use_orphan_trend_net_visible"))
                                {
                                    if(trendAdapter.getNode().getParent().getChild("option_present_flags").getChild(
                                            "use_orphan_trend_net_visible").getValueString().equals("true"))
                                    {
                                        if(trendAdapter.getNode().getReferenceName().equals("zone_temp_trend_log"))
                                        {
                                            // The zone temperature trend log follows
                                            // "zone_trend_network_visible" and the occupancy
                                            // status trend log follows
                                            // "occ_trend_network_visible".
                                            actionSet.register(trendAdapter.getNode().getParent().getChild("zone_trend_network_visible"),
                                                attr_NetVisible,false);
                                        }
                                        else if (trendAdapter.getNode().getReferenceName().equals("occ_status_trend_log"))
                                        {
                                            actionSet.register(trendAdapter.getNode().getParent().getChild("occ_trend_network_visible"),
                                                     attr_NetVisible,false);
                                        }
                                    }
                                }
                                else
                                {
                                    // Every other parent is watched through its "Network_Visible"
                                    // child.
                                    actionSet.register(trendAdapter.getNode().getParent().getChild("Network_Visible"),
                                    attr_NetVisible,false);
                                }
                            }
                        }
                        catch (CoreNotFoundException e)
                        {
                            // nothing to register
                        }
                    }
                    else
                    {// its a ring gear one lets make sure its not linked to a point thats dissabled
                        // Non-BACnet trends are recorded only when isCmnetPointEnabled accepts the
                        // linked point.
                        if (trendAdapter != null && isCmnetPointEnabled(pointNode))//is the point its linked to enabled
                        {
                            info.location = trendGraphNode.getPath();
                            // The adapter's report display name replaces any alternate name, and
                            // the instance is always the point's own reference name.
                            alternateDisplay = trendAdapter.getReportDisplayName(null);
                            info.instance = pointNode.getReferenceName();
                            info.displayName = alternateDisplay;
                            info.uniqueId =  trendGraphNode.getDbidObject().toString();
                            CoreNode displaySource = null;
                            try
                            {
                                // The trend is added only after its display-name source is found,
                                // so a failure here leaves it out of the list as well as
                                // unregistered.
                                displaySource = trendAdapter.getDisplayNameSource();
                                allTrendLogs.add(info);
                                actionSet.register(trendGraphNode, attr_ActionCat, false);
                                actionSet.register(displaySource,attr_Value,false);
                                actionSet.register(trendAdapter.getEnabledNode(), attr_Value, false);//add it to the watch list

                            }
                            catch (CJException e)
                            {
                                if (trace.on)
                                {
                                    trace.error("Could not locate trend source to register updates with.");
                                }
                            }
                        }
                    }
                    // A null display name is replaced by an empty string before the sort in
                    // createActionCategories compares names.
                    if ((info.displayName == null))
                    {
                        info.displayName = "";
                    }
                }
        }

    /**
     * True only for two product families; addTrendInfo uses it to choose "invisible" instead of
     * "inactive" for automatic trends hidden by their parent.
     */
    private boolean isCarrier()
    {
        final CJProduct.Family family = CJProduct.getFamily();
        return family == CJProduct.Family.IVU_PLUS || family == CJProduct.Family.IVU_PRO;
    }

        /**
         *
         * this checks the cmnet point to see if the point its mapped for is enabled and returns true if it is
         * @param pointNode  a cmnet point condenode
         * @return  boolean yip/no
         */
        private boolean isCmnetPointEnabled(CoreNode pointNode)
        {
                // Input points (with "~parameters/madj") always count as enabled; for others the
                // "chan" value decides: 0 gives false and, for example, 5 gives true, while any
                // error while checking gives true.
                boolean isEnabledPoint;
                try
                {
                    // madj only on input points
                    pointNode.evalToNode("~parameters/madj");

                    isEnabledPoint = true;
                }
                catch (CoreExpressionException ignored)
                {
                    // no madj, must be output
                    try
                    {
                        // channel >0 has the mapived point number
                        final CoreNode channelNode = pointNode.evalToNode("~parameters/chan");
                        int channelNumber = CMnetPointUtility.getIntValue(channelNode, 0);
                        // The channel node is watched, so remapping the point's channel can be
                        // picked up.
                        actionSet.register(channelNode, attr_Value, false);

                        isEnabledPoint = channelNumber !=0;
                    }
                    catch (Exception ignored2)
                    {
                        // oops there was a problem checking for a mapped point,
                        // better to show one too many than one too few
                        isEnabledPoint = true;
                    }
                }
            return isEnabledPoint;
        }


        /**
         * Looks up a {@link LocationRequest} for a {@link TrendAdapter} 'trendLogNode'
         * @param as                    The ActionSet to use
         * @param trendLogNode          The trendAdapter node
         * @param facet                 the facet to specify in the returned LocationRequest
         * @return                      A {@link LocationRequest} for the node
         * @throws CoreExpressionException If there is a problem
         */
        public static LocationRequest getLocationRequestForTrendNode(ActionSet as, CoreNode trendLogNode, String facet) throws CoreExpressionException
        {
            // Resolves the action set's location path from the trend log node to get the location
            // whose trend action is searched.
            final ActionLocation location = new ActionLocation(trendLogNode.evalToNode(as.getLocationPath()));


            final LocationRequest request = new LocationRequest(as.getLocationPath(), as.getType());


            final CoreNode trendGraphNode = trendLogNode.evalToNode("~trend");
            final String uniqueId  = trendGraphNode.getDbidObject().toString();
            // Searches every category and instance of the "trends" action for the one whose unique
            // id matches the dbid of the node's "~trend" child, ignoring case.
            final Action trendAction = as.getActionByName("trends", location);

            for (Iterator actionIter = trendAction.getActionCategories(location).iterator(); actionIter.hasNext();)
            {
                final ActionCategory actionCategory = (ActionCategory)actionIter.next();
                for (Iterator catIter = actionCategory.getActionInstances(location).iterator(); catIter.hasNext();)
                {
                    final ActionInstance actionInstance = (ActionInstance)catIter.next();
                    if (actionInstance.getUniqueId()!= null && actionInstance.getUniqueId().equalsIgnoreCase(uniqueId))
                    {
                        // The match fills in action, category, instance and the given facet on the
                        // request's URL bean.
                        request.getUrlBean().setAction(actionInstance.getParentActionCategory().getParentAction().getName());
                        request.getUrlBean().setActionCategory(actionInstance.getParentActionCategory().getName());
                        request.getUrlBean().setActionInstance(actionInstance.getName());
                        request.getUrlBean().setFacet(facet);

                        return request;
                    }
                }
            }

            // When nothing matches, the request only carries the location path and type.
            return request;
        }

        /**
         * Holds one collected trend: the category reference name, instance name, display name,
         * graph node path, facet path and graph node dbid as a string.
         */
        private class TrendInfo
        {
            String category;
            String instance;
            String displayName;
            String location;
            String facetpath;
            String uniqueId;
        }

    /**
     * Orders TrendInfo objects by display name only, using a collator for the given locale.
     */
    public static class TrendInfoComparator implements Comparator
    {
        Collator collator;

        public TrendInfoComparator(Locale locale)
        {
            collator = Collator.getInstance(locale);
        }

        public int compare(Object o1, Object o2)
        {
            // Any other object type makes the casts throw ClassCastException, so only lists of
            // TrendInfo may be sorted with this comparator.
            TrendInfo one = ((TrendProcessor.TrendInfo)o1);
            TrendInfo two = ((TrendProcessor.TrendInfo)o2);

            //sort by the display name
            return collator.compare(one.displayName, two.displayName);

        }
    }

}
