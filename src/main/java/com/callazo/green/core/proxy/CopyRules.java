/*
 * Collects the selection rules that decide which nodes of a core data session are copied when
 * restoring an Autobuilder backup, exporting a fragment or library equipment, duplicating nodes or
 * merging. There are three kinds of rule: flag rules kept in sets and queried through hasRule,
 * boolean special rules with their own getters, and two ordered lists of filter and general rule
 * objects. A preset method such as applyAutobuilderRules fills these in. Callers then ask
 * filterCoreNodes for the chosen children of each parent node, and selectGeneralObjects for nodes
 * picked from the whole session. Top-level nodes are recorded under unique pid keys, and
 * getTopLevelNodes later maps them to their counterparts in a session.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.Constant;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.DeviceDefinition.Vendor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An instance is built up by add calls and then read; nothing is ever removed, so a rule once
 * added stays for the life of the object.
 */
public class CopyRules {

    /**
     * The constructor is private, so the only instances are the constants declared below, and
     * these shared instances are what callers pass to addRule and hasRule.
     */
    public static class AssociationType extends Constant {
        private AssociationType(String name) {
            super(name);
        }
    }

    public static class AssocRefType extends AssociationType {
        private AssocRefType(String name) {
            super(name);
        }
    }

    /**
     * An instance association type may carry a reference type that addRule enables along with it.
     */
    static class AssocInstType extends AssociationType {
        /**
         * Null when the instance type has no reference counterpart, as for the event category and
         * event template types.
         */
        final AssocRefType pairedRef;

        private AssocInstType(String name, AssocRefType pairedRef) {
            super(name);
            this.pairedRef = pairedRef;
        }
    }

    public static final AssocRefType EQUIPMENT_REF = new AssocRefType("EQUIPMENT_REF");
    public static final AssocRefType SCHED_GROUP_REF = new AssocRefType("SCHED_GROUP_REF");
    public static final AssocRefType SOURCE_TREE_REF = new AssocRefType("SOURCE_TREE_REF");
    public static final AssocRefType REP_ACTION_REF = new AssocRefType("REP_ACTION_REF");

    public static final AssocInstType SCHED_GROUP_INST = new AssocInstType("SCHED_GROUP_INST", SCHED_GROUP_REF);
    public static final AssocInstType SOURCE_TREE_INST = new AssocInstType("SOURCE_TREE_INST", SOURCE_TREE_REF);
    public static final AssocInstType EVENT_CATEGORY_INST = new AssocInstType("EVENT_CATEGORY_INST", null);
    public static final AssocInstType EVENT_TEMPLATE_INST = new AssocInstType("EVENT_TEMPLATE_INST", null);

    /**
     * Compared case-insensitively with each hardware device's default driver definition pattern by
     * both network tree rules; a device that matches is left out.
     */
    public static final String DISCOVERED_DRIVER_PATTERN = "drv_autodiscovered_*";

    /**
     * Package-private, and added only by addSchedulesRule together with the schedule filter.
     */
    static final AssociationType SCHEDULES_RULE = new AssociationType("SCHEDULES_RULE");

    public enum EquipmentRule {
        /**
         * Equipment is copied without any checkout data.
         */
        EXCLUDE_CHECKOUT_DATA,

        /**
         * Equipment trend data is included in the copy.
         */
        INCLUDE_TREND_DATA,

        ;

    }

    /**
     * addSpecialExportingFromSupersetRule adds exactly one of these per call, chosen by the export
     * channel.
     */
    public enum ViewFilterRule {
        OnlyAlcViews,
        OnlyCarrierViews,
    }

    /**
     * Flag rules are kept in sets, so adding the same rule twice has no further effect.
     */
    private Set<AssociationType> assocRules = new HashSet<AssociationType>();
    private Set<EquipmentRule> eqRules = new HashSet<EquipmentRule>();
    private Set<ViewFilterRule> viewRules = new HashSet<ViewFilterRule>();
    private boolean specialMergeRule;
    private boolean specialTrendsRule;
    private boolean specialHSGuidRule;
    private boolean specialRecordDownloadTimestampRule;
    private boolean ignoreMissingFirmwareWarnings;
    private boolean exportingFromSupersetRule;
    /**
     * Set only by addSpecialExportingFromSupersetRule and read by the channel-limited rules and
     * hasSpecialNoCcnRule; it stays null otherwise.
     */
    private Vendor exportForChannel;

    /**
     * Filter and general rules are lists that run in insertion order, and adding one twice makes
     * it run twice, so its nodes appear twice in the results.
     */
    private List<FilterRule> filterRules = new ArrayList<FilterRule>();
    private List<GeneralRule> generalRules = new ArrayList<GeneralRule>();
    /**
     * Counter for generated pid keys; it starts at 1 and only grows, so a generated key is never
     * handed out twice by one object.
     */
    private int nextPidNum = 1;
    /**
     * The LinkedHashMap keeps top-level nodes in the order they were added, and getTopLevelNodes
     * keeps that order too.
     */
    private Map<String, CoreNode> topLevelNodes = new LinkedHashMap<String, CoreNode>();

    /**
     * Adds the rules for restoring an Autobuilder backup.
     */
    public void applyAutobuilderRules() {
        // The order of these calls is the order in which selectGeneralObjects and filterCoreNodes
        // append their results.
        addReportDefinitionsRule();
        addGeographicTreeRule();
        addNetworkTreeRule();
        addHierarchicalServerRule();
        addHierarchicalConfigurationRule();
        addSourceTreesRule();
        addConnectionsRule();
        addReportsRule();
        addSchedulesRule();
        addScheduleGroupRule();
        addScheduleCategoriesRule();
        addSystemSettingsRule();
        addEventTemplatesRule();
        addEventCategoriesRule();
        addUICategoriesRule();
        addRule(EQUIPMENT_REF);
        addRule(REP_ACTION_REF);
        addRolesRule();
        addSecurityDomainRule();
        addNotificationsRule();
        addOperatorsRule();
        addOperatorGroupsRule();
    }

    /**
     * Adds the rules for exporting a system fragment.
     */
    public void applyExportSystemFragmentRules(Vendor exportChannel) {
        // This has to run before the geographic and network tree rules are added, because those
        // methods read the flag at add time to choose the channel-limited variants; set later, the
        // unlimited variants would already be in place.
        if (exportChannel != null)
            addSpecialExportingFromSupersetRule(exportChannel);
        addGeographicTreeRule();
        addNetworkTreeRule();
        addHierarchicalServerRule();
        addRule(EQUIPMENT_REF);
        addReportsRule();
        addSecurityDomainRule();
        addRule(EVENT_TEMPLATE_INST);
        addRule(EVENT_CATEGORY_INST);
        addSchedulesRule();
        addNotificationsRule();
        addRule(SCHED_GROUP_INST);
        addRule(SOURCE_TREE_INST);
        addSpecialRecordDownloadTimestampRule();
    }

    /**
     * Adds the rules for exporting equipment
     * for library usage.
     */
    public void applyExportToLibraryRules() {
        // Unlike the fragment export, no network tree, schedule or notification rules are added
        // here, and equipment checkout data is excluded.
        addGeographicTreeRule();
        addReportsRule();
        addRule(EVENT_TEMPLATE_INST);
        addRule(EVENT_CATEGORY_INST);
        addRule(EquipmentRule.EXCLUDE_CHECKOUT_DATA);

    }

    /**
     * Adds the rules used when duplicating nodes.
     */
    public void applyDuplicateNodeHelperRules() {
        addGeographicTreeRule();
        addHierarchicalServerRule();
        addRule(EVENT_TEMPLATE_INST);
        addReportsRule();
        addRule(REP_ACTION_REF);
        addNetworkTreeRule();
        addRule(SCHED_GROUP_REF);
        addSchedulesRule();
        addNotificationsRule();
        addSecurityDomainRule();
        addRule(EquipmentRule.EXCLUDE_CHECKOUT_DATA);
    }

    /**
     * Adds the rules used by the Aopen merger.
     */
    public void applyAopenMergerRules(boolean keepHistoricalData) {
        addGeographicTreeRule();
        addNetworkTreeRule();
        addHierarchicalServerRule();
        addRule(EQUIPMENT_REF);
        addReportsRule();
        addSecurityDomainRule();
        addRule(EVENT_TEMPLATE_INST);
        addRule(EVENT_CATEGORY_INST);
        addSchedulesRule();
        addNotificationsRule();
        addRule(SCHED_GROUP_INST);
        addRule(SOURCE_TREE_INST);
        addSpecialRecordDownloadTimestampRule();
        addIgnoreMissingFirmwareWarnings();
        // Trend data is copied only when the caller asks to keep historical data.
        if (keepHistoricalData) {
            addRule(EquipmentRule.INCLUDE_TREND_DATA);
        }
    }

    /**
     * Adding an instance type also adds its paired reference type: SCHED_GROUP_INST adds
     * SCHED_GROUP_REF as well, while EVENT_CATEGORY_INST has a null pair and adds only itself.
     */
    public void addRule(AssociationType assocType) {
        assocRules.add(assocType);
        if (assocType instanceof AssocInstType) {
            AssociationType paired = ((AssocInstType) assocType).pairedRef;
            if (paired != null)
                assocRules.add(paired);
        }
    }

    public void addRule(EquipmentRule eqRule) {
        eqRules.add(eqRule);
    }

    public void addRule(ViewFilterRule viewRule) {
        viewRules.add(viewRule);
    }

    public boolean hasRule(AssociationType assocType) {
        return assocRules.contains(assocType);
    }

    public boolean hasRule(EquipmentRule eqRule) {
        return eqRules.contains(eqRule);
    }

    public boolean hasRule(ViewFilterRule viewRule) {
        return viewRules.contains(viewRule);
    }

    public boolean hasSpecialMergeRule() {
        return specialMergeRule;
    }

    public boolean hasSpecialTrendsRule() {
        return specialTrendsRule;
    }

    public boolean hasSpecialHSGuidRule() {
        return specialHSGuidRule;
    }

    public boolean hasSpecialRecordDownloadTimestampRule() {
        return specialRecordDownloadTimestampRule;
    }

    public boolean hasIgnoreMissingFirmwareWarnings() {
        return ignoreMissingFirmwareWarnings;
    }

    public boolean hasSpecialExportFromSupersetRule() {
        return exportingFromSupersetRule;
    }

    /**
     * True only during a superset export for a channel other than carrier; with exportForChannel
     * set to generic it is true, with carrier it is false, and without a superset export it is
     * always false.
     */
    public boolean hasSpecialNoCcnRule() {
        if (exportingFromSupersetRule)
            return exportForChannel != Vendor.carrier;

        return false;
    }

    /**
     * These private overloads also take the anonymous rule in addSystemSettingsRule, which
     * resolves to the GeneralRule version.
     */
    private void addRule(FilterRule rule) {
        filterRules.add(rule);
    }

    private void addRule(GeneralRule rule) {
        generalRules.add(rule);
    }

    /**
     * The sorted children are fetched once and shared by every filter rule; several rules ignore
     * that list and query the parent directly instead.
     */
    public List<CoreNode> filterCoreNodes(CoreNode parent) {
        List<CoreNode> children = parent.getSortedChildren();
        List<CoreNode> results = new ArrayList<CoreNode>();
        for (FilterRule rule : filterRules) {
            rule.filter(parent, children, results);
        }
        return results;
    }

    /**
     * Each general rule appends to the same list, so the result follows the order in which rules
     * were added.
     */
    public List<CoreNode> selectGeneralObjects(CoreDataSession session) {
        List<CoreNode> results = new ArrayList<CoreNode>();
        for (GeneralRule rule : generalRules) {
            rule.select(session, results);
        }
        return results;
    }

    /**
     * A null or already-used pid is replaced by the next unused generated key: with "pid1" already
     * taken and a null pid, "pid1" is tried and skipped, the counter moves to 2, and the node is
     * stored under "pid2".
     */
    public void addTopLevelNode(CoreNode node, String pid) {
        while (pid == null || topLevelNodes.keySet().contains(pid))
            pid = "pid" + nextPidNum++;
        topLevelNodes.put(pid, node);
    }

    /**
     * Works on a copy, so the recorded map keeps the original nodes and each call maps them
     * afresh.
     */
    public Map<String, CoreNode> getTopLevelNodes(CoreDataSession session) {
        Map<String, CoreNode> resultMap = new LinkedHashMap<String, CoreNode>(topLevelNodes);
        for (Map.Entry<String, CoreNode> entry : resultMap.entrySet()) {
            try {
                CoreNode oldNode = entry.getValue();
                // Replacing an entry's value while iterating is not a structural change to the
                // LinkedHashMap, so the loop can continue.
                CoreNode newNode = session.getCorrespondingCoreNode(oldNode);
                entry.setValue(newNode);
            } catch (CoreNotFoundException e) {
                //nothing to do here
            }
        }
        return resultMap;
    }

    public void addGeographicTreeRule() {
        // The choice between limited and unlimited equipment rules is made now, from the flag as
        // it stands at this call.
        addRule(new NodeTypesFilterRule(new short[]{9}));
        if (hasSpecialExportFromSupersetRule())
        {
            addRule(new LimitGeoTreeForChannelRule(exportForChannel));
        }
        else
        {
            addRule(new UnlimitedGeoTreeRule());
        }
        addRule(new EventDesignerRule());
    }

    public void addHierarchicalServerRule() {
        addRule(new NodeTypesFilterRule(new short[]{68, 67}));
    }

    public void addHierarchicalConfigurationRule() {
        addRule(new EvalToNodesGeneralRule("/trees/config/serverlist/*"));
    }

    public void addNetworkTreeRule() {
        addRule(new NodeTypesFilterRule(new short[]{105}));
        // NodeType.getNodeTypes has to yield a short array to match the varargs constructor.
        addRule(new NodeTypesFilterRule(NodeType.getNodeTypes(new int[]{32768})));
        if (hasSpecialExportFromSupersetRule()) {
        	addRule(new LimitNetworkTreeForChannelRule(exportForChannel));
        }
        else {
        	addRule(new UnlimitedNetworkTreeRule());
        }
    }

    public void addSchedulesRule() {
        addRule(new ScheduleFilterRule());
        addRule(SCHEDULES_RULE);
    }

    public void addScheduleGroupRule() {
        // Every schedule group is selected except one whose reference name is "~actions".
        addRule(new EvalToNodesGeneralRule("/trees/groups/scheduleGroups/*", "~actions"));
        addRule(new NodeTypesFilterRule(new short[]{31, 75, 70}));
    }

    public void addScheduleCategoriesRule() {
        addRule(new EvalToNodesGeneralRule("#schedulecategories/*"));
    }

    public void addSecurityDomainRule() {
        addRule(new SecurityDomainFilterRule());
    }

    public void addSystemSettingsRule() {
        addRule(new GeneralRule() {
            public void select(CoreDataSession cds, List<CoreNode> results) {
                // This rule has no catch, so any exception from getExpectedNode propagates out of
                // selectGeneralObjects, unlike the expression-based rules.
                results.add(cds.getExpectedNode("$cfg/system"));
            }
        });
    }

    public void addEventTemplatesRule() {
        addRule(new EvalToNodesGeneralRule("#eventtemplates/bacnet/*"));
    }

    public void addEventCategoriesRule() {
        addRule(new EvalToNodesGeneralRule("#eventcategories/*"));
    }

    public void addUICategoriesRule() {
        addRule(new EvalToNodesGeneralRule("#graphicscategories/*"));
        addRule(new EvalToNodesGeneralRule("#propertiescategories/*"));
        addRule(new EvalToNodesGeneralRule("#trendcategories/*"));
        addRule(new EvalToNodesGeneralRule("#reportcategories/*"));
    }

    public void addConnectionsRule() {
        // A connection whose reference name is "noconnect" is left out; modem configurations are
        // all taken.
        addRule(new EvalToNodesGeneralRule("/trees/config/connections/*", "noconnect"));
        addRule(new EvalToNodesGeneralRule("/trees/config/modemconfiguration/*"));
    }

    public void addOperatorGroupsRule() {
        addRule(new EvalToNodesGeneralRule("/trees/config/operator_groups/*"));
    }

    public void addRolesRule() {
        addRule(new EvalToNodesGeneralRule("/trees/config/roles/*"));
    }

    public void addOperatorsRule() {
        addRule(new EvalToNodesGeneralRule("/trees/config/operators/operatorlist/*"));
    }

    public void addNotificationsRule() {
        addRule(new NotificationsFilterRule());
    }

    public void addReportsRule() {
        addRule(new ReportsFilterRule());
    }

    public void addReportDefinitionsRule() {
        addRule(new ReportDefinitionRule());
    }

    public void addSourceTreesRule() {
        addRule(new SourceTreeRule());
    }

    /**
     * The special rules are one-way flags; once set there is no way to clear them.
     */
    public void addSpecialMergeRule() {
        specialMergeRule = true;
    }

    public void addSpecialTrendsRule() {
        specialTrendsRule = true;
    }

    public void addSpecialHSGuidRule() {
        specialHSGuidRule = true;
    }

    public void addSpecialRecordDownloadTimestampRule() {
        specialRecordDownloadTimestampRule = true;
    }

    public void addIgnoreMissingFirmwareWarnings() {
        ignoreMissingFirmwareWarnings = true;
    }

    /**
     * A null vendor is not carrier, so it selects OnlyAlcViews and makes hasSpecialNoCcnRule true.
     */
    public void addSpecialExportingFromSupersetRule(DeviceDefinition.Vendor vendor) {
        exportingFromSupersetRule = true;
        exportForChannel = vendor;

        if (Vendor.carrier == vendor)
            addRule(ViewFilterRule.OnlyCarrierViews);
        else
            addRule(ViewFilterRule.OnlyAlcViews);
    }

    /**
     * Restrict selection to certain node types in the first level of a tree.
     */
    private static class NodeTypesFilterRule implements FilterRule {

        /**
         * Node types taken as direct children of the parent, in the form parent.getChildrenByType
         * expects.
         */
        private short[] types;

        NodeTypesFilterRule(short... types) {
            this.types = types;
        }

        @Override
        public void filter(CoreNode parent, List<CoreNode> children, List<CoreNode> results) {
            // The shared children list is ignored; the parent is queried for the given types, and
            // the matches are sorted before being appended.
            results.addAll(CoreNode.sort(parent.getChildrenByType(types)));
        }
    }

    private static class SourceTreeRule implements GeneralRule {
        @Override
        public void select(CoreDataSession cds, List<CoreNode> results) {
            // Every tree that TreeType.getTrees returns for this value is added in sorted order.
            List<CoreNode> trees = CoreNode.sort(TreeType.getTrees(1073741040, cds));
            for (CoreNode treeNode : trees) {
                results.add(treeNode);
            }
        }
    }

    private static class ReportDefinitionRule implements GeneralRule {
        @Override
        public void select(CoreDataSession cds, List<CoreNode> results) {
            try {
                List<CoreNode> nodes = cds.getRoot().evalToNodes("/defs/reports/*");
                for (CoreNode reportDef : nodes) {
                    // Report definitions that ProxyReportDefinition counts as system reports are
                    // skipped, so only the others are copied.
                    if (!ProxyReportDefinition.isSystemReport(reportDef))
                        results.add(reportDef);
                }
            } catch (CoreExpressionException e) {
                // Bad news
            }
        }
    }

    private static class ReportsFilterRule implements FilterRule {
        public void filter(CoreNode parent, List<CoreNode> children, List<CoreNode> results) {
            try {
                // hasChild is checked first, so a parent with no reports child adds nothing; the
                // catch still covers a failing getChild.
                if (parent.hasChild(RefName.REPORTS)) {
                    List<CoreNode> reports = CoreNode.sort(parent.getChild(RefName.REPORTS).getChildren());
                    for (CoreNode report : reports) {
                        results.add(report);
                    }
                }
            } catch (CoreNotFoundException e) {
                //nothing to do here
            }
        }
    }

    private static class NotificationsFilterRule implements FilterRule {
        /**
         * Find event actions at the top level and also under drivers.
         *
         * @param parent   the parent
         * @param children the child list
         * @param results  the results list
         */
        @SuppressWarnings("EmptyCatchBlock")
        public void filter(CoreNode parent, List<CoreNode> children, List<CoreNode> results) {
            try {
                if (parent.hasChild(RefName.NOTIFICATIONS)) {
                    // Only children of type 56 under the notifications child are taken.
                    List<CoreNode> evactions = parent.getChild(RefName.NOTIFICATIONS).getChildrenByType((short) 56);
                    results.addAll(CoreNode.sort(evactions));
                }
                // Recurses into the driver child, so notifications held under a driver, and under
                // any driver nested within it, are collected too.
                if (parent.hasChild(RefName.DRIVER)) {
                    CoreNode driverNode = parent.getExpectedChild(RefName.DRIVER);
                    filter(driverNode, driverNode.getSortedChildren(), results);
                }
            } catch (CoreNotFoundException e) {
                // ignore it, nothing there
            }
        }
    }

    private static class SecurityDomainFilterRule implements FilterRule {
        public void filter(CoreNode parent, List<CoreNode> children, List<CoreNode> results) {
            try {
                // getChild throws CoreNotFoundException when there is no security child, and in
                // that case nothing is added.
                CoreNode secNode = parent.getChild(RefName.SECURITY);
                results.add(secNode);
            } catch (CoreNotFoundException e) {
                //nothing to do here
            }
        }
    }

    private static class ScheduleFilterRule implements FilterRule {
        public void filter(CoreNode parent, List<CoreNode> children, List<CoreNode> results) {
            try {
                // The children passed in are replaced by those of the schedules child, so the
                // schedule nodes are searched rather than the parent's own children.
                children = parent.getChild(RefName.SCHEDULES).getSortedChildren();
                for (CoreNode node : children) {
                    // Only CoreScheduleNode instances are kept; any other node under the schedules
                    // child is skipped.
                    if (node instanceof CoreScheduleNode) {
                        results.add(node);
                    }
                }
            } catch (CoreNotFoundException e) {
                //nothing to do here
            }
        }
    }

    private static class UnlimitedNetworkTreeRule implements FilterRule {
        public void filter(CoreNode parent, List<CoreNode> children, List<CoreNode> results) {
            for (CoreNode node : children) {
                // This relies on every node in category 4096 being a CoreHWDevice, since the next
                // check casts to it.
                if (!node.isInCategory(4096))
                    continue;
                // "drv_autodiscovered_*" is the driver pattern for temporary devices
                // that get created during auto discovery and should not be exported
                else if (((CoreHWDevice) node).getDefaultDriverDefinitionPattern().equalsIgnoreCase(DISCOVERED_DRIVER_PATTERN))
                    continue;

                results.add(node);
            }
        }
    }

    private static class LimitNetworkTreeForChannelRule implements FilterRule {
        private Vendor exportingForChannel;
        
        public LimitNetworkTreeForChannelRule (Vendor exportVendor) {
        	exportingForChannel=exportVendor; 
        }
        
        public void filter(CoreNode parent, List<CoreNode> children, List<CoreNode> results) {
            for (CoreNode node : children) {
                if (!node.isInCategory(4096))
                    continue;
                else if (((CoreHWDevice) node).getDefaultDriverDefinitionPattern().equalsIgnoreCase(DISCOVERED_DRIVER_PATTERN))
                    continue;
                // A device is kept only when its device definition can be read; if it throws
                // CoreNotFoundException the device is skipped.
                try {
                	CoreHWDevice device = (CoreHWDevice) node;
                	DeviceDefinition deviceDefinition = device.getDeviceDefinition();
                	// define vendor
                	Vendor vendor = deviceDefinition.getVendor();            	
                	
                	// Devices whose vendor is generic are kept for any channel; any other vendor
                	// must equal the export channel.
                	if ((vendor != Vendor.generic) && (vendor != exportingForChannel))
                		continue;
                }
                catch (CoreNotFoundException cnfe) {
                	continue;
                }
                 
                results.add(node);
            }
        }
    }
    
    private static class UnlimitedGeoTreeRule implements FilterRule {
        public void filter(CoreNode parent, List<CoreNode> children, List<CoreNode> results) {
            // The category check comes before the cast, and phantom equipment is left out.
            for (CoreNode node : children) {
                // equipment nodes, leaving out phantoms
                if (node.isInCategory(2105344)
                        && !((CoreEquipmentNode) node).isPhantom()) {
                    results.add(node);
                }

            }
        }
    }

    private static class LimitGeoTreeForChannelRule implements FilterRule {
        private Vendor exportingForChannel;
        
        public LimitGeoTreeForChannelRule (Vendor exportVendor) {
        	exportingForChannel=exportVendor; 
        }
        
        public void filter(CoreNode parent, List<CoreNode> children, List<CoreNode> results) {
            for (CoreNode node : children) {
            	// Nodes outside category 2105344 are skipped before the cast to CoreEquipmentNode.
            	if (!node.isInCategory(2105344))
            		continue;
            	
                CoreEquipmentNode eq = (CoreEquipmentNode)node;
                if (eq.isPhantom())
                	continue;
                                
                // attached equipment is kept only when its device's vendor matches the export channel
                if (eq.isAttached())
                {
	            	// For attached equipment only an exact vendor match is kept; unlike the
	            	// network tree rule, a generic vendor does not qualify here.
	            	CoreHWDevice device = null;
	            	try {
	            		// find device this equipment belongs to
	            		device = (CoreHWDevice) eq.findMyDevice();
		            	DeviceDefinition definition = device.getDeviceDefinition();
		            	Vendor vendor = definition.getVendor();
		            	if (vendor == exportingForChannel) {
		            		results.add(node);
		            	}
	            	}
	            	catch (CoreNotFoundException cnfe) {
	            		// If the device or its definition cannot be found, the equipment is
	            		// skipped.
	            		continue;
	            	}
	            	
	            	// Attached equipment never reaches the add below; only unattached equipment is
	            	// kept without a vendor check.
	            	continue;
                }
                // equipment not attached to a device
            	results.add(node);
            }
        }
    }
    
    private static class EventDesignerRule implements FilterRule {
        /**
         * Find event notes and event categories under the Event Designer Notes folder.
         *
         * @param parent   the parent
         * @param children the child list
         * @param results  the results list
         */
        public void filter(CoreNode parent, List<CoreNode> children, List<CoreNode> results) {
            try {
                if (parent.hasChild(RefName.EVENT_NOTES)) {
                    // Only children of types 55 and 54 under the event notes child are collected,
                    // sorted.
                    List<CoreNode> notes = parent.getChild(RefName.EVENT_NOTES).getChildrenByType(new short[]{55, 54});
                    results.addAll(CoreNode.sort(notes));
                }
            } catch (CoreNotFoundException e) {
                // ignore it, nothing there
            }
        }
    }

    /**
     * Called once per parent by filterCoreNodes with that parent's sorted children;
     * implementations append their picks to results.
     */
    private static interface FilterRule {
        public void filter(CoreNode parent, List<CoreNode> children, List<CoreNode> results);
    }

    /**
     * Called once per selectGeneralObjects call with the whole session; implementations append
     * their picks to results.
     */
    private static interface GeneralRule {
        public void select(CoreDataSession session, List<CoreNode> results);
    }

    private static class EvalToNodesGeneralRule implements GeneralRule {
        private String expr;
        /**
         * When null, every node the expression yields is kept; otherwise the node with this exact
         * reference name is dropped.
         */
        private String exceptionRefName = null;

        EvalToNodesGeneralRule(String expr) {
            this.expr = expr;
        }

        EvalToNodesGeneralRule(String expr, String exceptionRefName) {
            this.expr = expr;
            this.exceptionRefName = exceptionRefName;
        }

        public void select(CoreDataSession cds, List<CoreNode> results) {
            try {
                // If the expression throws CoreExpressionException, this rule adds nothing and the
                // remaining rules still run.
                List<CoreNode> nodeList = CoreNode.sort(cds.getRoot().evalToNodes(expr));
                for (CoreNode node : nodeList) {
                    // The comparison uses equals and is case-sensitive.
                    if (exceptionRefName == null || !node.getReferenceName().equals(exceptionRefName))
                        results.add(node);
                }
            } catch (CoreExpressionException e) {
                // Bad news
            }
        }
    }

}
