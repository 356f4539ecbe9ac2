package com.callazo.green.core.utility.sourcetree;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps and applies the rules of one source tree.
 * The rules of a tree are stored under the tree node (type 5) in its rule container
 * ("~source_tree_rules"), one node per rule holding the parent and child microblock reference
 * names and the engine type (the rule type id). A rule applies between each equipment reference
 * (type 3) in the tree and the equipment reference it sits under; the rules applied to a reference
 * are recorded
 * in that reference's SOURCE_RULES attribute, which the trees show next to the node.
 * Data links are written as "exp:" addresses into URL nodes (type 7) of the microblocks.
 */
public class RuleManager
{
    private static final CJTrace trace = new CJTrace(RuleManager.class);

    private static final short TREE_NODE_TYPE = 5;
    private static final short REFERENCE_NODE_TYPE = 3;
    private static final short URL_NODE_TYPE = 7;
    private static final String EXP_PREFIX = "exp:";
    private static final String POLLSTER_ADDRESS_TABLE = "addresses";
    private static final short RULE_NODE_TYPE = 503;
    private static final short VALUE_NODE_TYPE = 407;
    private static final String RULE_CONTAINER_DEFINITION = "/defs/core/" + RefName.SOURCE_RULE_CONTAINER;
    private static final String RULE_NODE_NAME = "source_tree_rule";
    private static final String PARENT_REF = "parent_mb_referencename";
    private static final String CHILD_REF = "child_mb_referencename";
    private static final String ENGINE_TYPE = "engine_type";

    private final CoreNode treeNode;

    /**
     * @param nodeInTree the source tree node or any node in a source tree
     * @throws IllegalArgumentException if the node is not in a source tree that can hold rules
     */
    public RuleManager(CoreNode nodeInTree)
    {
        if (nodeInTree == null)
            throw new IllegalArgumentException("No source tree given");
        CoreNode tree;
        try
        {
            // Any node of a source tree can be passed; the rules always belong to the enclosing
            // tree node.
            tree = nodeInTree.findAncestorOfType(TREE_NODE_TYPE);
        }
        catch (CoreNotFoundException e)
        {
            throw new IllegalArgumentException(nodeInTree + " is not in a source tree", e);
        }
        // A tree node of any other kind of tree is refused here.
        if (!TreeType.isSourceTree(tree.getTreeType()))
            throw new IllegalArgumentException(tree + " is not a source tree");
        treeNode = tree;
    }

    /** @return the rules stored for this tree, ordered by type, parent and child reference */
    public List<Rule> getSortedRulesForTree()
    {
        List<Rule> rules = new ArrayList<>();
        // A tree that has never saved rules has no container and so no rules.
        CoreNode container = findChild(treeNode, RefName.SOURCE_RULE_CONTAINER);
        if (container != null)
        {
            for (CoreNode ruleNode : container.getSortedChildren())
            {
                try
                {
                    // Missing value nodes read as "". A rule with an unknown or empty engine type
                    // is skipped and the rest still load.
                    rules.add(new Rule(RuleType.fromId(getValue(ruleNode, ENGINE_TYPE)), getValue(ruleNode, PARENT_REF), getValue(ruleNode, CHILD_REF)));
                }
                catch (CJDataValueException e)
                {
                    if (trace.on) trace.error("Skipping source tree rule " + ruleNode + ": " + e.getMessage());
                }
            }
        }
        // Type order is the enum declaration order (POLLSTER before INTEROP). The result does not
        // depend on the node order.
        rules.sort(Comparator.comparing(Rule::getType).thenComparing(Rule::getParentRef).thenComparing(Rule::getChildRef));
        return rules;
    }

    /**
     * Stores the given rules as the rules of this tree (one rule node each under the tree's rule
     * container, which is created when missing); applies nothing.
     */
    public void saveRulesForTree(List<Rule> rules) throws TreeWalkerException, CoreDatabaseException
    {
        try
        {
            CoreNode container = findChild(treeNode, RefName.SOURCE_RULE_CONTAINER);
            if (container == null)
            {
                // Created only on the first save, with its definition and blob master flag.
                container = treeNode.createChild(RULE_NODE_TYPE, RefName.SOURCE_RULE_CONTAINER);
                container.setAttribute(CoreNodeConstants.DEFINITION, RULE_CONTAINER_DEFINITION);
                container.setFlag(CoreNodeConstants.IS_BLOB_MASTER, true);
            }
            // Saving replaces every stored rule, so an empty list leaves an empty container. The
            // loop walks a copy because nodes are deleted while it runs.
            for (CoreNode old : new ArrayList<>(container.getChildren()))
                old.delete();
            for (Rule rule : rules)
            {
                CoreNode ruleNode = container.createChild(RULE_NODE_TYPE, container.makeUniqueRefName(RULE_NODE_NAME));
                ruleNode.createChild(VALUE_NODE_TYPE, PARENT_REF).setAttribute(CoreNodeConstants.VALUE, rule.getParentRef());
                ruleNode.createChild(VALUE_NODE_TYPE, CHILD_REF).setAttribute(CoreNodeConstants.VALUE, rule.getChildRef());
                // Stored as the type id, which is what getSortedRulesForTree reads back through
                // RuleType.fromId.
                ruleNode.createChild(VALUE_NODE_TYPE, ENGINE_TYPE).setAttribute(CoreNodeConstants.VALUE, rule.getType().getTypeId());
            }
        }
        catch (CJDataValueException e)
        {
            throw new TreeWalkerException("Cannot save the rules of " + treeNode, e);
        }
    }

    private static String getValue(CoreNode ruleNode, String name)
    {
        CoreNode valueNode = findChild(ruleNode, name);
        String value = valueNode == null ? null : valueNode.getAttribute(CoreNodeConstants.VALUE);
        return value == null ? "" : value;
    }

    /**
     * Applies rulesToApply to every equipment reference of the tree, then keeps in each
     * reference's record only the rules of allRules.
     */
    public void applyRules(List<Rule> rulesToApply, List<Rule> allRules) throws TreeWalkerException
    {
        applyRules(treeNode, rulesToApply, allRules);
    }

    /**
     * Applies rulesToApply to the node and every equipment reference below it, then keeps in
     * each reference's record only the rules of allRules.
     */
    public void applyRules(CoreNode node, List<Rule> rulesToApply, List<Rule> allRules) throws TreeWalkerException
    {
        // Rules that do not fit a reference are not recorded, but an earlier record of them stays
        // while they are in allRules.
        for (CoreNode child : findChildReferences(node))
        {
            Set<Rule> applied = getAppliedRules(child);
            for (Rule rule : rulesToApply)
            {
                if (apply(child, rule))
                    applied.add(rule);
            }
            // Rules no longer in the tree are dropped from the record only. Their links are not
            // taken back here.
            applied.retainAll(allRules);
            setAppliedRules(child, applied);
        }
    }

    /** Takes the given rules back from every equipment reference of the tree. */
    public void unapplyRules(List<Rule> rules) throws TreeWalkerException
    {
        unapplyRules(treeNode, rules);
    }

    /** Takes the given rules back from the node and every equipment reference below it. */
    public void unapplyRules(CoreNode node, List<Rule> rules) throws TreeWalkerException
    {
        for (CoreNode child : findChildReferences(node))
        {
            Set<Rule> applied = getAppliedRules(child);
            for (Rule rule : rules)
            {
                // Unapplied even when the rule is not in the record, so links made without a
                // record are also removed.
                unapply(child, rule);
                applied.remove(rule);
            }
            setAppliedRules(child, applied);
        }
    }

    /** Takes back every rule recorded on the node and the references below it, whatever the tree's rules are. */
    public void clearRules(CoreNode node) throws TreeWalkerException
    {
        for (CoreNode child : findChildReferences(node))
        {
            // getAppliedRules returns a fresh set, so the record can be replaced afterwards.
            for (Rule rule : getAppliedRules(child))
                unapply(child, rule);
            setAppliedRules(child, new LinkedHashSet<>());
        }
    }

    /** Places the equipment under sourceNode in this tree and applies the tree's rules to it. */
    public void addEquipmentToSourceTree(CoreNode sourceNode, CoreEquipmentNode equipment) throws CJException
    {
        // Rules are applied only from the new reference downward, not to the rest of the tree.
        CoreNode reference = equipment.assignToSource(sourceNode);
        List<Rule> rules = getSortedRulesForTree();
        applyRules(reference, rules, rules);
    }

    /** Applies the rules of every source tree the equipment is in, e.g. after the equipment was reset. */
    public static void applySourceRulesForEquipment(CoreEquipmentNode equipment) throws CJException
    {
        int sourceTrees = TreeType.whichSourceTrees(equipment.getTrees());
        // Visits each set bit from the lowest upward. For 0b0110 it visits 2 and 4, then stops
        // once bit exceeds 6. bit != 0 ends the loop when the shift runs past the top bit.
        for (int bit = 1; bit != 0 && bit <= sourceTrees; bit <<= 1)
        {
            if ((sourceTrees & bit) == 0)
                continue;
            CoreNode reference = equipment.findInTree(bit);
            RuleManager manager = new RuleManager(reference);
            List<Rule> rules = manager.getSortedRulesForTree();
            manager.applyRules(reference, rules, rules);
        }
    }

    /**
     * @return true for an equipment reference under another equipment reference in a source tree
     * whose tree has rules while none of them is applied to it
     */
    public static boolean isSourceChildWithRules(CoreNode node)
    {
        // Only a reference under another reference can have rules applied, because a top-level
        // reference has no parent equipment. Any runtime failure, including the constructor's
        // refusal, gives false.
        if (node == null || node.getNodeType() != REFERENCE_NODE_TYPE || !TreeType.isSourceTree(node.getTreeType()))
            return false;
        try
        {
            if (node.getParent().getNodeType() != REFERENCE_NODE_TYPE)
                return false;
            RuleManager manager = new RuleManager(node);
            // An absent or empty SOURCE_RULES attribute means no rule is applied.
            return !manager.getSortedRulesForTree().isEmpty() && node.getAttribute(CoreNodeConstants.SOURCE_RULES, "").isEmpty();
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    private static List<Rule> parseRules(String tokens)
    {
        List<Rule> rules = new ArrayList<>();
        // Tokens are comma separated, so a reference name containing ',' does not survive the
        // record. Blank tokens are skipped, and bad ones are traced and dropped.
        for (String token : tokens.split(","))
        {
            if (token.trim().isEmpty())
                continue;
            try
            {
                rules.add(Rule.fromToken(token));
            }
            catch (CJDataValueException e)
            {
                if (trace.on) trace.error(e.getMessage());
            }
        }
        return rules;
    }

    private static String toTokens(Iterable<Rule> rules)
    {
        StringBuilder sb = new StringBuilder();
        for (Rule rule : rules)
        {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(rule.toToken());
        }
        return sb.toString();
    }

    private static Set<Rule> getAppliedRules(CoreNode reference)
    {
        // Keeps the recorded order and drops duplicate tokens.
        return new LinkedHashSet<>(parseRules(reference.getAttribute(CoreNodeConstants.SOURCE_RULES, "")));
    }

    private static void setAppliedRules(CoreNode reference, Set<Rule> applied) throws TreeWalkerException
    {
        try
        {
            // An empty record removes the attribute instead of storing "".
            if (applied.isEmpty())
                reference.clearAttribute(CoreNodeConstants.SOURCE_RULES);
            else
                reference.setAttribute(CoreNodeConstants.SOURCE_RULES, toTokens(applied));
        }
        catch (CJDataValueException e)
        {
            throw new TreeWalkerException("Cannot record the rules of " + reference, e);
        }
    }

    /** @return the node (if it is an equipment reference with a parent reference) and such references below it */
    private static List<CoreNode> findChildReferences(CoreNode node)
    {
        List<CoreNode> result = new ArrayList<>();
        collectChildReferences(node, result);
        return result;
    }

    private static void collectChildReferences(CoreNode node, List<CoreNode> result)
    {
        // A reference is listed only when its parent is also a reference. The search descends only
        // through reference children, so references below any other node are not reached.
        if (node.getNodeType() == REFERENCE_NODE_TYPE && node.getParent() != null && node.getParent().getNodeType() == REFERENCE_NODE_TYPE)
            result.add(node);
        for (CoreNode child : node.getSortedChildren())
        {
            if (child.getNodeType() == REFERENCE_NODE_TYPE)
                collectChildReferences(child, result);
        }
    }

    /** @return false when the rule does not fit these two equipment (microblock missing) */
    private static boolean apply(CoreNode childReference, Rule rule) throws TreeWalkerException
    {
        // Parent and child equipment come from the TARGET attributes. A reference without a target
        // makes the rule not fit.
        CoreNode parentEquipment = getTarget(childReference.getParent());
        CoreNode childEquipment = getTarget(childReference);
        if (parentEquipment == null || childEquipment == null)
            return false;
        if (rule.getType() == RuleType.POLLSTER)
        {
            CoreNode childMicroblock = findChild(childEquipment, rule.getChildRef());
            List<CoreNode> pollsters = findPollsters(parentEquipment, rule.getParentRef());
            if (childMicroblock == null || pollsters.isEmpty())
                return false;
            CoreNode free = null;
            // An address already pointing at the child microblock means the rule is already
            // applied, so no second slot is taken. Otherwise the first empty address is used, in
            // sorted pollster and then row order.
            for (CoreNode pollster : pollsters)
            {
                for (CoreNode url : findPollsterAddresses(pollster))
                {
                    if (pointsAt(url, childMicroblock))
                        return true;
                    if (free == null && isEmpty(url))
                        free = url;
                }
            }
            // The exception aborts the remaining references of an applyRules call.
            if (free == null)
                throw new TreeWalkerException("No free address in the pollster microblocks '" + rule.getParentRef() + "*' of " + parentEquipment + " for " + childMicroblock);
            // Stored as "exp:" followed by the path of the child microblock.
            free.setValueString(EXP_PREFIX + childMicroblock.getPath());
            return true;
        }
        // For InterOp the child reference is a path evaluated from the child equipment. A path
        // that does not evaluate, or has no URL node, makes the rule not fit.
        CoreNode url = findInteropUrl(childEquipment, rule.getChildRef());
        if (url == null)
            return false;
        // Any other value in the address is overwritten.
        if (!pointsAt(url, parentEquipment))
            url.setValueString(EXP_PREFIX + parentEquipment.getPath());
        return true;
    }

    private static void unapply(CoreNode childReference, Rule rule)
    {
        CoreNode parentEquipment = getTarget(childReference.getParent());
        CoreNode childEquipment = getTarget(childReference);
        if (parentEquipment == null || childEquipment == null)
            return;
        if (rule.getType() == RuleType.POLLSTER)
        {
            CoreNode childMicroblock = findChild(childEquipment, rule.getChildRef());
            if (childMicroblock == null)
                return;
            for (CoreNode pollster : findPollsters(parentEquipment, rule.getParentRef()))
            {
                for (CoreNode url : findPollsterAddresses(pollster))
                {
                    // Clears every matching address in every matching pollster, not just the
                    // first.
                    if (pointsAt(url, childMicroblock))
                        url.setValueString("");
                }
            }
            return;
        }
        CoreNode url = findInteropUrl(childEquipment, rule.getChildRef());
        // An address pointing elsewhere is left as it is.
        if (url != null && pointsAt(url, parentEquipment))
            url.setValueString("");
    }

    private static CoreNode getTarget(CoreNode reference)
    {
        if (reference == null || reference.getNodeType() != REFERENCE_NODE_TYPE)
            return null;
        try
        {
            return reference.getCoreNodeAttribute(CoreNodeConstants.TARGET);
        }
        catch (CoreNotFoundException e)
        {
            return null;
        }
    }

    private static CoreNode findChild(CoreNode node, String referenceName)
    {
        try
        {
            return node.getChild(referenceName);
        }
        catch (CoreNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Data target microblocks of the parent for a pollster rule: those whose reference names start
     * with the pattern (e.g. "in_zone_" finds "in_zone_1", "in_zone_2"), in sorted order. Each
     * polls one child through its address.
     */
    private static List<CoreNode> findPollsters(CoreNode equipment, String pattern)
    {
        List<CoreNode> result = new ArrayList<>();
        for (CoreNode child : equipment.getSortedChildren())
        {
            String ref = child.getReferenceName();
            // Prefix match: an empty pattern matches every child that has a URL node.
            if (ref != null && ref.startsWith(pattern) && findUrl(child) != null)
                result.add(child);
        }
        return result;
    }

    /** The URL node of each row of the pollster's address table, or else the microblock's own URL node. */
    private static List<CoreNode> findPollsterAddresses(CoreNode pollster)
    {
        List<CoreNode> result = new ArrayList<>();
        CoreNode table = findChild(pollster, POLLSTER_ADDRESS_TABLE);
        // Never null here, since findPollsters keeps only microblocks with a URL node.
        if (table == null)
            result.add(findUrl(pollster));
        else
        {
            for (CoreNode row : table.getSortedChildren())
            {
                CoreNode url = findUrl(row);
                if (url != null)
                    result.add(url);
            }
        }
        return result;
    }

    private static CoreNode findInteropUrl(CoreNode equipment, String path)
    {
        try
        {
            return findUrl(equipment.evalToNode(path));
        }
        catch (CoreExpressionException e)
        {
            return null;
        }
    }

    /** @return the node itself when it is a URL node, else its first URL node found depth first */
    private static CoreNode findUrl(CoreNode node)
    {
        // The node itself is tried first, then its children depth first in sorted order.
        if (node.getNodeType() == URL_NODE_TYPE)
            return node;
        for (CoreNode child : node.getSortedChildren())
        {
            CoreNode url = findUrl(child);
            if (url != null)
                return url;
        }
        return null;
    }

    private static boolean isEmpty(CoreNode url)
    {
        String value = url.getValueString();
        // Whitespace-only counts as free.
        return value == null || value.trim().isEmpty();
    }

    private static boolean pointsAt(CoreNode url, CoreNode node)
    {
        String value = url.getValueString();
        if (value == null || !value.startsWith(EXP_PREFIX))
            return false;
        try
        {
            // Compared by dbid, so two different paths to the same node match. Values without
            // "exp:" never match.
            return url.evalToNode(value.substring(EXP_PREFIX.length())).getDbid() == node.getDbid();
        }
        catch (CoreExpressionException e)
        {
            return false;
        }
    }
}
