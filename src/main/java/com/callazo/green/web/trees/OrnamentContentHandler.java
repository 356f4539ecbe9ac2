/*
 * Renders a row of icon images after each tree node, one for each flag the node reports as "true":
 * schedule, group, trend graph, report, alarm action, location privilege. Operator tree settings
 * switch each kind on or off. They are read at construction through a short-lived data session and
 * re-read on demand through the browser session. The registered change expressions cover all six
 * flags. The content is read-only.
 */
package com.callazo.green.web.trees;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.OperatorPreferences;
import com.callazo.green.web.data.CoreDataAttribute;
import com.callazo.green.web.data.CoreDataEntry;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.DataExpression;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.util.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * The OrnamentContentHandler shows icons for the schedules, groups, graphs, reports,
 * alarm actions and privileges of a node in the tree.
 *
 * TreeSettings from the operator preferences can disable showing each kind of ornament.
 *
 */
public class OrnamentContentHandler implements ContentHandler {
    private String key;
    /**
     * Visibility switches default to shown; if the constructor's session work throws
     * CoreDatabaseException, they keep these defaults and the expression list stays empty.
     */
    boolean showingSchedules = true;
    boolean showingGraphs = true;
    boolean showingReports = true;
    boolean showingAlarms = true;
    boolean showingPrivileges = true;
    /**
     * Built once; getChangeExpressions returns this same list for every entry.
     */
    List expressions = new ArrayList();
    WebBrowserSession wbs;

    public OrnamentContentHandler(String key, WebBrowserSession wbs) {
        this.key = key;
        this.wbs = wbs;
        CoreDataSession session = null;
        try {
            // A dedicated session is opened here and closed in the finally block below.
            session = CoreDataSession.open(wbs);
            updateSettings(session);
            expressions.add(new DataExpression(null, CoreDataAttribute.create(ChangeProperty.HAS_SCHEDULE)));
            expressions.add(new DataExpression(null, CoreDataAttribute.create(ChangeProperty.HAS_GROUP_REFERENCE)));
            expressions.add(new DataExpression(null, CoreDataAttribute.create(ChangeProperty.HAS_ALARM_ACTION)));
            expressions.add(new DataExpression(null, CoreDataAttribute.create(ChangeProperty.HAS_TREND_GRAPH)));
            expressions.add(new DataExpression(null, CoreDataAttribute.create(ChangeProperty.HAS_REPORT)));
            expressions.add(new DataExpression(null, CoreDataAttribute.create(ChangeProperty.HAS_LOCATION_PRIVILEGE)));
        } catch (CoreDatabaseException e) {
        } finally {
            // Null when open itself failed, so only a session that was really opened gets closed.
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Re-reads preferences through the browser session's current data session; new flags affect
     * only content produced afterwards, so nodes already shown need a refresh.
     */
    public void updateSettings() {
        updateSettings(wbs.getCoreDataSession());
    }

    private void updateSettings(CoreDataSession cds) {
        OperatorPreferences preferences = cds.getOperator().getPreferences(cds);
        TreeSettings settings = new TreeSettings(preferences);

        showingSchedules = settings.isSettingEnabled(TreeSetting.ornament_schedules);
        showingGraphs = settings.isSettingEnabled(TreeSetting.ornament_graphs);
        showingReports = settings.isSettingEnabled(TreeSetting.ornament_reports);
        showingAlarms = settings.isSettingEnabled(TreeSetting.ornament_alarm_actions);
        showingPrivileges = settings.isSettingEnabled(TreeSetting.ornament_privileges);
    }

    public List getChangeExpressions(DataEntry entry) {
        return expressions;
    }

    /**
     * Matches any ChangeProperty value, not only the six registered ones.
     */
    public boolean isChangeImportant(DataEntry entry, DataAttribute attributeChanged) {
        return (attributeChanged.getValue() instanceof ChangeProperty);
    }

    public Object getData(DataEntry entry, Item item) {

        // Only core-backed entries carry flags; other entries get null, not an empty string.
        if (!(entry instanceof CoreDataEntry))
            return null;

        CoreNode cnode = ((CoreDataEntry) entry).getCoreNode();

        // this is what shows in the tree
        StringBuffer sb = new StringBuffer(" ");

        // Icons are appended in a fixed order; a node with only a schedule and a report yields a
        // leading space, then the schedule tag, then the report tag.
        sb.append(hasSchedule(cnode) ? "<IMG src=\"/_common/lvl5/skin/graphics/type/ornaments/schedule.gif\">" : "");
        sb.append(hasGroup(cnode) ? "<IMG src=\"/_common/lvl5/skin/graphics/type/ornaments/group.gif\">" : "");
        sb.append(hasGraph(cnode) ? "<IMG src=\"/_common/lvl5/skin/graphics/type/ornaments/graph.gif\">" : "");
        sb.append(hasReport(cnode) ? "<IMG src=\"/_common/lvl5/skin/graphics/type/ornaments/report.gif\">" : "");
        sb.append(hasAlarmAction(cnode) ? "<IMG src=\"/_common/lvl5/skin/graphics/type/ornaments/action.gif\">" : "");
        sb.append(hasPrivilege(cnode) ? "<IMG src=\"/_common/lvl5/skin/graphics/type/ornaments/security.gif\">" : "");

        return sb.toString();
    }

    /**
     * Each test needs its switch on and the property equal to exactly "true"; a null or "TRUE"
     * value hides the icon.
     */
    private boolean hasSchedule(CoreNode cnode) {
        return (showingSchedules && "true".equals(ChangeProperty.HAS_SCHEDULE.getProperty(cnode)));
    }

    private boolean hasGroup(CoreNode cnode) {
        return (showingSchedules && "true".equals(ChangeProperty.HAS_GROUP_REFERENCE.getProperty(cnode)));
    }

    private boolean hasGraph(CoreNode cnode) {
        return (showingGraphs && "true".equals(ChangeProperty.HAS_TREND_GRAPH.getProperty(cnode)));
    }

    private boolean hasReport(CoreNode cnode) {
        return (showingReports && "true".equals(ChangeProperty.HAS_REPORT.getProperty(cnode)));

    }

    private boolean hasAlarmAction(CoreNode cnode) {
        return (showingAlarms && "true".equals(ChangeProperty.HAS_ALARM_ACTION.getProperty(cnode)));
    }

    private boolean hasPrivilege(CoreNode cnode) {
        return (showingPrivileges && "true".equals(ChangeProperty.HAS_LOCATION_PRIVILEGE.getProperty(cnode)));
    }

    public String getKey() {
        return key;
    }

    /**
     * Ornaments come from node flags, so writes are ignored and isEditable reports false.
     */
    public void setData(DataEntry entry, Object obj) throws CJException {
    }

    public boolean isEditable(DataEntry entry) {
        return false;
    }

}
