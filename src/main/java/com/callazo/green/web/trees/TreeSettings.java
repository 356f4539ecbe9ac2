/*
 * Keeps an operator's choice of which detail categories the lvl5 tree shows, and builds the text
 * lines for those categories at a node. The choice is one string of concatenated setting keys. It
 * is read from the operator preference "lvl5_torn_view", tested by isSettingEnabled and rewritten
 * by saveSettings. getAllDetails walks the details permitted at a node and asks getDetails for
 * each enabled one, which dispatches to a per-category builder; it then trims the lists to a row
 * budget. Each builder returns a new list, which getAllDetails may shorten and extend in place.
 */
package com.callazo.green.web.trees;

import com.callazo.green.common.CJException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.MicroblockAdapter;
import com.callazo.green.core.data.OperatorPreferences;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.sched.ScheduleGroupBase;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.core.utility.EquipmentFileSet;
import com.callazo.green.core.utility.EquipmentNodeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Information about the current lvl5 tree view settings.
 */
public class TreeSettings {
    public static final String UNUSED = "-";
    /**
     * Concatenated keys of the enabled settings in TreeSetting.getSaveOrder() order; never null,
     * because both the constructor and saveSettings store a real string.
     */
    private String settings = "";

    public TreeSettings(OperatorPreferences preferences) {
        settings = preferences.getStringValue("lvl5_torn_view");
        // A missing preference means nothing is enabled, so every test in isSettingEnabled fails.
        if (settings == null) {
            settings = "";
        }
    }

    public boolean isSettingEnabled(TreeSetting set) {
        // Matches by substring: the setting counts as enabled when its key appears anywhere in the
        // stored string.
        return settings.contains(set.getKey());
    }

    /**
     * The collection only decides membership; keys are written in getSaveOrder() order, so its
     * ordering and any duplicates make no difference. This object is updated first, then the
     * operator preference.
     */
    public void saveSettings(Collection<TreeSetting> settings, CoreDataSession cds) {
        final StringBuilder builder = new StringBuilder();

        for (TreeSetting setting : TreeSetting.getSaveOrder()) {
            if (settings.contains(setting)) {
                builder.append(setting.getKey());
            }
        }

        this.settings = builder.toString();
        cds.getOperator().getPreferences(cds).setStringValue("lvl5_torn_view", this.settings);
    }

    /**
     * Returns the enabled, non-empty detail lists keyed by setting, in the order
     * getPermittedDetailsAt gives, cut down toward maxRows lines in total with "..." markers
     * counted as rows.
     */
    public Map<TreeSetting,List<String>> getAllDetails(CoreNode location, int maxRows) {
        List<TreeSetting> settings = TreeSetting.getPermittedDetailsAt(location);

        Map<TreeSetting,List<String>> all = new LinkedHashMap<TreeSetting,List<String>>();
        int count = 0;
        for (TreeSetting setting : settings) {
            if (isSettingEnabled(setting)) {
                List<String> details = getDetails(location, setting);
                if (details.size() > 0) {
                    all.put(setting, details);
                    count += details.size();
                }
            }
        }

        // Example with maxRows 5, A of 4 lines and B of 3 (count 7): A loses two lines to 2 while
        // count drops to 6, then B loses two to 1 and count reaches 5; the markers make 3 + 2 = 5
        // rows.
        if (count > maxRows) {
            Set<TreeSetting> trimmed = new HashSet<TreeSetting>();

            for (TreeSetting setting : all.keySet()) {
                List list = all.get(setting);
            }

            // shorten the longest lists until the total fits; the first cut of a list
            // frees one more row for the "..." marker
            while (count > maxRows) {
                TreeSetting longest = getLongestSetting(all);
                List<String> details = all.get(longest);
                details.remove(details.size() -1);
                count--;
                // The second removal is left out of count because the "..." appended below takes
                // that row back; later cuts of the same list remove one line each.
                if (trimmed.add(longest)) {
                    if (details.size() > 1) {
                        details.remove(details.size()-1);
                    }
                }
            }

            // Markers go on only after the loop, so getLongestSetting and the size checks compare
            // real detail lines.
            for (TreeSetting setting : trimmed) {
                List<String> details = all.get(setting);
                details.add("...");
            }
        }

        return all;
    }

    /**
     * Keeps the first list with the strictly greatest size, so a tie goes to the setting earlier
     * in the map's insertion order; returns null when the map is empty or every list is empty.
     */
    private TreeSetting getLongestSetting(Map<TreeSetting,List<String>> settingMap) {
        int largest = 0;
        TreeSetting largestSetting = null;

        for (TreeSetting setting : settingMap.keySet()) {
            List<String> details = settingMap.get(setting);
            if (details.size() > largest) {
                largestSetting = setting;
                largest = details.size();
            }
        }

        return largestSetting;
    }

    /**
     * Any setting without a builder gets an empty list. Every branch returns a freshly built list,
     * which getAllDetails relies on when it trims and appends.
     */
    public List<String> getDetails(CoreNode location, TreeSetting set) {
        List<String> details = new ArrayList<String>();

        switch (set) {

            case details_privileges:
                return getPrivilegeDetails(location);
            case details_reports:
                return getReportDetails(location);
            case details_locked:
                return getLockedPointDetails(location);
            case details_files:
                return getFileDetails(location);
            case details_schedules:
                return getScheduleDetails(location);
            case details_graphs:
                return getGraphDetails(location);
            case details_alarm_actions:
                return getAlarmActionDetails(location);
            case details_device:
                return getDeviceDetails(location);
            default:
                return details;
        }
    }

    /**
     * Lines come in this order: the "Ignore_Above" text when the node is marked for ignore, one
     * line per schedule, then a group header and each group containing the node. Texts come from
     * "StaticText" in the operator's locale.
     */
    private List<String> getScheduleDetails(CoreNode location) {
        List<String> details = new ArrayList<String>();
        PropertyResource resource = new PropertyResource(location.getSession().getOperator().getUserLocale(), "StaticText");

        if (ScheduleUtility.isMarkedForIgnore(location)) {
            details.add(resource.lookup("Ignore_Above"));
        }

        List<CoreNode> schedules = ScheduleUtility.getSchedulesForNode(location, null);
        if (schedules == null) {
            schedules = Collections.emptyList();
        }

        // Only display categories if there are more than one.
        final boolean multipleCategories = ScheduleCategory.getAllCategories(location.getSession()).size() > 1;

        // Unnamed schedules are numbered among those listed so far: two unnamed ones give
        // "Schedule 1" and "Schedule 2". A schedule that throws CJException is skipped and does
        // not advance the number.
        int count = 1;
        for (CoreNode scheduleNode : schedules) {
            try {
                String category = ((CoreScheduleNode)scheduleNode).getCategoryNode().getDisplayName();
                String display = scheduleNode.getDisplayName();
                if (display == null || display.length() == 0) {
                    display = resource.lookup("Schedule") + " " + count;
                }
                // With more than one category a line reads "category: name"; otherwise it is only
                // the name.
                if (multipleCategories) {
                    details.add(category + ": " + display);
                } else {
                    details.add(display);
                }
                count++;
            } catch (CJException e) {
                // ignore
            }
        }

        List<CoreNode> groupsIn = new ScheduleGroupBase(location.getSession()).getGroupsContaining(location);
        if (groupsIn.size() > 0) {
            details.add("    -- " + resource.lookup("Groups") + "--");
        }

        for (CoreNode group : groupsIn) {
            details.add(group.getDisplayName());
        }

        return details;
    }

    /**
     * Takes the trend graphs among the report children of the given type; getReportDetails reads
     * the same children with the opposite test.
     */
    private List<String> getGraphDetails(CoreNode location) {
        List<String> details = new ArrayList<String>();
        if (location.hasChild(RefName.REPORTS)) {
            CoreNode reports = location.getExpectedChild(RefName.REPORTS);
            List trendGraphs = reports.getChildrenByType((short) 35);
            for (Iterator iter = trendGraphs.iterator(); iter.hasNext();) {
                CoreReportNode graphNode = (CoreReportNode) iter.next();
                if (graphNode.isTrendGraph()) {
                    details.add(graphNode.getDisplayName());
                }
            }
        }
        return details;
    }

    /**
     * Filled only when the node has a notifications child and passes the hasFuncPriv check.
     * Duplicate names are merged with a count: names A, B, A give "A (2)" and "B". The final sort
     * orders the finished strings alphabetically, replacing the HashMap's order.
     */
    private List<String> getAlarmActionDetails(CoreNode location) {
        Map<String,Integer> details = new HashMap<String,Integer>();
        if (location.hasChild(RefName.NOTIFICATIONS)
                && location.hasFuncPriv(114)) {
            List nlist = location.getExpectedChild(RefName.NOTIFICATIONS).getChildren();
            for (int i =0; i<nlist.size(); i++) {
                CoreNode n = (CoreNode) nlist.get(i);
                final String display = n.getDisplayName();
                Integer count = details.get(display);
                if (count == null) {
                    details.put(display, new Integer(1));
                } else {
                    details.put(display, new Integer(count.intValue() + 1));
                }
            }
        }

        List sortedDetails = new ArrayList();
        for(String key : details.keySet()) {
            Integer count = details.get(key);
            if (count.intValue() > 1) {
                sortedDetails.add(key + " (" + count + ")");
            } else {
                sortedDetails.add(key);
            }
        }

        Collections.sort(sortedDetails);
        return sortedDetails;
    }

    /**
     * Adds the ignore-above text when that flag is true, then one line per permission set in
     * sorted order. Each line is the user or group name plus its first role. A CJException ends
     * the scan and returns the lines gathered so far.
     */
    private List<String> getPrivilegeDetails(CoreNode location) {
        List<String> details = new ArrayList<String>();
        try {
            CoreNode security = location.getChild(RefName.SECURITY);

            CoreBooleanNode ignNode = (CoreBooleanNode) security.getChild(RefName.IGNORE_ABOVE_SECURITY);
            if (Boolean.valueOf(ignNode.getValue())) {
                PropertyResource resource = new PropertyResource(location.getSession().getOperator().getUserLocale(), "StaticText");
                details.add(resource.lookup("Ignore_Above"));
            }

            List<CoreNode> sets = security.getChild("sets").getSortedChildren();
            for (CoreNode set : sets) {
                CoreNode userOrGroup = set.getExpectedChild("user_group").getCoreNodeAttribute(
                        CoreNode.TARGET);
                List<CoreNode> roleReferences = set.getExpectedChild("roles").getChildren();

                String roleString = "";
                if (roleReferences.size() > 0) {
                    try {
                        // If the first role's target is gone, CoreNotFoundException leaves the
                        // line as the bare user or group name.
                        CoreNode role = roleReferences.get(0).getCoreNodeAttribute(CoreNode.TARGET);
                        roleString = " - " + role.getDisplayName();
                        // Extra roles are counted, not named: roles Admin, View, Edit give " -
                        // Admin... (2)".
                        if (roleReferences.size() > 1) {
                            roleString += "... (" + (roleReferences.size() - 1) + ")";
                        }
                    } catch (CoreNotFoundException e) {
                        // role no longer exists
                    }
                }
                details.add(userOrGroup.getDisplayName() + roleString);
            }
        } catch (CJException e) {
            // ignore. no security node here
        }
        return details;
    }

    private List<String> getReportDetails(CoreNode location) {
        List<String> details = new ArrayList<String>();
        if (location.hasChild(RefName.REPORTS)) {
            CoreNode reportsNode = location.getExpectedChild(RefName.REPORTS);
            List reports = reportsNode.getChildrenByType((short) 35);
            for (Iterator iter = reports.iterator(); iter.hasNext();) {
                CoreReportNode reportNode = (CoreReportNode) iter.next();
                if (! reportNode.isTrendGraph()) {
                    details.add(reportNode.getDisplayName());
                }
            }
        }
        return details;
    }

    /**
     * Only nodes in the tested category are cast to CoreEquipmentNode. Each microblock whose
     * getLocked is Boolean.TRUE gives "name - lockedValue"; a null lock state counts as unlocked.
     */
    private List<String> getLockedPointDetails(CoreNode location) {
        List<String> details = new ArrayList<String>();
        if (location.isInCategory(2105344)) {
            CoreEquipmentNode equipment = (CoreEquipmentNode) location;
            List<MicroblockAdapter> microblocks = equipment.getAllMicroblocks();
            for (MicroblockAdapter microblock : microblocks) {
                if (Boolean.TRUE.equals((microblock.getLocked()))) {
                    details.add(microblock.getDisplayName() + " - " + microblock.getLockedValue());
                }
            }
        }
        return details;
    }

    /**
     * Equipment nodes list the default view, the other views, then the equipment file, all by file
     * name. Other nodes list lvl5 graphics action-set files of the view type, then those of the
     * JSP type.
     */
    private List<String> getFileDetails(CoreNode location) {
        List<String> details = new ArrayList<String>();
        if (location.isInCategory(2105344)) {
            EquipmentNodeHelper eqHelper = new EquipmentNodeHelper((CoreEquipmentNode) location);
            EquipmentFileSet fileSet = eqHelper.getEquipmentFileSet();
            if (fileSet.hasDefaultView()) {
                details.add(fileSet.getDefaultView().getName());
            }
            for (File file : fileSet.getViews()) {
                details.add(file.getName());
            }
            if (fileSet.hasEquipment()) {
                details.add(fileSet.getEquipment().getName());
            }
        } else {
            ActionSetFileManager manager = new ActionSetFileManager(location);

            Set<ActionSetFileInfo> viewGraphics = manager.getFilteredFiles(ActionSetFileInfo.TYPE_VIEW, "lvl5", "graphics", null);
            for (ActionSetFileInfo viewGraphic : viewGraphics) {
                details.add(viewGraphic.getFile().getName());
            }

            Set<ActionSetFileInfo> jspGraphics = manager.getFilteredFiles(ActionSetFileInfo.TYPE_JSP, "lvl5", "graphics", null);
            for (ActionSetFileInfo jspGraphic : jspGraphics) {
                details.add(jspGraphic.getFile().getName());
            }

        }

        return details;
    }

    /**
     * Lists the device definition name, the device display path and the driver and bacview file
     * names, skipping any that is null except the path. A CJException returns whatever was added
     * before it.
     */
    private List<String> getDeviceDetails(CoreNode location) {
        List<String> details = new ArrayList<String>();
        try {
            if (location.isInCategory(2105344) || location.isInCategory(4096)) {
                CoreHWDevice device = (CoreHWDevice)location.findMyDevice();
                final DeviceNodeHelper helper = new DeviceNodeHelper(device);
                if (helper.getDeviceDefinition() != null) {
                    details.add(helper.getDeviceDefinition().getDisplayName(location.getSession()));
                }
                details.add(device.getDisplayPath());
                if (helper.getDriverFile() != null) {
                    details.add(helper.getDriverFile().getName());
                }
                if (helper.getBacviewFile() != null) {
                    details.add(helper.getBacviewFile().getName());
                }
            }
        } catch (CJException e) {
            // ignore
        }
        return details;
    }
}
