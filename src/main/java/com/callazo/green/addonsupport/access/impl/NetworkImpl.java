/*
 * Location type for networks. A node qualifies when it is in core category 32768. The rest of the
 * class supplies visitor dispatch, the type's definition, and a factory method for new instances
 * bound to a context, tree and node.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.TreeBase;
import com.callazo.green.addonsupport.access.TreeVisitor;
import com.callazo.green.addonsupport.access.Visitor;
import com.callazo.green.core.data.CoreNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NetworkImpl extends LocationBase {

    protected NetworkImpl() {
    }

    private NetworkImpl(Context context, TreeBase tree, CoreNode node) {
        super(context, tree, node);
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
        visitor.visitNetwork(this);
    }

    @Override
    @Nullable
    public <T> T accept(@Nullable T parent, @NotNull TreeVisitor<T> visitor) {
        return visitor.visitNetwork(parent, this);
    }

    @Override
    @NotNull
    protected LocationDefinition getLocationDefinition() {
        return LocationDefinition.networkType;
    }

    @Override
    protected boolean isValidLocation(@NotNull TreeBase tree, @NotNull CoreNode node) {
        // Validity depends only on the category test. The tree argument is not used.
        return node.isInCategory(32768);
    }

    @Override
    @NotNull
    protected NetworkImpl create(@NotNull Context context, @NotNull TreeBase tree, @NotNull CoreNode node) {
        return new NetworkImpl(context, tree, node);
    }
}
