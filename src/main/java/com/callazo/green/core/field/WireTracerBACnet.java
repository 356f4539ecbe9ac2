/*
 * Relates nodes of a BACnet equipment tree to trend nodes by following microblock wiring. Output
 * and input wire lists come from walking the equipment definition's instance properties and
 * keeping nodes whose access type is "ospc" or "ispc". They are cached in instance fields per
 * definition, and a list position is the output number used throughout. An input wire counts as
 * connected to an output when their access offsets are equal. getAssociatedTrend tries three
 * lookups in turn: a wire trend whose block inputs name the node's output number, then the node's
 * own embedded trend, then embedded trends on wires connected to the same output.
 * findRelevantNodes groups every uploaded node of an equipment under the trend findRelevantTrend
 * yields for it.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.BACnetMicroblockAdapter;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.FindByAttributeWalker;
import com.callazo.green.core.data.MicroblockAdapter;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.data.category.TrendCategory;
import com.callazo.green.core.gcp.GcpWalker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Wire tracer for BACnet equipment. Relates nodes to trends by following the microblock wires
 * (output and input lists of the equipment definition), wire trends and embedded trends.
 */
public class WireTracerBACnet extends WireTracer {
    private static final CJTrace trace = new CJTrace(WireTracerBACnet.class);

    /**
     * Output wire list built for the definition held in cache_equip; getOutputList returns it
     * unchanged while asked about that same definition.
     */
    private List<CoreNode> cache_outputList = null;
    private List<CoreNode> cache_inputList = null;
    /**
     * Starts as the equipment given to the constructor and is replaced by getOutputList with the
     * resolved definition before each new walk.
     */
    private CoreEquipmentNode cache_equip = null;
    /**
     * Key for the input-list cache, kept apart from cache_equip so output and input lists for one
     * definition can both stay cached.
     */
    private CoreEquipmentNode cache_equip_input = null;

    /**
     * Fills the output cache up front for the given equipment, so later lookups on the same
     * definition skip the walk.
     */
    protected WireTracerBACnet(CoreEquipmentNode equip) {
        cache_equip = equip;
        cache_outputList = getOutputList(equip);
    }

    /**
     * A node that is not uploaded is rejected before any other rule. After that the first matching
     * rule accepts: trend type, color or prime, a wiretrace or trendedby attribute, a
     * present_value reference name, or an access string containing the wire access types used by
     * OutputLocator.
     */
    @Override
    protected boolean isValidNode(CoreNode node) {
        if (!node.getIsUploaded()) {
            return false;
        }

        if (isTrendType(node)) {
            return true;
        }

        if (isColorOrPrime(node)) {
            return true;
        }

        //if we can wire trace it, we will consider it valid
        if (node.hasAttribute(CoreNodeConstants.WIRETRACE)) {
            return true;
        }

        if (node.hasAttribute(CoreNodeConstants.TRENDEDBY)) {
            return true;
        }
        if (node.getReferenceName().equals("present_value")) {
            return true;
        }

        if (node.getAccessString().contains("ospc") || node.getAccessString().contains("ispc")) {
            return true;
        }

        //If we made it all the way here, there is something we are not prepared to handle.
        if (trace.general) trace.info("Node provided is not correct type to search for relative trend. " + node);

        return false;
    }

    /**
     * Each lookup reports a miss with TrendNotFoundException, so this order sets precedence. A
     * CoreNotFoundException from the last lookup is not caught and reaches the caller; the
     * wire-trend lookup turns its own into a miss.
     */
    @Override
    protected CoreNode getAssociatedTrend(CoreNode node, CoreEquipmentNode equip) throws TrendNotFoundException, CoreNotFoundException {
        try {
            CoreNode trendNode = getAssociatedWireTrend(node, equip);
            return trendNode;
        } catch (TrendNotFoundException e) {
            // no problem. try embedded
        }

        try {
            CoreNode trendNode = getMyEmbeddedTrend(node, equip);
            return trendNode;
        } catch (TrendNotFoundException e) {
            // this is expected
        }
        try {
            CoreNode trendNode = getAssociatedEmbeddedTrend(node, equip);
            return trendNode;
        } catch (TrendNotFoundException e) {
            // The inner reason is dropped and replaced by a single message naming the node.
            throw new TrendNotFoundException("Associated trend not found for: " + node);
        }

    }

    /**
     * Appends the node to the list stored under its trend, creating that list on first use.
     * Nothing is de-duplicated, and the same map instance is returned.
     */
    private Map<CoreNode, List<CoreNode>> insertTrendAssociation(CoreNode trend, CoreNode node, Map<CoreNode, List<CoreNode>> result) {
        List<CoreNode> nodelist;
        if (result.containsKey(trend)) {
            nodelist = result.get(trend);
        } else {
            nodelist = new ArrayList<CoreNode>();
            result.put(trend, nodelist);
        }
        nodelist.add(node);
        return result;
    }

    /**
     * Find nodes that are attached to the same equipment.
     * @param searchNode
     * @return returns a map of CoreNodes keyed by the corresponding trend that produces that link.
     */
    @Override
    public Map<CoreNode, List<CoreNode>> findRelevantNodes(CoreNode searchNode) {
        // Keys are trend nodes, so grouping relies on CoreNode equality and hashing.
        Map<CoreNode, List<CoreNode>> result = new HashMap<CoreNode, List<CoreNode>>();
        CoreEquipmentNode equip = null;
        try {
            // A node with no equipment lands in the outer catch, and the map comes back empty.
            equip = (CoreEquipmentNode) searchNode.findMyEquipment();
            try {
                // Collects every node below the equipment whose IS_UPLOADED attribute is "true".
                FindByAttributeWalker fw = new FindByAttributeWalker(CoreNode.IS_UPLOADED, "true");
                fw.start(equip);
                List<CoreNode> statusNodes = fw.getResults();

                for (CoreNode snode : statusNodes) {
                    try {
                        // Misses are swallowed one node at a time, so one untraceable node does
                        // not stop the others from being grouped.
                        CoreNode trend = findRelevantTrend(snode);
                        result = insertTrendAssociation(trend, snode, result);
                    }
                    catch (TrendNotFoundException e){
                        //do nothing
                    }
                    catch (CoreNotFoundException e){
                        //do nothing.
                    }
                }
            } catch (TreeWalkerException e) {
                //do nothing
            }
            // The ~color child is traced after the walk, whether or not it was uploaded. If it is
            // missing, getChild throws into the outer catch, and the groups already built are
            // still returned.
            try {
                CoreNode color = equip.getChild("~color");

                CoreNode trend = findRelevantTrend(color);
                result = insertTrendAssociation(trend, color, result);
            } catch (TrendNotFoundException e) {
                //do nothing.
            }

        } catch (CoreNotFoundException e) {
            //do nothing
        }
        return result;
    }

    /**
     * Takes the first child of node type 106 that isPrimeNode accepts, then prefers its
     * input_value child as the traced node.
     */
    @Override
    protected CoreNode findPrime(CoreEquipmentNode equipDef) throws TrendNotFoundException {

        CoreNode prime_node = null;
        List<CoreNode> pgrp_nodes = equipDef.getChildrenByType((short) 106);
        for (CoreNode pgrp : pgrp_nodes) {
            if (isPrimeNode(pgrp)) {
                prime_node = pgrp;
                break;
            }
        }
        if (prime_node == null) {
            throw new TrendNotFoundException("No prime node found.");
        }

        // A prime block without input_value is returned itself.
        try {
            prime_node = prime_node.getChild("input_value");
        } catch (CoreNotFoundException e) {
            //just use the pgrp if there's no input value
        }

        return prime_node;
    }

    /**
     * Turns a missing color microblock into TrendNotFoundException, so callers handle a single
     * miss type.
     */
    @Override
    protected CoreNode findColor(CoreEquipmentNode equipDef) throws TrendNotFoundException {
        try {
            return getMyColorOutput(equipDef);
        } catch (CoreNotFoundException e) {
            throw new TrendNotFoundException("No color trend for this equipment found. ", e);
        }
    }

    @Override
    protected boolean isTrendType(CoreNode node) {

        return TrendCategory.isBACnetTrend(node.getNodeType());
    }

    /**
     * True only when the enclosing microblock's type is listed in validSetPointMbs. Color-only
     * types are not accepted, and a node with no enclosing microblock gives false.
     */
    @Override
    protected boolean isSetPointNode(CoreNode node) {
        try {
            MicroblockAdapter ma = getMyAdapter(node);
            String name = ma.getMicroblockType();

            if(!isInSet(name, validSetPointMbs)) {
                return false;
            }
            return true;
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    /**
     * Walk callback that collects non-absent nodes whose access type equals tag, in visit order.
     * That order defines the output numbers. getOutputList uses it with "ospc" and getInputList
     * with "ispc".
     */
    private class OutputLocator implements GcpWalker.NodeCallback {
        String tag;
        List<CoreNode> pvtoutputList = new ArrayList<CoreNode>();

        public OutputLocator(String tag) {
            this.tag = tag;
        }

        @Override
        public void gcpNodeCallback(CoreNode node) {
            if (node.getIsAbsent()) {
                return;
            }
            AccessSpecifier access = node.getAccess();
            String accessType = access.getType();

            if (accessType.equals(tag))
                pvtoutputList.add(node);
        }

        /**
         * Returns a read-only view, since the result is stored in the shared caches.
         */
        public List<CoreNode> getOutputList() {
            return Collections.unmodifiableList(pvtoutputList);
        }
    }

    /**
     * Find the nodes that are connected to the output specified in outputNum
     * @param outputNum the microblock output you are interested in.
     * @param equip the equipment node that defines the microblock you are interested in.
     * @return a list of nodes that are related. This list will always contain the output you asked for as a hit.
     * @throws CoreNotFoundException
     */
    public List<CoreNode> findConnected(int outputNum, CoreEquipmentNode equip) throws CoreNotFoundException {
        // Example: outputs o0 (offset 10) and o1 (offset 12), inputs i0 (12), i1 (10), i2 (12);
        // findConnected(1, equip) gives [o1, i0, i2]. outputNum must be within the output list's
        // bounds.
        List<CoreNode> connections = new ArrayList<CoreNode>();

        CoreEquipmentNode equipDef = equip;
        // An equipment not in category 4194304 is replaced by its DEFINITION attribute, the same
        // rule as getMyDefinitionIfNecessary.
        if(!equip.isInCategory(4194304)) {
            equipDef = (CoreEquipmentNode)equip.getCoreNodeAttribute(CoreNode.DEFINITION);
        }
        List<CoreNode> wires = getOutputList(equipDef);

        //first one is the one we are interested in.
        connections.add(wires.get(outputNum));

        // The offset is the only key linking an output to its inputs.
        int myOffset = wires.get(outputNum).getAccess().getOffset();

        List<CoreNode> inwires = getInputList(equipDef);

        for (CoreNode wire:inwires) {
            AccessSpecifier access = wire.getAccess();
            if (access == null) {
                continue;
            }
            if (wire.getIsAbsent()) {
                continue;
            }
            if (access.getOffset() == myOffset) {
                connections.add(wire);
            }
        }

        return connections;
    }

    /**
     * For each node wired to the same output, comma-separated wt_reference expressions are tried
     * first, each evaluated from the wire's parent and returning the first that yields an embedded
     * trend. Otherwise the BACnet trends under the wire's point ancestor are examined.
     */
    private CoreNode getAssociatedEmbeddedTrend(CoreNode node, CoreEquipmentNode equip) throws TrendNotFoundException, CoreNotFoundException {
        CoreNode onode = getMyWireNode(node);
        int myoutput = getMyOutputNumber(onode);

        List<CoreNode> connections = findConnected(myoutput, equip);
        for (CoreNode emnode : connections) {
            //do refnames of the em nodes first
            if(emnode.hasAttribute(CoreNode.WT_REFERENCE)) {
                String wt_ref = emnode.getAttribute(CoreNode.WT_REFERENCE, "");
                // Example: "a, b" splits to "a" and " b", and trim makes the second "b".
                String[] toks = wt_ref.split(",");
                for (int i = 0; i < toks.length; i++) {
                    String ref = toks[i].trim();
                    try {
                        CoreNode refNode = emnode.getParent().evalToNode(ref);
                        try {
                            CoreNode trend = getMyEmbeddedTrend(refNode, equip);

                            return trend;
                        } catch (TrendNotFoundException ex) {
                            //do nothing, just go to the next one on the list.
                        }
                    } catch (CoreExpressionException e) {
                        trace.error("Expression on wt_reference could not be evaluated on node: " + emnode + " value: " + wt_ref);
                    }
                }
            }


            // A connection with no point ancestor below the stopping category has no embedded
            // trends to examine.
            CoreNode catpointNode = getCatPointNode(emnode);
            if(catpointNode == null) continue;
            List<CoreNode> emTrends = catpointNode.getChildrenByCategory(TrendCategory.BACNET);
            if(emTrends.size() > 0) {
                //This is not what we are looking for if there's more than one embedded trend,
                // unless one of the embedded trends has a wiretrace attached to it tracing to our node.
                if (emTrends.size() > 1) {
                    if(trace.general) trace.info("More than 1 embedded trend found while looking for associated trends: " + emTrends);
                }

                //Check the trends for wiretrace attributes that might help us find our trend among the connected list.
                boolean wiretrace_found = false;
                // A trend carrying WIRETRACE is returned only when the point's reference name,
                // "/", and the wiretrace value equal some connection's path relative to equip.
                // Example: point "pt1" and wiretrace "in2" give "pt1/in2".
                for (CoreNode trn:emTrends) {
                    if (trn.hasAttribute(CoreNode.WIRETRACE)) {
                        wiretrace_found = true;
                        String specifiedWire = trn.getAttribute(CoreNode.WIRETRACE, "");
                        for (CoreNode conn:connections) {
                            String search =  catpointNode.getReferenceName() + "/" + specifiedWire;
                            String relPath = conn.getRelativePath(equip);
                            if (relPath.equals(search)) {
                                return trn;
                            }
                        }
                        if (trace.general) trace.info("Embedded trends for " + catpointNode + " have wiretrace attributes but not my embedded trend.");
                    }
                }
                // With no wiretrace on any trend, only a lone trend is taken; several are
                // ambiguous and the search moves to the next connection. If some trend had a
                // wiretrace but none matched, this connection yields nothing.
                if (!wiretrace_found) {
                    if (emTrends.size() == 1) {
                        //if there is just one, it can't have a wiretrace attached because it was not found on the connected list.
                        return emTrends.get(0);
                    }
                }
            }
        }

        throw new TrendNotFoundException("No embedded trend associated with this node: " + node);
    }

    /**
     * Each wire trend from getWireTrends is checked against the output number of the node's wire
     * node, and the first trend whose first attached output equals that number wins.
     */
    private CoreNode getAssociatedWireTrend(CoreNode node, CoreEquipmentNode equip) throws TrendNotFoundException {

        try {
            List<CoreNode> trendNodes = getWireTrends(equip);

            // An equipment with no wire trends is rejected before any output number is worked out.
            if (trendNodes.isEmpty()) {
                throw new TrendNotFoundException("No wire trends in this equipment: " + equip);
            }

            //Find the output number of the wire node for this node.
            int myoutput = getMyOutputNumber(getMyWireNode(node));

            //expect to find myoutput for one of these trend nodes.
            for(CoreNode tn:trendNodes) {
                List<Integer> attachedOutputs = getAttachedOutputs(tn);
                if (attachedOutputs.isEmpty()) {
                    continue;
                }

                //lets just start with the first one.
                Integer output = attachedOutputs.get(0);

                // The Integer is unboxed for this comparison; a trend with no attached outputs is
                // skipped before reaching it.
                if (myoutput == output) {
                    return tn;
                }
            }
            throw new TrendNotFoundException("No wire trend associated with this node: " + node);
        } catch (CoreNotFoundException e) {
            // Turning lookup failures into a miss lets getAssociatedTrend go on to the
            // embedded-trend lookups.
            throw new TrendNotFoundException("Could not determine if a wire trend is associated with this node: " + node, e);
        }
    }

    /**
     * Microblock types treated as set points; getMyColorMb also prefers them as the color source.
     */
    private static final String[] validSetPointMbs = {
            "m$setptx1",
            "m$setptdx1",
            "m$setptfx1",
            "m$setp1x1",
            "m$setp1dx1",
            "m$setp1fx1",
            "m$bspt",
            "m$bsptcs",
            "m$ccnsptcs",
    } ;

    /**
     * Color microblock types; getMyColorMb returns m$setclr at once but holds m$setcl back.
     */
    private static final String[] validSetColorMbs = {
            "m$setcl",
            "m$setclr"
    };

    /**
     * The result is the first microblock, in getAllMicroblocks order, whose type is a set point or
     * m$setclr. The last m$setcl seen is used only when neither appears. Example: [m$setcl,
     * m$bspt] gives m$bspt; [m$setcl] alone gives m$setcl.
     */
    private CoreNode getMyColorMb(CoreEquipmentNode equipDef) throws CoreNotFoundException {
        List<MicroblockAdapter> malst = equipDef.getAllMicroblocks();
        CoreNode savedSetColor = null;
        for (MicroblockAdapter ma : malst) {
            String name = ma.getMicroblockType();
            if(isInSet(name, validSetPointMbs)) {
                return ma.getNode();
            } else if(isInSet(name, validSetColorMbs)) {
                if(name.equals("m$setclr")) {
                    return ma.getNode();
                }
                //save it and return this one only if an m$setpt is not found.
                savedSetColor = ma.getNode();
            }
        }

        if(savedSetColor != null) {
            return savedSetColor;
        }

        throw new CoreNotFoundException("Equipment doesn't have a setpoint microblock");
    }

    /**
     * The microblock's output1 child is the traced node when it exists, otherwise the microblock
     * itself.
     */
    private CoreNode getMyColorOutput(CoreEquipmentNode equipDef) throws CoreNotFoundException {

        CoreNode colormb =  getMyColorMb(equipDef);
        if(colormb.hasChild("output1")) {
            return colormb.getChild("output1");
        } else {
            return colormb;
        }
    }


    /**
     * A WIRETRACE value names a child of the enclosing microblock, and a missing child throws
     * CoreNotFoundException. present_value maps to sibling input_value, then output1, then itself.
     * Any other node is returned unchanged.
     */
    private CoreNode getMyWireNode(CoreNode node) throws TrendNotFoundException, CoreNotFoundException {
        CoreNode onode = node;
        if (node.hasAttribute(CoreNode.WIRETRACE)) {
            String refname = node.getAttribute(CoreNode.WIRETRACE, "");
            onode = getMyMicroblockNode(node).getChild(refname);
        } else if (node.getReferenceName().equals("present_value")) {
            String refname = "input_value";
            try {
                onode = node.getParent().getChild(refname);
            } catch (CoreNotFoundException ex) {
                refname = "output1";
                try {
                    onode = node.getParent().getChild(refname);
                } catch (CoreNotFoundException ex2) {
                    //no wire node found, keep the node itself
                    if (trace.general)
                        trace.info("Did not find wire node for " + onode + " this may need a special case added.");
                }
            }
        }
        return onode;
    }

    /**
     * Turns the -1 sentinel into a miss, so callers only ever receive a valid list index.
     */
    private int getMyOutputNumber(CoreNode node) throws TrendNotFoundException, CoreNotFoundException {
        int outputNum = findMeOrMyParentInOutputList(node);

        if (outputNum == -1) {
            throw new TrendNotFoundException("Could not determine my output number: " + node);
        }

        return outputNum;
    }

    /**
     * The node's path relative to its equipment is compared with each input's path relative to the
     * definition, so an instance node matches the definition wire at the same path. A matching
     * input's offset then selects the output with the same offset. If no output has that offset,
     * later inputs are still tried, and -1 means no match.
     */
    private int findMeInInputList(CoreNode node) throws CoreNotFoundException {
        //first find my equipment
        CoreNode equip = node.findMyEquipment();
        String searchName = node.getRelativePath(equip);

        int currentNum;
        String mbName;
        int outputNum = -1;
        //My ospc name is wherever it is in the list.
        List<CoreNode> outputList = getOutputList((CoreEquipmentNode)equip);

        CoreEquipmentNode equipDef = getMyDefinitionIfNecessary((CoreEquipmentNode)equip);
        //also need to get the input list.
        List<CoreNode> inputList = getInputList((CoreEquipmentNode)equip);
        //then search for me in the inputlist

        for( CoreNode inode:inputList) {
            mbName = inode.getRelativePath(equipDef);
            if(searchName.equals(mbName)) {
                int offset = inode.getAccess().getOffset();

                //then find it in the outputlist, and return output number
                for (currentNum=0; currentNum< outputList.size(); currentNum++) {
                    CoreNode onode = outputList.get(currentNum);

                    if (offset == onode.getAccess().getOffset()){
                        outputNum = currentNum;
                        break;
                    }
                }


                if (outputNum != -1){
                    return outputNum;
                }
            }
        }

        return outputNum;
    }

    /**
     * Returns the equipment itself when it is in category 4194304, otherwise its DEFINITION
     * attribute cast to CoreEquipmentNode.
     */
    private CoreEquipmentNode getMyDefinitionIfNecessary(CoreEquipmentNode equip) throws CoreNotFoundException {
        CoreEquipmentNode equipDef = equip;
        if(!equip.isInCategory(4194304)) {
            equipDef = (CoreEquipmentNode)equip.getCoreNodeAttribute(CoreNode.DEFINITION);
        }
        return equipDef;
    }

    /**
     * Only the node's own path is compared, against non-absent outputs. Absent entries still count
     * toward the index, so outputs [absent, "mb/output1"] give 1 for a node at "mb/output1". With
     * no direct match, the input list is searched by offset.
     */
    private int findMeOrMyParentInOutputList(CoreNode node) throws CoreNotFoundException {
        //first find my equipment
        CoreNode equip = node.findMyEquipment();
        String searchName = node.getRelativePath(equip);

        int currentNum;
        String mbName;
        int outputNum = -1;
        //My ospc name is wherever it is in the list.
        List<CoreNode> outputList = getOutputList((CoreEquipmentNode)equip);

        CoreEquipmentNode equipDef = getMyDefinitionIfNecessary((CoreEquipmentNode)equip);
        //then find it in the outputlist
        for (currentNum=0; currentNum< outputList.size(); currentNum++) {
            CoreNode nodeoutput = outputList.get(currentNum);
            if (nodeoutput.getIsAbsent()) continue;
            mbName = nodeoutput.getRelativePath(equipDef);

            if(searchName.equals(mbName)) {
                outputNum = currentNum;
                break;
            }
        }

        if (outputNum == -1) {
            outputNum = findMeInInputList(node);
        }

        return outputNum;
    }

    /**
     * If the definition cannot be resolved, the error is logged and the equipment itself is
     * walked. The list order fixes output numbers for findConnected and the wire-trend comparison.
     */
    public List<CoreNode> getOutputList(CoreEquipmentNode equipment) {
        CoreEquipmentNode equipDef = equipment;
        try {
            equipDef = getMyDefinitionIfNecessary(equipment);
        } catch (CoreNotFoundException e) {
            trace.error("Equipment definition not found for: " + equipment, e);
        }
        if (equipDef.equals(cache_equip) && (cache_outputList != null)) {
            return cache_outputList;
        }
        cache_equip = equipDef;

        try {
            OutputLocator outputLocator = new OutputLocator("ospc");
            GcpWalker.walkInstanceProperties(equipDef, outputLocator);
            cache_outputList = outputLocator.getOutputList();
        } catch (CJException e) {
        }
        return cache_outputList;
    }

    /**
     * Input counterpart of getOutputList, with its own cache key and list.
     */
    public List<CoreNode> getInputList(CoreEquipmentNode equipment) {
        CoreEquipmentNode equipDef = equipment;
        try {
            equipDef = getMyDefinitionIfNecessary(equipment);
        } catch (CoreNotFoundException e) {
            trace.error("Equipment definition not found for: " + equipment, e);
        }
        if (equipDef.equals(cache_equip_input) && (cache_inputList != null)) {
            return cache_inputList;
        }
        cache_equip_input = equipDef;

        try {
            OutputLocator outputLocator = new OutputLocator("ispc");
            GcpWalker.walkInstanceProperties(equipDef, outputLocator);
            cache_inputList = outputLocator.getOutputList();
        } catch (CJException e) {
        }
        return cache_inputList;
    }


    /**
     * Parses the comma-separated integers in the gcp's blocks/<microblock name>/inputs value.
     * Example: "3,5" gives [3, 5], and an empty value gives an empty list; a non-numeric token
     * makes parseInt throw NumberFormatException.
     */
    private List<Integer> getAttachedOutputs(CoreNode node) throws CoreNotFoundException {
        //will only ever get one, but just in case.
        List<Integer> lst = new ArrayList<Integer>(1);

        CoreNode gcp = node.findMyGcp();
        String name = getMyMicroblockNode(node).getReferenceName();
        String value = gcp.getChild("blocks").getChild(name).getChild("inputs").getValueString();

        StringTokenizer tokens = new StringTokenizer(value, ",");
        while (tokens.hasMoreTokens()){
            String tok = tokens.nextToken();
            lst.add(Integer.parseInt(tok));
        }

        return lst;
    }

    /**
     * Wraps the enclosing microblock node, so set-point checks read its microblock type.
     */
    private MicroblockAdapter getMyAdapter(CoreNode node) throws CoreNotFoundException {
        CoreNode pointNode = getMyMicroblockNode(node);
        return new BACnetMicroblockAdapter(pointNode);
    }

    /**
     * Climbs from the node itself to the first node whose DEFINITION contains "m$". It stops
     * without a match at the root or at a node in category 8192, which is not tested itself.
     */
    private CoreNode getMyMicroblockNode(CoreNode node) throws CoreNotFoundException {
        CoreNode testNode = node;
        while (testNode != null && !testNode.isInCategory(8192)) {
            String defString = testNode.getAttribute(CoreNode.DEFINITION, "");
            if (defString.contains("m$")) {
                return testNode;
            }
            testNode = testNode.getParent();
        }
        throw new CoreNotFoundException("Could not find the microblock for node: " + node);
    }

    /**
     * Returns the node if it is in category 64, otherwise the nearest such ancestor below the
     * first category-8192 ancestor, or null.
     */
    private CoreNode getCatPointNode(CoreNode node) {
         if (node.isInCategory(64)) return node;
        CoreNode testNode = node.getParent();

        while (testNode != null && !testNode.isInCategory(8192)) {
            if (testNode.isInCategory(64)) {
                return testNode;
            }
            testNode = testNode.getParent();
        }
        return null;
    }

    /**
     * A trend node is its own result. A TRENDEDBY value is evaluated from the enclosing
     * microblock, and both failure kinds become misses. Otherwise only present_value may proceed,
     * to the first BACnet trend under its point ancestor.
     */
    private CoreNode getMyEmbeddedTrend(CoreNode node, CoreEquipmentNode equip) throws TrendNotFoundException {
        if (isTrendType(node)) {
            return node;
        }

        if( node.hasAttribute(CoreNode.TRENDEDBY)) {
            String val = node.getAttribute(CoreNode.TRENDEDBY, "");
            CoreNode resolved = null;

            try {
                // The evaluated node is returned without checking that it is a trend type.
                resolved = getMyMicroblockNode(node).evalToNode(val);
                return resolved;
            } catch (CoreNotFoundException ex) {
                throw new TrendNotFoundException("Could not find microblock for: " + node +
                        " while evaluating trendedby attribute value: " + val + ". Resulting evaluation failed to find node.");
            } catch (CoreExpressionException e) {
                throw new TrendNotFoundException("Invalid TrendedBy attribute on node: " + node + " attribute value: " +
                val + ". Resulting evaluation failed to find node.");
            }
        }

        if (!node.getReferenceName().equals("present_value")) {
            throw new TrendNotFoundException("Node requested for locating embedded trend is not present_value " + node);
        }

        CoreNode catpointnode = getCatPointNode(node);

        if (catpointnode == null) {
            throw new TrendNotFoundException("Associated CAT_POINT not found for node " + node);
        }

        List<CoreNode> children = catpointnode.getChildrenByCategory(TrendCategory.BACNET);
        if(children.size() > 0) {
            //If there is more than one embedded trend, use the first one.
            if (children.size() > 1) {
                if(trace.general) trace.info("More than 1 embedded trend found for present_value: " + children);
            }
            // With several trends, the first in getChildrenByCategory order is used.
            return children.get(0);
        }

        throw new TrendNotFoundException("No embedded trend found for node " + node);
    }
}
