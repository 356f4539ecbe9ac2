package com.callazo.green.common.foundation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Small list helpers: find, filter, convert and visit elements, and keep maps of lists or sets.
 */
public class ListUtil
{
    private ListUtil()
    {
    }

    /**
     * Whether an element is the one looked for.
     */
    public static interface Criteria<T>
    {
        public boolean matches(T element);
    }

    /**
     * Done to every element.
     */
    public static interface Operation<T>
    {
        public void operate(T element);
    }

    /**
     * Turns one element into another.
     */
    public static interface Converter<S, T>
    {
        public T convert(S element);
    }

    /**
     * @return a new modifiable list of the values
     */
    @SafeVarargs
    public static <T> List<T> createList(T... values)
    {
        // The copy makes the list resizable. Arrays.asList alone is a fixed-size view that writes
        // through to the values array.
        return new ArrayList<T>(Arrays.asList(values));
    }

    /**
     * @return the first matching element, or null
     */
    public static <T> T find(Collection<T> elements, Criteria<? super T> criteria)
    {
        for (T element : elements)
        {
            if (criteria.matches(element))
            {
                // A matching null element returns null, which cannot be told apart from "no
                // match".
                return element;
            }
        }
        return null;
    }

    /**
     * @return the index of the first matching element, or -1
     */
    public static <T> int indexOf(List<T> elements, Criteria<? super T> criteria)
    {
        for (int index = 0; index < elements.size(); index++)
        {
            // Access is by index, so on a linked list each get walks the list.
            if (criteria.matches(elements.get(index)))
            {
                return index;
            }
        }
        return -1;
    }

    /**
     * @return the index of the first matching element of the array, or -1
     */
    public static <T> int indexOf(T[] elements, Criteria<? super T> criteria)
    {
        return indexOf(java.util.Arrays.asList(elements), criteria);
    }

    /**
     * @return the matching elements, in order
     */
    public static <T> List<T> findAll(Collection<T> elements, Criteria<? super T> criteria)
    {
        List<T> found = new ArrayList<T>();
        for (T element : elements)
        {
            if (criteria.matches(element))
            {
                found.add(element);
            }
        }
        return found;
    }

    /**
     * Runs the operation on every element, in order, over a copy of the collection (so the
     * operation may change the collection).
     */
    public static <T> void forEach(Collection<T> elements, Operation<? super T> operation)
    {
        // The copy is taken once. Elements added by the operation are not visited, and removed
        // ones still are.
        for (T element : new ArrayList<T>(elements))
        {
            operation.operate(element);
        }
    }

    /**
     * @return the converted elements, in order
     */
    public static <S, T> List<T> convert(Collection<S> elements, Converter<? super S, ? extends T> converter)
    {
        List<T> converted = new ArrayList<T>(elements.size());
        for (S element : elements)
        {
            // Null results from the converter are kept, so the output is always as long as the
            // input.
            converted.add(converter.convert(element));
        }
        return converted;
    }

    /**
     * Adds the element unless the list already contains an equal one.
     *
     * @return whether it was added
     */
    public static <T> boolean addIfUnique(List<T> list, T element)
    {
        // contains uses equals and scans the whole list, so each add costs time linear in the list
        // size.
        if (list.contains(element))
        {
            return false;
        }
        return list.add(element);
    }

    /**
     * Adds each element the list does not contain yet.
     */
    public static <T> void addIfUnique(List<T> list, Collection<? extends T> elements)
    {
        for (T element : elements)
        {
            // Each check sees the elements added before it, so duplicates within elements are also
            // added only once.
            addIfUnique(list, element);
        }
    }

    /**
     * Adds the value to the list kept under the key, making the list if needed.
     */
    public static <K, V> void putMapValueInList(Map<K, List<V>> map, K key, V value)
    {
        List<V> list = map.get(key);
        if (list == null)
        {
            list = new ArrayList<V>();
            map.put(key, list);
        }
        list.add(value);
    }

    /**
     * As putMapValueInList, but a value already in the key's list is not added again.
     */
    public static <K, V> void putMapValueInListIfUnique(Map<K, List<V>> map, K key, V value)
    {
        List<V> list = map.get(key);
        // An absent key (list null) falls through, and putMapValueInList creates the list.
        if (list == null || !list.contains(value))
        {
            putMapValueInList(map, key, value);
        }
    }

    /**
     * Adds the value to the set kept under the key, making the set if needed.
     */
    public static <K, V> void putMapValueInSet(Map<K, Set<V>> map, K key, V value)
    {
        Set<V> set = map.get(key);
        if (set == null)
        {
            set = new HashSet<V>();
            map.put(key, set);
        }
        // Uniqueness here depends on the value's equals and hashCode.
        set.add(value);
    }

    /**
     * Removes the value from the key's list; an emptied list is removed from the map.
     */
    public static <K, V> void removeMapValueFromList(Map<K, List<V>> map, K key, V value)
    {
        List<V> list = map.get(key);
        if (list != null)
        {
            // Only the first equal occurrence is removed; a value added twice stays once.
            list.remove(value);
            if (list.isEmpty())
            {
                map.remove(key);
            }
        }
    }
}
