package com.callazo.green.sourcetree;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.commontree.NotationHelper;
import com.callazo.green.commontree.TreeProperties;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.restfoundation.responses.DomainResponse;
import com.callazo.green.restfoundation.responses.PayloadErrorEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Helper for the Source Tree related services and resources; used to perform non UI related tasks such as
 * generating sublists of source tree names or transforming location objects into SourceTreeNode objects.
 */
public class SourceTreeCoreHelper
{
    public static final String REFERENCE_NAME = "referenceName";
    final static String VIEW_ATTRIBUTES_REFNAME = "view_attributes";
    final static String TAB_NAME_REFNAME = "tab_name";
    public static final String IDS_PROTOCOL_BACNET = "BACnet";
    public static final String IDS_PROTOCOL_CMNET = "CMnet";
    public static final String IDS_PROTOCOL_CCN = "CCN";

    /**
     * Non-null only when set through the unit-test setter; each session-opening method then uses
     * it instead of opening a new session.
     */
    private CoreDataSession testSession;
    /**
     * Non-null only in unit tests; otherwise a new TreePropertyRetreiver is created at each use.
     */
    private TreePropertyRetreiver testReteiver;

    /**
     * Only for unit testing
     */
    void setTestSession(CoreDataSession session) { testSession =  session; }
    /**
     * Only for unit testing
     */
    void setTestReteiver(TreePropertyRetreiver reteiver) { testReteiver = reteiver; }

    /**
     * ALL selects user-definable trees and other trees that have a view_attributes child; USER
     * narrows to user-definable trees with that child; SOURCE keeps only source trees.
     */
    public enum TreeCategory { ALL, SOURCE, USER, }

    /**
     * Checks if a Location is a device whose node type marks it as a router.
     *
     * @param location The Location to be tested
     * @return True if the Location is a router device
     */
    public boolean isRouter(final Location location)
    {
        // Stays false for any non-Device location and for any failure while reading the node.
        boolean retVal = false;
        if (location.getType() == LocationType.Device)
        {
            // try-with-resources closes the session on exit, including the test session when one
            // is set.
            try (CoreDataSession cds = testSession != null ? testSession : CoreDataSession.open())
            {
                CoreNode locationNode = ((CoreNodeLocationInternal)location).getNode(cds);
                int nodeType = locationNode.getNodeType();
                // router node types
                switch (nodeType)
                {
                    case 233:
                    case 305:
                        retVal = true;
                        break;
                    default:
                        retVal = false;
                        break;
                }
            }
            catch (Exception e)
            {
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * Checks if a Location is part of a CCN network.  Initially exclusively used for IDS as it attempts to prevent
     * UI navigations to specific pages that are not implemented for CCN devices.
     *
     * @param location The Location to be tested
     * @return True if the Location is in a CCN network
     */
    public boolean isLocationCCN(final Location location)
    {
        boolean retVal = false;
        // Only Equipment locations can report CCN; every other type returns false without opening
        // a session.
        if (location.getType() == LocationType.Equipment)
        {
            try (CoreDataSession cds = testSession != null ? testSession : CoreDataSession.open())
            {
                CoreNode locationNode = ((CoreNodeLocationInternal)location).getNode(cds);
                // Nodes that are not CoreEquipmentNode instances leave the result false.
                if (locationNode instanceof CoreEquipmentNode) {
                    retVal = ((CoreEquipmentNode)locationNode).isCcn();
                }
            }
            catch (Exception ignored)
            {
                retVal = false;
            }
        }
        return retVal;
    }


    /**
     * Retrieves information about Source Trees
     * @param retrievalType Type of Source Tree information to return
     * @return List of Tree node information for all Trees topolevels.
     */
    public List<SourceTreeInformation> getTrees(TreeCategory retrievalType)
    {
        List<SourceTreeInformation> list = new ArrayList<>();

        try (CoreDataSession cds = testSession != null ? testSession : CoreDataSession.open())
        {
            // get the trees node from the system
            CoreNode treesNode = cds.getRoot().evalToNode("/trees");
            // get a list of all children that are of the TREE type
            List<CoreNode> treeNodes = treesNode.getChildrenByType((short) 5);

            for (CoreNode node : treeNodes)
            {
                int treeType = node.getTreeType();

                boolean add;
                // Computed once so the stored user-defined flag matches the value the filters
                // used.
                final boolean isUserDefined = TreeType.isUserDefineable(treeType);
                switch (retrievalType)
                {
                    case USER:
                        // User-definable trees are kept only if they have a view_attributes child;
                        // all other trees are dropped.
                        add = checkForUserDefinedTree(TreeType.isUserDefineable(treeType), node.hasChild(VIEW_ATTRIBUTES_REFNAME), false);
                        break;
                    case SOURCE:
                        add = checkForSourceTree(node, treeType);
                        break;
                    case ALL:
                    default:
                        // User-definable trees need a view_attributes child; all other trees are
                        // always kept.
                        add = checkForUserDefinedTree(TreeType.isUserDefineable(treeType),node.hasChild(VIEW_ATTRIBUTES_REFNAME), true);
                        break;
                }

                if (add) {
                    addTreeToList(list, node, isUserDefined);
                }
            }
        }
        catch (Exception e)
        {
            // Purposely swallow the exception. This will result with an empty list.
            list = new ArrayList<>();
        }

        return list;
    }

    /**
     * Keeps non-definable source trees unconditionally; user-definable source trees only when they
     * have a view_attributes child.
     */
    private boolean checkForSourceTree(CoreNode node, int treeType) {
        boolean add;
        if (TreeType.isSourceTree(treeType))
        {
            // The first argument is negated, so condition1 (true) applies to non-definable trees
            // and condition2 to definable ones.
            add = checkForUserDefinedTree(!TreeType.isUserDefineable(treeType), true, node.hasChild(VIEW_ATTRIBUTES_REFNAME));
        }
        else
        {
            add = false;
        }
        return add;
    }

    /**
     * Returns condition1 when userDefineable is true, otherwise condition2.
     */
    private boolean checkForUserDefinedTree(boolean userDefineable, boolean condition1, boolean condition2) {
        boolean add;
        if (userDefineable)
        {
            add = condition1;
        }
        else
        {
            add = condition2;
        }
        return add;
    }
    private void addTreeToList(List<SourceTreeInformation> list, CoreNode treeNode, boolean isUserDefined) {
        TreePropertyRetreiver retreiver = testReteiver != null ? testReteiver : new TreePropertyRetreiver();
        TreeProperties treeProperties = retreiver.getSourceTreeProperties(treeNode);

        SourceTreeInformation newInfo = new SourceTreeInformation();
        newInfo.setReferenceName(treeNode.getReferenceName());
        newInfo.setDisplayName(treeProperties.getDisplayName());
        newInfo.setUserDefined(isUserDefined);

        String notes = new NotationHelper().findNotation(treeNode);
        // Null notes are stored as an empty string so every list entry has non-null notes.
        newInfo.setNotes(notes == null ? "" : notes);
        list.add(newInfo);
    }

    /**
     * "$next" and "$last" are reserved names; any other value is resolved as a child path under
     * /trees. Any failure gives a 404 error response instead of an exception.
     */
    public DomainResponse<SourceTreeInformation> getSourceTreeInformation(String treeReferenceName)
    {
        SourceTreeInformation newInfo = new SourceTreeInformation();
        try (CoreDataSession cds = testSession != null ? testSession : CoreDataSession.open())
        {
            TreePropertyRetreiver retreiver = testReteiver != null ? testReteiver : new TreePropertyRetreiver();
            switch (treeReferenceName)
            {
                // Describes the next free user-definable source tree, shown under a fixed "New
                // Source" display name.
                case "$next":
                    findNextTreeInfo(newInfo, cds, retreiver);
                    break;
                case "$last":
                    getLastTreeInfo(newInfo, cds, retreiver);
                    break;
                default:
                    getNamedTreeInfo(treeReferenceName, newInfo, cds, retreiver);
                    break;
            }
        } catch (Exception e)
        {
            // Null marks failure and selects the error response below.
            newInfo = null;
        }

        if (newInfo == null)
        {
            return new DomainResponse<>(new PayloadErrorEntity()
                    .addType("about:blank")
                    .addTitle("No information for tree [" + treeReferenceName + "]")
                    .addDetail("No information for tree [" + treeReferenceName + "]")
                    .addLangKey("@lang_TreeNotFound")
                    .addStatus(404)
                    .addInvalidParameterDetail("treeReferenceName", "Invalid tree reference name.", "Tree must exist", "@lang_TreeNotFound"));
        } else
        {
            return new DomainResponse<>(newInfo);
        }
    }

    private void getNamedTreeInfo(String treeReferenceName, SourceTreeInformation newInfo, CoreDataSession cds, TreePropertyRetreiver retreiver) throws CoreExpressionException {
        CoreNode theTreeRoot = cds.getRoot().evalToNode("/trees/" + treeReferenceName);
        TreeProperties theTreeProperties = retreiver.getSourceTreeProperties(theTreeRoot);
        newInfo.setReferenceName(theTreeRoot.getReferenceName());
        newInfo.setDisplayName(theTreeProperties.getDisplayName());
        newInfo.setUserDefined(TreeType.isUserDefineable(theTreeProperties.getTreeType()));
        // Unlike getTrees, notes here are passed through without replacing null with an empty
        // string.
        newInfo.setNotes(new NotationHelper().findNotation(theTreeRoot));
    }

    private void getLastTreeInfo(SourceTreeInformation newInfo, CoreDataSession cds, TreePropertyRetreiver retreiver) {
        List<TreeProperties> treePropertiesList = retreiver.getAllEnabledSourceTrees(cds);
        // An empty list makes this throw; the caller turns that into the 404 response.
        TreeProperties lastTreeProperties = treePropertiesList.get(treePropertiesList.size() - 1);
        CoreNode lastTreeRoot = lastTreeProperties.getTreeRootNode(cds, lastTreeProperties.getTreeType());
        newInfo.setReferenceName(lastTreeRoot.getReferenceName());
        newInfo.setDisplayName(lastTreeProperties.getDisplayName());
        newInfo.setUserDefined(TreeType.isUserDefineable(lastTreeProperties.getTreeType()));
        newInfo.setNotes(new NotationHelper().findNotation(lastTreeRoot));
    }

    private void findNextTreeInfo(SourceTreeInformation newInfo, CoreDataSession cds, TreePropertyRetreiver retreiver) {
        CoreNode nextTreeRoot = retreiver.getNextAvailableUserDefinableSourceTree(cds);
        newInfo.setReferenceName(nextTreeRoot.getReferenceName());
        newInfo.setDisplayName("New Source");
        newInfo.setUserDefined(true);
        newInfo.setNotes(new NotationHelper().findNotation(nextTreeRoot));
    }

    /**
     * Find all child nodes of a given node that matches the context of the tree being requested
     * @param treeReferenceName The source tree reference name to be processed
     * @param locale The current locale, needs to be passed in
     * @param locationId The base Node Id as a CoreExpression.  For top level nodes, this will be an empty String
     * @param includeParent If true, need to include the parent node to the list.  If false, simply return the child
     *                      nodes that pass the filter test
     * @return The list of child nodes that are valid for the source tree context.
     */
    public Collection<SourceTreeNode> findChildTreeNodes(String treeReferenceName, Locale locale, String locationId, boolean includeParent)
    {

        // Holds the results; on any failure it is cleared, so the method returns an empty list
        // rather than throwing.
        List<SourceTreeNode> childNodes = new ArrayList<>();
        SourceTreeNode parentSourceTreeNode;
        try (CoreDataSession cds = testSession != null ? testSession : CoreDataSession.open())
        {
            CoreNode treeRoot = cds.getRoot().evalToNode("/trees/" + treeReferenceName);
            // An empty locationId means a request for the tree root itself; only that single node
            // is returned, with no children.
            if ("".equals(locationId)) {
                return Collections.singletonList(new SourceTreeNodeImpl(treeRoot, null, locale));
            }
            // Strips the lookup prefix added by SourceTreeNodeImpl.getLookupString; 10 is the
            // length of "ABSPATH:1:".
            if (locationId.startsWith("ABSPATH:1:")) {
                locationId = locationId.substring(10);
            }
            // The location is resolved relative to the tree root, so the same id names a node
            // within this tree.
            CoreNode locationNode = treeRoot.evalToNode(locationId);
            parentSourceTreeNode = new SourceTreeNodeImpl(locationNode, locationId, locale);
            if (includeParent)
            {
                TreePropertyRetreiver retreiver = testReteiver == null ? new TreePropertyRetreiver() : testReteiver;
                // The parent entry shows the node that locationNode refers to, while keeping
                // locationId as its reference path.
                CoreNode realParentNode = retreiver.getTargetCoreNode(locationNode);
                childNodes.add(new SourceTreeNodeImpl(realParentNode, locationId, locale));
            }
            childNodes.addAll(parentSourceTreeNode.getChildren(true, cds, locale));
        } catch (Exception e)
        {
            childNodes.clear();
        }

        return childNodes;
    }

    /**
     * Returns null when no child of /trees carries this tree type.
     */
    public static CoreNode getTreeRootNode(CoreDataSession session, int treeType)
    {
        CoreNode treesNode = session.getExpectedNode("/trees");

        try
        {
            return treesNode.getChildByAttribute(CoreNode.TREE_TYPE, Integer.toString(treeType));
        }
        catch (CoreNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Tests if a given CoreNode Expression is part of a certain tree
     * @param path The CoreNode expression of the node to be tested
     * @param treeReferenceName The source tree reference name to be processed
     * @return true if the node resides in the tree otherwise false
     */
    public boolean isAttached(String path, String treeReferenceName)
    {
        boolean isAttached;
        try(CoreDataSession cds = testSession != null ? testSession : CoreDataSession.open())
        {
            CoreNode nodeFromPath = cds.getRoot().evalToNode(path);
            CoreNode treeRootNode = cds.getRoot().evalToNode("/trees/" + treeReferenceName);
            // Tests tree membership by the tree type of the named tree, not by walking ancestors.
            isAttached = nodeFromPath.isInTree(treeRootNode.getTreeType());
        }
        catch (Exception e)
        {
            isAttached = false;
        }

        return isAttached;
    }

    /**
     * A utility that allows one to get a list of CoreNode given a list of other Core node.
     * This is required because of the default scope acls regarding extension services - namely
     *     "In a normal REST service, the “as_user” scope returns data the current user is permitted to see based on the roles they are assigned in the server.
     *      For extension services, the “as_user” scope behaves differently: it only returns data based on what is contained in the tree."
     *
     * That is, it _does not_ return nodes that are found by element or pick but _only_ if they exist in the tree (for source tree this would be /trees)
     * hanging off of them.
     *
     * @param session The session used to find the nodes.
     * @param coreNodes The input list of CoreNodes
     * @return The output that links to the same location in the session of the input nodes.
     */
    public static <T extends CoreNode> List<T> getCorrespondingCoreNodes(CoreDataSession session, List<T> coreNodes)
    {
        List<T> convertedNodes = new ArrayList<>();
        for (CoreNode coreNode : coreNodes)
        {
            try
            {
                //noinspection unchecked
                T otherNode = (T) session.getCorrespondingCoreNode(coreNode);
                convertedNodes.add(otherNode);
            } catch (CoreNotFoundException e)
            {
                // Nodes without a counterpart are skipped, so the output may be shorter than the
                // input, but order is kept.
                e.printStackTrace();
            }
        }
        return convertedNodes;
    }

    static List<CoreNode> getCorrespondingCoreNodesByPath(CoreDataSession session, List<String> coreNodePaths)
    {
        List<CoreNode> convertedNodes = new ArrayList<>();
        for (String coreNodePath : coreNodePaths)
        {
            // Unlike getCorrespondingCoreNodes, nothing is caught here, so one unresolvable path
            // ends the whole call.
            CoreNode pathNode = session.getExpectedNode(coreNodePath);
            convertedNodes.add(pathNode);
        }
        return convertedNodes;
    }

    /**
     * A class used to help move out dependencies of SourceTreeProperties from the helper.  This will facilitate for better
     * unit testing of the SourceTreeCoreHelper.
     */
    static class TreePropertyRetreiver
    {
        TreeProperties getSourceTreeProperties(CoreNode node)
        {
            return TreeProperties.getSourceTreeProperties(node);
        }

        List<TreeProperties> getAllEnabledSourceTrees(CoreDataSession session)
        {
            return new SourceTreeService().getAllEnabledSourceTrees(session);
        }
        CoreNode getNextAvailableUserDefinableSourceTree(CoreDataSession session)
        {
            return TreeType.getNextAvailableUserDefinableSourceTree(session);
        }
        CoreNode getTargetCoreNode(CoreNode refNode){
            return CoreNodeUtility.getTargetCoreNode(refNode);
        }
    }

    /**
     * Only these three protocol values have labels; any other value, including combined flags,
     * gives an empty string.
     */
    public static String getProtocolText(int protocol) {

        // protocol flags as returned by NodeType.getProtocol
        switch (protocol)
        {
            case NodeType.PROTOCOL_BACNET:
                return IDS_PROTOCOL_BACNET;

            case NodeType.PROTOCOL_CMNET:
                return IDS_PROTOCOL_CMNET;

            case NodeType.PROTOCOL_CCN:
                return IDS_PROTOCOL_CCN;

            default:
                return "";
        }
    }

    public static String getProtocolText(CoreNode coreNode) {
        int protocol = NodeType.getProtocol(coreNode.getNodeType());
        return getProtocolText(protocol);
    }
}
