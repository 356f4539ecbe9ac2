/*
 * Wraps one location and passes it to the visitor method that matches its location type, so
 * visitors need no type checks of their own. The void accept suits plain walks, while the generic
 * accept lets a tree visitor build a node of type T under the given parent and return it. A type
 * with no case here gets no call from the void form and null from the generic one. VisitHelper
 * treats a null node as a signal to skip that location's subtree.
 */
package com.callazo.green.addonsupport.access.impl.helper.visitor;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.TreeVisitor;
import com.callazo.green.addonsupport.access.Visitor;
import com.callazo.green.addonsupport.access.impl.Visitable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericLocationVisitable implements Visitable {
    private Location location;

    public GenericLocationVisitable(Location location) {
        this.location = location;
    }

    /**
     * Each case calls exactly one visitor method; break keeps a match from falling through into
     * the next case.
     */
    public void accept(@NotNull Visitor visitor) {
        switch (location.getType()) {
            case System:
                visitor.visitSystem(location);
                break;
            case Area:
                visitor.visitArea(location);
                break;
            case Site:
                visitor.visitSite(location);
                break;
            case Network:
                visitor.visitNetwork(location);
                break;
            case Device:
                visitor.visitDevice(location);
                break;
            case Driver:
                visitor.visitDriver(location);
                break;
            case Equipment:
                visitor.visitEquipment(location);
                break;
            case Microblock:
                visitor.visitMicroblock(location);
                break;
            case MicroblockComponent:
                visitor.visitMicroblockComponent(location);
                break;
            case Group:
                visitor.visitGroup(location);
                break;
            case Directory:
                visitor.visitDirectory(location);
                break;
        }
    }

    @Nullable
    public <T> T accept(@Nullable T parent, @NotNull TreeVisitor<T> visitor) {
        switch (location.getType()) {
            case System:
                return visitor.visitSystem(parent, location);
            case Area:
                return visitor.visitArea(parent, location);
            case Site:
                return visitor.visitSite(parent, location);
            case Network:
                return visitor.visitNetwork(parent, location);
            case Device:
                return visitor.visitDevice(parent, location);
            case Driver:
                return visitor.visitDriver(parent, location);
            case Equipment:
                return visitor.visitEquipment(parent, location);
            case Microblock:
                return visitor.visitMicroblock(parent, location);
            case MicroblockComponent:
                return visitor.visitMicroblockComponent(parent, location);
            case Group:
                return visitor.visitGroup(parent, location);
            case Directory:
                return visitor.visitDirectory(parent, location);
        }
        // Reached only for types without a case; a null result drops the location and its subtree
        // from the tree VisitHelper builds.
        return null;
    }
}
