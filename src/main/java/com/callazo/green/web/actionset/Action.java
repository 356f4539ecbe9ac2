/*
 * Models one named action in an action set, holding an ordered list of ActionCategory children,
 * which in turn hold ActionInstance objects and their Facets. addCategory sets each category's
 * back-reference, and instances use that chain to reach the owning ActionSet when they resolve
 * location paths. Location-aware queries delegate down the tree: a category counts for a location
 * only when one of its instances has a facet viewable there. getFallbackFacet tries the default
 * category first, then scans enabled categories and instances in list order to pick one facet.
 */
package com.callazo.green.web.actionset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Action implements ActionSetItem
{
    private String                       displayName;
    private String                       actionName;
    private List<ActionCategory>         actionCategories = new ArrayList<ActionCategory>();
    /**
     * Starts true and nothing in this class clears it, so a caller must call setDisabled(false)
     * for the action to count as enabled.
     */
    private boolean                      disabled         = true;
    private ActionSet                    parent;
    private String                       defaultCategory;
    private String                       hovertext;
    @SuppressWarnings("unchecked")
    private List<ActionCategory>         actionInstances  = new ArrayList();

    /**
     * Optional ordering for categories; while null, categories keep insertion order.
     */
    private Comparator<ActionCategory>   comparator;

    /**
     * Constructor
     *
     * @param actionName  non-null name of the action
     * @param displayName non-null name of the action to be used for display purpose
     * @param hoverText
     */
    public Action(@NotNull String actionName,@NotNull String displayName,String hoverText)
    {
        this.actionName = actionName;
        this.displayName = displayName;
        this.hovertext = hoverText;
    }
    
	/**
	 * Setting a comparator does not re-sort categories already added; the list is only sorted on
	 * the next addCategory call.
	 */
	public void setComparator(Comparator<ActionCategory> comparator)
    {
        this.comparator = comparator;
    }

    public String getDefaultCategory()
    {
        return defaultCategory;
    }

    public void setDefaultCategory(String defaultCategory)
    {
        this.defaultCategory = defaultCategory;
    }

    public void addCategory(ActionCategory category)
    {
		// Linking before adding lets instances under this category climb to this action's
		// ActionSet when they resolve their location path.
		category.setParent(this);
        actionCategories.add(category);
        if(comparator != null)
        {
        	// The whole list is re-sorted on every add, so each insert costs a full sort of all
        	// categories.
        	Collections.sort(actionCategories,comparator);
        }
    }

    /**
     * Returns the live list itself; categories added to it directly get neither the parent link
     * nor the sorting that addCategory applies.
     */
    public List<ActionCategory> getActionCategories()
    {
        return actionCategories;
    }

    /**
     * Case-insensitive and first match wins; returns null when nothing matches, including for a
     * null name, since equalsIgnoreCase(null) is false.
     */
    public ActionCategory getActionCategoryByName(String name)
    {
        for (Iterator iterator = actionCategories.iterator(); iterator.hasNext();)
        {
            ActionCategory category = (ActionCategory) iterator.next();
            if (category.getName().equalsIgnoreCase(name))
            {
                return category;
            }
        }
        return null;
    }

    /**
     * Builds a new list of only those categories with at least one instance that has a facet
     * viewable at the location, keeping list order; disabled categories are not excluded here.
     */
    public List<ActionCategory> getActionCategories(ActionLocation location)
    {
        List<ActionCategory> allowedActionCategories = new ArrayList<ActionCategory>();
        Iterator iter = actionCategories.iterator();
        while(iter.hasNext())
        {
            ActionCategory actionCategory = (ActionCategory)iter.next();
            if(!(actionCategory.getActionInstances(location).isEmpty()))
            {
                allowedActionCategories.add(actionCategory);
            }
        }
        return allowedActionCategories;
    }

    /**
     * Get an action category based on the name and location
     * @param name
     * @param location
     * @return the ActionCategory
     */
    public ActionCategory getActionCategoryByName(String name, ActionLocation location)
    {
        // The location argument takes no part in the match, so this is the same case-insensitive,
        // first-by-name search as the one-argument form.
        for (Iterator iterator = actionCategories.iterator(); iterator.hasNext();)
        {
            ActionCategory actionCategory = (ActionCategory) iterator.next();
            if (actionCategory.getName().equalsIgnoreCase(name))
            {
                return actionCategory;
            }
        }
        return null;
    }

    /**
     * Example: if defaultCategory names a category whose fallback facet is disabled, the scan
     * below moves on and returns the first non-null fallback from an enabled instance in an
     * enabled category.
     */
    public Facet getFallbackFacet(ActionLocation location)
    {
        //First, check the default category
        if(defaultCategory != null)
        {
            // The default category is used even if it is disabled itself; only the facet it yields
            // is checked for being disabled.
            ActionCategory category = getActionCategoryByName(defaultCategory,location);

            if(category != null)
            {
                Facet defaultFacet = category.getFallbackFacet(location);

                if(defaultFacet != null && !(defaultFacet.isDisabled()))
                {
                    return defaultFacet;
                }
            }
        }

        //Check all enabled categories
        for (Iterator iterator = actionCategories.iterator(); iterator.hasNext();)
        {
            ActionCategory actCat = (ActionCategory) iterator.next();
            if(!(actCat.isDisabled()))
            {
                // Only instances with a facet viewable at the location come back, so instances
                // filtered out for this location are never tried.
                List actionInstances = actCat.getActionInstances(location);
                Iterator iter2 = actionInstances.iterator();
                while(iter2.hasNext())
                {
                    ActionInstance actInst = (ActionInstance)iter2.next();
                    if(!(actInst.isDisabled()))
                    {
                        // ActionInstance.getFallbackFacet yields only an enabled, viewable facet
                        // or null, so no further disabled check is needed here.
                        Facet defaultFacet = actInst.getFallbackFacet(location);
                        if(defaultFacet != null)
                        {
                            return defaultFacet;
                        }
                    }
                }
            }
        }
        // Null means that no default and no enabled category or instance produced a facet for this
        // location.
        return null;
    }

    @Override
    @NotNull
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    @NotNull
    public String getName()
    {
        return actionName;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }

    protected boolean isEmpty()
    {
        return actionCategories == null || actionCategories.size()==0;
    }

    public ActionSet getParentActionSet()
    {
        return parent;
    }

    public void setParentActionSet(ActionSet as)
    {
        this.parent = as;
    }

    @Override
    public String toString()
    {
        return getName() + " (" + getDisplayName() + ") disabled="+isDisabled();
    }
    
    public String getHoverText(){
    	return hovertext;
    }

}
