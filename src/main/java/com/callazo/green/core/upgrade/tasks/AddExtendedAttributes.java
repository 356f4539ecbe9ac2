/*
 * Merges extended attributes from a template node into each child of the location node, then into
 * every descendant pair that the two-tree walk reports as present in both trees. Only attributes
 * the target lacks are added, so existing values are kept. If the template path cannot be
 * resolved, the task returns without changes. Values the target rejects are traced as errors
 * rather than stopping the merge.
 */
package com.callazo.green.core.upgrade.tasks;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeTask;

import java.util.List;

import org.xml.sax.Attributes;

/**
 * For each child of the location node, any extended attributes of the template node not already on that node are
 * copied over, and likewise for the descendants found in both trees.
 *
 */
public class AddExtendedAttributes implements UpgradeTask {
    private static final CJTrace trace = new CJTrace(AddExtendedAttributes.class);

    public void doWork(UpgradeContext ctx, CoreNode locationNode, Attributes attrs) {
        String template = attrs.getValue("template");

        ExtendedAttributeMergeTreeWalker treeWalker = new ExtendedAttributeMergeTreeWalker();

        CoreNode templateNode = null;
        try {
            templateNode = ctx.getSession().getExpectedNode(template);
        } catch (CoreIntegrityException e) {
            // A missing template is not treated as an upgrade failure, and no child is touched.
            return;
        }

        List nodes = locationNode.getChildren();
        for (Object node : nodes) {
            CoreNode aNode = (CoreNode) node;
            addExtendedAttributes(templateNode, aNode);
            CoreNodeUtility.walkTwoTrees(treeWalker, templateNode, aNode);
        }
    }

    private static void addExtendedAttributes(CoreNode source, CoreNode target) {
        List attrs = source.getAttributes();
        for (Object attribute : attrs) {
            NodeAttribute na = (NodeAttribute) attribute;
            try {
                // Only extended instances are copied, and the hasAttribute check leaves any value
                // the target already holds untouched.
                if (na.isExtendedInstance() && !target.hasAttribute(na)) {
                    target.setAttribute(na, source.getAttribute(na));
                }
            } catch (CJDataValueException e) {
                // A rejected value is logged when general tracing is on, and the loop moves on to
                // the next attribute.
                if (trace.general) trace.error("Error setting value \"" + source.getAttribute(na) +
                        "\" on attribute \"" + na + "\".  ", e);
            }
        }
    }

    private static class ExtendedAttributeMergeTreeWalker extends CoreNodeUtility.TwoTreeWalker {
        public CoreNode nodeInBoth(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent, CoreNode targetNode) {
            addExtendedAttributes(sourceNode, targetNode);
            return targetNode;
        }
    }
}
