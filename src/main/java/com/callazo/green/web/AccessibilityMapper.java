package com.callazo.green.web;

import com.callazo.green.ccn.CcnDevice;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnGateway;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AbstractChangeWatcher;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.AccessDeterminer;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class to determine accessibility based on the user session (and optional operator) given in the constructor. Must
 * be closed when done
 */
public class AccessibilityMapper implements AccessDeterminer {
	private static final CJTrace trace = new CJTrace(AccessibilityMapper.class);

	/**
	 * Session all lookups and mappings use; set to null by close, so no method may be called after
	 * close.
	 */
	private CoreDataSession cs;
	AccessibilityChangeWatcher changeWatcher;
	ChangeWatchContext notifier;
	/**
	 * Indexed by tree type, so the walker builds "/trees/" plus this name; index 0 and 8 are never
	 * reached from tree types 1 or 2 here.
	 */
	static String[] treeNames = {"", "geographic", "network", "groups", "config", "cool", "heat", "demand", "geographic"};
	private int nodesVisited = 0;

	// dbids of the nodes at which the user's event privileges start
	List<Long> accessibleEventRoots = new ArrayList<>();

	/**
	 * Duplicates are not filtered, so walking the same tree twice records the same root twice.
	 */
	public void addEventAccessibleRoot(Long dbidObject) {
		accessibleEventRoots.add(dbidObject);
	}

	public boolean isEventRootLocation(Long dbidObject) {
		return accessibleEventRoots.contains(dbidObject);
	}

	/**
	 * Returns the live list, so callers see later additions and can change it.
	 */
	public List<Long> getEventRootLocations() {
		return accessibleEventRoots;
	}

	/**
	 * Session that runs as the given operator while sending every notification and log call to the
	 * session it wraps.
	 */
	private static class AccessibleUserSession extends UserSession {
		UserSession parent = null;

		public AccessibleUserSession(UserSession parent, Operator oper) {
			super(oper, parent.getUIType());
			this.parent = parent;
		}

		@Override
		public void handleUserNotification(ErrorManager manager, ErrorManager.ErrorMessage message) {
			parent.handleUserNotification(manager, message);
		}

		@Override
		public ErrorManager getErrorManager() {
			return parent.getErrorManager();
		}

		/************ Logging is forwarded to the parent session *****************/
		@Override
		public void logCriticalError(int errornum, String detailText, boolean notifyUser) {
			parent.logCriticalError(errornum, detailText, notifyUser);
		}

		@Override
		public void logCriticalError(int errornum, String detailText, boolean notifyUser, Object[] errorArguments) {
			parent.logCriticalError(errornum, detailText, notifyUser, errorArguments);
		}

		@Override
		public void logError(int errornum, String detailText, boolean notifyUser) {
			parent.logError(errornum, detailText, notifyUser);
		}

		@Override
		public void logError(int errornum, String detailText, boolean notifyUser, Object[] errorArguments) {
			parent.logError(errornum, detailText, notifyUser, errorArguments);
		}

		@Override
		public void logInfo(int errornum, String detailText, boolean notifyUser) {
			parent.logInfo(errornum, detailText, notifyUser);
		}

		@Override
		public void logInfo(int errornum, String detailText, boolean notifyUser, Object[] errorArguments) {
			parent.logInfo(errornum, detailText, notifyUser, errorArguments);
		}

		@Override
		public void notifyUserOfError(int errornum, String detailText) {
			parent.notifyUserOfError(errornum, detailText);
		}

		@Override
		public void notifyUserOfError(int errornum, String detailText, Object[] errorArguments) {
			parent.notifyUserOfError(errornum, detailText, errorArguments);
		}

		@Override
		public void notifyUser(int errornum, String detailText) {
			parent.notifyUser(errornum, detailText);
		}

		@Override
		public void notifyUser(int errornum, String detailText, Object[] errorArguments) {
			parent.notifyUser(errornum, detailText, errorArguments);
		}
	}

	/**
	 * adds a mapping to the container.
	 *
	 * @param dbid object to watch in mapping
	 * @return boolean - true if watching was added, false if it already existed in watch tree
	 */
	boolean addMapping(Long dbid) {
		// A node watches itself (key and dbid both equal the dbid), so being watched is what marks
		// it as accessible.
		if (notifier.isWatched(dbid, dbid))
			return false;
		// The watch reports back to changeWatcher, which keeps the mapping current when children
		// are added or nodes deleted.
		notifier.addWatch(dbid, dbid, Collections.EMPTY_SET, changeWatcher, true);
		return true;
	}

	/**
	 * removes watch mapping from container
	 *
	 * @param dbid
	 */
	private void removeMapping(Long dbid) {
		notifier.removeWatch(dbid, dbid);
	}

	/**
	 * returns whether this mapping container has a set mapping
	 *
	 * @param dbid
	 * @return
	 */
	private boolean hasMapping(Long dbid) {
		return notifier.isWatched(dbid, dbid);
	}

	/**
	 * Constructs AccessibilityMapper. Must be closed when done with it.
	 *
	 * @param session
	 * @throws CJException
	 */
	public AccessibilityMapper(UserSession session) throws CJException {
		this(session, null);
	}

	/**
	 * With an operator, accessibility is judged for that operator through a wrapping session;
	 * without one, for the given session's own user.
	 */
	public AccessibilityMapper(UserSession session, Operator oper) throws CJException {
		try {
			if (oper == null)
				this.cs = CoreDataSession.open(session, 0);
			else
				this.cs = CoreDataSession.open(new AccessibleUserSession(session, oper), 0);
			changeWatcher = new AccessibilityChangeWatcher();

			// Taken from the new session so its watches follow that session's view of the data.
			notifier = ChangeWatchContext.getWatchContext(this.cs);
		} catch (CoreDatabaseException e) {
			// Logged on the caller's session, since the mapper's session failed to open.
			session.logCriticalError(1004, "could not open core data session to determine accessibility", true);
			throw e;
		}
	}

	/***
	 * walks the tree of treeType from the specified node, adding accessible nodes to the mapping and recording
	 * event roots.
	 *
	 * @param node
	 * @param treeType
	 */
	public void loadMapWithTree(CoreNode node, int treeType) {
		try {
			AccessibleWalker walker = new AccessibleWalker(this, treeType);

			walker.start(node);
			// Replaced, not added to, so after several walks this holds only the last walk's
			// count.
			nodesVisited = walker.nodesVisited;
		} catch (TreeWalkerException e) {
			CoreProduct.logFault("Failed to initialize AccessibilityMapper", e);
		}
	}

	/**
	 * loads the geographic and network trees from the root node.
	 */
	public void loadAccessibleTrees() {
		try {
			// Tree type 1 is the geographic tree and 2 the network tree, matching the names in
			// treeNames.
			loadMapWithTree(getRoot().evalToNode("/trees/geographic"), 1);
			loadMapWithTree(getRoot().evalToNode("/trees/network"), 2);
		} catch (Exception e) {
			CoreProduct.logFault("Failed to initialize AccessibilityMapper", e);
		}
	}

	/************************************************************************
	 * removes the node from the mapping
	 *
	 * @param dbidObj
	 */
	private void removeNodeFromMap(Long dbidObj) {
		if (Operator.securityDomainsEnabled()) {
			notifier.removeWatch(dbidObj, dbidObj);
		}
	}

	/**************************************************************************
	 * get the accessibility map's root.
	 *
	 * @return accessibility map's root
	 */
	public CoreNode getRoot() {
		return cs.getRoot();
	}

	/**
	 * Returns the subset of the list given which are visible under the accessibility mapper. The nodes are looked up
	 * in this mapper's session, filtered (by the mapping when security domains are enabled, otherwise by
	 * CoreNode.accessibleNodes), and the remaining nodes are returned from the session of the passed in list.
	 *
	 * @return
	 * @param nodes
	 */
	public List getAccessibleNodes(List nodes) {
		// Nodes are compared in this mapper's session, because the mapping and privileges belong
		// to its user.
		List<CoreNode> workingNodes = new ArrayList<CoreNode>();
		CoreDataSession incomingCs = null;
		// The session of the first node stands for the whole list; an empty list leaves it null.
		if (nodes.size() > 0)
			incomingCs = ((CoreNode) nodes.get(0)).getSession();
		// If any node has no match in this session, the whole result is empty, not a partial list.
		if (!getCorrespondingNodes(nodes, cs, workingNodes))
			return new ArrayList();

		/** determine accessible nodes **/
		if (Operator.securityDomainsEnabled()) {
			int i = 0;
			// The index only moves on a kept node, because removal shifts the next node into slot
			// i.
			while (i < workingNodes.size()) {
				CoreNode node = workingNodes.get(i);
				Long key = node.getDbidObject();
				// need to check with accessibility mapping. Check if the specific nodes are watched by the
				// spreading map
				if (hasMapping(key)) {
					i++;
					continue;
				}
				// A node not mapped itself still counts when its device-level ancestor is mapped.
				CoreNode accessibleAncestor = findAccessibleAncestor(node);
				if (accessibleAncestor != null && hasMapping(accessibleAncestor.getDbidObject())) {
					i++;
					continue;
				}
				workingNodes.remove(i);
			}
		} else {
			workingNodes = CoreNode.accessibleNodes(workingNodes);
		}
		// now, if there is anything in the list, get the corresponding nodes of the passed in session
		List<CoreNode> returnedNodes = new ArrayList<CoreNode>();
		// When the input was empty or all nodes were filtered out, the empty list is returned as
		// is.
		if (workingNodes.size() > 0 && incomingCs != null && !getCorrespondingNodes(workingNodes, incomingCs, returnedNodes))
			return new ArrayList();
		else
			return returnedNodes;
	}

	/**
	 * In the network tree, a node under a CCN hardware device resolves to the BACnet device of its
	 * network's gateway; other network nodes use their driver; geographic nodes use their
	 * equipment. Returns null for other trees or on lookup failure.
	 */
	private CoreNode findAccessibleAncestor(CoreNode node) {
		CoreNode accessibleAncestor = null;
		try {
			if (node.getTreeType() == TreeType.NET) {
				CoreNode deviceNode = node.findMyDevice();
				if (deviceNode instanceof CoreCcnHWDevice) {
					CcnDevice ccnDevice = CcnFactory.instance().createCcnDevice((CoreCcnHWDevice) deviceNode);
					CcnGateway gateway = ccnDevice.getNetwork().getGateway();
					accessibleAncestor = CcnFactory.instance().createCcnCoreNodeResolver().toCoreBACnetHWDevice(gateway);
				} else {
					accessibleAncestor = node.findMyDriver();
				}
			} else if (node.getTreeType() == TreeType.GEO) {
				accessibleAncestor = node.findMyEquipment();
			}
			// other trees are not handled
		} catch (CJException e) {
			accessibleAncestor = null;
		}

		return accessibleAncestor;
	}

	/***
	 * Gets the coreNodes from the destination session corresponding to the nodes in the source list.
	 * returns true on success. Otherwise returns false (a node had no match in that data session)
	 * and logs a critical error on the current session.
	 *
	 * @param nodes
	 * @param destinationCS
	 * @param destinationNodes
	 */
	private boolean getCorrespondingNodes(List nodes, CoreDataSession destinationCS, List<CoreNode> destinationNodes) {
		// Fills destinationNodes in order; on failure it keeps the entries added before the
		// missing node.
		for (int i = 0; i < nodes.size(); i++) {
			try {
				destinationNodes.add(destinationCS.getCorrespondingCoreNode((CoreNode) nodes.get(i)));
			} catch (CoreNotFoundException e) {
				// under the current session, the accessibilitymapping does not match to anything
				cs.getUserSession().logCriticalError(3000, "accessibility mapping failed", true);
				return false;
			}
		}
		return true;
	}


	/**************************************************************************
	 * returns whether the node pointed to by the user interface is privileged according to user view privileges under
	 * this user context
	 *
	 * @param node
	 * @return
	 */
	public boolean isNodePrivileged(CoreNode node) {
		try {
			// Checks the privilege as this mapper's user, which may be an operator other than the
			// caller.
			return cs.getCorrespondingCoreNode(node).hasViewPriv();
		} catch (CoreNotFoundException e) {
			// underlying cs does not know of node -> just return by user session context's view priv
			return node.hasViewPriv();
		}
	}

	/**************************************************************************
	 * returns whether the node pointed to by the user interface is accessible according to user access context. Checks
	 * the watch map for nodes without a driver (network tree) or equipment (geographic tree), otherwise the view
	 * privilege.
	 *
	 * @param node
	 * @return
	 */
	public boolean isNodeAccessible(CoreNode node) {
		// Without security domains the mapping is never used; the tree checks below can only turn
		// it off.
		boolean useMapper = Operator.securityDomainsEnabled();
		// not supported in non-geo/network trees
		if (node.getTreeType() > 2) {
			useMapper = false;
		} else {
			try {
				// network and geographic map on the driver and equipment respectively
				if (node.getTreeType() == TreeType.NET)
					useMapper = useMapper && node.findMyDriver() == null;
				else
					useMapper = useMapper && node.findMyEquipment() == null;
			} catch (CoreNotFoundException e) {
			}
		}
		// Nodes with a driver or equipment are judged by view privilege, not by the mapping.
		if (useMapper)
			return hasMapping(node.getDbidObject());
		else
			return isNodePrivileged(node);
	}

	/**************************************************************************
	 * NOT CONSIDERING USER VIEW PRIVILEGES -- use isNodeAccessible(CoreNode node) instead
	 *
	 * @param dbidObj
	 * @return true if accessible, false otherwise
	 */
	private boolean isDbidAccessible(Long dbidObj) {

		if (Operator.securityDomainsEnabled()) {
			// use the watch map (should already have the right priviliges only)
			return hasMapping(dbidObj);
		} else {
			try {
				// check if node is even visible. (no user functional privileges)
				return cs.getNode(dbidObj).hasViewPriv();
			} catch (CoreNotFoundException e) {
				// underlying cs says node does not exist
				return false;
			}
		}
	}

	/**
	 * Closes the watches before the session they were taken from.
	 */
	public void close() {
		if (notifier != null) {
			notifier.close();
		}

		UserSession session = cs.getUserSession();
		cs.close();
		cs = null;
		// Only the wrapping session was opened by this mapper; the caller's own session is left
		// open.
		if (session instanceof AccessibleUserSession)
			session.close(); // close the AccessibleUserSession that was opened for the accessibility mapper
	}

/***************************************************************************
 * ************************** Inner Classes *******************************************
 ***************************************************************************/

	/**********************
	 * change watch class to detect changes and update the node mappings accordingly
	 ***********************/
	private class AccessibilityChangeWatcher extends AbstractChangeWatcher {

		/**
		 * loads the added node's tree into the mapping if it is not already accessible
		 *
		 * @param parentKey
		 * @param parentDbid -- not needed in this case
		 * @param childDbid
		 */
		public void childAdd(Object parentKey, Long parentDbid, Long childDbid) {
			try {
				// Looked up first so a node already gone ends the call quietly through the catch.
				CoreNode node = cs.getNode(childDbid);
				// check if the node is already in the container (already mapped)
				if (isDbidAccessible(childDbid))
					return;
				// Added nodes in other trees are not mapped.
				if (node.getTreeType() == TreeType.GEO)
					loadMapWithTree(node, 1);
				else if (node.getTreeType() == TreeType.NET)
					loadMapWithTree(node, 2);
			} catch (CoreNotFoundException e) {
				// node was removed before the notification arrived
			}
		}


		/**
		 * removes node from the mapping
		 *
		 * @param nodeKey  key - the dbid in this case
		 * @param nodeDbid
		 */
		public void nodeDelete(Object nodeKey, Long nodeDbid) {
			// Only the deleted node's own watch is removed; descendants keep theirs until their
			// own delete.
			removeMapping((Long) nodeKey);
		}

		/**
		 * moves are ignored
		 *
		 * @param nodeKey
		 * @param nodeDbid
		 * @param toParentDbid
		 */
		public void nodeMove(Object nodeKey, Long nodeDbid, Long toParentDbid) {
		}
	}
/***************************************************************************
 * ************************ End Inner Classes *******************************************
 ***************************************************************************/
}
