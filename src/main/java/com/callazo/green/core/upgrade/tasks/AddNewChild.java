package com.callazo.green.core.upgrade.tasks;

import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeTask;

import java.util.List;

import org.xml.sax.Attributes;

/**
 * Walks the table looking for nodes of nodetype that do not have a child with the same refname as the template.
 * Such nodes have the template cloned onto it.
 *
 */
public class AddNewChild implements UpgradeTask {

    public void doWork(UpgradeContext ctx, CoreNode locationNode, Attributes attrs) {
        String template = attrs.getValue("template");
        short nodeType;
        try {
            // An unrecognised "nodetype" value falls back to 0, so only children whose type is 0
            // can match below.
            nodeType = NodeType.toNodeType(attrs.getValue("nodetype"));
        } catch (NodeType.NodeTypeException e) {
            nodeType = 0;
        }

        CoreNode templateNode = null;
        try {
            // A missing template node ends the task with nothing cloned.
            templateNode = ctx.getSession().getExpectedNode(template);
        } catch (CoreIntegrityException e) {
            // template missing: skip
            return;
        }

        List nodes = locationNode.getChildren();
        for (Object node : nodes) {
            CoreNode aNode = (CoreNode) node;
            // Checking for an existing child with the template's reference name keeps the task
            // from adding a second copy when it runs again.
            if (aNode.getNodeType() == nodeType &&
                    !aNode.hasChild(templateNode.getReferenceName()))
                templateNode.clone(aNode);
        }
    }
}
