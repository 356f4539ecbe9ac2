package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A special implementation of BaseNode used for nodes in a root data session (RootDataSession).
 * Since many BaseNode operations make no sense on these nodes, they throw
 * UnsupportedOperationExceptions.
 */
public final class RootNode extends BaseNode {
    private static final String UNSUPPORTED_MSG = "Root session node does not support ";
    /**
     * -1 means no lock has been set; only package code reads or changes it.
     */
    private int lock = -1;

    public RootNode(RootDataSession session, DbNodeData data) {
        super(session, data);
    }

    int getLock() {
        return lock;
    }

    void setLock(int lock) {
        this.lock = lock;
    }
    
    /**
     * Only mount points and XML-only nodes may gain children in the root session; anything else
     * throws.
     */
    void lockNodeForCreateChild() {
    	if (!getIsMountPoint() &&!getIsXMLOnlyNode()) {
    		throw new UnsupportedOperationException("Cannot create new children in Root Session.");
    	}
    }

    public int getTimestamp() {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "getTimestamp");
    }

    public void setTimestamp(int val) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "setTimestamp");
    }

    public int getOldTimestamp() {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "getOldTimestamp");
    }

    public void setOldTimestamp(int ts) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "setOldTimestamp");
    }

    public boolean makeFresh(int bitmask) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "makeFresh");
    }

    public boolean makeFresh(int bitmask, long timeout) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "makeFresh");
    }

    public boolean isKnown() {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "isKnown");
    }

    public boolean isInError() {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "isInError");
    }

    public CJException getError() {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "getError");
    }

    public void setError(CJException exception) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "setError");
    }

    public void clearTempValueString(int options) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "clearTempValueString");
    }

    public CoreNode copyToOtherSession(CoreDataSession otherSession) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "copyToOtherSession");
    }

    public DbNodeData getDbNodeData() {
        return real;
    }

    public void setDbNodeData(DbNodeData dbnd) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "setDbNodeData");
    }

    void setMarkedForDelete(boolean mark) {
        // Flag bit 4 marks deletion; the mark argument sets or clears it.
        getDbNodeData().setDbFlags((short) 4, mark);
    }

    public boolean getMarkedForDelete() {
        return (getDbNodeData().getDbFlags() & 4) != 0;
    }

    public NodeList createNodeList(int size) {
        return new RootNodeList(size);
    }

    public NodeList createNodeList(List nodes) {
        return new RootNodeList(nodes);
    }

    public boolean getRequiresChangeReason() {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "getRequiresChangeReason");
    }

    /**
     * Temporarily replaces the "mount" string of this mount point node, reloads its children
     * and then restores the old "mount" string.
     *
     * @param newMountString the new value for "mount"
     */
    public void temporarilyReMount(String newMountString) {
        if (!getIsMountPoint()) {
            throw new IllegalStateException("Cannot remount a non-mount-point node");
        }
        if (!session.isRootSession()) {
            throw new IllegalStateException("Can only remount the node in the root session");
        }

        // Cached child subtrees are evicted before reload so stale nodes do not remain in the
        // session cache.
        if (hasChildren()) {
            // Clear out the current cached children before reloading
            if (children != null) {
                for (Object child1 : children) {
                    BaseNode child = (BaseNode) child1;
                    session.removeTreeFromCache(child);
                }
                children = null;
                setHasAllChildren(false);
            }

        }
        // The old mount string is restored right after loading; if loadChildren throws, the
        // temporary one stays.
        String oldMountString = getDbNodeData().getString(MOUNT, null);
        getDbNodeData().setString(MOUNT, newMountString);

        session.loadChildren(this);
        getDbNodeData().setString(MOUNT, oldMountString);
    }

    /**
     * Writes the node data and the subtree to the specified ObjectOutputStream.
     * @param out the stream to write the node information to
     * @throws IOException if the respective IO exceptions are thrown
     */
    public void writeNode(ObjectOutputStream out) throws IOException {
        getDbNodeData().writeData(out);
        writeChildren(out, children);
    }

    public void writeChildren(ObjectOutputStream out, NodeList list) throws IOException {
        int numChildren = 0;
        // Children that are only temporary are written as a count of 0 and so are not serialized.
        if (list != null && !getHasTempChildrenOnly()) {
            numChildren = list.size();
        }
        // The child count goes first; readChildren reads it back before recursing into each child.
        out.writeInt(numChildren);

        if (numChildren != 0) {
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                RootNode aNode = (RootNode) iter.next();
                aNode.writeNode(out);
            }
        }
    }

    /**
     *
     * Reads a RootNode and its subtree from a stream.
     * @param in an input stream linked to an object output stream
     * @param session the core data session this node belongs to
     * @param parent the parent node, or null
     * @return the recreated node
     * @throws IOException if IO errors occur
     */

    public static RootNode readNode(ObjectInputStream in, CoreDataSession session, BaseNode parent) throws IOException {
        // Must read in the same order writeNode wrote: node data, then count, then each child
        // depth-first.
        DbNodeData data = DbNodeData.readData(in);
        RootNode deserialNode = (RootNode) session.createCoreNodeFromData(data);

        if (parent != null) {
            // The parent dbid is overwritten from the actual parent read, tying the rebuilt tree
            // together.
            data.setLong(CoreNode.PARENT_DBID, parent.getDbid());
            deserialNode.parent = parent;
        }

        List childrenList = deserialNode.readChildren(in);
        if (childrenList != null)  deserialNode.children = deserialNode.createNodeList(childrenList);
        // Marked complete even with no children, because the stream always carries the full
        // subtree.
        deserialNode.setHasAllChildren(true);
        return deserialNode;


    }

    public List<CoreNode> readChildren(ObjectInputStream in) throws IOException {
        List<CoreNode> newChildren = null;
        int numberOfChildren = in.readInt();
        if (numberOfChildren != 0) {
            newChildren = new ArrayList<>(numberOfChildren);
            for (int i = 0; i < numberOfChildren; i++) {
                RootNode child = readNode(in, session, this);
                newChildren.add(child);

            }
        }
        // Returns null, not an empty list, when the count is 0; readNode then leaves children
        // unset.
        return newChildren;
    }

    /**
     * A NodeList implementation for root nodes.
     */
    private static final class RootNodeList implements NodeList<RootNode> {
        private final List<RootNode> delegate;

        private RootNodeList(int size) {
            delegate = new ArrayList<>(size);
        }

        private RootNodeList(List<RootNode> nodes) {
            this(nodes.size());
            addAll(nodes); 
        }

        public boolean add(RootNode node) {
            // Adding a node already present returns false and leaves the list unchanged.
            return !delegate.contains(node) && delegate.add(node);
        }

        public boolean remove(RootNode node) {
            return delegate.remove(node);

        }

        public int size() {
            return delegate.size();
        }

        public Iterator<RootNode> iterator() {
            return delegate.iterator();
        }

        public ArrayList<RootNode> toArrayList() {
            return new ArrayList<>(delegate);
        }

        public boolean foundNodesCollected() {
            return false;
        }

        /**
         * Returns a copy, so later changes to the result do not affect this list.
         */
        public List<RootNode> merge(List<RootNode> nodes) {
            addAll(nodes);
            return toArrayList();
        }

        /**
         * Removal by this path is always refused, while remove is allowed.
         */
        public boolean ztest_remove(RootNode node) {
            throw new UnsupportedOperationException("Removing from root session's children list not supported");
        }

        /*
        * adds all nodes to the nodelist that are NOT already present,
        * duplicates are ignored.
        */
        private void addAll(List<RootNode> nodes) {
            for (RootNode n : nodes) {
                if (!delegate.contains(n)) {
                    delegate.add(n);
                }
            }
        }
    }
}
