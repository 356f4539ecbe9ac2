/*
 * Finds the airflow nodes that share an air source or a static pressure object with a given
 * airflow node. The constructor checks the node's type and keeps the node's equipment and its
 * flow_tab child. Each lookup reads a device identifier and an object identifier from flow_tab and
 * resolves them through DeviceAndObjectCache in the equipment's session. findMyPeers walks every
 * source tree of the air source and follows source links to candidate type-270 nodes. It builds a
 * TestAndBalance for each candidate and keeps those whose air source or static pressure node is
 * the very same object as this node's.
 */
package com.callazo.green.core.utility.sourcetree;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.data.TreeType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Finds the airflow nodes that share an air source or a static pressure object
 * with a given airflow node.
 */
public class TestAndBalance
{
    /**
     * Equipment above the airflow node; only its session is used, as the scope for the cache
     * lookups.
     */
    private CoreEquipmentNode airflowEq;
    /**
     * Holds the identifier children read by both find methods; both share pp_device_identifier.
     */
    private CoreNode flowTab;

    /**
     * Only node types 270, 274 and 277 are accepted; any other type fails before the equipment or
     * flow_tab is looked up.
     */
    public TestAndBalance(CoreNode airflowNode) throws CJException
    {
        // node types BAF, BPD and BYP
        if (   airflowNode.getNodeType() != 270
            && airflowNode.getNodeType() != 274
            && airflowNode.getNodeType() != 277 )
        {
            throw new CJException(airflowNode + " must be node type BAF, BPD or BYP");
        }
        airflowEq = (CoreEquipmentNode) airflowNode.findMyEquipment();
        flowTab = airflowNode.getExpectedChild("flow_tab");
    }

    /**
     * Returns the object node itself, unlike findAirSource, which climbs to that object's
     * equipment.
     */
    public CoreNode findStaticPressure() throws CoreNotFoundException
    {
        String devID = flowTab.getChild("pp_device_identifier").getValueString();
        String statPresObj = flowTab.getChild("as_object_identifier").getValueString();
        return DeviceAndObjectCache.findObjectNode(airflowEq.getSession(), devID, statPresObj);
    }

    /**
     * The air source is the equipment that owns the object named by pp_object_identifier, not that
     * object node.
     */
    public CoreNode findAirSource() throws CoreNotFoundException
    {
        String devID = flowTab.getChild("pp_device_identifier").getValueString();
        String progObj = flowTab.getChild("pp_object_identifier").getValueString();
        return DeviceAndObjectCache.findObjectNode(airflowEq.getSession(), devID, progObj).findMyEquipment();
    }
    
    public List findMyPeers() throws CoreNotFoundException
    {
        CoreNode myAirSource = findAirSource();
        CoreNode myStaticPressure = findStaticPressure();
        List rval = new ArrayList(0);
        int treeBits;
        List sourceLinks, airflowNodes;
        Iterator iterator, itAirflow;
        CoreNode airSourceInTree, node, eqChild, bafNode;
        
        // treeBits has one bit per source tree. For example, a mask of 5 (binary 101) makes the
        // loop visit treeBit 1 and treeBit 4; i = 31 tests the sign bit.
        treeBits = TreeType.whichSourceTrees(myAirSource.getTrees());
        
        // traverse the trees supported by the Air Source
        for ( int i = 0; i < 32; i++ )
        {
            int treeBit = 1 << i;
            if ( (treeBits & treeBit) != 0 ) // tree exists. add candidates
            {
                // The air source's node within this tree; its children hold the links to scan.
                airSourceInTree = myAirSource.findInTree(treeBit);
                sourceLinks = airSourceInTree.getChildren();
                iterator = sourceLinks.iterator();
                while (iterator.hasNext())
                {
                    node = (CoreNode) iterator.next();
                    if (node.getNodeType() == 3) // found a link to a source
                    {
                        eqChild = node.getCoreNodeAttribute(CoreNode.TARGET); // all source links have target attribute
                        airflowNodes = eqChild.getChildrenByType((short) 270);
                        itAirflow = airflowNodes.iterator();
                        while (itAirflow.hasNext())
                        {
                            bafNode = (CoreNode) itAirflow.next();
                            // A candidate can be reached through several trees or links, so the
                            // list itself acts as the set of nodes already kept.
                            if ( !rval.contains(bafNode) ) // only add unique values
                            {
                                try
                                {
                                    // A candidate whose construction throws CJException is skipped
                                    // and the scan goes on.
                                    TestAndBalance tnb = new TestAndBalance(bafNode);
                                    // This is a reference comparison, so a peer matches only when
                                    // the lookups return the same node object.
                                    if ( myAirSource == tnb.findAirSource()
                                        || myStaticPressure == tnb.findStaticPressure() )
                                    {
                                        rval.add(bafNode);
                                    }
                                }
                                catch (CJException e)
                                {
                                    // ignore, continue scan
                                }
                            }
                        }
                    }
                }
            }
        }
        return rval;
    }
}
