/*
 * Wraps a CoreNode as a group location. A prototype built with the no-arg constructor is held by
 * LocationDefinition.groupType, and LocationBase.toLocation calls its isValidLocation check and
 * then its create factory to wrap nodes that match. Both visitor forms are dispatched to the
 * visitor's group callback.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.TreeBase;
import com.callazo.green.addonsupport.access.TreeVisitor;
import com.callazo.green.addonsupport.access.Visitor;
import com.callazo.green.core.data.CoreNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Encapsulates a Group Location in the GroupTree.<br/>
 * Not intended for public consumption.  GroupTree implementation only.
 */
public class GroupImpl extends LocationBase {
    /**
     * Builds the prototype instance held by LocationDefinition.groupType; its context, tree and
     * node stay null, so it is only used for isValidLocation and create.
     */
    protected GroupImpl() {}

    private GroupImpl(@NotNull Context context, @NotNull TreeBase tree, @NotNull CoreNode node) {
        super(context, tree, node);
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
        visitor.visitGroup(this);
    }

    @Override
    @Nullable
    public <T> T accept(@Nullable T parent, @NotNull TreeVisitor<T> visitor) {
        return visitor.visitGroup(parent, this);
    }

    @Override
    @NotNull
    protected LocationDefinition getLocationDefinition() {
        return LocationDefinition.groupType;
    }

    @Override
    protected boolean isValidLocation(@NotNull TreeBase tree, @NotNull CoreNode node) {
        // Only nodes whose type code is 31 are accepted; for any other node
        // LocationBase.toLocation returns null instead of building a GroupImpl.
        return node.getNodeType() == 31;
    }

    @Override
    @NotNull
    protected GroupImpl create(@NotNull Context context, @NotNull TreeBase tree, @NotNull CoreNode node) {
        // Called by LocationBase.toLocation only after isValidLocation has accepted the node.
        return new GroupImpl(context, tree, node);
    }

}
