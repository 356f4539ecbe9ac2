/*
 * Builds the sort key string for a tree entry using one of three schemes. Group-tree entries, and
 * certain network-tree nodes when SortedNetworkTree is supported, sort by display name, with a
 * MAC-address or letter prefix for some node types. Entries under certain parents sort by a
 * zero-padded type rank followed by the display name. All other entries use the node's SORT
 * attribute. isChangeImportant reuses the same scheme tests to decide which changed attributes
 * affect the key, and the key cannot be edited.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeDeletedException;
import com.callazo.green.core.utility.MediaTypeUtility;
import com.callazo.green.core.utility.MicroblockComparator;
import com.callazo.green.web.data.CoreDataAttribute;
import com.callazo.green.web.data.CoreDataEntry;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.DataExpression;
import com.callazo.green.web.trees.ContentHandler;
import com.callazo.green.web.util.Item;

import java.util.ArrayList;
import java.util.List;

public class CoreSortHandler implements ContentHandler {
    private static final CJTrace trace = new CJTrace(CoreSortHandler.class);

    private DataAttribute sort = CoreDataAttribute.create(CoreNode.SORT);
    private DataAttribute display = CoreDataAttribute.create(CoreNode.DISPLAY_NAME);
    private DataAttribute mac = CoreDataAttribute.create(CoreNode.MAC_ADDRESS);
    /**
     * This is the key used when the no-argument constructor builds the handler.
     */
    private String key = "sort";

    /**
     * Watched expressions are sort and display on the entry itself, plus the device's MAC address
     * when SimpleNetTree is supported at construction time.
     */
    List expressions = new ArrayList();

    public CoreSortHandler()
    {
        expressions.add(new DataExpression("", sort));
        expressions.add(new DataExpression("", display));
        if (Feature.SimpleNetTree.isSupported())
            expressions.add(new DataExpression("~device", mac));
    }

    public CoreSortHandler(String key)
    {
        this.key = key;
        expressions.add(new DataExpression("", sort));
        expressions.add(new DataExpression("", display));
        if (Feature.SimpleNetTree.isSupported())
            expressions.add(new DataExpression("~device", mac));
    }

    public String getKey() {
        return key;
    }

    public Object getData(DataEntry entry, Item context) {
        if (entry instanceof CoreDataEntry)
        {
            CoreDataEntry cde = (CoreDataEntry)entry;
            if (useDisplayName(cde))
            {
                // The node type is read as a Short. Null means the attribute is absent and skips
                // every type-specific prefix.
                Short type = (Short)entry.getAttribute(CoreDataAttribute.create(CoreNode.NODE_TYPE));
                // With SimpleNetTree, types 207 and 204 sort as "<device MAC> <display name>". The
                // media type is read from the device's parent.
                if (Feature.SimpleNetTree.isSupported() && type != null && (type == 207 || type == 204))
                {
                    try {
                        DataEntry device = entry.getDataAccessLayer().queryByRelativePath(entry, "~device");
                        DataEntry network = entry.getDataAccessLayer().getParent(device);
                        MediaType mediaType = MediaType.fromString((String) network.getAttribute(CoreDataAttribute.create(CoreNode.MEDIA_TYPE)));
                        // When the media type calls for a large MAC display, the key is empty.
                        if (MediaTypeUtility.isMacDisplayLarge(mediaType)) {
                            return "";
                        }
                        String address = String.valueOf(device.getAttribute(CoreDataAttribute.create(CoreNode.MAC_ADDRESS)));
                        return address + " " + entry.getAttribute(display);
                    } catch (CJException e) {
                       // handle below.
                    }
                }
                // Types 75 and 31 get the prefixes "a" and "b", so under string order every
                // type-75 key sorts before every type-31 key.
                if(type != null && type == 75)
                        return "a" + entry.getAttribute(display);
                else if (type != null && type == 31){
                    return "b" + entry.getAttribute(display);
                }
                return  entry.getAttribute(display);
            }
            else if (usePointSort(cde))
            {
                // For a virtual entry, the rank comes from its virtual entry's node instead of its
                // own node.
                int typeInt = MicroblockComparator.getTypeSort(cde.getCoreNode());
                if (cde.isVirtual())
                    typeInt = MicroblockComparator.getTypeSort(((CoreDataEntry) cde.getVirtualEntry()).getCoreNode());
                // zero-pad the type sort to three digits
                StringBuffer sort = new StringBuffer();
                // For example, rank 7 becomes "007" and rank 42 becomes "042", so string order
                // follows numeric order up to 999.
                if (typeInt < 100) sort.append("0");
                if (typeInt < 10) sort.append("0");
                sort.append(typeInt);
                sort.append(entry.getAttribute(display));
                return sort.toString();
            }
        }
        // This is the fallback for entries that are not core entries and for core entries outside
        // both schemes. String.valueOf turns a missing sort attribute into "null".
        return String.valueOf(entry.getAttribute(sort));
    }

    public List getChangeExpressions(DataEntry entry) {
        return expressions;
    }

    public boolean isChangeImportant(DataEntry entry, DataAttribute attributeChanged) {
        if (entry instanceof CoreDataEntry)
        {
            CoreDataEntry cde = (CoreDataEntry)entry;
            // Display-name and point-sort keys depend on the display name and the MAC address,
            // while the fallback key depends only on the sort attribute.
            if (useDisplayName(cde) || usePointSort(cde))
                return attributeChanged.equals(display) || attributeChanged.equals(mac);
            else
                return attributeChanged.equals(sort);
        }
        else
            return false;
    }

    public void setData(DataEntry entry, Object value) throws CJException {
    }

    public boolean isEditable(DataEntry entry) {
        return false;
    }

    private boolean usePointSort(CoreDataEntry entry)
    {
        // Point sort is decided on the entry behind a virtual one.
        if (entry.isVirtual())
            entry = (CoreDataEntry)entry.getVirtualEntry();

        if (entry.getCoreNode().getParent() != null)
        {
            CoreNode parent = entry.getCoreNode().getParent();
            // A parent in category 8192 selects point sort. A parent in category 1048576 selects
            // it only when the grandparent has a LAST_SCAN attribute.
            if (parent.isInCategory(8192))
                return true;
            if (parent.isInCategory(1048576) && parent.getParent() != null)
                return parent.getParent().hasAttribute(CoreNode.LAST_SCAN);
        }
        return false;
    }

    private boolean useDisplayName(CoreDataEntry entry) {
        // A group-tree entry is in category 2048 and tree 4 and is not virtual.
        boolean isGroupTree =
            entry.getCoreNode().isInCategory(2048) && entry.getCoreNode().isInTree(4)
                && !entry.isVirtual();
        if (isGroupTree) return true;

        if (Feature.SortedNetworkTree.isSupported()) {
            boolean isNetworkTree = false;
            try {
                // Network-tree membership is judged on the entry behind a virtual one, while the
                // type checks below use the entry itself.
                CoreDataEntry networkCandidate = entry;
                if (networkCandidate.isVirtual())
                    networkCandidate =
                        (CoreDataEntry)networkCandidate.getVirtualEntry();
                isNetworkTree =
                    networkCandidate.getCoreNode().isInCategory(32)
                        && networkCandidate.getCoreNode().getTreeType() ==
                        2;
            } catch (CoreNodeDeletedException e) { }

            if (isNetworkTree) {
                // Within a network tree, only nodes in categories 4096 or 8192, or of the four
                // listed types, sort by display name.
                return entry.getCoreNode().isInCategory(4096)
                        || entry.getCoreNode().isInCategory(8192)
                        || entry.getCoreNode().getNodeType() == 202
                        || entry.getCoreNode().getNodeType() == 300
                        || entry.getCoreNode().getNodeType() == 600
                        || entry.getCoreNode().getNodeType() == 105;

            }
        }

        return false;
    }
}
