/*
 * Groups ActionInstance objects under one parent Action and chooses among them for a given
 * location. addInstance links each instance back to this category, which instances need in order
 * to reach the action set's location path, and keeps the list sorted when a comparator is set.
 * Location queries keep only the instances whose facets are viewable at that location.
 * getFallbackFacet tries the named default instance before scanning the rest. The promote and
 * show-single flags are only stored and reported here.
 */
package com.callazo.green.web.actionset;

import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ActionCategory implements ActionSetItem
{

    private String displayName;
    private String name;
    /**
     * Starts true and changes only through setDisabled; Action.getFallbackFacet skips categories
     * left disabled in its scan.
     */
    private boolean disabled = true;
    private Action parent;
    private String defaultInstance;
    private boolean promoteInstances = false;
    private boolean showSingleInstances = false;
    private List<ActionInstance> actionInstances = new ArrayList<ActionInstance>();
	private Comparator<ActionInstance> comparator;
	private static final CJTrace trace = new CJTrace(ActionCategory.class);
    public ActionCategory(@NotNull String name,@NotNull String displayName)
    {
        this.displayName = displayName;
        this.name = name;
    }

    
    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }

    /**
     * Set by Action.addCategory. ActionInstance location lookups follow this link through
     * getParentAction to the action set, so they depend on it being set first.
     */
    public void setParent(Action action)
    {
        parent = action;
    }

    public String getDefaultInstance()
    {
        return defaultInstance;
    }

    public void setDefaultInstance(String defaultInstance)
    {
        this.defaultInstance = defaultInstance;
    }
    
	@SuppressWarnings("unchecked")
	public void addInstance(ActionInstance actInst)
    {
		actInst.setParent(this);
		actionInstances.add(actInst);
    	if(comparator != null)
        {
	        // Re-sorts the whole list on each add; a comparator set later does not reorder
	        // instances that were added before it.
	        Collections.sort(actionInstances,comparator);
        }
    }
    

	/**
     * @param comparator the comparator to set
     */
    public void setComparator(Comparator<ActionInstance> comparator) {
    	this.comparator = comparator;
    }

    /**
     * Returns the HashMap stored under key, or null when the map is null or has no entry; a value
     * of another type makes the cast throw ClassCastException.
     */
    HashMap getActionInfoHashForInstance(String key, HashMap instanceMap)
    {
        HashMap actionInfo = null;

        if(instanceMap != null)
        {
            actionInfo = (HashMap)instanceMap.get(key);
        }
        return actionInfo;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;

    }

    @Override
    public String getName()
    {
        return name;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public boolean areInstancesPromotable()
    {
        return promoteInstances;
    }

    public void setPromoteInstances(boolean value)
    {
        this.promoteInstances = value;
    }

    public boolean areSingleInstancesShown()
    {
        return showSingleInstances;
    }

    public void setShowSingleInstances(boolean value)
    {
        this.showSingleInstances = value;
    }

    public boolean isEmpty()
    {
        return actionInstances == null || actionInstances.size()==0;
    }

    /**
     * Returns the live list, so direct additions skip the parent link and sorting.
     */
    public List<ActionInstance> getActionInstances()
    {
        return actionInstances;
    }

    /**
     * Get the list of action instances that are relevant and applicable to the supplied location
     * @param location
     * @return
     */
    public List<ActionInstance> getActionInstances(ActionLocation location)
    {
        // ActionInstance.getFacets returns an empty list when the location path cannot be
        // evaluated, so such instances are dropped instead of failing the call.
        List<ActionInstance> allowedActionInstances = new ArrayList<ActionInstance>();
        Iterator iter = actionInstances.iterator();
        while(iter.hasNext())
        {
            ActionInstance actionInstance = (ActionInstance)iter.next();
            if(!(actionInstance.getFacets(location).isEmpty()))
            {
                allowedActionInstances.add(actionInstance);
            }
        }
        return allowedActionInstances;
    }

    /**
     * Case-insensitive and first match wins; null when nothing matches.
     */
    public ActionInstance getActionInstanceByName(String name)
    {
        for (Iterator iterator = actionInstances.iterator(); iterator.hasNext();)
        {
            ActionInstance actionInstance = (ActionInstance) iterator.next();
            if (actionInstance.getName().equalsIgnoreCase(name))
            {
                return actionInstance;
            }
        }
        return null;
    }

    /**
     * Example: if defaultInstance names an instance whose fallback facet is enabled, that facet is
     * returned at once; otherwise the first enabled instance with viewable facets whose own
     * fallback is non-null wins.
     */
    public Facet getFallbackFacet(ActionLocation location)
    {
        //First check the default instance
        if(defaultInstance != null)
        {
            // The default instance is looked up without location filtering and is used even if
            // disabled; its fallback facet must still be viewable and enabled.
            ActionInstance instance = getActionInstanceByName(defaultInstance);

            if(instance != null)
            {
                Facet defaultFacet = instance.getFallbackFacet(location);
                if (defaultFacet != null && !(defaultFacet.isDisabled()))
                {
                    return defaultFacet;
                }
            }

        }

        //Check/return the first enabled and viewable facet
        List actionInstances = getActionInstances(location);
        Iterator iter = actionInstances.iterator();
        while(iter.hasNext())
        {
            ActionInstance actInst = (ActionInstance)iter.next();
            // An instance stays disabled until an enabled facet is added or setDisabled(false) is
            // called, so instances holding only disabled facets are skipped.
            if(!(actInst.isDisabled()))
            {
                Facet defaultFacet = actInst.getFallbackFacet(location);
                if(defaultFacet != null)
                {
                    return defaultFacet;
                }
            }
        }
        return null;
    }

    public Action getParentAction()
    {
        return parent;
    }

    @Override
    public String toString()
    {
        return getName() + " (" + getDisplayName() + ") disabled="+isDisabled();
    }
}
