/*
 * Walks a location tree depth first, each node before its children, taking children in the order
 * the sorter gives. Below Equipment nodes it goes on only when the visitor asks for microblocks.
 * visitWithResult lets the visitor build a result tree, passing each created node down as the
 * parent of its children's nodes.
 */
package com.callazo.green.addonsupport.access.impl.helper.visitor;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationSorter;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.TreeVisitor;
import com.callazo.green.addonsupport.access.Visitor;
import com.callazo.green.addonsupport.access.impl.LocationBase;

import org.jetbrains.annotations.NotNull;

public class VisitHelper {

    public void visit(VisitableLocation location, LocationSorter sort, Visitor visitor) {
        location.accept(visitor);

        // Don't visit children if this is an equipment node and microblocks should not be visited
        if (location.getType() != LocationType.Equipment || visitor.shouldVisitMicroblocks()) {
            for (Location child: location.getChildren(sort)) {
                // Children are cast to LocationBase, so a child of another class would throw
                // ClassCastException.
                visit((LocationBase)child, sort, visitor);
            }
        }
    }

    public <T> T visitWithResult(@NotNull VisitableLocation startLoc, @NotNull LocationSorter sort,
                                 @NotNull TreeVisitor<T> visitor)
    {
        // The root gets a null parent; a null result stops the walk and is returned as is.
        T rootNode = startLoc.accept(null, visitor);
        if (rootNode != null)
            visitWithResultHelper(startLoc, rootNode, sort, visitor);

        return rootNode;
    }


    private <T> void visitWithResultHelper(VisitableLocation location, T parent, LocationSorter sort, TreeVisitor<T> visitor) {
        // Don't visit children if this is an equipment node and microblocks should not be visited
        if (location.getType() != LocationType.Equipment || visitor.shouldVisitMicroblocks()) {
            for (Location child: location.getChildren(sort)) {
                T childNode = ((VisitableLocation)child).accept(parent, visitor);
                if (childNode != null) {
                    // The child's subtree is filled in before addChild links it, so the visitor
                    // receives a complete node.
                    visitWithResultHelper((VisitableLocation)child, childNode, sort, visitor);
                    visitor.addChild(parent, childNode);
                }
            }
        }
    }
}
