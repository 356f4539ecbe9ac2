package com.callazo.green.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collection helpers.
 */
public class CollectionAssistant
{
    /**
     * Holds static helpers only; it has no instances.
     */
    private CollectionAssistant()
    {
    }

    /**
     * @return a new, empty, modifiable list for items of the type
     */
    public static <T> List<T> list(Class<T> type)
    {
        return new ArrayList<T>();
    }

    /**
     * @return a new modifiable list of the items, in order
     */
    @SafeVarargs
    public static <T> List<T> list(T... items)
    {
        // Copying out of Arrays.asList, whose list cannot grow, gives a list that can grow and
        // does not depend on the array.
        return new ArrayList<T>(Arrays.asList(items));
    }
}
