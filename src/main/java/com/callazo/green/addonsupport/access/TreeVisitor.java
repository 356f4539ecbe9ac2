/*
 * Builds a value of type T while a tree of locations is visited. Each kind-specific method gets
 * the value built for the parent plus the location, and by default forwards to visit, which
 * returns null. Subclasses override visit for every kind, or single methods for chosen kinds.
 * addChild, which they must implement, links a child value to its parent value. The microblock
 * flag is fixed at construction and is false with the no-argument constructor.
 */
package com.callazo.green.addonsupport.access;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TreeVisitor<T>
{
    private final boolean visitMicroblocks;

    public TreeVisitor()
    {
        this(false);
    }

    public TreeVisitor(boolean visitMicroblocks)
    {
        this.visitMicroblocks = visitMicroblocks;
    }

    public final boolean shouldVisitMicroblocks()
    {
        return visitMicroblocks;
    }

    @Nullable
    public T visitSystem(@Nullable T parent, @NotNull Location system)
    {
        return visit(parent, system);
    }

    @Nullable
    public T visitArea(@Nullable T parent, @NotNull Location area)
    {
        return visit(parent, area);
    }

    @Nullable
    public T visitSite(@Nullable T parent, @NotNull Location site)
    {
        return visit(parent, site);
    }

    @Nullable
    public T visitNetwork(@Nullable T parent, @NotNull Location network)
    {
        return visit(parent, network);
    }

    @Nullable
    public T visitDevice(@Nullable T parent, @NotNull Location device)
    {
        return visit(parent, device);
    }

    @Nullable
    public T visitDriver(@Nullable T parent, @NotNull Location driver)
    {
        return visit(parent, driver);
    }

    @Nullable
    public T visitEquipment(@Nullable T parent, @NotNull Location eq)
    {
        return visit(parent, eq);
    }

    @Nullable
    public T visitMicroblock(@Nullable T parent, @NotNull Location mb)
    {
        return visit(parent, mb);
    }

    @Nullable
    public T visitMicroblockComponent(@NotNull T parent, @NotNull Location mbc)
    {
        return visit(parent, mbc);
    }

    @Nullable
    public T visitGroup(@Nullable T parent, @NotNull Location group)
    {
        return visit(parent, group);
    }

    @Nullable
    public T visitDirectory(@Nullable T parent, @NotNull Location directory)
    {
        return visit(parent, directory);
    }

    /**
     * The default yields null for every kind, so a subclass that overrides nothing produces no
     * values.
     */
    @Nullable
    public T visit(@Nullable T parent, @NotNull Location location)
    {
        return null;
    }

    public abstract void addChild(@NotNull T parent, @NotNull T child);
}
