package com.callazo.green.web.trees;

import com.callazo.green.commissioningtree.nodes.TreeMover;
import com.callazo.green.commissioningtree.utility.MoveNodeHelper;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.NodeTypeSort;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.sched.ScheduleGroupAuditor;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.CloneNodeHelper;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.actionset.ActionSetCache;
import com.callazo.green.web.actionset.processors.TrendProcessor;
import com.callazo.green.web.ajax.bean.TreeError;
import com.callazo.green.web.ajax.bean.TreeNode;
import com.callazo.green.web.data.CoreDataAttribute;
import com.callazo.green.web.data.CoreDataEntry;
import com.callazo.green.web.data.DataAccessLayer;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.DataEntryAddException;
import com.callazo.green.web.data.DataEntryDeleteException;
import com.callazo.green.web.jsp.tags.tree.NavPathContentHandler;
import com.callazo.green.web.util.ConfirmMessageException;
import com.callazo.green.web.util.Item;
import com.callazo.green.web.util.NonConfirmMessageException;
import com.callazo.green.web.util.NotifyUserException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class is responsible for the various types of requests that the UI client
 * can make of the server. In particular, it has an details the requests made by
 * a user of the tree control.
 */
public class TreeClientActions
{
    private static final CJTrace trace = new CJTrace(TreeClientActions.class);

    /**
     * The particular tree family who is choosing an action.
     */
    TreeFamily family;

    /**
     * The user session of the user that is requesting the action.
     */
    UserSession userSession;

    /**
     * The property resources is used to translate messages to the clients local.
     */
    PropertyResource resource;

    /**
     * The locale used to translate exception messages for the client.
     */
    Locale locale;

    /**
     * All the actions that the trees can handle are saved as key value pairs
     * with the key being the string name of the action, the value being the
     * processor associated with the action.
     */
    HashMap actions = new HashMap();

    /**
     * The auditor for the current schedule group update. Its audit log is flushed
     * when a commit action is handled.
     */
    ScheduleGroupAuditor auditor;

    /**
     * Create and initialize the set of actions handled by this tree.
     *
     * @param family      the handle to the <code>TreeFamily</code> associated with this
     *                    action processor.
     * @param userSession the user session that is making the request
     */
    public TreeClientActions(TreeFamily family, UserSession userSession)
    {
        this.family = family;
        this.userSession = userSession;
        // A user without a locale gets English messages.
        locale = this.userSession.getOperator().getUserLocale();
        if (locale == null)
        {
            locale = Locale.ENGLISH;
        }
        resource = new PropertyResource(locale, "StaticText");
        addAction("reqchildren", new TreeRequestChildrenAction());
        addAction("add", new TreeAddNodeAction());
        addAction("move", new TreeMoveNodeAction());
        addAction("delete", new TreeDeleteAction());
        addAction("unassign", new TreeUnassignAction());
        addAction("deleteController", new TreeDeleteAction(true));
        addAction("goto", new TreeJumpAction());
        addAction("select", new TreeSelectAction());
        addAction("update", new TreeUpdateContentAction());
        addAction("openconfig", new TreeOpenConfigAction());
        addAction("selectbyaddress", new TreeSelectByAddressAction());
        addAction("commit", new TreeCommitAction());
        addAction("reset", new TreeResetAction());
    }

    /**
     * Add a named action to the set of actionsthat can be handled by this
     * tree.
     *
     * @param actionName the string name of the action
     * @param action     the object that can process the action
     */
    public void addAction(String actionName, TreeClientAction action)
    {
        // Each action is bound to this family and session. Registering an existing name replaces
        // the earlier handler.
        action.setFamily(family);
        action.setUserSession(userSession);
        actions.put(actionName, action);
    }

    /**
     * Return the action handler associated with a particular action.
     *
     * @param actionName the name of the action
     * @return the <code>TreeClientAction</code> that handles the action, null if
     *         the action has not been defined as an action handled by this client.
     */
    public TreeClientAction getAction(String actionName)
    {
        // Returns null for unknown names, and handleAction then ignores the request.
        return (TreeClientAction) actions.get(actionName);
    }

    /**
     * Based on the client handed, ask an action handler to process the
     * client update request.
     *
     * @param actionName  the name of the request that is being handled
     * @param updateInfo  the information in the client request
     */
    public void handleAction(String actionName, Map updateInfo)
    {
        // Serializes every action handled through this object, so a commit can never interleave
        // with a move, add or delete issued on the same tree family. The audit flush runs inside
        // the same lock, after the handler has returned.
        synchronized (this)
        {
            TreeClientAction action = getAction(actionName);
            if (action != null)
            {
                action.handleAction(updateInfo);
                // The flush only happens when a schedule group auditor was created earlier by a
                // move or a content update. Commits that follow other edits leave the audit log
                // untouched here.
                if ("commit".equals(actionName) && auditor != null)
                    auditor.getAuditLog().flush();
            }//thinclient clicked commit so flush audit
        }//sync
    }

    /**
     * This class handles naviagting the tree to a new location.
     */
    private class TreeJumpAction extends TreeClientAction
    {
        /**
         * Jump the tree to the new location specified in the goto map. Jump
         * locations will return a select message that will move the tree browser
         * focus that specified location.
         *
         * @param jumpInformation a Map containing the client information needed to
         *                        jump to location
         */
        public void handleAction(Map jumpInformation)
        {
            String treeId = (String) jumpInformation.get("treeid");
            String path = (String) jumpInformation.get("path");
            String location = (String) jumpInformation.get("location");
            Item navigateToMe = null;
            try
            {
                //validate the tree path and get the first accessible node along the path.
                navigateToMe = family.requestBranch(treeId, path, location);
                TreeNode msg = createNavigationMessage(navigateToMe, jumpInformation);
                family.addUpdate(msg);
                if (trace.detail)
                    trace.info("Jumping to " + path + " node");
            } catch (CJException e)
            {
                // findfirst falls back to the tree's first accessible child, and then to the tree
                // root. Without it a failed jump only logs the error and sends no select message.
                boolean findfirst = "true".equals((String) jumpInformation.get("findfirst"));
                if (findfirst)
                {
                    try
                    {
                        navigateToMe = family.getFirstAccessibleChild(family.getEntry(family.getTreeRoot(treeId)), treeId);
                        TreeNode msg = family.createMessage(navigateToMe, "select");
                        family.addUpdate(msg);
                        if (trace.verbose)
                            trace.info(family.getFamilyString() + " - navigated to first accessible child node");
                    } catch (CJException e1)
                    {
                        TreeNode msg = family.createMessage(family.getTreeRoot(treeId), "select");
                        family.addUpdate(msg);
                        trace.error(family.getFamilyString() + " - failed to jumpToNode defaulting to current location", e1);
                    }
                } else
                {
                    trace.error(family.getFamilyString() + " - failed to jumpToNode", e);
                }

            }
            boolean doCallback = "true".equals(jumpInformation.get("callpostaction"));
            if (doCallback)
            {
                TreeNode postAction = new TreeNode();
                // When no node was resolved, the post_goto message echoes the raw request values
                // instead of describing a node.
                if (navigateToMe != null)
                    postAction = family.createMessage(navigateToMe, "post_goto");
                else
                {
                    postAction.setValues(jumpInformation);
                    postAction.setAction("post_goto");
                }
                family.addUpdate(postAction);
            }
        }

        /**
         * Given a Item and the jump information, build the message that navigate the
         * frame to the new location.
         *
         * @param desiredItem     the node that is already in the cache that is in the
         *                        path to the destination
         * @param jumpInformation the jump information that will be used to navigate to the
         *                        destination. It provides the action, facet, etc. for the
         *                        destination
         * @return a TreeNode that will navigate the frames to the desired location, if the
         *         operator cannot navigate to the node, an exception will be thrown.
         * @throws CJException if the operator cannot navigate to the destination
         */
        private TreeNode createNavigationMessage(Item desiredItem, Map jumpInformation) throws CJException
        {
            TreeNode msg = family.createMessage(desiredItem, "select");
            DataEntry entry = family.getEntry(desiredItem);
            // Both behaviors default to true when they are not defined for the item. A node that
            // is hidden or not selectable makes the whole jump fail, which leads to the findfirst
            // fallback.
            if ((family.getBehavior("visible", desiredItem, true)) && (family.getBehavior("selectable", desiredItem, true)))
            {
                if (entry instanceof CoreDataEntry)
                    msg.setNavigate(getExtraNavigation((CoreDataEntry) entry, desiredItem, jumpInformation));
                return msg;
            } else
                throw new CJException("Cannot navigate to node - it is not visible and/or selectable");
        }

        /**
         * Given the jump information, create the correct navigate URL for the destination
         * node.
         *
         * @param destination  the node in the data model that you are trying to navigate to
         * @param item         the Item representing the node in the tree that you are trying to navigate to
         * @param jumpInformation the jump information as passed in through AJAX
         * @return the correctly formatted URL destination
         */
        private String getExtraNavigation(CoreDataEntry destination, Item item, Map jumpInformation)
        {
            String actionset = (String) jumpInformation.get("navactionset");
            String action = (String) jumpInformation.get("navaction");
            String category = (String) jumpInformation.get("navcategory");
            String instance = (String) jumpInformation.get("navinstance");
            String facet = (String) jumpInformation.get("navfacet");
            String findfirst = (String) jumpInformation.get("findfirst");
            String extraParams = (String) jumpInformation.get("navextra");

            UrlBean url = NavPathContentHandler.createUrlBean(destination, item);

            url.setActionSet(actionset);
            url.setAction(action);
            url.setActionCategory(category);
            url.setActionInstance(instance);
            url.setFacet(facet);
            url.setFindFirst("true".equals(findfirst));
            // getValidRequest may strip the action or rewrite the whole location for trend nodes.
            // It returns null when the action set cannot be evaluated, in which case no navigate
            // URL is set.
            url = getValidRequest(url, destination.getCoreNode());
            if (url != null)
            {
                String navigate = LocationRequest.encodeLocationUri(url);
                // extraParams is appended verbatim after encoding, so the client must already
                // supply it in encoded form.
                if (extraParams != null)
                    navigate += extraParams;
                return navigate;
            } else
                return null;
        }


        /**
         * Checks to make sure that the name actionSet + action exists for the given virtual path.
         *
         * If the <code>actionSet</code> of the virtual path given is not valid, <code>null</code> is returned.
         * If the <code>action</code> of the virtual path given is not valid, the action is reset. If
         * <code>findFirst</code> was set to <code>true</code> try to use the first action in the list of
         * available actions. Returns the virtual path possibly with modified action id.
         *
         * @param requestedLocation Virtual path requested.
         * @param destination the <code>CoreNode</code> specified by the virtual path.
         * @return The virtual path with the action fixed or <code>null</code> if the path is invalid.
         */
        private UrlBean getValidRequest(UrlBean requestedLocation, CoreNode destination)
        {
            // try-with-resources closes the action set cache on every path, including the null
            // return below.
            try(ActionSetCache actionSetCache = new ActionSetCache())
            {
                ActionSet actionSet;

                // Trend nodes are validated against their parent's action set, and the location is
                // replaced by the one that TrendProcessor builds for the trend.
                if (TrendAdapter.isTrendNode(destination))
                {
                    CoreNode trendNode = destination;
                    destination = destination.getParent();
                    actionSet = actionSetCache.getActionSet(destination, requestedLocation.getActionSet());
                    requestedLocation = TrendProcessor.getLocationRequestForTrendNode(actionSet, trendNode, requestedLocation.getFacet()).getUrlBean();
                }
                else
                    actionSet = actionSetCache.getActionSet(destination, requestedLocation.getActionSet());

                try
                {
                    actionSet.validateLocationRequest(new LocationRequest(requestedLocation), destination.getSession());
                }
                catch (InvalidLocationException e)
                {
                    // An invalid location keeps only the action set. The action becomes the first
                    // available action when findFirst was requested, and is cleared otherwise.
                    // Category, instance and facet are always cleared.
                    if (requestedLocation.isFindFirst())
                    {
                        try
                        {
                            requestedLocation.setAction(actionSet.getFirstAction(null, destination.getSession()).getName());
                        }
                        catch (InvalidLocationException e1)
                        {
                            requestedLocation.setAction(null);
                        }
                    }
                    else
                        requestedLocation.setAction(null);

                    requestedLocation.setActionCategory(null);
                    requestedLocation.setActionInstance(null);
                    requestedLocation.setFacet(null);
                    // findFirst is cleared so that the rewritten URL is not resolved a second
                    // time.
                    requestedLocation.setFindFirst(false);  //turn off findFirst flag since we reset the location
                }
                return requestedLocation;
            }
            catch (CoreExpressionException e)
            {
                // A CoreExpressionException discards the request entirely, and the caller then
                // omits the navigate URL.
                return null;
            }
        }
    }

    /**
     * This class handles adding new nodes to the tree when the user asks for it.
     */
    private class TreeAddNodeAction extends TreeClientAction
    {
        /**
         * Add the node specified in the add information Map if the parent node still exists.
         *
         * @param addInformation a Map containing the information required to add a node to the tree
         */
        public void handleAction(Map addInformation)
        {
            String parentId = (String) addInformation.get("parentid");
            Item parentItem = family.getItem(parentId);
            TreeError error = null;
            TreeNode postAction = null;
            boolean doPostAction = "true".equals((String) addInformation.get("callpostaction"));
            // Each mutating action commits by default. Only the literal string "true" in no_commit
            // defers the change for a later commit or reset action.
            boolean commit = !"true".equals((String) addInformation.get("no_commit"));
            String treeId = (String) addInformation.get("treeid");
            if (parentItem != null)
            {
                String clonePath = (String) addInformation.get("clone");
                if ((clonePath != null) && (clonePath.length() != 0))
                {
                    try
                    {
                        DataEntry parentEntry = family.getEntry(parentItem);
                        DataEntry newEntry = addClone(parentItem, parentEntry, clonePath, (String) addInformation.get("name"), commit);
                        Item newItem = null;
                        // The new node is located in the view only when it passes the tree filter.
                        // Otherwise newItem stays null and the detailed post_add message is built
                        // without an item.
                        if (family.getFilter(treeId).evaluate(newEntry))
                        {
                            family.retrieveChildren(parentItem);
                            newItem = family.getViewChild(parentItem, newEntry.getId());
                        }
                        if (trace.detail)
                            trace.info("Adding " + clonePath + " node to " + parentId + " for " + treeId);
                        if (doPostAction)
                            postAction = family.createDetailedMessage(newItem, newEntry, "post_add");
                    } catch (DataEntryAddException e)
                    {
                        trace.error(family.getFamilyString() + " - " + e.getMessage(), e);
                        error = family.createErrorMessage(addInformation, e.getLocalisedMessage(locale), false);
                    } catch (CJException e)
                    {
                        trace.error(family.getFamilyString() + " - " + e.getMessage(), e);
                        userSession.notifyUserOfError(3058, e.getMessage());
                    }
                } else
                {
                    trace.error(family.getFamilyString() + " - clone path missing from request");
                    userSession.notifyUserOfError(3058, resource.lookup("Must_supply_clone_path"));
                }
            } else
                trace.error(family.getFamilyString() + " - in addNode, parent node no longer present");
            if (error != null)
                family.addUpdate(error);
            if (doPostAction)
            {
                if (postAction == null)
                {
                    postAction = new TreeNode();
                    postAction.setValues(addInformation);
                    postAction.setAction("post_add");
                }
                family.addUpdate(postAction);
            }
        }

        /**
         * Clones the node specified in the custom descriptor to the destination node.
         *
         * @param parentItem   the parent in the screen
         * @param parent       the node that is to receive the cloned node
         * @param newNodeType  the custom descriptor whose path to clone to the destination
         * @param name         the proposed name of the new node - it can be null in which case the name of
         *                     the from node will be used
         * @param commit       boolean to determine if the dal is committd after the add (true) or not
         *                     (false - which allows the commit button to work.
         * @return the data entry of the newly cloned node
         * @throws com.callazo.green.common.CJException
         *          if there is an error cloning the node - some types of errors will be due to errors occurring
         *          after the node has been cloned.
         */
        private DataEntry addClone(Item parentItem, DataEntry parent, String newNodeType, String name,
                                   boolean commit) throws CJException
        {
            try
            {
                CoreNode parentNode = ((CoreDataEntry) parent).getCoreNode();
                CoreNode node = null;
                // The uniqueness check runs before the add, so a duplicate name fails without
                // creating a node. A null name keeps whatever name the cloned node already has.
                if (name != null)
                    if (CloneNodeHelper.isReferenceNameUnique(parentNode, name) == false)
                        throw new DataEntryAddException("Invalid_Reference_Name");
                DataEntry entry = family.getDataAccessLayer().add(parent, newNodeType);
                node = ((CoreDataEntry) entry).getCoreNode();
                if (name != null)
                    node.setReferenceName(name);
                // The new child is placed among its siblings by type before either the commit or
                // the view update sees it.
                NodeTypeSort.sortMyChildren(parentNode);
                if (commit)
                {
                    family.getDataAccessLayer().commit();
                } else
                {
                    // In no-commit mode the new entry is added to the cached view, so that it is
                    // visible until the commit or reset action runs.
                    family.add(parentItem, entry);
                }
                return entry;
            }
            catch (CJRuntimeException e)
            {
                // Runtime failures are converted to checked CJExceptions, which the caller reports
                // through notifyUserOfError.
                throw new CJException(e.getMessage(), e);
            }
        }
    }

    /**
     * This class is a tree action handler for a move operation on a node in the tree. If the information specified
     * in the move request is for a valid move, this will attempt that move. If the move is invalid, a TreeError node
     * will be set to the client.
     */
    private class TreeMoveNodeAction extends TreeClientAction
    {
        /**
         * Attempt to move the node (specified in the moveInformation Map) if the node contained in
         * that Map is still in the tree. If the move fails in some manner, return an informative TreeError node
         * to the user.
         *
         * @param moveInformation a Map which contains the information of the move
         */
        public void handleAction(Map moveInformation)
        {
            TreeError error = null;
            try
            {
                boolean reparenting = true;
                String id = (String) moveInformation.get("id");
                Item itemMoving = family.getItem(id);
                Boolean overrideMoveException = Boolean.valueOf((String) moveInformation.get("do_it"));
                String newParentId = (String) moveInformation.get("parentid");
                Item newParent = family.getItem(newParentId);
                if (itemMoving == null)
                {
                    trace.error(family.getFamilyString() + " - item attempted to move is no longer in cache");
                    error = family.createErrorMessage(moveInformation, resource.lookup("Node_that_you_are_moving_has_been_deleted"), false);
                } else
                {
                    if (newParent == null)
                    {
                        trace.error(family.getFamilyString() + " - attempted to move a node under a node that is no longer in cache");
                        error = family.createErrorMessage(moveInformation, resource.lookup("Node_that_you_were_moving_under_was_deleted"), false);
                    } else
                    {
                        Item origParent = itemMoving.getParent();
                        // A move counts as reparenting only when the item has a parent and that
                        // parent's id differs from the requested one. A move within the same
                        // parent only reorders the siblings.
                        reparenting = (origParent != null) && (origParent.getID().toString().equals(newParentId) == false);
                        try
                        {
                            String prevSiblingId = (String) moveInformation.get("preceeding_sibling");
                            boolean commit = !"true".equals((String) moveInformation.get("no_commit"));
                            Item prevSiblingItem = null;
                            if (prevSiblingId != null)
                                if ((prevSiblingItem = family.getItem(prevSiblingId)) == null)
                                    trace.error(family.getFamilyString() + " - missing expected previous sibling");
                            DataEntry moving = family.getEntry(itemMoving);
                            boolean schedulesChanged = false;
                            // Reparenting must happen before resort, because resort reorders the
                            // moving node's current parent, read from the node itself.
                            if (reparenting)
                                schedulesChanged = reparent(moving, family.getEntry(newParent), overrideMoveException);
                            resort((CoreDataEntry) moving, prevSiblingItem == null ? null : (CoreDataEntry) family.getEntry(prevSiblingItem));
                            // Schedules are downloaded only after the data has been committed. In
                            // no-commit mode the download does not happen at all, even when the
                            // schedules changed.
                            if (commit)
                            {
                                family.getDataAccessLayer().commit();
                                if (schedulesChanged)
                                {
                                    // download the schedules affected by the new location
                                    downloadSchedules(moving);
                                }
                            } else
                            {
                                // Without a commit, the cached tree view is patched by hand: child
                                // flags on both parents, a resort of both, and the moved item
                                // itself.
                                if (reparenting)
                                {
                                    family.updateHasChildren(origParent);
                                    family.updateHasChildren(newParent);
                                }
                                family.markForResort(origParent);
                                family.markForResort(newParent);
                                family.move(itemMoving);
                            }
                            if (trace.detail)
                                trace.info("Moving " + id + " node to " + newParentId + " under " + prevSiblingId + " for " + moveInformation.get("treeid"));
                        } catch (NonConfirmMessageException e)
                        {
                            trace.error(family.getFamilyString() + " - " + e.getMessage(), e);
                            error = family.createErrorMessage(moveInformation, e.getLocalisedMessage(locale), false);
                        } catch (ConfirmMessageException e)
                        {
                            trace.error(family.getFamilyString() + " - " + e.getMessage(), e);
                            error = family.createErrorMessage(moveInformation, e.getLocalisedMessage(locale), true);
                        } catch (NotifyUserException e)
                        {
                            trace.error(family.getFamilyString() + " - " + e.getMessage(), e);
                            userSession.notifyUserOfError(3060, e.getLocalisedMessage(locale));
                        } catch (CJException e)
                        {
                            trace.error(family.getFamilyString() + "Unexpected resort exception - " + e.getMessage(), e);
                        }
                    }
                }
            } finally
            {
                if (error != null)
                    family.addUpdate(error);
                // No post_move callback is sent while a confirmation is pending. Plain errors and
                // successful moves both still trigger the callback.
                if ((error == null) || (error.getConfirm() == false))
                {
                    boolean doCallback = "true".equals((String) moveInformation.get("callpostaction"));
                    if (doCallback)
                    {
                        TreeNode postAction = new TreeNode();
                        postAction.setValues(moveInformation);
                        postAction.setAction("post_move");
                        family.addUpdate(postAction);
                    }
                }
            }
        }

        /**
         * Sets the parent of the moving node to be the new parent node cached by this tree.
         *
         * @param movingEntry       the moving node
         * @param newParent         the new parent of the node
         * @param overrideException Used to override a warning displayed when the client changes
         *                          the reference name of a moving node so that it conflicts with an
         *                          existing sibling name.  If this is true, the exception will be
         *                          suppressed.
         * @return true if schedule assignments/unassignments occurred
         * @throws com.callazo.green.common.CJException
         *          if the node could not be moved under the new parent.
         */
        private boolean reparent(DataEntry movingEntry, DataEntry newParent, boolean overrideException)
                throws CJException
        {
            try
            {
                CoreNode fromParent = ((CoreDataEntry) movingEntry).getCoreNode().getParent();
                CoreNode moving = ((CoreDataEntry) movingEntry).getCoreNode();
                CoreNode parent = ((CoreDataEntry) newParent).getCoreNode();

                // The move detail is appended to the schedule group audit log before the move
                // runs, so it is recorded even when the helper then throws.
                TreeClientActions.this.createSchedGroupAuditor(moving.getSession()).appendMoveDetail(moving, fromParent, parent);

                // The return value reports whether schedule assignments changed. The caller uses
                // it to decide whether to download schedules after a commit.
                return new MoveNodeHelper().execute(moving, parent, overrideException, false);
            } catch (CJException e)
            {
                // Every CJException from the move, whatever its cause, is reported to the client
                // as a reference-name conflict that it can confirm. Resending with do_it set
                // passes overrideException as true.
                throw new ConfirmMessageException("Child_Of_Parent_already_has_that_Ref_Name",
                        new Object[]{newParent.getAttribute(CoreDataAttribute.create(CoreNodeConstants.DISPLAY_NAME)),
                                movingEntry.getAttribute(CoreDataAttribute.create(CoreNodeConstants.REFERENCE_NAME))});
            }
        }

        /**
         * Downloads to the field any schedules that have been reassigned as a result of moving
         * a particular control program.
         *
         * @param movingEntry program that is moving
         */
        private void downloadSchedules(DataEntry movingEntry)
        {
            CoreNode moving = ((CoreDataEntry) movingEntry).getCoreNode();
            ScheduleUtility.downloadAffectedSchedules(moving.getPath(),
                    null, false, moving.getSession().getUserSession());
            if (trace.detail)
                trace.info("Marking schedules for download " + moving.getPath() + " since the new location has different schedules");
        }

        /**
         * Reorders the children of the moving node's parent so that the moving node follows
         * the given previous sibling.
         *
         * @param moveEntry the node moving
         * @param prevEntry the previous sibling
         * @return true if the move might have updated data, false if no move was needed
         */
        private boolean resort(CoreDataEntry moveEntry, CoreDataEntry prevEntry)
        {
            CoreNode move = moveEntry.getCoreNode();
            CoreNode prev = null;
            if (prevEntry != null)
                prev = prevEntry.getCoreNode();
            CoreNode parent = move.getParent();
            // The sort values are rebuilt from this list, so it must be taken before any setSort
            // call changes the order. With fewer than two children there is nothing to reorder,
            // and the stored sort values are left as they are.
            List<CoreNode> children = parent.getSortedChildren();
            if (children.size() < 2)
                return false;           // no need to update anything
            try
            {
                // If the requested position is rejected and a previous sibling was named, the
                // parent's children are simply re-sorted by type and the request is otherwise
                // ignored. If no previous sibling was named, the loop below tries each child in
                // turn as the previous sibling until one is accepted.
                validateMove(move, prev, parent);
            } catch (CJException e)
            {
                if (prev != null)
                {
                    NodeTypeSort.sortMyChildren(parent);
                    return false;
                }
                boolean foundValid = false;
                for (CoreNode coreNode : children)
                {
                    try
                    {
                        validateMove(move, prev, parent);
                        foundValid = true;
                        break;
                    } catch (CJException e1)
                    {
                        // The next attempt uses this child as the previous sibling. The first pass
                        // therefore runs with prev still null, and each later pass moves the
                        // candidate one position further down the sorted list.
                        prev = coreNode;
                    }
                }
                if (foundValid == false)
                {
                    NodeTypeSort.sortMyChildren(parent);
                    return false;
                }
            }
            // With no previous sibling the moving node goes first. For example, with children A,
            // B, C and B moving, B gets 0, A gets 1 and C gets 2.
            if (prev == null)
            {
                move.setSort(0);
                int sort = 1;
                for (CoreNode node : children)
                {
                    if (node.equals(move) == false)
                        node.setSort(sort++);
                }
            } else
            {
                // The moving node is skipped in the count and inserted right after prev. For
                // example, with children A, B, C, B moving and prev C, A gets 0, C gets 1 and B
                // gets 2. With prev A instead, A gets 0, B gets 1 and C gets 2.
                int sort = 0;
                for (CoreNode node : children)
                {
                    if (node.equals(move) == false)
                        node.setSort(sort++);
                    if (prev.equals(node) == true)
                        move.setSort(sort++);
                }
            }
            // Sorting again applies the new sort values, and any type ordering that NodeTypeSort
            // enforces, to the parent's cached child order.
            NodeTypeSort.sortMyChildren(parent);
            return true;
        }

        /**
         * Validate a specific move. This will make sure that the previous and next nodes are actually
         * from the list of valid children of that node.
         *
         * @param move   the node to move
         * @param prev   the previous sibling
         * @param parent the new parent
         * @throws com.callazo.green.common.CJException
         *          if the move is invalid.
         */
        private void validateMove(CoreNode move, CoreNode prev, CoreNode parent) throws CJException
        {
            // next is the child that directly follows prev in the current order. It stays null
            // when prev is the last child or is not a child of this parent at all.
            CoreNode next = null;
            if (prev != null)
            {
                CoreNode prevNode = null;
                for (CoreNode coreNode : parent.getSortedChildren())
                {
                    if (prevNode != null)
                    {
                        if (prevNode.getDbidObject().equals(prev.getDbidObject()))
                            next = coreNode;
                    }
                    prevNode = coreNode;
                }
            } else
                next = parent.getSortedChildren().iterator().next();
            new TreeMover().validatePrevOrNextMove(move, parent, prev, next);
        }
    }

    /**
     * This class handles deleting a node. Once the node has been deleted, a handler livening to the tree in the
     * local frame may send a select action to a different handler.
     */
    private class TreeDeleteAction extends TreeClientAction
    {
        private boolean deleteController = false;

        public TreeDeleteAction()
        {

        }

        public TreeDeleteAction(boolean deleteController)
        {
            this.deleteController = deleteController;
        }

        private boolean isRouter(short type)
        {
            return (type == 233 || type == 601 || type == 305);
        }

        /**
         * This will attempt to delete a node in the tree
         *
         * @param deleteInformation the information in the client request
         */
        public void handleAction(Map deleteInformation)
        {
            TreeError deleteConfirmation = null;
            TreeError deleteDenial = null;
            try
            {
                String id = (String) deleteInformation.get("id");
                Item itemToDelete = family.getItem(id);
                Boolean overrideDeleteException = Boolean.valueOf((String) deleteInformation.get("do_it"));
                boolean commit = !"true".equals((String) deleteInformation.get("no_commit"));
                if (itemToDelete == null)
                {
                    trace.error(family.getFamilyString() + " - in deleteNode, node to delete no longer present");
                } else
                {
                    DataEntry entryToDelete = family.getEntry(itemToDelete);
                    CoreNode nodeToDelete = ((CoreDataEntry) entryToDelete).getCoreNode();
                    // Deletion is refused outright while any descendant is busy, before any
                    // type-specific check runs.
                    if (new NetworkStatus().isDescendantBusy(nodeToDelete))
                        throw new DataEntryDeleteException("Node_has_busy_descendents_cant_delete", new Object[]{nodeToDelete.getDisplayName()});
                    if (nodeToDelete.getNodeType() == 9) //is an area
                    {
                        // Areas with descendant equipment need a confirmation from users who hold
                        // the privilege. All other users are refused.
                        if (hasDescendantEquipments(nodeToDelete) && !overrideDeleteException)
                        {
                            // only users with this privilege get the option to delete anyway
                            if (getUserSession().getOperator().hasFunctionalPrivilege(214))
                                throw new ConfirmMessageException(
                                        "Node_has_descendent_equipment", new Object[]{nodeToDelete.getDisplayName()});
                            else
                                throw new DataEntryDeleteException(
                                        "Node_has_descendent_equipment_cant_delete", new Object[]{nodeToDelete.getDisplayName()});

                        }
                    } else if (nodeToDelete.isInCategory(2105344)) //delete an equipment
                    {
                        if (deleteController)
                        {
                            if (Feature.SimpleNetTree.isSupported())
                            {
                                DataAccessLayer accessLayer = entryToDelete.getDataAccessLayer();
                                DataEntry parent = accessLayer.getParent(entryToDelete);
                                boolean isOnlyChild = accessLayer.getChildren(parent).size() == 1;
                                CoreNode parentNode = ((CoreDataEntry) parent).getCoreNode();
                                // When the equipment's parent is one of these node types, the
                                // controller cannot be deleted. An only child, or a confirmed
                                // request, deletes the equipment's hardware device found through
                                // "~device" instead of the equipment itself.
                                if (isRouter(parentNode.getNodeType()))
                                    throw new DataEntryDeleteException("Failed_to_delete_node_not_deletable", new Object[]{nodeToDelete.getDisplayName()});
                                else if (isOnlyChild || overrideDeleteException)
                                {
                                    entryToDelete = accessLayer.queryByRelativePath(entryToDelete, "~device");
                                    //delete the equipment's HW device instead of the equipment
                                } else
                                    throw new ConfirmMessageException(
                                            "Delete_Controller_Confirm_Message", new Object[]{nodeToDelete.getDisplayName()});
                            } else
                            {
                                trace.error("Deleting a controller is only allowed in systems using the SimpleNetTree.");
                                // This denial stops the method, so the delete below does not
                                // run on the equipment entry.
                                deleteDenial = family.createErrorMessage(deleteInformation, "Deleting a controller is not allowed in this system.", false);
                                return;
                            }
                        }

                    }
                    else if (nodeToDelete.isInCategory(32))
                    {
                        // Confirmation is needed only for nodes with descendants, and, when
                        // control programs are preserved, only if a controller lies somewhere
                        // below.
                        if (hasDescendants(nodeToDelete)
                                && !overrideDeleteException
                                && (!CoreProduct.doesPreserveControlPrograms()
                                || hasControllerDescendants(nodeToDelete)))
                        {
                            throw new ConfirmMessageException(
                                    "Node_has_descendents", new Object[]{nodeToDelete.getDisplayName()});
                        }
                    }
                    // Deletion happens only after every check above has passed. Any exception
                    // thrown earlier skips both the delete and the commit.
                    family.getDataAccessLayer().delete(entryToDelete);

                    if (commit)
                        family.getDataAccessLayer().commit();
                    else
                        family.delete(itemToDelete, nodeToDelete.getDbidObject());

                    if (trace.detail)
                        trace.info("Deleting " + id + " node");
                }
            } catch (ConfirmMessageException e)
            {
                trace.error(family.getFamilyString() + " - " + e.getMessage(), e);
                deleteConfirmation = family.createErrorMessage(deleteInformation, e.getLocalisedMessage(locale), true);
            } catch (DataEntryDeleteException e)
            {
                trace.error(family.getFamilyString() + " - " + e.getMessage(), e);
                deleteDenial = family.createErrorMessage(deleteInformation, e.getLocalisedMessage(locale), false);
            } catch (CJException e)
            {
                trace.error(family.getFamilyString() + " - " + e.getMessage(), e);
                userSession.notifyUserOfError(3059, e.getMessage());
            } finally
            {
                // A pending confirmation suppresses the post_delete callback. Denials and other
                // failures still send it.
                if (deleteConfirmation != null)
                    family.addUpdate(deleteConfirmation);
                else
                {
                    if (deleteDenial != null)
                        family.addUpdate(deleteDenial);
                    boolean doCallback = "true".equals((String) deleteInformation.get("callpostaction"));
                    if (doCallback)
                    {
                        TreeNode postAction = new TreeNode();
                        postAction.setValues(deleteInformation);
                        postAction.setAction("post_delete");
                        family.addUpdate(postAction);
                    }
                }
            }
        }


        private boolean hasChildrenOfTypeDeviceController(CoreNode node)
        {
            return node.hasChildrenOfCategory(4352)
                    || node.hasChildrenOfCategory(134221824)
                    || node.hasChildrenOfCategory(528384);
        }


        private boolean hasDescendants(CoreNode node)
        {
            int nodeType = node.getNodeType();

            // For these network types, descendants means child nodes of category 32.
            if (nodeType == 105 ||
                    nodeType == 202 ||
                    nodeType == 300)
            {
                return node.hasChildrenOfCategory(32);
            }

            // a device has descendants if one of its networks does or if it has equipment
            if (node instanceof CoreHWDevice)
            {
                List<CoreNode> networks = node.getChildrenByType(new short[]{202, 300});
                for (CoreNode network : networks)
                    if (hasDescendants(network))
                        return true;
                // A device also counts as having descendants when it has equipment attached
                // directly, even if its networks are empty.
                return ((CoreHWDevice) node).getEquipment(false).size() > 0;
            }
            // Any other node type is treated as having descendants.
            return true;
        }

        /**
         * Return true if the area has descendant equipment, as determined by an AreaWalker.
         */
        private boolean hasDescendantEquipments(CoreNode node)
        {
            AreaWalker walker = new AreaWalker();

            try
            {
                // If the walk fails, the error is logged and the walker's partial result is still
                // returned.
                walker.start(node);
            } catch (TreeWalkerException e)
            {
                TreeClientActions.trace.error("Can't determine if area " + node.getPath()
                        + " has descendant equipments ", e);
            }
            return walker.hasDescendantEquipments();
        }

    }

    // Returns true if a hardware device is found below the node.
    private boolean hasControllerDescendants(CoreNode node)
    {
        boolean retVal = false;
        int nodeType = node.getNodeType();

        // Nodes that are not networks are searched only when they are hardware devices, by
        // recursing into their networks. Any other node returns false.
        if (nodeType != 105 &&
                nodeType != 202 &&
                nodeType != 300)
        {
            // for a device, look below its networks
            if (node instanceof CoreHWDevice)
            {
                List<CoreNode> networks = node.getChildrenByType(new short[]{202, 300});
                for (CoreNode network : networks)
                    if (hasControllerDescendants(network))
                        return true;
            }
        }
        else if (node.hasChildrenOfCategory(32))
        {
            List<CoreNode> children = node.getChildrenByCategory(32);
            for (CoreNode child : children)
            {
                // A hardware device directly under a network ends the search at once. Otherwise
                // each category-32 child is searched recursively.
                if (child instanceof CoreHWDevice)
                {
                    return true;
                }
                if (hasControllerDescendants(child))
                {
                    return true;
                }
            }
        }

        return retVal;

    }

    /**
     * A tree action handler to commit the current session.
     */
    private class TreeCommitAction extends TreeClientAction
    {
        /**
         * Commit the data model.
         *
         * @param info the information in the client request
         */
        public void handleAction(Map info)
        {
            family.getDataAccessLayer().commit();
            boolean doCallback = "true".equals((String) info.get("callpostaction"));
            if (doCallback)
            {
                TreeNode postAction = new TreeNode();
                postAction.setValues(info);
                postAction.setAction("post_commit");
                family.addUpdate(postAction);
            }
        }
    }

    /**
     * A tree action handler to reset the current session.
     */
    private class TreeResetAction extends TreeClientAction
    {
        /**
         * Reset the data model.
         *
         * @param info the information in the client request
         */
        public void handleAction(Map info)
        {
            family.getDataAccessLayer().reset();
            // The data access layer is reset before the cached view, so the view rebuilds from the
            // discarded state.
            family.reset();
            boolean doCallback = "true".equals((String) info.get("callpostaction"));
            if (doCallback)
            {
                TreeNode postAction = new TreeNode();
                postAction.setValues(info);
                postAction.setAction("post_reset");
                family.addUpdate(postAction);
            }
        }
    }

    /**
     * This class handles unassigning a node. Once the node has been unassigned, a handler livening to the tree in the
     * local frame may send a select action to a different handler.
     */
    private class TreeUnassignAction extends TreeClientAction
    {
        /**
         * This will attempt to unassign a piece of equipment from this device.
         *
         * @param unassignInfo the information in the client request
         */
        public void handleAction(Map unassignInfo)
        {
            String id = (String) unassignInfo.get("id");
            Item itemToDetach = family.getItem(id);
            boolean commit = !"true".equals((String) unassignInfo.get("no_commit"));
            TreeError unassignDenial = null;
            if (itemToDetach == null)
            {
                trace.error(family.getFamilyString() + " - in TreeUnassignAction, node to unassign no longer present");
            } else
            {
                try
                {
                    DataEntry entryToDetach = family.getEntry(itemToDetach);
                    CoreNode nodeToDetach = ((CoreDataEntry) entryToDetach).getCoreNode();

                    CoreNode device = nodeToDetach.findMyDevice();
                    // Unassigning happens only when the owning device is a hardware device.
                    // Otherwise nothing changes and no error is sent.
                    if (device instanceof CoreHWDevice)
                    {
                        DeviceNodeHelper helper = new DeviceNodeHelper((CoreHWDevice) device);
                        helper.setAuditlogInfo(device.getSession().getOperator(),
                                "Unassign Equipment", null);

                        helper.detachEquipment((CoreEquipmentNode) nodeToDetach);

                        if (commit)
                            family.getDataAccessLayer().commit();
                        else
                            family.delete(itemToDetach, nodeToDetach.getDbidObject());
                    }
                } catch (CJException e)
                {
                    trace.error(family.getFamilyString() + " - " + e.getMessage(), e);
                    // Any failure, including one from the commit, is sent back as a non-confirm
                    // error, and the post callback still follows.
                    unassignDenial = family.createErrorMessage(unassignInfo, e.getLocalizedMessage(), false);
                } finally
                {
                    if (unassignDenial != null)
                        family.addUpdate(unassignDenial);
                    boolean doCallback = "true".equals((String) unassignInfo.get("callpostaction"));
                    if (doCallback)
                    {
                        TreeNode postAction = new TreeNode();
                        postAction.setValues(unassignInfo);
                        postAction.setAction("post_unassign");
                        family.addUpdate(postAction);
                    }
                }
            }
        }


    }

    /**
     * Decides whether a configuration popup window may be opened for a node. It
     * handles equipment, device and driver nodes. If the popup may be opened and a
     * post action was requested, a "post_openconfig" message is sent to the client.
     * The user has to have admin or engineer privileges for a popup window
     * to open.
     */
    private class TreeOpenConfigAction extends TreeClientAction {

        /**
         * Decides whether a popup window should be opened depending on whether a user
         * makes a request to edit a modeled device or an embedded driver. If both
         * are false the popup will be opened.
         *
         * @param configInfo the information in the client request
         */
        public void handleAction(Map configInfo)
        {
            String id = (String) configInfo.get("id");
            Item itemToCheck = family.getItem(id);
            TreeNode postAction = null;
            boolean doPostAction = "true".equals((String) configInfo.get("callpostaction"));
            boolean openConfig = false;

            try
            {
                DataEntry entryToCheck = family.getEntry(itemToCheck);
                CoreNode nodeToCheck = ((CoreDataEntry) entryToCheck).getCoreNode();
                openConfig = checkConditions(nodeToCheck);
            } catch (CJException e)
            {
                e.printStackTrace();
            }

            // The flag is written into the request map before that map is copied into the post
            // message, so the client receives it.
            configInfo.put("openconfig", openConfig);

            // The post_openconfig message is sent only when the popup is allowed. A refusal sends
            // no reply.
            if (doPostAction && openConfig)
            {
                if (postAction == null)
                {
                    postAction = new TreeNode();
                    postAction.setValues(configInfo);
                    postAction.setAction("post_openconfig");
                }
                family.addUpdate(postAction);
            }
        }

        /**
         * Checks whether a user has necessary privileges to open a popup window
         * and whether the node exists in a regular driver or a embedded driver.
         *
         * @param node is node the user is trying to edit
         * @return true is the popup window can be opened, false otherwise
         */
        private boolean checkConditions(CoreNode node)
        {
            boolean isAdminOrEngineer = (userSession.getOperator().hasFunctionalPrivilege(214))
                    || userSession.getOperator().isAdministrator();

            boolean isEquipmentNode = node.isInCategory(2105344);
            boolean isDeviceNode = node.isInCategory(4096);
            boolean isDriverNode = node.isInCategory(1048576);

            boolean isModeledDevice = false;
            boolean isEmbeddedDriver = false;

            try
            {
                // When the device lookup throws, both flags stay false. The device and driver
                // checks then pass on privilege alone.
                CoreBACnetHWDevice devNode = (CoreBACnetHWDevice) node.findMyDevice();
                isModeledDevice = devNode.getDriver().isModeled();
                isEmbeddedDriver = devNode.isEmbeddedDriver();
            } catch (CJException e)
            {
                // do nothing,
            }

            // Opens the modal dialog for all available devices
            //   1st  - user must be an engineer or administrator
            //   and either ...
            //   2nd  - isEquipmentNode
            //   or - 3rd  - isDeviceNode or isDriverNode but not EmbeddedDriver or ModeledDevice

            boolean openPopup = false;
            // Equipment nodes need only the privilege. Device and driver nodes are additionally
            // refused when their driver is embedded or modeled.
            openPopup = isAdminOrEngineer && (isEquipmentNode || ((isDeviceNode || isDriverNode) && !(isEmbeddedDriver || isModeledDevice)));

            return openPopup;
        }
    }

    /**
     * Starts an audit log transaction and sets it on the node's session.
     *
     * NOTE: This method assumes that the {@link CoreNode} passed in is the transaction owner.
     *
     * @param node the node that is used to start the campus transaction
     * @param summary a description of what is being done as a part of this transaction
     */
    private void startAudit(CoreNode node, String summary)
    {
        // The new transaction replaces whatever audit log the session held.
        AuditLog auditlog = AuditLog.beginTransaction(node.getSession().getOperator(), node, summary);
        node.getSession().setAuditLog(auditlog);

        // The below turns *off* automatic auditing; details are still added to the audit log explicitly.

        CoreDataSession cds = node.getSession();
        // Automatic auditing is switched off, so only the details added explicitly are recorded
        // for this transaction.
        cds.setAuditEnabled(false);
    }

    /**
     * Creates a ScheduleGroupAuditor from a session that will be used to audit
     * schedule group changes.
     *
     * @param session this schedule groups
     * @return a ScheduleGroupAuditor from a session that will be used to audit
     *         schedule group changes.
     */
    private ScheduleGroupAuditor createSchedGroupAuditor(CoreDataSession session)
    {
        CoreNode locNode = null;
        if (userSession instanceof PlatformUserSession)
        {
            PlatformUserSession pus = (PlatformUserSession) userSession;
            locNode = pus.getCurrentLocation();
        }

        // One auditor is created per TreeClientActions and reused afterwards. An audit log already
        // on the session is adopted instead of starting a new one.
        if (auditor == null)
        {
            AuditLog auditLog = session.getAuditLog();
            if (auditLog == null)
                auditLog = AuditLog.beginTransaction(session.getOperator(), locNode, "Edited Schedule Groups");
            auditor = new ScheduleGroupAuditor(auditLog);
            session.setAuditLog(auditLog);
        }

        // The below turns *on* automatic auditing, without auditing node additions, deletions and changes.
        CoreDataSession cds = session;
        // Automatic auditing is switched on every call, with node additions, deletions and changes
        // excluded, so that only schedule group details are recorded.
        cds.setAuditEnabled(true);
        cds.setAuditNodeAdditions(false);
        cds.setAuditNodeDeletions(false);
        cds.setAuditNodeChanges(false);
        return auditor;
    }

    /**
     * Given an audit detail, append it to this transaction.
     *
     * @param auditDetail add this audit detail to the log
     */
    private void addAuditDetail(String auditDetail, CoreDataSession cds)
    {
        // Details are dropped silently when the session has no audit log.
        if (cds.getAuditLog() != null)
            cds.getAuditLog().addDetail(auditDetail);
    }

    /**
     * This class handles making request for children of a node in the tree. Children will be returned based on the
     * cached node specified in the reqchildren Map if that node is still cached.
     */
    private class TreeRequestChildrenAction extends TreeClientAction
    {
        /**
         * Return the children of the node specified in the updateInfo Map if that node exists in the tree.
         *
         * @param updateInfo the information required to create the children
         */
        public void handleAction(Map updateInfo)
        {
            String treeId = (String) updateInfo.get("treeid");
            String parentId = (String) updateInfo.get("parent");
            if (trace.detail)
                trace.info("Requesting children of " + parentId + " for " + treeId);
            // A missing parent id skips the lookup, but the post_reqchildren callback is still
            // sent.
            if (parentId != null)
            {
                if (family.hasTree(treeId))
                {
                    Item parentItem = family.getItem(parentId);
                    if (parentItem != null)
                    {
                        try
                        {
                            family.retrieveChildren(parentItem);
                        } catch (CJException e)
                        {
                            trace.error(family.getFamilyString() + " - " + e.getMessage(), e);
                            userSession.notifyUserOfError(3057, e.getMessage());
                        }
                    } else
                        trace.error(family.getFamilyString() + " - in requestChildren, node being expanded no longer present");
                } else
                {
                    String msg = "Invalid tree id: " + treeId;
                    trace.error(family.getFamilyString() + " - " + msg);
                    userSession.notifyUserOfError(3057, msg);
                }
            }
            boolean doCallback = "true".equals((String) updateInfo.get("callpostaction"));
            if (doCallback)
            {
                TreeNode postAction = new TreeNode();
                postAction.setValues(updateInfo);
                postAction.setAction("post_reqchildren");
                family.addUpdate(postAction);
            }
        }
    }

    /**
     * This class handles updating a native data model set on a piece of equipment. The node that is to change
     * must be cached by the tree under this request action Map.
     */
    private class TreeUpdateContentAction extends TreeClientAction
    {
        /**
         * Possibly update the data model, if the node to be changed is cached by the information Map and the
         * key given exists on this node.
         *
         * @param updateInfo the information required to validate the map and change the data model
         */
        public void handleAction(Map updateInfo)
        {
            String treeId = (String) updateInfo.get("treeid");
            String nodeId = (String) updateInfo.get("id");
            String contentKey = (String) updateInfo.get("field");
            String newValue = (String) updateInfo.get("value");
            boolean commit = !"true".equals((String) updateInfo.get("no_commit"));
            Item nodeToChange = family.getItem(nodeId);
            TreeError error = null;
            // The item must belong to the tree named in the request. A mismatch or a missing item
            // is only traced, and the post callback is still sent.
            if ((nodeToChange != null) && treeId.equals(nodeToChange.getAttribute("treeid")))
            {
                ContentHandler handler = family.getContentHandler(treeId, contentKey);
                if (handler != null)
                {
                    try
                    {
                        DataEntry entry = family.getEntry(nodeToChange);
                        // The previous value is read before setData so that the audit detail can
                        // show the change from old to new.
                        Object prevValue = handler.getData(entry, null);
                        handler.setData(entry, newValue);
                        CoreNode coreNode = ((CoreDataEntry) entry).getCoreNode();
                        if (coreNode.isInTree(4))
                        {
                            createSchedGroupAuditor(coreNode.getSession()).
                                    appendDetail(coreNode, handler.getKey(), newValue, prevValue);
                        } else
                        {
                            startAudit(coreNode, "Configuring System");
                            addAuditDetail(entry.getPath() + "." + handler.getKey() + " changed from '" + prevValue + "' to '" + newValue + "'", coreNode.getSession());
                        }
                        if (commit)
                            family.getDataAccessLayer().commit();
                        else
                            family.updateItemContent(nodeToChange, handler);
                        if (trace.detail)
                            trace.info("Updating content " + contentKey + " to " + newValue + " for " + nodeId);
                    } catch (NotifyUserException e)
                    {
                        trace.error(family.getFamilyString() + " - " + e.getMessage(), e);
                        error = family.createErrorMessage(updateInfo, e.getLocalisedMessage(locale), false);
                    } catch (CJException e)
                    {
                        trace.error(family.getFamilyString() + " - " + e.getMessage(), e);
                        userSession.notifyUserOfError(3061, e.getMessage());
                    }
                } else
                {
                    String msg = "No match found for key : " + contentKey;
                    trace.error(family.getFamilyString() + " - " + msg);
                    userSession.notifyUserOfError(3061, msg);
                }
            } else
            {
                if (trace.verbose)
                    trace.info(family.getFamilyString() + " - Item in cache with id (" + nodeId + ") no longer exists");
            }
            if (error != null)
                family.addUpdate(error);
            boolean doCallback = "true".equals((String) updateInfo.get("callpostaction"));
            if (doCallback)
            {
                TreeNode postAction = new TreeNode();
                postAction.setValues(updateInfo);
                postAction.setAction("post_update");
                family.addUpdate(postAction);
            }
        }
    }
}
