/*
 * Handles tree-node AJAX messages. Each TREENODE element's attributes become a map that is passed,
 * with its "action" value, to TreeClientActions. Updates then pending in the TreeFamily are
 * collected into at most one Tree payload. Processing does nothing until setTreeFamily supplies
 * both objects, and close closes the family.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.ajax.bean.Tree;
import com.callazo.green.web.ajax.foundation.Registrant;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.ajax.payload.dom.PayloadDescriptor;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.trees.TreeClientActions;
import com.callazo.green.web.trees.TreeFamily;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class TreeUpdateRegistrant extends Registrant {
    private static final CJTrace trace = new CJTrace(TreeUpdateRegistrant.class);

    TreeFamily control;
    TreeClientActions actions;

    public TreeUpdateRegistrant(WebBrowserSession wbs) {
        super(wbs);
    }

    @Override
    public void close() {
        if (control != null) {
            control.close();
        }
    }

    @Override
    public List process(MessagePayload requestPayload) {
        // Stays empty when no family is set or when any step throws.
        List messagePayloads = new ArrayList();
        if (control != null) {
            try {
                List trees = new ArrayList();
                List requests = requestPayload.getContentRoot().elements(PayloadDescriptor.TREENODE_ELEMENT.toString());

                for (Iterator reqIterator = requests.iterator(); reqIterator.hasNext();) {
                    HashMap info = getTreeNodeInfo((Element) reqIterator.next());
                    String action = (String) info.get("action");
                    // The action is null if the element has no "action" attribute; the map still
                    // carries every attribute.
                    actions.handleAction(action, info);
                }

                bundleTreeNodes(trees, control.retrieveUpdates());

                for (Iterator iter = trees.iterator(); iter.hasNext();) {
                    Tree tree = (Tree) iter.next();
                    messagePayloads.add(tree);
                }

            } catch (Exception e) {
                if (trace.verbose) {
                    trace.error(e.getMessage(), e);
                }
            }
        }
        return messagePayloads;
    }

    private HashMap getTreeNodeInfo(Element treeNodeElement) {
        HashMap info = new HashMap();
        Iterator iterator = treeNodeElement.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute attribute = (Attribute) iterator.next();
            info.put(attribute.getName(), attribute.getValue());
        }
        return info;
    }

    /**
     * Skips adding a Tree when there are no updates, so the response then carries no tree payload.
     */
    private void bundleTreeNodes(List trees, List bundle) {
        if (!bundle.isEmpty()) {
            Tree nextTree = new Tree();
            nextTree.setChildren(bundle);
            trees.add(nextTree);
        }
    }

    /**
     * process uses the actions whenever control is non-null, so both must be supplied together.
     */
    public void setTreeFamily(TreeFamily control, TreeClientActions actions) {
        this.control = control;
        this.actions = actions;
    }

    public TreeClientActions getClientActions() {
        return actions;
    }
}
