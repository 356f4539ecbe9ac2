/*
 * Compares an old and a new equipment definition tree to find which access nodes under an
 * equipment instance must have their PAR values written again. areSameStructure checks the
 * top-level children pairwise by position, covering their names, PGIDs, definitions and the
 * matching blocks' xdata and inputs. compareDefinitions walks both trees through the TwoTreeWalker
 * callbacks, and each callback adds the owning access node of a differing node to the shared diffs
 * set. markParNodes must run after compareDefinitions, because it maps each collected node to its
 * counterpart under a given instance and flags it.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.access.AccessType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Scan the mapdata and PAR nodes for an existing equipment, compared to the equipment definition,
 * determine which PAR nodes need to be rewritten, and mark them.
 */
public class EquipmentDefinitionParComparer extends CoreNodeUtility.TwoTreeWalker
{
    /**
     * Roots of the two trees. The old root is passed to the walk first and the new root second,
     * and addNode tests whether a node's parent is newEquDef.
     */
    private final CoreNode oldEquDef;
    private final CoreNode newEquDef;

    /**
     * Filled by the walk in compareDefinitions and read by markParNodes. As a set, it keeps a node
     * only once even when several callbacks report it.
     */
    final Set<CoreNode> diffs;

    public EquipmentDefinitionParComparer(CoreNode oldDef, CoreNode newDef)
    {
        oldEquDef = oldDef;
        newEquDef = newDef;
        diffs = new HashSet<CoreNode>();
    }

    /**
     * Scan the old and new equipment definitions in the same node order, and
     * determine if all reference names, PGIDs and definitions match.
     *
     * This only scans to and across the ModBaseImage level. The rest is done by the diffs scan
     *
     * Note this includes the x-data and gcp inputs
     */
    public boolean areSameStructure()
    {
        // Children are compared by position, so both lists must sort the same way; for example,
        // one added module changes the count and fails at once.
        List<CoreNode> oldEquDefChildren = oldEquDef.getSortedChildren();
        List<CoreNode> newEquDefChildren = newEquDef.getSortedChildren();

        if (oldEquDefChildren.size() != newEquDefChildren.size())
            return false;

        for (int i = 0; i < oldEquDefChildren.size(); i++)
        {
            CoreNode oldMb = oldEquDefChildren.get(i);
            CoreNode newMb = newEquDefChildren.get(i);

            if (!oldMb.getReferenceName().equals(newMb.getReferenceName()))
                return false;

            if (!oldMb.getAttribute(CoreNode.PGID, "").equals(newMb.getAttribute(CoreNode.PGID, "")))
                return false;

            // Children whose reference name starts with a tilde are matched only on name and PGID;
            // their definitions and blocks are not compared.
            if (oldMb.getReferenceName().startsWith("~"))
                continue; // subaccess

            // next check gcp values
            String oldMbDef = oldMb.getAttribute(CoreNode.DEFINITION);
            String newMbDef = newMb.getAttribute(CoreNode.DEFINITION);

            // Two missing definitions count as equal, while one missing and one present count as
            // different.
            if (oldMbDef == null)
            {
                if (newMbDef != null)
                    return false;
            }
            else
            {
                if (!oldMbDef.equals(newMbDef))
                    return false;
            }
            
            if (!testXDataAndWires(oldMb, newMb))
                return false;
        }

        return true;
    }

    /**
     * Returns true only when the block definitions match, the xdata matches if the old block has
     * it, and the inputs match if the old block has them. The old block alone decides whether
     * xdata and inputs are compared. A CoreNotFoundException while resolving the blocks is logged
     * and treated as a mismatch.
     */
    private boolean testXDataAndWires(CoreNode oldMb, CoreNode newMb)
    {
        try
        {
            CoreNode oldBlk = getGcpBlock(oldEquDef, oldMb);
            CoreNode newBlk = getGcpBlock(newEquDef, newMb);

            String oldDef = oldBlk.getAttribute(CoreNode.DEFINITION);
            String newDef = newBlk.getAttribute(CoreNode.DEFINITION);

            if (!oldDef.equals(newDef))
                return false;

            if (oldBlk.hasChild("xdata"))
            {
                String oldXdata = oldBlk.getChild("xdata").getValueString();
                String newXdata = newBlk.getChild("xdata").getValueString();

                if (!oldXdata.equals(newXdata))
                    return false;
            }

            if (!oldBlk.hasChild("inputs"))
                return true;

            String oldInputs = oldBlk.getChild("inputs").getValueString();
            String newInputs = newBlk.getChild("inputs").getValueString();

            if (oldInputs.equals(newInputs))
                return true;
        }
        catch (CoreNotFoundException e)
        {
            CJProduct.logFault("EquipmentDefinitionParComparer: what is " +oldMb, e);
        }

        return false;
    }

    /**
     * Resolves the equipment definition's definition attribute as a node, then its blocks child,
     * then the block named by the module's reference name. Each module is therefore paired with
     * the same-named block in its own definition.
     */
    private CoreNode getGcpBlock(CoreNode eqDef, CoreNode mb) throws CoreNotFoundException
    {
        CoreNode gcp = eqDef.getCoreNodeAttribute(CoreNode.DEFINITION);
        CoreNode blocks = gcp.getChild("blocks");
        return blocks.getChild(mb.getReferenceName());
    }

    /**
     * Maps a definition node to its counterpart under an equipment instance by computing the dbid
     * from both and looking it up in the instance's session.
     */
    private CoreNode getInstanceNode(CoreNode eqInst, CoreNode defNode) throws CoreNotFoundException
    {
        long dbid = CoreDbid.getComputedDbidForNewMaster(defNode, eqInst);

        CoreDataSession session = eqInst.getSession();
        return session.getNode(dbid);
    }

    /**
     * Returns the diffs set itself, not a copy. Calling this again adds to the earlier results.
     */
    public Set<CoreNode> compareDefinitions()
    {
        // find out which PAR nodes need to be downloaded
        CoreNodeUtility.walkTwoTrees(this, oldEquDef, newEquDef);
        
        return diffs;
    }

    @Override
    public void onlyInSource(CoreNode sourceParent, CoreNode targetParent, CoreNode sourceNode)
    {
        if (sourceNode.isSubAccess())
            addNode(targetParent);
    }

    @Override
    public void onlyInTarget(CoreNode sourceParent, CoreNode targetParent, CoreNode targetNode)
    {
        // Every node that exists only in the new tree is recorded.
        addNode(targetNode);
    }

    private boolean isParToTest(CoreNode node)
    {
        // A value is compared only when the node is downloaded and its access node is of PAR type,
        // or of G5PROP type with the node not read-only.
        if (!node.getIsDownloaded())
            return false;

        CoreNode accessNode = getAccessNode(node);
        AccessSpecifier as = accessNode.getAccess();
        AccessType at = as.getTypeAsEnum();
        if (at == AccessType.ACCESS_TYPE_PAR)
            return true;

        return (at == AccessType.ACCESS_TYPE_G5PROP && !node.getIsReadOnly());
    }

    @Override
    public CoreNode nodeInBoth(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent, CoreNode targetNode)
    {
        // if the pgids don't match, flag it
        if (!sourceNode.getAttribute(CoreNode.PGID, "").equals(targetNode.getAttribute(CoreNode.PGID, "")))
        {
            addNode(targetNode);
            return null; // PGIDs don't match, so may as well give up on rest of structure
        }

        // Untested nodes still return targetNode, so the walk continues into their children.
        if (!isParToTest(targetNode))
            return targetNode;

        String srcValue = sourceNode.getValueString();
        String targetValue = targetNode.getValueString();

        boolean diff = false;
        // Null against null counts as equal and null against a value counts as different;
        // otherwise string equality decides.
        if (srcValue == null)
        {
            if (targetValue != null)
                diff = true;
        }
        else if (!srcValue.equals(targetValue))
            diff = true;

        if (diff)
            addNode(targetNode);

        return targetNode;
    }

    private void addNode(CoreNode targetNode)
    {
        // Records the owning access node rather than the changed node itself, so one changed
        // sub-access value marks its whole access node.
        CoreNode accessNode = getAccessNode(targetNode);

        // only downloaded access nodes, or direct children of the new definition, are collected
        if (accessNode.getIsDownloaded() || targetNode.getParent() == newEquDef)
            diffs.add(accessNode);
    }

    private CoreNode getAccessNode(CoreNode targetNode)
    {
        // Climbs parents while the node is a sub-access; a node that is not a sub-access is
        // returned unchanged.
        CoreNode accessNode = targetNode;
        while (accessNode.isSubAccess())
            accessNode = accessNode.getParent();
        return accessNode;
    }

    @Override
    public CoreNode nodeInBothDiffFamily(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent, CoreNode targetNode)
    {
        // Nodes whose families differ are recorded, and returning null stops the walk beneath
        // them, as on a PGID mismatch.
        addNode(targetNode);
        return null;
    }

    /**
     * Now go again thru to mark anything that didn't match
     *
     * @param eqInst
     */
    public void markParNodes(CoreEquipmentNode eqInst)
    {
        // Each failed lookup is logged and skipped, so one missing instance node does not stop the
        // remaining nodes from being flagged.
        for (CoreNode diffNode : diffs)
        {
            try
            {
                CoreNode instanceNode = getInstanceNode(eqInst, diffNode);
                instanceNode.setParNeedsWriting(true);
            }
            catch (CoreNotFoundException e)
            {
                CJProduct.logFault("EquipmentDefinitionParComparer: could not find eq instance node " + diffNode + " under " + eqInst);
            }
        }
    }
}
