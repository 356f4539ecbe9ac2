package com.callazo.green.addonsupport.access.location.impl.virtual.locator;

import org.jetbrains.annotations.NotNull;

/**
 * The provider (add-on) name and the GQL path held by the lookup string of a virtual location.
 */
public class NameAndPath {
    @NotNull
    private final String name;
    @NotNull
    private final String path;

    /**
     * No checks here. The path uses '/' between segments, as VirtualLocationFinder splits it.
     */
    public NameAndPath(@NotNull String name, @NotNull String path) {
        this.name = name;
        this.path = path;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getPath() {
        return path;
    }
}
