/*
 * Detaches every node that an XPath expression selects below a starting node, and remembers each
 * node's parent so that reGraft can attach the nodes again later. prune must run before reGraft,
 * because elementsToPrune stays null until prune fills it. The node list and the parent list line
 * up by index.
 */
package com.callazo.green.web.cjx.data;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * Used for pruning an XmlDataSet with an XPath expression
 */
class HierarchicalDatasetPruner {

    Node rootToStartPruneFrom = null;
    List elementsToPrune = null;
    List elementsToPruneParents = new ArrayList();

    public HierarchicalDatasetPruner(Node rootToStartPruneFrom) {
        this.rootToStartPruneFrom = rootToStartPruneFrom;
    }

    public void prune(String xpathExpr) {
        XPath xpathSelector = DocumentHelper.createXPath(xpathExpr);
        elementsToPrune = xpathSelector.selectNodes(rootToStartPruneFrom);
        for(int i=0; i<elementsToPrune.size(); i++) {
            Node nodeToPrune = (Node)elementsToPrune.get(i);
            elementsToPruneParents.add(nodeToPrune.getParent());
            // The parent is recorded before detach, because detach clears the node's parent link.
            nodeToPrune.detach();
        }
    }

    /**
     * Re-adds the elementsToPrune detached by prune back to their parents in elementsToPruneParents
     */
    public void reGraft() {
        for(int i=0; i<elementsToPrune.size(); i++) {
            Element parent = (Element)elementsToPruneParents.get(i);
            Node prunedNode = (Node)elementsToPrune.get(i);
            // Element.add appends at the end of the parent's content, so a restored node ends up
            // after siblings that followed it before.
            parent.add(prunedNode);
        }
    }

}
