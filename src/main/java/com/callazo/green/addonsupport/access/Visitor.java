/*
 * Receives locations of each kind in turn, without building a result. Each kind-specific method
 * forwards to visit, which does nothing by default. Subclasses therefore override visit to handle
 * every kind at once, or single methods for chosen kinds. Whether microblocks are included is
 * fixed at construction, false with the no-argument constructor, and is read back through
 * shouldVisitMicroblocks.
 */
package com.callazo.green.addonsupport.access;

import org.jetbrains.annotations.NotNull;

public abstract class Visitor
{
    private final boolean visitMicroblocks;

    public Visitor()
    {
        this(false);
    }

    public Visitor(boolean visitMicroblocks)
    {
        this.visitMicroblocks = visitMicroblocks;
    }

    public final boolean shouldVisitMicroblocks()
    {
        return visitMicroblocks;
    }

    public void visitSystem(@NotNull Location system)
    {
        visit(system);
    }

    public void visitArea(@NotNull Location area)
    {
        visit(area);
    }

    public void visitSite(@NotNull Location site)
    {
        visit(site);
    }

    public void visitNetwork(@NotNull Location network)
    {
        visit(network);
    }

    public void visitDevice(@NotNull Location device)
    {
        visit(device);
    }

    public void visitDriver(@NotNull Location driver)
    {
        visit(driver);
    }

    public void visitEquipment(@NotNull Location eq)
    {
        visit(eq);
    }

    public void visitMicroblock(@NotNull Location mb)
    {
        visit(mb);
    }

    public void visitMicroblockComponent(@NotNull Location mbc)
    {
        visit(mbc);
    }

    public void visitGroup(@NotNull Location group)
    {
        visit(group);
    }

    public void visitDirectory(@NotNull Location directory)
    {
        visit(directory);
    }

    /**
     * Empty on purpose, so any kind a subclass does not override is skipped silently.
     */
    public void visit(@NotNull Location location)
    {}
}
