package com.callazo.green.web.actionset.sorting;

import com.callazo.green.addonsupport.web.ItemLocator;
import com.callazo.green.addonsupport.web.pages.PagePlacementLocator;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.Facet;

import org.jetbrains.annotations.NotNull;

/**
 * Places a page in the ActionSet order information. To place a page we have to
 * know the tab (facet) and action (action category) where it is to be inserted.
 * <p/>
 * Providing this information is accomplished by use of the SortRules.
 */
public class PagePlacementLocatorImpl implements PagePlacementLocator {
    /**
     * Locates the action category among the actions of the parent action set.
     */
    ActionSetItemLocator typeOrder;
    /**
     * Locates the facet among the tabs of its parent action instance.
     */
    ActionSetItemLocator tabOrder;

    /**
     * Constructor that derives the tab and action from the given facet.
     *
     * @param facet ActionFacet that caused this PagePlacementLocatorImpl
     */
    public PagePlacementLocatorImpl(Facet facet) {
        // Walks facet to action instance to category to action. Any null link throws
        // NullPointerException.
        Action cat = facet.getParentActionInstance().getParentActionCategory().getParentAction();
        ActionSetItemComparator actionPageComparator = cat.getParentActionSet().getActionComparator();
        ActionSetItemComparator facetPageComparator = facet.getParentActionInstance().getFacetComparator();

        // Creating the locators creates or reuses the rules for these names in the given
        // comparators.
        tabOrder = new ActionSetItemLocator(facet.getName(), facetPageComparator);
        typeOrder = new ActionSetItemLocator(cat.getName(), actionPageComparator);
    }

    /**
     * Constructor for placing a page by explicit tab and type names.
     */
    public PagePlacementLocatorImpl(String tab, ActionSetItemComparator tabSort,
                                    String type, ActionSetItemComparator typeSort) {
        tabOrder = new ActionSetItemLocator(tab, tabSort);
        typeOrder = new ActionSetItemLocator(type, typeSort);
    }

    /**
     * The action locator places by the type (category) rule.
     */
    @NotNull
    public ItemLocator getActionLocator() {
        return typeOrder;
    }

    protected SortRule getTypeRule() {
        return typeOrder.myRule;
    }

    @NotNull
    public ItemLocator getTabLocator() {
        return tabOrder;
    }

    protected SortRule getTabRule() {
        return tabOrder.myRule;
    }

    /**
     * Edits the SortRule of one name inside one comparator. Each call changes the shared rule, so
     * the placement applies to every later sort that uses that comparator.
     */
    private static class ActionSetItemLocator implements ItemLocator {
        ActionSetItemComparator sortRules;
        SortRule myRule;

        private ActionSetItemLocator(String name, ActionSetItemComparator sortRules) {
            this.sortRules = sortRules;
            // The rule is fetched once and kept, so later calls all modify this same rule
            // instance.
            myRule = getActionNamed(name);
        }

        @NotNull
        public ItemLocator after(@NotNull String typeName) {
            // A name not yet known gets a new default rule to bind to. If binding would loop,
            // SortRule leaves this rule unchanged.
            SortRule afterThis = getActionNamed(typeName);
            myRule.after(afterThis);
            return this;
        }

        @NotNull
        public ItemLocator first() {
            // first() and last() drop any existing binding.
            myRule.first();
            return this;
        }

        @NotNull
        public ItemLocator last() {
            myRule.last();
            return this;
        }

        @NotNull
        public ItemLocator before(@NotNull String typeName) {
            SortRule beforeThis = getActionNamed(typeName);
            myRule.before(beforeThis);
            return this;
        }

        @NotNull
        private SortRule getActionNamed(String name) {
            return sortRules.findOrCreateSortRule(name);
        }
    }
}
