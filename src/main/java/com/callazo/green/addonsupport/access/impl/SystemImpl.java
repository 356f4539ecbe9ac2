/*
 * Represents the system-level location of a tree and fits into LocationBase by supplying a
 * location definition, a node check and a factory method. Visitor calls dispatch to visitSystem.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.TreeBase;
import com.callazo.green.addonsupport.access.TreeVisitor;
import com.callazo.green.addonsupport.access.Visitor;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SystemImpl extends LocationBase {
    protected SystemImpl() {
    }

    private SystemImpl(@NotNull Context context, @NotNull TreeBase tree, @NotNull CoreNode node) {
        super(context, tree, node);
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
        visitor.visitSystem(this);
    }

    @Override
    @Nullable
    public <T> T accept(@Nullable T parent, @NotNull TreeVisitor<T> visitor) {
        return visitor.visitSystem(parent, this);
    }

    @NotNull
    @Override
    protected LocationDefinition getLocationDefinition() {
        return LocationDefinition.systemType;
    }

    @Override
    protected boolean isValidLocation(@NotNull TreeBase tree, @NotNull CoreNode node) {
        // the tree root, or the "scheduleGroups" node directly below it, counts as the system
        return (TreeType.isTreeRoot(node) || node.getReferenceName().equalsIgnoreCase("scheduleGroups") && TreeType.isTreeRoot(node.getParent()));
    }

    @NotNull
    @Override
    protected SystemImpl create(@NotNull Context context, @NotNull TreeBase tree, @NotNull CoreNode node) {
        // Creation goes through the private constructor, so outside code cannot build an instance
        // from a context, tree and node.
        return new SystemImpl(context, tree, node);
    }
}
