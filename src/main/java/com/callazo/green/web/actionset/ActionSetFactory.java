package com.callazo.green.web.actionset;

import com.callazo.green.addonsupport.web.pages.PageAction;
import com.callazo.green.addonsupport.web.pages.PageCategory;
import com.callazo.green.addonsupport.web.pages.PageInstance;
import com.callazo.green.addonsupport.web.pages.PagePlacement;
import com.callazo.green.addonsupport.web.pages.PageTab;
import com.callazo.green.addonsupport.web.pages.simple.SimplePageAction;
import com.callazo.green.addonsupport.web.pages.simple.SimplePageCategory;
import com.callazo.green.addonsupport.web.pages.simple.SimplePageInstance;
import com.callazo.green.addonsupport.web.pages.simple.SimplePageTab;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.FacetFileInfo;
import com.callazo.green.web.actionset.processors.ActionTypeProcessor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * This class creates ActionSets from their definition
 */
public class ActionSetFactory {
    /**
     * Shared by every factory instance; used to log processor failures and missing locations
     * without stopping the build.
     */
    private static final CJTrace trace = new CJTrace(ActionSetFactory.class);

    GeneralFacetFactory facetFactory = new GeneralFacetFactory();
    ActionSet actionSet;

    public ActionSetFactory(ActionSet actionSet) {
        this.actionSet = actionSet;
    }

    public boolean isTimeMachineActive() {
        return actionSet.isTimeMachineActive();
    }

    /**
     * Walks action, category, instance and facet in order, so the returned set keeps the visiting
     * order because it is a LinkedHashSet. Placements that are equal are kept once.
     */
    public Set<PagePlacement> getPagePlacements(ActionLocation location) {
        Set<PagePlacement> pages = new LinkedHashSet<PagePlacement>();
        List<Action> actions = actionSet.getActions(location);
        for (Action action : actions) {
            for (ActionCategory category : action.getActionCategories(location)) {
                for (ActionInstance instances : category.getActionInstances(location)) {
                    for (Facet facet : instances.getFacets(location))
                        pages.add(createPageFromFacet(facet));
                }
            }
        }
        return pages;
    }

    /**
     * Builds a placement by climbing from the facet to its instance, category and action. The
     * facet must already be attached to a full chain, or the parent lookups return null.
     */
    private PagePlacement createPageFromFacet(Facet facet) {
        PageTab tab = new SimplePageTab(facet.getName(), facet.getDisplayName(), facet.getHoverText());
        ActionInstance aInst = facet.getParentActionInstance();
        PageInstance instance = new SimplePageInstance(aInst.getName(), aInst.getDisplayName());
        ActionCategory aCat = aInst.getParentActionCategory();
        PageCategory category = new SimplePageCategory(aCat.getName(), aCat.getDisplayName());
        Action act = aCat.getParentAction();
        PageAction action = new SimplePageAction(act.getName(), act.getDisplayName(), act.getHoverText());
        return new PagePlacement(tab, instance, category, action);
    }

    /**
     * Reuses the action, category and instance named in the placement when they exist, and creates
     * only the missing ones. Calling this twice with the same placement adds the facet twice but
     * never duplicates the chain.
     */
    public void createActionChain(Facet facet, PagePlacement locationPagePlacement) {
        Action action = actionSet.getActionByName(locationPagePlacement.getAction().getName());
        if (action == null) {
            // The action display text is resolved in the action set's locale. Category and
            // instance names are taken as given.
            action = new Action(locationPagePlacement.getAction().getName(), locationPagePlacement.getAction().getDisplay(actionSet.getLocale()),
                    locationPagePlacement.getAction().getHover());
            // Sets the parent before adding, because the helpers below reach the action set
            // through category.getParentAction().getParentActionSet().
            action.setParentActionSet(actionSet);
            actionSet.addAction(action);
        }
        ActionCategory category = getOrCreateActionCategory(locationPagePlacement, action);
        ActionInstance instance = getOrCreateActionInstance(locationPagePlacement, category);
        instance.addFacet(facet);
    }

    private ActionCategory getOrCreateActionCategory(PagePlacement locationPagePlacement, Action action) {
        String name = locationPagePlacement.getCategory().getName();
        String display = locationPagePlacement.getCategory().getDisplay();
        ActionCategory category = action.getActionCategoryByName(name);
        if (category == null) {
            category = new ActionCategory(name, display);
            action.addCategory(category);
        }
        return category;
    }

    private ActionInstance getOrCreateActionInstance(PagePlacement locationPagePlacement, ActionCategory category) {
        String name = locationPagePlacement.getInstance().getName();
        String display = locationPagePlacement.getInstance().getDisplay();
        ActionInstance instance = category.getActionInstanceByName(name);
        // This local shadows the field. It is read from the category's own chain, so the location
        // path comes from the action set that owns this category.
        ActionSet actionSet = category.getParentAction().getParentActionSet();
        if (instance == null) {
            instance = new ActionInstance(name, display, actionSet.getLocationPath());
            category.addInstance(instance);
        }
        return instance;
    }

    ///////// ActionSets from definitions //////////

    /**
     * Create an action chain for the Action given by actionSet_DefNode.  This includes the Action, ActionCategory, ActionInstance and Facets in that order
     *
     * @param actionSet_DefNode - the Action Node, e.g. the Properties node
     * @param actionSet         - the ActionSet this chain is created for
     * @return The Action just created, with ActionCategories and ActionInstances and Facets under it
     */
    public Action createActionChain(ActionSetFileManager fileManager, CoreNode actionSet_DefNode, ActionSet actionSet) {
        // If the definition link is missing, that is treated as fatal for this action and becomes
        // an unchecked exception.
        CoreNode actionDefNode = null;
        try {
            actionDefNode = actionSet_DefNode.getCoreNodeAttribute(CoreNode.DEFINITION);//CoreNode.DEFINITION "Get the node that this links to - the definition"
        } catch (CoreNotFoundException e) {
            throw new CJRuntimeException("Could not find definition for action at " + actionSet_DefNode.getPath());
        }
        // The reference name is used rather than the node name, so an override made in the parent
        // wins.
        String actionName = actionSet_DefNode.getReferenceName();//CoreNode.REFERENCE_NAME "Get the name as defined in the node's parent, as opposed to the name of this node"
        Action action = createActionFromDefinition(actionName, actionDefNode);
        // The parent must be set before the processor runs, because category creation reads the UI
        // type and location through action.getParentActionSet().
        action.setParentActionSet(actionSet);

        // A default category is only set when the file manager has a default for this action and
        // UI type.
        ActionInfo defaultInfo = fileManager.getDefaultActionInfo(actionName, actionSet.getUiType());
        if (defaultInfo != null)
            action.setDefaultCategory(defaultInfo.getActionCategory());
        String type = actionDefNode.getAttribute(CoreNode.PROCESS_TYPE);//CoreNode.PROCESS_TYPE "get the Action Type Processor"
        ActionTypeProcessor processor = ActionTypeProcessor.getProcessor(type);
        // A processor failure is logged, and the action is still returned with whatever categories
        // were built before the error.
        try {
            processor.createActionCategories(fileManager, actionDefNode, action);
        } catch (CJRuntimeException e) {
            trace.error("CJRuntimeException while running the " + action.getName() + " Action's processor", e);
        }
        return action;
    }

    private Action createActionFromDefinition(String actionName, CoreNode actionDefNode) {
        String displayName = actionDefNode.getDisplayName();
        // With no hover key the lookup key is null. What the lookup returns for null is left to
        // PropertyResource.
        String hoverTextKey = actionDefNode.hasAttribute(CoreNode.HOVER_TEXT_KEY) ? actionDefNode.getAttribute(CoreNode.HOVER_TEXT_KEY) : null;
        PropertyResource propResource = new PropertyResource(actionDefNode.getSession().getOperator().getUserLocale(), "HoverText");
        String hoverText = propResource.lookup(hoverTextKey);
        return new Action(actionName, displayName, hoverText);
    }

    /**
     * Create an ActionCategory with the given name and display name, then add it to the given Action.
     *
     * @param name           Optionally specify a name for this ActionCategory, otherwise use actionCatDefNode name
     * @param displayName    Optionally specify a display name for this ActionCategory, otherwise use actionCatDefNode display name
     * @param actionCatDefNode the Node that defines this ActionCategory
     * @return The ActionCategory that was just created
     */
    public ActionCategory addActionCategory(@Nullable String name, @Nullable String displayName, Action action, CoreNode actionCatDefNode) {
        if (displayName == null)
            displayName = actionCatDefNode.getDisplayName();
        if (name == null)
            name = actionCatDefNode.getReferenceName();
        ActionCategory category = new ActionCategory(name, displayName);
        // A missing flag child counts as false. See getBoolFromNode.
        boolean promoteInstances = getBoolFromNode("PROMOTE_INSTANCES", actionCatDefNode);
        category.setPromoteInstances(promoteInstances);
        boolean showSingleInstances = getBoolFromNode("SHOW_SINGLE_INSTANCES", actionCatDefNode);
        category.setShowSingleInstances(showSingleInstances);
        action.addCategory(category);
        return category;
    }

    /**
     * A missing child node means false. Only a CoreNotFoundException is caught here.
     */
    private boolean getBoolFromNode(String child, CoreNode actionCatDefNode) {
        try {
            return actionCatDefNode.getChild(child).getBooleanAttribute(CoreNode.VALUE);
        } catch (CoreNotFoundException e) {
            //Doesn't exist
            return false;
        }
    }

    /**
     * Add an ActionCategory from a definition node.  Figure out the name and details of the category, create it then, if it has ActionInstances, add them.
     */
    public ActionCategory addActionCategory(ActionSetFileManager fileManager, CoreNode actionCatDefNode, CoreNode actionInstanceDefNode,
                                            Action action) {
        //Create Action Category
        ActionCategory category = addActionCategory(null, null, action, actionCatDefNode);
        // The default instance applies only when the default's category name matches this
        // category, ignoring case.
        ActionInfo defaultInfo = fileManager.getDefaultActionInfo(action.getName(), action.getParentActionSet().getUiType());
        String defaultInstance = null;
        if (defaultInfo != null) {
            if (defaultInfo.getActionCategory().equalsIgnoreCase(category.getName())) {
                defaultInstance = defaultInfo.getActionInstance();
                category.setDefaultInstance(defaultInstance);
            }
        }

        List actionInstanceNames = fileManager.getFilteredActionInfo(null, action.getParentActionSet().getUiType(), action.getName(),
                category.getName());
        // Maps an instance name to the ActionInstance built for it, so several ActionInfo entries
        // for the same instance share one ActionInstance.
        HashMap used = new HashMap();
        //Get facets for each action instance name
        for (Iterator iterator = actionInstanceNames.iterator(); iterator.hasNext(); ) {
            ActionInfo instance = (ActionInfo) iterator.next();
            //Now that we know the name, we can find out if the user should see it, based off the definition
            try {
                // Restarted from the passed definition node on each pass, because the action
                // branch below replaces defNode.
                CoreNode defNode = actionInstanceDefNode;
                // The visibility checks run against the passed instance definition, not the
                // per-file node. An item that fails them is skipped silently.
                if (ActionTypeProcessor.doChecks(defNode, action.getParentActionSet().getLocationNode(defNode.getSession()))) {
                    ActionInstance actionInstance = (ActionInstance) used.get(instance.getActionInstance());
                    // Action-type files give one facet per ActionInfo, added to a shared instance.
                    // Other files build the instance once with all sorted children as facets, so
                    // later infos for that instance add nothing.
                    if (instance.getFileInfo().getType() == ActionSetFileInfo.TYPE_ACTION) {
                        defNode = ((FacetFileInfo) instance.getFileInfo()).getInstanceDefNode(actionCatDefNode.getSession(), instance.getActionInstance());
                        //ActionInstance made from Node
                        if (actionInstance == null) {
                            actionInstance = addActionInstance(defNode.getReferenceName(), defNode.getDisplayName(), action.getParentActionSet().getLocationPath(), fileManager, category);
                            used.put(instance.getActionInstance(), actionInstance);
                        }
                        addFacetToList(fileManager, defNode.getChild(instance.getFacet()), actionInstance);
                    } else {
                        //ActionInstance from file
                        if (actionInstance == null) {
                            actionInstance = addActionInstance(instance.getActionInstance(), instance.getDisplayName(), action.getParentActionSet().getLocationPath(), fileManager,
                                    defNode.getSortedChildren(), category);
                            used.put(instance.getActionInstance(), actionInstance);
                        }
                    }
                }
            } catch (CoreNotFoundException e) {
                // Any not-found error skips only this ActionInfo. The loop goes on with the rest.
                trace.error("Can't get current location from actionSet", e);
                continue;
            }
        }
        return category;
    }

    /**
     * Create an ActionInstance and add it to the given ActionCategory
     *
     * @param fileManager Pass in null to not add file definitions
     */
    public ActionInstance addActionInstance(String name, String displayName, String location, ActionSetFileManager fileManager, ActionCategory actionCat) {
        ActionInstance instance = new ActionInstance(name, displayName, location);
        if (fileManager != null) {
            // The default facet is set only when the default's instance name matches this name,
            // ignoring case.
            ActionInfo defaultInfo = fileManager.getDefaultActionInfo(actionCat.getParentAction().getName(), actionCat.getParentAction().getParentActionSet().getUiType());
            if (defaultInfo != null) {
                if (defaultInfo.getActionInstance().equalsIgnoreCase(name))
                    instance.setDefaultFacet(defaultInfo.getFacet());
            }
        }
        // The instance is added even when it has no facets, unlike the data-built variant below.
        actionCat.addInstance(instance);
        return instance;
    }

    public ActionInstance addActionInstance(String name, String displayName, String location, ActionSetFileManager fileManager, List facetDefNodeList,
                                            ActionCategory actCat) {
        ActionInstance instance = addActionInstance(name, displayName, location, fileManager, actCat);
        CoreNode locNode = null;
        for (Iterator iterator = facetDefNodeList.iterator(); iterator.hasNext(); ) {
            CoreNode facetDefNode = (CoreNode) iterator.next();
            // The location is evaluated once, from the first facet node that succeeds. While it
            // stays null, every facet is left out.
            if (locNode == null) {
                try {
                    locNode = facetDefNode.evalToNode(location);
                } catch (CoreExpressionException e) {
                    trace.error("Failed to find the location for this ActionSet so cannot determine if facet should be hidden, not showing it", e);
                }
            }
            if (locNode != null && (ActionTypeProcessor.doChecks(facetDefNode, locNode))) {
                addFacetToList(fileManager, facetDefNode, instance);
            }
        }
        return instance;
    }

    /**
     * Add an Action Instance specifically constructed from data.  Do not use file definitions
     */
    public ActionInstance addActionInstance(String instanceName, String displayName, String location, List<Facet> facets, Facet defaultFacet,
                                            ActionCategory actionCat) {
        // Only an instance with at least one facet is attached. The first one attached becomes the
        // category default if none is set.
        ActionInstance instance = new ActionInstance(instanceName, displayName, location);
        for (Facet facet : facets) {
            instance.addFacet(facet);
        }
        instance.setDefaultFacet(defaultFacet);
        if (!instance.isEmpty()) {
            actionCat.addInstance(instance);
            if (actionCat.getDefaultInstance() == null)
                actionCat.setDefaultInstance(instanceName);
        }
        return instance;
    }

    /**
     * Enabling only: an action is set not disabled when any category has an enabled facet. Nothing
     * here sets it disabled.
     */
    public void updateDisabled(Action action) {
        for (ActionCategory category : action.getActionCategories()) {
            if (!updateDisabled(category))
                action.setDisabled(false);//updateDisabled returns true if it is disabled (all facets disabled)
        }
    }

    /**
     * Update the ActionCategory's disabled status.  The category is disabled if all its instances and facets are disabled
     *
     * @return true if the category is disabled
     */
    private boolean updateDisabled(ActionCategory category) {
        // An empty category counts as disabled. The loop goes on past the first enabled instance
        // so every instance gets updated.
        boolean disabled = true;
        for (ActionInstance instance : category.getActionInstances()) {
            if (!updateDisabled(instance)) {
                category.setDisabled(false);//updateDisabled returns true if it is disabled (all facets disabled)
                disabled = false;
            }
        }
        return disabled;
    }

    private void addFacetToList(ActionSetFileManager fileManager, CoreNode facetDefNode, ActionInstance instance) {
        // Information from the file wins. If there is none, the info is built from the definition
        // node.
        ActionInfo info = fileManager
                .getActionInfo(instance.getParentActionCategory().getParentAction().getParentActionSet().getUiType(), instance.getParentActionCategory().getParentAction().getName(),
                        instance.getParentActionCategory().getName(), instance.getName(), facetDefNode.getReferenceName());
        if (info == null)
            info = facetFactory.createActionInfo(instance, facetDefNode);
        Facet f = facetFactory.createFacet(info, facetDefNode);
        instance.addFacet(f);
    }

    /**
     * Update the ActionInstance's disabled status.  The instance is disabled if all its facets are disabled
     *
     * @return true if the instance is disabled
     */
    private boolean updateDisabled(ActionInstance instance) {
        // An instance with no facets reports disabled. Its own flag is only ever cleared here,
        // never set.
        boolean disabled = true;
        for (Facet facet : instance.getFacets()) {
            if (!facet.isDisabled()) {
                instance.setDisabled(false);
                disabled = false;
            }
        }
        return disabled;
    }

}
