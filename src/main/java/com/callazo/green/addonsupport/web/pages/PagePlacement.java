package com.callazo.green.addonsupport.web.pages;

import org.jetbrains.annotations.NotNull;

/**
 * Where a location page is placed in the web UI: its action, category, instance and tab.
 */
public class PagePlacement {
    @NotNull
    private final PageTab tab;
    @NotNull
    private final PageInstance instance;
    @NotNull
    private final PageCategory category;
    @NotNull
    private final PageAction action;

    /**
     * All four levels are required and stored as given; nothing here falls back to a default.
     */
    public PagePlacement(@NotNull PageTab tab, @NotNull PageInstance instance, @NotNull PageCategory category, @NotNull PageAction action) {
        this.tab = tab;
        this.instance = instance;
        this.category = category;
        this.action = action;
    }

    /**
     * Places a page under the given action with the default category, instance and tab.
     *
     * @param action the action of the page
     */
    public PagePlacement(@NotNull PageAction action) {
        // The argument order is tab, instance, category, action, the reverse of how the class
        // comment lists them.
        this(PageTab.DEFAULT, PageInstance.DEFAULT, PageCategory.DEFAULT, action);
    }

    @NotNull
    public PageTab getTab() {
        return tab;
    }

    @NotNull
    public PageInstance getInstance() {
        return instance;
    }

    @NotNull
    public PageCategory getCategory() {
        return category;
    }

    @NotNull
    public PageAction getAction() {
        return action;
    }
}
