/*
 * Walks one tree for an AccessibilityMapper, adding each viewable node and its ancestry up to the
 * tree's /trees root as watch mappings. Link nodes are swapped for their TARGET before checks. In
 * trees 1 and 2 the first node on each path with function privilege 11 is recorded as an event
 * root, tracked by a flag saved and restored per node. The mapper reads nodesVisited once start
 * returns.
 */
package com.callazo.green.web;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.List;
import java.util.ListIterator;

class AccessibleWalker extends TreeWalker {
    private static final CJTrace trace = new CJTrace(AccessibleWalker.class);

    AccessibilityMapper accessibilityMapper;
    private boolean isUnderAccessibleEventLocation = false;
    int treeType;
    int category;
    public int nodesVisited = 0;

    AccessibleWalker(AccessibilityMapper accessibilityMapper, int treeType) {
        this.accessibilityMapper = accessibilityMapper;
        this.treeType = treeType;
        // Tree types 1 to 4 pick the category used both to admit the start node and to select
        // children; any other type gives 0.
        switch (this.treeType) {
            case 1:
                category = 16;
                break;
            case 2:
                category = 32;
                break;
            case 3:
                category = 2048;
                break;
            case 4:
                category = 16777216;
                break;
            default:
                category = 0;
        }
    }

    @Override
    public void start(CoreNode node) throws TreeWalkerException {
        // If the start node is outside the category nothing is walked, so nodesVisited stays 0.
        if (node.isInCategory(category))
            super.start(node);
    }

    protected void process(CoreNode node) {
        // the flag is restored on exit so it only applies to this node's subtree
        boolean saveIsUnderAcceessibleEventLocation = isUnderAccessibleEventLocation;
        boolean followedLink = false;
        try {
            // A link node is replaced by its target for the rest of this call; a bad target
            // expression returns before the node is counted or its children walked.
            if (node.isInCategory(268435456)) {
                followedLink = true;
                try {
                    node = node.evalToNode(node.getAttribute(CoreNode.TARGET));
                } catch (CoreExpressionException e) {
                    trace.error(e.getMessage() + " bad table link - expected exception");
                    return;
                }
            }

            if (node.hasViewPriv()) {
                boolean isEventTree = (treeType == 1 || treeType == 2);
                // Link targets never become event roots, and once a root is set its subtree adds
                // no more roots.
                if (isEventTree && !followedLink && !isUnderAccessibleEventLocation && node.hasFuncPriv(11)) {
                    // an event node under my event privileges. Add it to the list of nodes that the user has
                    // event privileges on.
                    accessibilityMapper.addEventAccessibleRoot(node.getDbidObject());
                    isUnderAccessibleEventLocation = true;
                }

                // add the ancestry to the mapping, excluding any ancestors that already exist in the tree
                List ancestry = node.getAncestryToNode(node.getSession().getRoot().evalToNode("/trees/" + AccessibilityMapper.treeNames[treeType]));
                // Iterates from the last ancestry entry back toward the first, so the break below
                // ends the loop at the first dbid already watched.
                ListIterator iter = ancestry.listIterator(ancestry.size());
                while (iter.hasPrevious()) {
                    CoreNode newNode = (CoreNode) iter.previous();
                    // addMapping returns false if mapping already exists.
                    if (!accessibilityMapper.addMapping(newNode.getDbidObject()))
                        break; // OK to break, since we'd be going over the same ancestry list
                }
            }

            // Nodes in these categories or of node type 32 are counted but their children are not
            // walked.
            if (!(node.isInCategory(2105344)) && !node.isInCategory(3145728) && node.getNodeType() != 32)
                walkChildrenList(node.getChildrenByCategory(category));
            nodesVisited++;
        } catch (CoreExpressionException e) {
            // Expression or walk failures are logged on the node's session and the node is not
            // counted; the flag is still restored below.
            trace.error(e.getMessage());
            node.getSession().logError(1002, "target invalid for ref node with reference name " + node.getReferenceName(), e);
        } catch (TreeWalkerException e) {
            trace.error(e.getMessage());
            node.getSession().logError(1002, "cannot walk children of node with reference name " + node.getReferenceName(), e);
        }
        isUnderAccessibleEventLocation = saveIsUnderAcceessibleEventLocation;
    }
}
