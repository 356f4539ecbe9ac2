/*
 * Presents a VirtualLocation through the Node interface, which has no backing core node. Values
 * and display values come from the location's PresentValue aspect, while names, children and
 * parent are passed through to the location. Every write method throws, and evalToNode and eval
 * always throw. Relative paths are computed by turning this node's location and the other node
 * into PathNodes through VirtualNodePathHelper. Equality and hashing are reflective over both
 * fields, so they stay consistent with each other.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual.node;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.NoSuchAspectException;
import com.callazo.green.addonsupport.access.Tree;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.aspect.PresentValue;
import com.callazo.green.addonsupport.access.location.impl.virtual.VirtualLocation;
import com.callazo.green.addonsupport.access.location.impl.virtual.path.VirtualNodePathHelper;
import com.callazo.green.addonsupport.access.node.Node;
import com.callazo.green.addonsupport.access.node.NodeNotFoundException;
import com.callazo.green.addonsupport.access.util.Acceptors;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.ReadOnlyException;
import com.callazo.green.addonsupport.access.value.StaleValueException;
import com.callazo.green.addonsupport.access.value.Value;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.core.data.path.PathNode;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node that doesn't exist in the core
 */
public class VirtualNode implements Node {
    private VirtualLocation virtualLocation;
    private VirtualNodePathHelper virtualNodePathHelper;

    public VirtualNode(VirtualLocation virtualLocation, VirtualNodePathHelper virtualNodePathHelper) {
        this.virtualLocation = virtualLocation;
        this.virtualNodePathHelper = virtualNodePathHelper;
    }

    public VirtualLocation getVirtualLocation() {
        return virtualLocation;
    }

    @Nullable
    @Override
    public String getValue() throws StaleValueException {
        // Checking for the aspect first lets a location without PresentValue return null without
        // going through the exception path.
        if (!virtualLocation.has(PresentValue.class, Acceptors.acceptAll())) {
            return null;
        }

        try {
            PresentValue aspect = virtualLocation.getAspect(PresentValue.class);
            Value value = aspect.getValue();
            // A missing aspect, a null value and an InvalidValueException all collapse to null, so
            // a caller cannot tell these cases apart.
            if (value == null) {
                return null;
            }
            return value.getValueAsString();
        } catch (NoSuchAspectException | InvalidValueException e) {
            return null;
        }
    }

    @Override
    public void setValue(@Nullable String value) throws InvalidValueException, ReadOnlyException, WritePrivilegeException {
        // Always refuses the write, whatever value is given, and names the location by its GQL
        // path.
        throw new ReadOnlyException("Cannot write to " + virtualLocation.getGQLPath());
    }

    @Nullable
    @Override
    public String getDisplayValue() throws StaleValueException {
        if (!virtualLocation.has(PresentValue.class, Acceptors.acceptAll())) {
            return null;
        }
        try {
            PresentValue aspect = virtualLocation.getAspect(PresentValue.class);
            return aspect.getDisplayValue();
        } catch (NoSuchAspectException e) {
            return null;
        }
    }

    @Override
    public void setDisplayValue(@Nullable String displayValue) throws InvalidValueException {
        // The exception carries an empty list, so there are no per-field errors to report.
        throw new InvalidValueException("Cannot set this location's display name", Collections.emptyList());
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return virtualLocation.getDisplayName();
    }

    @NotNull
    @Override
    public String getDisplayName(@NotNull Locale locale) {
        return virtualLocation.getDisplayName(locale);
    }

    @NotNull
    @Override
    public String getReferenceName() {
        return virtualLocation.getReferenceName();
    }

    @NotNull
    @Override
    public List<Node> getChildren() {
        // Each child goes through its own toNode, so the returned list holds whatever Node type
        // each child location produces, and a new list is built on each call.
        return virtualLocation.getChildren().stream().map(Location::toNode).collect(Collectors.toList());
    }

    @Override
    public boolean hasParent() {
        // A parent is detected by trying to resolve it. An UnresolvableException is taken to mean
        // this is a root, so this check costs a full parent lookup.
        try {
            virtualLocation.getParent();
            return true;
        } catch (UnresolvableException e) {
            return false;
        }
    }

    @NotNull
    @Override
    public Node getParent() throws NodeNotFoundException {
        try {
            return virtualLocation.getParent().toNode();
        } catch (UnresolvableException e) {
            // The UnresolvableException is turned into the NodeNotFoundException that the Node
            // contract declares.
            throw new NodeNotFoundException("Location " + virtualLocation.getGQLPath() + " has no parent");
        }
    }

    /**
     * Only operates on Nodes within the context of the same provider
     * @param fromNode the node to operate from
     * @return the relative reference path, or the GQL path if fromNode is null
     */
    @NotNull
    @Override
    public String getRelativeReferencePath(@Nullable Node fromNode) {
        // With no origin node, the absolute GQL path is returned instead of a relative one.
        if (fromNode == null) {
            return virtualLocation.getGQLPath();
        }

        // The origin is converted by PathNodeFactory, which only accepts NodeImpl or VirtualNode
        // and throws RuntimeException for any other Node type.
        PathNode fromPathNode = virtualNodePathHelper.createNode(fromNode);
        return virtualNodePathHelper.createRelativePathHelper(virtualLocation).getRelativePath(fromPathNode);
    }

    /**
     * Throws NodeNotFoundException as virtual locations don't leverage the Node concept
     */
    @NotNull
    @Override
    public Node evalToNode(@NotNull String referencePath) throws NodeNotFoundException {
        // Always throws, whatever the reference path.
        throw new NodeNotFoundException("Cannot call evalToNode from this location.");
    }

    /**
     * Throws NodeNotFoundException as virtual locations don't leverage the Node concept
     */
    @Nullable
    @Override
    public String eval(@NotNull String gqlExpression) throws NodeNotFoundException, StaleValueException {
        // Always throws, with the same message as evalToNode.
        throw new NodeNotFoundException("Cannot call evalToNode from this location.");
    }

    @NotNull
    @Override
    public Location resolveToLocation(Tree tree) throws UnresolvableException {
        // Resolves only within the tree the location already belongs to. Any other tree throws
        // rather than trying to look the path up there.
        if (virtualLocation.getTree().equals(tree)) {
            return virtualLocation;
        }
        throw new UnresolvableException("Cannot resolve " + virtualLocation.getGQLPath() + " to tree " + tree);
    }

    @Override
    public boolean equals(Object that) {
        // Two nodes are equal only when both their locations and their path helpers are equal by
        // reflection.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
