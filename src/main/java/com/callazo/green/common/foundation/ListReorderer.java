package com.callazo.green.common.foundation;

import java.util.List;

/**
 * Helpers for lists whose items the user moves up and down.
 */
public class ListReorderer
{
    private ListReorderer()
    {
    }

    /**
     * @return the index of each of the items in the list, in the order of the items (-1 for an item
     *         not in the list), e.g. to select moved items again
     */
    public static int[] getIndices(List<?> list, List<?> items)
    {
        int[] indices = new int[items.size()];
        // indexOf uses equals, so an item that occurs twice in list always gets its first index.
        for (int i = 0; i < items.size(); i++)
            indices[i] = list.indexOf(items.get(i));
        return indices;
    }
}
