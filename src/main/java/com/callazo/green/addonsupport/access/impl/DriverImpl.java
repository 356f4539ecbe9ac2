/*
 * Treats a tree node as a driver location when the node is in category 3145728, and sends visitors
 * to their driver callbacks. The protected no-argument constructor takes no context, tree or node;
 * create returns bound instances through the private constructor.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.TreeBase;
import com.callazo.green.addonsupport.access.TreeVisitor;
import com.callazo.green.addonsupport.access.Visitor;
import com.callazo.green.core.data.CoreNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DriverImpl extends LocationBase {
    protected DriverImpl(){
    }

    private DriverImpl(@NotNull Context context, @NotNull TreeBase tree, @NotNull CoreNode node){
        super(context, tree, node);
    }

	@Override
    public void accept(@NotNull Visitor visitor){
        visitor.visitDriver(this);
    }

	@Nullable
    @Override
    public <T> T accept(@Nullable T parent, @NotNull TreeVisitor<T> visitor) {
        return visitor.visitDriver(parent, this);
    }

	@Override
    @NotNull
    protected LocationDefinition getLocationDefinition(){
        return LocationDefinition.driverType;
    }

	@Override
    protected boolean isValidLocation(@NotNull TreeBase tree, @NotNull CoreNode node){
        // Only category membership decides validity; the tree argument is ignored.
        return node.isInCategory(3145728);
    }

	@Override
	@NotNull
	protected DriverImpl create(@NotNull Context context, @NotNull TreeBase tree, @NotNull CoreNode node){
        // Returns a new bound driver for each accepted node.
        return new DriverImpl(context, tree, node);
    }

}
