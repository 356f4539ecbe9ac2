/*
 * Holds fixed page data (names, hover text, view privilege, URL and time-lapse flag) that is set
 * once at construction and returned unchanged, except the URL, which is handed out as a new object
 * on each call.
 */
package com.callazo.green.addonsupport.web;

import org.jetbrains.annotations.NotNull;

/**
 * A {@link Page} given by its names, view privilege, URL and time-lapse flag.
 */
public class SimplePage implements Page {
    @NotNull
    private final String name;
    @NotNull
    private final String displayName;
    @NotNull
    private final String hoverText;
    private final int viewPrivilege;
    @NotNull
    private final URLBase url;
    private final boolean allowedInTimelapse;

    public SimplePage(@NotNull String name, @NotNull String displayName, @NotNull String hoverText, int viewPrivilege,
                      @NotNull String url, boolean allowedInTimelapse) {
        this.name = name;
        this.displayName = displayName;
        this.hoverText = hoverText;
        this.viewPrivilege = viewPrivilege;
        // The string is wrapped in a URLBase once here; getURL then builds its results from this
        // stored instance.
        this.url = new URLBase(url);
        this.allowedInTimelapse = allowedInTimelapse;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getHoverText() {
        return hoverText;
    }

    @Override
    public int getViewPrivilege() {
        return viewPrivilege;
    }

    @Override
    public boolean isAllowedInTimelapse() {
        return allowedInTimelapse;
    }

    @Override
    public URLBase getURL() {
        // Returns a new URLBase built from the stored one, so each caller gets its own instance
        // rather than the field itself.
        return new URLBase(url);
    }
}
