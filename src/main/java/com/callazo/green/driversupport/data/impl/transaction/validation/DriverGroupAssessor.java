package com.callazo.green.driversupport.data.impl.transaction.validation;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.field.Gen5Node;
import com.callazo.green.core.field.Gen5NodeLocator;
import com.callazo.green.driversupport.data.impl.transaction.DriverTransaction;
import com.callazo.purple.editor.platform.api.validation.PlatformGroupAssessor;
import com.callazo.purple.editor.platform.api.validation.PlatformValueAssessor;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Given a {@link CoreNode node} in the CX Driver,
 * a {@link PlatformGroupAssessor} is used to load
 * the values related to this node. It can recurse
 * into subtrees of the driver, for example to
 * security tables.  It provides an assessor object for the requested field relative to the
 * node for this assessor.
 */
public class DriverGroupAssessor implements PlatformGroupAssessor {

    private CoreNode node;
    private DriverTransaction transaction;

    private Gen5NodeLocator locator = new Gen5NodeLocator();

    /**
     * Constructs a driver assessor in the context of a driver transaction.
     *
     * @param node the node in the driver context for this assessor.
     * @param transaction the transaction containing this node.
     */
    public DriverGroupAssessor(CoreNode node, DriverTransaction transaction) {
        this.node = node;
        this.transaction = transaction;
    }

    /** Gets the {@link PlatformValueAssessor assessor} for the indicated field.
     * If no assessor is available, a default 'empty' assessor is returned which
     * does nothing.
     * @param path the path of the group relative to this node; empty for this node itself.
     * @param field the reference Name for the field that will be assessed.
     * @return an assessor for the requested field.
     */
    @Override
    public PlatformValueAssessor<?> getAssessor(String path, String field) {
        try {
            // An empty path means the field belongs to this node itself; the locator is only
            // consulted for a non-empty path.
            CoreNode groupNode = node;
            if (!path.isEmpty()) {
                groupNode = locator.findForGen5StringPath(node, path);
            }
            // This local shadows the node field; from here on "node" is the located property, not
            // the group root.
            Gen5Node node = locator.findPropertyNodeByName(groupNode, field);
            return transaction.getValueAssessor(node);
        } catch (CoreNotFoundException e) {
            return EMPTY_ASSESSOR;
        }
    }

    /** Returns the {@link PlatformGroupAssessor assessors} of all the children of the node in a collection.
     * If no valid collection could be found, an empty stream is returned.
     * @param collectionPath the path of the collection relative to this node; empty for this node itself.
     * @return an actual collection of group assessors for the collection.
     */
    @Override
    @NotNull
    public Stream<PlatformGroupAssessor> getCollection(String collectionPath) {
        try {
            CoreNode groupNode = node;
            if (!collectionPath.isEmpty()) {
                groupNode = locator.findForGen5StringPath(node, collectionPath);
            }
            // Each child gets its own assessor sharing this transaction, so nested lookups resolve
            // relative to that child.
            return groupNode.getSortedChildren()
                    .stream()
                    .map( child -> new DriverGroupAssessor(child, transaction));
        } catch (CoreNotFoundException e) {
            return Stream.empty();
        }
    }
}
