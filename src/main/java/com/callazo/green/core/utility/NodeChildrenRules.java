/*
 * Decides whether a node of a given type may go under a given parent, as a plain child, a link, a
 * reference or a pasted node, and whether source-tree rules may be reapplied to a node.
 * canAddChild is the central gate: after refusing a null or discovered parent, it switches on the
 * parent's node type and hands off to one rule method for that parent type. Several of those rules
 * consult the hierarchy through HSUtil.findRealRoots or through ancestor and child lookups on the
 * parent. canPasteChild builds on canAddChild, and most rules share isSameProtocol, so a type
 * whose protocol is 0 matches any parent. The checked exceptions from those lookups are caught and
 * turned into a true or false answer.
 */
package com.callazo.green.core.utility;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.hierserv.HSUtil;

import java.util.List;

/**
 * Class that contains rules about permitted children for any node type, given the parent and potential child node types.
 */
@SuppressWarnings({"SimplifiableIfStatement"})
public class NodeChildrenRules {

    /**
     * Determines if a reference child can be added below the parent's target.
     *
     * @param childType Type of the new child proposed.
     * @param parent    The parent of the proposed new child
     * @param parentsTarget the parent's target's (want to add reference child to parent's target)
     * @return <code>true</code> if the reference child can be added, <code>false</code> otherwise
     */
    public static boolean canAddChildRef(short childType, CoreNode parent, CoreNode parentsTarget)
    {
       // A missing parent, or one flagged as discovered, never accepts a reference; canAddChild
       // and canAddChildLink open with the same two guards.
       if (parent == null) return false;
       if (parent.isDiscovered()) return false;

       // Only parents in a source tree can take references; every other tree type falls through to
       // false.
       if (TreeType.isSourceTree(parent.getTreeType()))
       {
           short nodeType = parentsTarget.getNodeType();
           // Under the tree root or a target of type 105, any child in category 2105344 is
           // accepted. Under a target that is itself in that category, the child must also share
           // its protocol, so a target with protocol 0 accepts any child of the category.
           if ((TreeType.isTreeRoot(parentsTarget) || nodeType == 105)
                   && NodeType.isInCategory(childType, 2105344))
               return true;
           else if (NodeType.isInCategory(nodeType, 2105344))
               return isSameProtocol(childType, parentsTarget.getNodeType()) && (NodeType.isInCategory(childType, 2105344));
       }
       return false;
    }

    public static boolean canReapplySourceTreeRules(CoreNode selectedNode)
    {
        if (selectedNode == null) return false;
        // Reapplying is offered only for a node of type 3 that lives in a source tree, and a null
        // selection gives false.
        return selectedNode.getNodeType() == 3 && TreeType.isSourceTree(selectedNode.getTreeType());
    }

    public static boolean canAddChildLink(short childType, CoreNode parent)
    {
       if (parent == null) return false;
       if (parent.isDiscovered()) return false;

       short parentNodeType = parent.getNodeType();
       // Links are accepted only under parents in category 4096. The child must be in category
       // 2105344 and must either share the parent's protocol or be the single cross pair allowed
       // here, child type 207 under parent type 602.
       if (NodeType.isInCategory(parentNodeType, 4096))
       {
           return (isSameProtocol(childType, parent.getNodeType()) || (childType == 207 && parent.getNodeType() == 602)) && (NodeType.isInCategory(childType, 2105344));
       }
       return false;
    }

    public static boolean canPasteChild(CoreNode nodeToPaste, CoreNode targetOfPasteDestination, boolean isCut)
    {
        // When the ordinary add rules refuse, a paste is still allowed for the single real root
        // area if the destination has no ancestor of type 9 or 5.
        if (!canAddChild(nodeToPaste.getNodeType(), targetOfPasteDestination))
        {
            if (NodeChildrenRules.isRootArea(nodeToPaste) && !NodeChildrenRules.isUnderRealRoot(targetOfPasteDestination))
                return true;
            return false;
        }
        else
        {
            // For a cut, pasting onto the node itself or onto its current parent is refused; a
            // copy to either place passes.
            if (isCut && targetOfPasteDestination == nodeToPaste) return false;
            if (isCut && nodeToPaste.getParent() == targetOfPasteDestination) return false;
            return true;
        }
    }
    

    /**
     * Determines if any type of node can be added to another any type of node. This is filtered by type of parent node (and tree type).
     * This method does get called internally from other "can" methods.
     *
     * @param childType Type of the new child proposed.
     * @param parent    The parent of the proposed new child
     * @return <code>true</code> if the child can be added to the parent, <code>false</code> otherwise
     */
    public static boolean canAddChild(short childType, CoreNode parent)
    {
        if (parent == null) return false;
        if (parent.isDiscovered()) return false;
        // Each listed parent type is routed to exactly one rule method, and parent types not
        // listed accept no children.
        switch (parent.getNodeType())
        {
            case 5:
                return canAddChildOfTree(childType, parent);
            case 9:
                return canAddChildOfArea(childType);
            case 66:
                return canAddChildOfHSTree(childType, parent);
            case 67:
                return canAddChildOfHSNAV(childType, parent);
            case 68:
                return canAddChildOfHSSERV(childType, parent);
            case 105:
                return canAddChildOfSite(childType, parent);
            case 202:
                return canAddChildOfBACnetNetwork(childType);
            case 204:
            case 301:
            case 602:
                return canAddChildOfDevice(childType, parent);
            case 207:
            case 302:
                return canAddChildOfEquipment(childType, parent);
            case 231:
                return canAddChildOfRouter(childType, parent);
            case 233:
            case 305:
            case 601:
                return canAddChildOfDeviceRouter(childType, parent);
            case 235:
                return canAddChildOfHalfRouter(childType, parent);
            case 237:
                return canAddChildOfDeviceHalfRouter(childType, parent);
            case 239:
                return canAddChildOfExpander(childType, parent);
            case 300:
                return canAddChildOfCMnetNetwork(childType, parent);
            case 600:
                return canAddChildOfCRNetwork(childType, parent);
            default: return false;
        }
    }

    private static boolean canAddChildOfHSTree(short childType, CoreNode parent)
    {
        // Under parent type 66, a type 9 child is allowed only while HSUtil.findRealRoots finds no
        // root in the session; type 67 children are always allowed and all others are refused.
        if (childType == 9)
        {
            return !isRealRootPresent(parent.getSession());
        }
        else return (childType == 67);
    }

    private static boolean canAddChildOfHSNAV(short childType, CoreNode parent)
    {
        if (childType == 9)
        {
            // A type 9 child under type 67 is refused anywhere beneath a type 68 ancestor.
            // Elsewhere it needs either an ancestor of type 9 or 5, or a session with no real root
            // yet.
            return !isDecendantOfServer(parent) && (isUnderRealRoot(parent) || !isRealRootPresent(parent.getSession()));
        }
        else return (childType == 67);
    }

    private static boolean canAddChildOfHSSERV(short childType, CoreNode parent)
    {
        return childType == 67;
    }

    private static boolean isRootArea(CoreNode area)
    {
        // Returns true only when the node is type 9 and is the single real root of its session;
        // zero or several roots, or a failed tree walk, give false.
        if (area.getNodeType() != 9) return false;
        try
        {
            List<CoreNode> roots = HSUtil.findRealRoots(area.getSession());
            if (roots.size() != 1) return false;
            CoreNode root = roots.get(0);
            return root.getNodeType() == 9 && root.equals(area); // return true if areaNode is the root of the tree
        }
        catch (TreeWalkerException e)
        {
            return false;
        }
    }

    private static boolean isRealRootPresent(CoreDataSession session)
    {
        try
        {
            // A failed tree walk is reported as no root present, which lets the type 9 checks in
            // canAddChildOfHSTree and canAddChildOfHSNAV pass.
            return !HSUtil.findRealRoots(session).isEmpty();
        }
        catch (TreeWalkerException e)
        {
            return false;
        }
    }

    private static boolean isDecendantOfServer(CoreNode coreNode)
    {
        try
        {
            // The search starts at the node's parent. findAncestorOfType signals absence by
            // throwing CoreNotFoundException, so reaching the return means a type 68 ancestor
            // exists, and the found node itself is not needed.
            CoreNode parent = coreNode.getParent();
            if (parent == null) return false;
            parent.findAncestorOfType((short) 68);
            return true;
        }
        catch (CoreNotFoundException e)
        {
            return false; // no server ancestor
        }
    }

    private static boolean isUnderRealRoot(CoreNode parent)
    {
        try
        {
            // Tries type 9 first and falls back to type 5; the node counts as outside a real root
            // only when both lookups throw.
            parent.findAncestorOfType((short) 9);
            return true;
        }
        catch (CoreNotFoundException e)
        {
            try
            {
                parent.findAncestorOfType((short) 5);
                return true;
            }
            catch (CoreNotFoundException e2)
            {
                return false;
            }
        }
    }

     private static boolean isRootNode(CoreNode parent) {
        // Returns true when the node's parent exists, that parent's parent exists, and that
        // grandparent has no parent of its own, so the node sits exactly two levels below a
        // topmost node.
        CoreNode grandParent = parent.getParent();
        if (grandParent == null) return false;
        CoreNode greatGrandParent = grandParent.getParent();
        if (greatGrandParent == null) return false;
        CoreNode root = greatGrandParent.getParent();
        return root == null;
    }

    /*
     *  The boolean rules listed below are called from the "can______()" methods in the NodeChildrenRules class
     */
    
    static boolean canAddChildOfTree(short childType, CoreNode parent) {
        // Type 5 parents are ruled by their tree type. Tree type 1 takes children of type 207, 9,
        // 68 or 67, and tree type 2 takes only type 105. Case 1 ends with a break, so it does not
        // fall into case 2.
        switch(parent.getTreeType()) // need to based the rules on the parent treeType
        {
            case 1:
                if (childType == 207)
                    return true;
                if (childType == 9) return true;
                if (childType == 68) return true;
                if (childType == 67) return true;
                break;
            case 2:
                if (childType == 105)
                     return true;
        }
        return false;
    }

    static boolean canAddChildOfSite(short childType, CoreNode parent) {
        // Type 202 children are unlimited.
        if (childType == 202) return true;
        try
        {
            // A type 300 child is accepted only while the parent has no type 300 child yet,
            // whether getChildByType reports that by returning null or by throwing. The lookup
            // runs only for type 300, so the catch is reached only for that type.
            if ((childType == 300) && (parent.getChildByType((short) 300) == null))
                return true;
        }
        catch (CoreNotFoundException e)
        {
            return true;
        }
        return false;
    }

    static boolean canAddChildOfArea(short childType) {
        if ((childType == 9) ||
                (childType == 68) ||
                (childType == 67))
            return true;
        // Besides types 9, 68 and 67, an area accepts every type in category 2105344, with no
        // protocol check.
        return NodeType.isInCategory(childType, 2105344);
    }

    static boolean canAddChildOfEquipment(short childType, CoreNode parent) {
        if (!isSameProtocol(childType, parent.getNodeType())) return false;
        // a child of category 64 is only allowed under a phantom parent of protocol 256
        if (NodeType.isInCategory(childType, 64) && (NodeType.getProtocol(parent.getNodeType()) == 256))
        {
            // A missing PHANTOM attribute defaults to false, so the child is refused.
            return parent.getBooleanAttribute(CoreNode.PHANTOM, false);
        }
        // Every other child is refused, even one whose protocol matches.
        return false;
    }

    static boolean canAddChildOfDevice(short childType, CoreNode parent) {
        if (!isSameProtocol(childType, parent.getNodeType())) return false;
        return false;
    }

    static boolean canAddChildOfRouter(short childType, CoreNode parent) {
        if (!isSameProtocol(childType, parent.getNodeType())) return false;
        // A type 231 parent accepts only type 202 children, and only when the protocols match or
        // either protocol is 0.
        return (childType == 202);
    }

    static boolean canAddChildOfHalfRouter(short childType, CoreNode parent) {
        return false;
    }

    static boolean canAddChildOfDeviceRouter(short childType, CoreNode parent) {
        if (!isSameProtocol(childType, parent.getNodeType())) return false;
        // A category 524288 child is limited by an existing type 300 child, a category 134217728
        // child by an existing type 600 child, and any other category 32768 child is allowed once
        // the protocol check passes. Children outside category 32768, or a second child of a
        // limited kind, fall to false.
        if (NodeType.isInCategory(childType, 32768))
        {
            // only one network of each of these kinds may be added
            if (NodeType.isInCategory(childType, 524288))
            {
                try
                {
                    if (parent.getChildByType((short) 300) == null) return true;
                }
                catch (CoreNotFoundException e)
                {
                    return true;
                }
            }
            else if (NodeType.isInCategory(childType, 134217728))
            {
                try
                {
                    if (parent.getChildByType((short) 600) == null) return true;
                }
                catch (CoreNotFoundException e)
                {
                    return true;
                }
            }
            else return true;
        }
        return false;
    }

    static boolean canAddChildOfDeviceHalfRouter(short childType, CoreNode parent) {
        if (!isSameProtocol(childType, parent.getNodeType())) return false;
        return false;
    }

    static boolean canAddChildOfExpander(short childType, CoreNode parent) {
        return false;
    }

    static boolean canAddChildOfBACnetNetwork(short childType) {
        // A type 202 parent accepts only the five listed child types and, unlike most rules here,
        // checks no protocol.
        switch (childType)
        {
            case 204:
            case 231:
            case 233:
            case 235:
            case 237:
                return true;
            default:
                return false;
        }
    }

    static boolean canAddChildOfCMnetNetwork(short childType, CoreNode parent) {
        // The answer depends on the grandparent: a type 301 child is allowed only when the
        // grandparent is type 305, and a type 305 child only when it is type 105.
        CoreNode grandpappy = parent.getParent();
        if (childType == 301 && grandpappy.getNodeType() == 305) return true;
        return childType == 305 && grandpappy.getNodeType() == 105;
    }

    private static boolean canAddChildOfCRNetwork(short childType, CoreNode parent) {
        switch (childType)
        {
            case 601:
                // A type 601 child is allowed only when the parent's network number is 0; the cast
                // requires the type 600 parent to be a CoreNetwork.
                return ((CoreNetwork)parent).getNetworkNumber() == 0;
            case 602:
                return true;
            default:
                return false;
        }
    }


    public static boolean isSameProtocol(short node1Type, short node2Type)
    {
        // Protocol 0 acts as a wildcard: types with protocols 0 and 256 match, while 256 and a
        // different nonzero protocol do not.
        if (NodeType.getProtocol(node1Type) == 0) return true;
        if (NodeType.getProtocol(node2Type) == 0) return true;
        return (NodeType.getProtocol(node1Type) ==  NodeType.getProtocol(node2Type));
    }

}
