/*
 * Lists the category definitions beneath a set-definition node, filtered by the options given at
 * construction and then ordered by the node's sort type. getChildren keeps only categories the
 * operator may view, can drop those the operator lacks privilege for at the session's current
 * location, can hide the default and system categories, and then sorts with the comparator named
 * by SORT_TYPE.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.ComparatorFactory;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.coreaccess.CoreSetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.util.CategoryHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Set Definition Value Binder that only considers Categories.
 */
public class CategorySetDefValueBinder extends SetDefValueBinder
{
    /**
     * All options default to false, so the no-argument constructor keeps every viewable category.
     */
    boolean excludeSystemCategories = false;
    boolean excludeDefaultCategory = false;
    boolean excludeIfOperNotPriviledged = false;

    /**
     * Each constant is the string that switches its option on.
     */
    public static final String HIDE_SYSTEM_CATEGORIES = "true";
    public static final String HIDE_DEFAULT_CATEGORY = "true";
    public static final String HIDE_OPER_NO_PRIV = "true";

    public static final String DEFAULT_CATEGORY = "default";

    public CategorySetDefValueBinder()
    {
    }

    /**
     * Options are positional and case-insensitive; for example {"TRUE", "no"} excludes system
     * categories only, and positions past the end of args stay false.
     */
    public CategorySetDefValueBinder(String[] args)
    {
        excludeSystemCategories = (args.length > 0) ? "true".equalsIgnoreCase(args[0]) : false;
        excludeDefaultCategory = (args.length > 1) ? "true".equalsIgnoreCase(args[1]) : false;
        excludeIfOperNotPriviledged = (args.length > 2) ? "true".equalsIgnoreCase(args[2]) : false;
    }

    protected List getChildren(SetDefinitionAssociation assoc)
    {
        // The association must be a CoreSetDefinitionAssociation or the cast throws.
        CoreNode def = ((CoreSetDefinitionAssociation) assoc).getNode();
        List children = new ArrayList();
        CoreDataSession session = def.getSession();

        for (Object child : def.getChildren())
        {
            CoreNode categoryDefNode = (CoreNode) child;
            if (categoryDefNode.hasViewPriv())
            {
                // Check that operator has priv in the context of the set def
                if (excludeIfOperNotPriviledged)
                {
                    try
                    {
                        // The current location is resolved again for each category; an
                        // InvalidLocationException skips just that category.
                        CoreNode curLoc = ((PlatformUserSession) session.getUserSession()).getLocationObject().getInstanceLocationNode(session);
                        if (!CategoryHelper.isOperatorPriviledgedForCategory(categoryDefNode, curLoc))
                            continue;
                    }
                    catch (InvalidLocationException e)
                    {
                        continue;
                    }
                }
                String refName = categoryDefNode.getReferenceName();
                // Process options to not show selected items.
                if ((excludeDefaultCategory && DEFAULT_CATEGORY.equals(refName))
                        || (excludeSystemCategories && !(DEFAULT_CATEGORY.equals(refName) ) && CategoryHelper.isSystemCategory(categoryDefNode)) )
                    continue;
                children.add(categoryDefNode);
            }
        }

        // place children in correct order
        String sortType = def.getAttribute(CoreNodeConstants.SORT_TYPE);
        // With no sort type, or when the comparator lookup or the sort throws CJRuntimeException,
        // the categories keep the order in which getChildren returned them.
        if (sortType != null)
        {
            try
            {
                Collections.sort(children, ComparatorFactory.getInstance().getComparator(sortType));
            }
            catch (CJRuntimeException e)
            {  // don't sort it
            }
        }
        return children;
    }
}
