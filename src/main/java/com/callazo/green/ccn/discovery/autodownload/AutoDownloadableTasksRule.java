/*
 * Narrows the nodes that the location-based parent rule collects down to those that
 * AutoDownloadableDeviceRule accepts, keeping the parent's order.
 */
package com.callazo.green.ccn.discovery.autodownload;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.impl.collectors.DownloadableTasksAtLocationRule;

import java.util.ArrayList;
import java.util.List;

public class AutoDownloadableTasksRule extends DownloadableTasksAtLocationRule {
    AutoDownloadableDeviceRule autodownloadableRule = new AutoDownloadableDeviceRule();


    //filter the list of tasks returned by DownloadableTasksAtLocation via AutoDownloadableDeviceRule
    @Override
    public List<CoreNode> getActionable(CoreNode n) {
        // A new list is filled, so the parent's result is read but never changed, and an empty
        // parent result gives an empty list.
        List<CoreNode> autoDownloadTasks = new ArrayList<CoreNode>();
        List<CoreNode> taskNodes = super.getActionable(n);
        for(CoreNode node : taskNodes) {
            if(autodownloadableRule.isAllowed(node))
                autoDownloadTasks.add(node);
        }
        return autoDownloadTasks;
    }
}
