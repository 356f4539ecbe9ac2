package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps a bounded access-ordered queue of prunable root nodes, each mapped to whether it is
 * modified. Inserting past the limit prunes the least recently used node. A negative prune size
 * turns all tracking off and leaves the queue null.
 */
public final class PruneManager {
	private static final CJTrace trace = new CJTrace(PruneManager.class);

	private final RootDataSession rootDataSession;
	private final Map queue;
	private int pruneSize;

	private RootNode lastTouchedCandie;
	private RootNode lastCandidateMaster;

	PruneManager(RootDataSession rootDataSession) {
		this.rootDataSession = rootDataSession;

		pruneSize = CJProduct.getIntProperty("memory.prune.defs", 100);

		// -1 means adaptive. For example, with a 1024 MB maximum heap and the defaults, the size
		// is (1024 - 225) * 0.6 = 479 nodes, and it never goes below the minimum of 40.
		if (pruneSize == -1) {
			//adaptive setting based on memory allocation
			if(CoreDatabaseServer.getDatabaseMode() == CoreDatabaseServer.UPGRADE_MODE) {
				pruneSize = 40;
			} else
			{
				// The maximum heap is converted to MB, since 1048576 bytes make 1 MB.
				final int maxMem = (int) (Runtime.getRuntime().maxMemory() / 1048576L);
				final int withhold = CJProduct.getIntProperty("memory.prune.withhold",ENVIRONMENT_DEFAULT_WITHHOLD);
				final float fraction = CJProduct.getFloatProperty("memory.prune.fraction",ENVIRONMENT_DEFAULT_FRACTION);
				final int computedPruneDefs = (int) ((maxMem - withhold) * fraction);
				final int minimum = CJProduct.getIntProperty("memory.prune.minimum", ENVIRONMENT_DEFAULT_MINIMUM);

				pruneSize = Math.max(computedPruneDefs, minimum);
			}
		}

		if (pruneSize >= 0) {
			// The third constructor argument, true, makes the map access-ordered, so get() moves
			// an entry to the end and the eldest entry is the one least recently used. Wrapping it
			// as a synchronized map makes eviction and pruning run while the map lock is held.
			queue = Collections.synchronizedMap(new LinkedHashMap(pruneSize * 2, 1.0f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry eldest) {
					// The check is made after each put. Only one entry is evicted per insert, and
					// it is pruned before it leaves the map.
					if (size() > pruneSize) {
						int nodeCountBefore = rootDataSession.countNodesInCache();

						//noinspection SuspiciousMethodCalls
						prune((RootNode) eldest.getKey(), (Boolean) eldest.getValue());

						int nodesPruned = (nodeCountBefore - rootDataSession.countNodesInCache());
						if (trace.detail) {
							trace.info("Pruned "+eldest.getKey()+" ("+nodesPruned+" nodes pruned).");
						}
						return true;
					}
					return false;
				}
			});
		} else {
			queue = null;
		}
	}

	/**
	 * Adds a RootNode to the prune candidate list, if its not there already.
	 *
	 * @param node the node to add to the prune pool.
	 */
	void add(RootNode node) {
		// Only blob-master nodes in tree type 0 that are not XML-only are tracked. Every other
		// public method relies on this early return whenever pruneSize is negative, because the
		// queue is null then.
		if (pruneSize < 0 || node == null || node.getIsXMLOnlyNode() || !node.getIsBlobMaster() || node.getTreeType() != 0)
			return;

		// If this is already in the queue, just return
		if (queue.containsKey(node))
			return;

		// This object can be pruned.  Is it a modified node or am I not sure?
		Boolean modified = Boolean.FALSE;
		// A node in the session's copy-on-write set or in its new-node set must be serialized
		// before it is pruned, or its changes would be lost.
		if (rootDataSession.cows.contains(node) || rootDataSession.newNodes.contains(node))
			modified = Boolean.TRUE;

		// OK, add the thing to the queue.
		queue.put(node, modified);
		if (trace.detail) {
			trace.info("Added prune candidate: " + node);
		}
	}

    /**
	 * Removes a RootNode from the prune candidate list, if its there.
	 *
	 * @param node the node to remove from the prune pool.
	 */
	void remove(RootNode node) {
		if (pruneSize < 0 || node == null || node.getIsXMLOnlyNode() || !node.getIsBlobMaster())
			return;

		// Remove the object, we don't care if it was here.
		queue.remove(node);
		if (trace.detail) {
			trace.info("Removed prune candidate: " + node);
		}
	}

	/**
	 * Touch the specified node, marking it as recently accessed.
	 *
	 * @param node the accessed node
	 */
	void touch (RootNode node) {
		if (pruneSize < 0)
			return;

		// The touched node is mapped to its blob master, and only that master's entry is
		// refreshed.
		RootNode candie = findCandidateFor(node);
		if (candie == null)
			return;

		// Test-and-set the last touched object
		if (testAndSetLastTouched(candie)) {
			return;
		}

		// An access-ordered map moves the accessed entry to the end of the list
		//noinspection SuspiciousMethodCalls
		queue.get(candie);
	}

	/**
	 * Mark the specified RootNode as modified
	 *
	 * @param node the modified node
	 */
	void modified(RootNode node) {
		if (pruneSize < 0 || node == null || node.getIsXMLOnlyNode() || !node.getIsBlobMaster() || node.getTreeType() != 0)
			return;

		// put() on an existing key also counts as an access, so it moves the node to the most
		// recent end. A new key can trigger eviction.
		queue.put(node, Boolean.TRUE);
	}

	/**
	 * Test and set the last touched object. This is required to prevent thrashing the object
	 * list when a transaction is hammering the server with touch() calls.
	 *
	 * @param node the node to touch
	 *
	 * @return true if the node had already been touched, false if not.
	 */
	boolean testAndSetLastTouched(RootNode node) {
		if (lastTouchedCandie != node) {
			lastTouchedCandie = node;
			return false;
		}

		return true;
	}

	/**
	 * Marks all queued modified and new nodes as unmodified, as they're about to be saved to
	 * the DB anyway. Intended to be called just before commitToDB.
	 */
	void handleCommitToDB() {
		// After commit, queued nodes no longer need serializing before a prune. Only entries
		// already marked modified are changed, because put() on a missing key would add that node
		// to the queue.
		if (pruneSize < 0)
			return;

		// Iterate over the entire modified set and mark them as unmodified, so that
		// a later prune does not serialize them again.
		Iterator it = rootDataSession.cows.iterator();
		while (it.hasNext()) {
			RootNode node = (RootNode) it.next();

			// we only care about nodes that are blob masters
			// also only care about CNP nodes
			if (node.getIsBlobMaster() && node.getTreeType() == 0) {

				//noinspection SuspiciousMethodCalls
				Object o = queue.get(node);

				// if the node is marked modified, mark it unmodified
				if (o == Boolean.TRUE) {
					queue.put(node, Boolean.FALSE);
				}
			}
		}

		// Also do the same to the new nodes.
		it = rootDataSession.newNodes.iterator();
		while (it.hasNext()) {
			RootNode node = (RootNode) it.next();

			// we only care about nodes that are blob masters
			// also only care about CNP nodes
			if (node.getIsBlobMaster() && node.getTreeType() == 0) {

				//noinspection SuspiciousMethodCalls
				Object o = queue.get(node);

				// if the node is marked modified, mark it unmodified
				if (o == Boolean.TRUE) {
					queue.put(node, Boolean.FALSE);
				}
			}
		}
	}

	/**
	 * Used to find the prune candidate for the specified node.
	 *
	 * @param node the node to find the candidate for.
	 * @return the candidate node, or null if the node cannot be pruned.
	 */
	private RootNode findCandidateFor(RootNode node) {
		try {
			if (node.getIsXMLOnlyNode())
				return null;

			// If node can't have a master or if it doesn't, assume that it is itself a master.
			RootNode master = node;

			// try to find the master.
			if (node.hasMaster()) {
				final long masterDbid = CoreDbid.getMasterPartOfComputedDbid(node.getDbid());
				if (lastCandidateMaster != null && lastCandidateMaster.getDbid() == masterDbid) {
					master = lastCandidateMaster;
				} else {
					master = lastCandidateMaster = (RootNode) rootDataSession.all.get(masterDbid);
				}
			}

			// if this is a delta master, defer to the definition
			if (master.getIsDeltaMaster())
				//noinspection TypeMayBeWeakened
				master = (RootNode) master.getCoreNodeAttribute(CoreNode.DEFINITION);

			// If the master IS NOT a blob master, return null
			if (!master.getIsBlobMaster())
				return null;

			// if this isn't CNP, then return null
			if (master.getTreeType() != 0)
				return null;

			return master;
		} catch (Exception e) {
			// whatever problem is there, just return null so as not to screw
			// up whatever the system was actually trying to do....
			return null;
		}
	}

	/**
	 * Prune the specified node from the tree. If the modified flag is set, then the
	 * node is serialized before any prunage occurs.
	 *
	 * @param nodeToPrune the node to prune
	 * @param isModified true if the node has been modified, false if not.
	 */
	void prune(RootNode nodeToPrune, boolean isModified) {
		if (isModified) {
			// Only serialize a node whose children are all loaded.
			if (nodeToPrune.getHasAllChildren()) {
				rootDataSession.serializePrecommit(nodeToPrune);
			} else {
				// Keep the children of a modified node that cannot be serialized yet.
				return;
			}
		}

		if (nodeToPrune.children != null) {
            Iterator childrenToPrune = nodeToPrune.children.iterator();
            while (childrenToPrune.hasNext()) {
                RootNode child = (RootNode) childrenToPrune.next();
                rootDataSession.pruneTreeFromCache(child);
            }
			nodeToPrune.children = null;
			nodeToPrune.setHasAllChildren(false);
		}
	}


	public int getPruneSize() {
		return pruneSize;
	}

	public int getCandidateSize() {
		return queue == null ? 0 : queue.size();
	}

	private static final int ENVIRONMENT_DEFAULT_WITHHOLD = 225;	// Reserve 225 MB
	private static final float ENVIRONMENT_DEFAULT_FRACTION = 0.6f;	// 60% of remaining
	private static final int ENVIRONMENT_DEFAULT_MINIMUM = 40;		// 40 RootNodes at least

}
