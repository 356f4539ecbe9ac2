package com.callazo.green.web.actionset.sorting;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Simple Sorting Rule for ActionSetItems (ActionCategories and ActionFacets).
 * <p/>
 * A rule consists of a name (matching the ActionCategory or ActionFacet name),
 * an order and optionally another SortRule it is bound to. A rule bound to
 * another one is placed relative to it (before, after or default after);
 * an unbound rule can be placed first or last, or left as default.
 * <p/>
 * Rules with the same binding are compared by order and then by name.
 */
public class SortRule implements Comparable<SortRule> {
    /**
     * The values matter: compareOrders ranks by numeric order, and compareMyBindingTo returns the
     * order directly as the comparison result. DEFAULT_AFTER therefore sorts after AFTER among
     * rules with the same binding.
     */
    public static final int BEFORE = -1;
    public static final int MIDDLE = 0;
    public static final int AFTER = 1;
    public static final int DEFAULT_AFTER = 2;

    /**
     * A rule is default only while order is MIDDLE and it has no binding.
     */
    int order = MIDDLE;
    SortRule boundToThis;
    String name;

    /**
     * Create rule for a specific name
     *
     * @param name name of rule. Usually Facet or Action name
     */
    public SortRule(String name) {
        this.name = name;
    }

    /**
     * Get name of the SortRule
     *
     * @return rule name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the name of the rule this one is bound to, if any
     */
    @Nullable
    protected String getBound() {
        if (isBound())
            return boundToThis.getName();
        return null;
    }

    protected boolean isDefault() {
        return order == MIDDLE && boundToThis == null;
    }

    protected boolean isBefore() {
        return order == BEFORE;
    }

    protected boolean isAfter() {
        return order == AFTER;
    }

    /**
     * Remove binding and set rule to DEFAULT.
     */
    public SortRule reset() {
        order = MIDDLE;
        boundToThis = null;
        return this;
    }

    /**
     * First means binding to no rule but order is BEFORE
     */
    public SortRule first() {
        order = BEFORE;
        boundToThis = null;
        return this;
    }

    /**
     * Last means binding to no rule but order is AFTER
     */
    public SortRule last() {
        order = AFTER;
        boundToThis = null;
        return this;
    }

    /**
     * Leaves the rule unchanged if this would create a loop, e.g. trying
     * to bind it to itself.
     *
     * @param value rule to place this one before
     */
    public SortRule before(@NotNull SortRule value) {
        if (isLoop(value))
            return this;
        order = BEFORE;
        boundToThis = value;
        return this;
    }

    public SortRule after(@NotNull SortRule value) {
        if (isLoop(value))
            return this;
        order = AFTER;
        boundToThis = value;
        return this;
    }

    /**
     * Sets default behavior to AFTER the SortRule given, so that a rule with
     * no explicit placement can still be compared to other rules.
     *
     * @param value rule to place this one after
     */
    public SortRule defaultAfter(@NotNull SortRule value) {
        if (isLoop(value))
            return this;
        order = DEFAULT_AFTER;
        boundToThis = value;
        return this;
    }

    /**
     * Follows the binding chain from value. It returns true if any rule on it has this rule's
     * name, so bindings can never form a cycle and compareTo always terminates.
     */
    private boolean isLoop(SortRule value) {
        if (name.equals(value.name))
            return true;
        if (value.isBound())
            return isLoop(value.boundToThis);
        return false;
    }

    protected boolean isBound() {
        return boundToThis != null;
    }

    /**
     * Compare two sort rules, following the bindings where the rules are not
     * bound to the same rule.
     *
     * @param comp rule to compare to
     */
    @Override
    public int compareTo(@NotNull SortRule comp) {
        // Identity check only. Distinct rules with the same name fall through and then tie by
        // name.
        if (this == comp) return 0;

        // Siblings with the same anchor, including two unbound rules, are ranked by order, then by
        // name.
        if (boundToThis == comp.boundToThis) {  // Both may be null
            return compareOrders(comp);
        }

        // A rule whose binding chain leads to this one is placed relative to this one.
        if (comp.isBoundTo(this))
            return -comp.compareMyBindingTo(this);

        // A bound rule is compared through its anchor. For example, B after A compared with C: it
        // yields the result of comparing A with C, unless C is A itself.
        if (isBound())
            return compareMyBindingTo(comp);

        if (comp.isBound())
            return -comp.compareMyBindingTo(this);

        return compareOrders(comp);
    }

    private boolean isBoundTo(SortRule rule) {
        for (SortRule r = boundToThis; r != null; r = r.boundToThis)
            if (r == rule) return true;
        return false;
    }

    private int compareMyBindingTo(SortRule comp) {
        // DEFAULT_AFTER returns 2 here. That is still positive, so it means "after".
        if (boundToThis == comp)                      // Bound directly to comp: the order decides the side
            return order;
        return boundToThis.compareTo(comp);
    }

    private int compareOrders(SortRule comp) {
        if (order == comp.order)
            return this.name.compareTo(comp.name);    // Same order: fall back to the name
        if (order < comp.order)
            return BEFORE;
        else
            return AFTER;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SortRule that = (SortRule) o;

        // Equality uses only the name, which matches the one-rule-per-name map in
        // ActionSetItemComparator.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
