package com.callazo.green.addonsupport.access.impl.navigation;

import com.callazo.green.addonsupport.access.impl.CoreEquipmentHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.NotNull;

/**
 * Navigation for CMnet equipment: children are looked up first in the equipment's OSpace folder,
 * then among legacy microblocks hung directly under the equipment, and invisible nodes are never
 * returned.
 */
public class CMnetEquipmentNavigationStrategy extends NormalCoreNodeNavigationStrategy
{
    public static final String CMNET_SETPOINT_NAME = "setp";
    // node types of legacy microblocks that may sit directly under the equipment
    private final short[] legacyDirectMBChildTypes =  {
                342,
                343,
                309,
                344,
                345
    };
    // node types of legacy microblocks under the equipment that are trends
    private final short legacyDirectMBTrendTypes[] = {
                342,
                343,
                344,
                345
    };

    /**
     * Only the OSpace lookup counts here, so a child reachable solely as a legacy microblock under
     * the equipment gives false even though getChildNode would return it.
     */
    public boolean hasChildNode(@NotNull CoreNode equipmentNode, String referenceName){
        return getCoreNodeUnderOspace(equipmentNode, referenceName) != null;
    }

    @Override
    @NotNull
    public CoreNode getChildNode(@NotNull CoreNode equipmentNode, String referenceName) throws CoreNotFoundException{
        CoreNode childNode = null;
        childNode = getCoreNodeUnderOspace(equipmentNode, referenceName);

        // The direct-under-equipment lookup is only a fallback; an OSpace child with the same
        // reference name always wins.
        if (childNode == null)
            childNode = getCoreNodeUnderEquipment(equipmentNode, referenceName);

        // There is a bizarre case where we send the question of getting a specific child down deep. If the conditions
        // are such that one is returned back, fail in this case, since it is more strictly invisible than we want.
        if (childNode != null && childNode.getIsInvisible())
            childNode = null;

        // Reached both when nothing was found and when the match was invisible, so the message
        // says invisible in either case.
        if (childNode == null)
            throw new CoreNotFoundException("Child of "+equipmentNode+ " with reference name '"+referenceName+"' is invisible");

        return childNode;
    }

    /**
     * For MicroBlocks in OSpace, the assumption is every child of Equipment that doesn't have Microblock parameters
     * under it will be a FieldBus Parameter. In other words, polling attributes
     */
    private CoreNode getCoreNodeUnderOspace(CoreNode equipmentNode, String referenceName){
        CoreNode childNode = null;
        try{
            // A CoreNotFoundException from anywhere in this lookup means no OSpace child and
            // yields null rather than propagating.
            CoreNode ospaceNode = CoreEquipmentHelper.getOspaceNodeForCMnetEquipment(equipmentNode);
            if (ospaceNode == null){
                // This equipment has no OSpace microblocks, so the equipment might have us written as another
                // place in the OSpace Folder
                if (referenceName.equals(CMNET_SETPOINT_NAME)){
                    // Now just means that we are returning CMNET Setpoint MB in this case
                    try{
                        childNode = CoreEquipmentHelper.getParameterNodeForCMnetEquipment(equipmentNode).getChild(CMNET_SETPOINT_NAME);
                    } catch (CoreNotFoundException e) {
                        // Assume setpoint doesn't exist
                    }
                }
            } else {
                // Just like in the Equipment, try to get that child from OSpace Folder
                childNode = ospaceNode.getChild(referenceName);
            }
        } catch (CoreNotFoundException e) {
            childNode = null;
        }
        return childNode;
    }

    /**
     * For Legacy Microblocks, the assumption is every child of Equipment will NOT have a reference to a
     * legacy MicroBlock Parameters under it, other than the pointers to FieldBus. In other words, all polling
     * attriubtes are listed as parameters.
     */
    private CoreNode getCoreNodeUnderEquipment(CoreNode equipmentNode, String referenceName){
        CoreNode childNode = null;

        // Next check if the reference is directly to a Legacy CMNET Microblock
        try {
            childNode = equipmentNode.getChild(referenceName);
            // we should check to make sure that this microblock we found isn't actually just a parameter of a FBParamter
            // Trending points are an exeception here, they are fine
            if (childNode.getNodeType() != 345){

                // Microblocks directly in the Equipment.parameters folder that were directly laid out by hand
                // are simply microBlock hangers. They have a ~parameters folder under it, but it is always another
                // MicroBlock hanger. Since we found a connection under equipment to this MicroBlock it means we took
                // the extra step of manually creating a MicroBlock, so the only way to interact with this microblock
                // is as a Microblock.  All other scenarios require the FBParameter Parent.
                //
                // In the state of a MicroBlock FB Parameter, such as CO2 on a CO2/RH network sensor, the real parent
                // will be a parameter node under equipment.parameters.
                CoreNode paramNode = childNode.getChild("~parameters"); // MB Hanger
                // The hanger's parent name decides whether this is a hand-placed microblock; any
                // other parent means the node belongs to a field bus parameter and is rejected.
                String parentName = paramNode.getParent().getReferenceName();
                if (    !parentName.equals("parameters") &&  // Change of Value hanger
                        !parentName.equals("head")          // Trending MicroBlock Object
                    )
                    childNode = null; // Found a MicroBlock, but it wasn't the expected child type for out caller
            }
        } catch (CoreNotFoundException e) {
            // either the child was not found (childNode stays null) or it has no ~parameters (childNode is kept)
        }
        // Equipment.parameter.reference may not be null, but may not be an allowed MicroBlock type
        if (childNode != null && !isAllowedCMNetDirectMBChild(childNode))
            childNode =  null;

        return childNode;
    }

    /**
     * The result is a mutable LinkedList; it is built in order OSpace children, then surviving
     * direct children, then the setpoint node, before invisible nodes are removed.
     */
    @Override @NotNull
    public List<CoreNode> getChildrenNodes(@NotNull CoreNode equipmentNode) {
        /*
        1) Get all OSpace Nodes for reference under Equipment
        2) Get all direct Equipment Children have a microblock and parameters associated with them
        3) remove any of those that are already referenced by OSpace Children
        4) Finally, 'invisibilize' any nodes in the pending list
         */
        List<CoreNode> result = new LinkedList<CoreNode>();

        // OSpace FolderNode should stay in a single microblock family, so their MicroBlock and Parameters
        // should be able be matched by the same path (aside from the 'Parameter' vs 'Microblock'
        // reference name). This will not enter the trending folders, so those must be remove from the microblocks
        // directly under Equipment
        CoreNode parent = CoreEquipmentHelper.getOspaceNodeForCMnetEquipment(equipmentNode);
        if (parent != null){
            result.addAll(parent.getChildren());
        }
        List<String> oSpaceMicroblockParameterPaths = getCorrespondingParameterPaths(result);
        // Sorting is required because binarySearch below gives undefined results on an unsorted
        // list.
        Collections.sort(oSpaceMicroblockParameterPaths);

        // Now to get just the LegacyMicroblocks directly under Equipment, and remove any CVA redundancies.
        // We have to remove the microblocks that have a uniquely named paramter set
        List<CoreNode> directChildren = new LinkedList<CoreNode>(equipmentNode.getChildrenByType(legacyDirectMBChildTypes));
        // now let's remove the MicroBlocks directly under equipment, that have a parameters folder that is NOT
        // parented by this MicroBlock
        ListIterator<CoreNode> it = directChildren.listIterator();
        while(it.hasNext()){
            CoreNode nextChild = it.next();

            // this a legacy microblocks, so it will always be accessing
            // by its path to a parameter
            try{
                CoreNode paramNode = nextChild.getChild("~parameters"); // MB Hanger
                String parentName = paramNode.getParent().getReferenceName();
                if (    !parentName.equals("parameters") &&  // Change of Value hanger
                        !parentName.equals("head")          // Trending MicroBlock Object
                    )
                    it.remove();
                else {
                    // A direct child whose ~parameters path matches one from an OSpace child would
                    // appear twice, so the direct copy is dropped.
                    if (Collections.binarySearch(oSpaceMicroblockParameterPaths, paramNode.getPath()) >= 0)
                        it.remove(); // The MicroBlock is also referenced by an OSpace Microblock, and can therefore be removed
                }
            } catch (CoreNotFoundException e) {
                // if there is a exception, the childNode did not have a param reference, which is fine here
                // this microblock is not an EqD, EqJA, etc. (It might not even be a microblock)
            }
        }
        result.addAll(directChildren);

        // The last thing we will try to get is the Setpoint microblock from the equipment
        CoreNode setpNode = null;
        try{
            setpNode = CoreEquipmentHelper.getParameterNodeForCMnetEquipment(equipmentNode).getChild(CMNET_SETPOINT_NAME);
        } catch (CoreNotFoundException e){
            setpNode = null;
        }

        // Add the Setpoint MB to the returned results if there are no MicroBlocks found in the OSpaceNodeFolder
        boolean hasOspace = CoreEquipmentHelper.getOspaceNodeForCMnetEquipment(equipmentNode) != null;
        if (!hasOspace && setpNode != null)
            result.add(setpNode);

        // Finally, check all the search results to make sure none are invisible, removing any that are
        ListIterator<CoreNode> it1 = result.listIterator(0);
        CoreNode mbNode;
        while (it1.hasNext()){
            mbNode = it1.next();
            if(mbNode.getIsInvisible())
                it1.remove();
        }

        return result;
    }

    /**
     * Linear scan over five types; a node passes only when its type is one of them.
     */
    private boolean isAllowedCMNetDirectMBChild(CoreNode node){
        short nodeType = node.getNodeType();
        for(short type : legacyDirectMBChildTypes)
            if (type == nodeType)
                return true;

        return false;
    }
    public boolean isAllowedCMNetDirectMBTrend(CoreNode node){
        short nodeType = node.getNodeType();
        for(short type : legacyDirectMBTrendTypes)
            if (type == nodeType)
                return true;

        return false;
    }

    @NotNull
    private List<String> getCorrespondingParameterPaths(List<CoreNode> nodes){
        // Keeps the input order; nodes with no ~parameters child contribute nothing, so the list
        // can be shorter than nodes.
        List<String> result = new ArrayList<String>(nodes.size());
        CoreNode paramNode;
        for(CoreNode node : nodes){
            try{
                paramNode = node.getChild("~parameters");
                result.add(paramNode.getPath());
            } catch (CoreNotFoundException e) {
                // nodes without a parameters reference are skipped
            }
        }

        return result;
    }
}
