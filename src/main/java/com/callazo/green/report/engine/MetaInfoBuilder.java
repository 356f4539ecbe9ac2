/*
 * Builds a JDOM meta-info document that mirrors the location hierarchy of the given trees, giving
 * each location a short id and collecting error entries for report output. The constructor records
 * the bit mask of trees of interest and ensures each tree root, so later ensureLocation calls can
 * place any node found in those trees. Locations are keyed by database id in domTreeMap; each
 * node's element is created once, under its parent's element, and all copies of a location across
 * the trees share one loc id. Location ids and error ids come from the same counter, so within one
 * builder they never collide.
 */
package com.callazo.green.report.engine;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReferenceNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MetaInfoBuilder
{

    /**
     * The root element is meta-info; tree elements and, later, an error-list child hang from it.
     */
    private org.jdom.Document metaInfo = new org.jdom.Document();
    /**
     * Maps a node's database id object to its element, so each location gets exactly one element.
     */
    private Map domTreeMap = new HashMap();
    /**
     * A single counter serves both location ids and error ids; getNextId pre-increments it, so the
     * first id is "id1".
     */
    private int nextIdNum;
    /**
     * The union of the tree bits of the constructor's trees; nodes outside this mask are neither
     * written nor located.
     */
    private int treesOfInterst;

    public MetaInfoBuilder(List trees)
    {
        org.jdom.Element rootElement = new org.jdom.Element("meta-info");
        metaInfo.setRootElement(rootElement);

        for (Iterator it = trees.iterator(); it.hasNext();)
            {
                CoreNode tree = (CoreNode)it.next();
                // The tree's own bits are added to the mask before its location is ensured, so
                // findInTrees can find the root in its tree.
                treesOfInterst |= tree.getTrees();

                String treeDepth = findTreeDepth(tree);
                ensureLocationHelper(tree, treeDepth);
            }

        // error-list is added after the tree elements exist; writeError and writeGeneralError look
        // it up by name.
        org.jdom.Element errorList = new org.jdom.Element("error-list");
        metaInfo.getRootElement().addContent(errorList);
    }

    /**
     * True when the node is in at least one tree of interest; for example, a node with tree bits
     * 0b0110 and a mask of 0b0010 is written.
     */
    public boolean shouldWrite(CoreNode node)
    {
        return node != null && (node.getTrees() & treesOfInterst) != 0;
    }

    /**
     * Returns the node's loc id, creating elements and an id as needed; max-depth is only set when
     * this is reached from the constructor.
     */
    public String ensureLocation(CoreNode node)
    {
        return ensureLocationHelper(node, null);
    }

    private String ensureLocationHelper(CoreNode node, String treeDepth)
    {
        if (node == null)
            return null;

        // look for this node in the mapping
        org.jdom.Element elem = (org.jdom.Element)domTreeMap.get(getLocationKey(node));
        // Fast path: a node that is already mapped with a loc returns it without searching the
        // trees.
        if (elem != null)
            {
                org.jdom.Attribute location = elem.getAttribute("loc");
                if (location != null)
                    {
                        return location.getValue();
                    }
            }

        // The first pass reuses an id already given to any copy of the node; the second gives that
        // id, or one new id, to every copy still without a loc. For example, a node in two trees
        // with no loc yet gets "id3" on its first copy and the same "id3" on its second. A node in
        // no tree of interest yields an empty list and null.
        List locInTrees = findInTrees(node);
        String locationId = null;
        for (Iterator scan = locInTrees.iterator(); scan.hasNext() && locationId == null;)
            {
                org.jdom.Attribute existing = getDOMElementForNode((CoreNode)scan.next()).getAttribute("loc");
                if (existing != null)
                    locationId = existing.getValue();
            }
        Iterator it = locInTrees.iterator();
        while (it.hasNext())
            {
                CoreNode coreNode = (CoreNode)it.next();
                elem = getDOMElementForNode(coreNode);
                org.jdom.Attribute location = elem.getAttribute("loc");
                if (location != null)
                    {
                        continue;
                    }
                else if (locationId == null)
                    {
                        locationId = getNextId();
                    }
                elem.setAttribute("loc", locationId);
                // max-depth goes only on tree-root elements, and only when called from the
                // constructor with a computed depth.
                if (TreeType.isTreeRoot(node) && treeDepth != null)
                    {
                        elem.setAttribute("max-depth", treeDepth);
                    }
            }

        return locationId;
    }

    /**
     * Returns the depth as a string: "1" for GRP and CFG trees, otherwise the deepest walked level
     * plus one. If the walk throws, the fault is logged and the depth reached so far is used.
     */
    private String findTreeDepth(CoreNode treeNode)
    {
        int treeType = treeNode.getTreeType();

        if (treeType == TreeType.GRP || treeType == TreeType.CFG)
            {
                return "1";
            }

        TreeDepthFinder finder = new TreeDepthFinder();
        try
            {
                finder.start(treeNode, treeType);
            }
        catch (TreeWalkerException e)
            {
                CJProduct.logFault("Cannot find tree depth for tree " + treeNode.getReferenceName(), e);
            }

        return String.valueOf(finder.maxDepth + 1);
    }

    /**
     * Walks a tree counting levels: curDepth rises before children are walked and falls after, and
     * maxDepth keeps the largest curDepth seen on entering a node. A node reached two levels below
     * the root makes maxDepth 2, which gives a tree depth of "3".
     */
    private static class TreeDepthFinder extends TreeWalker
    {
        private int treeType;
        private int curDepth;
        private int maxDepth;

        public TreeDepthFinder()
        {
            super(true);
        }

        public void start(CoreNode node, int type)
            throws TreeWalkerException
        {
            treeType = type;
            maxDepth = 0;
            curDepth = 0;

            super.start(node);
        }

        protected void process(CoreNode node)
            throws Exception
        {
            if (curDepth > maxDepth)
                maxDepth = curDepth;

            // Which children count as a level depends on the tree type. GEO and NET trees follow
            // children of a given category unless the node is in the excluded categories, source
            // trees follow reference-node children, and any other type stops at the root.
            if (treeType == TreeType.GEO)
                {
                    if (!node.isInCategory(2105344))
                        {
                            if (node.isInCategory(2))
                                {
                                    curDepth++;
                                    walkChildrenList(node.getChildrenByCategory(2));
                                    curDepth--;
                                }
                        }
                }
            else if (treeType == TreeType.NET)
                {
                    if (!node.isInCategory(2105344)
                        && !node.isInCategory(1048576))
                        {
                            if (node.isInCategory(4))
                                {
                                    curDepth++;
                                    walkChildrenList(node.getChildrenByCategory(4));
                                    curDepth--;
                                }
                        }
                }
            else if (TreeType.isSourceTree(treeType))
                {
                    curDepth++;
                    walkChildrenList(node.getChildrenByType(CoreReferenceNode.NODE_TYPE));
                    curDepth--;
                }
        }
    }

    private List findInTrees(CoreNode loc)
    {
        // Keeps only the tree bits shared with treesOfInterst, then looks the node up in each such
        // tree, lowest bit first.
        int locTrees = loc.getTrees() & treesOfInterst;
        if (locTrees == 0)
            return Collections.EMPTY_LIST;

        List returnList = new ArrayList(1);
        for (int i = 0; locTrees != 0 && i < 32; i++)
            {
                int aTree = 1 << i;
                if ((locTrees & aTree) != 0)
                    {
                        try
                            {
                                CoreNode treeNode = loc.findInTree(aTree);
                                returnList.add(treeNode);
                            }
                        catch (CoreNotFoundException e)
                            {
                                CJProduct.logFault("Cannot find " + loc + " in tree " + aTree, e);
                            }

                        // Clearing each handled bit lets the loop end once no bits remain; a tree
                        // in which the node is missing is logged and skipped.
                        locTrees -= aTree;
                    }
            }

        return returnList;
    }

    private Object getLocationKey(CoreNode location)
    {
        return location.getDbidObject();
    }

    /**
     * Returns the node's element, creating it on first use along with, recursively, the elements
     * of its ancestors; the root node itself has no element and is rejected.
     */
    private org.jdom.Element getDOMElementForNode(CoreNode locationNode)
    {
        if (locationNode.isRootNode())
            throw new IllegalArgumentException("Invalid location node");

        // look for this node in the mapping
        Object locationKey = getLocationKey(locationNode);
        // The key was taken before the TARGET resolution below, so the element is filed under the
        // node as passed in.
        org.jdom.Element elem = (org.jdom.Element)domTreeMap.get(locationKey);

        if (elem == null)
            {
                // make sure this is only created once!
                org.jdom.Element parentElem;
                if (TreeType.isTreeRoot(locationNode))
                    {
                        parentElem = metaInfo.getRootElement();
                    }
                else
                    {
                        parentElem = getDOMElementForNode(locationNode.getParent());
                    }

                try
                    {
                        // reference-like nodes are resolved to their target
                        short nodeType = locationNode.getNodeType();
                        // Some node types are resolved to their TARGET node, whose type and names
                        // then fill the element; if resolution fails, the fault is logged and the
                        // node itself is used.
                        if (nodeType == 2
                            || nodeType == 71
                            || nodeType == 3)
                            locationNode = locationNode.getCoreNodeAttribute(CoreNode.TARGET);
                    }
                catch (CoreNotFoundException e)
                    {
                        CJProduct.logFault("Cannot resolve TARGET attribute for " + locationNode, e);
                    }

                String name = getMetaInfoElementType(locationNode);
                elem = new org.jdom.Element(name);
                // The node's sort value is used as the child index when the parent already has
                // more children than that; otherwise the element is appended. For example, with
                // three children and sort 1, the element becomes the second child.
                int sort = locationNode.getSort();

                List children = parentElem.getChildren();
                if (children.size() <= sort)
                    {
                        children.add(elem);
                    }
                else
                    {
                        children.add(sort, elem);
                    }

                domTreeMap.put(locationKey, elem);
                elem.setAttribute("rn", locationNode.getReferenceName());
                // dn falls back to the reference name when there is no display name.
                elem.setAttribute("dn", locationNode.getDisplayName() == null ? locationNode.getReferenceName() : locationNode.getDisplayName());
            }

        return elem;
    }

    /**
     * Maps a node to its element name, or null when it matches none of the listed types or
     * categories; the checks run in order and the first match wins.
     */
    private String getMetaInfoElementType(CoreNode node)
    {
        short nodeType = node.getNodeType();

        if (nodeType == 5 || nodeType == 66)
            {
                return "tree";
            }
        else if (node.isInTree(8))
            {
                return "config";
            }
        else if (nodeType == 9)
            {
                return "area";
            }
        else if (nodeType == 105)
            {
                return "site";
            }
        else if (nodeType == 39)
            {
                return "folder";
            }
        else if (nodeType == 75)
            {
                return "groupdir";
            }
        else if (nodeType == 31)
            {
                return "group";
            }
        else if (nodeType == 599)
            {
                return "network";
            }
        else if (NodeType.isInCategory(nodeType, 2105344))
            {
                return "equ";
            }
        else if (NodeType.isInCategory(nodeType, 3145728))
            {
                return "driver";
            }
        else if (NodeType.isInCategory(nodeType, 4096))
            {
                return "device";
            }
        else if (NodeType.isInCategory(nodeType, 32768))
            {
                return "network";
            }
        else
            {
                return null;
            }
    }

    // metaTree is one of config tree, site tree, equipment tree
    // if aNode is not in one of them, will return null!
    public CoreNode getMetaTreeLocation(CoreNode aNode)
    {
        // Climbs parents until it finds a node with a meta-info element type; reaching the root
        // node yields null.
        while (!aNode.isRootNode() && getMetaInfoElementType(aNode) == null)
            aNode = aNode.getParent();

        return aNode.isRootNode() ? null : aNode;
    }

    /**
     * Errors are deduplicated by number: a second call with the same errorNum returns the first
     * error's id and ignores the new summary.
     */
    public String writeError(int errorNum, String errorSummary)
    {
        org.jdom.Element errorList = metaInfo.getRootElement().getChild("error-list");
        // first look here to see if we've already seen this error
        List errorElements = errorList.getChildren("error");
        String errorId = null;
        for (Iterator it = errorElements.iterator(); it.hasNext();)
            {
                org.jdom.Element error = (org.jdom.Element)it.next();
                org.jdom.Attribute number = error.getAttribute("number");
                if (Integer.parseInt(number.getValue()) == errorNum)
                    {
                        errorId = error.getAttribute("id").getValue();
                        break;
                    }
            }
        if (errorId == null)
            {
                org.jdom.Element error = JDomHelper.addChild(errorList, "error");
                errorId = getNextId();
                error.setAttribute("id", errorId);
                error.setAttribute("number", String.valueOf(errorNum));
                JDomHelper.addChildWithText(error, "error-summary", errorSummary);
            }

        return errorId;
    }

    /**
     * General errors get no id and are never deduplicated, so each call adds an entry.
     */
    public void writeGeneralError(int errorNum, String errorSummary)
    {
        org.jdom.Element errorList = metaInfo.getRootElement().getChild("error-list");
        org.jdom.Element error = JDomHelper.addChild(errorList, "general-error");
        error.setAttribute("number", String.valueOf(errorNum));
        JDomHelper.addChildWithText(error, "error-summary", errorSummary);
    }

    private String getNextId()
    {
        return "id" + (++nextIdNum);
    }

    public void markMaxCountReached(int count)
    {
        // Only the first count is recorded; later calls leave it unchanged.
        if (metaInfo.getRootElement().getChild("max-count-reached") == null)
            {
                JDomHelper.addChildWithText(metaInfo.getRootElement(), "max-count-reached", String.valueOf(count));
            }
    }

    public org.jdom.Document getMetaInfo()
    {
        return metaInfo;
    }

}
