/*
 * Holds a view's type, the sort columns chosen for that type and an optional EventFilter that
 * callers set after construction.
 */
package com.callazo.green.core.event;

public class EventView {
    private int type;
    private int[] sortOrder;
    private EventFilter filter;

    /**
     * Only types 0, 1 and 2 set a sort order; any other type leaves sortOrder null, and
     * getSortOrder then returns null.
     */
    public EventView(final int viewType) {
        type = viewType;
        // sort columns depend on the view type
        if (type == 0) {
            sortOrder = new int[]{8};
        } else if (type == 1) {
            sortOrder = new int[]{9, 8};
        } else if (type == 2) {
            sortOrder = new int[]{10, 8};
        }
    }

    public void setFilter(final EventFilter newFilter) {
        filter = newFilter;
    }

    public EventFilter getFilter() {
        return filter;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns the view's own array, so a caller that changes it changes this view's sort order.
     */
    public int[] getSortOrder() {
        return sortOrder;
    }
}
