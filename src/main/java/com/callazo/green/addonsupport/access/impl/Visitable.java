/*
 * Declares double-dispatch entry points: a plain visitor call, and a tree visitor that takes a
 * parent value and returns a result.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.TreeVisitor;
import com.callazo.green.addonsupport.access.Visitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Visitable {
    void accept(@NotNull Visitor visitor);

    @Nullable <T> T accept(@Nullable T parent, @NotNull TreeVisitor<T> visitor);
}
