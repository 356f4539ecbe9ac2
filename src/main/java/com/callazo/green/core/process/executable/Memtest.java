/*
 * Cross-checks definition nodes in the root data session against three internal stores and prints
 * the set sizes and their differences. The reference set is the dbids of the children of
 * /defs/equipment and /defs/gcps. The other three sets are: masters of computed-dbid nodes in the
 * node cache; keys of the serialize manager's in-memory blob map; and nodes in the prune manager's
 * queue. The last two are read by reflection on private fields. builtinMain gathers all four sets,
 * prints four comparisons, and returns 2 if any step throws.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDbid;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.PruneManager;
import com.callazo.green.core.data.RootDataSession;
import com.callazo.green.core.data.SerializeManager;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Memtest extends CoreBuiltinBase {
	public static final CoreProcInfo info = new CoreProcInfo();

	static {
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
		info.description = "Display statistics about memory usage and tests for certain memory issues.";
		info.usage = "memtest \r\n";
	}

	public static final CoreProcInfo getProcInfo() {
		return info;
	}

	@Override
	public int builtinMain() {
		try {
			RootDataSession rds = CoreDataSession.getRootSession();
			Set<Long> allDefs = getAllDefs(rds);
			Set<Long> allCacheDefs = getDefsInAllCache(rds);
			Set<Long> inMemoryDefs = getDefsInMemory(rds);
			Set<Long> pruneQDefs = getDefsInPruneQueue(rds);

            stdout.println("All defs              : " + allDefs.size());
            stdout.println("Defs in all cache     : " + allCacheDefs.size());
            stdout.println("Defs in in-memory blob: " + inMemoryDefs.size());
            stdout.println("Defs in prune queue   : " + pruneQDefs.size());
            stdout.println();

			// Both lists are concatenated, so duplicates are kept. A dbid that is in both the
			// cache set and the blob set but not in the defs is reported twice.
			List<Long> allFoundDefs = new ArrayList<Long>(allCacheDefs.size()
					+ inMemoryDefs.size());
			allFoundDefs.addAll(allCacheDefs);
			allFoundDefs.addAll(inMemoryDefs);
			allFoundDefs.removeAll(allDefs);

			if (allFoundDefs.isEmpty())
				stdout.println("No extra defs found");
			else
				stdout.println("Found " + allFoundDefs.size()
						+ " defs that should not exist:\n    " + allFoundDefs
						+ "\n");

			// Works on a copy so that allCacheDefs stays unchanged for the prune-queue checks
			// below. For example, cache {1,2} and blob {2,3} report [2] as overlapping.
			List<Long> allCacheDefsCopy = new ArrayList<Long>(allCacheDefs);
			allCacheDefsCopy.retainAll(inMemoryDefs);

			if (allCacheDefsCopy.isEmpty())
				stdout.println("No overlapping defs found");
			else
				stdout.println("Found " + allCacheDefsCopy.size()
						+ " overlapping defs:\n    " + allCacheDefsCopy + "\n");

			List<Long> allCacheDefsCopy2 = new ArrayList<Long>(allCacheDefs);
			// Lists cache masters that have no entry in the prune queue. For example, cache {1,2}
			// and queue {2} report [1].
			allCacheDefsCopy2.removeAll(pruneQDefs);

			if (allCacheDefsCopy2.isEmpty())
				stdout.println("No all cache defs missing from the prune queue");
			else
				stdout.println("Found " + allCacheDefsCopy2.size()
						+ " defs missing from prune queue; defs:\n    " + allCacheDefsCopy2
						+ "\n");

			List<Long> pruneQDefsCopy = new ArrayList<Long>(pruneQDefs);
			// The reverse check lists queue entries whose dbid is not among the cache masters. For
			// example, queue {2,5} and cache {1,2} report [5].
			pruneQDefsCopy.removeAll(allCacheDefs);

			if (pruneQDefsCopy.isEmpty())
				stdout.println("No extra defs found in prune queue");
			else
				stdout.println("Found " + pruneQDefsCopy.size()
						+ " extra defs in prune queue; defs:\n    " + pruneQDefsCopy
						+ "\n");
		} catch (Exception e) {
			// Any exception ends the command with status 2, including NoSuchFieldException when a
			// reflected field name is not found. Lines already printed stay on screen.
			showException(e);
			return 2;
		}

		return 0;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Set<Long> getAllDefs(CoreDataSession session) {
		// The raw list first holds the CoreNode children of both branches. Each element is then
		// replaced in place by its Long dbid. The TreeSet sorts the dbids and drops duplicates.
		List allDefs = session.getExpectedNode("/defs/equipment")
				.getChildren();
		allDefs.addAll(session.getExpectedNode("/defs/gcps").getChildren());

		// replace each def node by its dbid
		for (ListIterator it = allDefs.listIterator(); it.hasNext();) {
			CoreNode node = (CoreNode) it.next();
			it.set(node.getDbidObject());
		}
		return new TreeSet<Long>(allDefs);
	}

	private Set<Long> getDefsInAllCache(final CoreDataSession session) {
		final Set<Long> masters = new HashSet<Long>();
		final Set<Long> notFoundMasters = new HashSet<Long>();
		// Walks every cached node. Only nodes with a computed dbid count, and each one contributes
		// the master part of its dbid. A master that is in the cache is kept only if it is in
		// either of the two categories tested or has node type 200. Masters absent from the cache
		// go to notFoundMasters instead. Both are sets, so many computed nodes sharing one master
		// add it once.
		session.visitAllNodesInCache(new CoreNodeUtility.INodeTester() {
			public List processThisNode(CoreNode node) {
				long dbid = node.getDbid();
				if (!CoreDbid.isComputedDbid(dbid))
					return null;

				Long masterDbid = CoreDbid.getMasterPartOfComputedDbid(dbid);
				CoreNode master = session.findInCache(masterDbid);

				if (master == null)
					notFoundMasters.add(masterDbid);
				else if (master.isInCategory(4202496)
						|| master
								.isInCategory(5242880)
						|| master.getNodeType() == 200)
					masters.add(master.getDbidObject());

				return null;
			}

			// Returning false keeps the walk going through the whole cache.
			public boolean doneWalking() {
				return false;
			}
		});

		if (!notFoundMasters.isEmpty())
			stdout.println("Masters not found: " + notFoundMasters);

		return masters;
	}

	@SuppressWarnings("unchecked")
	private Set<Long> getDefsInMemory(CoreDataSession session) throws Exception {
		// Reaches the private serializeManager field, then that manager's private inMemoryBlobData
		// map. Renaming either field makes getDeclaredField throw, which builtinMain reports.
		Field smField = CoreDataSession.class
				.getDeclaredField("serializeManager");
		smField.setAccessible(true);
		SerializeManager sm = (SerializeManager) smField.get(session);

		Field bdField = SerializeManager.class
				.getDeclaredField("inMemoryBlobData");
		bdField.setAccessible(true);
		Map blobData = (Map) bdField.get(sm);
		// Only the map keys are used. They are copied into a new HashSet before being returned.
		return new HashSet<Long>(blobData.keySet());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Set<Long> getDefsInPruneQueue(CoreDataSession session)
			throws Exception {
		// pruneManager is declared on RootDataSession. Any other session returns an empty set
		// instead of reading it.
		if (!session.isRootSession())
			return Collections.emptySet();
		Field smField = RootDataSession.class.getDeclaredField("pruneManager");
		smField.setAccessible(true);
		PruneManager pm = (PruneManager) smField.get(session);

		Field queueField = PruneManager.class.getDeclaredField("queue");
		queueField.setAccessible(true);
		Map queue = (Map) queueField.get(pm);

		Set<Long> result = new HashSet<Long>();
		// Queue keys are CoreNodes. Mapping them to their dbids lets them be compared with the
		// other Long sets.
		for (Iterator it = queue.keySet().iterator(); it.hasNext();) {
			CoreNode node = (CoreNode) it.next();
			result.add(node.getDbidObject());
		}

		return result;
	}
}
