/*
 * Collects change hints for one modification in an EnumSet. Observers test it with isHintedAt or
 * areAnyOfTheseHintedAt, and equality depends on the hints alone.
 */
package com.callazo.green.builder.foundation.entities;

import java.util.EnumSet;
import java.util.Set;

/**
 * The set of {@link Hint}s telling entity modification observers what changed about an entity, so
 * each observer can do only the work the change calls for.
 */
public class EntityModificationHint {
    private final EnumSet<Hint> hints = EnumSet.noneOf(Hint.class);

    public EntityModificationHint() {
    }

    public EntityModificationHint(Hint... hints) {
        for (Hint hint : hints) {
            addHint(hint);
        }
    }

    /**
     * A null hint is ignored, so the varargs constructor also drops nulls.
     */
    public void addHint(Hint hint) {
        if (hint != null) {
            hints.add(hint);
        }
    }

    public void removeHint(Hint hint) {
        hints.remove(hint);
    }

    public boolean isHintedAt(Hint hint) {
        return hints.contains(hint);
    }

    /**
     * True on the first candidate that is held; no candidates at all gives false.
     */
    public boolean areAnyOfTheseHintedAt(Hint... candidates) {
        for (Hint hint : candidates) {
            if (hints.contains(hint)) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return hints.isEmpty();
    }

    public void clear() {
        hints.clear();
    }

    public Set<Hint> getHints() {
        // Returns a copy, so changing the returned set leaves this hint unchanged. Copying an
        // EnumSet works even when it is empty.
        return EnumSet.copyOf(hints);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntityModificationHint && ((EntityModificationHint) o).hints.equals(hints);
    }

    @Override
    public int hashCode() {
        return hints.hashCode();
    }

    @Override
    public String toString() {
        return "EntityModificationHint" + hints;
    }
}
