package com.callazo.green.builder.foundation.serialization.views.fixer;

import com.callazo.green.builder.foundation.view.ViewType;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Used to fix a view source before the view is parsed.
 */
public interface SourceFixer {
    
    /**
     * Stored in the source's fixes list to mark this fixer as applied. Changing an id makes the
     * fixer run again on files already fixed.
     */
    String id();

    /**
     * Edits the element tree in place. The view type may be null.
     */
    void fix(@NotNull Element  rootElement, @Nullable ViewType viewType);
}
