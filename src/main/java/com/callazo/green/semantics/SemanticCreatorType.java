/*
 * Lists who can create a semantic object, giving each creator kind a one-letter prefix, and tests
 * whether a given creation was made by this kind.
 */
package com.callazo.green.semantics;

import org.jetbrains.annotations.NotNull;

public enum SemanticCreatorType {
    User("U"), System("S");

    private final String prefix;

    SemanticCreatorType(@NotNull String prefix) {
        this.prefix = prefix;
    }

    public @NotNull String getPrefix() {
        return prefix;
    }

    /**
     * An identity check is enough because each enum constant is a single instance.
     */
    public boolean createdByMe(@NotNull SemanticCreation creation) {
        return this == creation.getCreator();
    }
}
