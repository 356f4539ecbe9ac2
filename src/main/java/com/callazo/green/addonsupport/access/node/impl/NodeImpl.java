/*
 * Wraps a core data node as an add-on-facing Node and sends every read through the context's read
 * conversion and every write through its write conversion before touching the core node. getNode
 * and getNodeForWrite overwrite the held node with the converted one, so later calls start from
 * that node. Value reads refresh the node and check status nodes before returning text. Writes
 * check the read-only flag and edit privilege first. Evaluation and child listing hide invisible,
 * unviewable or non-accepted nodes and report them as not found, and resolveToLocation walks a
 * tree's locations one path segment at a time.
 */
package com.callazo.green.addonsupport.access.node.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Tree;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.node.Node;
import com.callazo.green.addonsupport.access.node.NodeNotFoundException;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.ReadOnlyException;
import com.callazo.green.addonsupport.access.value.StaleValueException;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.access.value.impl.CoreNodeWrapper;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.FieldDataSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeImpl implements Node {
    private final Context context;
    /**
     * Not final because getNode and getNodeForWrite replace it with the node returned by the
     * context's conversion.
     */
    private CoreNode node;

    public NodeImpl(Context context, CoreNode node) {
        this.context = context;
        this.node = node;
    }

    @NotNull
    public CoreNode getNode() {
        // The converted node is stored back, so the next read or write starts from it rather than
        // from the node given to the constructor.
        node = context.ensureReadAndConvert(node);
        return node;
    }

    @NotNull
    private CoreNode getNodeForWrite() {
        // Write conversion is used instead of read conversion, and its result is also stored back
        // into the field.
        node = context.ensureWriteAndConvert(node);
        return node;
    }


    /**
     * Calls makeFresh(0) on the held node without any context conversion, and swallows any
     * CJException, so this method never reports a failure.
     */
    public void deferAccess() {
        try {
            node.makeFresh(0);
        } catch (CJException e) {
            // not much we can do here.
        }
    }

    /**
     * Returns without refreshing when there is no field data session or the session is deferred.
     * Otherwise makeFresh(1) must return true, and both a false result and a CJException become
     * StaleValueException.
     */
    protected void makeFresh(CoreNode node) throws StaleValueException {
        try {
            final FieldDataSession session = node.getSession().getFieldDataSession();
            if (session == null || session.isDeferred())
                return;

            if (!node.makeFresh(1))
                throw new StaleValueException("Cannot make fresh");
        } catch (CJException e) {
            throw new StaleValueException("Cannot make fresh", e);
        }
    }

    /**
     * The read-only flag is checked before edit privilege, so a node that is both read-only and
     * lacks privilege reports ReadOnlyException.
     */
    protected void checkWriteAccess(CoreNode node) throws WritePrivilegeException, ReadOnlyException {
        if (node.getIsReadOnly())
            throw new ReadOnlyException("Access to '"+node.getPath()+"' is read only");

        if (!node.hasEditPriv())
            throw new WritePrivilegeException("Insufficient privileges to write to '"+node.getPath()+"'");
    }

    /**
     * Applies the same two tests as checkWriteAccess, but returns false instead of throwing.
     */
    protected boolean isWritable(CoreNodeWrapper node) {
        return !node.getIsReadOnly() && node.hasEditPriv();
    }

    @Nullable
    public String getValue() throws StaleValueException {
        final CoreNode useNode = getNode();

        // The refresh runs after conversion and before the status check, so the check sees
        // refreshed state.
        makeFresh(useNode);
        assertStatusNodeHasValue(useNode);

        return useNode.getValueString();
    }

    public void setValue(@Nullable String value) throws InvalidValueException {
        final CoreNode useNode = getNodeForWrite();

        // Access is checked on the node returned by write conversion, not on the one held before.
        checkWriteAccess(useNode);

        try {
            // A null value is handed to the core validation unchanged; a CJDataValueException
            // becomes InvalidValueException with the original as its cause.
            useNode.setValueStringAfterValidation(value);
        } catch (CJDataValueException e) {
            throw new InvalidValueException("Cannot set value to \"" + value + "\"", null, e);
        }
    }

    @NotNull
    public String getDisplayValue() throws StaleValueException {
        final CoreNode useNode = getNode();

        makeFresh(useNode);
        assertStatusNodeHasValue(useNode);

        return useNode.getDisplayValueString();
    }

    /**
     * The checks apply only to a node that is uploaded, read-only and not downloaded. Such a node
     * must be known and not in error, otherwise StaleValueException is thrown. Every other node
     * passes without checks.
     */
    void assertStatusNodeHasValue(CoreNode useNode) throws StaleValueException {
        // Verify that status nodes have a value
        if (useNode.getIsUploaded() && useNode.getIsReadOnly() && !useNode.getIsDownloaded()) {
            if (!useNode.isKnown()) {
                throw new StaleValueException(useNode + " not uploaded");
            }

            if (useNode.isInError()) {
                throw new StaleValueException(useNode + " in error: " + useNode.getError().getMessage());
            }
        }
    }


    public void setDisplayValue(@NotNull String displayValue) throws InvalidValueException {
        final CoreNode useNode = getNodeForWrite();

        checkWriteAccess(useNode);

        try {
            // Unlike setValue, this goes through setDisplayValueString with no separate validation
            // step; value errors are wrapped in the same way.
            useNode.setDisplayValueString(displayValue);
        } catch (CJDataValueException e) {
            throw new InvalidValueException("Cannot set display value to \"" + displayValue + "\"", null, e);
        }
    }

    @NotNull
    public String getDisplayName() {
        return getNode().getDisplayName();
    }

    @NotNull
    public String getDisplayName(@NotNull Locale locale) {
        return getNode().getDisplayName(locale);
    }

    @NotNull
    public String getReferenceName() {
        return getNode().getReferenceName();
    }

    /**
     * With no fromNode the absolute path is returned. Otherwise fromNode is cast to NodeImpl, so a
     * Node of another implementation raises ClassCastException.
     */
    @NotNull
    public String getRelativeReferencePath(@Nullable Node fromNode) {
        if (fromNode == null)
            return getNode().getPath();

        return getNode().getRelativePath(((NodeImpl)fromNode).getNode());
    }

    /**
     * Invisible or unviewable nodes are rejected first; in every other tree the node type decides.
     */
    private boolean isNodeAccessible(CoreNode coreNode) {
        if (coreNode.getIsInvisible() || !coreNode.hasViewPriv())
            return false;

        // nodes in tree types 1 and 2 are always accessible; other trees only expose cached node types
        final int treeType = coreNode.getTreeType() ;
        if (treeType == 1 || treeType == 2)
            return true;

        return isCachedNodeType(coreNode);
    }

    /**
     * Accepts exactly three node type codes.
     */
    private boolean isCachedNodeType(CoreNode node) {
        final short nodeType = node.getNodeType();

        return nodeType == 414
                || nodeType == 415
                || nodeType == 416;
    }

    /**
     * An expression starting with '/' leaves the base path out of the message. A relative one
     * names it: for example, "x" evaluated from a node whose path is /a gives Cannot evaluate "x"
     * relative to /a.
     */
    private static NodeNotFoundException createNodeNotFoundException(CoreNode node, String gql) {
        if (gql.startsWith("/"))
            return new NodeNotFoundException("Cannot evaluate \""+gql+"\"");
        else
            return new NodeNotFoundException("Cannot evaluate \""+gql+"\" relative to "+node.getPath());
    }

    @NotNull
    public Node evalToNode(@NotNull String referencePath) throws NodeNotFoundException {
        try {
            final CoreNode node = getNode().evalToNode(referencePath);
            // A node that exists but is not accessible is reported exactly like one that cannot be
            // evaluated, so callers cannot tell a hidden node from a missing one.
            if (!isNodeAccessible(node))
                throw createNodeNotFoundException(getNode(), referencePath);
            return new NodeImpl(context, node);

        } catch (CoreExpressionException e) {
            NodeNotFoundException nodeNotFoundException = createNodeNotFoundException(getNode(), referencePath);
            // initCause attaches the expression failure, because the constructor used here takes
            // only a message.
            nodeNotFoundException.initCause(e);

            throw nodeNotFoundException;
        }

    }

    @Nullable
    public String eval(@NotNull String gqlExpression) throws NodeNotFoundException, StaleValueException {
        try {
            final CoreNode.ExpInfo info = getNode().evalToExpInfo(gqlExpression);

            // The accessibility test is applied to the evaluated node before any branch runs, so
            // no method or attribute is read from a hidden node.
            if (!isNodeAccessible(info.node))
                throw createNodeNotFoundException(getNode(), gqlExpression);

            if (info.method != null) {
                try {
                    // The method is applied to the evaluated node, and its
                    // failures are reported as not found.
                    return info.method.getValue(info.node);

                } catch (CJException e) {
                    throw createNodeNotFoundException(getNode(), gqlExpression);
                }
            } else if (info.attribute != null && info.attribute != CoreNode.VALUE) {
                return info.node.getAttribute(info.attribute);
            } else {
                // Going through NodeImpl.getValue applies the usual refresh and status checks, so
                // StaleValueException can come out of eval.
                return new NodeImpl(context, info.node).getValue();
            }
        } catch (CoreExpressionException e) {
            NodeNotFoundException nodeNotFoundException = createNodeNotFoundException(getNode(), gqlExpression);
            nodeNotFoundException.initCause(e);

            throw nodeNotFoundException;
        }
    }

    @NotNull
    public List<Node> getChildren() {
        final List<CoreNode> children = getNode().getChildren();
        // The capacity covers all children even though inaccessible ones are skipped, so the
        // returned list may be shorter.
        final List<Node> nodeChildren = new ArrayList<Node>(children.size());

        for (CoreNode child : children) {
            if (isNodeAccessible(child))
                nodeChildren.add(new NodeImpl(context, child));
        }
        return nodeChildren;
    }

    public boolean hasParent() {
        return !getNode().isRootNode();
    }

    @NotNull
    public Node getParent() throws NodeNotFoundException {
        if (!hasParent())
            throw new NodeNotFoundException("Cannot get parent of root node");
        // No accessibility check is made on the parent, unlike evaluation and child listing.
        return new NodeImpl(context, getNode().getParent());
    }

    @NotNull
    public Location resolveToLocation(Tree tree) throws UnresolvableException {

        // The node's long path must start with the root's long path. The rest, after the
        // separator, is split on '/' and walked segment by segment: root /r and node /r/a/b give
        // a/b, walked as child a and then child b.
        final Location treeRoot = tree.getRoot();
        final NodeImpl treeRootNode = ((NodeImpl) treeRoot.toNode());

        // Equality here means the same database id, so this returns the root Location itself
        // rather than walking an empty relative path.
        if (treeRootNode.equals(this))
            return treeRoot;

        final String nodeLongPath = getNode().getLongPath();
        final String treeRootLongPath = treeRootNode.getNode().getLongPath();

        if (!nodeLongPath.startsWith(treeRootLongPath))
            throw new UnresolvableException("Cannot resolve " + node.getPath() + " to a location");

        final String relativePath = nodeLongPath.substring(treeRootLongPath.length() + 1);

        Location location = treeRoot;
        for (String part : relativePath.split("/")) {
            // LocationBase steps skip privilege checks; any other Location type uses the ordinary
            // getChild.
            if (location instanceof LocationBase)
                location = ((LocationBase)location).getChildNoPrivCheck(part);
            else
                location = location.getChild(part);
        }

        return location;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Compares the database ids of the held nodes, not object identity or node equality.
        return node.getDbid() == ((NodeImpl) o).node.getDbid();
    }

    @Override
    public int hashCode() {
        return node.hashCode();
    }
}
