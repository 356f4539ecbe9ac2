package com.callazo.green.core.data.gen5.request.logic;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.gcp.GcpWalker;

import java.util.ArrayList;
import java.util.List;

/**
 * Helps determine which microblocks may contribute to a logic page, in execution order, and which of their
 * nodes are in the o-space.
 * <p>
 * It makes the assumption that every instance of a microblock type has the same properties.
 */
public class LogicPagePropertyAssistant {

    /**
     * Returns the list of microblock core nodes in their execution order, preceded by the program core node.
     * @param definition core node for definition of the logic block.
     * @return the program node followed by the microblock nodes in execution order.
     */
    @SuppressWarnings({"UnnecessaryLocalVariable", "UnnecessaryUnicode"})
    public List<CoreNode> collectMicroblocksDefinitionsInExecutionOrder(CoreNode definition) {
        /*
         The list of microblock refs in execution order is taken from the gcp definition attribute of the
         definition node.
         */
        CoreNode gcpDefinition = getDefinition(definition);
        // The gcp definition supplies only the order and reference names; the nodes added below
        // are looked up by those names under the definition itself.
        List<CoreNode> children = getFilteredExecutionOrder(gcpDefinition);

        List<CoreNode> executionOrder = new ArrayList<>();

        /*
         Program is its own subtree instead of being listed in the gcp 'ref' list, so it is inserted into the
         order first.
         */
        CoreNode programNode = getExpectedChild(definition,"program");
        // The program node always comes first, so the result is never empty even when the gcp
        // lists no microblocks.
        executionOrder.add(programNode);

        for (CoreNode child : children) {
            // Each gcp entry must name an existing child of the definition; this lookup is
            // expected to succeed.
            CoreNode node = getExpectedChild(definition, child.getReferenceName());
            executionOrder.add(node);
        }

        return executionOrder;
    }

    private CoreNode getDefinition(CoreNode definition) {
        try {
            return definition.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
        } catch (CoreNotFoundException e) {
            // A definition without a gcp definition attribute is reported as an argument error
            // with the original cause attached.
            throw new IllegalArgumentException("Internal error getting execution order", e);
        }
    }

    /**
     * Package-visible so the lookup can be replaced without a real gcp tree.
     */
    List<CoreNode> getFilteredExecutionOrder(CoreNode gcpDefinition) {
        return GcpWalker.getFilteredExecutionOrder(gcpDefinition, true);
    }

    CoreNode getExpectedChild(CoreNode parent, String name) {
        return parent.getExpectedChild(name);
    }

    /**
     * Returns a list of children in the subtree of the microblock node, that have an "ospc" string in the access
     * attribute.
     * @param microblockNode the node of the microblock.
     * @return the matching nodes of the subtree.
     */
    public List<CoreNode> getOSpaceCoreNodes(CoreNode microblockNode) {
        List<CoreNode> nodes = new ArrayList<>();
        addOSpaceCoreNodes(microblockNode, nodes);
        return nodes;
    }

    /**
     * Depth-first and pre-order: a matching node is added before its own descendants, and the
     * starting node itself is never tested.
     */
    private void addOSpaceCoreNodes(CoreNode node, List<CoreNode> nodes) {
        for(CoreNode child : node.getChildren()) {
            // A missing access attribute reads as empty, which never matches.
            String accessString = child.getAttribute(CoreNodeConstants.ACCESS, "");
            // This is a substring test, so any access value containing the text matches.
            if (accessString.contains("ospc")) {
                nodes.add(child);
            }
            addOSpaceCoreNodes(child, nodes);
        }
    }

}
