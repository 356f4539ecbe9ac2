package com.callazo.green.web.actionset;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.actionset.sorting.ActionSetItemComparator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The Action Instance is an instance of an action which points to a location where the Action Facets will apply. This
 * is a container for the Facets and includes the display name of the Action Instance and the Location where
 * the Facets apply.
 *
 */
public class ActionInstance implements ActionSetItem
{
    private static final CJTrace trace = new CJTrace(ActionInstance.class);
    private String               displayName;
    private String               name;
    private boolean              disabled = true;
    private ActionCategory       parent;
    private String               defaultFacet;
    private String               location;
    private String               uniqueId;
    private List<Facet>          facets = new ArrayList<Facet>();
    /**
     * Each instance has its own facet ordering rules. Package-visible so other code in this
     * package can adjust them.
     */
    ActionSetItemComparator facetComparator = new ActionSetItemComparator();

    /**
     * The Constructor
     *
     * @param name non-null reference name
     * @param displayName non-null display name
     */
    public ActionInstance(@NotNull String name,@NotNull String displayName,String location)
    {
        this.name = name;
        this.displayName = displayName;
        this.location = location;
    }

    /**
     * Method will add the facet provided to the instance. It will also replace any existing facets in the list that
     * have the same name
     * 
     * @param facet
     */
    public void addFacet(Facet facet)
    {
        if(!(facet.isDisabled()))
        {
            this.disabled = false;
        }
        if (facet.hasPath())
        {
            Facet existing = getFacetByName(facet.getName());
            if (existing != null)
            {
                replaceFacet(existing, facet);
            }
            else
            {
                facets.add(facet);
                facet.setParent(this);
            }
        }
        else
        {
            if(trace.general)
            {
                trace.error("Facet " + facet.toString() + " does not have a path, not included in instance " + this.toString());
            }
        }
    }

    public ActionSetItemComparator getFacetComparator()
    {
        return facetComparator;
    }

    /**
     * Records the current facet order as comparator rules, so a later sortFacets call keeps this
     * order.
     */
    protected void preserveCurrentOrder()
    {
        facetComparator.createRulesForCurrentOrder(facets);
    }

    /**
     * This method will sort the list of facets based on the settings added to the comparator.
     */
    public void sortFacets()
    {
        getFacetComparator().sort(facets);
    }

    /**
     * Keeps the list position when the existing facet is present, and appends otherwise. The old
     * facet is detached in either case. The old facet must not be null, because setParent is
     * called on it.
     */
    public void replaceFacet(Facet existing, Facet facet)
    {
        int index = facets.indexOf(existing);
        if (index < 0)
        {
            facets.add(facet);
            if(trace.detail)
            {
                trace.info("Added a facet " + facet.getName());
            }
        }
        else
        {
            facets.remove(existing);
            facets.add(index, facet);
            if(trace.detail)
            {
                trace.info("Replaced a facet " + facet.getName());
            }
        }
        existing.setParent(null);
        facet.setParent(this);
    }

    public String getDefaultFacet()
    {
        return defaultFacet;
    }

    public void setDefaultFacet(Facet facet)
    {
        this.defaultFacet = facet.getName();
    }

    public void setDefaultFacet(String facetStr)
    {
        this.defaultFacet = facetStr;
    }

    /**
     * A null location falls back to the path of the owning ActionSet. This needs the full chain of
     * parent links to be set, or it throws a NullPointerException.
     */
    public String getLocationPath()
    {
        if(location == null)
        {
            return parent.getParentAction().getParentActionSet().getLocationPath();
        }
        else
        {
            return location;
        }
    }

    /**
     * @return the unique id assigned to this action instance
     */
    public String getUniqueId()
    {
        return uniqueId;
    }

    /**
     * @param uniqueId
     */
    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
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
        return name;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }

    public boolean isEmpty()
    {
        return facets == null || facets.size()==0;
    }

    /**
     * Method will return the list of facets that the instance contains
     *
     * @return a List of Facets
     */
    public List<Facet> getFacets()
    {
        return facets;
    }

    /**
     * Method will return the Facet with the supplied name. Will return a null value if a match is not found.
     * 
     * @param name
     * @return
     */
    public Facet getFacetByName(String name)
    {
        for (Iterator iterator = facets.iterator(); iterator.hasNext();)
        {
            Facet facet = (Facet) iterator.next();
            if (facet.getName().equalsIgnoreCase(name))
            {
                return facet;
            }
        }
        return null;
    }

    /**
     * Facet viewability is judged at the node reached by evaluating the ActionSet's path from the
     * given location, not at the location itself. If that evaluation fails, the result is an empty
     * list rather than an exception.
     */
    public List<Facet> getFacets(ActionLocation location)
    {
        try
        {
            ActionLocation mylocation = location.findLocation(this.parent.getParentAction().getParentActionSet().getLocationPath());
            List<Facet> allowedFacetsList = new ArrayList<Facet>();

            for (Facet facet : facets)
            {
                if (facet.isViewable(mylocation))
                {
                    allowedFacetsList.add(facet);
                }
            }

            return allowedFacetsList;
        }
        catch(CoreExpressionException e)
        {
            return new ArrayList<Facet>(0);
        }
    }

    /**
     * Only the first facet with a matching name is considered. If that facet is not viewable, the
     * result is null even when a later facet has the same name.
     */
    public Facet getFacetByName(String name, ActionLocation location)
    {
        try
        {
            ActionLocation mylocation = location.findLocation(this.parent.getParentAction().getParentActionSet().getLocationPath());

            for (Iterator iterator = facets.iterator(); iterator.hasNext();)
            {
                Facet facet = (Facet) iterator.next();
                if (facet.getName().equalsIgnoreCase(name))
                {
                    if(facet.isViewable(mylocation))
                    {
                        return facet;
                    }
                    return null;
                }
            }
            return null;
        }
        catch(CoreExpressionException e)
        {
            return null;
        }
    }

    /**
     * The default facet is tried first and must be enabled and viewable. If it is not, the first
     * facet in list order that is both enabled and viewable wins. Any failure in path evaluation
     * gives null.
     */
    public Facet getFallbackFacet(ActionLocation location)
    {
        try
        {
            ActionLocation mylocation = location.findLocation(this.parent.getParentAction().getParentActionSet().getLocationPath());

            //First check the default facet
            if(defaultFacet != null)
            {
                Facet facet = getFacetByName(defaultFacet, location);

                if (facet != null && !(facet.isDisabled()))
                {
                    return facet;
                }
            }

            //Check/return the first enabled and viewable facet
            for (Facet facet : facets)
            {
                if(!facet.isDisabled() && facet.isViewable(mylocation))
                {
                    return facet;
                }
            }
            return null;
        }
        catch(CoreExpressionException e)
        {
            return null;
        }
    }

    public ActionCategory getParentActionCategory()
    {
        return parent;
    }

    void setParent(ActionCategory actionCat)
    {
        parent = actionCat;
    }

    @Override
    public String toString()
    {
        return getName() + " (" + getDisplayName() + ") disabled=" + isDisabled() + " - " + getLocationPath();
    }

    /**
     * A plain concatenation with no separators. For example, the names "a" and "bc" give the same
     * result as "ab" and "c".
     */
    public String getVersionId()
    {
        ActionCategory cat = getParentActionCategory();
        Action action = cat.getParentAction();
        ActionSet as = action.getParentActionSet();
        return as.getVersionId() + action.getName() + cat.getName() + getName();
    }
}
