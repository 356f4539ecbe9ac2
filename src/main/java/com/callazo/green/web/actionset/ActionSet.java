/*
 * Builds and holds the ordered list of actions shown for one node location, and regenerates it
 * from the node's action file set and definition tree on each refresh. The cache-backed
 * constructor resolves a link node to its target, records the location path, then calls refresh.
 * Refresh clears the cache's watch registrations, registers nodes for change notifications,
 * creates actions through ActionSetFactory, adds extension pages and marks each action disabled or
 * enabled. Lookups such as getActions, getActionByName and validateLocationRequest filter the list
 * by an ActionLocation, so an action counts as present only when it has categories there. Each
 * refresh stamps a new base-36 version id, and equals compares only that id.
 */
package com.callazo.green.web.actionset;

import com.callazo.green.addonsupport.web.pages.PageAction;
import com.callazo.green.addonsupport.web.pages.PagePlacement;
import com.callazo.green.addonsupport.web.pages.simple.SimplePageAction;
import com.callazo.green.addonsupport.web.util.PolledChangeWatcher;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.core.ui.ActionSetHelper;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.actionset.addons.LocationPageExtensionManager;
import com.callazo.green.web.actionset.addons.facetcreators.SimpleFacetCreator;
import com.callazo.green.web.actionset.sorting.ActionSetItemComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ActionSet extends ActionSetHelper {
    private static final CJTrace trace = new CJTrace(ActionSet.class);

    /**
     * Replaced with a new list on every refresh rather than cleared in place.
     */
    List<Action> actions;
    /**
     * The owning cache; null for sets built with the path-only constructor, and then both register
     * methods do nothing.
     */
    ActionSetCache changeWatcher;
    /**
     * Holds the ordering rules that preserveCurrentOrder records and sortActionSet applies.
     */
    ActionSetItemComparator actionComparator = new ActionSetItemComparator();
    /**
     * Shared by every instance and advanced on each refresh to produce version ids.
     */
    private static long versionNumber = 0;
    private String versionId;
    private String actionSetType;
    private String uiType;
    
    private boolean timeMachineActive = false;

    /**
     * Path of the link node when the set was built from one, otherwise null; fromLinkNode tests
     * this.
     */
    private String linkNodePath;
    /**
     * Path the actions were generated for; after link resolution this is the target's path, not
     * the link's.
     */
    private String actionSetLocation;
    private Locale locale;

    public String getLinkPath() {
        return linkNodePath;
    }

    public boolean fromLinkNode() {
        return (linkNodePath != null);
    }

    public String getType() {
        return actionSetType;
    }

    /**
     * Any type other than the exact string action-set counts as a popup.
     */
    public boolean isLogicPopup() {
        if (actionSetType.equals("action-set"))
            return false;
        else
            return true;
    }
    private boolean isCustomType() {
		
		  
		// A type starting with custom makes addPagesFromExtentions return without adding extension
		// pages.
		if( actionSetType.startsWith("custom") ) {
			return true;
		}
		else {
		return false;
		}
	}
    
    /**
     * Creates an empty set of the default type and lvl5 UI, with no cache and no refresh, so it
     * holds no actions until addAction is called.
     */
    public ActionSet(String path){
        actions = new ArrayList<Action>();
        actionSetLocation = path;
        actionSetType = "action-set";
        uiType = "lvl5";
        locale = Locale.ENGLISH;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * A null actType falls back to action-set, and the node is refreshed before the constructor
     * returns.
     */
    protected ActionSet(CoreNode node, String actType, @NotNull ActionSetCache changeWatcher) {
        actions = new ArrayList<Action>();

        this.changeWatcher = changeWatcher;

        if (trace.general) {
            trace.info("****************** going thru actionSet ******************");
        }

        // The UI type comes from the session of the node as passed in, before any link is
        // resolved.
        uiType = node.getSession().getUserSession().getUITypeString();

        if (actType==null)
            actType = "action-set";
        actionSetType = actType;

		// A link node builds its action set from its target node
		if (node.isInCategory(268435456) ) {
			try {
                // The link's own path is saved before node is replaced, so a set built from a link
                // can be told apart from one built from its target, even though both record the
                // target's location.
                linkNodePath = node.getPath();
				node = node.getCoreNodeAttribute(CoreNode.TARGET);
                if (trace.general) {
                    trace.info("node is a LINK, creating action set using it's TARGET");
                }
			} catch (CoreNotFoundException e) {
				// If the target is missing, linkNodePath stays set and the link node itself is
				// used as the location.
				trace.error("Target node for link not found ", e);
			}
		}

        actionSetLocation = node.getPath();
        refresh(node);
    }

    public ActionSetItemComparator getActionComparator() {
        return actionComparator;
    }

    public void preserveCurrentOrder() {
        actionComparator.createRulesForCurrentOrder(actions);
        for (Action action : actions) {
            for (ActionCategory category : action.getActionCategories()) {
                for (ActionInstance instances : category.getActionInstances() ) {
                    instances.preserveCurrentOrder();
                }
            }
        }
    }
    
    public void sortActionSet() {
        actionComparator.sort(actions);
        for (Action action : actions) {
            for (ActionCategory category : action.getActionCategories()) {
                for (ActionInstance instances : category.getActionInstances() ) {
                    instances.sortFacets();
                }
            }
        }
    }

    public void refresh(CoreDataSession session) {
        CoreNode node = session.getExpectedNode(actionSetLocation);
        refresh(node);
    }

    // re-generates the set of actions for the current node
    private void refresh(CoreNode node) {
        if (trace.general) {
            trace.info("Generating ActionSet for action-set type: " + actionSetType);
        }

        // A new list replaces the old one before any lookups; the catch below replaces it again,
        // so a failure leaves no actions rather than a partial set.
        actions = new ArrayList<Action>();
        // Old watches are dropped before new ones are registered below, so notifications cover
        // only the nodes this build uses.
        if( changeWatcher != null )
            changeWatcher.clearRegistrations();

        UserSession userSession = node.getSession().getUserSession();
        
        // The cast assumes a PlatformUserSession; the flag decides later whether an empty set gets
        // a default time-machine page.
        setTimeMachineActive( (((PlatformUserSession)userSession).isTimeMachineStarted()));

        // Example: the first refresh in the process gets id 0, and the 37th gets id 10, because 36
        // is written 10 in base 36.
        versionId = incrementVersionId();

        try {
            CoreNode fileSet;
            fileSet = getFileSetNode(node, actionSetType);
            
            ActionSetFileManager fileManager = new ActionSetFileManager(node, actionSetType);
            // Runs before any action is built, so a default graphic added or swapped here is part
            // of the same file manager the factory reads.
            addDefaultGraphicIfMissing( node, fileManager );
            
            //		Register for changes on the set of action file set for this node. The grandChildren are handled below.
            register(fileSet, null, true);
            // Children of type 47 are gathered, then their children of type 48; only that second
            // level is registered below, for two attributes each.
            List<CoreNode> fileList = fileSet.getChildrenByType((short) 47);
            List<CoreNode> viewInfoList = new ArrayList(fileList.size());

            for (CoreNode fileNode : fileList){
                viewInfoList.addAll(fileNode.getChildrenByType((short) 48));
            }

            // Watches on the view-info nodes are limited to the action category and the display
            // name in the operator's locale.
            Set<NodeAttribute> attrs = new HashSet(2);
            attrs.add(CoreNode.ACTION_CATEGORY);
            attrs.add(NodeAttribute.lookup(CoreNode.DISPLAY_NAME, fileSet.getSession().getOperator().getUserLocale()));

            // The locale is read again on every refresh, replacing the English default set by the
            // path-only constructor.
            locale = node.getSession().getOperator().getUserLocale();

            for (CoreNode viewInfoNode : viewInfoList) {
                register(viewInfoNode, attrs, false);
            }

			// A node in either of these two categories is also registered structurally itself.
			if (node.isInCategory(8192)|| node.isInCategory(1048576)) {
{				register(node, null, true);}
            }

            CoreNode definitionActionSet = fileSet.getCoreNodeAttribute(CoreNode.DEFINITION);
            // The definition's child named after the current UI type supplies the sorted list of
            // action definitions.
            definitionActionSet = definitionActionSet.getChild(userSession.getUITypeString());
            List<CoreNode> defActionsList = definitionActionSet.getSortedChildren();

            ActionSetFactory factory = new ActionSetFactory(this);

            for (CoreNode actionDefNode : defActionsList) {
                // Each definition yields one action chain; empty actions are dropped below.
                Action action = factory.createActionChain(fileManager, actionDefNode, this);
                // Skip the security action when the enablesecuritydomains setting is false
                if (action.getName().equalsIgnoreCase("enablesecuritydomains")) {
                    CoreNode security;
                    try {
                        // The setting is looked up for each matching action; if the expression
                        // fails the action is kept, and it is skipped only when the value reads
                        // false, compared ignoring case.
                        security = node.evalToNode("/trees/config/system/uisettings/enablesecuritydomains");
                    } catch(CoreExpressionException e){
                        security = null;
                    }
                    if(security != null && security.getValueString().equalsIgnoreCase("false"))
                        continue;
                }

                if (!action.isEmpty()) {
                    addAction(action);
                }
            }
            
            // Extension pages are added after the definition actions, so they are sorted among
            // them using the order captured at that moment.
            addPagesFromExtentions( node );
            
            // Runs after extensions, so the default page is added only when neither definitions
            // nor extensions gave an action visible at this node.
            addDefaultTimeMachinePageIfEmpty( node, userSession.getOperator().getUserLocale() );

            // Mark all the actions as enabled or disabled
            for (Action action: actions) {
                // Disabled state is settled only after every action, including extension and
                // default ones, has been added.
                factory.updateDisabled(action);
            }
            if (trace.detail) {
                generateTraceForActionSet(this, new ActionLocation(node));
            }
        } catch (CoreNotFoundException e) {
            actions = new ArrayList<Action>(0);
            trace.error("Expected actionset or definition was not found.", e);
        }
    }
    
    
    /**
     * Appends without sorting or duplicate checks.
     */
    protected void addAction( Action action ) {
        actions.add(action);
    }
    
    
    private void addPagesFromExtentions( CoreNode node ) {
    	
        if ( isCustomType() )
        	return;
        
        try {
            // The current order is captured before extensions add pages and applied again after; a
            // node without view privilege gets no extension pages but is still sorted.
            preserveCurrentOrder();
            boolean privs = node.hasViewPriv();
            if (privs) new LocationPageExtensionManager().addExtentionLocationPages(node, this);
            sortActionSet();
        } catch (Throwable e) { // anything could throw anything here, so catch it
            // Any failure here, errors included, is printed and ignored, so refresh goes on with
            // whatever actions exist.
            e.printStackTrace();
        }
    }
       
        
    private void addDefaultGraphicIfMissing( CoreNode node, ActionSetFileManager fileManager ) {

        // Only nodes of type 9, nodes of type 5 in tree 1, and nodes in category 8192 qualify.
        boolean canHaveDefaultAreaGraphic = ((node.getNodeType() == 9)
                || (node.getNodeType() == 5 &&
                node.isInTree(1))
                || node.isInCategory(8192));

        if (canHaveDefaultAreaGraphic) {
            List<ActionInfo> graphics = fileManager.getFilteredActionInfo(null,null, "graphics", null);
            // A qualifying node with no graphics gets the default one, except category 8192 nodes,
            // which never get one added; when graphics exist, each phantom entry is replaced by a
            // default-graphic info built from it.
            if (graphics.size() < 1 && !node.isInCategory(8192) ) {
                try {
                    fileManager.add(DefaultGraphicFileInfo.DEFAULT_AREA_GRAPHIC);
                } catch (CJInvalidFileException e) {
                }
            } else {
                for (ActionInfo oldInfo: graphics) {
                    if (oldInfo.getFileInfo().isPhantom()) {
                        try {
                            // Removal and addition happen per entry, and a failure on one entry
                            // does not stop the loop over the rest.
                            DefaultGraphicFileInfo newFileInfo = new DefaultGraphicFileInfo(oldInfo);
                            fileManager.remove(oldInfo);
                            fileManager.add(newFileInfo);
                        } catch (CJInvalidFileException ignore) {
                        }
                    }
                }
            }
        }
    }
    
    private void addDefaultTimeMachinePageIfEmpty( CoreNode node, Locale userLocale ) {
    	
        if (getActions(new ActionLocation(node)).isEmpty() && isTimeMachineActive() ) {
            
            // Builds a single page named by the localized Default label, pointing at this JSP.
            String url = "/_common/lvl5/util/timelapse_no_page.jsp";
            PropertyResource resource = new PropertyResource(userLocale, "database");
            PageAction pageAction = new SimplePageAction("default", resource.lookup("Default"), null);
            PagePlacement placement = new PagePlacement(pageAction);
            SimpleFacetCreator fCreator = new SimpleFacetCreator();
            Facet facet = fCreator.createFacet(url, placement);
            ActionSetFactory factory = new ActionSetFactory(this);
            factory.createActionChain(facet, placement);           
        }
         
    }
    
    public void setTimeMachineActive( boolean active ) {
        timeMachineActive = active;
    }
    
    public boolean isTimeMachineActive() {
        return timeMachineActive;
    }

    /**
     * Logs every action, category, instance and facet visible at the location, indented by level;
     * refresh calls this only when detail tracing is on.
     */
    private static void generateTraceForActionSet(ActionSet actSet, ActionLocation location){
        trace.info("ActionSet: " + actSet.getLocationPath() + " type: " + actSet.getType() + " ui: " + actSet.getUiType() + " id: " + actSet.getVersionId());
        Iterator<Action> actIter = actSet.getActions(location).iterator();
        while (actIter.hasNext()){
            Action action = actIter.next();
            trace.info("  Action: " + action.getDisplayName());
            Iterator<ActionCategory> actCatIter = action.getActionCategories(location).iterator();
            while (actCatIter.hasNext()){
                ActionCategory actionCategory = actCatIter.next();
                trace.info("    ActionCategory: " + actionCategory);
                Iterator<ActionInstance> actInstIter = actionCategory.getActionInstances(location).iterator();
                while (actInstIter.hasNext()){
                    ActionInstance actionInstance = actInstIter.next();
                    trace.info("      Instance: " + actionInstance);
                    Iterator<Facet> facetIter = actionInstance.getFacets(location).iterator();
                    while (facetIter.hasNext()){
                        Facet facet = facetIter.next();
                        trace.info("        Facet: " + facet + " url=" + facet.getPath(location.getUserSession()));
                    }
                }
            }
        }
    }


    public void register(CoreNode node, Set<NodeAttribute> attributes, boolean structural) {
        // Nothing is registered when the node is null or the set has no cache; a null attribute
        // set becomes an empty set before the handoff.
        if (node != null && changeWatcher != null) {
        	if (attributes == null)
        		attributes = Collections.emptySet();
            changeWatcher.register(node.getDbidObject(), attributes, structural);
            if (trace.verbose) {
                trace.info(node.getPath() + "." + attributes + " registered");
            }
        }
    }

    public void register(PolledChangeWatcher watcher) {
        // The cache closes and drops these watchers on its next clearRegistrations, which every
        // refresh calls.
        if( changeWatcher != null )
            changeWatcher.addWatcher(watcher);
    }

    

    // Version ids are a running counter in base 36
    private synchronized String incrementVersionId () {
        // Post-increment, so the id returned is the counter's value before this call.
        return Long.toString(versionNumber++,36);
    }

    public Action getActionByName(String name) {
        // Matching ignores case and stops at the first match, so an action with no categories at
        // all returns null instead of falling through to a later action with the same name.
        for (Action action: actions)
            if (action.getName().equalsIgnoreCase(name)) {
                if (action.getActionCategories().isEmpty())
                    return null;
                else
                    return action;
            }
        return null;
    }

    public Action getActionByName(String name, ActionLocation location) {
        Action action = getActionByName(name);
        // Also requires the action to have categories at the given location.
        if (action == null || action.getActionCategories(location).isEmpty())
            return null;
        return action;
    }

    public Action getFirstAction(LocationRequest locationRequest, CoreDataSession cs) throws InvalidLocationException {
        ActionLocation location = null;
        try {
            // A failure to resolve the location is rethrown as InvalidLocationException; the
            // request itself is used only in the error message.
            location = new ActionLocation(getLocationNode(cs));
        } catch (CJException e) {
            throw new InvalidLocationException("Invalid gql path " + e.getMessage());
        }
        List<Action> allowedActions = getActions(location);
        if (!allowedActions.isEmpty())
            return allowedActions.get(0);
        else
            throw new InvalidLocationException("No actions available for " + locationRequest.toString());
    }

    public String getVersionId () {
        return versionId;
    }

    public Facet getFallbackFacet(ActionLocation location) {
        // Walks actions in list order and returns the fallback facet of the first enabled action
        // that has one at the location.
        for (Action action: actions)
            if (!action.isDisabled()) {
                Facet defaultFacet = action.getFallbackFacet(location);
                if (defaultFacet != null) return defaultFacet;
            }
        return null;
    }

    public  List<Action> getActions(ActionLocation location) {
        // Builds a new list on each call, keeping list order and leaving out actions with no
        // categories at the location.
        List<Action> allowedActionsList = new ArrayList<Action>();
        for (Action action: actions)
            if (!action.getActionCategories(location).isEmpty())
                allowedActionsList.add(action);
        return allowedActionsList;
    }

    public void validateLocationRequest(LocationRequest locationRequest, CoreDataSession cs) throws InvalidLocationException {

        // A null request passes; after that, the URL's action, category, instance and facet names
        // are each checked only when present and only once the level above has resolved.
        if (locationRequest == null) return;

        ActionLocation location = null;
        try {
            location = new ActionLocation(getLocationNode(cs));
        } catch (CJException e) {
            throw new InvalidLocationException("Invalid gql path " + e.getMessage());
        }

        UrlBean urlBean = locationRequest.getUrlBean();

        if (urlBean.getAction() != null) {
            Action newAction = getActionByName(urlBean.getAction(), location);
            if (newAction == null)
                throw new InvalidLocationException("Invalid action " + locationRequest.toString());
            else {
                if (urlBean.getActionCategory() != null) {
                    ActionCategory newActionCategory = newAction.getActionCategoryByName(urlBean.getActionCategory(), location);
                    if (newActionCategory == null)
                        throw new InvalidLocationException("Invalid category " + locationRequest.toString());
                    else {
                        if (urlBean.getActionInstance() != null) {
                            // The instance is looked up by name alone, without the location.
                            ActionInstance newActionInstance = newActionCategory.getActionInstanceByName(urlBean.getActionInstance());
                            if (newActionInstance == null)
                                throw new InvalidLocationException("Invalid instance " + locationRequest.toString());
                            else {
                                if (urlBean.getFacet() != null) {
                                    Facet facet = newActionInstance.getFacetByName(urlBean.getFacet(), location);
                                    if (facet == null)
                                        throw new InvalidLocationException("Invalid facet " + locationRequest.toString());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public String getLocationPath() {
        return actionSetLocation;
    }

    /**
     * Resolves the location path of this action set against the root of the given session.
     * @param cs the session to resolve the node in
     * @return the node at the location path
     */
    public CoreNode getLocationNode(CoreDataSession cs) throws CoreNotFoundException {
        try {
            // Expression errors are rethrown as CoreNotFoundException carrying the error's text.
            return cs.getRoot().evalToNode(actionSetLocation);
        } catch (CoreExpressionException e) {
            throw new CoreNotFoundException(e.toString());
        }
    }

    public String getUiType() {
        return uiType;
    }

    public boolean equals(Object actionSet) {
        // Equality rests on the version id alone; location, type and actions are not compared.
        if (actionSet == null || !getVersionId().equals(((ActionSet)actionSet).getVersionId()))
            return false;
        return true;
    }
}
