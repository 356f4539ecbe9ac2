/*
 * Enumerates five proprietary object types, each with a numeric code, a long name and a short
 * name. The static lookup maps a code back to its constant through an array that is built the
 * first time lookup is called.
 */
package com.callazo.green.addonsupport.bacnet.api.object;

import com.callazo.green.addonsupport.bacnet.object.ObjectType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The proprietary ALC object types enumerated. Returned objects will always implement {@link ObjectType}.
 *
 */
public enum ALCObjectTypes implements ObjectType {
    /**
     * The codes run consecutively from 0x300 to 0x304. The lookup array is sized from the last
     * one.
     */
    testAndBalance(0x300, "test-and-balance", "BTB"),
    testAndBalance_pd(0x301, "test-and-balance-pd", "BTB_PD"),
    testAndBalance_byp(0x302, "test-and-balance-byp", "BTB_BYP"),
    collector(0x303, "collector", "COLLECTOR"),
    provider(0x304, "provider", "PROVIDER")
    ;

    private final short num;
    private final String name;
    private final String shortName;

    ALCObjectTypes(int num, String name, String shortName) {
        // The int argument is narrowed to short. All codes up to 0x304 fit without loss.
        this.num = (short)num;
        this.name = name;
        this.shortName = shortName;
    }

    @Override
    public short getNumber() {
        return num;
    }

    @Override
    public @NotNull String getName() {
        return name;
    }

    @Override
    public @NotNull String getShortName() {
        return shortName;
    }

    /**
     * Returns null for any code that is negative, beyond the array, or that falls in an empty slot
     * below 0x300.
     */
    public static @Nullable ALCObjectTypes lookup(short number) {
        return LazyCacheHolder.cache.lookup(number);
    }

    /**
     * The holder class is not initialized until lookup first touches it, so the cache is built
     * lazily, and the JVM's class initialization makes that build thread-safe.
     */
    private static class LazyCacheHolder {
        public static LookupCache cache = new LookupCache();
    }

    private static class LookupCache {
        /**
         * The length is provider's code plus one, 0x305 slots. A constant with a higher code would
         * need to be used here instead, or the constructor's store would go out of bounds.
         */
        ALCObjectTypes[] cache = new ALCObjectTypes[provider.getNumber()+1];

        LookupCache() {
            for (ALCObjectTypes type: ALCObjectTypes.values()) {
                cache[type.getNumber()] = type;
            }
        }

        ALCObjectTypes lookup(short num) {
            // The negative check matters because short is signed. For example,
            // lookup((short)0x302) gives testAndBalance_byp, and lookup((short)5) gives null.
            return (num < 0 || num >= cache.length) ? null : cache[num];
        }
    }
}
