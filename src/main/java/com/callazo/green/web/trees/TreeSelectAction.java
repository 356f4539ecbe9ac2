/*
 * Handles a client select request: resolves a tree path to an item through the family, optionally
 * loads its children, and queues a select message for the client. When the request asks for it, a
 * post_select message follows. That message is built from the found item or, if none was found,
 * from the raw request values.
 */
package com.callazo.green.web.trees;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.ajax.bean.TreeNode;
import com.callazo.green.web.util.Item;

import java.util.Map;

public class TreeSelectAction extends TreeClientAction {
    private static final CJTrace trace = new CJTrace(TreeSelectAction.class);

    public void handleAction(Map jumpInformation) {
        Item navigateToMe = null;
        try {
            String treeId = (String) jumpInformation.get(TreeFamilyConstants.WEBUI_TREEID);
            String path = (String) jumpInformation.get("path");
            String location = (String) jumpInformation.get("location");
            // Flags count as set only when the map holds exactly the string "true"; absent keys
            // read as false.
            boolean expand = "true".equals(jumpInformation.get("expand"));
            // An expand marker is stripped, so "exp:/a/b" becomes "/a/b" before lookup.
            if (path.startsWith("exp:")) path = path.substring(4);

            navigateToMe = family.requestBranch(treeId, path, location);
            if (navigateToMe != null) {
                if (expand) family.retrieveChildren(navigateToMe);

                TreeNode msg = family.createMessage(navigateToMe, "select");
                msg.setInternal("true".equals(jumpInformation.get("internal")));
                msg.setExpand("true".equals(jumpInformation.get("expand")));
                family.addUpdate(msg);
                if (trace.detail)
                    trace.info("Selecting " + path + " for " + treeId);
            }
        } catch (CJException bis) {
            trace.error(family.getFamilyString() + " - failed to jumpToNode", bis);
        }

        boolean doCallback = "true".equals(jumpInformation.get("callpostaction"));
        if (doCallback) {
            TreeNode postAction = new TreeNode();
            if (null != navigateToMe) {
                postAction = family.createMessage(navigateToMe, "post_select");
                postAction.setInternal("true".equals(jumpInformation.get("internal")));
                postAction.setExpand("true".equals(jumpInformation.get("expand")));
            } else {
                postAction.setValues(jumpInformation);
                postAction.setAction("post_select");
            }
            family.addUpdate(postAction);
        }
    }
}
