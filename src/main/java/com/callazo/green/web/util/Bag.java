package com.callazo.green.web.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A store of objects addressed by ItemRefs, holding a tree of Items under one root item (the
 * contents). Strings used as names are shared: each distinct string is stored once and found again
 * through strhash; since any number of items may use a name, names stay in the bag until it is
 * emptied. Attributes named with createIndexOn are indexed (keydex: attribute -> value -> refs of
 * the items having that value), so items can be found by value with getByIndex.
 */
public class Bag {
    /** Path delimiter of Item paths; a single character. */
    String delim = ".";

    /** ref -> stored object (items, names, values) */
    Map objects = new HashMap();
    /** shared string -> its ref */
    Map strhash = new HashMap();
    /** refs stamped for items that are not stored yet */
    Set pending = new HashSet();
    /** names of the indexed attributes */
    Set keys = new HashSet();
    /** indexed attribute -> (value -> set of item refs) */
    Map keydex = new HashMap();

    /**
     * Items, names and values share one counter, so no two stored objects get the same ref. Refs
     * start at 1 and are never reset.
     */
    private long nextRef = 1;
    private Item contents;

    public Bag() {
        contents = new Item(this);
        // The root item is stored at once so getItem can find it by its id.
        putObject(contents, false);
    }

    /**
     * @return a new, unused ref; it counts as pending until an object is stored under it
     */
    public synchronized ItemRef getStamp() {
        ItemRef ref = new ItemRef(nextRef++);
        pending.add(ref);
        return ref;
    }

    /**
     * @return the root item of the bag
     */
    public Item getContents() {
        return contents;
    }

    /**
     * @return a new item of this bag, not linked anywhere yet
     */
    public Item create() {
        return new Item(this);
    }

    /**
     * Stores an object. An item is stored under its own id. A shared object (a name) is stored
     * once: storing an equal one again returns the same ref.
     */
    public synchronized ItemRef putObject(Object obj, boolean shared) {
        // An item is stored under the id it already has and is taken off pending. The shared flag
        // does not apply to items.
        if (obj instanceof Item) {
            ItemRef ref = ((Item) obj).getID();
            objects.put(ref, obj);
            pending.remove(ref);
            return ref;
        }
        if (shared) {
            // strhash looks strings up by equals, so storing "x" twice returns the same ref and
            // keeps one object.
            ItemRef ref = (ItemRef) strhash.get(obj);
            if (ref != null) {
                return ref;
            }
            ref = new ItemRef(nextRef++);
            objects.put(ref, obj);
            strhash.put(obj, ref);
            return ref;
        }
        // A non-shared object always gets a new ref, even when it equals a stored one.
        ItemRef ref = new ItemRef(nextRef++);
        objects.put(ref, obj);
        return ref;
    }

    public synchronized Object getObject(ItemRef ref) {
        return ref == null ? null : objects.get(ref);
    }

    /**
     * @return the ref of a stored shared string, or null
     */
    public synchronized ItemRef getString(String str) {
        return (ItemRef) strhash.get(str);
    }

    public synchronized Item getItem(ItemRef ref) {
        Object obj = getObject(ref);
        return obj instanceof Item ? (Item) obj : null;
    }

    /**
     * @param key the ref in its string (base 36) form
     */
    public Item getItem(String key) {
        // Null, "" and a key ItemRef cannot parse all give null instead of throwing.
        if (key == null || key.isEmpty()) {
            return null;
        }
        try {
            return getItem(new ItemRef(key));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Removes an object. Shared names are kept, as other items may still be called by them.
     */
    public synchronized void delObject(ItemRef ref) {
        if (ref == null) {
            return;
        }
        Object obj = objects.get(ref);
        // If strhash maps this object to this ref, it is a shared name and stays stored. A
        // non-shared copy of the same string is still removed.
        if (obj != null && ref.equals(strhash.get(obj))) {
            return;
        }
        objects.remove(ref);
        pending.remove(ref);
    }

    /**
     * @return the name the child item has under the parent item, or null
     */
    public synchronized String getNameUsedBy(ItemRef parent, ItemRef child) {
        Item item = getItem(child);
        if (item == null) {
            return null;
        }
        Object pdata = item.parents.get(parent);
        if (pdata == null) {
            return null;
        }
        // The parent record holds the ref of the name (cname), which is looked up in the store.
        return (String) getObject(((Item.Parent) pdata).cname);
    }

    /**
     * Indexes the attribute from now on: items setting it are recorded under its value.
     */
    public synchronized void createIndexOn(String attribute) {
        // Indexing an attribute a second time keeps its current index; only the first call creates
        // the empty map.
        if (keys.add(attribute)) {
            keydex.put(attribute, new HashMap());
        }
    }

    /**
     * @return the stored items whose indexed attribute has the value, or null when there is none
     */
    public synchronized Item[] getByIndex(String attribute, Object value) {
        Map kdm = (Map) keydex.get(attribute);
        if (kdm == null) {
            return null;
        }
        Set refs = (Set) kdm.get(value);
        if (refs == null) {
            return null;
        }
        // Refs whose object was deleted or is not an Item are skipped.
        List found = new ArrayList();
        for (Iterator itr = new LinkedHashSet(refs).iterator(); itr.hasNext(); ) {
            Object obj = objects.get(itr.next());
            if (obj instanceof Item) {
                found.add(obj);
            }
        }
        // An empty result gives null, not an empty array.
        if (found.isEmpty()) {
            return null;
        }
        return (Item[]) found.toArray(new Item[0]);
    }

    /**
     * Drops everything; the bag is not used afterwards.
     */
    public synchronized void empty() {
        // Indexed attribute names stay with emptied maps, so createIndexOn does not create them
        // again. nextRef is not reset, so old refs are not reused.
        objects.clear();
        strhash.clear();
        pending.clear();
        for (Iterator itr = keydex.values().iterator(); itr.hasNext(); ) {
            ((Map) itr.next()).clear();
        }
        // After this, getContents returns null.
        contents = null;
    }
}
