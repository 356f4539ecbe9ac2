package com.callazo.green.web.actionset.sorting;

import com.callazo.green.web.actionset.ActionSetItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Simple sorting implementation to sort ActionSetItems by name. Used to order
 * action categories and facet tabs on the action page.
 * <p/>
 * The comparator keeps a map of SortRule (one for each ActionSetItem name used
 * against this comparator).
 */
public class ActionSetItemComparator implements Comparator<ActionSetItem> {
    /**
     * Keyed by item name, so items with equal names share one rule. Rules are created on demand
     * and never removed, so the map only grows.
     */
    private Map<String, SortRule> sortRules = new HashMap<String, SortRule>();

    /**
     * Sort the list in place using the current SortRules.
     *
     * @param actions items to sort
     */
    public void sort(@NotNull List<? extends ActionSetItem> actions) {
        // Collections.sort is stable, so items whose rules compare as 0 keep their relative order.
        Collections.sort(actions, this);
    }

    /**
     * Creates a rule for each ActionItem on the list of actions. Every rule that
     * is still default is bound as "default after" the rule of the previous item,
     * so the current order of the list is kept.
     *
     * @param actions items in their current order
     */
    public void createRulesForCurrentOrder(@NotNull List<? extends ActionSetItem> actions) {
        SortRule last = null;
        for (ActionSetItem action : actions) {
            SortRule rule = findOrCreateSortRule(action.getName());
            // The first item has no predecessor and keeps its rule as is. Rules that already have
            // a placement are not overridden.
            if ((last != null) && rule.isDefault())
                rule.defaultAfter(last);
            // Even a non-default rule becomes the anchor for the next item, so the chain follows
            // list order.
            last = rule;
        }
    }

    /**
     * Find or create a SortRule for a given text name
     *
     * @param name SortRule name ... usually from Action/Facet getName
     * @return the existing or newly created rule
     */
    @NotNull
    public SortRule findOrCreateSortRule(String name) {
        // A null name is allowed as a key here; HashMap accepts one null key.
        SortRule rule = sortRules.get(name);
        if (rule == null) {
            rule = new SortRule(name);
            sortRules.put(name, rule);
        }
        return rule;
    }

    /**
     * Compare two ActionSetItems. Just uses the name property and the SortRules
     * to determine order.
     */
    @Override
    public int compare(ActionSetItem o1, ActionSetItem o2) {
        // Comparing an item with an unseen name creates and stores a default rule for it as a side
        // effect.
        SortRule rule1 = findOrCreateSortRule(o1.getName());
        SortRule rule2 = findOrCreateSortRule(o2.getName());
        return rule1.compareTo(rule2);
    }
}
