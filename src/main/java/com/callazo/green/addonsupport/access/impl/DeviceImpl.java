/*
 * Marks a tree node as a device location when the node is in category 4096, and sends visitors to
 * their device callbacks. The protected no-argument constructor receives no context, tree or node;
 * bound instances come from create, which calls the private constructor.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.TreeBase;
import com.callazo.green.addonsupport.access.TreeVisitor;
import com.callazo.green.addonsupport.access.Visitor;
import com.callazo.green.core.data.CoreNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeviceImpl extends LocationBase {
    protected DeviceImpl(){
    }

    private DeviceImpl(Context context, TreeBase tree, CoreNode node) {
        super(context, tree, node);
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
        visitor.visitDevice(this);
    }

    @Nullable
    @Override
    public <T> T accept(@Nullable T parent, @NotNull TreeVisitor<T> visitor) {
        return visitor.visitDevice(parent, this);
    }

    @Override
    @NotNull
    protected LocationDefinition getLocationDefinition() {
        return LocationDefinition.deviceType;
    }

    @Override
    protected boolean isValidLocation(@NotNull TreeBase tree, @NotNull CoreNode node) {
        // Only the node's category is tested; the tree argument plays no part.
        return node.isInCategory(4096);
    }

    @NotNull
    @Override
    protected DeviceImpl create(@NotNull Context context, @NotNull TreeBase tree, @NotNull CoreNode node) {
        // Called through LocationBase once isValidLocation accepts the node, giving each node its
        // own bound instance.
        return new DeviceImpl(context, tree, node);
    }

}
