package com.callazo.green.common.web;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parts of a location URL in the web UI: a GQL path (or a list of dbids), the action set,
 * action, action category, action instance and facet, and further query parameters.
 * {@link UrlBuilder} turns it into a URL.
 */
public class UrlBean
{
    private String gqlPath;
    /**
     * Alternative to gqlPath; a null or empty array counts as no dbids (see hasDbids).
     */
    private Long[] dbids;
    private String actionSet;
    private String action;
    private String actionCategory;
    private String actionInstance;
    private String facet;
    private boolean absolute;
    private boolean findFirst;
    /**
     * A LinkedHashMap keeps parameters in the order they were added. The field is final, so
     * callers fill it through getParameters rather than replacing it.
     */
    private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

    /**
     * Leaves every string and the dbids null and both flags false; fill it in with the setters.
     */
    public UrlBean()
    {
    }

    /**
     * @param absolute whether gqlPath is a full path from the root rather than relative to a
     *                 reference node
     */
    public UrlBean(String gqlPath, String actionSet, String action, String actionCategory, String actionInstance,
                   String facet, boolean absolute)
    {
        this.gqlPath = gqlPath;
        this.actionSet = actionSet;
        this.action = action;
        this.actionCategory = actionCategory;
        this.actionInstance = actionInstance;
        this.facet = facet;
        this.absolute = absolute;
    }

    public String getGqlPath() { return gqlPath; }

    public void setGqlPath(String gqlPath) { this.gqlPath = gqlPath; }

    public Long[] getDbids() { return dbids; }

    /**
     * Keeps the array as given, not a copy, so later changes to it show through.
     */
    public void setDbids(Long[] dbids) { this.dbids = dbids; }

    /**
     * An empty array is treated the same as null.
     */
    public boolean hasDbids() { return dbids != null && dbids.length > 0; }

    public String getActionSet() { return actionSet; }

    public void setActionSet(String actionSet) { this.actionSet = actionSet; }

    public String getAction() { return action; }

    public void setAction(String action) { this.action = action; }

    public String getActionCategory() { return actionCategory; }

    public void setActionCategory(String actionCategory) { this.actionCategory = actionCategory; }

    public String getActionInstance() { return actionInstance; }

    public void setActionInstance(String actionInstance) { this.actionInstance = actionInstance; }

    public String getFacet() { return facet; }

    public void setFacet(String facet) { this.facet = facet; }

    public boolean isAbsolute() { return absolute; }

    public void setAbsolute(boolean absolute) { this.absolute = absolute; }

    /** Whether the tree should jump to the first node that offers the requested action. */
    public boolean isFindFirst() { return findFirst; }

    public void setFindFirst(boolean findFirst) { this.findFirst = findFirst; }

    /** Further query parameters, in insertion order; the live map. */
    public Map<String, Object> getParameters() { return parameters; }

    /**
     * The dbids, absolute and findfirst parts appear only when set; unset strings print as "null".
     */
    public String toString()
    {
        return "UrlBean[path=" + gqlPath + (hasDbids() ? " dbids=" + Arrays.toString(dbids) : "") + " as=" + actionSet
                + " a=" + action + " c=" + actionCategory + " i=" + actionInstance + " f=" + facet
                + (absolute ? " absolute" : "") + (findFirst ? " findfirst" : "") + "]";
    }
}
