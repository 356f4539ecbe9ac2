/*
 * Builds VirtualLocationFinder instances that all share the one lookup string formatter given to
 * the constructor, so every finder it creates reads and writes lookup strings the same way.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual.locator;

/**
 * Factory for {@link VirtualLocationFinder}
 */
public class VirtualLocationFinderFactory {
    private VirtualLocationLookupStringFormatter virtualLocationLookupStringFormatter;

    public VirtualLocationFinderFactory(VirtualLocationLookupStringFormatter virtualLocationLookupStringFormatter) {
        this.virtualLocationLookupStringFormatter = virtualLocationLookupStringFormatter;
    }

    /**
     * Each call returns a new finder; nothing is cached between calls.
     */
    public VirtualLocationFinder create() {
        return new VirtualLocationFinder(virtualLocationLookupStringFormatter);
    }
}
