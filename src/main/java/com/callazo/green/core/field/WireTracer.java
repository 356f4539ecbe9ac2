package com.callazo.green.core.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base for wire tracing. Trend definitions live on the equipment definition and are mapped to an
 * instance by their path relative to the equipment.
 */
public  abstract class WireTracer {
    private static final CJTrace trace = new CJTrace(WireTracer.class);

    /**
     * Factory method to get an instance of the WireTracer implementation for the
     * specified node.
     * @param node node
     * @return WireTracer with desired functionality
     * @throws IllegalArgumentException if node not BACnet or CMnet
     */
    public static WireTracer createWireTracer(CoreNode node) throws CoreNotFoundException {
        // The node must belong to equipment; the category tests below pick the implementation, and
        // BACnet is checked before CMnet.
        CoreEquipmentNode equip = (CoreEquipmentNode)node.findMyEquipment();

        if(equip.isInCategory(256)) {
            if(equip.isALCModeled() || equip.isModeled())
                return new WireTracerBACnetModeled(equip);
            
            return new WireTracerBACnet(equip);
        }

        if(equip.isInCategory(524288))
            return new WireTracerCMnet();

        throw new IllegalArgumentException("Only equipment that supports wire tracing is BACnet or CMnet");
    }

    /** Sole constructor. For invocation by subclass constructors, typically implicitly. */
    protected WireTracer() {
    }

    /**
     * Returns a map of source nodes to destination nodes.  For example color point is source, and a virtual point,
     * And schedule point be in this list (assuming they are directly connected).  This is really for the recursive
     * work to find all of those wired together.
     * @param node an object to find relevant nodes for.
     * @return a map from each source node to the nodes it is wired to
     */
    public abstract Map<CoreNode, List<CoreNode>> findRelevantNodes(CoreNode node);

    /**
     * Checks whether a node is a source node for a BACnet-type traceable object.
     *
     * @param node device's object node to be checked.
     * @return true if it has potential, false otherwise
     */

    protected abstract boolean isValidNode(CoreNode node);

    /**
     * Find the single trend associated with a destination node (such as prime color).
     *
     * @param node      node whose trend is wanted
     * @param equipment its equipment parent
     * @return the trend
     * @throws TrendNotFoundException if the supplied node has no trend
     */
    protected abstract CoreNode getAssociatedTrend(CoreNode node, CoreEquipmentNode equipment) throws TrendNotFoundException, CoreNotFoundException;

    /**
     * Return the node that represents the single prime color field (rgb) for this equipment.
     */
    protected abstract CoreNode findPrime(CoreEquipmentNode equipment) throws TrendNotFoundException;

    /**
     * Return the node that represents the single tri-color field (rgb) for this equipment.
     */
    protected abstract CoreNode findColor(CoreEquipmentNode equipment) throws TrendNotFoundException;

    /**
     * Finds the just one relevant trend (will be) used for scheduling heavy traffic trend reads on the associated equipment.
     *
     * @param node source point we are trying to find a trend for, this may or may not be the same as the returned trend node.
     * @return the relevant trend, resolved to the equipment instance
     * @throws TrendNotFoundException if no relevant Trend is found.
     */
    public CoreNode findRelevantTrend(CoreNode node) throws TrendNotFoundException, CoreNotFoundException {
        CoreEquipmentNode equip = (CoreEquipmentNode) node.findMyEquipment();
        // The definition is read from the instance, so the node here is expected to be under an
        // equipment instance.
        CoreEquipmentNode equipDef = (CoreEquipmentNode)equip.getCoreNodeAttribute(CoreNode.DEFINITION);
        if (isValidNode(node)) {
            if (isColorNode(node)) {
                // A polled color uses the synthetic color trend on the instance instead of a trend
                // from the definition.
                if (amIPollingColor(equipDef)) {
                    CoreNode trendDef = findColorSynthetic(equip);
                    return trendDef;
                } else {
                    // The color node is looked up on the definition whatever color node was passed
                    // in, so every color node of this equipment resolves to the same trend.
                    node = findColor(equipDef);                               //get the color node from the equipment definition.
                    CoreNode trendDef = getAssociatedTrend(node, equipDef);   //then get the ACTUAL trend from the definition
                    return resolveToInstance(equip, trendDef);                //And make it into an instance node again.
                }
            } else if (isPrimeNode(node)) {                //If we are given a prime node use the findPrime to get the real trend
                node = findPrime(equipDef);
                CoreNode trendDef = getAssociatedTrend(node, equipDef);
                return resolveToInstance(equip, trendDef);

            } else {                                       //If not return the trend for this node.
                CoreNode trendDef = getAssociatedTrend(node, equipDef);     //Just get the relevant trend from this input node.
                return resolveToInstance(equip, trendDef);
            }
        } else {
            // Nodes that fail isValidNode are rejected rather than searched.
            throw new TrendNotFoundException("Not a valid point to search for trends. " + node);
        }
    }

    /**
     * Returns the single color trend used by this equipment, if any.
     *
     * @param equip Should be the equipment definition or instance.
     * @return The trend from the equipment definition, resolved to the given equipment.
     * @throws TrendNotFoundException if no COLOR trend is created on equipment
     */
    public CoreNode getColorTrend(CoreEquipmentNode equip) throws TrendNotFoundException, CoreNotFoundException {
        CoreEquipmentNode equipDef = equip;
        // Equipment in this category is taken as the definition itself; anything else is mapped to
        // its definition first.
        if (!equip.isInCategory(4194304))
            equipDef = (CoreEquipmentNode) equip.getCoreNodeAttribute(CoreNode.DEFINITION);

        CoreNode colorNode = findColor(equipDef);                               //get the color node from the equipment definition.
        CoreNode colorTrend = getAssociatedTrend(colorNode, equipDef);
        return resolveToInstance(equip, colorTrend);
    }


    /**
     * Returns the single prime trend used by this equipment, if any.
     *
     * @param equip Should be the equipment definition or instance.
     * @return The trend from the equipment definition, resolved to the given equipment.
     * @throws TrendNotFoundException if no PRIME trend is created on equipment
     */
    public CoreNode getPrimeTrend(CoreEquipmentNode equip) throws TrendNotFoundException, CoreNotFoundException {
        CoreEquipmentNode equipDef = equip;
        if (!equip.isInCategory(4194304))
            equipDef = (CoreEquipmentNode) equip.getCoreNodeAttribute(CoreNode.DEFINITION);

        CoreNode primeNode = findPrime(equipDef);                               //get the prime node from the equipment definition.
        CoreNode primeTrend = getAssociatedTrend(primeNode, equipDef);
        return resolveToInstance(equip, primeTrend);
    }

    /**
     * Returns true if this equipment has no color property and colorTrend is not created.
     * Cannot make the assumption of any no trend implies that the trend doesn't exist,
     * must check for the absence of color(prime) in advanced equipment wizard.
     */
    public boolean isNoColorSetOrTrended(CoreEquipmentNode equipDef) {
        // Only a definition is accepted, because the lookups below search definition nodes.
        if(!equipDef.isInCategory(4194304))
            throw new IllegalArgumentException("Input should be the equipment definition not the instance.");

        CoreNode colorNode;
        try {
            colorNode = findColor(equipDef);
        } catch (TrendNotFoundException e) {
            return true;
        }

        try {
            CoreNode trendDef = getAssociatedTrend(colorNode, equipDef);     //Just get the relevant trend from this input node.
            // Any trend lookup error counts as trended (false), while finding a node of a type
            // other than 76 counts as not trended (true).
            if(trendDef.getNodeType() != 76) {
                return  true;
            }
        } catch (CJException e) {
            return false;
        }

        return false;
    }


    /**
     * Returns true if this equipment has no prime color property and primeTrend is not created.
     * Cannot make the assumption of no prime color implies that the trend doesn't exist,
     * must check for the absence of prime in advanced equipment wizard.
     */
    public boolean isNoPrimeSetOrTrended(CoreEquipmentNode equipDef) {
        if(!equipDef.isInCategory(4194304))
            throw new IllegalArgumentException("Input should be the equipment definition not the instance.");

        CoreNode prime;
        try {
            prime = findPrime(equipDef);
        } catch (TrendNotFoundException e) {
            return true;
        }

        try {
            CoreNode trendDef = getAssociatedTrend(prime, equipDef);     //Just get the relevant trend from this input node.
            // Same rule as for color: a lookup error gives false, a non-76 node type gives true.
            if(trendDef.getNodeType() != 76) {
                return  true;
            }
        } catch (CJException e) {
            return false;
        }

        return false;
    }

    /**
     * Finds all Trend nodes associated with the equipment argument, these are defined for the equipment
     * graphic's definition, and are each instanced for each equipment instance of this device.  This does not
     * find all instances, just the current object.
     *
     * @param equip The equipment instance that we would like a list of trends for, eg the on-board AI trends.
     * @return List of trend nodes found under the equipment instance.
     */
    public List<CoreNode> getAllTrendNodes(CoreEquipmentNode equip) {
        List<CoreNode> trendNodes = new ArrayList<>();
        List<CoreNode> objNodes = getAllObjectNodes(equip);

        for (CoreNode objNode : objNodes) {
            if (isTrendType(objNode))
                trendNodes.add(objNode);
        }
        return trendNodes;
    }

    /**
     * Maps a definition trend to the instance by the trend's path relative to its own equipment;
     * both lookup failures become TrendNotFoundException, and the message always holds null since
     * nothing was resolved.
     */
    private CoreNode resolveToInstance(CoreNode instance, CoreNode trend) throws TrendNotFoundException {
        CoreNode resolved = null;
        try {
            resolved = instance.evalToNode(trend.getRelativePath(trend.findMyEquipment()));
        } catch (CoreNotFoundException ex) {
            throw new TrendNotFoundException("Could not resolve trend to instance from definition. " + resolved);
        } catch (CoreExpressionException e) {
            throw new TrendNotFoundException("Could not resolve trend to instance from definition. " + resolved);
        }
        return resolved;
    }

    /**
     * Returns all Trend nodes associated with the equipment argument, these are defined for the equipment
     * graphic's definition, and are each instanced for each equipment instance of this device.
     * Call this method for each instance of the equipment
     *
     * @param equip Equipment instance, not definition
     * @return List of trend nodes found under the equipment instance.
     */

    protected List<CoreNode> getWireTrends(CoreEquipmentNode equip) {
        List<CoreNode> trendNodes = new ArrayList<>();
        List<CoreNode> objNodes = getAllObjectNodes(equip);

        for (CoreNode objNode : objNodes) {
            if (isWireTrendType(objNode))
                trendNodes.add(objNode);
        }
        return trendNodes;
    }

    protected CoreNode findColorSynthetic(CoreEquipmentNode equip) throws CoreNotFoundException {
        CoreNode dbtrend = equip.getChild(RefName.DB_TRENDS);
        CoreNode colortrend = dbtrend.getChild(RefName.COLORTREND);
        return colortrend;
    }


    protected CoreNode findPrimeSynthetic(CoreEquipmentNode equip) throws CoreNotFoundException {
        CoreNode dbtrend = equip.getChild(RefName.DB_TRENDS);
        // The prime child is named by a literal string, whereas the color trend uses a RefName
        // constant.
        CoreNode primetrend = dbtrend.getChild("~primetrend");
        return primetrend;
    }

    /**
     * Return all the object nodes listed under "~objnodes" on this equipment, each resolved
     * relative to the equipment.
     *
     * @param equipdef equipment that we want to find all object nodes from
     * @return non-null valid list of nodes, no nulls, could be empty
     */
    protected List<CoreNode> getAllObjectNodes(CoreEquipmentNode equipdef) {
        try {
            // Any CJException while reading or resolving the references yields an empty list, so
            // callers never get null.
            List<CoreNode> objRefs = equipdef.getChild("~objnodes").getSortedChildren();
            if (trace.general) trace.info(toString() + " has " + objRefs.size() + " objects");

            List<CoreNode> allObjectNodes = new ArrayList<>(objRefs.size());

            //The references are text paths which may not match child names directly,
            //so they are resolved with evalToNode rather than getChild.
            for (CoreNode ref : objRefs) {
                allObjectNodes.add(equipdef.evalToNode(ref.getValueString()));
            }
            return allObjectNodes;
        } catch (CJException ex) {
            //This equipment seems to be hosed - ignore.
            String msg = "Error evaluating object nodes :";
            if (trace.on) trace.error(msg, ex);
            return new ArrayList<>(0);
        }
    }

    /**
     * Does it make sense, or possible, to find a trend associated to this point?
     * @param node point
     * @return true if data trend associated
     */
    protected abstract boolean isTrendType(CoreNode node);


    /**
     * Is the node a trend type (as defined above), and is the parent node a device.
     * This would be used to narrow all the possible points, including for example
     * trends on cost calcs or schedules.
     * This method cannot be overridden, and will remain the same across all factory implementations
     *
     * @param node point under question
     * @return true if wireTrendType and parent is HW device
     */
    private boolean isWireTrendType(CoreNode node) {
        // Category 8192 on the parent limits results to points directly under a hardware device,
        // excluding trends on points such as schedules or cost calcs.
        if ((isTrendType(node) && node.getParent().isInCategory(8192)))
            return true;
        else
            return false;
    }

    /**
     * General helper method to search check if a string matches any set member.
     * @param name that we are searching for in the set
     * @param validMbs set that we are search to see if name exists within it
     * @return true if name is in the set, based on equals method compare for equality of each set member
     */
    protected boolean isInSet(String name, String[] validMbs) {
        // A null name gives false unless the array holds a null entry, which would throw here.
        for (String mb : validMbs) {
            if (mb.equals(name)) {
                return true;
            }
        }
        return false;
    }

    protected boolean isColorOrPrime(CoreNode node) {
        if (isPrimeNode(node))
            return true;
        if(isColorNode(node))
            return true;
        return false;
    }


    /**
     * Checks whether the node, or its parent, is a prime node.
     *
     * @param node Child of an equipment instance
     * @return true if input is a prime node.
     */
    protected boolean isPrimeNode(CoreNode node) {

        String path = node.getPath();

        // A prime node is found by a definition containing "m$prime" on the node or its parent, or
        // by a path containing both "tmp" and "prime".
        if (node.getAttribute(CoreNode.DEFINITION, "").contains("m$prime"))
            return true;

        if (node.getParent().getAttribute(CoreNode.DEFINITION, "").contains("m$prime"))
            return true;

        if ((path.contains("tmp") && path.contains("prime"))) {
            return true;
        }
        else
            return false;
    }

    /**
     * Reports whether the given node is the setpoint of an Analog Output or similar writable
     * object.  Does not check whether the input is "output1" which is different return type for
     * Binary Outputs vs other values.
     * @param node device or object node
     * @return true if this is member_1 of a writable object
     */
    protected abstract boolean isSetPointNode(CoreNode node);

    /**
     * Check if this node is likely the color of this equipment.
     *
     * @param node object under question
     * @return True if this color of this equipment (at-least assuming BACnet)
     */

    protected boolean isColorNode(CoreNode node) {
        String path = node.getPath();
        // Checks run cheapest first; the setpoint test, which calls the subclass, is left until
        // last.
        if (path.contains("tmp") && path.contains("color")) {
            return true;
        }

        if ((path.contains("program/color")))
            return true;

        if ((path.contains("status/head/colr")))
            return true;

        /* A setpoint whose reference name is "output1" is treated as the animated color. */
        if (isSetPointNode(node)) {
            // Only a setpoint whose reference name is "output1" counts as color.
            if (node.getReferenceName().equals("output1"))
                return true;
        }

        return false;
    }

    /**
     * If the animation is set to polling color commands too...
     *
     * @param equip equipment device instance or definition.
     * @return true if this equipment definition is polling color or prime (TRICOLOR)
     */
    private boolean amIPollingColor(CoreEquipmentNode equip) {
        try {
            CoreNode eqDef = equip;
            // A definition is read directly; an instance is first mapped to its definition.
            if (!eqDef.isInCategory(4194304))
                eqDef = equip.getCoreNodeAttribute(CoreNode.DEFINITION);
            // A missing attribute parses as false, and so does any text other than "true" in any
            // letter case.
            boolean poll_color = Boolean.parseBoolean(eqDef.getAttribute(CoreNode.POLL_COLOR, "false"));
            return poll_color;

        } catch (CoreNotFoundException e) {
            //If the definition cannot be resolved, color is treated as not polled
            CJProduct.logFault("Wire Tracer failed to determine if color/prime values can be polled for equipment: "+equip.getPath(), e); 
            trace.error("Wire Tracer failed to determine if color/prime values can be polled for equipment: "+equip.getPath(), e);
            return false;
        }
    }
 }
