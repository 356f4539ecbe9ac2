/*
 * Pairs a reference name with display text, both final and set once; PageInstance.DEFAULT is built
 * from it.
 */
package com.callazo.green.addonsupport.web.pages.simple;

import com.callazo.green.addonsupport.web.pages.PageInstance;
import org.jetbrains.annotations.NotNull;

/**
 * A PageInstance given by its names.
 */
public class SimplePageInstance implements PageInstance {
    @NotNull
    private final String name;
    @NotNull
    private final String display;

    public SimplePageInstance(@NotNull String name, @NotNull String display) {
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
