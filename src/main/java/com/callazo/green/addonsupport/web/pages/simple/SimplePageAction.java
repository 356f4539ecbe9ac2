/*
 * Holds a name, display text and hover text, all fixed by the constructor. getDisplay ignores its
 * locale, so every language sees the same text.
 */
package com.callazo.green.addonsupport.web.pages.simple;

import com.callazo.green.addonsupport.web.pages.PageAction;
import java.util.Locale;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A PageAction given by its names; its display name is the same in every language.
 */
public class SimplePageAction implements PageAction {
    @NotNull
    private final String name;
    @NotNull
    private final String display;
    /**
     * May be null, unlike the other two fields; PageAction.PROPERTIES passes an empty string.
     */
    @Nullable
    private final String hover;

    public SimplePageAction(@NotNull String name, @NotNull String display, @Nullable String hover) {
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
    public String getDisplay(@NotNull Locale locale) {
        // The locale is not consulted.
        return display;
    }

    @Override
    @Nullable
    public String getHover() {
        return hover;
    }
}
