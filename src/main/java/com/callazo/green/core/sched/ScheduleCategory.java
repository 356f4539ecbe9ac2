package com.callazo.green.core.sched;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreNodeUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A schedule category (occupancy, or a user-defined boolean or multi-state category) as stored
 * under {@code #schedulecategories}: the category node holds
 * <ul>
 * <li>{@code valueType} - VALUE attribute 401 (boolean) or 409 (multi-state),</li>
 * <li>{@code allowedValues} - one child per value the schedules of the category may give,</li>
 * <li>{@code defaultValue} - reference (TARGET) to the allowed value used when no schedule applies,</li>
 * <li>{@code levels} - the priority levels of the category.</li>
 * </ul>
 */
public class ScheduleCategory
{
    /** Reference name of the occupancy category. */
    public static final String OCCUPANCY = "occupancy";
    /** Reference name of the interoperable occupancy category (converted to occupancy). */
    public static final String INTEROP_OCCUPANCY = "interop_occupancy";

    /**
     * VALUE of the valueType child for a boolean category; 409 below marks a multi-state one.
     */
    public static final int TYPE_BOOLEAN = 401;
    public static final int TYPE_MULTISTATE = 409;

    private final CoreNode baseNode;

    /**
     * @throws CoreNotFoundException when the node is not a schedule category (has no allowed values)
     */
    public ScheduleCategory(CoreNode categoryNode) throws CoreNotFoundException
    {
        // A null node is a programming error, not a missing category, so it gets an unchecked
        // exception.
        if (categoryNode == null)
            throw new IllegalArgumentException("Schedule category node must not be null");
        // Only the presence of allowedValues is tested; defaultValue and levels may still be
        // missing.
        if (!categoryNode.hasChild("allowedValues"))
            throw new CoreNotFoundException("Node " + categoryNode.getReferenceName() + " is not a schedule category: no allowed values");
        this.baseNode = categoryNode;
    }

    /**
     * The category with the given reference name (or key).
     */
    public ScheduleCategory(CoreDataSession session, String categoryName) throws CoreNotFoundException
    {
        this(findCategoryNode(session, categoryName));
    }

    private static CoreNode findCategoryNode(CoreDataSession session, String categoryName) throws CoreNotFoundException
    {
        CoreNode base = getScheduleCategoryBase(session);
        for (Iterator it = base.getChildren().iterator(); it.hasNext();)
        {
            CoreNode cat = (CoreNode)it.next();
            // The reference name matches in any case, the key only exactly. The first matching
            // child in child order wins.
            if (cat.getReferenceName().equalsIgnoreCase(categoryName) || categoryName.equals(cat.getAttribute(CoreNode.KEY)))
                return cat;
        }
        throw new CoreNotFoundException("Schedule category " + categoryName + " not found");
    }

    /**
     * @return the node holding all schedule categories
     */
    public static CoreNode getScheduleCategoryBase(CoreDataSession session) throws CoreNotFoundException
    {
        try
        {
            return session.getRoot().evalToNode("#schedulecategories");
        }
        catch (CoreExpressionException e)
        {
            // Only the message of the expression failure is kept.
            throw new CoreNotFoundException("Cannot find the schedule categories: " + e.getMessage());
        }
    }

    /**
     * @return the category nodes
     */
    public static List<CoreNode> getAllCategories(CoreDataSession session)
    {
        try
        {
            // A copy, so callers may change the list without touching the children.
            return new ArrayList<CoreNode>(getScheduleCategoryBase(session).getChildren());
        }
        catch (CoreNotFoundException e)
        {
            // A tree without the categories node is an integrity error, so this method throws
            // unchecked.
            throw new CoreIntegrityException("The schedule categories are missing", e);
        }
    }

    /**
     * @return a ScheduleCategory for each category
     */
    public static List<ScheduleCategory> getAllCategoryObjects(CoreDataSession session)
    {
        List<ScheduleCategory> result = new ArrayList<ScheduleCategory>();
        for (CoreNode node : getAllCategories(session))
        {
            try
            {
                // Children without allowedValues are skipped rather than failing the whole list.
                result.add(new ScheduleCategory(node));
            }
            catch (CoreNotFoundException e)
            {
                // a node below the categories that is no category is left out
            }
        }
        return result;
    }

    public CoreNode getBaseNode()
    {
        return baseNode;
    }

    public String getReferenceName()
    {
        return baseNode.getReferenceName();
    }

    /**
     * @return the KEY attribute, or the reference name when the category has no key
     */
    public String getKeyOrReferenceName()
    {
        String key = baseNode.getAttribute(CoreNode.KEY);
        // An empty key counts as no key.
        return key == null || key.length() == 0 ? getReferenceName() : key;
    }

    public String getDisplayName()
    {
        return baseNode.getDisplayName();
    }

    public String getSysLangDisplayName()
    {
        return baseNode.getDisplayName(LanguageManager.getSystemLocale());
    }

    /**
     * @return 401 for a boolean category, 409 for a multi-state one (0 when not set)
     */
    public int getAllowedType()
    {
        try
        {
            // A missing valueType child or VALUE attribute gives 0, so the category is then
            // neither boolean nor multi-state.
            return baseNode.getChild("valueType").getIntAttribute(CoreNode.VALUE, 0);
        }
        catch (CoreNotFoundException e)
        {
            return 0;
        }
    }

    public boolean isBoolean()
    {
        return getAllowedType() == TYPE_BOOLEAN;
    }

    public boolean isMultiState()
    {
        return getAllowedType() == TYPE_MULTISTATE;
    }

    /**
     * @return the allowed value nodes
     */
    public List<CoreNode> getAllowedValues() throws CoreNotFoundException
    {
        return new ArrayList<CoreNode>(baseNode.getChild("allowedValues").getChildren());
    }

    /**
     * @return the allowed value node whose VALUE attribute is the given value
     */
    public CoreNode getAllowedValueNode(String value) throws CoreNotFoundException
    {
        return baseNode.getChild("allowedValues").getChildByAttribute(CoreNode.VALUE, value);
    }

    /**
     * @return the allowed value node with the given reference name, else the one with that value;
     *         null for no name (an empty transition)
     */
    public CoreNode getAllowedValueRefNode(String name) throws CoreNotFoundException
    {
        if (name == null)
            return null;
        CoreNode allowed = baseNode.getChild("allowedValues");
        try
        {
            // Reference name first, then VALUE. A name that matches neither fails with
            // CoreNotFoundException from getChildByAttribute.
            return allowed.getChild(name);
        }
        catch (CoreNotFoundException e)
        {
            return allowed.getChildByAttribute(CoreNode.VALUE, name);
        }
    }

    /**
     * @return the reference node pointing (TARGET) at the default value
     */
    public CoreNode getDefaultValueRef() throws CoreNotFoundException
    {
        return baseNode.getChild("defaultValue");
    }

    /**
     * @return the allowed value node that is the category's default
     */
    public CoreNode getDefaultValueNode() throws CoreNotFoundException
    {
        return getDefaultValueRef().getCoreNodeAttribute(CoreNode.TARGET);
    }

    /**
     * @return the priority level nodes, in order
     */
    public List<CoreNode> getLevels() throws CoreNotFoundException
    {
        return new ArrayList<CoreNode>(baseNode.getChild("levels").getChildren());
    }

    /**
     * @return the display name of the level whose KEY (or VALUE) attribute is the priority, else of
     *         the level at that position; the number itself when there is no such level
     */
    public String getLevelName(int priority) throws CoreNotFoundException
    {
        List<CoreNode> levels = getLevels();
        String p = String.valueOf(priority);
        for (CoreNode level : levels)
        {
            // An explicit KEY or VALUE takes precedence over position.
            if (p.equals(level.getAttribute(CoreNode.KEY)) || p.equals(level.getAttribute(CoreNode.VALUE)))
                return level.getDisplayName();
        }
        // Position is 0-based. For example, priority 2 with no matching KEY or VALUE names the
        // third level.
        if (priority >= 0 && priority < levels.size())
            return levels.get(priority).getDisplayName();
        return p;
    }

    /**
     * @return the transition nodes of the level's default (weekly) schedule, in order; empty when
     *         the level has none
     */
    public List getDefaultScheduleForLevel(CoreNode levelNode)
    {
        try
        {
            return CoreNodeUtility.sort(new ArrayList<CoreNode>(levelNode.getChild("defaultSchedule").getChildren()));
        }
        catch (CoreNotFoundException e)
        {
            // A level without defaultSchedule gives an empty list; a new list is returned each
            // time.
            return new ArrayList();
        }
    }

    public boolean equals(Object o)
    {
        // Equal when the base nodes have the same dbid, so two objects built for one node are
        // equal.
        return o instanceof ScheduleCategory && ((ScheduleCategory)o).baseNode.getDbid() == baseNode.getDbid();
    }

    public int hashCode()
    {
        // The dbid is truncated to int. Equal dbids still give equal hashes, which keeps this
        // consistent with equals.
        return (int)baseNode.getDbid();
    }

    public String toString()
    {
        return getReferenceName();
    }
}
