/*
 * Upgrade task for the "trees" node that makes sure an "ei" source tree exists with tree type 128.
 * When none exists it builds one with four source tree rules and site references. When one exists
 * it turns that tree into type 128 at sort 5, creates a new user-defined tree holding the old tree
 * type and sort, and moves the tree bits of affected nodes from the old type to 128. Both paths
 * end in addSitesReferences.
 */
package com.callazo.green.core.upgrade.sr15.task;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReferenceNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.upgrade.Task;

public class UpgradeEITree implements Task
{
    private static final String EI_REFERENCE_NAME = "ei";

    @Override
    public boolean isMatch(CoreNode node)
    {
        return "trees".equals(node.getAttribute(CoreNode.REFERENCE_NAME));
    }

    @Override
    public void execute(CoreNode treesNode)
    {
        try
        {
            // getChild throws CoreNotFoundException when there is no "ei" child, and that
            // exception is what selects the create path.
            CoreNode eiTreeRoot = treesNode.getChild(EI_REFERENCE_NAME);
            upgradeExistingEITree(treesNode, eiTreeRoot);
        }
        catch (CoreNotFoundException e)
        {
            createEITree(treesNode);
        }
    }

    private void createEITree(CoreNode treesNode)
    {
        // This is a type 5 child, the same node type used for the user-defined tree in
        // upgradeExistingEITree.
        CoreNode eiTreeNode = treesNode.createChild((short) 5, EI_REFERENCE_NAME);
        eiTreeNode.setIntAttribute(CoreNode.TREE_TYPE, 128);
        createEISourceTreeRules(eiTreeNode);
        addSitesReferences(treesNode, eiTreeNode);
    }

    private void createEISourceTreeRules(CoreNode eiTreeNode)
    {
        // The rules container points at the core definition and is flagged as blob master; its
        // children are the individual rules.
        CoreNode sourceTreeRulesNode = eiTreeNode.createChild((short) 503, "~source_tree_rules");
        try
        {
            sourceTreeRulesNode.setAttribute(CoreNode.DEFINITION, "/defs/core/~source_tree_rules");
        }
        catch (CJDataValueException e)
        {
            e.printStackTrace();
            throw new RuntimeException("Failed to create source tree rules for EI tree.");
        }
        sourceTreeRulesNode.setFlag(CoreNode.IS_BLOB_MASTER, true);

        // Each rule pairs a parent and a child microblock reference name, and all four use the
        // pollster engine type.
        CoreNode sourceTreeRule1 = sourceTreeRulesNode.createChild((short) 503, "source_tree_rule");
        addSourceTreeRule(sourceTreeRule1, "in_act_zones_", "active_zones", "pollster");

        CoreNode sourceTreeRule2 = sourceTreeRulesNode.createChild((short) 503, "source_tree_rule2");
        addSourceTreeRule(sourceTreeRule2, "in_ei_weight_", "total_weight", "pollster");

        CoreNode sourceTreeRule3 = sourceTreeRulesNode.createChild((short) 503, "source_tree_rule3");
        addSourceTreeRule(sourceTreeRule3, "in_enviro_windex", "enviro_windx", "pollster");

        CoreNode sourceTreeRule4 = sourceTreeRulesNode.createChild((short) 503, "source_tree_rule4");
        addSourceTreeRule(sourceTreeRule4, "in_max_zones_", "item_count", "pollster");

    }

    /**
     * Writes three type 407 children holding the parent reference name, the child reference name
     * and the engine type as VALUE attributes.
     */
    private void addSourceTreeRule(CoreNode parentNode, String parentReferenceName, String childReferenceName, String engineType)
    {
        try
        {
            CoreNode parentMicroblockNode = parentNode.createChild((short) 407, "parent_mb_referencename");
            parentMicroblockNode.setAttribute(CoreNode.VALUE, parentReferenceName);

            CoreNode childMicroblockNode = parentNode.createChild((short) 407, "child_mb_referencename");
            childMicroblockNode.setAttribute(CoreNode.VALUE, childReferenceName);

            CoreNode engineTypeNode = parentNode.createChild((short) 407, "engine_type");
            engineTypeNode.setAttribute(CoreNode.VALUE, engineType);
        }
        catch (CJDataValueException e)
        {
            e.printStackTrace();
            throw new RuntimeException("Failed to create source tree rules for EI tree.");
        }
    }

    private void upgradeExistingEITree(CoreNode treesNode, CoreNode existingEiTreeRoot)
    {
        // move all custom source trees by one sort:
        for (CoreNode coreNode : treesNode.getChildren())
        {
            // Children sorted above 4 move down one place, leaving sort 5 free for the ei tree.
            // The ei tree itself is shifted too if it was above 4, and its SORT is read after this
            // loop.
            if (coreNode.getSort() > 4)
            {
                coreNode.setSort(coreNode.getSort() + 1);
            }
        }

        int indexOfExistingTree = existingEiTreeRoot.getIntAttribute(CoreNode.SORT);
        int oldTreeType = existingEiTreeRoot.getTreeType();
        existingEiTreeRoot.setIntAttribute(CoreNode.TREE_TYPE, 128);
        existingEiTreeRoot.setSort(5);

        // The new tree takes the SORT value and tree type the ei tree had, so that slot keeps a
        // custom source tree, which then gets site references.
        String referenceName = treesNode.makeUniqueRefName("user_defined_");
        CoreNode newCustomSourceTreeRoot = treesNode.createChild((short) 5, referenceName);
        newCustomSourceTreeRoot.setSort(indexOfExistingTree);
        newCustomSourceTreeRoot.setIntAttribute(CoreNode.TREE_TYPE, oldTreeType);
        // Nodes carrying the old tree type are moved to 128, so they follow the existing ei tree
        // rather than the new one.
        changeTreesBits(treesNode, oldTreeType, 128);

        addSitesReferences(treesNode, newCustomSourceTreeRoot);
    }

    /**
     * Walks down from the child whose TREE_TYPE is 1. A node in category 8192 is not descended
     * into, and its tree membership switches from oldTreeType to newTreeType if it is in the old
     * one. Any other node just has its children walked.
     */
    public void changeTreesBits(CoreNode treesNode, final int oldTreeType, final int newTreeType)
    {
        CoreNode geoTreeNode;
        try
        {
            geoTreeNode = treesNode.getChildByAttribute(CoreNode.TREE_TYPE, Integer.toString(1));
        }
        catch (CoreNotFoundException e)
        {
            throw new RuntimeException("Internal error. Failed to locate network tree");
        }

        TreeWalker treeWalker = new TreeWalker(true)
        {
            @Override
            protected void process(CoreNode coreNode) throws Exception
            {
                if (coreNode.isInCategory(8192)) {
                    if (coreNode.isInTree(oldTreeType)) {
                        coreNode.removeFromTrees(oldTreeType);
                        coreNode.addToTrees(newTreeType);
                    }
                } else {
                    walkChildrenList(coreNode.getChildren());
                }
            }
        };

        try
        {
            treeWalker.start(geoTreeNode);
        }
        catch (TreeWalkerException e)
        {
            throw new RuntimeException("Internal Error while walking tree.");
        }
    }

    private void addSitesReferences(CoreNode treesNode, CoreNode treeWithoutSites)
    {
        CoreNode networkTreeNode;
        try
        {
            // The tree whose TREE_TYPE is 2 supplies the sites: each type 105 child gets a
            // site-reference under the given tree and is added to tree type 128.
            networkTreeNode = treesNode.getChildByAttribute(CoreNode.TREE_TYPE, Integer.toString(2));
        }
        catch (CoreNotFoundException e)
        {
            throw new RuntimeException("Internal error. Failed to locate network tree");
        }

        for(CoreNode node : networkTreeNode.getChildrenByType((short) 105)) {
            CoreSiteNode siteNode = (CoreSiteNode) node;
            CoreReferenceNode.createReferenceNode(treeWithoutSites, siteNode, "site-reference");
            siteNode.addToTrees(128);
        }
    }
}
