/*
 * Wraps a core node as a source tree entry and computes all of its display data once, in the
 * constructor, then serves it from fields. A node can carry two paths: the real path of the target
 * node and an optional reference path of the entry it was reached through. Parent, child and match
 * checks follow the reference when it is present. getChildren re-resolves the node in a given
 * session and builds filtered child wrappers, swapping references for their targets.
 */
package com.callazo.green.sourcetree;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.Icon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

class SourceTreeNodeImpl implements SourceTreeNode
{
    /**
     * Path of the reference entry this node was reached through, or null when it was reached
     * directly; lookups and child walks prefer it over realPath.
     */
    private final String refPath;
    private final String realPath;
    private String displayName;
    private final String displayPath;
    private final SourceTreeNodeType type;
    private String appliedSourceTreeRules;
    /**
     * Stays false unless processEquipmentLocation sets it, so System and Site nodes, and equipment
     * without a reference path, never match.
     */
    private boolean matches;
    private boolean parentPresent;
    private boolean childrenPresent;
    private String iconUrl;
    /**
     * Created on the first type-3 child in processChildren and reused for later children.
     */
    SourceTreeNodeHelper helper;

    SourceTreeNodeImpl(CoreNode location, Locale locale)
    {
        this(location, null, locale);
    }

    /**
     * processEquipmentLocation must run before the display name is built, because the match flag
     * and rules it sets decide the suffix; for example name AHU-1 with rules R1 becomes AHU-1
     * (R1).
     */
    SourceTreeNodeImpl(CoreNode location, String refPath, Locale locale)
    {
        this.realPath = location.getPath();
        this.refPath = refPath;
        // node types: 5 = system, 105 = site
        switch (location.getNodeType())
        {
            case 5:
                type = SourceTreeNodeType.System;
                break;

            case 105:
                type = SourceTreeNodeType.Site;
                break;

            default:
                type = SourceTreeNodeType.Equipment;
                processEquipmentLocation(location, refPath);
                break;
        }
        displayName = location.getDisplayName(locale);
        if (matches)
        {
            if (appliedSourceTreeRules != null && !"".equals(appliedSourceTreeRules))
            {
                displayName = displayName + " (" + appliedSourceTreeRules + ")";
            }
        }
        displayPath = location.getDisplayPath(locale);
        iconUrl = Icon.getIconUrl(location);
        checkForParent(location);
        checkForChildren(location);
    }

    /**
     * Evaluates refPath from the location, then checks the TARGET of the reference's parent:
     * inside the mask category the reference's own rules decide the match, otherwise the node
     * matches outright. Any lookup failure counts as a match with no rules.
     */
    private void processEquipmentLocation(CoreNode location, String refPath)
    {
        try
        {
            if (refPath != null)
            {
                CoreNode refNode = location.evalToNode(refPath);
                CoreNode parentRef = refNode.getParent();
                CoreNode parentNode = parentRef.getCoreNodeAttribute(CoreNode.TARGET);
                // category mask of network equipment
                if (parentNode.isInCategory(2105344))
                {
                    handleWhenParentIsEquipment(refNode);
                } else
                {
                    matches = true;
                }
            }
        } catch (CoreExpressionException | CoreNotFoundException e)
        {
            matches = true;
            appliedSourceTreeRules = null;
        }
    }

    /**
     * Matches only when the reference carries a non-empty source rules attribute.
     */
    private void handleWhenParentIsEquipment(CoreNode refNode)
    {
        if (refNode.hasAttribute(CoreNodeUtility.SOURCE_RULES))
        {
            appliedSourceTreeRules = refNode.getAttribute(CoreNodeUtility.SOURCE_RULES);
            matches = !(appliedSourceTreeRules == null || "".equals(appliedSourceTreeRules));
        } else
        {
            matches = false;
        }
    }

    /**
     * Re-resolves from the session root, preferring refPath; an unresolvable path gives an empty
     * list instead of an exception.
     */
    @Override
    public Collection<SourceTreeNode> getChildren(boolean sorted, CoreDataSession session, Locale locale)
    {
        try
        {
            CoreNode location = session.getRoot().evalToNode(refPath != null ? refPath : realPath);
            List<CoreNode> unfilteredChildren = sorted ? location.getChildrenSortedForPresentation()
                    : location.getChildren();
            List<SourceTreeNode> filteredChildren = new ArrayList<>();
            for (CoreNode child : unfilteredChildren)
            {
                processChildren(locale, filteredChildren, child);
            }
            return filteredChildren;
        } catch (CoreExpressionException e)
        {
            return Collections.emptyList();
        }
    }

    /**
     * Keeps only equipment children. A type-3 child is replaced by its target node, while its own
     * path becomes the new wrapper's refPath, so the wrapper shows the target but still navigates
     * through the reference.
     */
    private void processChildren(Locale locale, List<SourceTreeNode> filteredChildren, CoreNode child)
    {
        // category 8 = equipment
        if (child.isInCategory(8))
        {
            String refNodePath = null;
            if (child.getNodeType() == 3)
            {
                refNodePath = child.getPath();
                if (helper == null)
                {
                    helper = new SourceTreeNodeHelper();
                }
                child = helper.getTargetCoreNode(child);
            }
            filteredChildren.add(new SourceTreeNodeImpl(child, refNodePath, locale));
        }
    }

    /**
     * SourceTreeCoreHelper.findChildTreeNodes strips this prefix again; for example refPath
     * /trees/t/a gives ABSPATH:1:/trees/t/a.
     */
    @Override
    public String getLookupString()
    {
        return "ABSPATH:1:" + (refPath != null ? refPath : realPath);
    }

    @Override
    public String getDisplayName(Locale locale)
    {
        return displayName;
    }

    @Override
    public SourceTreeNodeType getType()
    {
        return type;
    }

    /**
     * Always the target node's path, even for a node reached through a reference.
     */
    @Override
    public String getPath()
    {
        return realPath;
    }

    @Override
    public String getDisplayPath(Locale locale)
    {
        return displayPath;
    }

    @Override
    public boolean hasParent()
    {
        return parentPresent;
    }

    @Override
    public boolean isAMatch()
    {
        return matches;
    }

    @Override
    public String getIconUrl()
    {
        return iconUrl;
    }

    /**
     * With a reference path, the parent check applies to the reference entry, not to the target; a
     * failed evaluation counts as no parent.
     */
    private void checkForParent(CoreNode location)
    {
        if (refPath != null)
        {
            try
            {
                CoreNode originNode = location.evalToNode(refPath);
                parentPresent = originNode.getParent() != null;
            } catch (CoreExpressionException e)
            {
                parentPresent = false;
            }
        } else
        {
            parentPresent = location.getParent() != null;
        }

    }

    @Override
    public boolean hasChildren()
    {
        return childrenPresent;
    }

    /**
     * Like checkForParent, it inspects the reference entry when present and counts only equipment
     * children, the same filter processChildren applies.
     */
    private void checkForChildren(CoreNode location)
    {
        if (refPath != null)
        {
            try
            {
                CoreNode originNode = location.evalToNode(refPath);
                childrenPresent = originNode.hasChildrenOfCategory(8);
            } catch (CoreExpressionException e)
            {
                childrenPresent = false;
            }
        } else
        {
            childrenPresent = location.hasChildrenOfCategory(8);
        }
    }

    static class SourceTreeNodeHelper
    {
        CoreNode getTargetCoreNode(CoreNode ref)
        {
            return CoreNodeUtility.getTargetCoreNode(ref);
        }
    }
}
