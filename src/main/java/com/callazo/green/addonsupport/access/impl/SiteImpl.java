/*
 * Site location type: visitor calls dispatch to the site callbacks, it reports the site
 * definition, it accepts only nodes of one node type, and create is the factory for populated
 * instances.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.TreeBase;
import com.callazo.green.addonsupport.access.TreeVisitor;
import com.callazo.green.addonsupport.access.Visitor;
import com.callazo.green.core.data.CoreNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of the Site location.
 */
public class SiteImpl extends LocationBase {
    /**
     * Builds an instance with no context, tree or node; populated sites come from create.
     */
    protected SiteImpl() {}

    private SiteImpl(Context context, TreeBase tree, CoreNode node) {
        super(context, tree, node);
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
        visitor.visitSite(this);        
    }

    @Nullable
    @Override
    public <T> T accept(@Nullable T parent, @NotNull TreeVisitor<T> visitor) {
        return visitor.visitSite(parent, this);
    }

    @Override
    protected @NotNull LocationDefinition getLocationDefinition() {
        return LocationDefinition.siteType;
    }

    @Override
    protected boolean isValidLocation(@NotNull TreeBase tree, @NotNull CoreNode node) {
        // 105 is the site node type
        return node.getNodeType() == 105;
    }

    /**
     * Returns a new site over the given node; whether the node qualifies is decided by
     * isValidLocation.
     */
    @Override
    protected @NotNull SiteImpl create(@NotNull Context context, @NotNull TreeBase tree, @NotNull CoreNode node) {
        return new SiteImpl(context, tree, node);
    }
}
