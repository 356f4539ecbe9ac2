package com.callazo.green.core.utility;

import com.callazo.green.core.data.CoreNode;

/**
 * Reference names for new or cloned nodes, and cloning of template nodes. A reference name is
 * unique among the node's siblings; a global reference name (starting with '#') is unique in the
 * whole system and found from the root by that name. A name is made unique by adding a number
 * ("area", "area1", "area2", ...).
 */
public class CloneNodeHelper
{
    /** Points (this category) cannot have global reference names. */
    private static final int POINT_CATEGORY = 64;

    private CloneNodeHelper()
    {
    }

    /**
     * Clones the template node at the path under the parent, with the template's reference name.
     *
     * @param uniqueName give the clone a name not yet used under the parent
     */
    public static CoreNode createChildByClone(CoreNode parentNode, String clonePath, boolean uniqueName)
    {
        return createChildByClone(parentNode, clonePath, null, uniqueName);
    }

    /**
     * Clones the template node at the path under the parent with the reference name given (the
     * template's when null).
     *
     * @param uniqueName give the clone a name not yet used under the parent
     */
    public static CoreNode createChildByClone(CoreNode parentNode, String clonePath, String referenceName, boolean uniqueName)
    {
        CoreNode source = parentNode.getSession().getExpectedNode(clonePath);
        String name = referenceName != null ? referenceName : source.getReferenceName();
        if (uniqueName)
            name = getUniqueReferenceNameForNewChild(parentNode, name);
        return source.clone(parentNode, name);
    }

    /**
     * A reference name for a node about to be made under the parent from the clone source (its
     * name is the base; else that of the node the name is for): global when asked, else unique
     * among the parent's children.
     */
    public static String getNewUniqueReferenceName(CoreNode parentNode, CoreNode cloneSource, CoreNode nodeToGetReferenceName,
                                                   boolean global)
    {
        // With neither node given the base is "node".
        String base = cloneSource != null ? cloneSource.getReferenceName()
                : nodeToGetReferenceName != null ? nodeToGetReferenceName.getReferenceName() : "node";
        if (!global)
            return getUniqueReferenceNameForNewChild(parentNode, stripGlobal(base));

        String globalBase = base.startsWith("#") ? base : "#" + base;
        String candidate = globalBase;
        // The session comes from the named node if given, else the parent, so at least one of them
        // must not be null.
        CoreNode sessionNode = nodeToGetReferenceName != null ? nodeToGetReferenceName : parentNode;
        // The node being named does not count as a clash, so it keeps its own global name when
        // nothing else holds it. Example: "#ahu" taken gives "#ahu1", then "#ahu2".
        for (int n = 1; !isGlobalReferenceNameUnique(candidate, nodeToGetReferenceName, sessionNode); n++)
            candidate = globalBase + n;
        return candidate;
    }

    /** A name, from the base, not used by any child of the parent. */
    public static String getUniqueReferenceNameForNewChild(CoreNode parentNode, String baseName)
    {
        String candidate = baseName;
        // The bare base is tried first, then numbers from 1 up; the first free name is returned.
        for (int n = 1; !isReferenceNameUnique(parentNode, candidate); n++)
            candidate = baseName + n;
        return candidate;
    }

    /** Whether no child of the parent has the name. */
    public static boolean isReferenceNameUnique(CoreNode parentNode, String referenceName)
    {
        return !parentNode.hasChild(referenceName);
    }

    /** Whether no other child of the node's parent has the name. */
    public static boolean isReferenceNameUniqueAmongSiblings(CoreNode node, String referenceName)
    {
        CoreNode parent = node.getParent();
        if (parent == null)
            return true;
        for (CoreNode sibling : parent.getChildren())
        {
            // Compared by identity, so the node itself never clashes. The name must not be null.
            if (sibling != node && referenceName.equals(sibling.getReferenceName()))
                return false;
        }
        return true;
    }

    /** Whether no node other than this one has the global reference name. */
    public static boolean isGlobalReferenceNameUnique(String referenceName, CoreNode node)
    {
        return isGlobalReferenceNameUnique(referenceName, node, node);
    }

    /** Whether no node other than this one (may be null) has the global name; the session is taken from sessionNode. */
    private static boolean isGlobalReferenceNameUnique(String referenceName, CoreNode node, CoreNode sessionNode)
    {
        // Both forms are looked up as "#name", so "ahu" and "#ahu" test the same name.
        String name = referenceName.startsWith("#") ? referenceName : "#" + referenceName;
        try
        {
            CoreNode holder = sessionNode.getSession().getRoot().evalToNode(name);
            // Compared by dbid, not by object, so another instance of the same stored node still
            // counts as this node.
            return holder == null || (node != null && holder.getDbid() == node.getDbid());
        }
        catch (Exception e)
        {
            // not found
            return true;
        }
    }

    /** Whether the node may have a global reference name (points may not). */
    public static boolean isCandidateForGlobalReferenceName(CoreNode node)
    {
        // The root, having no parent, is excluded as well as points.
        return node != null && node.getParent() != null && !node.isInCategory(POINT_CATEGORY);
    }

    private static String stripGlobal(String name)
    {
        return name.startsWith("#") ? name.substring(1) : name;
    }
}
