package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.event.CoreEventManagerException;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.event.EventPointCache;
import com.callazo.green.core.utility.CentralValueUtil;

/**
 * This handler listens for changes to event parameters of an alarm source.
 * It then takes various steps, such as refreshing the event point cache, setting the
 * alarm source display name for central values, and enabling or disabling event options.
 */
public class EventParameterChangePostWriteHandler implements PostWriteHandler {

    public static final String EVENT_PARAMETER_CHANGE_POST_WRITE_HANLDER_KEY = "eventparameterchange";

    @Override
    public void postWrite(String aHandlerKey, CoreNode node, NodeAttribute na, String oldValue, String action) {
        // Read on every write so a property change takes effect without restart.
        boolean is_OEMOption1 = CJProduct.getBooleanProperty("OEM_Option_1");

        // Only handle nodes in tree 3 when running in server mode.
        if (CoreDatabaseServer.getDatabaseMode() != CoreDatabaseServer.SERVER_MODE || !node.isInTree(3))
            return;

        String refName = node.getReferenceName();
        // Branch order matters: earlier name checks win over the central value and category tests
        // below.
        if (refName.equalsIgnoreCase(RefName.EQ_EVENT_CATEGORY.toString())) {
            CoreNode alarmSource = node.getParent();
            EventPointCache.refreshCacheOnCommit("alarm_src_update", alarmSource);
        } else if (refName.equalsIgnoreCase("idal")) {
            // For a CMnet tag, look up the alarm source on the equipment directly.
            try {
                String alertRefName = node.getParent().getReferenceName();
                CoreNode alarmSource =
                        node.evalToNode("~equipment/" + alertRefName);
                EventPointCache.refreshCacheOnCommit("alarm_src_update", alarmSource);
            }
            catch (CoreExpressionException cee) {
                CJProduct.logFault("Cannot find the equipment for CMnet alarm source :" + node.getFullPath(), cee);
            }
        }
        else if (CentralValueUtil.isCentralValue(node)) {
            CentralValueUtil.setAlarmSourceDisplayName(node);
        }
        else if (node.isInCategory(1024)) {
            CoreNode alarmSource = node;
            EventPointCache.refreshCacheOnCommit("alarm_src_update", alarmSource);
        }
        else if (refName.equalsIgnoreCase(RefName.NETWORK_VISIBLE.toString())) {
            CoreNode alarmSource = node.getParent();
            if (alarmSource.getNodeType() == 500) {
                // a transparent route uses its parent as the alarm source
                if (alarmSource.getBooleanAttribute(CoreNode.IS_TRANSPARENT))
                    alarmSource = alarmSource.getParent();
            }
            // Not network visible: disable the alarm source, unless OEM option 1 is set.
            if (!node.getBooleanAttribute(CoreNode.VALUE) && !is_OEMOption1)
                alarmSource.getExpectedChild(RefName.EQ_EVENT_IS_ALARM_SRC).setBooleanAttribute(CoreNode.VALUE, false);
        } else if (refName.equalsIgnoreCase(RefName.EQ_EVENT_IS_ALARM_SRC.toString())) {
            CoreNode alarmSource = node.getParent();
            try {
                // Creating the adapter can fail; then no flags change and no cache refresh is
                // queued.
                EventAdapter adapter = EventAdapter.createAdapter(alarmSource);
                if (node.getBooleanAttribute(CoreNode.VALUE)) {
                    if (!is_OEMOption1) {
                        adapter.setNetworkVisible(true);
                    }
                    // Gen5 access turns on alarm, return and, where supported, fault reporting
                    // together.
                    if (node.getAccess().isGen5AccessType()) { // enable all event options for Gen5 access
                        adapter.setAlarmEnabled(true);
                        adapter.setReturnEnabled(true);
                        if (adapter.doesSupportFaultEnabled())
                            adapter.setFaultEnabled(true);
                    }
                    EventPointCache.refreshCacheOnCommit("alarm_src_add", alarmSource);
                } else {
                    // Alarm source is to be removed.
                    adapter.setAlarmEnabled(false);
                    adapter.setReturnEnabled(false);
                    if (adapter.doesSupportFaultEnabled())
                        adapter.setFaultEnabled(false);
                    // Disabling clears all event options before the source is removed from the
                    // cache on commit.
                    EventPointCache.refreshCacheOnCommit("alarm_src_delete", alarmSource);
                }
            } catch (CoreEventManagerException ce) {
                CJProduct.logFault("Cannot create event adapter for :" + alarmSource.getFullPath(), ce);
            }
        } else if (refName.equalsIgnoreCase("to_offnormal") ||
                refName.equalsIgnoreCase("to_normal") ||
                refName.equalsIgnoreCase("to_fault")) {
            // Enabling an event transition enables the alarm source.
            if (node.getBooleanAttribute(CoreNode.VALUE)) {
                // The alarm source sits two levels above the transition flag.
                CoreNode alarmSource = node.getParent().getParent();
                alarmSource.getExpectedChild(RefName.EQ_EVENT_IS_ALARM_SRC).setBooleanAttribute(CoreNode.VALUE, true);
            }
        } else if (refName.equalsIgnoreCase("nabl") ||
                refName.equalsIgnoreCase("retn")) {
            // Enabling this option enables the alarm source on the equipment.
            try {
                // Turning an option off leaves the alarm source flag unchanged; only enabling sets
                // it.
                if (node.getBooleanAttribute(CoreNode.VALUE)) {
                    String alarmSourceRefName = node.getParent().getParent().getReferenceName();
                    CoreNode alarmSource =
                            node.evalToNode("~equipment/" + alarmSourceRefName);
                    alarmSource.getExpectedChild(RefName.EQ_EVENT_IS_ALARM_SRC).setBooleanAttribute(CoreNode.VALUE, true);
                }
            }
            catch (CoreExpressionException cee) {
                CJProduct.logFault("Error when setting event parameters", cee);
            }
        } else {
            // Unrecognised nodes are logged rather than thrown, so the write itself still
            // succeeds.
            CJProduct.logFault("EventParameterPostWriteHandler cannot handle changes to " + node.getFullPath());
        }
    }
}
