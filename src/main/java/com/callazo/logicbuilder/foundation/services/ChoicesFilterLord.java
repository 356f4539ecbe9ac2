/*
 * Keeps a registry of choice filters keyed by FilterID, which is a pair of definition name and
 * property name. When no filter is registered for an ID, the registry falls back to a shared
 * EmptyFilter. Callers look a filter up with getFilter and pass a list of Choice objects to apply,
 * which returns an iterator over the choices that are kept. The two-argument apply first drops
 * choices that report themselves not visible for the given filter key. ChoicesFilter keeps a
 * whitelist of choice values that setVisible edits through the registry, and compareForTest checks
 * two registries against each other in both directions, throwing RuntimeException on a mismatch.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.logicbuilder.foundation.choice.Choice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provides a way to filter out choices from lists.
 * Filters are set on some property of a definition.
 * Filters know how to filter out unwanted choices from whole lists of them.
 */
public class ChoicesFilterLord {
    /**
     * Filter visible in choices lists.
     */
    public static interface Filter {
        /**
         * Provides an iterator through the choices after filtering them.
         * @param choices the choices to filter.
         * @return an iterator through the reduced list.
         */
        Iterator<Choice> apply(List<Choice> choices);
        /**
         * Provides an iterator through the choices after filtering them.
         * @param choices the choices to filter.
         * @param filterKey the key that distinguishes the various types of filters
         * @return an iterator through the reduced list.
         */
        Iterator<Choice> apply(List<Choice> choices, String filterKey);

        /**
         * Reports whether a single choice passes this filter, without the per-key visibility check
         * that the two-argument apply adds.
         */
        boolean isVisible(Choice candidate);

        /**
         * Test-only comparison that returns false when the other filter is of a different class;
         * ChoicesFilter throws RuntimeException on differing keys instead of returning false.
         */
        boolean equalsForTest(Filter otherFilter);
    }
    /**
     * The most basic filter which does nothing and shows everything.
     */
    public class EmptyFilter implements Filter {
        /**
         * Keeps every choice, and the iterator runs over the caller's list itself rather than a
         * filtered copy.
         */
        public Iterator<Choice> apply(List<Choice> choices) {
            return choices.iterator();
        }
        /**
         * Still drops choices whose isVisible(filterKey) is false, so this filter skips only the
         * whitelist step, not the per-key check.
         */
        public Iterator<Choice> apply(List<Choice> choices, String filterKey) {
            return getFilteredChoices(choices, filterKey).iterator();
        }
        public boolean isVisible(Choice candidate) {
            return true;
        }

        /**
         * Any two EmptyFilter instances compare equal, since the filter holds no state.
         */
        public boolean equalsForTest(Filter otherFilter) {
            return otherFilter.getClass() == getClass();
        }
    }
    /**
     * A basic, update-able filter which contains a list of encoded keys that describe the choices to allow in the list for the property.
     * It is basically a whitelisted choices lists where an update-able subset of the original choices is visible.
     */
    public class ChoicesFilter implements Filter {
        FilterID filterID;
        /**
         * Choice values that stay visible, matched against Choice.getValue() through
         * List.contains; the list passed to the constructor is kept and edited in place by
         * setVisible.
         */
        List<String> keys;
        public ChoicesFilter(FilterID filterID, List<String> keys) {
            this.filterID = filterID;
            this.keys = keys;
        }
        public Iterator<Choice> apply(List<Choice> choices) {
            List<Choice> filteredList = applyInternal(choices);
            return filteredList.iterator();
        }

        /**
         * Keeps the choices whose value is in keys, in their original order, so an empty keys list
         * yields an empty result; for example, keys [A, C] over choices with values A, B, C gives
         * A, C.
         */
        private List<Choice> applyInternal(List<Choice> choices) {
            List<Choice> filteredList = new ArrayList<Choice>();
            for (Iterator<Choice> iterator = choices.iterator(); iterator.hasNext();) {
                Choice choice = iterator.next();
                if (keys.contains(choice.getValue())) {
                    filteredList.add(choice);
                }
            }
            return filteredList;
        }

        public Iterator<Choice> apply(List<Choice> choices, String filterKey) {
            // Applies the per-key visibility check first and the whitelist second, so a choice
            // must pass both to be kept.
            return applyInternal(getFilteredChoices(choices, filterKey)).iterator();
        }
        public boolean isVisible(Choice candidate) {
            return keys.contains(candidate.getValue());
        }
        /**
         * Showing adds the value only when it is absent, so repeated calls leave one entry; hiding
         * removes one occurrence through List.remove(Object) and does nothing when the value is
         * absent.
         */
        private void setVisible(Choice candidate, boolean visible) {
            String choiceKey = candidate.getValue();
            if (visible) {
                if (!keys.contains(choiceKey)) {
                    keys.add(choiceKey);
                }
            } else {
                keys.remove(choiceKey);
            }
        }

        public boolean equalsForTest(Filter otherFilter) {
            // A filter of another class, such as EmptyFilter, is reported unequal by returning
            // false.
            if (otherFilter.getClass() != this.getClass()) {
                return false;
            }
            ChoicesFilter otherChoicesFilter = (ChoicesFilter)otherFilter;
            // Checks containment in both directions so that each key list is a subset of the
            // other; order and duplicate counts are not compared, so [A, B] and [B, A, A] pass.
            compareKeysForTest(otherChoicesFilter.keys);
            otherChoicesFilter.compareKeysForTest(keys);
            return true;
        }

        /**
         * Throws on the first key of this filter that is missing from otherKeys, naming that key
         * in the message.
         */
        private void compareKeysForTest(List<String> otherKeys) {
            for (Iterator<String> keyIterator = keys.iterator(); keyIterator.hasNext();) {
                String key = keyIterator.next();
                if (!otherKeys.contains(key)) {
                    throw new RuntimeException("Failed to find '" + key + "'");
                }
            }
        }
    }

    public class FilterID {
        private String definitionName;
        private String propertyName;
        private String displayNameKey;

        public FilterID(String definitionName, String propertyName, String displayNameKey) {
            this.definitionName = definitionName;
            this.propertyName = propertyName;
            this.displayNameKey = displayNameKey;
        }

        public String getDefinitionName() {
            return definitionName;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public String getDisplayNameKey() {
            return displayNameKey;
        }

        /**
         * Equality uses only definitionName and propertyName and ignores displayNameKey, so an ID
         * built with a null display key still matches one stored with a key.
         */
        public boolean equals(Object obj) {
            if (obj.getClass() != FilterID.class) {
                return false;
            }
            FilterID otherFilterID = (FilterID)obj;
            return definitionName.equals(otherFilterID.definitionName) && propertyName.equals(otherFilterID.propertyName);
        }

        public String toString() {
            return definitionName + "-" + propertyName;
        }
        /**
         * Hashes the same definitionName-propertyName string that toString builds, which stays
         * consistent with equals because equal IDs produce equal strings; for example, Timer and
         * mode hash as "Timer-mode".
         */
        public int hashCode() {
            return toString().hashCode();
        }
    }

    /**
     * Holds the registered filters by ID; adding a second filter for an equal ID replaces the
     * first one.
     */
    private Map<FilterID, Filter> filterMap = new HashMap<FilterID, Filter>();
    /**
     * One shared instance that is handed out for every unregistered ID.
     */
    private Filter defaultFilter = new EmptyFilter();

    public ChoicesFilterLord() {
    }

    public void addFilter(FilterID filterID, Filter filter) {
        filterMap.put(filterID, filter);
    }

    /**
     * Never returns null, because an ID with no registered filter gets defaultFilter.
     */
    public Filter getFilter(FilterID filterID) {
        Filter filter = filterMap.get(filterID);
        if (filter == null) {
            filter = defaultFilter;
        }
        return filter;
    }

    public Filter getFilter(String definitionKey, String propertyKey) {
        // The null display name key does not affect the lookup, because FilterID equality and
        // hashing ignore it.
        FilterID filterID = createFilterID(definitionKey, propertyKey, null);
        return getFilter(filterID);
    }

    public FilterID createFilterID(String definitionKey, String propertyKey, String displayNameKey) {
        return new FilterID(definitionKey, propertyKey, displayNameKey);
    }

    public ChoicesFilter createChoicesFilter(FilterID filterID, List<String> visibleChoices) {
        return new ChoicesFilter(filterID, visibleChoices);
    }

    public Filter getDefaultFilter() {
        return defaultFilter;
    }

    public Iterator<FilterID> getFilterIDs() {
        return filterMap.keySet().iterator();
    }


    /**
     * Used by the two-argument apply of both filter kinds; ListUtil.findAll is given a one-off
     * criterion that asks each choice isVisible(filterKey).
     */
    private List<Choice> getFilteredChoices(List<Choice> choices, final String filterKey) {
        return ListUtil.findAll(choices, new ListUtil.Criteria<Choice>() {
            public boolean matches(Choice candidate) {
                return candidate.isVisible(filterKey);
            }
        });
    }

    /**
     * Only a registered ChoicesFilter can be edited. An unregistered ID gives null from the map,
     * which fails the instanceof test, so both that case and an EmptyFilter end in a
     * RuntimeException.
     */
    void setVisible(FilterID filterID, Choice choice, boolean visible) {
        Filter filter = filterMap.get(filterID);
        if (filter instanceof ChoicesFilter) {
            ((ChoicesFilter)filter).setVisible(choice, visible);
        } else {
            throw new RuntimeException("Internal error. Setting filter visibility on non-user-editable filter.");
        }
    }

    /**
     * For testing only.
     * All filters must match for equals to succeed.
     * @param otherFilterLord the filter to compare.
     */
    public void compareForTest(ChoicesFilterLord otherFilterLord) {
        // Running the one-sided check from each side catches IDs that are registered in only one
        // of the two registries.
        compareForTest(this, otherFilterLord);
        compareForTest(otherFilterLord, this);
    }

    private void compareForTest(ChoicesFilterLord viewpointChoiceFilterLord, ChoicesFilterLord otherChoicesFilterLord) {
        for (Iterator<FilterID> filterIDIterator = viewpointChoiceFilterLord.getFilterIDs(); filterIDIterator.hasNext();) {
            FilterID filterID = filterIDIterator.next();
            // A null result means the other registry has no equal ID, and the comparison fails at
            // once.
            FilterID otherFilterID = otherChoicesFilterLord.getFilterID(filterID);
            if (otherFilterID == null) {
                throw new RuntimeException("Failed to locate filter for " + filterID);
            }
            Filter filter = viewpointChoiceFilterLord.getFilter(filterID);
            // Compares the filters registered for the same ID; a ChoicesFilter whose keys differ
            // throws from inside equalsForTest.
            filter.equalsForTest(otherChoicesFilterLord.getFilter(filterID));
        }
    }

    /**
     * Scans the registered IDs in order with FilterID.equals and returns the stored ID instance,
     * or null when none matches.
     */
    private FilterID getFilterID(FilterID soughtFilterID) {
        for (Iterator<FilterID> filterIDIterator = getFilterIDs(); filterIDIterator.hasNext();) {
            FilterID filterID = filterIDIterator.next();
            if (filterID.equals(soughtFilterID)) {
                return filterID;
            }
        }
        return null;
    }


}
