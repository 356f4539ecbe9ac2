/*
 * Keeps a server-side cache of items for one or more named trees built over a shared data access
 * layer, and turns data changes into a queue of client messages (TreeNode and TreeError).
 * defineTree stores a tree's root path, filter, content handlers and behavior handlers, then loads
 * the root and its first level of children into a Bag indexed by dbid, link and parentid. Change
 * entry points such as add, delete, move, reload and the update methods edit the cached items,
 * register them with the data access layer and enqueue messages. Transparent and displaced nodes
 * give an item a view parent, held in its parentid attribute, that can differ from its cache
 * parent. Callers drain the queue with retrieveUpdates, which first reorders every parent marked
 * for resort. Most public methods synchronize on the family instance.
 */
package com.callazo.green.web.trees;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.ajax.bean.Content;
import com.callazo.green.web.ajax.bean.TreeError;
import com.callazo.green.web.ajax.bean.TreeNode;
import com.callazo.green.web.data.CoreDataAttribute;
import com.callazo.green.web.data.CoreDataEntry;
import com.callazo.green.web.data.DataAccessLayer;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.DataExpression;
import com.callazo.green.web.jsp.tags.tree.CoreSortHandler;
import com.callazo.green.web.util.Bag;
import com.callazo.green.web.util.Item;
import com.callazo.green.web.util.ItemRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.functors.AndPredicate;

public class TreeFamily {
    /**
     * Shared trace; its detail and verbose flags gate every diagnostic message in this class.
     */
    private static final CJTrace trace = new CJTrace(TreeFamily.class);
    /**
     * Every tree gets this one sort handler: defineTree takes no sort handler from the caller, and
     * the handler's values end up in each item's "sort" attribute.
     */
    private static final CoreSortHandler DEFAULT_SORT_HANDLER = new CoreSortHandler();

    /**
     * Source of every entry lookup, parent and child query, filter binding and item registration;
     * close() and reset() pass through to it.
     */
    private DataAccessLayer dataAccess;

    /**
     * Per-tree definition plus the little state kept per tree; instances are created only by
     * defineTree and stored in trees under their name.
     */
    private class BaseTree {
        String name;
        String source;
        /**
         * Id of the root entry, set by initializeTree only when the root passes the filter; the
         * branch finder keys trees by this value, so it stays null for a tree whose root was
         * filtered out.
         */
        Object rootId;
        /**
         * The filter after dataAccess.bindFilter; all evaluations in this class use this bound
         * form, never the unbound one.
         */
        Predicate filter;
        Predicate unboundFilter;
        List<ContentHandler> contentHandlers;
        Map<String, ContentHandler> behaviors;
        TreeEffects treeEffects;
        /**
         * Always DEFAULT_SORT_HANDLER; also appended to handlers so items are registered for the
         * attributes it watches.
         */
        ContentHandler sortHandler;
        /**
         * The behavior stored under the key "visible", or null when the tree has none.
         */
        ContentHandler visibleHandler;
        Predicate visibleChildFilter; // null if visible handler is null
        /**
         * Displacers in priority order: those from the tree effects first, then the transparency
         * displacer if a "transparent" behavior exists. The order decides which displacer wins in
         * getDisplacedChildren and getViewParent(DataEntry, BaseTree).
         */
        List<TreeNodeDisplacer> displacers = new ArrayList<TreeNodeDisplacer>();
        /**
         * Content handlers, behavior handlers and the sort handler in one list, used by
         * registerItem so an item is registered for every attribute any of them watches.
         */
        List<ContentHandler> handlers;
    }

    /**
     * Tree definitions keyed by tree id; entries are only added, in defineTree, and never removed.
     */
    private Map<String, BaseTree> trees = new HashMap<String, BaseTree>();

    /**
     * One Bag holds the items of all trees. Index "dbid" maps an entry id to its items, "link"
     * maps a virtual target id, and "parentid" maps a view-parent id to the items shown under it;
     * reset rebuilds the Bag with the same three indexes.
     */
    private Bag serverCache;
    /**
     * Raw list because it holds both TreeNode and TreeError messages; appended to by addUpdate and
     * resort, drained by retrieveUpdates, cleared by reset.
     */
    private final List updateQue = new ArrayList();
    /**
     * String ids of view parents whose children must be reordered on the next resort; being a set,
     * marking the same parent twice costs nothing.
     */
    HashSet<String> parentsNeedingResort = new HashSet<String>();
    /**
     * Orders sibling items by their "sort" attribute; built once per family with the constructor's
     * locale.
     */
    private MetaComparator metaComparator;

    public TreeFamily(DataAccessLayer dataAccess) {
        // Falls back to the system locale for sorting labels.
        this(dataAccess, LanguageManager.getSystemLocale());
    }

    public TreeFamily(DataAccessLayer dataAccess, Locale locale) {
        this.dataAccess = dataAccess;
        serverCache = new Bag();
        // These three indexes back findAllItems, getItemFromEntry and getViewChildren(Item,
        // boolean); they must match the ones reset creates.
        serverCache.createIndexOn("dbid");
        serverCache.createIndexOn("link");
        serverCache.createIndexOn("parentid");
        metaComparator = new MetaComparator(locale);
    }


    public void defineTree(String treeId, String rootPath, Predicate filter, List<ContentHandler> contentHandlers, Map<String, ContentHandler> behaviors,
                           TreeEffects treeEffects) throws CJException {
        // The checks, the registration in trees and the initial load all run under the family
        // lock, so no update can see a half-built tree.
        synchronized (this) { // lock tree while we are initializing it
            // Rejects a null id, an id already in use, a null root path and a null or empty
            // content handler list; behaviors must also be non-null, since it is read with get and
            // values() without a check.
            if (treeId == null)
                throw new CJException("cannot define a tree without an id");
            if (trees.containsKey(treeId))
                throw new CJException("duplicate tree id");
            if (rootPath == null)
                throw new CJException("cannot define a tree without knowing how to find its root");
            if ((contentHandlers == null) || (contentHandlers.isEmpty()))
                throw new CJException("cannot define a tree without knowing what content to provide");

            // if a null filter is specified, then it will filter out ALL node
            if (filter == null) {
                // Evaluates false for every entry, so a tree given no filter shows nothing and
                // initializeTree leaves it without a root.
                filter = new Predicate() {
                    public boolean evaluate(Object o) {
                        return false;
                    }
                };
            }

            // use the default CoreSortHandler
            ContentHandler sortHandler = DEFAULT_SORT_HANDLER;

            // time to create the tree
            BaseTree tree = new BaseTree();
            tree.name = treeId;
            tree.source = rootPath;

            // The caller's predicate is kept as given, while the next line stores the form bound
            // by the data access layer for all later evaluations.
            tree.unboundFilter = filter;

            tree.filter = dataAccess.bindFilter(filter);
            tree.sortHandler = sortHandler;
            tree.contentHandlers = contentHandlers;
            tree.behaviors = behaviors;
            tree.treeEffects = treeEffects;
            // With a "visible" behavior, visibleChildFilter requires an entry to pass both the
            // tree filter and that behavior; getHasChildren then uses it so hidden children do not
            // make a parent look expandable.
            tree.visibleHandler = behaviors.get("visible");
            if (tree.visibleHandler != null)
                tree.visibleChildFilter = new AndPredicate(tree.filter, new ContentFilter(tree.visibleHandler));

            if (treeEffects != null)
                tree.displacers.addAll(treeEffects.getDisplacers());

            // A "transparent" behavior becomes the last displacer, so displacers from the tree
            // effects take priority over it.
            ContentHandler transparencyHandler = behaviors.get("transparent");
            if (transparencyHandler != null)
                tree.displacers.add(new TransparentNodeDisplacer(transparencyHandler));

            // clone a list of all handlers so it can be used to register various changes
            List<ContentHandler> handlers = new ArrayList<ContentHandler>();
            handlers.addAll(tree.contentHandlers);
            handlers.addAll(tree.behaviors.values());
            handlers.add(tree.sortHandler);
            tree.handlers = handlers;

            // The tree must be stored before initializeTree, which looks it up again by id.
            trees.put(treeId, tree);
            initializeTree(treeId);
        }
    }

    private BaseTree getTree(String treeName) {
        return trees.get(treeName);
    }

    private BaseTree getTree(Item item) {
        // The item's "treeid" attribute picks the tree, so it must be set on every cached item
        // before this is used.
        return trees.get(getTreeId(item));
    }

    public boolean hasTree(String treeName) {
        return getTree(treeName) != null;
    }

    /**
     * Returns the cached item for the root entry in this tree, or null when the tree has no root
     * path, the root is not cached, or the path lookup throws.
     */
    public Item getTreeRoot(String treeName) {
        try {
            String rootPath = getTree(treeName).source;
            if (rootPath == null)
                return null;

            DataEntry treeRoot = dataAccess.queryByPath(rootPath);
            return getItemFromEntry(treeRoot, treeName, true);
        } catch (CJException e) {
            trace.error(getFamilyString() + "- could not find root of tree " + treeName);
            return null;
        }
    }

    public void close() {
        dataAccess.close();
    }

    /**
     * Under the lock it empties the queue and resort set, queues a delete for each cached root,
     * replaces the cache and unregisters everything; after the lock it reinitializes each tree,
     * which queues fresh add messages. A tree that fails to reinitialize is logged and the others
     * still load.
     */
    public void reset() {
        synchronized (this) {
            updateQue.clear();
            parentsNeedingResort.clear();

            for (BaseTree tree : trees.values()) {
                // Roots are looked up before the cache is emptied, because getTreeRoot finds them
                // through the cache.
                Item root = getTreeRoot(tree.name);
                if (root != null)
                    addUpdate(createMessage(root, "delete"));
            }
            serverCache.empty();
            serverCache = new Bag();
            serverCache.createIndexOn("dbid");
            serverCache.createIndexOn("link");
            serverCache.createIndexOn("parentid");
            dataAccess.unregisterAll();
        }

        for (BaseTree tree : trees.values()) {
            try {
                initializeTree(tree.name);
            } catch (CJException e) {
                CoreProduct.logFault("Failed to reset treefamily", e);
            }
        }
    }

    /**
     * True only when the root path resolves and the root entry passes the tree's filter; a failed
     * lookup counts as not viewable.
     */
    public boolean isTreeViewable(String treeId) {
        String rootPath = getTree(treeId).source;
        if (rootPath != null) {
            try {
                DataEntry treeRoot = dataAccess.queryByPath(rootPath);
                if (!getTree(treeId).filter.evaluate(treeRoot))
                    return false;
                return true;
            } catch (CJException e) {/*we do nothing*/}
        }
        return false;
    }


    /*
     * Tree Initialization
     */

    private void initializeTree(String treeId) throws CJException {
        try {
            String rootPath = getTree(treeId).source;
            if (rootPath == null)
                throw new CJException("No root path found for tree with id " + treeId);



            if (trace.detail) trace.info(getFamilyString() + " initializing tree " + treeId);

            DataEntry treeRoot = dataAccess.queryByPath(rootPath);
            if (getTree(treeId).filter.evaluate(treeRoot)) {
                Item bagRoot = serverCache.getContents();
                getTree(treeId).rootId = treeRoot.getId();
                Item treeRootItem = createCacheItem(treeRoot, bagRoot, treeId);
                TreeNode container = createDetailedMessage(treeRootItem, treeRoot, "add");
                addUpdate(container);

                // requestedChildren is set after retrieveChildren because that method returns
                // before setting the flag when the root has no children; this line marks the root
                // expanded either way.
                retrieveChildren(treeRootItem);
                treeRootItem.setAttribute("requestedChildren", Boolean.TRUE);//indicate this item has been expanded once
            }
        } catch (CoreDataSession.ZombieException de) {
            // ignored, the tree is left uninitialized
        }
    }

    /**
     * Expands an item once: transparent items are replaced by their view item, and an item already
     * expanded is skipped. Children come from createChildren on first load, or from the cache with
     * freshly computed sort values. Each child gets its preceding sibling id, an add message and a
     * cached level of its own children, and auto-expanding opaque children are expanded at once.
     */
    public void retrieveChildren(Item parentItem) throws CJException {
        synchronized (this) {
            parentItem = getViewItem(parentItem);
            if (getHasRequestedChildren(parentItem)) // If we already expanded the children once, then don't do it again.
                return;

            DataEntry parent = getEntry(parentItem);
            BaseTree tree = getTree(parentItem);

            if (tree.treeEffects != null)
                tree.treeEffects.onRetrieveChildren(parentItem);

            if (trace.detail)
                trace.info(getFamilyString() + " retrievingChildren of " + parent.getPath() + " in tree " + tree.name);

            // Cached view children, transparent ones excluded; an empty result means this level
            // was never loaded into the cache.
            List<Item> children = getViewChildren(parentItem, false);
            if (children.size() == 0) { // if we have not loaded these children before
                children = createChildren(parentItem, parent, tree);
            } else {//otherwise just refresh the sort message
                ContentHandler sortHandler = getTree(parentItem).sortHandler;
                for (Item childItem : children) {
                    try {
                        DataEntry childEntry = getEntry(childItem);
                        Object sortValue = sortHandler.getData(childEntry, childItem);
                        Object oldValue = childItem.getAttribute("sort");
                        if (trace.verbose && (!sortValue.equals(oldValue)))
                            trace.info(getFamilyString() + "- old sort values did need updating: old=" + oldValue + " new=" + sortValue);
                        childItem.setAttribute("sort", sortValue);
                    } catch (CJException e) {
                        trace.error(getFamilyString() + " - Could not update SORT attribute", e);
                    }
                }

                try {
                    // Sorting throws IllegalArgumentException when the comparator is inconsistent;
                    // that is logged and the list is used in whatever order it was left.
                    Collections.sort(children, metaComparator);
                } catch (IllegalArgumentException e) {
                    trace.error("Comparison method violates its general contract.", e);
                    CoreProduct.logFault("Comparison method violates its general contract", e);
                }
            }
            // With no children the requestedChildren flag is not set here, so a later call tries
            // again.
            if (children.size() == 0)
                return;

            String prev = null;
            for (Item item : children) {
                DataEntry entry = getEntry(item);
                // The String overload always writes, so the first child gets a null preceding
                // sibling. For children A, B, C in sorted order this sets null, then A's id, then
                // B's id.
                setSiblingId(item, prev);//set sorting value so that new "addself" will have required sorting information
                TreeNode msg = addItemToView(item, entry, tree);//make a new items view

                // check for need to auto-expand and do it
                if ((msg.getAutoExpand() != null) && (msg.getAutoExpand() == Boolean.TRUE) && (!isTransparent(item))) {
                    retrieveChildren(item);
                    addUpdate(createMessage(item, "expand"));
                }

                prev = item.getID().toString();
            }
            parentItem.setAttribute("requestedChildren", Boolean.TRUE);//indicate this item has been expanded once
        }
    }

    /**
     * Sets hasChildren from the data, queues the detailed add message, then caches the item's
     * children without messages so a later expand already has them; returns the message so the
     * caller can read its autoExpand flag.
     */
    private TreeNode addItemToView(Item item, DataEntry entry, BaseTree tree) throws CJException {
        item.setAttribute("hasChildren", getHasChildren(entry, tree.name));
        TreeNode msg = createDetailedMessage(item, entry, "add");

        if (trace.verbose)
            trace.info(getFamilyString() + "- addItemToView item:" + item.getID() + "=" + entry.getPath() +
                    " to parent: " + msg.getParentId() +
                    " prev: " + msg.getPreceeding_sibling() +
                    " with sort " + item.getAttribute("sort"));
        addUpdate(msg);

        createChildren(item, entry, tree);

        return msg;
    }

    /**
     * Builds the cache items one level below parentItem and returns those that should be shown
     * under it, sorted. Filtered data children are reused when already cached under this parent,
     * else created; transparent or displaced ones are cached but left out of the result. Then each
     * child a displacer moves here is checked against the filter, attached via buildParentage or
     * created fresh, and added to the result.
     */
    private List<Item> createChildren(Item parentItem, DataEntry parent, BaseTree tree) throws CJException {
        List<DataEntry> childEntries = dataAccess.getFilteredChildren(parent, tree.filter);
        List<Item> children = new ArrayList<Item>();

        for (DataEntry childEntry : childEntries) {
            Item childItem = getChild(parentItem, childEntry.getId());
            if (childItem == null) {
                childItem = createCacheItem(childEntry, parentItem, tree.name);
                if (trace.verbose) {
                    trace.info(getFamilyString() + "- createCacheItem child: " + childItem.getID() + "=" + childEntry + " - parent:" + parentItem.getID());
                }
            }

            // If we are going to view this item, add the child item being viewed to the appropriate view-parent.
            if (!isTransparent(childEntry, tree) && !isDisplaced(childEntry, tree))
                children.add(childItem);
        }

        List<DataEntry> displacedChildEntries = getDisplacedChildren(parent, tree);
        for (DataEntry childEntry : displacedChildEntries) {
            // We have to make sure that its filtered
            if (!tree.filter.evaluate(childEntry))
                continue;

            // if we already have this dataentry, don't bother with it
            Item childItem = buildParentage(parentItem, childEntry, tree);
            if (childItem == null) {
                // now we are going to create the virtually placed node locally
                Item visibleParentItem = parentItem;
                // When this parent is transparent but the displaced child is not, the child is
                // cached under the first opaque item found by findViewParent instead.
                if (isTransparent(visibleParentItem) &&
                        (!isTransparent(childEntry, tree)))
                    visibleParentItem = findViewParent(parentItem, parentItem);// find an appropriate visible parent

                childItem = createCacheItem(childEntry, visibleParentItem, tree.name);
                if (trace.verbose) {
                    trace.info(getFamilyString() + "- added displaced node = " + childEntry + " - child: " + childItem.getID() + " parent:" + visibleParentItem.getID());
                }
            }

            // Note: this will add virtual items even if there is another virtual item with the same real link id under
            // the same parent. This is done because while the new item will not have a client display element, it is
            // appropriate to get events generated in the tree handler about the item.
            children.add(childItem);
        }

        try {
            Collections.sort(children, metaComparator);
        } catch (IllegalArgumentException e) {
            trace.error("Comparison method violates its general contract.", e);
            CoreProduct.logFault("Comparison method violates its general contract", e);
        }

        return children;
    }

    /**
     * Returns the cached item for entry in this tree only when it already sits directly under
     * masterParentItem. If it is cached under another parent, returns null. If it is not cached,
     * climbs data parents until one is cached in the tree, then creates the missing items top-down
     * and returns the last; null when no ancestor is cached. Example: entry E whose parent P is
     * cached as item p gives parentage [E], so E is created under p.
     */
    private Item buildParentage(Item masterParentItem, DataEntry entry, BaseTree tree) {
        DataEntry parentEntry = entry;
        List<DataEntry> parentage = new ArrayList<DataEntry>();

        Item parentItem = getItemFromEntry(parentEntry, tree.name, true);
        if (parentItem != null && (!parentItem.getParent().equals(masterParentItem)))
            return null;


        while ((parentEntry != null) && (parentItem == null)) {
            parentage.add(parentEntry);
            parentEntry = dataAccess.getParent(parentEntry);
            if (parentEntry != null)
                parentItem = getItemFromEntry(parentEntry, tree.name, true);
        }

        // reverse order list of entries to get top parent first
        Collections.reverse(parentage);

        if (parentItem != null) {
            for (DataEntry dataEntry : parentage) {
                Item parent = parentItem;
                if (!parent.hasChildren() || (getChild(parentItem, dataEntry.getId()) == null)) {
                    parentItem = createCacheItem(dataEntry, parentItem, tree.name);
                    if (trace.verbose) {
                        trace.info(getFamilyString() + "- added parentage node " + dataEntry + " - child: " + parentItem.getID() + " parent:" + parent.getID());
                    }
                }
            }
            return parentItem;
        }

        return null;

    }

    /**
     * Caches each filtered child that is transparent, so it has an item even though it is never
     * shown; createCacheItem calls back here for transparent items, which caches chains of
     * transparent descendants. Without displacers nothing can be transparent, so nothing is done.
     */
    private void createTransparentDescendants(Item parentItem, DataEntry entry, BaseTree tree) {
        if (tree.displacers.size() > 0) {
            List children = dataAccess.getFilteredChildren(entry, tree.filter);
            for (Object aChildren : children) {
                DataEntry childEntry = (DataEntry) aChildren;
                if (isTransparent(childEntry, tree)) {
                    Item item = createCacheItem(childEntry, parentItem, tree.name);
                    if (trace.verbose) {
                        trace.info(getFamilyString() + "- added transparent node = " + childEntry + " - " + item.getID());
                    }
                }
            }
        }
    }

    /**
     * Reads items whose view parent is parentItem from the "parentid" index, skips transparent
     * ones and sorts the rest. With bailOnFirst it returns the first non-transparent item
     * unsorted; with none found it returns an immutable empty list.
     */
    private List<Item> getViewChildren(Item parentItem, boolean bailOnFirst) {
        synchronized (this) {
            Object[] objs = serverCache.getByIndex("parentid", parentItem.getID().toString());
            if (objs == null)
                return Collections.emptyList();

            List<Item> children = new ArrayList<Item>();
            for (Object obj : objs) {
                Item item = (Item) obj;
                if (isTransparent(item))
                    continue;
                children.add(item);
                if (bailOnFirst)
                    return children;
            }

            try {
                Collections.sort(children, metaComparator);
            } catch (IllegalArgumentException e) {
                trace.error("Comparison method violates its general contract.", e);
                CoreProduct.logFault("Comparison method violates its general contract", e);
            }
            return children;
        }
    }


    /**
     * Walks the data depth-first to the first child that is both visible and selectable (missing
     * behaviors count as true) and opens the tree to it via requestBranch. When no child at a
     * level qualifies, only the first filtered child is searched further, not its siblings; with
     * nothing found, including a parent with no filtered children, it throws.
     */
    public Item getFirstAccessibleChild(DataEntry parent, String treeId) throws CJException {
        synchronized (this) {
            BaseTree tree = getTree(treeId);
            Item childItem = null;
            DataEntry firstChild = null;
            boolean found = false;
            List<DataEntry> children = dataAccess.getFilteredChildren(parent, tree.filter);

            for (DataEntry child : children) {
                if (firstChild == null)
                    firstChild = child;

                if (getBehavior("visible", tree.name, null, child, true) && getBehavior("selectable", tree.name, null, child, true)) {
                    found = true;
                    childItem = requestBranch(tree.name, child.getPath());
                    break;
                }
            }
            if (!found && firstChild != null)
                childItem = getFirstAccessibleChild(firstChild, treeId);
            if (childItem == null)
                throw new CJException("Unable to find a location that is accessible for this user");
            return childItem;
        }
    }

    /*
     * Dynamic tree managment
     */
    protected Item[] findAllItems(Object dbid) {
        synchronized (this) {
            Object[] objs = serverCache.getByIndex("dbid", dbid);
            if (objs == null || objs.length < 1)
                objs = serverCache.getByIndex("link", dbid);
            if (objs == null)
                return new Item[0];
            Item[] items = new Item[objs.length];
            System.arraycopy(objs, 0, items, 0, items.length);
            return items;
        }
    }

    /**
     * Matches on the cache parent, not the view parent, so a child displaced elsewhere still
     * counts as a child of the item it is cached under.
     */
    private Item getChild(Item parentItem, Object childDbid) {
        synchronized (this) {
            Item[] potentialChildren = findAllItems(childDbid);
            for (Item item : potentialChildren) {
                Item parent = item.getParent();
                if (parentItem.getID().equals(parent.getID()))
                    return item;
            }
            return null;
        }
    }

    public Item getItem(String key) {
        synchronized (this) {
            return serverCache.getItem(key);
        }
    }

    /**
     * Uses getEntryId, so a virtual item resolves to the id in its "link" attribute rather than
     * its own dbid.
     */
    public DataEntry getEntry(Item item) throws CJException {
        synchronized (this) {
            return dataAccess.queryById(getEntryId(item));
        }
    }

    private String getTreeId(Item item) {
        return item.getAttribute("treeid").toString();
    }

    private String getParentId(Item item){
    	return (String)item.getAttribute("parentid");
	}

	/**
	 * A null parent leaves any existing parentid in place.
	 */
	private void setParentId(Item item, Item parent) {
		if (parent != null)
			item.setAttribute("parentid", parent.getID().toString());
	}

	/**
	 * Unlike the String overload, a null sibling leaves the old value untouched.
	 */
	private void setSiblingId(Item item, Item sibling) {
        if (sibling != null)
            item.setAttribute("preceeding_sibling", sibling.getID().toString());
    }

    private void setSiblingId(Item item, String sibling) {
        item.setAttribute("preceeding_sibling", sibling);
    }

    private String getSiblingId(Item item) {
        return (String) item.getAttribute("preceeding_sibling");
    }

    public Object getEntryId(Item item) {
        if (item.hasAttribute("link"))
            return item.getAttribute("link");
        return item.getAttribute("dbid");
    }

    /**
     * Adds childEntry under parentItem when it passes the filter and has no cache item there yet.
     * A transparent new item is replaced by its own children, which are shown in its place. Each
     * resulting item is sent to the client only when its view parent is expanded or is the root.
     * Returns true if at least one add message was queued; a parent no longer in the cache is
     * unregistered and false returned.
     */
    public boolean add(Item parentItem, DataEntry childEntry) {
        synchronized (this) {
            if (getItem(parentItem.getID().toString()) == null) {
                unregisterItem(parentItem);
                return false;
            }

            boolean added = false;
            BaseTree tree = getTree(parentItem);
            // only add to tree if it will pass the filter
            if (tree.filter.evaluate(childEntry)) {
                if (getChild(parentItem, childEntry.getId()) == null) {// we don't already have a cache item for this child
                    Item newadd = createCacheItem(childEntry, parentItem, tree.name);
                    if (trace.verbose) {
                        trace.info(getFamilyString() + "- added node = " + childEntry + " - child: " + newadd.getID() + " parent:" + parentItem.getID());
                    }

                    List<Item> children = new ArrayList<Item>();
                    // createCacheItem has already decided transparency, so this reads the stored
                    // flag rather than asking the displacers again.
                    if (isTransparent(newadd)) {
                        if (trace.detail)
                            trace.info(getFamilyString() + " - added transparent child for " + parentItem.getID() + " and "
                                    + childEntry.getId() + " - " + childEntry.getPath());
                        try {
                            children = createChildren(newadd, childEntry, tree);
                        } catch (CJException e) {
                            trace.error(getFamilyString() + " - failed to create children for transparent node "
                                    + parentItem.getID() + " and "
                                    + childEntry.getId() + " - " + childEntry.getPath(), e);
                        }
                    } else {
                        children.add(newadd);
                    }
                    for (Item child : children) {
                        // It is safe to reference transparent parents because behaviors will have been recomputed.
                        Item viewParentItem = getViewParent(child);
                        boolean updateClient = getHasRequestedChildren(viewParentItem) || viewParentItem.isRoot();

                        // if we need to notify client to add the item
                        if (updateClient) {
                            // markForResort maps parentItem to its view item, so a transparent
                            // parent marks the item its children are shown under.
                            markForResort(parentItem);
                            try {
                                addItemToView(child, getEntry(child), tree);
                                added = true;
                            } catch (CJException e) {
                                trace.error(getFamilyString() + " - failed to add child for "
                                        + parentItem.getID() + " and "
                                        + childEntry.getId() + " - " + childEntry.getPath(), e);
                            }
                        }
                    }

                }
            }

            try {
                // Runs even when nothing was added, since a new child can change whether the
                // parent itself is transparent.
                updateTransparent(parentItem, getEntry(parentItem));
            } catch (CJException e) {// entry broken, leaving for now
            }

            // return whether or not the children were added
            return added;
        }
    }

    /**
     * Unregisters the item, refreshes the parent's transparency, removes the item from its cache
     * parent by its dbid key and queues a delete if the client shows it. An item with no view
     * parent is treated as shown. Always returns true.
     */
    public boolean delete(Item item, Long dbid) {
        synchronized (this) {
            unregisterItem(item, dbid);



            Item parent = item.getParent();

            // what this determines is whether the deleted node should notify its parent
            Item viewParent = getViewParent(item);
            // Decided before the item is removed from its parent.
            boolean inView = (viewParent == null) || isInView(item);

            if (parent != null) {
                try {
                    updateTransparent(parent, getEntry(parent));
                } catch (CJException e) {
                    if (trace.verbose)
                        trace.info(getFamilyString() + "- failed to update transparent value on deleted node's parent: " + parent.getID() + " "  + e);
                }

                if (trace.verbose)
                    trace.info(getFamilyString() + "- deleted = child: " + item.getID() + " parent:" + parent.getID());
                // Items are stored under their "dbid" attribute by createCacheItem, so the same
                // key removes them.
                parent.del(item.getAttribute("dbid").toString());
            }
            // only generate delete message if notifying parent of change
            if (inView)
                addUpdate(createMessage(item, "delete"));

        }
        return true;
    }

    /**
     * Handles an entry that changed parent. With no data parent the branch is deleted and the old
     * view parent's hasChildren flag refreshed. Otherwise the target is the first cached item of
     * the new parent in this tree whose view item is expanded, and only if the moved entry passes
     * the filter; with no such item the branch is dropped. Returns false for a stale item, a
     * vanished parent or a data error.
     */
    public boolean move(Item movedItem) {
        synchronized (this) {
            if (getItem(movedItem.getID().toString()) == null) {
                unregisterItem(movedItem);
                return false;
            }

            try {
                BaseTree tree = getTree(movedItem);
                DataEntry movedEntry = getEntry(movedItem);

                DataEntry parent = dataAccess.getParent(movedEntry);
                if (parent == null) {
                    // This may occur in a variety of ways, including:
                    //  * a node delete event, followed by a node move event
                    //  * a grouping of nodes being inserted from another location (i.e. copy or move from another project and paste)
                    Item parentItem = getViewParent(movedItem);
                    if (trace.detail)
                        trace.info(getFamilyString() + " - no view parent for moved node " + movedItem.getID() + ", deleting it from the tree");
                    deleteBranch(movedItem);
                    if (parentItem != null)
                        updateHasChildren(parentItem);
                    return false;
                }

                List<Item> potentialParents = getItemsFromEntry(parent, tree.name);
                Item toParent = null;

                // look for an expanded parent
                for (Item potentialParentItem : potentialParents) {
                    Item potentialViewParent = getViewItem(potentialParentItem);
                    boolean expanded = getHasRequestedChildren(potentialViewParent);
                    if (expanded && getFilter(tree.name).evaluate(movedEntry)) {
                        toParent = potentialParentItem;
                        break;
                    }
                }
                reparentItem(movedItem, movedEntry, toParent);
                updateTransparent(movedItem, movedEntry);

            } catch (CJException e) {
                trace.error(e.getMessage(), e);
                return false;
            }

            return true;
        }
    }

    /**
     * With no target the branch is deleted. With a target whose view item has the same entry id as
     * the current view parent, the item is treated as reordered in place and left alone; otherwise
     * the branch is deleted and re-added under the target, which gives it fresh items and add
     * messages.
     */
    private void reparentItem(Item movedItem, DataEntry movedEntry, Item toParent) throws CJException {
        Item fromViewParent = getViewParent(movedItem);
        BaseTree tree = getTree(movedItem);
        if (toParent != null) {
            // If the to parent is equal to the from parent, it is being reordered. The caller only passes
            // an expanded parent.
            if (trace.detail)
                trace.info(getFamilyString() + " - reparenting moved node " + movedItem.getID() + " (" + movedEntry + ") to " + toParent.getID() + " (" + getEntry(toParent) + ")");
            Item toViewParent = getViewItem(toParent);
            boolean alreadyMoved = getEntryId(toViewParent).equals(getEntryId(fromViewParent));
            if (!alreadyMoved && getFilter(tree.name).evaluate(movedEntry)) {
                deleteBranch(movedItem);
                add(toParent, movedEntry);
            }
        } else {
            if (trace.detail)
                trace.info(getFamilyString() + " - reparenting deleting node " + movedItem.getID() + " (" + movedEntry + ")");
            // If the parent is null, its equivalent to having been deleted, so clean up the branch.
            deleteBranch(movedItem);
        }
    }

    /**
     * Deletes depth-first, children before the item, so every descendant is unregistered and gets
     * its own delete message when shown.
     */
    private void deleteBranch(Item item) {
        List<Item> temp = item.getChildren();
        for (Item child : temp) {
            deleteBranch(child);
        }

        delete(item, null);
    }

    /**
     * Drops every cached child branch of the view item and, if there were any and it had been
     * expanded, clears the expanded flag and expands again, queuing fresh adds. An unexpanded
     * item's cached children are deleted and not rebuilt. Returns true only when children existed;
     * a stale item or data error returns false.
     */
    public boolean reload(Item parentItem) {
        synchronized (this) {
            try {
                if (getItem(parentItem.getID().toString()) == null) {
                    unregisterItem(parentItem);
                    return false;
                }
                parentItem = getViewItem(parentItem);

                DataEntry parentEntry = getEntry(parentItem);

                boolean reloaded = false;
                if (trace.detail)
                    trace.info(getFamilyString() + " - reloading children of item:" + parentItem.getID() + " entry:" + parentEntry.getPath());
                List<Item> childItems = parentItem.getChildren();
                for (Item item : childItems) {
                    deleteBranch(item);
                    reloaded = true;
                }

                if (reloaded && getHasRequestedChildren(parentItem)) {
                    parentItem.setAttribute("requestedChildren", Boolean.FALSE);
                    retrieveChildren(parentItem);
                }
                return reloaded;
            } catch (CJException e) {
                return false;
            }
        }
    }

    /*
     * Item Updating
     */
    public boolean updateHasChildren(Item parentItem) {
        synchronized (this) {

            if (getItem(parentItem.getID().toString()) == null) { // no longer exists in tree cache
                unregisterItem(parentItem);
            }

            try {
                parentItem = getViewItem(parentItem);

                DataEntry parentEntry = getEntry(parentItem);

                if (trace.verbose)
                    trace.info(getFamilyString() + " - updating haschildren flag for " + parentEntry.getPath());

                // Every cached item gets hasChildren in createCacheItem, so the unboxing has a
                // value for any item from the cache.
                boolean cacheHasChildrenFlag = ((Boolean) parentItem.getAttribute("hasChildren"));
                boolean realHasChildrenFlag = getHasChildren(parentEntry, getTreeId(parentItem));

                if (cacheHasChildrenFlag != realHasChildrenFlag) {
                    parentItem.setAttribute("hasChildren", realHasChildrenFlag);
                    if (isInView(parentItem)) {
                        TreeNode updateMsg = createMessage(parentItem, "update");
                        updateMsg.setHaschildren(realHasChildrenFlag);
                        addUpdate(updateMsg);

                        if (trace.detail)
                            trace.info(getFamilyString() + " - haschildren flag set to " + realHasChildrenFlag + " for item:" + parentItem.getID() + " entry: " + parentEntry.getPath() + ".");
                        return true;
                    }
                }

                // Does not appear to have changed, but may have affected sortHandler.
                // If there are no children, then it doesn't matter if we mark it for
                // resort becuase the resort routine will skip it anyway.
                if (cacheHasChildrenFlag)
                    markForResort(parentItem);
                updateTransparent(parentItem, parentEntry);
            } catch (CJException e) {
                trace.error(getFamilyString() + " - could not find node in childChanged", e);
            }
        }
        return false;
    }

    /**
     * Brings an item's cached transparency in line with the data. Becoming opaque, it gets a new
     * view parent and, if that parent is expanded, an add message plus move messages for its
     * shown, non-displaced children. Becoming transparent, its children move or are added under
     * its view parent and its own delete is queued if the old view parent was expanded. It takes
     * no lock; every caller in this class holds the family lock. Always returns false.
     */
    public boolean updateTransparent(Item item, DataEntry entry) {
        boolean itemTrans = isTransparent(item);
        boolean entryTrans = isTransparent(entry, getTree(item));
        if (itemTrans && !entryTrans) {
            // The view parent is searched from the cache parent, skipping transparent ancestors.
            Item viewParent = findViewParent(item, item.getParent());


            item.setAttribute("transparent", Boolean.FALSE);
            // Cleared so the newly opaque item is expanded afresh on request.
            item.setAttribute("requestedChildren", Boolean.FALSE);

			setParentId(item, viewParent);

			if (getHasRequestedChildren(viewParent)) {
                if (trace.detail)
                    trace.info(getFamilyString() + " - " + item.getID() + " " + entry.getPath() + " changed from transparent opaque");

                TreeNode addmsg = createDetailedMessage(item, entry, "add");
                addUpdate(addmsg);

				List<Item> children = item.getChildren();

				for (Item child : children) {
					// Displaced children stay under the item the displacer chose.
					if (isInView(child) && !isDisplaced(child)) {
						setParentId(child, item);
						TreeNode msg = createMessage(child, "move");
						msg.setParentId(item.getID().toString());
						addUpdate(msg);
						if (trace.verbose)
							trace.info(getFamilyString() + " - moved child to newly opaque node " + child.getID());
					}
                }

                if (children.size() > 0)
                    markForResort(item);
                markForResort(viewParent);
            }
        } else if (!itemTrans && entryTrans) {
            try {
                // If the client had expanded the item, its children already exist on the client
                // and only need moving; otherwise they are sent as new adds.
                boolean opaqueWasExpanded = getHasRequestedChildren(item);
                Item currentViewParent = getViewParent(item);
                Item viewParent = findViewParent(item, item.getParent());

                item.setAttribute("transparent", Boolean.TRUE);
                item.setAttribute("requestedChildren", Boolean.FALSE);

				setParentId(item, viewParent);

				if (trace.detail)
                    trace.info(getFamilyString() + " - " + item.getID() + " " + entry.getPath() + " changed from opaque to transparent");

                if (getHasRequestedChildren(viewParent)) {
                    List children = createChildren(item, getEntry(item), getTree(item));
                    for (Iterator iterator = children.iterator(); iterator.hasNext();) {
                        Item child = (Item) iterator.next();
                        setParentId(child, viewParent);
                        try {
                            TreeNode msg;
                            if (opaqueWasExpanded) {
                                msg = createMessage(child, "move");
                                if (trace.verbose)
                                    trace.info(getFamilyString() + " - moved child " + child.getID() + " to view parent " + viewParent.getID());
                            } else {
                                msg = createDetailedMessage(child, getEntry(child), "add");
                                if (trace.verbose)
                                    trace.info(getFamilyString() + " - added child " + child.getID() + " to view parent " + viewParent.getID());
                            }
                            msg.setParentId(viewParent.getID().toString());
                            // The last child's message names the item it replaces, so the client
                            // swaps the now transparent node for its children in one step.
                            if (!iterator.hasNext()) // if last child
                                msg.setReplacing(item.getID().toString());
                            addUpdate(msg);

                        } catch (CJException e) {
                            if (trace.verbose)
                                trace.info(getFamilyString() + " - failed to add child " + child.getID() + " to view parent " + viewParent.getID(), e);
                        }
                    }

                    markForResort(viewParent);
                }
                // The delete goes to the old view parent; if that one was never expanded the
                // client never had the item.
                if (getHasRequestedChildren(currentViewParent)) {
                    TreeNode delmsg = createMessage(item, "delete");
                    addUpdate(delmsg);
                }
            } catch (CJException e) {
                if (trace.verbose)
                    trace.info(getFamilyString() + " - failed to create children for " + item.getID(), e);
            }
        }
        return false;
    }

    public boolean updateContent(Item item, Long changedDbid, List<DataAttribute> attributes) {
        synchronized (this) {
            BaseTree tree = getTree(item);
            // Forwards to the private overload with all of the tree's content handlers, behavior
            // handlers and sort handler.
            return updateContent(item, changedDbid, attributes, tree.contentHandlers, tree.behaviors.values(), tree.sortHandler);
        }
    }

    /**
     * Recomputes one content value and sends it only when the item is shown.
     */
    public void updateItemContent(Item item, ContentHandler handler) {
        synchronized (this) {
            try {
                DataEntry itemEntry = getEntry(item);
                TreeNode update = createMessage(item, "update");
                updateContent(handler, itemEntry, item, update);
                if (isInView(item))
                    addUpdate(update);
            } catch (CJException e) {
                trace.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Refreshes transparency, then rebuilds the update for the changed entry and attributes:
     * content handlers add a value only when a changed attribute matters to them, behaviors are
     * all re-evaluated, and a relevant sort change marks the view parent for resort. Hierarchy
     * handlers whose change reaches descendants trigger a walk down the subtree. Returns whether
     * the message carried changes; a stale item or data error returns false.
     */
    private boolean updateContent(Item item, Long changedDbid, List<DataAttribute> attributes, Collection<ContentHandler> content, Collection<ContentHandler> behaviors, ContentHandler sort) {
        synchronized (this) {
            if (getItem(item.getID().toString()) == null) {
                unregisterItem(item);
                return false;
            }

            boolean changed = false;
            TreeNode update = createMessage(item, "update");
            List<HierarchyContentHandler> hierarchyContents = new ArrayList<HierarchyContentHandler>();
            List<HierarchyContentHandler> hierarchyBehaviors = new ArrayList<HierarchyContentHandler>();
            try {
                DataEntry itemEntry = getEntry(item);
                updateTransparent(item, itemEntry);

                // The changed entry may differ from the item's own entry, for example an entry a
                // handler watches through a relative path.
                DataEntry changedEntry = getDataAccessLayer().queryById(changedDbid);
                if (trace.detail)
                    trace.info(getFamilyString() + " - update content for item:" + item.getID() + " entry:" + itemEntry.getPath());

                for (ContentHandler handler : content) {
                    if (isChangeImportant(handler, changedEntry, attributes)) {
                        updateContent(handler, itemEntry, item, update);
                        changed = true;
                    }

                    if (changesAffectDescendants(handler, itemEntry, changedEntry, attributes))
                        hierarchyContents.add((HierarchyContentHandler) handler);
                }

                for (ContentHandler handler : behaviors) {
                    if (isChangeImportant(handler, changedEntry, attributes)) {
                    }
                    // updateBehavior reports a change whenever setBehavior knows the handler's
                    // key, so any tree with one of those behaviors sets changed here.
                    if (updateBehavior(handler, item, itemEntry, update))
                        changed = true;

                    if (changesAffectDescendants(handler, itemEntry, changedEntry, attributes))
                        hierarchyBehaviors.add((HierarchyContentHandler) handler);
                }

                // If the sort has changed, mark for resort
                if (isChangeImportant(sort, changedEntry, attributes))
                    markForResort(getViewParent(item));

                if (changed && isInView(item))
                    addUpdate(update);

                if ((hierarchyContents.size() > 0) || (hierarchyBehaviors.size() > 0))
                    updateDescendantContent(item, itemEntry, attributes, hierarchyContents, hierarchyBehaviors);

                return changed;
            } catch (CJException e) {
                trace.error(e.getMessage(), e);
                return false;
            }
        }
    }

    /**
     * Content values here must be Strings or null, since the value is cast rather than converted;
     * null is sent as an empty string.
     */
    private void updateContent(ContentHandler contentHandler, DataEntry itemEntry, Item item, TreeNode update) {
        Content updateContent = new Content();
        updateContent.setKey(contentHandler.getKey());
        String value = (String) contentHandler.getData(itemEntry, item);
        updateContent.setValue(value != null ? value : "");
        updateContent.setEditable(contentHandler.isEditable(itemEntry));
        update.addContent(updateContent);

        if (trace.verbose)
            trace.info(getFamilyString() + " - changed " + contentHandler.getKey() + " to " + value + " for id:" + item.getID() + " entry:" + itemEntry.getPath());
    }

    /**
     * True if the handler cares about at least one changed attribute; an empty list gives false.
     */
    private boolean isChangeImportant(ContentHandler contentHandler, DataEntry changedEntry, List<DataAttribute> changedAttributes) {
        for (DataAttribute attr : changedAttributes) {
            if (contentHandler.isChangeImportant(changedEntry, attr))
                return true;
        }
        return false;
    }

    /**
     * Only hierarchy handlers can reach descendants, and a null attribute list is treated as
     * affecting them.
     */
    private boolean changesAffectDescendants(ContentHandler handler, DataEntry parentEntry, DataEntry changedEntry, List<DataAttribute> changedAttributes) {
        if (handler instanceof HierarchyContentHandler) {
            if (changedAttributes == null)
                return true;

            HierarchyContentHandler hierarchHandler = (HierarchyContentHandler) handler;
            for (DataAttribute attr : changedAttributes) {
                if (hierarchHandler.changeAffectsDescendants(changedEntry, parentEntry, attr))
                    return true;
            }

        }
        return false;
    }

    /**
     * Walks cached children depth-first, queuing an update for each shown child with the given
     * content and behavior values. Content handlers are kept for the next level only while they
     * still report an effect on descendants. The loop over siblings ends at the first child that
     * is not shown, and a data error on one child is logged before moving on.
     */
    private void updateDescendantContent(Item descendant, DataEntry changedEntry, List<DataAttribute> attributes, Collection<HierarchyContentHandler> contents, Collection<HierarchyContentHandler> behaviors) {
        for (Item childItem : descendant.getChildren()) {
            try {
                if (isInView(childItem)) {
                    DataEntry childEntry = getEntry(childItem);
                    TreeNode update = createMessage(childItem, "update");

                    List<HierarchyContentHandler> contentsWhoStillCare = new ArrayList<HierarchyContentHandler>();
                    for (HierarchyContentHandler handler : contents) {
                        updateContent(handler, childEntry, childItem, update);
                        if (changesAffectDescendants(handler, childEntry, changedEntry, attributes)) {
                            contentsWhoStillCare.add(handler);
                        }
                    }

                    List<HierarchyContentHandler> behaviorsWhoStillCare = new ArrayList<HierarchyContentHandler>();
                    for (HierarchyContentHandler handler : behaviors) {
                        updateBehavior(handler, childItem, childEntry, update);
                        if (changesAffectDescendants(handler, childEntry, changedEntry, attributes))
                            ;
                        behaviorsWhoStillCare.add(handler);
                    }

                    addUpdate(update);

                    if ((contentsWhoStillCare.size() > 0) || (behaviorsWhoStillCare.size() > 0))
                        updateDescendantContent(childItem, changedEntry, attributes, contentsWhoStillCare, behaviorsWhoStillCare);
                } else {
                    return;
                }
            } catch (CJException e) {
                trace.error(getFamilyString() + " - Could not update descendants", e);
            }
        }
    }

    /**
     * Finds the content handler by key in the item's tree; an unknown key does nothing.
     */
    public void updateDescendantSingleContent(String content, Item item) {
        synchronized (this) {
            ContentHandler handler = getContentHandler(getTreeId(item), content);
            if (handler != null)
                updateDescendantSingleContent(handler, item);
        }
    }

    /**
     * Queues an update for the item and every cached descendant, shown or not; unlike
     * updateContent, a null value is sent as null. A data error for one item is logged and its
     * descendants are still visited.
     */
    private void updateDescendantSingleContent(ContentHandler handler, Item item) {
        synchronized (this) {
            try {
                TreeNode update = createMessage(item, "update");
                Content updateContent;
                updateContent = new Content();
                updateContent.setKey(handler.getKey());
                DataEntry itemEntry = getEntry(item);
                String value = (String) handler.getData(itemEntry, item);
                updateContent.setValue(value);
                update.addContent(updateContent);
                addUpdate(update);
                if (trace.verbose)
                    trace.info(getFamilyString() + " - changed " + handler.getKey() + " to " + value + " for id:" + item.getID() + " entry:" + itemEntry.getPath());
            } catch (CJException e) {
                trace.error(e.getMessage(), e);
            }
            for (Iterator iter = item.getChildIterator(); iter.hasNext();) {
                Item childItem = serverCache.getItem((ItemRef) iter.next());
                updateDescendantSingleContent(handler, childItem);
            }
        }
    }


    public Item requestBranch(String treeId, String path) throws CJException {
        // Without a location the path is resolved from the tree's root entry.
        return requestBranch(treeId, path, null);
    }

    /**
     * Resolves path against a current location and opens the tree down to it. With a location, the
     * first dbid in it becomes the current entry; for a relative path the virtual entry ancestors
     * from the location are kept so the branch follows the same links. Example: dbids [10, 20, 30]
     * give current entry 10 and ancestors [10 if virtual, 20, 30]. A location without dbids is
     * resolved through its GQL path.
     */
    public Item requestBranch(String treeId, String path, String location) throws CJException {
        synchronized (this) {
            List<DataEntry> virtualAncestors = null;
            DataEntry currentEntry;
            if (location == null) // root of the tree
                currentEntry = dataAccess.queryByPath(getTree(treeId).source);
            else {
                try {
                    // given the current location find the current full path
                    UrlBean currentLocation = new LocationRequest(location).getUrlBean();
                    Long[] linkDbids = currentLocation.getDbids();
                    // get the relative entry using the dbid (much more specific than path)
                    if (linkDbids != null && linkDbids.length > 0){
                        currentEntry = dataAccess.queryById(linkDbids[0]);

                        // If the jumpToLocation is going to need the current location, build the ancestors list.
                        // An absolute jumpToLocation doesn't need this (and can do without it if the link entries do not exist)
                        UrlBean jumpToLocation = new UrlBean(path, null, null,null, null, null, false);
                        if (!jumpToLocation.isAbsolute()) {
                            virtualAncestors = new ArrayList<DataEntry>();
                            if (currentEntry.isVirtual()) virtualAncestors.add(currentEntry);
                            for (int i=1; i<linkDbids.length; i++) virtualAncestors.add(dataAccess.queryById(linkDbids[i]));
                        }
                    } else {
                        currentEntry = dataAccess.queryByPath(currentLocation.getGqlPath());
                    }
                } catch (InvalidLocationException e) {
                    trace.error(getFamilyString() + " - invalid current location " + location + "on a navigateToNode", e);
                    // An unparsable location gives null rather than an exception.
                    return null;
                }
            }

            // find the desired entry using current as base
            DataEntry desiredEntry = dataAccess.queryByRelativePath(currentEntry, path);
            // find the appropriate view item

            try {
                return new BranchFinder().requestBranch(treeId, desiredEntry, currentEntry, virtualAncestors);
            } catch (CJException e) {
                // A failure with virtual ancestors is retried once without them; a failure without
                // them is thrown to the caller.
                if (virtualAncestors != null)
                    // try again without any virtual ancestors, maybe the current location path is broken
                    return new BranchFinder().requestBranch(treeId, desiredEntry, currentEntry, null);
                throw e;
            }
        }
    }

    private boolean isCarrierTable(DataEntry dataEntry) {
        // The node type attribute must be present as a Short; the result is true for two fixed
        // type codes only.
        short type = (Short) dataEntry.getAttribute(CoreDataAttribute.create(CoreNode.NODE_TYPE));
        return (type == 604) || (type == 617);
    }


    /**
     * Re-evaluates one behavior for the item and every cached descendant, queuing an update for
     * each item whose message was set; errors are logged and the walk goes on.
     */
    public void updateDescendantBehavior(String behavior, Item item) {
        synchronized (this) {
            try {
                BaseTree tree = getTree(item);
                TreeNode update = createMessage(item, "update");
                ContentHandler behaviorHandler = tree.behaviors.get(behavior);
                if (updateBehavior(behaviorHandler, item, getEntry(item), update))
                    addUpdate(update);
            } catch (CJException e) {
                trace.error(e.getMessage(), e);
            }

            for (Item childItem : item.getChildren()) {
                updateDescendantBehavior(behavior, childItem);
            }
        }
    }

    /**
     * Writes the behavior value into the update and returns whether setBehavior knows the key. A
     * "visible" change also refreshes the cache parent's hasChildren flag, unless that parent is
     * the root, since a hidden child can leave a parent with nothing to show.
     */
    private boolean updateBehavior(ContentHandler behaviorHandler, Item item, DataEntry itemEntry, TreeNode update) {
        Boolean value = (Boolean) behaviorHandler.getData(itemEntry, item);
        if (setBehavior(behaviorHandler.getKey(), value, update)) {
            if ("visible".equals(behaviorHandler.getKey())) {
                if (!item.getParent().isRoot())
                    updateHasChildren(item.getParent());
            }

            if (trace.verbose)
                trace.info(getFamilyString() + " - behavior \"" + behaviorHandler.getKey() + "\" value set to " + value + " for item:" + item.getID() + " entry:" + itemEntry.getPath());
            return true;
        }
        return false;
    }

    /**
     * Any data error yields the default value.
     */
    public boolean getBehavior(String behavior, Item item, boolean defaultValue) {
        try {
            return getBehavior(behavior, getTreeId(item), item, getEntry(item), defaultValue);
        } catch (CJException e) {
            return defaultValue;
        }
    }

    /**
     * A tree without this behavior, or a handler returning null, yields the default.
     */
    private boolean getBehavior(String behavior, String treeId, Item item, DataEntry itemEntry, boolean defaultValue) {
        ContentHandler behaviorHandler = getTree(treeId).behaviors.get(behavior);
        if (behaviorHandler == null)
            return defaultValue;
        Boolean behaviorValue = (Boolean) behaviorHandler.getData(itemEntry, item);
        return (behaviorValue == null) ? defaultValue : behaviorValue;
    }

    /*
     * Notifications
     */
    public void addUpdate(TreeNode change) {
        synchronized (this) {
            if (trace.verbose)
                trace.info(getFamilyString() + "- adding update: " + change.getId() + " type=" + change.getAction());
            updateQue.add(change);
        }
    }

    public void addUpdate(TreeError error) {
        synchronized (this) {
            updateQue.add(error);
        }
    }

    /**
     * Stores the id of the item's view item, so a transparent item marks the opaque item its
     * children are shown under; null is ignored.
     */
    public void markForResort(Item parentItem) {
        synchronized (this) {
            if (parentItem != null) {
                parentItem = getViewItem(parentItem);
                parentsNeedingResort.add(parentItem.getID().toString());
                if (trace.verbose)
                    trace.info(getFamilyString() + " - " + parentItem.getID() + " added for resort");
            }
        }
    }

    /**
     * Resort runs first so its move messages join the batch; the queue is copied and cleared under
     * the lock, keeping insertion order.
     */
    public List retrieveUpdates() {
        synchronized (this) {
            resort(); // Note: give the resort method a chance to add resort updates to the queue
            List tempUpdates = new ArrayList();
            tempUpdates.addAll(updateQue);
            updateQue.clear();
            return tempUpdates;
        }
    }

    /**
     * For each marked parent that still exists, is expanded and is not the root, recomputes its
     * children's sort values, sorts them and queues a move for each child whose position or
     * preceding sibling changed. oldOrder is patched as it goes so later positions compare against
     * the order the client will have. Example: old [A,B,C], sorted [B,A,C]: B moves first with
     * sibling null, then A gets sibling B and C gets sibling A, three messages. The set is cleared
     * at the end.
     */
    public void resort() {
        synchronized (this) {
            String key, prevChildId;
            Item sortedChildItem, oldSortChildItem, parentItem;
            for (Iterator iterator = parentsNeedingResort.iterator(); iterator.hasNext();) {
                key = (String) iterator.next();
                parentItem = getItem(key);
                if (parentItem == null)
                    continue;
                parentItem = getViewItem(parentItem);
                if (!getHasRequestedChildren(parentItem))
                    continue;
                if (parentItem.isRoot())
                    continue;
                ContentHandler sortHandler = getTree(parentItem).sortHandler;

                List<Item> oldOrder = new LinkedList<Item>();

                List<Item> children = getViewChildren(parentItem, false);
                for (Item childItem : children) {
                    try {
                        DataEntry childEntry = getEntry(childItem);
                        Object sortValue = sortHandler.getData(childEntry, childItem);
                        childItem.setAttribute("sort", sortValue);
                        oldOrder.add(childItem);
                    } catch (CJException e) {
                        trace.error(getFamilyString() + " - Could not update SORT attribute", e);
                    }
                }

                try {
                    Collections.sort(children, metaComparator);
                } catch (IllegalArgumentException e) {
                    trace.error("Comparison method violates its general contract.", e);
                    CoreProduct.logFault("Comparison method violates its general contract", e);
                }

                prevChildId = null;
                int insertHere = 0;
                for (Iterator childIterator = children.iterator(); childIterator.hasNext();) {
                    sortedChildItem = (Item) childIterator.next();
                    // insertHere counts positions in the sorted list; oldOrder is patched below so
                    // its item at each position matches what the client has after earlier moves.
                    oldSortChildItem = oldOrder.get(insertHere);
                    String cachedPrevChildId = getSiblingId(sortedChildItem);

                    boolean orderChanged = !sortedChildItem.getID().equals(oldSortChildItem.getID());
                    // A sibling change alone also counts, since moves earlier in the list shift
                    // the client's neighbours even when this item keeps its index.
                    boolean valueChanged = ((cachedPrevChildId == null) && (prevChildId != null)) ||
                            ((cachedPrevChildId != null) && (prevChildId == null)) ||
                            ((cachedPrevChildId != null) && !cachedPrevChildId.equals(prevChildId));
                    if (orderChanged || valueChanged) // If child needs to be reordered
                    {
                        if (orderChanged) {
                            oldOrder.remove(sortedChildItem);
                            oldOrder.add(insertHere, sortedChildItem);
                        }

                        TreeNode movemsg = createMessage(sortedChildItem, "move");
                        movemsg.setAction("move");
                        movemsg.setPreceeding_sibling(prevChildId);
                        // The cached sibling is updated with the message, so the next resort
                        // compares against what the client now shows.
                        setSiblingId(sortedChildItem, prevChildId);
                        movemsg.setParentId(parentItem.getID().toString());

                        if (trace.verbose)
                            trace.info(getFamilyString() + " - resorted " + sortedChildItem.getID() + " to below "
                                    + prevChildId + " at " + parentItem.getID());

                        updateQue.add(movemsg); // add child sort update message to client updates

                    }
                    prevChildId = sortedChildItem.getID().toString(); // Reference the selected child for next rd
                    insertHere++;

                }
            }
            parentsNeedingResort.clear();
        }
    }

    /*
     * (for debugging)
     */
    public void dumpTree(String treeId) {
        // Prints the tree to standard output, two spaces of indent per level; it does nothing when
        // the tree is unknown or its root was never cached.
        BaseTree tree = getTree(treeId);
        if (tree != null && tree.rootId != null) {
            try {
                Item root = getItemFromEntry(dataAccess.queryById(tree.rootId), treeId, true);
                System.out.println("Dumping tree " + treeId);
                System.out.println(root.getID() + " - " + getEntry(root).getAttribute(CoreDataAttribute.create("reference-name")));
                dumpBranch(root, "");
            } catch (CJException e) {
                e.printStackTrace();
            }
        }
    }

    private void dumpBranch(Item item, String padding) {
        for (Item child : item.getChildren()) {
            try {
                System.out.println(padding + child.getID() + " - " + getEntry(child).getAttribute(CoreDataAttribute.create("reference-name")));
            } catch (CJException e) {
                System.out.println(padding + child.getID() + " - " + "Failed to get entry for child");
            }
            dumpBranch(child, padding + "  ");
        }
    }

    /**
     * Builds a label such as "family(netTree,geoTree)" in the map's iteration order, used as a
     * prefix in trace messages.
     */
    public String getFamilyString() {
        String info = "family(";
        for (Iterator iterator = trees.values().iterator(); iterator.hasNext();) {
            BaseTree tree = (BaseTree) iterator.next();
            info += tree.name;
            if (iterator.hasNext())
                info += ",";
        }
        info += ")";
        return info;
    }

    public DataAccessLayer getDataAccessLayer() {
        return dataAccess;
    }

    /*
     * Utils
     */
    public Predicate getFilter(String treeId) {
        // Returns the bound filter stored by defineTree.
        return getTree(treeId).filter;
    }

    /**
     * First content handler whose key equals contentKey, or null; contentKey must be non-null.
     */
    public ContentHandler getContentHandler(String treeId, String contentKey) {
        for (ContentHandler handler : getTree(treeId).contentHandlers) {
            if (contentKey.equals(handler.getKey()))
                return handler;
        }
        return null;
    }

    /**
     * Carries only action, tree id and item id; callers add any other fields they need.
     */
    public TreeNode createMessage(Item item, String action) {
        TreeNode msg = new TreeNode();
        msg.setAction(action);
        msg.setTreeid(item.getAttribute("treeid").toString());
        msg.setId(item.getID().toString());
        return msg;
    }

    /**
     * Full message for an add: the view parent's id (left out when the view parent is the root or
     * missing), every non-null content value converted with String.valueOf, all behavior values,
     * the item's hasChildren flag and its preceding sibling id.
     */
    public TreeNode createDetailedMessage(Item item, DataEntry entry, String action) {
        TreeNode msg = new TreeNode();
        BaseTree tree = getTree(item);
        msg.setAction(action);
        msg.setTreeid(tree.name);
        if (item != null)
            msg.setId(item.getID().toString());

        Item parentItem = getViewParent(item);
        if (parentItem != null && !parentItem.isRoot())
            msg.setParentId(parentItem.getID().toString());

        for (ContentHandler handler : tree.contentHandlers) {
            Object data = handler.getData(entry, item);
            if (data != null) {
                Content content = new Content();
                String key = handler.getKey();
                content.setKey(key);
                content.setValue(String.valueOf(data));
                content.setEditable(handler.isEditable(entry));
                msg.addContent(content);
            }
        }

        for (ContentHandler behaviorHandler : tree.behaviors.values())
            setBehavior(behaviorHandler.getKey(), (Boolean) behaviorHandler.getData(entry, item), msg);

        if (item != null) {
            msg.setHaschildren(((Boolean) item.getAttribute("hasChildren")));
            msg.setPreceeding_sibling(getSiblingId(item));
        } else {
            // without an item, compute the flag from the entry
            msg.setHaschildren(getHasChildren(entry, tree.name));
        }

        return msg;
    }

    /**
     * Rebuilds the original node message from its map form; for a confirm error it sets do_it so
     * the client can resend it once confirmed.
     */
    public TreeError createErrorMessage(Map originalMessage, String errorMessage, boolean isConfirm) {
        TreeError error = new TreeError();
        error.setConfirm(isConfirm);
        error.setText(errorMessage);
        TreeNode nodeMessage = retrieveOriginalMessage(originalMessage);
        if (isConfirm)
            nodeMessage.setDo_it(true);
        error.setTreeNodes(Arrays.asList(nodeMessage));
        return error;
    }


    /*
     * Node Creation: It is never possible to have multiple transparent real nodes with same dbid shown on the tree client side.
     * A transparent virtual nodes however may appear multiple times under the same parent, with different Ids.
     */

    private Item createCacheItem(DataEntry entry, Item parentItem, String treeId) {

        // *** Section 1: create item
        Item treeItem = serverCache.create();
        /* set attributes*/
        treeItem.setAttribute("treeid", treeId);
        // Section 1 stores the identity and sort value; the sort handler receives the new item,
        // which already carries its tree id.
        treeItem.setAttribute("dbid", entry.getId());
        treeItem.setAttribute("sort", getTree(treeId).sortHandler.getData(entry, treeItem));
        treeItem.setAttribute("transparent", Boolean.valueOf(isTransparent(entry, getTree(treeId))));
        // A virtual entry also records its target id as "link", which getEntryId and findAllItems
        // prefer.
        if (entry.isVirtual())
            treeItem.setAttribute("link", entry.getVirtualEntry().getId());

        List<Long> linkParentage = getLinkParentage(entry, parentItem);
        // A virtual entry's own target id goes first. Example: parent list [7] and target id 9
        // give [9, 7], followed by any ids added by getLinkParentage.
        if (entry.isVirtual()) {
            List<Long> tempList = new ArrayList<Long>(linkParentage.size() + 1);
            tempList.add((Long) entry.getVirtualEntry().getId());
            tempList.addAll(linkParentage);
            linkParentage = tempList;
        }
        treeItem.setAttribute("linkParentage", linkParentage);

        /* get previous sibling for sort */
        Item prevSib = parentItem.getLastChild();

		/* add new item to cache */
        parentItem.put(treeItem, "dbid");

        // *** Section 2: register item

        registerItem(treeItem, entry);
        // prevSib was read before the put, so it is the child that was last before this one; a
        // first child gets no sibling id since the Item overload ignores null.
        setSiblingId(treeItem, prevSib);

        // set this before running transparent child code right after
        Item viewParent = findViewParent(treeItem, parentItem);
        setParentId(treeItem, viewParent);

        /* Unexpanded opaque nodes are assumed to have children until expanded */
        if (getHasRequestedChildren(viewParent) || isTransparent(treeItem)) {
            createTransparentDescendants(treeItem, entry, getTree(treeId));
            treeItem.setAttribute("hasChildren", getHasChildren(entry, treeId));
        } else {
            treeItem.setAttribute("hasChildren", true);
        }

        return treeItem;
    }


    /**
     * Collects the virtual target ids needed to reach this entry from the given parent: the
     * parent's own list first, then the links found between the entry's data parent and the
     * parent's entry when those differ. A null or root parent gives an empty list, and a data
     * error returns what was gathered.
     */
    private List<Long> getLinkParentage(DataEntry dataEntry, Item parentItem) {
        List<Long> linkAncestors = new ArrayList<Long>();

        try {
            if ((parentItem == null) || parentItem.isRoot())
                return linkAncestors;

            if (parentItem.getAttribute("linkParentage") != null) {
                List<Long> attribute = (List<Long>) parentItem.getAttribute("linkParentage");
                // This has already been set, so use it
                linkAncestors.addAll(attribute);
            }


            // If there has been a bypass, that effectively means that this node may move up the tree and
            // re-parent to a new node. Find the entry of the parentItem provided above (note that it may
            // not be the node that it really is, and may even be the root node!)
            DataEntry parentEntry = getEntry(parentItem);
            // For a non-bypassed path, this means the two entries are the same.
            DataEntry trueParentEntry = getDataAccessLayer().getParent(dataEntry);

            // Build upwards from the true parent to the equivalent parent provided. This returns the
            // virtual ids of all nodes along the way in the order that they would need to be passed through for
            // an activate node link jump.
            if (!parentEntry.equals(trueParentEntry))
                updateLinkPathToParent(dataEntry, parentEntry, linkAncestors);

        } catch (CJException e) {
            // ignored, return what has been collected so far
        }
        return linkAncestors;
    }

    /**
     * Do NOT call directly as the layout of the list which is returned is critical.
     *
     * @param entry   entry to start at
     * @param path    this will be filled with the path of the entry to the target parent
     * @param ancestor ancestor to find
     * @return true if it finds the target parent up the branch; otherwise false
     */
    private boolean updateLinkPathToParent(DataEntry entry, DataEntry ancestor, List<Long> path) {
        while (entry != null) {
            // Are we at the ancestor?
            if (entry.equals(ancestor))
                return true;

            // If not, are there any virtual nodes here?
            List<DataEntry> virtuals = dataAccess.getVirtualReferences(entry);
            if (virtuals.size() > 0) {
                for (Object virtual : virtuals) {
                    DataEntry virt = (DataEntry) virtual;
                    // find out if the virtual node we are dealing with here would get us to the ancestor
                    if (updateLinkPathToParent(dataAccess.getParent(virt), ancestor, path)) {
                        // if it does, this virtual IS important
                        path.add((Long) virt.getVirtualEntry().getId());
                        return true;
                    }
                }
            }

            entry = dataAccess.getParent(entry);
        }
        return false;
    }

    /**
     * A virtual entry also registers the sort handler on its virtual target, then every handler of
     * the tree is registered on the entry itself.
     */
    private void registerItem(Item treeItem, DataEntry entry) {
        String treeId = getTreeId(treeItem);
        BaseTree tree = getTree(treeId);
        if (entry.isVirtual()) {
            registerHandlers(treeItem, entry.getVirtualEntry(), Arrays.asList(tree.sortHandler), true);
        }
        registerHandlers(treeItem, entry, tree.handlers, true);
    }

    /**
     * Attributes watched on the entry itself are gathered into one registration; attributes
     * reached through a relative path are registered one by one on the entry that path resolves
     * to, as non-structural. A path that fails to resolve is skipped.
     */
    private void registerHandlers(Item treeItem, DataEntry entry, Collection<ContentHandler> handlers, boolean structural) {
        Set<Object> attributes = new HashSet<Object>();
        for (ContentHandler handler : handlers) {
            List<DataExpression> changeExpressions = handler.getChangeExpressions(entry);
            for (DataExpression expression : changeExpressions) {
                if (expression.isSelf())
                    attributes.add(expression.getAttribute().getValue());
                else {
                    try {
                        DataEntry extendedEntry = dataAccess.queryByRelativePath(entry, expression.getPath());
                        HashSet<Object> extendedAttributes = new HashSet<Object>();
                        extendedAttributes.add(expression.getAttribute().getValue());
                        getDataAccessLayer().register(treeItem, extendedEntry, extendedAttributes, false);
                    } catch (CJException e) {/*do nothing for now */}
                }
            }
        }
        getDataAccessLayer().register(treeItem, entry, attributes, structural);
    }

    private void unregisterItem(Item treeItem) {
        getDataAccessLayer().unregister(treeItem, null);
    }

    /**
     * The dbid is passed on as given; delete passes null for a branch deletion.
     */
    private void unregisterItem(Item treeItem, Long dbid) {
        getDataAccessLayer().unregister(treeItem, dbid);
    }

    /**
     * Copies a behavior value into the message field of the same name; the value may be null.
     * Returns false, leaving the message unchanged, for a key outside these eight.
     */
    private boolean setBehavior(String behavior, Boolean value, TreeNode message) {
        switch (behavior) {
            case "selectable":
                message.setSelectable(value);
                break;
            case "disabled":
                message.setDisabled(value);

                break;
            case "deletable":
                message.setDeletable(value);

                break;
            case "dragable":
                message.setDragable(value);
                break;

            case "kidable":
                message.setKidable(value);

                break;

            case "editable":
                message.setEditable(value);

                break;

            case "visible":
                message.setVisible(value);
                break;

            case "autoExpand":
                message.setAutoExpand(value);

                break;
            default:
                return false;
        }
        return true;
    }

    /*
     * Filter and Predicate Procedures
     */
    private Item getItemFromEntry(DataEntry entry, String treeId, boolean strict) {
        Object[] cachedAncestors = serverCache.getByIndex("dbid", entry.getId());

        if (cachedAncestors == null)
            return null;

        for (Object obj : cachedAncestors) {
            Item ancestor = (Item) obj;
            if (ancestor.getAttribute("treeid").equals(treeId))
                return ancestor;
        }

        if (strict)
            return null;

        return (Item) cachedAncestors[0];

    }

    /**
     * Every item of this tree for the entry; there can be several when links place the same entry
     * more than once.
     */
    private List<Item> getItemsFromEntry(DataEntry entry, String treeId) {
        Object[] cachedAncestors = serverCache.getByIndex("dbid", entry.getId());
        List items = new ArrayList();

        if (cachedAncestors == null)
            return items;

        for (int i = 0; i < cachedAncestors.length; i++) {
            Item ancestor = (Item) cachedAncestors[i];
            if (ancestor.getAttribute("treeid").equals(treeId)) {
                items.add(ancestor);
            }
        }
        return items;
    }

    /*
     * Visual Tree Filton
     */

    protected boolean isTransparent(DataEntry entry, BaseTree tree) {
        if (tree.displacers.size() > 0) {
            for (TreeNodeDisplacer displacer : tree.displacers) {
                if (!displacer.isViewable(entry))
                    return true;
            }
        }
        return false;
    }

    /**
     * An item without the "transparent" attribute, or a null item, counts as opaque.
     */
    protected boolean isTransparent(Item item) {
        if (item == null)
            return false;

        Object obj = item.getAttribute("transparent");
        Boolean answer = (Boolean) obj;
        if (answer == null)
            return false;
        else
            return answer.booleanValue();
    }

    /**
     * True when the view parent recorded in parentid differs from the cache parent. An item cached
     * under a transparent T but shown under P counts too, since P differs from T; without a
     * parentid it counts when it has a cache parent.
     */
    protected boolean isDisplaced(Item item) {
        if (item == null)
            return false;

        String id = (String) item.getAttribute("parentid");
        if (id == null)
            return item.getParent() != null;

        return !id.equals(item.getParent().getID().toString());
    }


    protected boolean isDisplaced(DataEntry entry, BaseTree tree) {
        for (TreeNodeDisplacer displacer : tree.displacers) {
            if (displacer.isDisplaced(entry))
                return true;
        }
        return false;
    }

    /**
     * Displacers are read in list order and each earlier one outranks the later ones. A child
     * offered by a later displacer is dropped when an earlier displacer puts it under a different
     * parent. Example: D1 sends X to Q, D2 offers X under P, so X is left out when listing P.
     */
    protected List<DataEntry> getDisplacedChildren(DataEntry parent, BaseTree tree) {
        if (tree.displacers.size() > 0) {
            List<DataEntry> displaced = new ArrayList<DataEntry>();
            List<TreeNodeDisplacer> higherPriority = new ArrayList<TreeNodeDisplacer>();

            for (TreeNodeDisplacer displacer : tree.displacers) {
                List<DataEntry> children = displacer.getDisplacedChildren(parent);
                for (DataEntry child : children) {
                    if (!isDisplacementOveridden(child, parent, higherPriority))
                        displaced.add(child);
                }
                higherPriority.add(displacer);
            }
            return displaced;
        }
        return Collections.emptyList();
    }

    private boolean isDisplacementOveridden(DataEntry entry, DataEntry parent, List<TreeNodeDisplacer> higherPriority) {
        for (TreeNodeDisplacer displacer : higherPriority) {
            DataEntry displacedTo = displacer.getDisplacedParent(entry);
            if ((displacedTo != null) && (!displacedTo.equals(parent)))
                return true;
        }
        return false;
    }

    /**
     * The first displacer that gives a parent wins; otherwise the data parent is used.
     */
    protected DataEntry getViewParent(DataEntry entry, BaseTree tree) {
        if (tree.displacers.size() > 0) {
            for (TreeNodeDisplacer displacer : tree.displacers) {
                DataEntry displaced = displacer.getDisplacedParent(entry);
                if (displaced != null)
                    return displaced;
            }
        }

        return dataAccess.getParent(entry);
    }

    /**
     * Null when the item has no parentid or that id is not cached.
     */
    public Item getViewParent(Item item) {
        return getItem(getParentId(item));
    }

    /***
     *
     * Returns the parent which is actually visible in the tree. For a displaced item this is the item of its
     * displaced parent; otherwise the first non-transparent item starting at the default parent.
     */
    public Item findViewParent(Item item, Item defaultParent) {

        Item parentItem = null;

        try {
            BaseTree tree = getTree(item);
            DataEntry entry = getEntry(item);

            // If the item is displaced, then it must be at the same location where its being placed.
            if (isDisplaced(entry, tree)) {

                DataEntry parentEntry = getViewParent(entry, tree);
                if (parentEntry != null)
                    parentItem = getItemFromEntry(parentEntry, tree.name, false);
            }
        } catch (CJException e) {
            if (trace.verbose)
                trace.info("Failed to find entry for item " + item.getID());
        }

        if (parentItem == null) {
            Item toParent = defaultParent;
            while ((toParent != null) && isTransparent(toParent))
                toParent = toParent.getParent();
            return toParent;
        } else
            return parentItem;
    }

    /***
     * Returns the Item which actually shows up in the tree. For transparent nodes, it will be the parent node, and
     * for others it will be themselves.
     */
    public Item getViewItem(Item item) {
        if (isTransparent(item))
            return getViewParent(item);
        else
            return item;
    }

    /**
     * Roots and items directly under a root are shown; otherwise an item is shown when it is
     * opaque and its view parent has been expanded. Only the direct view parent is checked, not
     * the whole chain above it.
     */
    public boolean isInView(Item item) {
        if (item.isRoot())
            return true;

        Item parent = getViewParent(item);
        if (parent.isRoot())
            return true;

        return (!isTransparent(item) && getHasRequestedChildren(parent));
    }

    /**
     * Like getChild but matches on the view parent, so a displaced item is found under the item it
     * is shown beneath.
     */
    public Item getViewChild(Item parentItem, Object childDbid) {
        synchronized (this) {
            Item[] potentialChildren = findAllItems(childDbid);
            for (Item item : potentialChildren) {
                Item parent = getViewParent(item);
                if (parentItem.getID().equals(parent.getID()))
                    return item;
            }
            return null;
        }
    }

    protected List<DataEntry> getViewChildren(DataEntry parent, BaseTree tree) {
        return getViewChildren(parent, tree, false);
    }

    /**
     * Entries that would show as children of parent: without displacers, the filtered data
     * children; otherwise those children minus displaced or transparent ones, plus filtered
     * entries displaced in. With bailOnFirstChild the list holds at most one entry.
     */
    protected List<DataEntry> getViewChildren(DataEntry parent, BaseTree tree, boolean bailOnFirstChild) {
        // Get children
        List<DataEntry> children = dataAccess.getFilteredChildren(parent, tree.filter);

        // Optimization
        if (tree.displacers.size() == 0)
            return children;

        // Get view children
        List<DataEntry> treeChildren = new ArrayList<DataEntry>();
        for (DataEntry entry : children) {
            if (isDisplaced(entry, tree) || isTransparent(entry, tree))
                continue;

            treeChildren.add(entry);
            if (bailOnFirstChild)
                return treeChildren;
        }

        List<DataEntry> displacedChildren = getDisplacedChildren(parent, tree);
        for (DataEntry entry : displacedChildren) {
            if (tree.filter.evaluate(entry)) {
                treeChildren.add(entry);
                if (bailOnFirstChild)
                    return treeChildren;
            }
        }

        return treeChildren;
    }

    /**
     * An item never expanded has no attribute and reads as false.
     */
    private boolean getHasRequestedChildren(Item item) {
        if (item.hasAttribute("requestedChildren"))
            return (Boolean) item.getAttribute("requestedChildren");
        return false;
    }

    /**
     * Tree effects can force true. Otherwise any view child is enough, or, with a visible filter,
     * a view child that passes it; with a visible filter and no displacers the check is pushed
     * down to the data access layer.
     */
    private boolean getHasChildren(DataEntry entry, String treeId) {
        BaseTree tree = getTree(treeId);

        if ((tree.treeEffects != null) && tree.treeEffects.hasChildrenAlways(entry))
            return true;

        // Without a visible filter, any view child counts
        if (tree.visibleChildFilter == null)
            return getViewChildren(entry, tree).size() > 0;

        // Note: If we have a visible filter and no displacers then we can optimize queries as well
        if (tree.displacers.size() == 0)
            return dataAccess.hasFilteredChildren(entry, tree.visibleChildFilter);

        // Must loop through all items to confirm that "Any" ONE child passes visibility filter
        List<DataEntry> treeChildren = getViewChildren(entry, tree);
        if (trace.verbose)
            trace.info(getFamilyString() + "- " + treeChildren.size() + " view children - " + entry);
        for (DataEntry aTreeChildren : treeChildren) {
            if (tree.visibleChildFilter.evaluate(aTreeChildren)) {
                return true;
            }
        }

        return false;
    }

    /*
     * Sundry processes
     */
    private TreeNode retrieveOriginalMessage(Map info) {
        TreeNode originalMessage = new TreeNode();
        originalMessage.setValues(info);
        return originalMessage;
    }


    /**
     * Applies a behavior handler with a null item; the handler must return a non-null Boolean for
     * every entry.
     */
    private static class ContentFilter implements Predicate {
        ContentHandler handler;

        public ContentFilter(ContentHandler handler) {
            this.handler = handler;
        }

        public boolean evaluate(Object object) {
            return (Boolean) handler.getData((DataEntry) object, null);
        }
    }


    /*
     * Sorting code
     */
    private class MetaComparator implements Comparator {
        HashMap<Class, Comparator<Object>> comparatorMap = new HashMap<Class, Comparator<Object>>();
        StringWithNumbersComparator defaultComparator;

        public MetaComparator(Locale locale) {
            defaultComparator = new StringWithNumbersComparator(locale);
        }

        public void addComparator(Class className, Comparator<Object> comparator) {
            comparatorMap.put(className, comparator);
        }

        public int compare(Object o1, Object o2) {
            int result = 0;
            if (o1 == null) {
                result = (o2 == null) ? 0 : -1;
                return result;
            }
            if (o2 == null) {
                result = (o1 == null) ? 0 : 1;
                return result;
            }

            if (o1 instanceof Item)
                o1 = ((Item) o1).getAttribute("sort");
            if (o2 instanceof Item)
                o2 = ((Item) o2).getAttribute("sort");

            Comparator comp = comparatorMap.get(o1.getClass());
            if (comp != null)
                result = comp.compare(o1, o2);
            else if ((o1 instanceof Comparable) && !(o1 instanceof String))
                result = ((Comparable) o1).compareTo(o2);
            else
                result = defaultComparator.compare(o1.toString(), o2.toString());

            return result;
        }
    }


    private class BranchFinder {
        /**
         * Picks an ancestry from the tree root to desiredEntry, then walks it from the root
         * downward. Each opaque step is expanded if needed and matched to a view child, and
         * transparent steps are skipped. An expansion error or a missing child ends the walk
         * early, returning the deepest item reached; no usable branch or an uncached root throws.
         */
        private Item requestBranch(String treeId, DataEntry desiredEntry, DataEntry startAt, List<DataEntry> virtualAncestors) throws CJException {

            Branch ancestors;
            // Given virtual ancestors, the exact path through them is tried first; a broken result
            // falls back to the best branch overall.
            if (virtualAncestors == null)
                ancestors = getBestBranch(desiredEntry, treeId);
            else {
                ancestors = getAncestors(desiredEntry, virtualAncestors);
                if (ancestors.isBroken())
                    ancestors = getBestBranch(desiredEntry, treeId);
            }

            if ((ancestors != null) && ancestors.getAncestry().size() >= 1) {
                Iterator ancestorsIter = ancestors.getAncestry().iterator();
                // get the first entry and correlate it to the appropriate tree root
                DataEntry root = (DataEntry) ancestorsIter.next();
                BaseTree tree = ancestors.getTree();
                Item desiredItem = getItemFromEntry(root, tree.name, false);

                // If we haven't found the desired branch...
                if (desiredItem == null)
                    throw new CJException("Requested node is not allowed in the tree");

                // get all the further down ancestors of the desired node
                while (ancestorsIter.hasNext()) {
                    DataEntry child = (DataEntry) ancestorsIter.next();
                    // skip over transparent entries, they have no view item of their own
                    if (!isTransparent(child, tree)) {
                        if (!desiredItem.hasAttribute("requestedChildren")) {
                            try {
                                // also expand the children of the desired item
                                retrieveChildren(desiredItem);
                            } catch (CJException e) {
                                // this isn't game over
                                return desiredItem;
                            }
                        }

                        Item childItem = getViewChild(desiredItem, child.getId());
                        if (childItem == null)
                            return desiredItem;
                        desiredItem = childItem;
                    }
                }
                return desiredItem;
            } else
                throw new CJException("Didn't find any ancestor of the desired node");
        }

        /**
         * Chooses among all branches from the entry to any tree root: first the best unbroken one;
         * if none, each branch drops trailing entries that fail its filter and the best that
         * becomes unbroken is used. May return null.
         */
        private Branch getBestBranch(DataEntry dataEntry, String treeId) {
            treeId = adjustTreeIdIfNeeded(dataEntry, treeId);
            ArrayList<Branch> ancestorBranches = createAncestorBranches(dataEntry);

            Branch bestBranch = null;
            for (Branch branch : ancestorBranches) {
                if (branch.isBroken()) // prune broken branches
                    continue;
                if (branch.isBetterThan(bestBranch, treeId))
                    bestBranch = branch;
            }

            if (bestBranch != null)
                return bestBranch;

            for (Branch branch : ancestorBranches) {
                // This is the "last chance" condition. Prune all broken leaves.
                // If the branch is still broken drop it, otherwise use it if its better than the best.
                branch.pruneBrokenLeaves();
                if (branch.isBroken())
                    continue;
                if (branch.isBetterThan(bestBranch, treeId))
                    bestBranch = branch;
            }
            return bestBranch;
        }

        private String adjustTreeIdIfNeeded(DataEntry dataEntry, String treeId) {
            // nodes in this category belong to the geo tree
            if (Feature.GeoTree.isSupported() && "netTree".equals(treeId) && dataEntry instanceof CoreDataEntry && ((CoreDataEntry)dataEntry).getCoreNode().isInCategory(8192))
                treeId = "geoTree";
            return treeId;
        }

        private ArrayList<Branch> createAncestorBranches(DataEntry entry) {
            // Trees are keyed by rootId; a tree whose root was filtered out sits under a null key.
            Map<Object, BaseTree> treeByRootId = new LinkedHashMap<Object, BaseTree>();
            for (BaseTree baseTree : trees.values())
                treeByRootId.put(baseTree.rootId, baseTree);

            ArrayList<Branch> ancestorBranches = new ArrayList<Branch>();
            try {
                // The direct branch, following only data parents, is always first in the list, so
                // ties in isBetterThan keep it.
                Branch directBranch = new Branch();
                ancestorBranches.add(directBranch);
                createAncestorBranches(entry, directBranch, ancestorBranches, treeByRootId);
            } catch (Throwable e) {
                // best effort, keep whatever branches were built
                e.printStackTrace();
            }

            return ancestorBranches;
        }


        /**
         * Builds the direct branch and one extra branch for every virtual reference found on the way up.
         *
         * @param entry            entry to start at
         * @param currentBranch    branch being extended
         * @param ancestorBranches receives every branch created
         * @param treeByRootId     trees keyed by the id of their root entry
         */
        private void createAncestorBranches(DataEntry entry, Branch currentBranch, List<Branch> ancestorBranches, Map<Object, BaseTree> treeByRootId) {
			/* NOTE: this method generates accurate results only as long as all of the links are in the tree. virtualReferences may fail
			* to return values for some references if it is being used during a tree-load so the root could be identified. */

            List<DataEntry> virtuals = dataAccess.getVirtualReferences(entry);
            for (DataEntry virt : virtuals) {
                Branch branch = new Branch(currentBranch);
                ancestorBranches.add(branch);
                branch.addVirtual(virt);
                createAncestorBranches(dataAccess.getParent(virt), branch, ancestorBranches, treeByRootId);
            }

            currentBranch.addDirect(entry);

            // Do we have a tree with this as its root?
            BaseTree tree = treeByRootId.get(entry.getId());
            if (tree != null)
                currentBranch.setTree(tree);
            else {
                DataEntry parent = dataAccess.getParent(entry);
                if (parent == null) {
                    // no tree root above this entry, the branch is broken
                    currentBranch.setTree(null);
                } else
                    createAncestorBranches(parent, currentBranch, ancestorBranches, treeByRootId);
            }

        }

        /**
         * Climbs data parents from entry, substituting a matching virtual ancestor by id, and
         * consumes each matched entry from the caller's list. Stops at the first tree root; if
         * none is reached setTree is never called, so the branch stays broken with its entries
         * still leaf-first.
         */
        private Branch getAncestors(DataEntry entry, List<DataEntry> virtualAncestors) {
            Branch ancestors = new Branch();
            while (entry != null) {
                for (DataEntry virtual : virtualAncestors) {
                    if (entry.getId().equals(virtual.getId())) {
                        entry = virtual;
                        virtualAncestors.remove(virtual);
                        break;
                    }
                }

                ancestors.addDirect(entry);
                BaseTree root = getTreeIfRoot(entry);
                if (root != null) {
                    ancestors.setTree(root);
                    return ancestors;
                }

                entry = dataAccess.getParent(entry);
            }
            return ancestors;
        }

        private BaseTree getTreeIfRoot(DataEntry entry) {
            for (BaseTree baseTree : trees.values()) {
                if (entry.getId().equals(baseTree.rootId))
                    return baseTree;
            }
            return null;
        }
    }

    /**
     * One candidate path of entries to a tree root, counting the virtual references it passes
     * through; broken until setTree finds every entry passing the tree's filter.
     */
    private class Branch {
        private BaseTree tree;
        private List<DataEntry> ancestry = new ArrayList<DataEntry>();
        private int virtCount;
        private boolean broken = true;

        public Branch() {
        }

        /**
         * Copies only the ancestry; the new branch starts with no tree and a virtual count of
         * zero.
         */
        public Branch(Branch branch) {
            ancestry.addAll(branch.getAncestry());
        }

        public boolean isBroken() {
            return broken;
        }

        public void addDirect(DataEntry entry) {
            ancestry.add(entry);
        }

        public void addVirtual(DataEntry entry) {
            virtCount++;
            ancestry.add(entry);
        }

        public List<DataEntry> getAncestry() {
            return ancestry;
        }

        public String getTreeId() {
            return tree.name;
        }

        public BaseTree getTree() {
            return tree;
        }

        /**
         * The entries were added leaf-first, so this must be called once, after the last entry, to
         * make the list root-first.
         */
        public void setTree(BaseTree tree) {
            Collections.reverse(ancestry); // because we create the ancestry in REVERSE oder
            this.tree = tree;
            updateBrokenState();
        }

        /**
         * A branch with no tree, or with any entry failing the tree's filter, is broken.
         */
        private void updateBrokenState() {
            if (tree != null) {
                broken = false;
                for (DataEntry dataEntry : getAncestry())
                    if (!tree.filter.evaluate(dataEntry))
                        broken = true;
            } else
                broken = true;
        }

        /**
         * Removes entries from the leaf end until the last one passes the filter. Example: [root,
         * A, B] with B filtered out becomes [root, A], so the request lands on A. Without a tree
         * nothing is removed.
         */
        public void pruneBrokenLeaves() {
            List<DataEntry> ancestry = getAncestry();
            while (tree != null && ancestry.size() > 0) {
                DataEntry dataEntry = ancestry.get(ancestry.size() - 1);
                if (tree.filter.evaluate(dataEntry))
                    break;
                ancestry.remove(ancestry.size() - 1);
            }
            updateBrokenState();
        }

        /**
         * Any branch beats null. A branch in the desired tree beats one outside it and otherwise
         * wins with fewer virtual references. A branch outside it only wins against another
         * outside branch with fewer references. Equal branches keep the earlier choice.
         */
        public boolean isBetterThan(Branch branch, String desiredTree) {
            if (branch == null)
                return true;

            if (isTree(desiredTree)) {
                if (branch.isTree(desiredTree) == false)
                    return true;
                // fewer virtual references is better
                if (virtCount < branch.virtCount)
                    return true;
            } else {
                // unless we are in the wrong tree, fewer virtual references is better
                if (branch.isTree(desiredTree) == false && virtCount < branch.virtCount)
                    return true;
            }

            return false;
        }

        /**
         * Reads the tree's name, so it is only meaningful on a branch that has a tree;
         * getBestBranch compares unbroken branches only.
         */
        private boolean isTree(String desiredTree) {
            return getTreeId().equals(desiredTree);
        }
    }

}
