/*
 * Holds a tab's name, display text and optional hover text, all final; PageTab.DEFAULT is one with
 * name "view" and an empty hover.
 */
package com.callazo.green.addonsupport.web.pages.simple;

import com.callazo.green.addonsupport.web.pages.PageTab;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A PageTab given by its names.
 */
public class SimplePageTab implements PageTab {
    @NotNull
    private final String name;
    @NotNull
    private final String display;
    /**
     * May be null, unlike name and display; getHover returns it as given, so callers must handle
     * both null and empty text.
     */
    @Nullable
    private final String hover;

    /**
     * The constructor stores the arguments unchecked, so name and display must be non-null.
     */
    public SimplePageTab(@NotNull String name, @NotNull String display, @Nullable String hover) {
        this.name = name;
        this.display = display;
        this.hover = hover;
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    @Override
    @NotNull
    public String getDisplay() {
        return display;
    }

    @Override
    @Nullable
    public String getHover() {
        return hover;
    }
}
