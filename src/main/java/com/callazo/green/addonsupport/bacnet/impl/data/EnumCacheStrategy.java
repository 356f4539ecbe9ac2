/*
 * Builds a number-to-constant lookup for a set of BACnet enumerated constants, choosing between
 * two storage forms. createCache measures the largest constant number and picks a dense array when
 * the numbers are packed closely enough, and otherwise a sparse int-keyed hash map. Both forms
 * implement the same EnumCache lookup, so callers never see which one was chosen.
 */
package com.callazo.green.addonsupport.bacnet.impl.data;

import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;

import gnu.trove.TIntObjectHashMap;

public class EnumCacheStrategy {
    public static <T extends BACnetEnumerated.Enum> BACnetEnumerated.EnumCache<T> createCache(T[] enums) {
        int max = getLargestNumber(enums);
        // The array is used only when its size stays within about 20% of the constant count. For
        // example, 10 constants numbered 0..11 give max 11 <= 12, so a 12-slot array is used; 10
        // constants with one numbered 100 use the map. An empty input gives max 0, which yields a
        // one-slot array.
        if (max <= 1.2 * enums.length) {
            return createArrayCache(enums, max);
        } else {
            return createMapCache(enums);
        }
    }

    private static <T extends BACnetEnumerated.Enum> int getLargestNumber(T[] enums) {
        int max = 0;
        for (T anEnum : enums)
            max = Math.max(max, anEnum.getNumber());
        return max;
    }

    public static <T extends BACnetEnumerated.Enum> ArrayEnumCache<T> createArrayCache(T[] enums, int maxNumber) {
        // The array is sized so the largest number is a valid index; numbers with no constant
        // leave null slots.
        Object[] cache = new Object[maxNumber + 1];
        for (T anEnum : enums)
            cache[anEnum.getNumber()] = anEnum;

        return new ArrayEnumCache<T>(cache);
    }

    public static <T extends BACnetEnumerated.Enum> MapEnumCache<T> createMapCache(T[] enums) {
        TIntObjectHashMap<T> cache = new TIntObjectHashMap<T>(enums.length);
        for (T anEnum : enums)
            cache.put(anEnum.getNumber(), anEnum);

        return new MapEnumCache<T>(cache);
    }

    static class ArrayEnumCache<T extends BACnetEnumerated.Enum> implements BACnetEnumerated.EnumCache<T> {
        private final Object[] cache;

        private ArrayEnumCache(Object[] cache) {
            this.cache = cache;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T lookup(int number) {
            // Out-of-range numbers return null, the same result as a gap inside the array.
            if (number < 0 || number >= cache.length)
                return null;
            return (T) cache[number];
        }
    }

    static class MapEnumCache<T extends BACnetEnumerated.Enum> implements BACnetEnumerated.EnumCache<T> {
        private final TIntObjectHashMap<T> cache;

        private MapEnumCache(TIntObjectHashMap<T> cache) {
            this.cache = cache;
        }

        @Override
        public T lookup(int number) {
            // Numbers not put into the map fall through to the map's own get result.
            return cache.get(number);
        }
    }
}
