/*
 * Resolves alarm categories from the event-categories node of the core data tree and caches them
 * by reference name in a concurrent map shared by every call on the instance. The constructor
 * caches five predefined categories, so looking one of them up by name opens no session. The
 * public lookups reach nodes through the two getAlarmCat overloads: the single-argument form opens
 * a session only on a cache miss and turns a missing node into UnknownAlarmCategoryException,
 * while the two-argument form works inside a session its caller already holds. Database failures
 * are logged and rethrown unchecked through failCds.
 */
package com.callazo.green.addonsupport.alarmmanager.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.alarmmanager.AlarmCategories;
import com.callazo.green.addonsupport.alarmmanager.AlarmCategory;
import com.callazo.green.addonsupport.alarmmanager.UnknownAlarmCategoryException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.event.EventConfigManager;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.directaccess.CoreNodeLocationInternal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

public class AlarmCategoriesImpl implements AlarmCategories {
    /**
     * Keyed by reference name; nothing is ever removed, so a category object lives as long as this
     * instance.
     */
    private final ConcurrentMap<String, AlarmCategory> cache = new ConcurrentHashMap<>();

    public AlarmCategoriesImpl() {
        putInCache(MODULE_ALARM);
        putInCache(SYSTEM_INFO);
        putInCache(SYSTEM_ERROR);
        putInCache(SYSTEM_CRITICAL_ERROR);
        putInCache(UNKNOWN);
    }

    @Override
    @NotNull
    public Collection<AlarmCategory> getAll() {
        // One category per child of the categories node, in the node's sorted order, reusing
        // cached objects where present.
        List<AlarmCategory> results = new ArrayList<>();

        CoreDataSession cds = null;
        try {
            cds = CoreDataSession.open();
            CoreNode eventcatBase = cds.getExpectedNode(RefName.EVENT_CATEGORIES);
            for (CoreNode catNode : eventcatBase.getSortedChildren()) results.add(getAlarmCat(eventcatBase, catNode.getReferenceName()));
        } catch (CoreDatabaseException e) {
            throw failCds(e);
        } finally {
            if (cds != null) cds.close();
        }

        // Callers get a read-only view, unlike getViewable, which returns its list as is.
        return Collections.unmodifiableCollection(results);
    }

    @Override
    @NotNull
    public Collection<AlarmCategory> getViewable(@NotNull Location location) {
        CoreDataSession cds = null;
        try {
            cds = CoreDataSession.open();
            CoreNode eventcatBase = cds.getExpectedNode(RefName.EVENT_CATEGORIES);
            // The location must be the internal node-backed implementation; any other Location
            // type fails this cast with ClassCastException.
            CoreNode useNode = ((CoreNodeLocationInternal) location).getNode(cds);

            // A node that fails isInTree(3) yields an empty list without the event configuration
            // being consulted.
            if (!useNode.isInTree(3)) {
                return Collections.emptyList();
            }

            try {
                final EventConfigManager evMgr = EventRequestProcessor.getEventConfigManager(useNode);

                final Set<String> types;

                // Reference comparison: only the session's own system location node takes this
                // branch.
                if (useNode == useNode.getSession().getSystemLocation()) {
                    // The system location uses the event types of the geographic root view
                    types = EventConfigManager.getEventTypesForGeoRootViewTab();
                } else {
                    types = evMgr.getEventTypes(1);
                }

                Collection<AlarmCategory> results = new ArrayList<>(types.size());

                // Each event type reference maps to one category, so the result has as many
                // entries as the type set.
                for (String ref : types) results.add(getAlarmCat(eventcatBase, ref));

                return results;
            } catch (CJException e) {
                // Event configuration failures are swallowed into an empty list, while database
                // failures still propagate through failCds.
                return Collections.emptyList();
            }
        } catch (CoreDatabaseException e) {
            throw failCds(e);
        } finally {
            if (cds != null) cds.close();
        }
    }

    @Override
    @NotNull
    public AlarmCategory get(@NotNull String referenceName) throws UnknownAlarmCategoryException {
        return getAlarmCat(referenceName);
    }

    @Override
    @NotNull
    public AlarmCategory[] getAvailable(@NotNull String... referenceNames) {
        // Unknown names are skipped, so the array can be shorter than the input, and a name passed
        // twice appears twice.
        List<AlarmCategory> cats = new ArrayList<>();
        for (String ref : referenceNames) {
            try {
                cats.add(getAlarmCat(ref));
            } catch (UnknownAlarmCategoryException ignored) {
                // ignore requests for missing alarm categories
            }
        }
        return cats.toArray(new AlarmCategory[0]);
    }

    @NotNull
    private AlarmCategory getAlarmCat(CoreNode eventcatBase, String referenceName) throws CoreNotFoundException {
        // Cache is checked first; on a miss the category and icon nodes are loaded and wrapped in
        // a new object.
        AlarmCategory cat = cache.get(referenceName);
        if (cat == null) {
            CoreNode catNode = eventcatBase.getChild(referenceName);
            CoreNode iconNode = catNode.getExpectedChild("normaliconurl");

            final AlarmCategoryImpl newCat = new AlarmCategoryImpl(catNode, iconNode);
            // If another thread stored a category for this name first, its instance wins and the
            // new one is discarded, so every caller shares one object per name.
            cat = cache.putIfAbsent(referenceName, newCat);
            if (cat == null) cat = newCat;
        }
        return cat;
    }

    @NotNull
    private AlarmCategory getAlarmCat(String referenceName) throws UnknownAlarmCategoryException {
        // A cache hit returns at once without opening a session; only misses touch the database.
        AlarmCategory cat = cache.get(referenceName);
        if (cat == null) {
            try (CoreDataSession cds = CoreDataSession.open()) {
                CoreNode eventcatBase = cds.getExpectedNode(RefName.EVENT_CATEGORIES);
                return getAlarmCat(eventcatBase, referenceName);
            } catch (CoreNotFoundException e) {
                throw new UnknownAlarmCategoryException("No category with ref name=\"" + referenceName + "\"");
            } catch (CoreDatabaseException e) {
                throw failCds(e);
            }
        }
        return cat;
    }

    private void putInCache(AlarmCategory cat) {
        cache.put(cat.getReferenceName(), cat);
    }

    /**
     * Logs the fault and returns the exception rather than throwing it, so call sites write "throw
     * failCds(e)" and the compiler sees the branch end.
     */
    private SystemRuntimeException failCds(CoreDatabaseException e) {
        final String message = "Unexpected exception creating a CoreDataSession";
        CJProduct.logFault(message, e);
        return new SystemRuntimeException(message, e);
    }
}
