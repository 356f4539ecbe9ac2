/*
 * Tracks a user's current position as a tree node, held as dbids, plus one facet inside the action
 * set → action → category → instance → facet hierarchy. update turns a LocationRequest's UrlBean
 * into a node dbid, walks down the hierarchy by name, and takes the session's default facet at the
 * first level the URL leaves out. In its finally block it records the request's location count and
 * calls notifyAll, so threads waiting on this object's monitor are woken. updateCurrentFacet
 * re-resolves the current facet against a freshly fetched action set and falls back to update with
 * broader requests. The getCurrent* getters walk parent links up from currentFacet, so each of
 * them fails until a facet has been set.
 */
package com.callazo.green.web;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJSequenceException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionLocation;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.actionset.Facet;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds mutable navigation state; update, getCurrentFacet, getUrl and getTreeLocationNode
 * synchronize on the instance, while the other methods read fields without the lock.
 */
public class Location
{
    /**
     * Query parameter whose value, when present, replaces the facet's page in getCurrentPage and
     * makes doesCurrentPageExist return true without checking.
     */
    public static final String PAGE_OVERRIDE_PARAM = "page";
    public static final String LOCATION_COUNT_PARAM = "lcount";
    private static final CJTrace trace = new CJTrace(Location.class);
    /**
     * update, getTreeLocationNode and hasTreeLocationPathChanged treat element 0 as the current
     * node, while getTree reads the last element. The initial single dbid 1 lets a new Location
     * resolve a node before any update.
     */
    private Long[] treeLocationDbid = {(long)1};
    /**
     * Snapshot taken by update when saveOldLocation is true. The copy constructor does not copy
     * this field, so a snapshot never holds its own older snapshot.
     */
    private Location oldLocation = null;
    /**
     * Source of every getCurrent* result. It is null until an update succeeds, and update clears
     * it before resolving.
     */
    private Facet currentFacet;
    /**
     * Stays -1 until the first update ends. It is then set from the request's location count
     * whether update succeeded or threw.
     */
    private int count = -1;

    public int getCount()
    {
        return count;
    }

    public ActionSet getCurrentActionSet() throws InvalidLocationException
    {
        return getCurrentAction().getParentActionSet();
    }
    /**
     * Needs a previous update called with saveOldLocation true; before that oldLocation is null.
     */
    public ActionSet getPreviousActionSet() throws InvalidLocationException
    {
        return oldLocation.getCurrentActionSet();
    }
    public Action getCurrentAction() throws InvalidLocationException
    {
        return getCurrentActionCategory().getParentAction();
    }
    public ActionCategory getCurrentActionCategory() throws InvalidLocationException
    {
        return getCurrentActionInstance().getParentActionCategory();
    }
    /**
     * Each getter in this chain calls the one below it, so all of them end up throwing from
     * getCurrentFacet when no facet is set.
     */
    public ActionInstance getCurrentActionInstance() throws InvalidLocationException
    {
        return getCurrentFacet().getParentActionInstance();
    }
    public synchronized Facet getCurrentFacet() throws InvalidLocationException
    {
        if (currentFacet==null)
            throw new InvalidLocationException("Facet is undefined");
        return currentFacet;
    }
    
    /**
     * Reports false instead of throwing when no facet is set yet.
     */
    public boolean isRedirect()
    {
        try 
        {
            return getCurrentFacet().isRedirect();
        } 
        catch (InvalidLocationException e) 
        {            
        }            
        return false;
    }

    public Location()
    {
    }

    /**
     * Shares the same dbid array object. Within this class the field is only ever replaced, never
     * written into, so the copy keeps the old dbids after the source moves.
     */
    public Location(Location sourceLocation)
    {
        this.treeLocationDbid = sourceLocation.treeLocationDbid;
        this.currentFacet = sourceLocation.currentFacet;
    }

    /**
     * Resolves the request in this order: node, then action set, then facet by name or by default.
     * It returns the same request object. On any failure currentFacet may be left null, yet count
     * is still updated and waiters are still notified.
     */
    public synchronized LocationRequest update(LocationRequest locationRequest, PlatformUserSession parentUserSession, boolean saveOldLocation) throws InvalidLocationException, InvalidActionSetException
    {
        // If this is a new location, then archive the old location
        if (saveOldLocation)
            oldLocation = new Location(this);
        
        CoreDataSession cds = null;
        try
        {
            try 
            {
                cds = CoreDataSession.open(parentUserSession, 1);
            } 
            catch (CoreDatabaseException e) 
            {
                if (trace.general) trace.error("Could not open CoreDataSession to update location", e);
                // Turns the checked database error into a runtime exception. The finally block
                // still runs, so count is set and notifyAll fires.
                throw new CJRuntimeException("Could not open CoreDataSession to update location: "+e);
            }
            
            UrlBean urlBean = locationRequest.getUrlBean();
            
            // When only dbids are given, the path of the first dbid's node is filled in, so the
            // bean carries both forms.
            if (urlBean.hasDbids() && urlBean.getGqlPath()==null)
            {
                // This is a situation where the DBID path was specified, but the GQL path was not. In this case,
                // we splice in the path to get a doubly valid URL
                try 
                {
                    urlBean.setGqlPath(cds.getNode(urlBean.getDbids()[0]).getPath());
                } 
                catch (CoreNotFoundException e) 
                {
                    if (trace.general) trace.error("Could not find location in request using dbid path:'"+locationRequest, e);
                    throw new InvalidLocationException("Could not find location in request using dbid path:'"+locationRequest+"',"+e);
                }
            }
            
            if (trace.verbose) trace.info("Location requested: " + urlBean.getGqlPath() + "." + urlBean.getActionSet() + "." + urlBean.getAction() + "." + urlBean.getActionCategory() + "." + urlBean.getActionInstance() + "." + urlBean.getFacet() + " for wbs=" + parentUserSession.getId());
            
            //If the dbpath was given, just use that. If not, use the gql path
            if (urlBean.hasDbids())
                treeLocationDbid = urlBean.getDbids();
            else if (locationRequest.isAbsolute())
            {
                String gqlPath = urlBean.getGqlPath();
                if (gqlPath.length()<=0)
                    throw new InvalidLocationException("Absolute request with no gql path specified");
                try
                {
                    // Replaces the whole path with a single-element array holding the resolved
                    // node's dbid.
                    treeLocationDbid = new Long[]{cds.getRoot().evalToNode(gqlPath).getDbidObject()};
                }
                catch (CoreExpressionException e) 
                {
                    if (trace.general) trace.error("Invalid GQL Expression in request:'"+locationRequest, e);
                    throw new InvalidLocationException("Invalid GQL Expression in request:'"+locationRequest+"',"+e);
                }
            }
            else if (urlBean.getGqlPath().length()>0)
            {
                try
                {
                    CoreNode oldNode = cds.getNode(treeLocationDbid[0]);
                    treeLocationDbid = new Long[]{oldNode.evalToNode(urlBean.getGqlPath()).getDbidObject()};
                }
                catch (CoreExpressionException e) 
                {
                    if (trace.general) trace.error("Could not find old location when trying to get a new location using a relative path:'"+locationRequest, e);
                    throw new InvalidLocationException("Could not find location in request using relative path:'"+locationRequest+"',"+e);
                }
                catch (CoreNotFoundException e)
                {
                    if (trace.general) trace.error("Could not find location in request using relative path:'"+locationRequest, e);
                    throw new InvalidLocationException("Could not find location in request using relative path:'"+locationRequest+"',"+e);
                }               
            }
            
            // Throws InvalidLocationException if the chosen dbid no longer resolves to a node.
            CoreNode locationCoreNode = getTreeLocationNode(cds);
            ActionLocation location = new ActionLocation(locationCoreNode);
            
            String actionSetName = urlBean.getActionSet();
            // Same default set name that updateCurrentFacet uses for its fallback requests.
            if (actionSetName==null)
                 actionSetName = "action-set";
           
            ActionSet newActionSet = parentUserSession.getActionSetCache().getActionSet(locationCoreNode, actionSetName);

            // A set with no actions at this location is reported as InvalidActionSetException,
            // which updateCurrentFacet handles separately from InvalidLocationException.
            if (newActionSet.getActions(location).isEmpty())
            {
                throw new InvalidActionSetException("No action set found for " + locationCoreNode.getPath());
            }
            else
            {
                // Cleared first, so an exception anywhere below leaves no stale facet from the
                // previous location.
                currentFacet = null;
                
                // Each level named in the URL is looked up by name, and the first unnamed level is
                // passed to getDefaultFacet. For example, a URL naming only action "edit" resolves
                // that action and then calls getDefaultFacet(newAction, location).
                if (urlBean.getAction()==null)
                    currentFacet = parentUserSession.getDefaultFacet(newActionSet, location);
                else
                {
                    Action newAction = newActionSet.getActionByName(urlBean.getAction(), location);
                    if (newAction==null)
                        throw new InvalidLocationException("Bad location URI, specified action,'"+urlBean.getAction()+"' not found");
                    else if (urlBean.getActionCategory()==null)
                        currentFacet = parentUserSession.getDefaultFacet(newAction, location);
                    else
                    {
                        ActionCategory newActionCategory = newAction.getActionCategoryByName(urlBean.getActionCategory(), location);
                        if (newActionCategory==null)
                            throw new InvalidLocationException("Bad location URI, specified category,'"+urlBean.getActionCategory()+"' not found");
                        else if (urlBean.getActionInstance()==null)
                            currentFacet = parentUserSession.getDefaultFacet(newActionCategory, location);
                        else
                        {
                            // Unlike the other lookups, the instance is found by name without the
                            // location.
                            ActionInstance newActionInstance = newActionCategory.getActionInstanceByName(urlBean.getActionInstance());
                            if (newActionInstance==null)
                                throw new InvalidLocationException("Bad location URI, specified instance,'"+urlBean.getActionInstance()+"' not found");
                            else if (urlBean.getFacet()==null)
                                currentFacet = parentUserSession.getDefaultFacet(newActionInstance, location);
                            else
                            {
                                currentFacet = newActionInstance.getFacetByName(urlBean.getFacet(), location);
                                if (currentFacet==null)
                                    throw new InvalidLocationException("Bad location URI, specified facet,'"+urlBean.getFacet()+"' not found");
                            }
                        }
                    }
                }
            }

            // A default-facet lookup can return null, which is rejected here rather than left for
            // the getters.
            if (currentFacet==null)
                throw new InvalidLocationException("Can't find a default facet for Location specified in URI:"+locationRequest);
            
            if (trace.verbose) trace.info("Location changed to:"+getCurrentActionInstance().getLocationPath()+"."+getCurrentActionSet().getType()+"."+getCurrentAction().getName()+"."+getCurrentActionCategory().getName()+"."+getCurrentActionInstance().getName()+"."+getCurrentFacet().getName());
            return locationRequest;
        }
        finally
        {
            if (cds!=null)
                cds.close();
            
            // Runs on success and on failure. Because the method is synchronized, notifyAll is
            // called while this object's monitor is held.
            count = locationRequest.getLocationCount();
            if (trace.detail) trace.info("About to notify thread of location assignment.  Count=" + count + ", wbs=" + parentUserSession.getId());
            notifyAll();
        }
    }

    /**
     * Tries to keep the same facet in the action set of the current type now cached for the
     * current node. When that fails, it goes through update with the original URI, then with only
     * the set name, then with the default set. Exceptions from those fallback calls propagate.
     */
    public LocationRequest updateCurrentFacet(PlatformUserSession parentUserSession) throws InvalidLocationException, InvalidActionSetException
    {

        // if the facet is not set then simply select the default action set and facet.
        if (currentFacet==null)
        {
            if (trace.detail) trace.info("updatingCurrentFacet has no current facet, so using empty request");
            return update(new LocationRequest("", "action-set"), parentUserSession, false);
        }
        else if (trace.detail) trace.info("updatingCurrentFacet is looking for: " + currentFacet.toString());

        // The URI of the current facet is captured before anything changes, for use by the
        // fallback update.
        final LocationRequest originalRequest = new LocationRequest(LocationRequest.encodeLocationUri(currentFacet));

        LocationRequest request = null;
        CoreDataSession cds = null;

        try {
            cds = CoreDataSession.open(parentUserSession);

            Facet newFacet = null;

            CoreNode node = getTreeLocationNode(cds);

            ActionLocation location = new ActionLocation(node);
            // The set is fetched again from the cache by the current set's type, so it may differ
            // from the set the current facet came from.
            ActionSet newActionSet = parentUserSession.getActionSetCache().getActionSet(node, getCurrentActionSet().getType());

            Action newAction = newActionSet.getActionByName(getCurrentAction().getName(), location);

            if (newAction != null)
                newFacet = findFacetInNewActionSet(currentFacet, newAction, location);

            // A match is swapped in directly without calling update, so count is not changed and
            // no notifyAll happens on this path.
            if(newFacet != null)
            {
                currentFacet = newFacet;
                return new LocationRequest(LocationRequest.encodeLocationUri(currentFacet));
            }

            try {
                // update opens its own CoreDataSession, so two sessions are open while this call
                // runs.
                request = update(originalRequest, parentUserSession, false);
            }
            catch (InvalidLocationException lex) {
                // the current location is not valid - try resetting to the default of the currently selected action set type.
                if (trace.detail) trace.info("updatingCurrentFacet - current facet is not valid, so getting requested actionset only");
                // The location no longer resolves. The request keeps the original action set name
                // but has an empty path, so update leaves the node unchanged.
                return update(new LocationRequest("", originalRequest.getUrlBean().getActionSet()), parentUserSession, false);
            }
            catch (InvalidActionSetException aex) {
                // the current action set is not valid - use empty request and the default action set.
                if (trace.detail) trace.info("updatingCurrentFacet - current actionset is not valid, attempting to use default");
                return update(new LocationRequest("", "action-set"), parentUserSession, false);
            }
        } catch (CoreDatabaseException cdex) {
            if (trace.general) trace.error("Unable to get a core data session", cdex);
            throw new CJRuntimeException("Unable to get a core data session " + cdex);
        }
        finally
        {
            if (cds != null) cds.close();
        }

        return request;
    }

    /**
     * First tries the exact category, instance and facet names. Otherwise it scans every instance
     * of the action for one whose unique id matches the old facet's instance, ignoring case. It
     * returns null when neither search finds a match.
     */
    private Facet findFacetInNewActionSet(Facet oldFacet, Action newAction, ActionLocation location)
    {

        // We could search the entire new ActionSet for a matching Facet starting with the Facet closest to
        // getting a match and working down the chain in case the entire path is not found.  Since the actions
        // category and instance are most likely not used in the Action Set, we're going to short circuit
        // the search at the category and instance level but then get more gnarly.

        ActionCategory newActionCategory = newAction.getActionCategoryByName(oldFacet.getParentActionInstance().getParentActionCategory().getName(), location);

        if(newActionCategory != null)
        {
            ActionInstance newActionInstance = newActionCategory.getActionInstanceByName(oldFacet.getParentActionInstance().getName());

            if(newActionInstance != null)
            {
                Facet newFacet = newActionInstance.getFacetByName(oldFacet.getName(), location);

                if(newFacet != null)
                    return newFacet;
            }
        }

        // If we get here then either the ActionCategory or ActionInstance wasn't found in the new
        // ActionSet or the selected Facet wasn't found in the ActionInstance.  Now we have to iterate
        // through the entire tree to find a match which is based on the unique Ids of the ActionInstances.

        for(Iterator actionIter=newAction.getActionCategories(location).iterator(); actionIter.hasNext();)
        {
            final ActionCategory actionCategory = (ActionCategory)actionIter.next();

            for(Iterator catIter = actionCategory.getActionInstances(location).iterator(); catIter.hasNext();)
            {
                final ActionInstance actionInstance = (ActionInstance)catIter.next();

                // A null unique id on either side never counts as a match.
                if( (actionInstance.getUniqueId() != null) &&
                    (oldFacet.getParentActionInstance().getUniqueId() != null) &&
                    actionInstance.getUniqueId().equalsIgnoreCase(oldFacet.getParentActionInstance().getUniqueId()))
                {
                    // The first instance with a matching id decides the result, even if it has no
                    // facet of that name and null comes back.
                    return actionInstance.getFacetByName(oldFacet.getName(), location);
                }
            }
        }

        return null;
    }


    /**
     * Returns null instead of throwing when no facet is set. The dbid array is passed to the bean
     * as is.
     */
    public synchronized UrlBean getUrl()
    {
        try
        {
            UrlBean url = new UrlBean();
            url.setDbids(treeLocationDbid);
            url.setActionSet(getCurrentActionSet().getType());
            url.setAction(getCurrentAction().getName());
            url.setActionCategory(getCurrentActionCategory().getName());
            url.setActionInstance(getCurrentActionInstance().getName());
            url.setFacet(getCurrentFacet().getName());
            return url;
        }
        catch (InvalidLocationException e)
        {
            return null;
        }
    }

    /**
     * Loads the node for element 0 of the dbid path.
     */
    public synchronized CoreNode getTreeLocationNode(CoreDataSession session) throws InvalidLocationException
    {
        // 1. Make sure the treeLocationURI is initialized
        // 2. Use the session to get the CoreNode associated with the treeLocationURI
        // 3. If we can't find the node, throw an InvalidLocationException
        
        if (treeLocationDbid==null)
            throw new InvalidLocationException("Bad Location URI - location not initalized");
        try
        {
            return session.getNode(treeLocationDbid[0]);
        }
        catch (CoreNotFoundException e)
        {
            if (trace.general) trace.error("Bad Location URI - invalid Core DBID value "+Arrays.toString(treeLocationDbid),e);
            throw new InvalidLocationException("Bad Location URI - invalid Core DBID value "+Arrays.toString(treeLocationDbid));
        }
        catch (Throwable t)
        {
            // Something is very wrong with the session, so throw a CJSequenceException
            if ((session==null) || (!session.isHealthy()))
            {
                if (trace.detail) trace.info("Session either is null or is not healthy - throwing CJSequenceException");
                throw new CJSequenceException("Session has been closed - ignoring this exception");
            }
            throw new InvalidLocationException("getTreeLocationNode called on uninitialized Location");
        }
    }
    
    /**
     * Follows only one step. If the target node is itself in the checked category, it is returned
     * without being followed further.
     */
    public CoreNode getEvaluatedTreeLocation(CoreDataSession session) throws InvalidLocationException
    {
        CoreNode treeLocation = getTreeLocationNode(session);
        // follow LINK nodes to their target
        if(treeLocation.isInCategory(268435456))
        {
            try
            {
                treeLocation = treeLocation.getCoreNodeAttribute(CoreNode.TARGET);
            }
            catch(CoreNotFoundException e1)
            {
                if (trace.general) trace.error("Bad target "+treeLocation.getAttribute(CoreNode.TARGET)+" on LINK node at "+Arrays.toString(treeLocationDbid), e1);
                throw new InvalidLocationException("Bad target "+treeLocation.getAttribute(CoreNode.TARGET)+" on LINK node at "+Arrays.toString(treeLocationDbid));
            }
        }

        return treeLocation;
    }
    
    /**
     * Evaluates the current instance's location path from the root. Every failure, including
     * having no facet, is mapped the same way as in getTreeLocationNode.
     */
    public CoreNode getInstanceLocationNode(CoreDataSession session) throws InvalidLocationException
    {
        try 
        {
            return getLocationNode(getCurrentActionInstance(), session);
        }
        catch (Throwable t)
        {
            // Something is very wrong with the session, so throw a CJSequenceException
            if ((session==null) || (!session.isHealthy()))
            {
                if (trace.detail) trace.info("Session either is null or is not healthy - throwing CJSequenceException");
                throw new CJSequenceException("Session has been closed - ignoring this exception");
            }
            throw new InvalidLocationException("getInstanceLocationNode called on uninitialized Location");
        }
    }
    
    /**
     * Converts an expression error into CoreNotFoundException, so callers handle a single checked
     * type.
     */
    public CoreNode getLocationNode(ActionInstance instance, CoreDataSession cs) throws CoreNotFoundException
    {
        CoreNode locNode=null;
        
        try
        {
            locNode=cs.getRoot().evalToNode(instance.getLocationPath());
        }
        catch (CoreExpressionException e)
        {  
            throw new CoreNotFoundException(e.toString());
        }
        
        return locNode;
    }
    
    /**
     * Reports true when there is no snapshot. Only the first dbids are compared, so [1] and [1, 5]
     * count as unchanged.
     */
    public boolean hasTreeLocationPathChanged()
    {
        if (oldLocation==null)
            return true;
        return !treeLocationDbid[0].equals(oldLocation.treeLocationDbid[0]);
    }
    
    /**
     * Compares the dbid arrays element by element and the facets with equals. oldLocation and
     * count do not affect equality.
     */
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Location location = (Location) o;

        return Arrays.equals(treeLocationDbid, location.treeLocationDbid)
        && Objects.equals(currentFacet, location.currentFacet);
    }

    /**
     * Hashes the same two fields that equals compares, so equal locations hash alike.
     */
    public int hashCode()
    {
        int result = Objects.hash(currentFacet);
        result = 31 * result + Arrays.hashCode(treeLocationDbid);
        return result;
    }

    /**
     * Compares only the first dbid, by value. Two null arrays count as equal, and an empty array
     * on either side gives false.
     */
    public boolean isTreeLocationEqualTo(Location l)
    {
        boolean retVal = false;
        if(l != null)
        {
            if (treeLocationDbid == null && l.treeLocationDbid == null) {
                retVal = true;
            } else if (treeLocationDbid.length > 0 && l.treeLocationDbid.length > 0) {
                retVal = treeLocationDbid[0].longValue() == l.treeLocationDbid[0].longValue();
            }
        }
        return retVal;
    }
    
    /**
     * Builds the parent set's location path followed by the action, category, instance and facet
     * display names in brackets, or "Invalid Location" when no facet is set.
     */
    public String toString()
    {
        try
        {
            Facet facet = getCurrentFacet();
            ActionInstance instance = facet.getParentActionInstance();
            ActionCategory category = instance.getParentActionCategory();
            Action action = category.getParentAction();
            
            return action.getParentActionSet().getLocationPath() + " [" +action.getDisplayName()+":"+category.getDisplayName()+":"+instance.getDisplayName()
                    +":"+facet.getDisplayName()+"]";
        }
        catch(InvalidLocationException e)
        {
            return "Invalid Location";
        }
    }

    /**
     * An override page is assumed to exist. Without one, the facet's base document is checked for
     * this user session.
     */
    public boolean doesCurrentPageExist(UserSession us, HttpServletRequest request) throws InvalidLocationException
    {
        if (getPageFromRequest(request)==null)
            return getCurrentFacet().doesBaseDocumentExist(us);
        return true;
    }

    public String getCurrentBaseDocument() throws InvalidLocationException
    {
       return getCurrentFacet().getBaseDocumentPath();
    }
    
    /**
     * The override page from the request wins. Otherwise the facet resolves its path for the given
     * user session.
     */
    public String getCurrentPage(UserSession us, HttpServletRequest request) throws InvalidLocationException
    {
        if (getPageFromRequest(request)==null)
            return getCurrentFacet().getPath(us);
        return getPageFromRequest(request);
    }

    public boolean hasOverridePage(HttpServletRequest request)
    {
        return getPageFromRequest(request) != null;
    }

    public String getOverridePage(HttpServletRequest request)
    {
        return getPageFromRequest(request);
    }

    /**
     * Callers treat a null result as meaning there is no override page.
     */
    private String getPageFromRequest(HttpServletRequest request)
    {
        return CJIO.urlQueryToString(request.getParameter(PAGE_OVERRIDE_PARAM));
    }

    /**
     * Uses the last dbid, unlike getTreeLocationNode, which uses the first. For example, [1, 7,
     * 12] gives node 12's tree type. Errors are mapped the same way as in getTreeLocationNode.
     */
    public int getTree(CoreDataSession session) throws InvalidLocationException
    {
        if (treeLocationDbid==null)
            throw new InvalidLocationException("Bad Location URI - location not initalized");
        try
        {
            long lastDbid = treeLocationDbid[treeLocationDbid.length-1];
            return session.getNode(lastDbid).getTreeType();
        }
        catch (CoreNotFoundException e)
        {
            if (trace.general) trace.error("Bad Location URI - invalid Core DBID value "+Arrays.toString(treeLocationDbid),e);
            throw new InvalidLocationException("Bad Location URI - invalid Core DBID value "+Arrays.toString(treeLocationDbid));
        }
        catch (Throwable t)
        {
            // Something is very wrong with the session, so throw a CJSequenceException
            if ((session==null) || (!session.isHealthy()))
            {
                if (trace.detail) trace.info("Session either is null or is not healthy - throwing CJSequenceException");
                throw new CJSequenceException("Session has been closed - ignoring this exception");
            }
            throw new InvalidLocationException("getTreeLocationNode called on uninitialized Location");
        }
    }
}
