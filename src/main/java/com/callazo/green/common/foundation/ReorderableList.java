package com.callazo.green.common.foundation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A list whose elements can be moved up (toward index 0, the list's front) and down (toward the
 * end, its back), singly or as a selection. A drawing that paints in list order shows the list's
 * back in front.
 *
 * @param <T> type of the elements
 */
public class ReorderableList<T> extends ArrayList<T>
{
    public ReorderableList()
    {
    }

    public ReorderableList(Collection<? extends T> elements)
    {
        super(elements);
    }

    /**
     * Swaps the element with the one before it.
     *
     * @return whether it moved (false when it is first or not in the list)
     */
    public boolean moveUp(T element)
    {
        int index = indexOf(element);
        // Index -1 (not in the list) and 0 (first) are both refused.
        if (index <= 0)
        {
            return false;
        }
        Collections.swap(this, index, index - 1);
        return true;
    }

    /**
     * Swaps the element with the one after it.
     *
     * @return whether it moved (false when it is last or not in the list)
     */
    public boolean moveDown(T element)
    {
        int index = indexOf(element);
        // With 4 elements, index 3 is last and stays; -1 means absent.
        if (index < 0 || index >= size() - 1)
        {
            return false;
        }
        Collections.swap(this, index, index + 1);
        return true;
    }

    /**
     * Moves each of the elements one place up, keeping their order; an element already against the
     * top, or against another moved element that could not move, stays.
     *
     * @return whether any moved
     */
    public boolean moveUp(List<?> elements)
    {
        boolean moved = false;
        int[] indices = getSortedIndices(elements);
        // limit is the smallest index a selected element may move into. A blocked element raises
        // it to its own index + 1. For a selection at 0, 1 and 3: 0 and 1 stay, and 3 moves to 2.
        int limit = 0;
        for (int index : indices)
        {
            if (index > limit)
            {
                Collections.swap(this, index, index - 1);
                moved = true;
                // The next selected index is larger, so it can always take this one's old place.
                limit = index;
            }
            else
            {
                limit = index + 1;
            }
        }
        return moved;
    }

    /**
     * Moves each of the elements one place down, keeping their order.
     *
     * @return whether any moved
     */
    public boolean moveDown(List<?> elements)
    {
        boolean moved = false;
        int[] indices = getSortedIndices(elements);
        // This mirrors moveUp, working from the back. With 5 elements and a selection at 2 and 4:
        // 4 stays, and 2 moves to 3.
        int limit = size() - 1;
        for (int position = indices.length - 1; position >= 0; position--)
        {
            int index = indices[position];
            if (index < limit)
            {
                Collections.swap(this, index, index + 1);
                moved = true;
                limit = index;
            }
            else
            {
                limit = index - 1;
            }
        }
        return moved;
    }

    /**
     * Moves the elements to the start of the list, keeping their order.
     */
    public void moveToTop(List<?> elements)
    {
        List<T> moving = inListOrder(elements);
        // removeAll drops every equal element, including repeats. inListOrder collects every such
        // repeat too, so none is lost.
        removeAll(moving);
        addAll(0, moving);
    }

    /**
     * Moves the elements to the end of the list, keeping their order.
     */
    public void moveToBottom(List<?> elements)
    {
        List<T> moving = inListOrder(elements);
        removeAll(moving);
        addAll(moving);
    }

    private List<T> inListOrder(List<?> elements)
    {
        List<T> ordered = new ArrayList<T>();
        for (T element : this)
            if (elements.contains(element))
                ordered.add(element);
        return ordered;
    }

    /**
     * Takes the elements out and puts them back, in their list order, so that the first of them
     * is where the element at the given index was.
     */
    public void moveTo(List<?> elements, int index)
    {
        List<T> moving = new ArrayList<T>();
        // Each moving element before the index shifts it left once it is removed. With A, B, C, D,
        // E, moving B and D to index 4 gives target 2 and A, C, B, D, E.
        int target = index;
        for (int position = 0; position < size(); position++)
        {
            if (elements.contains(get(position)))
            {
                moving.add(get(position));
                if (position < index)
                {
                    target--;
                }
            }
        }
        removeAll(moving);
        // The target is clamped to 0..size, so an index out of range places the elements at the
        // start or the end.
        addAll(Math.max(0, Math.min(target, size())), moving);
    }

    /**
     * @return the index of each element, in the order given (-1 for one not in the list)
     */
    public int[] getIndices(List<?> elements)
    {
        int[] indices = new int[elements.size()];
        for (int position = 0; position < indices.length; position++)
        {
            // indexOf gives the first occurrence of an element that is in the list more than once.
            indices[position] = indexOf(elements.get(position));
        }
        return indices;
    }

    private int[] getSortedIndices(List<?> elements)
    {
        List<Integer> indices = new ArrayList<Integer>();
        for (Object element : elements)
        {
            int index = indexOf(element);
            // Absent elements and repeated indexes are dropped, and the result is sorted
            // ascending, which the move loops rely on.
            if (index >= 0 && !indices.contains(index))
            {
                indices.add(index);
            }
        }
        Collections.sort(indices);
        int[] result = new int[indices.size()];
        for (int position = 0; position < result.length; position++)
        {
            result[position] = indices.get(position);
        }
        return result;
    }

    /**
     * @return whether the elements are the first ones of the list (the list's front)
     */
    public boolean allElementsInFront(List<?> elements)
    {
        int[] indices = getSortedIndices(elements);
        for (int position = 0; position < indices.length; position++)
        {
            if (indices[position] != position)
            {
                return false;
            }
        }
        // False when a given element is missing or given twice, since fewer indexes than elements
        // were found. An empty selection gives true.
        return indices.length == elements.size();
    }

    /**
     * @return whether the elements are the last ones of the list (the list's back)
     */
    public boolean allElementsInBack(List<?> elements)
    {
        int[] indices = getSortedIndices(elements);
        for (int position = 0; position < indices.length; position++)
        {
            // With 5 elements and 2 selected, the indexes must be 3 and 4.
            if (indices[position] != size() - indices.length + position)
            {
                return false;
            }
        }
        return indices.length == elements.size();
    }
}
