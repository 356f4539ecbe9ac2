/*
 * Pairs a reference name with display text, both final and set once; PageCategory.DEFAULT is built
 * from it.
 */
package com.callazo.green.addonsupport.web.pages.simple;

import com.callazo.green.addonsupport.web.pages.PageCategory;
import org.jetbrains.annotations.NotNull;

/**
 * A PageCategory given by its names.
 */
public class SimplePageCategory implements PageCategory {
    @NotNull
    private final String name;
    @NotNull
    private final String display;

    public SimplePageCategory(@NotNull String name, @NotNull String display) {
        this.name = name;
        this.display = display;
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
}
