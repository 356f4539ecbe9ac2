package com.callazo.green.config.foundation;

import com.callazo.green.commissioningtree.utility.EquipmentUtility;
import com.callazo.green.common.CJException;
import com.callazo.green.commontree.TreeUtility;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.utility.NodeFamily;
import com.callazo.green.core.utility.ReferenceNameHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Static helpers for site-builder trees. Most of them resolve link nodes to their target node
 * through CoreNodeUtility before doing anything else.
 */
public class SiteBuilderUtility extends  EquipmentUtility
{
    private static final String PARAMETERS_ENTRY = "_parameters.xml";
    private static final String FALSE = "false";

    /**
     * @param sourceNodes Nodes that may be a link to a target or may have no links at all
     * @return targetNodes Nodes that define equipment. This allows us to find children for the targetNode and get links
     * to the targetNode from other trees. If the node is not a link node then this will be the targetNode.
     */
    public static List<CoreNode> getTargetCoreNodes(List<CoreNode> sourceNodes)
    {
        List<CoreNode> targetNodes = new ArrayList<CoreNode>();
        for(CoreNode coreNode : sourceNodes)
        {
            CoreNode targetNode = CoreNodeUtility.getTargetCoreNode(coreNode);
            targetNodes.add(targetNode);
        }
        return targetNodes;
    }

    /**
     * @param node target of request
     * @param attribute requested on node
     * @return the attribute’s value on the node, or an empty string if this node doesn’t have this attribute.
     */
    public static String getAttributeValue(CoreNode node, NodeAttribute attribute)
    {
        // Checking first means a missing attribute gives "" rather than whatever getAttribute
        // would do for it.
        if(!node.hasAttribute(attribute))
        {
            return "";
        }
        else
        {
            return node.getAttribute(attribute);
        }
    }

    /**
     * @param targetNode whose BACnet ID is desired
     * @return the BACnet ID of the node, or an empty string if the node is not a BACnet node or has no ID.
     */
    public static String getBACnetObjectID(CoreNode targetNode)
    {
        // Any protocol other than 256 gives "". Type category checks follow, and the cast on each
        // branch relies on that category matching the class.
        if(getProtocol(targetNode) != 256)
            {
                return "";
            }

        short nodeType = targetNode.getNodeType();
        if(NodeType.isInCategory(nodeType, 2105344) ||
           NodeType.isInCategory(nodeType, 3145728))
            {
               return ((CoreEquipmentNode) targetNode).getObjectId();
            }
        else
            {
                if(targetNode instanceof CoreObjectNode)
                    {
                        return ((CoreObjectNode) targetNode).getObjectId();
                    }
                else
                    {
                        if(NodeType.isInCategory(nodeType, 4096))
                            {
                                return ((CoreHWDevice) targetNode).getDeviceId();
                            }
                         else
                            {
                                return "";
                            }
                    }
            }
    }

    public static int getProtocol(CoreNode targetNode)
    {
        return NodeType.getProtocol(targetNode.getNodeType());
    }

    /**
     * Given a list of point CoreNodes, find all instances of the equipment definitions the points belong to,
     * together with their references in other trees.
     *
     * @param listOfPointNodes - A list of CoreNodes that represent Point instances.
     * @param coreDataSession session to search
     * @return List of equipment nodes and their references.
     */
    public static List<CoreNode> getEquipmentUsingPoints(List<CoreNode> listOfPointNodes, CoreDataSession coreDataSession)
        {
            List<CoreNode> parents = new ArrayList<CoreNode>();
            for(CoreNode pointNode : listOfPointNodes)
                {
                    CoreNode parent = pointNode.getParent();
                    // This cast assumes every point's parent is a CoreEquipmentNode, so any other
                    // parent throws ClassCastException.
                    CoreEquipmentNode equipmentNode = (CoreEquipmentNode)parent;
                    String definition = equipmentNode.getDefinitionName();
                    // Points that share one definition add its instances only once, because of the
                    // contains checks further down.
                    addEquipmentInstancesAndReferencesToList(definition, parents, coreDataSession);
                }
            return parents;
        }


    /**
     * Given an Equipment definition name, discover all the CoreNodes that refer to it.
     *
     * @param equipmentDefinition - Equipment Definition record
     * @param coreDataSession - Core Data Session
     * @return List of Nodes that are equipment.
     */
    public static List<CoreNode> getAllEquipmentInstancesAndReferences(String equipmentDefinition, CoreDataSession coreDataSession)
    {
        List<CoreNode> coreNodes= new ArrayList<CoreNode>();
        addEquipmentInstancesAndReferencesToList(equipmentDefinition, coreNodes, coreDataSession);
        return coreNodes;
    }


    private static void addEquipmentInstancesAndReferencesToList(String equipmentDefinition,
                                                                 List<CoreNode> destinationEquipmentList,
                                                                 CoreDataSession coreDataSession)
        {
            try
            {
                CoreNode equipmentDefinitionBase = EquipmentDefinitionBuilder.getEquipmentDefinitionBase(coreDataSession);
                // When the definition or its base is not found, the stack trace is printed and the
                // list is left as it was, with no error returned.
                CoreNode equipmentDefinitionNode = equipmentDefinitionBase.getChild(equipmentDefinition);
                List<CoreEquipmentNode> equipmentInstances  = CoreEquipmentNode.getEquipmentInstances(equipmentDefinitionNode);
                for(CoreEquipmentNode coreEquipmentNode : equipmentInstances)
                    {
                        // contains gives duplicate-free results, but each check scans the whole
                        // list, so cost grows quadratically with the result size.
                        if(!destinationEquipmentList.contains(coreEquipmentNode))
                            {
                                destinationEquipmentList.add(coreEquipmentNode);
                                addEquipmentFromAllTreesToList(coreEquipmentNode, destinationEquipmentList, coreDataSession);
                            }
                    }
            }
        catch(CoreNotFoundException e)
            {
                e.printStackTrace();
            }
        }


    private static void addEquipmentFromAllTreesToList(CoreEquipmentNode coreEquipmentNode,
                                                       List<CoreNode> destinationEquipmentList,
                                                       CoreDataSession coreDataSession)
    {
        List<CoreNode> nodeInOtherTrees = findInAllTrees(coreEquipmentNode, coreDataSession, false);
        for(CoreNode coreNode : nodeInOtherTrees)
            {
                if(!destinationEquipmentList.contains(coreNode))
                    {
                        destinationEquipmentList.add(coreNode);
                    }

            }
    }

    /**
     * @param node whose links in all trees are desired
     * @param coreDataSession session from which the node was obtained
     * @param includeThisNode whether or not this leaf should be included in the result
     * @return A list of the containing leaves in all trees, possibly including this node if includeThisNode is true
     */
    public static List<CoreNode> findInAllTrees(CoreNode node, CoreDataSession coreDataSession, boolean includeThisNode)
    {
        CoreNode workingNode = CoreNodeUtility.getTargetCoreNode(node);
        List<CoreNode> resultingNodes = new ArrayList<CoreNode>();
        String testPath = workingNode.getPath();
        // Finds every link whose target is the resolved node's path. Links that cannot be
        // evaluated are skipped.
        Collection myLinks =  coreDataSession.linkTable.findLinksTo(testPath, (short) 0);
        for (Object myLink : myLinks)
        {
            LinkTable.LinkData linkData = (LinkTable.LinkData) myLink;
            try
            {
                CoreNode linkedFromNode = workingNode.evalToNode(linkData.getFrom());
                // Only linked-from nodes in a tree that the working node reports through isInTree
                // are kept.
                if(workingNode.isInTree(linkedFromNode.getTreeType()))
                {
                    resultingNodes.add(linkedFromNode);
                }
            }
            catch (CoreExpressionException ignore)
            {
                // Links that cannot be evaluated are skipped.
            }
        }
        if(includeThisNode)
        {
            // The original node is added, not the resolved target, so a link node passed in stays
            // as given.
            resultingNodes.add(node);
        }
        return resultingNodes;
    }

    /**
     * Break a reference name into an ordered list of parts.
     * @param path The pathname to be split into its parts
     * @param includeEmptyTrailingPath whether an empty part after a trailing slash is kept
     * @return list of pathname parts.
     * Example:
     *        breakPathintoparts("foo/bar", false) == [foo,bar]
     *        breakPathintoparts("foo/bar/", false) == [foo,bar]
     *        breakPathintoparts("foo/bar/", true) == [foo,bar,]
     *        breakPathintoparts("foo/bar/noodle/", true) == [foo,bar,noodle,]
     *        breakPathintoparts("foo/bar/noodle/soup", true) == [foo,bar,noodle,soup]
     */
    public static List<String> breakPathIntoParts(String path, boolean includeEmptyTrailingPath)
    {
        List<String> parts = new ArrayList<String> ();
        // An empty path gives an empty list.
        if(!path.isEmpty())
        {
            int indexOfNextSlash = path.indexOf('/');
            int indexOfLastSlash = 0;
            boolean foundAtLeastOnePortion = false;
            // Each slash ends one part. For example, "a//b" gives [a, , b] because the empty
            // middle part is kept.
            while(indexOfNextSlash < path.length() && indexOfNextSlash != -1)
            {
                String singleReferenceName = path.substring(indexOfLastSlash, indexOfNextSlash);
                parts.add(singleReferenceName);
                foundAtLeastOnePortion = true;
                indexOfLastSlash = indexOfNextSlash+1;
                indexOfNextSlash = path.indexOf('/', indexOfLastSlash);
            }
            // The text after the last slash. With no slash at all, this is the whole path.
            String singleReferenceName = path.substring(indexOfLastSlash);
            if(!foundAtLeastOnePortion)
            {
                // This check always passes, because empty paths were already excluded above.
                if(!path.isEmpty())
                {
                    parts.add(singleReferenceName);
                }
            }
            else
            {
                // Only an empty trailing part is ever dropped. A leading slash still gives an
                // empty first part, so "/a" gives [, a].
                if(singleReferenceName.isEmpty())
                {
                    if(includeEmptyTrailingPath)
                    {
                        parts.add(singleReferenceName);
                    }
                }
                else
                {
                    parts.add(singleReferenceName);
                }
            }
        }
        return parts;
    }

    /**
     *
     * @param coreNode1  compare a protocol i.e. BACNET, Gen 5 etc.
     * @param coreNode2  compare a protocol i.e. BACNET, Gen 5 etc.
     * @return true if the protocols match i.e. either both are GEN 5 or both are BACNET objects, false otherwise.
     */
    public static boolean hasMatchingProtocol(CoreNode coreNode1, CoreNode coreNode2)
    {
        int protocol1 = NodeType.getProtocol((coreNode1.getNodeType()));
        int protocol2 = NodeType.getProtocol((coreNode2.getNodeType()));
        return protocol1 == protocol2;
    }

    public static List<CoreNode> getAncestryInTree(CoreNode node, int treeType)
    {
        try
        {
            CoreNode startingNode;
            if(node.getTreeType() == treeType)
            {
                startingNode = node;
            }
            else
            {
                // Throws CoreNotFoundException, which is turned into null, when the target has no
                // node in the requested tree.
                startingNode =CoreNodeUtility.getTargetCoreNode(node).findInTree(treeType);
            }
            List<CoreNode> coreAncestors = startingNode.getAncestryToNode(TreeType.getTree(startingNode));
            return coreAncestors;
        }
        catch (CoreNotFoundException e)
        {
             // the desired location is not found in the tree.
             return null;
        }
    }

    /**
     * Matches with TreeUtility.equals rather than List.indexOf and returns -1 when there is no
     * match.
     */
    public static int indexOf(List<CoreNode> coreNodes, CoreNode soughtCoreNode)
        {
            int index = 0;
            for(CoreNode coreNode : coreNodes)
                {
                    if(TreeUtility.equals(coreNode, soughtCoreNode))
                        {
                            return index;
                        }
                    index++;
                }
            return -1;
        }

    /**
     * @param coreNode This given node might be referencing a coreNode in a subsystem tree or a source tree.
     * @return The friendliest GQL path to speak to a user.
     */
    public static String getUserFriendlyGQLPathOfNode(CoreNode coreNode)
        {
            CoreNode targetNode = CoreNodeUtility.getTargetCoreNode(coreNode);
            String path = targetNode.getPath();
            // A link node gets a ~changetree suffix naming its own tree, so the path points to the
            // target but is read in the link's tree.
            if(coreNode != targetNode)
                {
                    // getTreeRootNode returns null for an unknown tree type, and the next line
                    // would then throw.
                    CoreNode rootNode = getTreeRootNode(coreNode.getSession(), coreNode.getTreeType());
                    String treeName = rootNode.getReferenceName();
                    path = path + "/~changetree(" + treeName +")";
                }
            return path;
        }

    public static CoreNode getTreeRootNode(CoreDataSession session, int treeType)
        {
            CoreNode treesNode = session.getExpectedNode("/trees");
            try
                {
                    // Tree roots under /trees are found by matching their TREE_TYPE attribute to
                    // the decimal tree type.
                    return treesNode. getChildByAttribute(CoreNode.TREE_TYPE, Integer.toString(treeType));
                }
            catch(CoreNotFoundException e)
                {
                    return null;
                }
        }
    
    public static  NodeFamily getNodeFamily(CoreNode coreNode){
        CoreNode targetNode = CoreNodeUtility.getTargetCoreNode(coreNode);
        return NodeFamily.getNodeFamily(targetNode);
    }

    public static String generateUniqueReferenceName(String referenceNameBase, CoreNode nodeToReceiveReferenceName)
    {
        return ReferenceNameHelper.generateUniqueReferenceName(referenceNameBase,nodeToReceiveReferenceName);
    }

    public static List<CoreNode> getSiteBuilderChildren(CoreNode parentNode) {
        int category = getNodeTreeCategory(parentNode);
        return CoreNode.sort(parentNode.getChildrenByCategory(category));
    } 
    
    public static boolean hasSiteBuilderChildren(CoreNode parentNode) {
        int category = getNodeTreeCategory(parentNode);
        return parentNode.hasChildrenOfCategory(category);
    } 
    
    /**
     * Convenience method to return the child category to look up for a node,
     * based on the type of tree the node is in.
     * 
     * @param coreNode
     * @return Category for the node's tree type, or 0.
     */
    private static int getNodeTreeCategory(CoreNode coreNode) {
        int treeType = coreNode.getTreeType();
        int catagory;

        // Tree types 1 and 2 and the source trees map to categories 2, 4 and 8. Anything else
        // gives 0.
        if (treeType == TreeType.GEO)
            catagory = 2;
        else if (treeType == TreeType.NET)
            catagory = 4;
        else if (TreeType.isSourceTree(treeType))
            catagory = 8;
        else
            catagory = 0;
        
        return catagory;
    }

    public static String fixUpErrorMessage(CJException exception)
        {
            String errorMsg = exception.getMessage();

            // Error number 1007 replaces the exception's message with fixed text. Every other
            // error keeps its own message.
            if(exception.getErrorNumber() == 1007)
                {
                    errorMsg = "Illegal Equipment Classification.";
                }
            return errorMsg;
        }
}
