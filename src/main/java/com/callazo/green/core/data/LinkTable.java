package com.callazo.green.core.data;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.CoreDB;
import com.callazo.green.core.database.DatabaseException;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntIterator;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TLongObjectHashMap;
import gnu.trove.TShortObjectHashMap;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Manages the lookup table used for links.
 */
public class LinkTable {
    /**
     * Per-class trace switches; the detail and verbose checks keep string building out of the
     * normal path.
     */
    private static final CJTrace trace = new CJTrace(LinkTable.class);

    /**
     * The base name of the link. Will be appended to with the link ID to get the link name.
     */
    public static final String LINK_NAME_BASE = "link";
    /**
     * Maps a node type to the attributes on that type that may hold a link reference. Types
     * missing here have no link attributes, and lookups for them return null.
     */
    private static TShortObjectHashMap<List<NodeAttribute>> linkAttrs = new TShortObjectHashMap<List<NodeAttribute>>();

    /**
     * When doing a find all of links, this is a special search path that matches everything,
     * which includes values starting with '/' or '!', or values of zero length.
     */
    private static final byte[] ALL_LINKS_SEARCH_PATH = new byte[0];

    static {
        linkAttrs.put((short) 19, Arrays.asList(CoreNode.VALUE));
        linkAttrs.put((short) 3, Arrays.asList(CoreNode.TARGET));
        linkAttrs.put((short) 7, Arrays.asList(CoreNode.VALUE));
        linkAttrs.put((short) 2, Arrays.asList(CoreNode.TARGET));
        linkAttrs.put((short) 71, Arrays.asList(CoreNode.TARGET));
        linkAttrs.put((short) 207, Arrays.asList(CoreNode.DEVICE, CoreNode.CONTROL_DEVICE));
        linkAttrs.put((short) 302, Arrays.asList(CoreNode.DEVICE, CoreNode.CONTROL_DEVICE));
        linkAttrs.put((short) 35, Arrays.asList(CoreNode.DEFINITION));
        linkAttrs.put((short) 66, Arrays.asList(CoreNode.HSVALUE));
        linkAttrs.put((short) 67, Arrays.asList(CoreNode.HSVALUE));
        linkAttrs.put((short) 68, Arrays.asList(CoreNode.HSVALUE));
        linkAttrs.put((short) 59, Arrays.asList(CoreNode.LOCATION_PATH));
        linkAttrs.put((short) 72, Arrays.asList(CoreNode.VALUE));
    }

    /**
     * Orders paths so that a path, then everything below it, forms one contiguous range.
     * findPathStartsWith depends on this to use subMap(path, path + NUL).
     */
    private static final Comparator<byte[]> refPathComparator = new Comparator<byte[]>() {
        /**
         * Compares reference paths byte by byte, except that '/' sorts before every other character,
         * so that the children of a path directly follow it.
         */
        public int compare(byte[] path1, byte[] path2) {
            int len1 = path1.length;
            int len2 = path2.length;
            int n = Math.min(len1, len2);
            for (int i = 0; i < n; i++) {
                byte c1 = path1[i];
                byte c2 = path2[i];
                if (c1 != c2) {
                    // '/' sorts before every other byte, including 0, so "/a/b" falls between "/a"
                    // and "/a\0". Children of "/a" stay inside the range, while a sibling like
                    // "/ab" ('b' - 0 > 0) falls outside it.
                    if (c1 == '/')
                        return -1;
                    if (c2 == '/')
                        return 1;
                    // The bytes come from US-ASCII encoding, so they are never negative and
                    // subtraction gives plain byte order.
                    return c1 - c2;
                }
            }
            // When one path is a prefix of the other, the shorter one sorts first, so "/a"
            // precedes "/a/b".
            return len1 - len2;
        }
    };

    /**
     * This shared table holds committed links, keyed by id. It is null until init() runs and is
     * cleared again on database close. All access to it, searchMap and changedLinks is under
     * lookupMapMutex.
     */
    private static TIntObjectHashMap<LinkData> lookupMap;
    private static final Object lookupMapMutex = new Object();
    private static RefPathSearchMap<LinkData> searchMap;
    /**
     * Ids changed in memory but not yet written to the database. An id that is absent from
     * lookupMap at flush time is written as a delete.
     */
    private static TIntHashSet changedLinks;
    /**
     * Hands out ids for new links. init() sets it to one past the highest id loaded, or 1 for an
     * empty table.
     */
    private static AtomicInteger nextId = new AtomicInteger();

    /**
     * These are per-instance pending changes, layered over the shared table until commitChanges().
     * Both maps are null when there are no changes, and hasChanges() relies on that.
     */
    private TLongObjectHashMap<ChangedLinkData> changesLookupMap;
    private RefPathSearchMap<ChangedLinkData> changesSearchMap;

    public static final String EXP_PREFIX = "exp:";

    /*
     * Populate the lookupMap and searchMap from the database.
     */
    public static void init() {
        // This runs only once, because later calls find lookupMap non-null. After resetTable() the
        // next call loads the table again.
        synchronized (lookupMapMutex) {
            if (lookupMap == null) {
                // The statics are assigned before loading, so a failed load must call
                // resetTable(). Otherwise a half-filled table would stay in place and be treated
                // as loaded.
                final TIntObjectHashMap<LinkData> localLookupMap = (lookupMap = new TIntObjectHashMap<LinkData>());
                final RefPathSearchMap<LinkData> localSearchMap = (searchMap = new RefPathSearchMap<LinkData>());
                changedLinks = new TIntHashSet();

                nextId.set(0);

                // The listener is added before the root session is checked. A close that happens
                // between the two steps still resets the table, and the null check below covers a
                // close that happened earlier.
                CoreDatabaseServer.addListener(new CoreDatabaseListener() {
                    public void databaseClose() {
                        if (trace.detail)
                            trace.info("Database closing, resetting table");
                        resetTable();
                    }
                });

                CoreDataSession rootSession = RootDataSession.getSingleton();
                if (rootSession == null) {
                    if (trace.detail)
                        trace.info("Database closed before listener added, resetting table");
                    resetTable();
                    return;
                }

                class MyConsumer implements CoreDB.LinkDataConsumer {
                    int lastId;

                    public boolean process(int id, String from, String to, short type, byte flags)
                            throws SQLException {
                        final LinkData data = new LinkData();
                        data.id = id;
                        data.from = toBytes(from);
                        data.to = toBytes(to);
                        data.type = type;
                        data.flags = flags;
                        if (trace.verbose)
                            trace.info("Loaded " + data);
                        localLookupMap.put(data.id, data);
                        // Each link is indexed under both its from and its to path, so a prefix
                        // search on either end finds it.
                        localSearchMap.put(data.from, data);
                        localSearchMap.put(data.to, data);
                        lastId = Math.max(lastId, data.id);
                        return true;
                    }
                }
                final MyConsumer consumer = new MyConsumer();
                try {
                    if (trace.detail)
                        trace.info("Loading link table data");
                    CoreDatabaseServer.getCoreDB().selectLinkData(0, consumer);
                    if (trace.detail)
                        trace.info("Finished loading link table data, lookup map has " + localLookupMap.size() + " entries");
                } catch (Throwable e) {
                    if (trace.detail)
                        trace.info("Error loading link table data", e);
                    // The partial table is dropped so that a later init() retries the load from
                    // scratch.
                    resetTable();
                    throw new CoreIntegrityException("Error reading link table from database", e);
                }
                // set the last id
                nextId.set(consumer.lastId + 1);
            }
        }
    }

    private static void resetTable() {
        synchronized (lookupMapMutex) {
            lookupMap = null;
            searchMap = null;
            changedLinks = null;
        }
    }

    /**
     * Sets up a lookup map. Called by tests only.
     *
     * @param dataList The list of data to load.
     */
    static void ztest_init(List<LinkData> dataList) {
        // This uses the same indexing and next-id rule as init(), but reads from the given list
        // instead of the database. It replaces any loaded table without installing a database
        // listener.
        synchronized (lookupMapMutex) {
            final TIntObjectHashMap<LinkData> localLookupMap = (lookupMap = new TIntObjectHashMap<LinkData>());
            final RefPathSearchMap<LinkData> localSearchMap = (searchMap = new RefPathSearchMap<LinkData>());
            changedLinks = new TIntHashSet();

            int lastId = 0;
            for (LinkData data : dataList) {
                localLookupMap.put(data.id, data);
                localSearchMap.put(data.from, data);
                localSearchMap.put(data.to, data);
                lastId = Math.max(lastId, data.id);
            }
            nextId.set(lastId + 1);
        }
    }

    static void ztest_uninit() {
        synchronized (lookupMapMutex) {
            lookupMap = null;
            searchMap = null;
            changedLinks = null;
        }
    }

    /**
     * Add a link to the table during a database upgrade.
     */
    public static void addLinkDuringUpgrade(int id, String from, String to, short type, byte flags) {
        // The table must be loaded before this method inserts into it directly, bypassing the
        // per-instance change maps.
        init();
        LinkData data = new LinkData();
        data.id = id;
        data.from = toBytes(from);
        data.to = toBytes(to);
        data.type = type;
        data.flags = flags;
        synchronized (lookupMapMutex) {
            lookupMap.put(data.id, data);
            searchMap.put(data.from, data);
            searchMap.put(data.to, data);

            // The id is recorded so that commitChangesToDB writes this link out.
            changedLinks.add(data.id);
        }
        // This keeps new ids above any id inserted during upgrade. For example, inserting id 50
        // while nextId is 10 moves nextId to 51.
        if (nextId.get() <= id)
            nextId.set(id + 1);
    }

    /**
     * write the changes that have occurred in objects referenced within this LinkTable
     * into the real LinkTable.
     */
    public void commitChanges() {
        // Changes are copied into the shared table one link at a time, each under the mutex.
        // Afterwards this instance has no pending changes, and other instances see the result at
        // once.
        if (changesLookupMap != null) {
            ChangedLinkData[] values = changesLookupMap.getValues(new ChangedLinkData[changesLookupMap.size()]);
            for (ChangedLinkData cdata : values) {
                synchronized (lookupMapMutex) {
                    // mark this link as changed so it can be committed to the database
                    changedLinks.add(cdata.id);

                    // make changes to the real table
                    if (cdata.hasChangeType(ChangedLinkData.CHANGETYPE_DELETE)) {
                        // delete the link
                        LinkData oldData = lookupMap.remove(cdata.id);
                        // A delete is removed from both path indexes. A link that was both added
                        // and deleted never reaches this point, because deleteLink drops pending
                        // adds entirely.
                        searchMap.remove(oldData.to, oldData);
                        searchMap.remove(oldData.from, oldData);
                    } else if (cdata.hasChangeType(ChangedLinkData.CHANGETYPE_ADD)) {
                        // copy new link into the tables
                        LinkData newData = new LinkData();
                        newData.copyFrom(cdata);
                        lookupMap.put(newData.id, newData);
                        searchMap.put(newData.to, newData);
                        searchMap.put(newData.from, newData);
                    } else {
                        // update changed fields
                        LinkData existingData = lookupMap.get(cdata.id);

                        // Each index entry is removed under the old path before the field changes.
                        // Removing after the change would leave a stale entry under the old key.
                        if (cdata.hasChangeType(ChangedLinkData.CHANGETYPE_CHANGEDTO)) {
                            searchMap.remove(existingData.to, existingData);
                            existingData.to = cdata.to;
                            searchMap.put(existingData.to, existingData);
                        }

                        if (cdata.hasChangeType(ChangedLinkData.CHANGETYPE_CHANGEDFROM)) {
                            searchMap.remove(existingData.from, existingData);
                            existingData.from = cdata.from;
                            searchMap.put(existingData.from, existingData);
                        }

                        if (cdata.hasChangeType(ChangedLinkData.CHANGETYPE_CHANGEDFLAGS)) {
                            existingData.flags = cdata.flags;
                        }
                    }
                }
            }

            // Dropping both maps makes hasChanges() false and makes later lookups read the shared
            // table only.
            changesLookupMap = null;
            changesSearchMap = null;
        }
    }

    /**
     * Flush outstanding link table changes to the database.
     *
     * @throws DatabaseException
     */
    public static void commitChangesToDB() throws DatabaseException {
        synchronized (lookupMapMutex) {
            // If the table was never loaded or was reset by a database close, there is nothing to
            // flush.
            if (lookupMap == null || changedLinks == null)
                return;
            CoreDB coreDb = CoreDatabaseServer.getCoreDB();
            for (TIntIterator it = changedLinks.iterator(); it.hasNext(); ) {
                final int id = it.next();
                LinkData data = lookupMap.get(id);
                // An id that is no longer in lookupMap was deleted by commitChanges.
                if (data == null)
                    // deleted
                    coreDb.deleteLinkData(id);
                else
                    // added, changed - same thing!
                    coreDb.updateLinkData(id, data.getFrom(), data.getTo(), data.type, data.flags);
            }
            // changedLinks is cleared only after the database commit succeeds. If an exception is
            // thrown earlier, the ids stay and are retried on the next flush.
            coreDb.commit();
            changedLinks.clear();
        }
    }

    static boolean hasUncommitedChanges() {
        synchronized (lookupMapMutex) {
            return changedLinks != null && !changedLinks.isEmpty();
        }
    }

    private LinkData createLink(String fromLink, String toLink, short linkType, boolean toolsLocked, boolean cleanUpToLink) {
        return createLink(toBytes(fromLink), toBytes(toLink), linkType, toolsLocked, cleanUpToLink);
    }

    /**
     * Null paths are rejected here, because the comparator and the path searches index both ends
     * without null checks.
     */
    private LinkData createLink(byte[] fromLink, byte[] toLink, short linkType, boolean toolsLocked, boolean cleanUpToLink) {
        if (fromLink == null || toLink == null)
            throw new NullPointerException();
        ChangedLinkData cdata = createChangedLink(null, ChangedLinkData.CHANGETYPE_ADD);
        // The id is reserved immediately from the shared counter. It is consumed even if this
        // instance never commits, so ids can have gaps.
        cdata.id = nextId.getAndIncrement();
        cdata.from = fromLink;
        cdata.to = toLink;
        cdata.type = linkType;

        cdata.setToolsLocked(toolsLocked);
        cdata.setCleanUpToLink(cleanUpToLink);

        registerChangedLink(cdata);

        return cdata;
    }

    private LinkData getLink(int id) {
        // Pending changes take precedence over the shared table. A link deleted here reads as null
        // even though the shared table still holds it.
        if (changesLookupMap != null) {
            final ChangedLinkData cdata = changesLookupMap.get(id);
            if (cdata != null) {
                return cdata.hasChangeType(ChangedLinkData.CHANGETYPE_DELETE) ? null : cdata;
            }
        } else {
            LinkTable.init();
        }

        synchronized (lookupMapMutex) {
            return lookupMap.get(id);
        }
    }

    /**
     * Results are returned in id order, as LinkData compares by id. The method merges committed
     * links with this instance's pending changes, matching on the path index.
     */
    private Collection<LinkData> findLinks(final byte[] pathStartsWith) {
        LinkTable.init();
        SortedSet<LinkData> results = new TreeSet<LinkData>();
        // create a key that is just greater than pathStartsWith by adding a null character at the end
        byte[] pathStartsWithPlusNull = pathStartsWith == ALL_LINKS_SEARCH_PATH ? null : appendNull(pathStartsWith);

        SortedMap<byte[], List<LinkData>> matches;
        synchronized (lookupMapMutex) {
            matches = new TreeMap<byte[], List<LinkData>>(refPathComparator);
            for (Map.Entry<byte[], List<LinkData>> e : searchMap.findPathStartsWith(pathStartsWith, pathStartsWithPlusNull).entrySet())
                matches.put(e.getKey(), new ArrayList<LinkData>(e.getValue()));
        }

        SortedMap<byte[], List<ChangedLinkData>> changeMatches = null;
        if (changesSearchMap != null)
            changeMatches = changesSearchMap.findPathStartsWith(pathStartsWith, pathStartsWithPlusNull);

        // With no pending matches the committed lists are used as they are.
        if (changeMatches == null || changeMatches.isEmpty()) {
            for (Iterator<List<LinkData>> iter = matches.values().iterator(); iter.hasNext(); ) {
                results.addAll(iter.next());
            }
        } else {
            Map.Entry<byte[], List<LinkData>> matchesEntry = null;
            Map.Entry<byte[], List<ChangedLinkData>> changeMatchesEntry = null;

            // Both maps use refPathComparator, so walking them side by side lines up equal keys.
            // It works like a sorted merge.
            Iterator<Map.Entry<byte[], List<LinkData>>> matchesIter = matches.entrySet().iterator();
            Iterator<Map.Entry<byte[], List<ChangedLinkData>>> changeMatchesIter = changeMatches.entrySet().iterator();

            for (; ;) {
                if (matchesEntry == null && matchesIter.hasNext())
                    matchesEntry = matchesIter.next();
                if (changeMatchesEntry == null && changeMatchesIter.hasNext())
                    changeMatchesEntry = changeMatchesIter.next();
                if (matchesEntry == null && changeMatchesEntry == null)
                    break;

                int pathComp;
                if (matchesEntry == null)
                    pathComp = 1;
                else if (changeMatchesEntry == null)
                    pathComp = -1;
                else
                    //noinspection ConstantConditions,UnusedDeclaration
                    pathComp = refPathComparator.compare(matchesEntry.getKey(), changeMatchesEntry.getKey());

                if (pathComp == 0) {
                    List<LinkData> matchesList = matchesEntry.getValue();
                    //noinspection FieldAccessNotGuarded
                    Collections.sort(matchesList);

                    List<ChangedLinkData> changeMatchesList = changeMatchesEntry.getValue();
                    //noinspection FieldAccessNotGuarded
                    Collections.sort(changeMatchesList);

                    LinkData matchedData = null;
                    ChangedLinkData changedMatchedData = null;

                    Iterator<LinkData> matchesListIter = matchesList.iterator();
                    Iterator<ChangedLinkData> changeMatchesListIter = changeMatchesList.iterator();

                    for (; ;) {
                        if (matchedData == null && matchesListIter.hasNext())
                            matchedData = matchesListIter.next();
                        if (changedMatchedData == null && changeMatchesListIter.hasNext())
                            changedMatchedData = changeMatchesListIter.next();
                        if (matchedData == null && changedMatchedData == null)
                            break;

                        int dataComp;
                        if (matchedData == null)
                            dataComp = 1;
                        else if (changedMatchedData == null)
                            dataComp = -1;
                        else
                            dataComp = matchedData.compareTo(changedMatchedData);
                        // When the same id appears on both sides, the pending version replaces the
                        // committed one. A pending delete adds nothing, which hides the link.
                        if (dataComp == 0) {
                            if (changedMatchedData.hasChangeType(ChangedLinkData.CHANGETYPE_ADD))
                                results.add(changedMatchedData);
                            else if (changedMatchedData.hasChangeType(ChangedLinkData.CHANGETYPE_CHANGEDFROM) || changedMatchedData.hasChangeType(ChangedLinkData.CHANGETYPE_CHANGEDTO)) {
                                // only add data if the path from or to in the table matches (it may have also matched in the old data, but only the new matters)
                                if (pathStartsWith(pathStartsWith, changedMatchedData.from) || pathStartsWith(pathStartsWith, changedMatchedData.to))
                                    results.add(changedMatchedData);
                            } else if (!changedMatchedData.hasChangeType(ChangedLinkData.CHANGETYPE_DELETE))
                                results.add(changedMatchedData);
                            matchedData = null;
                            changedMatchedData = null;
                        } else if (dataComp < 0) {
                            results.add(matchedData);
                            matchedData = null;
                        } else { // dataComp > 0
                            results.add(changedMatchedData);
                            changedMatchedData = null;
                        }
                    }

                    matchesEntry = null;
                    changeMatchesEntry = null;
                } else if (pathComp < 0) {
                    results.addAll(matchesEntry.getValue());
                    matchesEntry = null;
                } else { // pathComp > 0
                    results.addAll(changeMatchesEntry.getValue());
                    changeMatchesEntry = null;
                }
            }
        }

        return results;
    }

    public Collection<LinkData> findUserMaintainedLinks(String pathStartsWith) {
        return findLinksToStartsWith(pathStartsWith, (short) 7, true);
    }

    public void updateAllLinks(String oldBeginning, String newBeginning, boolean fixupUserMaintainedLinks) {

        // Renaming a path onto itself would only create changes that do nothing.
        if (oldBeginning.equals(newBeginning)) {
            // if the old and new location are the same, then nothing has to be done
            return;
        }

        byte[] oldBytes = toBytes(oldBeginning);
        byte[] newBytes = toBytes(newBeginning);

        Collection<LinkData> links = findLinks(oldBytes);
        for (LinkData data : links) {
            if (pathStartsWith(oldBytes, data.from)) {
                byte[] newFrom = buildNewPathBytes(newBytes, oldBytes, data.from);
                // data is reassigned so that a link whose from and to both move is updated as one
                // pending change instead of two.
                data = updateFromLink(data, newFrom);
            }
            // When fixupUserMaintainedLinks is false, the to end of an unlocked link of type 7
            // keeps its old target.
            if (pathStartsWith(oldBytes, data.to) && (fixupUserMaintainedLinks || data.isToolsLocked() || data.type != 7)) {
                byte[] newTo = buildNewPathBytes(newBytes, oldBytes, data.to);
                data = updateToLink(data, newTo);
            }
        }
    }

    public void cleanupAllLinks(CoreDataSession session, String pathStartsWith) {
        byte[] oldBytes = toBytes(pathStartsWith);

        Collection<LinkData> links = findLinks(oldBytes);
        for (LinkData data : links) {
            // A link that starts under the removed path is deleted. A link that only points into
            // it is handled by the target's on-target-delete setting, and only when the link is
            // tools locked and marked for clean-up.
            if (pathStartsWith(oldBytes, data.from)) {
                if (trace.general)
                    trace.info("Cleaning up " + data.getName() + " (from " + data.getFrom() + ")");
                deleteLink(data);
            } else {
                if (trace.general)
                    trace.info("Cleaning up " + data.getName() + " (to " + data.getTo() + ")");
                if (data.isToolsLocked() && data.cleanUpToLink()) {
                    try {
                        CoreNode fromNode = session.getRoot().evalToNode(data.getFrom());
                        String onTargetDelete = fromNode.getAttribute(CoreNode.ON_TARGET_DELETE);

                        if ("delete".equals(onTargetDelete))
                            fromNode.delete();
                        // After "delete", this check falls through to the "parent-delete" test.
                        // That test cannot also match, because only one value is compared at a
                        // time.
                        if ("parent-delete".equals(onTargetDelete))
                            fromNode.getParent().delete();
                        else if ("clear".equals(onTargetDelete)) {
                            for (NodeAttribute linkAttr : getLinkAttributes(fromNode)) {
                                // Identity comparison is used. getLinkFor returns the same pending
                                // or committed object that findLinks returned.
                                if (getLinkFor(fromNode, linkAttr) == data)
                                    fromNode.clearAttribute(linkAttr);
                            }
                        }
                    } catch (CoreExpressionException e) {
                        final String msg = "Error cleaning up link table.";
                        if (trace.general)
                            trace.error(msg, e);
                        throw new CJRuntimeException(msg, e);
                    } catch (CoreDatabaseException e) {
                        final String msg = "Error cleaning up link table.";
                        if (trace.general)
                            trace.error(msg, e);
                        throw new CJRuntimeException(msg, e);
                    }
                }
            }
        }
    }

    public void deleteLink(LinkData data) {
        ChangedLinkData cdata = data instanceof ChangedLinkData ? (ChangedLinkData) data : null;

        if (cdata != null) {
            // A link that was added and then deleted before commit is simply forgotten. Its id is
            // never written to the database.
            if (cdata.hasChangeType(ChangedLinkData.CHANGETYPE_ADD))
                // if the link was added, then simply remove it from the table
                deregisterChangedLink(cdata);
            else
                cdata.addChangeType(ChangedLinkData.CHANGETYPE_DELETE);
        } else {
            cdata = createChangedLink(data, ChangedLinkData.CHANGETYPE_DELETE);
            registerChangedLink(cdata);
        }
    }

    public Collection<LinkData> findLinksOfType(short linkType) {
        if (trace.detail)
            trace.info("Entering findLinksOfType(" + linkType + ")");

        Collection<LinkData> links = findLinks(ALL_LINKS_SEARCH_PATH);

        List<LinkData> results = new ArrayList<LinkData>();
        for (LinkData data : links) {
            if (data.type == linkType)
                results.add(data);
        }

        return results;
    }

    public Collection<LinkData> findLinksTo(String toLink, short linkType /* 0 if all */) {
        if (trace.detail)
            trace.info("Entering findLinksTo(" + toLink + ", " + linkType + ")");

        byte[] toLinkBytes = toBytes(toLink);

        Collection<LinkData> links = findLinks(toLinkBytes);

        List<LinkData> results = new ArrayList<LinkData>();
        for (LinkData data : links) {
            // This keeps only exact target matches. findLinks also returns descendants and links
            // whose from path matches.
            if (Arrays.equals(data.to, toLinkBytes) && (linkType == 0 || data.type == linkType))
                results.add(data);
        }

        return results;
    }

    public Collection<LinkData> findLinksToStartsWith(String toLinkStartsWith, short linkType /* 0 if all */) {
        return findLinksToStartsWith(toLinkStartsWith, linkType, false);
    }

    private Collection<LinkData> findLinksToStartsWith(String toLinkStartsWith, short linkType /* 0 if all */,
                                                       boolean filterToolsLocked) {
        if (trace.detail)
            trace.info("Entering findLinksToStartsWith(" + toLinkStartsWith + ", " + linkType + ")");

        byte[] toLinkStartsWithBytes = toBytes(toLinkStartsWith);

        Collection<LinkData> links = findLinks(toLinkStartsWithBytes);

        List<LinkData> results = new ArrayList<LinkData>();
        for (LinkData data : links) {
            // findLinks matches either end, so the to path is checked again here.
            if (pathStartsWith(toLinkStartsWithBytes, data.to) && (linkType == 0 || data.type == linkType)
                    && (!filterToolsLocked || !data.isToolsLocked()))
                results.add(data);
        }

        return results;
    }

    public Collection<LinkData> getAllLinks() {
        return findLinks(ALL_LINKS_SEARCH_PATH);
    }

    /**
     * Unlike getLink, this also returns pending-deleted links, so their change reasons can be
     * inspected.
     */
    public LinkData getLinkForDebug(int id) {
        if (changesLookupMap != null) {
            final ChangedLinkData cdata = changesLookupMap.get(id);
            if (cdata != null)
                return cdata;
        } else {
            LinkTable.init();
        }

        synchronized (lookupMapMutex) {
            return lookupMap.get(id);
        }
    }

    public LinkData getLinkFor(CoreNode node, NodeAttribute na) {
        final String linkValue = node.getDbNodeData().getString(na, null);
        return getLinkFor(node.getNodeType(), linkValue);
    }

    LinkData getLinkFor(short nodeType, String attrValue) {
        final String linkPrefix;
        // Expression nodes store links as "exp:link<id>" and other nodes as "link<id>". For
        // example, "exp:link42" on type 7 gives id 42. A non-numeric suffix makes parseInt throw
        // NumberFormatException.
        if (nodeType == 7)
            linkPrefix = EXP_PREFIX + LINK_NAME_BASE;
        else
            linkPrefix = LINK_NAME_BASE;
        if (attrValue != null && attrValue.startsWith(linkPrefix)) {
            final LinkData data = getLink(Integer.parseInt(attrValue.substring(linkPrefix.length())));
            if (trace.detail)
                trace.info("getLinkFor(" + NodeType.toString(nodeType) + ", " + attrValue + ") returning " + data);
            return data;
        }
        if (trace.detail)
            trace.info("getLinkFor(" + NodeType.toString(nodeType) + ", " + attrValue + ") returning [not a link]");
        return null;
    }

    /**
     * The change maps are created on first use so that hasChanges() turns true. The new record is
     * not indexed until registerChangedLink is called.
     */
    private ChangedLinkData createChangedLink(LinkData data, byte changeType) {
        if (changesLookupMap == null) {
            changesLookupMap = new TLongObjectHashMap<ChangedLinkData>();
            changesSearchMap = new RefPathSearchMap<ChangedLinkData>();
        }

        if (data == null)
            return new ChangedLinkData(changeType);
        else
            return new ChangedLinkData(data, changeType);
    }

    private void deregisterChangedLink(ChangedLinkData cdata) {
        if (changesLookupMap != null) {
            changesLookupMap.remove(cdata.id);
            changesSearchMap.remove(cdata.from, cdata);
            changesSearchMap.remove(cdata.to, cdata);
        }
    }

    /**
     * The record is also indexed under its original paths. A search by the old path then finds the
     * pending copy, and the merge in findLinks uses it to hide the stale committed entry.
     */
    private void registerChangedLink(ChangedLinkData cdata) {
        if (changesLookupMap == null) {
            changesLookupMap = new TLongObjectHashMap<ChangedLinkData>();
            changesSearchMap = new RefPathSearchMap<ChangedLinkData>();
        }

        changesLookupMap.put(cdata.id, cdata);
        changesSearchMap.put(cdata.from, cdata);
        changesSearchMap.put(cdata.to, cdata);

        // This is a reference comparison. A new link has origData == this, so it is never indexed
        // twice.
        if (cdata.from != cdata.origData.from)
            changesSearchMap.put(cdata.origData.from, cdata);
        if (cdata.to != cdata.origData.to)
            changesSearchMap.put(cdata.origData.to, cdata);
    }

    ChangedLinkData updateToLink(LinkData data, String newPath) {
        return updateToLink(data, toBytes(newPath));
    }

    private ChangedLinkData updateToLink(LinkData data, byte[] newPath) {
        ChangedLinkData cdata;
        // A link already pending in this instance is changed in place, so one record builds up all
        // of its changes.
        if (data instanceof ChangedLinkData) {
            // link has been updated once since download (or opening link table) and before committing it to the database
            cdata = (ChangedLinkData) data;
            if (cdata.hasChangeType(ChangedLinkData.CHANGETYPE_DELETE)) {
                // data has already been deleted. It shouldn't have changed, but it may have been added
            } else {
                cdata.addChangeType(ChangedLinkData.CHANGETYPE_CHANGEDTO);
                // The original-path index entry added in registerChangedLink is left in place.
                // Only the current to key is replaced.
                changesSearchMap.remove(cdata.to, cdata);
                cdata.to = newPath;
                changesSearchMap.put(cdata.to, cdata);
            }
        } else {
            // The copy gets the CHANGEDTO type when it is created, and the committed object is
            // left untouched until commitChanges.
            cdata = createChangedLink(data, ChangedLinkData.CHANGETYPE_CHANGEDTO);
            cdata.to = newPath;
            registerChangedLink(cdata);
        }
        return cdata;
    }

    private ChangedLinkData updateFromLink(LinkData data, byte[] newPath) {
        ChangedLinkData cdata;
        if (data instanceof ChangedLinkData) {
            // link has been updated once since download (or opening link table) and before committing it to the database
            cdata = (ChangedLinkData) data;
            if (cdata.hasChangeType(ChangedLinkData.CHANGETYPE_DELETE)) {
                // data has already been deleted. It shouldn't have changed, but it may have been added
            } else {
                cdata.addChangeType(ChangedLinkData.CHANGETYPE_CHANGEDFROM);
                changesSearchMap.remove(cdata.from, cdata);
                cdata.from = newPath;
                changesSearchMap.put(cdata.from, cdata);
            }
        } else {
            cdata = createChangedLink(data, ChangedLinkData.CHANGETYPE_CHANGEDFROM);
            cdata.from = newPath;
            registerChangedLink(cdata);
        }
        return cdata;
    }

    private ChangedLinkData updateFlags(LinkData data, byte flag, boolean newValue) {
        ChangedLinkData cdata;
        if (data instanceof ChangedLinkData) {
            // link has been updated once since download (or opening link table) and before committing it to the database
            cdata = (ChangedLinkData) data;
            if (cdata.hasChangeType(ChangedLinkData.CHANGETYPE_DELETE)) {
                // data has already been deleted. It shouldn't have changed, but it may have been added
            } else {
                cdata.addChangeType(ChangedLinkData.CHANGETYPE_CHANGEDFLAGS);
                cdata.setFlag(flag, newValue);
            }
        } else {
            cdata = createChangedLink(data, ChangedLinkData.CHANGETYPE_CHANGEDFLAGS);
            cdata.setFlag(flag, newValue);
            registerChangedLink(cdata);
        }
        return cdata;
    }

    void ztest_updateLink(int id, String newFrom, String newTo) {
        LinkData data = getLink(id);
        if (newTo != null) {
            updateToLink(data, toBytes(newTo));
        }
        if (newFrom != null) {
            updateFromLink(data, toBytes(newFrom));
        }
    }

    void ztest_deleteLink(int id) {
        deleteLink(getLink(id));
    }

    long ztest_createLink(String from, String to, short type, boolean toolsLocked, boolean cleanUpToLink) {
        return createLink(from, to, type, toolsLocked, cleanUpToLink).id;
    }

    boolean ztest_isLinkDeleted(long id) {
        if (changesLookupMap != null) {
            final ChangedLinkData cdata = changesLookupMap.get(id);
            if (cdata != null)
                return cdata.hasChangeType(ChangedLinkData.CHANGETYPE_DELETE);
        }
        return false;
    }

    LinkData ztest_getLink(int id) {
        return getLink(id);
    }

    /**
     * Update a link for a changed ref. Handles both delete and move in one function,
     * creating the link if necessary.
     *
     * @param fromNode       The node to create the link from
     * @param linkAttr       the attribute to reference a client entry in the table from
     * @param linkRef        the reference to a client entry in the table, might be <code>null</code>
     * @param newPath        the new absolute path to link to, if <code>null</code> will always result in the link being deleted
     * @param changeConsumer object to collect child nodes changed, or null
     * @return the link name that should replace this link, or <code>newPath</code> if no link is kept
     */
    public String findAndUpdateLink(CoreNode fromNode, NodeAttribute linkAttr, String linkRef, String newPath,
                                    Consumer<CoreNode> changeConsumer) {
        if (trace.detail)
            trace.info("Entering findAndUpdateLink(" + fromNode + ", " + linkAttr + ", " + linkRef + ", " + newPath + ")");

        // Tree type 0 is never linked, so the path is returned unchanged.
        if (fromNode.getTreeType() == 0) {
            return newPath;
        }

        boolean onlyCheckDelete = onlyCheckDelete(newPath, fromNode);

        // default case is not for an expression node - we test for expressions later
        boolean isToolsLocked = true;
        LinkData data = null;

        // The shared table has to be loaded before getLink can fall back to it.
        init();

        if (fromNode.getNodeType() == 7) {
            if (linkRef != null && linkRef.startsWith(EXP_PREFIX + LINK_NAME_BASE)) {
                data = getLink(Integer.parseInt(linkRef.substring(EXP_PREFIX.length() + LINK_NAME_BASE.length())));
            }

            // The table stores expression targets without the "exp:" prefix. The prefix is put
            // back on the returned name.
            if (newPath != null && newPath.startsWith(EXP_PREFIX))
                newPath = newPath.substring(EXP_PREFIX.length());

            isToolsLocked = fromNode.hasAttribute(CoreNode.TOOLS_LOCKED);
        } else {
            if (linkRef != null && linkRef.startsWith(LINK_NAME_BASE)) {
                data = getLink(Integer.parseInt(linkRef.substring(LINK_NAME_BASE.length())));
            }
        }

        // If no link existed, nothing is created and newPath is returned.
        if (onlyCheckDelete) {
            // if there is no 'newPath', attempt to delete the link if originally present
            // (i.e, newPath == null or empty string)
            if (data != null)
                deleteLink(data);
            return newPath;
        }

        if (data != null) {
            // getTo() decodes the bytes each time, so this compares paths by content, not by
            // reference.
            if (!data.getTo().equals(newPath)) {
                data = updateToLink(data, newPath);

                // need to do rename logging
                fromNode.getSession().modifyCoreNode(fromNode, linkAttr);
                fromNode.getSession().logAuditDetail(fromNode, linkAttr, null);
                if (changeConsumer != null) {
                    changeConsumer.accept(fromNode);
                }
            }
        } else {
            // need to create link
            data = createLink(fromNode.getPath(), newPath,
                    fromNode.getNodeType(), isToolsLocked,
                    fromNode.hasAttribute(CoreNode.ON_TARGET_DELETE));
        }

        // The returned string is what the attribute should now hold, in the same format that
        // getLinkFor parses.
        if (fromNode.getNodeType() == 7)
            return EXP_PREFIX + data.getName();
        return data.getName();
    }

    /**
     * Check if only the delete portion of the link move is enough to fixup the link (whose from node has been changed)
     *
     * @param newPath  the path to check (could be null)
     * @param fromNode the from node of the link
     * @return true if the link should be deleted, false otherwise
     */
    private boolean onlyCheckDelete(/*nullable*/String newPath, CoreNode fromNode) {
        // This returns true when no link should be kept for newPath.
        if (newPath == null) {
            return true; // newPath == null indicates to delete the link completely
        }

        if (newPath.length() == 0 || newPath.equals(".")) {
            return true; // newPath == empty indicates to delete the link completely
        }

        // For type 19, a value starting with '!' is not treated as a link path.
        if (fromNode.getNodeType() == 19
                && newPath.charAt(0) == '!') {
            return true;
        }

        if (fromNode.getNodeType() == 35
                && fromNode.getParent().isInCategory(16384)
                && newPath.equals("/defs/reports/~trendgraph")) {
            return true;
        }

        // expression values that are references must start with EXP_PREFIX
        if (fromNode.getNodeType() == 7 && !newPath.startsWith(EXP_PREFIX)) {
            return true;
        }

        return false;
    }


    /**
     * Update 'Tools locked' in all users maintained links originating from fromNode.
     *
     * @param fromNode The from node to search for links for. This is checked to be an expression node.
     * @param newValue The new value for 'Tools locked'
     */
    public void findAndUpdateToolsLocked(CoreNode fromNode, boolean newValue) {
        if (fromNode.getTreeType() == 0) {
            return;
        }
        // Only expression nodes carry a user-controlled tools-locked flag.
        if (fromNode.getNodeType() != 7)
            return;

        for (NodeAttribute na : getLinkAttributes(fromNode)) {
            final LinkData data = getLinkFor(fromNode, na);
            if (data != null)
                updateFlags(data, LinkData.TOOLS_LOCKED, newValue);
        }
    }

    public void fixUpToolsLockedDuringUpgrade(CoreNode fromNode, boolean newValue) {
        if (fromNode.getTreeType() == 0) {
            return;
        }

        for (NodeAttribute na : getLinkAttributes(fromNode)) {
            final LinkData data = getLinkFor(fromNode, na);
            // This only records a change when the flag actually differs, so unchanged links create
            // no pending changes.
            if (data != null && data.getFlag(LinkData.TOOLS_LOCKED) != newValue)
                updateFlags(data, LinkData.TOOLS_LOCKED, newValue);
        }
    }

    public boolean hasChanges() {
        return changesLookupMap != null;
    }

    /**
     * Update 'On target delete' in all users maintained links originating from fromNode.
     *
     * @param fromNode The from node to search for links for. This is checked to be an expression node.
     * @param newValue The new value for 'On target delete'
     */
    public void findAndUpdateOnTargetDelete(CoreNode fromNode, boolean newValue) {
        if (fromNode.getTreeType() == 0) {
            return;
        }
        if (fromNode.getNodeType() != 7)
            return;

        for (NodeAttribute na : getLinkAttributes(fromNode)) {
            final LinkData data = getLinkFor(fromNode, na);
            if (data != null)
                updateFlags(data, LinkData.CLEAN_UP_TO_LINK, newValue);
        }
    }

    /**
     * Fetch the real reference for a link, if this is a link. If there is no link,
     * then this just returns the <code>inputVal</code>.
     *
     * @param fromNode the node to check for attribute links
     * @param inputVal the value to check for links
     * @return either the link value, or <code>inputVal</code> if it is not a link
     */
    public String findAndResolveLink(CoreNode fromNode, /*nullable*/String inputVal) {
        if (trace.detail)
            trace.info("Entering findAndResolveLink(" + fromNode + ", " + inputVal + ")");

        // When tree type is 0 or the value is null, no link lookup is done.
        if (fromNode.getTreeType() == 0 || inputVal == null) {
            return inputVal;
        }

        final LinkData data = getLinkFor(fromNode.getNodeType(), inputVal);
        if (data == null)
            return inputVal;
        else {
            String toStr = data.getTo();

            if (fromNode.getNodeType() == 7)
                return EXP_PREFIX + toStr;
            else
                return toStr;
        }
    }

    /**
     * Provides a list of linkable attributes for each nodetype that has links. A convenience method, mainly.
     *
     * @param node The node to find link attributes for
     * @return A list of link attributes for this node type
     */
    public static List<NodeAttribute> getLinkAttributes(CoreNode node) {
        // This returns null for node types with no link attributes. Callers that loop over the
        // result must only pass linkable types.
        return linkAttrs.get(node.getNodeType());
    }

    /**
     * Provides a list of linkable attributes for each nodetype that has links. A convenience method, mainly.
     *
     * @param nodeType the node type to get linkable attributes for
     * @return A list of link attributes for the given node type
     */
    public static List<NodeAttribute> getLinkAttributes(short nodeType) {
        return linkAttrs.get(nodeType);
    }

    /**
     * Is a NodeAttribute one that can be linked on a CoreNode?
     *
     * @param node the node to check for
     * @param na   the attribute to check
     * @return true if this attribute can be linked to on <code>node</code>
     */
    public static boolean hasLinkAttribute(CoreNode node, NodeAttribute na) {
        List<NodeAttribute> attrs = getLinkAttributes(node);
        return attrs != null && attrs.contains(na);
    }

    /**
     * Build the path of a link whose target has moved or been renamed, replacing
     * <code>oldBeginning</code> at the start of <code>oldPath</code> with <code>newBeginning</code>.
     *
     * @param newBeginning the new beginning of the path that was changed
     * @param oldBeginning The old beginning of the path that was changed
     * @param oldPath      the old link to change
     * @return the new path to use
     */
    private byte[] buildNewPathBytes(byte[] newBeginning, byte[] oldBeginning, byte[] oldPath) {
        // build new link path
        byte[] newPath = new byte[newBeginning.length - oldBeginning.length + oldPath.length];
        // The caller must make sure oldPath starts with oldBeginning. For example, old "/a", new
        // "/bb" and path "/a/c" give a length of 3 - 2 + 4 = 5, and the result is "/bb/c".
        System.arraycopy(newBeginning, 0, newPath, 0, newBeginning.length);
        System.arraycopy(oldPath, oldBeginning.length, newPath, newBeginning.length, oldPath.length - oldBeginning.length);
        return newPath;
    }

    private static byte[] toBytes(String str) {
        try {
            // US-ASCII keeps one byte per character, so byte lengths match string lengths in the
            // path arithmetic.
            return str.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedOperationException("US-ASCII is an unknown encoding, but it is a required charset!");
        }
    }

    private static String fromBytes(byte[] bytes) {
        try {
            return new String(bytes, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedOperationException("US-ASCII is an unknown encoding, but it is a required charset!");
        }
    }

    private static byte[] appendNull(byte[] b) {
        byte[] b2 = new byte[b.length + 1];
        System.arraycopy(b, 0, b2, 0, b.length);
        // the last byte of b2 is 0x0 by default, below every printable ASCII character
        return b2;
    }


    /**
     * Check whether path2 is path1 or lies below it.
     *
     * @param path1 candidate prefix to match
     * @param path2 candidate path
     * @return true if path2 matches path1 as a prefix match
     */
    private static boolean pathStartsWith(byte[] path1, byte[] path2) {
        // This is a prefix test on path segments, not on raw text. "/a" matches "/a" and "/a/b",
        // but not "/ab".
        int len1 = path1.length;
        int len2 = path2.length;
        if (len1 > len2)
            return false;
        for (int i = 0; i < len1; i++) {
            if (path1[i] != path2[i])
                return false;
        }
        if (len1 == len2)
            return true;
        return path2[len1] == '/';
    }


    /**
     * Check whether path2 is path1 or lies below it, using the byte comparison.
     *
     * @param path1 candidate prefix to match
     * @param path2 candidate path
     * @return true if path2 matches path1 as a prefix match
     */
    static boolean ztest_bytesPathStartsWith(String path1, String path2) {
        return pathStartsWith(toBytes(path1), toBytes(path2));
    }

    /**
     * Check whether path2 is path1 or lies below it.
     *
     * @param path1 candidate prefix to match
     * @param path2 candidate path
     * @return true if path2 matches path1 as a prefix match; if either path1 or path2 is null then this returns false
     */
    public static boolean pathStartsWith(String path1, String path2) {
        if (trace.verbose)
            trace.info("Entering pathStartsWith(" + path1 + ", " + path2 + ")");

        if (path1 == null || path2 == null)
            return false;

        if (path1.length() > path2.length())
            return false;

        if (!path2.startsWith(path1))
            return false;

        if (path1.length() == path2.length())
            return true;

        // This follows the same segment rule as the byte version. Callers may pass null on either
        // side, and the result is then false.
        return path2.charAt(path1.length()) == '/';
    }

    public static class LinkData implements Comparable<LinkData> {
        protected static final byte TOOLS_LOCKED = 0x01;
        protected static final byte CLEAN_UP_TO_LINK = 0x02;

        protected int id;
        protected byte[] from;
        protected byte[] to;
        protected short type;

        protected byte flags;

        protected LinkData() {
        }

        public int compareTo(LinkData d) {
            // Ordering uses the id only, so a pending copy and its committed original compare
            // equal.
            return id < d.id ? -1 : (id == d.id ? 0 : 1);
        }

        protected void copyFrom(LinkData template) {
            this.id = template.id;
            // Array references are shared, not copied. Path changes replace the arrays instead of
            // editing them, which keeps the original intact.
            this.from = template.from;
            this.to = template.to;
            this.type = template.type;
            this.flags = template.flags;
        }

        protected void setFlag(byte flag, boolean b) {
            if (b) {
                flags = (byte) (flags | flag);
            } else {
                flags = (byte) (flags & ~flag);
            }
        }

        protected boolean getFlag(byte flag) {
            // Every bit in flag must be set for this to return true.
            return (flags & flag) == flag;
        }

        protected boolean isToolsLocked() {
            return getFlag(TOOLS_LOCKED);
        }

        protected void setToolsLocked(boolean b) {
            setFlag(TOOLS_LOCKED, b);
        }

        protected boolean cleanUpToLink() {
            return getFlag(CLEAN_UP_TO_LINK);
        }

        protected void setCleanUpToLink(boolean b) {
            setFlag(CLEAN_UP_TO_LINK, b);
        }

        public String getTo() {
            return fromBytes(to);
        }

        public String getFrom() {
            return fromBytes(from);
        }

        public void _upgrade_only_setFrom(String newFrom) {
            from = toBytes(newFrom);
        }

        public LinkData getOldData() {
            return this;
        }

        public String getName() {
            return LINK_NAME_BASE + id;
        }

        public int getId() {
            return id;
        }

        public String getType() {
            return NodeType.toString(type);
        }

        public String getChangeReasons() {
            return null;
        }

        public static LinkData ztest_create(int id, String from, String to, short type, boolean toolslocked,
                                            boolean cleanuptolink) {
            LinkData data = new LinkData();
            data.id = id;
            data.from = toBytes(from);
            data.to = toBytes(to);
            data.type = type;
            data.setToolsLocked(toolslocked);
            data.setCleanUpToLink(cleanuptolink);
            return data;
        }

        @SuppressWarnings({"StringConcatenationMissingWhitespace"})
        public String toString() {
            return LINK_NAME_BASE + id + " [" + NodeType.toString(type) + "] " + getFrom() + "->" + getTo();
        }
    }

    static class ChangedLinkData extends LinkData {
        private final static byte CHANGETYPE_ADD = 0x01;
        private final static byte CHANGETYPE_DELETE = 0x02;
        private final static byte CHANGETYPE_CHANGEDFROM = 0x04;
        private final static byte CHANGETYPE_CHANGEDTO = 0x08;
        private final static byte CHANGETYPE_CHANGEDFLAGS = 0x10;

        private LinkData origData;
        private byte changeType;

        protected ChangedLinkData(byte changeType) {
            // A new link has no earlier state, so it acts as its own original. registerChangedLink
            // then indexes it only once.
            this.origData = this;
            this.changeType = changeType;
        }

        protected ChangedLinkData(LinkData data, byte changeType) {
            copyFrom(data);
            this.origData = data;
            this.changeType = changeType;
        }

        public void addChangeType(byte changeType) {
            // Change types build up as a bit set, so one record can be, for example, both added
            // and moved.
            this.changeType |= changeType;
        }

        public boolean hasChangeType(byte changeType) {
            return (this.changeType & changeType) != 0;
        }

        public LinkData getOldData() {
            return origData;
        }

        public String getChangeReasons() {
            StringBuffer buf = new StringBuffer();
            if (hasChangeType(CHANGETYPE_ADD))
                buf.append("added, ");
            if (hasChangeType(CHANGETYPE_DELETE))
                buf.append("deleted, ");
            if (hasChangeType(CHANGETYPE_CHANGEDFROM))
                buf.append("from changed, ");
            if (hasChangeType(CHANGETYPE_CHANGEDTO))
                buf.append("to changed, ");
            if (hasChangeType(CHANGETYPE_CHANGEDFLAGS))
                buf.append("flags changed, ");
            // This drops the trailing ", ". At least one change type bit is expected to be set.
            return buf.substring(0, buf.length() - 2);
        }
    }

    private static class RefPathSearchMap<LD extends LinkData> {
        private SortedMap<byte[], List<LD>> searchMap;

        public RefPathSearchMap() {
            searchMap = new TreeMap<byte[], List<LD>>(refPathComparator);
        }

        public int size() {
            return searchMap.size();
        }

        public void put(byte[] key, LD value) {
            List<LD> list = searchMap.get(key);
            if (list == null) {
                list = new ArrayList<LD>();
                searchMap.put(key, list);
            }
            list.add(value);
        }

        public void remove(byte[] key, LD value) {
            List<LD> list = searchMap.get(key);
            if (list != null)
                list.remove(value);
        }

        public SortedMap<byte[], List<LD>> findPathStartsWith(final byte[] path, byte[] pathPlusNull) {
            // The identity check returns the whole backing map, not a copy. Callers read it only
            // while holding the lock that guards it.
            if (path == ALL_LINKS_SEARCH_PATH)
                return searchMap;
            else
                return searchMap.subMap(path, pathPlusNull);
        }
    }

}
