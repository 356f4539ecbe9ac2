/*
 * Treats a tree node as a directory location when its node type is exactly 75, and sends visitors
 * to their directory callbacks. Validity is an equality test on the node type, unlike the category
 * membership test used by the device and driver types, and create builds bound instances through
 * the private constructor.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.TreeBase;
import com.callazo.green.addonsupport.access.TreeVisitor;
import com.callazo.green.addonsupport.access.Visitor;
import com.callazo.green.core.data.CoreNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DirectoryImpl extends LocationBase {
    protected DirectoryImpl(){
    }

    private DirectoryImpl(@NotNull Context context, @NotNull TreeBase tree, @NotNull CoreNode node) {
        super(context, tree, node);
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
         visitor.visitDirectory(this);
    }

    @Nullable
    @Override
    public <T> T accept(@Nullable T parent, @NotNull TreeVisitor<T> visitor) {
         return visitor.visitDirectory(parent, this);
    }

    @Override
    @NotNull
    protected LocationDefinition getLocationDefinition() {
        return LocationDefinition.directoryType;
    }

    @Override
    protected boolean isValidLocation(@NotNull TreeBase tree, @NotNull CoreNode node) {
        // Exact match on node type, so no other type value qualifies even if it shares a category.
        return node.getNodeType() == 75;
    }

    @Override
    @NotNull
    protected DirectoryImpl create(@NotNull Context context, @NotNull TreeBase tree, @NotNull CoreNode node) {
         // Produces the bound instance for a node that passed isValidLocation.
         return new DirectoryImpl(context, tree, node);
    }

}
