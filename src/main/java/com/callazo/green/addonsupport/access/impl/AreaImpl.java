/*
 * Location type for areas in the location tree. It sends visitors to their area callbacks and
 * tells the base class which node types count as areas, which location definition applies, and how
 * to build a new instance.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.TreeBase;
import com.callazo.green.addonsupport.access.TreeVisitor;
import com.callazo.green.addonsupport.access.Visitor;
import com.callazo.green.core.data.CoreNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An implementation of an area.
 * @see com.callazo.green.addonsupport.access.Area
 */

public class AreaImpl extends LocationBase {

    protected AreaImpl() {
    }

    private AreaImpl(Context context, TreeBase tree, CoreNode node) {
        super(context, tree, node);
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
        visitor.visitArea(this);
    }

    /**
     * Whatever the tree visitor's visitArea returns for the parent value is passed straight back
     * to the caller.
     */
    @Override @Nullable
    public <T> T accept(@Nullable T parent, @NotNull TreeVisitor<T> visitor) {
        return visitor.visitArea(parent, this);
    }

    @Override @NotNull
    protected LocationDefinition getLocationDefinition() {
        return LocationDefinition.areaType;
    }

    /**
     * Only the node's type decides validity here, and the tree argument is not consulted.
     */
    @Override
    protected boolean isValidLocation(@NotNull TreeBase tree, @NotNull CoreNode node) {
        // node types that represent an area
        return node.getNodeType() == 9 || node.getNodeType() == 67 || node.getNodeType() == 68;
    }

    @Override @NotNull
    protected AreaImpl create(@NotNull Context context, @NotNull TreeBase tree, @NotNull CoreNode node) {
        // Builds a populated instance through the private constructor, which only this method
        // calls.
        return new AreaImpl(context, tree, node);
    }
}
