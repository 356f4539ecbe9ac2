/*
 * Traces CMnet equipment nodes to the trend nodes that record them by walking the legacy_fb/ospace
 * tree of the equipment definition. getAssociatedTrend resolves a node to its ospace microblock
 * nib and reads the nib's access index. It compares that index with the input1 or output1 index of
 * each trend's ospace counterpart, and getResolvedTrend maps the match back to the trend by
 * reference name. Prime and color lookups scan ~logic_info/blocks for a block whose definition
 * path ends in a known microblock name. findRelevantNodes groups the equipment's status nodes,
 * plus ~color and ~prime, under the trend that findRelevantTrend returns for each.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.category.TrendCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WireTracerCMnet extends WireTracer {

    private static final CJTrace trace = new CJTrace(WireTracerCMnet.class);

    protected WireTracerCMnet() {

    }

    @Override
    protected boolean isValidNode(CoreNode node) {
        // Accepts a node whose path holds legacy_fb together with ospace or status, so
        // .../legacy_fb/status/x passes but .../legacy_fb/other does not.
        if (node.getPath().contains("legacy_fb") && (node.getPath().contains("ospace") || node.getPath().contains("status")))
            return true;
        if (isTrendType(node))
            return true;
        if (isColorOrPrime(node))
            return true;
        return false;
    }

    @Override
    protected CoreNode getAssociatedTrend(CoreNode node, CoreEquipmentNode equip) throws TrendNotFoundException,
            CoreNotFoundException {
        // A trend node is its own associated trend, so no lookup is done.
        if (isTrendType(node)) return node;
        try {
            CoreEquipmentNode equipDef = equip;
            // Trends are matched in the definition tree, so an equipment node whose path lacks
            // /defs is swapped for its DEFINITION attribute.
            if (!equip.getPath().contains("/defs"))
                equipDef = (CoreEquipmentNode) equip.getCoreNodeAttribute(BaseNode.DEFINITION);

            CoreNode myNib = null;
            String mbName = "";
            // A node directly below an ospace microblock is the nib itself; otherwise only the microblock name is known
            // and the nib is looked up in ospace below.
            if (node.getPath().contains("ospace")) {
                if (node.getParent().getParent().getReferenceName().equals("ospace")) {
                    myNib = node;
                    mbName = node.getReferenceName();
                } else {
                    mbName = node.getReferenceName();
                }
            } else if (node.getPath().contains("legacy_fb")) {
                // Outside ospace the microblock is found by climbing to the node two levels below
                // legacy_fb, so legacy_fb/status/mb/x gives mb.
                CoreNode mbNode = findMbNode(node);
                mbName = mbNode.getReferenceName();
            }

            if (myNib == null) {
                // The nib is looked up in the ospace of the given equipment, while trends are
                // listed from the definition.
                CoreNode ospace_node = equip.getChild("legacy_fb").getChild("ospace");
                CoreNode myOspace = ospace_node.getChild(mbName);
                // Only a microblock with a single nib can be resolved, because with two or more
                // nibs the matching trend would be ambiguous.
                if (myOspace.getChildren().size() > 1) {
                    throw new TrendNotFoundException("Too many input/output nibs to determine associated trend. " + node);
                }
                myNib = myOspace.getChildren().get(0);
            }

            // The nib's access index is the key compared with each trend's input1 or output1
            // index.
            AccessSpecifier as = myNib.getAccess();
            int index = as.getIndex();
            List<CoreNode> trendNodes = getAllTrendNodes(equipDef);
            List<CoreNode> ospaceTrends = getOspaceTrends(trendNodes, equipDef);

            for (CoreNode otrend : ospaceTrends) {
                AccessSpecifier trend_as;
                try {
                    // input1 is tried first and output1 second; if neither exists, the
                    // CoreNotFoundException reaches the outer catch and the whole search ends with
                    // TrendNotFoundException.
                    trend_as = otrend.getChild("input1").getAccess();
                } catch (CoreNotFoundException ex) {
                    trend_as = otrend.getChild("output1").getAccess();
                }
                if (trend_as.getIndex() == index) {
                    // The first ospace trend with the same index wins, and its trend node is found
                    // by matching reference names.
                    return getResolvedTrend(otrend, trendNodes);
                }
            }
        } catch (CoreNotFoundException ignored) {
        }
        // Reached when no index matched or when any lookup above threw CoreNotFoundException.
        throw new TrendNotFoundException("Could not find an associated trend for: " + node);
    }

    @Override
    protected CoreNode findPrime(CoreEquipmentNode equipDef) throws TrendNotFoundException {
        try {
            CoreNode logic_info_block = equipDef.getChild("~logic_info").getChild("blocks");

            List<CoreNode> blocks = logic_info_block.getChildren();
            for (CoreNode block : blocks) {
                String definition = block.getAttribute(CoreNode.DEFINITION, "");

                // The last segment of the block's definition path names the microblock type, so a
                // definition ending in /m$prime gives m$prime.
                String mbName = definition.substring(definition.lastIndexOf("/") + 1);

                if ("m$prime".equals(mbName)) {
                    // The first m$prime block found supplies the answer: the input1 nib of the
                    // ospace microblock named after that block.
                    CoreNode prime_input = equipDef.getChild("legacy_fb").getChild("ospace").
                            getChild(block.getReferenceName()).getChild("input1");
                    return prime_input;
                }
            }

        } catch (CoreNotFoundException e) {
        }

        // Reached when no m$prime block exists or when any node along the path is missing.
        throw new TrendNotFoundException("Can't trace prime in CMnet equipment.  Assume no trends.");
    }

    @Override
    protected CoreNode findColor(CoreEquipmentNode equipDef) throws TrendNotFoundException {
        try {
            // A missing setpoint or color microblock becomes a TrendNotFoundException that keeps
            // the cause.
            return getMyColorOutput(equipDef);
        } catch (CoreNotFoundException e) {
            throw new TrendNotFoundException("No set color microblock found for this equipment. ", e);
        }
    }

    @Override
    public Map<CoreNode, List<CoreNode>> findRelevantNodes(CoreNode searchNode) {
        // Maps each trend to the status, color and prime nodes that trace to it. Nodes without a
        // trend are left out, so the map is empty when nothing traces or when the equipment lookup
        // fails.
        Map<CoreNode, List<CoreNode>> result = new HashMap<>();
        try {
            CoreEquipmentNode equip = (CoreEquipmentNode) searchNode.findMyEquipment();
            List<CoreNode> statusnodes = equip.getChild("legacy_fb").getChild("status").getChildren();
            statusnodes.add(equip.getChild("~color"));
            statusnodes.add(equip.getChild("~prime"));
            CoreNode trendNode;
            List<CoreNode> nodes;
            for (CoreNode sn : statusnodes) {
                try {
                    trendNode = findRelevantTrend(sn);
                    // Several nodes can share one trend, and they build up in the same list in
                    // iteration order.
                    if (result.containsKey(trendNode))
                        nodes = result.get(trendNode);
                    else {
                        nodes = new ArrayList<>();
                        result.put(trendNode, nodes);
                    }
                    nodes.add(sn);
                } catch (TrendNotFoundException ignored) {
                }

            }
        } catch (CoreNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected boolean isTrendType(CoreNode node) {
        return TrendCategory.isCMnetTrend(node.getNodeType());
    }

    /**
     * Microblock type names, compared with the last segment of a block's definition path in
     * getMyColorMb, that count as setpoint or color blocks.
     */
    private static final String[] validSetPointMbs = {"m$setp1", "m$setp1d", "m$setp1f", "m$setpt", "m$setptd", "m$setptf"};
    private static final String[] validSetColorMbs = {"m$setcl", "m$setclr"};

    @Override
    protected boolean isSetPointNode(CoreNode node) {
        // Returns true only when the node, taken as its definition node, is the same node that
        // getMyColorOutput returns for the equipment definition; any lookup failure gives false.
        try {
            CoreNode test;

            CoreNode equip = node.findMyEquipment();
            CoreEquipmentNode equipDef = (CoreEquipmentNode) equip;

            // Equipment outside category 4194304 is replaced by its DEFINITION attribute, and the
            // node is treated the same way below so both sides are compared in the definition
            // tree.
            if (!equip.isInCategory(4194304))
                equipDef = (CoreEquipmentNode) equip.getCoreNodeAttribute(CoreNode.DEFINITION);

            test = getMyColorOutput(equipDef);

            if (!node.isInCategory(4194304))
                node = node.findMyDefNode();
            if (!test.equals(node))
                return false;
            else
                return true;

        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the ospace microblock of the first block in ~logic_info/blocks whose type is a
     * setpoint or color name. Both name sets are checked in one test, so whichever such block
     * comes first wins.
     */
    private CoreNode getMyColorMb(CoreEquipmentNode equipDef) throws CoreNotFoundException {
        CoreNode logic_info_block = equipDef.getChild("~logic_info").getChild("blocks");

        List<CoreNode> blocks = logic_info_block.getChildren();
        for (CoreNode block : blocks) {
            String definition = block.getAttribute(CoreNode.DEFINITION, "");

            String mbName = definition.substring(definition.lastIndexOf("/") + 1);

            if (isInSet(mbName, validSetPointMbs) || isInSet(mbName, validSetColorMbs)) {
                return equipDef.getChild("legacy_fb").getChild("ospace").
                        getChild(block.getReferenceName());
            }
        }
        throw new CoreNotFoundException("Equipment doesn't have a setpoint or color microblock.");
    }

    /**
     * Prefers the microblock's output1 nib and returns the microblock itself when it has none.
     */
    private CoreNode getMyColorOutput(CoreEquipmentNode equipDef) throws CoreNotFoundException {
        CoreNode colorNode = getMyColorMb(equipDef);
        if (colorNode.hasChild("output1"))
            return colorNode.getChild("output1");
        else
            return colorNode;
    }

    /**
     * Pairs each trend with the definition's ospace microblock of the same reference name. Trends
     * without such a microblock are logged and dropped, so the result may be shorter than the
     * input but keeps its order.
     */
    private List<CoreNode> getOspaceTrends(List<CoreNode> trendNodes, CoreEquipmentNode equipDef) {
        List<CoreNode> otrend_list = new ArrayList<>();
        for (CoreNode trend : trendNodes) {
            String mbName = trend.getReferenceName();
            try {
                CoreNode otrend = equipDef.getChild("legacy_fb").getChild("ospace").getChild(mbName);
                otrend_list.add(otrend);
            } catch (CoreNotFoundException e) {
                trace.info("Did not find corresponding trend in ospace: " + trend);
            }
        }
        return otrend_list;
    }

    /**
     * Reverses getOspaceTrends by mapping an ospace microblock back to the first trend with the
     * same reference name.
     */
    private CoreNode getResolvedTrend(CoreNode ospace_node, List<CoreNode> trendNodes) throws TrendNotFoundException {
        String mbName = ospace_node.getReferenceName();
        for (CoreNode trend : trendNodes) {
            if (trend.getReferenceName().equals(mbName))
                return trend;
        }
        throw new TrendNotFoundException("Trend cannot be resolved from opace to equipment. " + ospace_node);
    }

    /**
     * Climbs from pathNode until the node's grandparent is legacy_fb, so legacy_fb/status/mb/a/b
     * gives mb. It throws instead of climbing past the root once the node two levels up is the
     * root.
     */
    private CoreNode findMbNode(CoreNode pathNode) throws CoreNotFoundException {
        CoreNode mbNode = pathNode;
        while (!mbNode.getParent().getParent().getReferenceName().equals("legacy_fb")) {
            mbNode = mbNode.getParent();
            if (mbNode.getParent().getParent().isRootNode())
                throw new CoreNotFoundException("Could not find legacy_fb portion from given pathNode: " + pathNode);
        }
        return mbNode;
    }
}
