package com.callazo.green.core.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NodeTypeSort
{
    /**
     * Filled only by the constructor during static initialisation; entries for a pair are matched
     * in insertion order, so the first one wins.
     */
    private static List sortOrderItems = new ArrayList();
    private static final int MAX_TREE_SORTVAL = 100;

    private short parentType;                       // parent  Node Type this applies to
    private short childType;                        // child   Node Type this applies to
    /**
     * Position i pairs with treeNumbers[i]; a value of 0 means no explicit order for that tree and
     * falls back to the child-type ordering.
     */
    private short[] sortings;                        // Sortings, indexed like treeNumbers; 0 means no sorting for that tree.

    private static int[] treeNumbers;                    // tree type for each index of the sortings array

    // Static Initializer.  Stores sorting values for each tree.  This way different treetypes can have different
    // sort values.
    static {
        new NodeTypeSort( (short) 5, (short) 9, new short[]{1,0,0,0,0,0,0} );
        new NodeTypeSort( (short) 66, (short) 9, new short[]{1,0,0,0,0,0,0} );
        new NodeTypeSort( (short) 5, (short) 68, new short[]{1,0,0,0,0,0,0} );
        new NodeTypeSort( (short) 66, (short) 68, new short[]{1,0,0,0,0,0,0} );
        new NodeTypeSort( (short) 5, (short) 207, new short[]{2,0,0,0,0,0,0} );
        new NodeTypeSort( (short) 66, (short) 207, new short[]{2,0,0,0,0,0,0} );
        new NodeTypeSort( (short) 5, (short) 302, new short[]{2,0,0,0,0,0,0} );
        new NodeTypeSort( (short) 66, (short) 302, new short[]{2,0,0,0,0,0,0} );
        new NodeTypeSort( (short) 5, (short) 620, new short[]{3,0,0,0,0,0,0} );
        new NodeTypeSort( (short) 66, (short) 620, new short[]{3,0,0,0,0,0,0} );

        new NodeTypeSort( (short) 9, (short) 9, new short[]{1,0,0,0,0,0,0} );
        new NodeTypeSort( (short) 9, (short) 207, new short[]{2,0,0,0,0,0,0} );
        new NodeTypeSort( (short) 9, (short) 302, new short[]{2,0,0,0,0,0,0} );

        new NodeTypeSort( (short) 202, (short) 237, new short[]{0,1,0,0,0,0,0} );
        new NodeTypeSort( (short) 202, (short) 235, new short[]{0,1,0,0,0,0,0} );
        new NodeTypeSort( (short) 202, (short) 233, new short[]{0,1,0,0,0,0,0} );
        new NodeTypeSort( (short) 202, (short) 231, new short[]{0,1,0,0,0,0,0} );
        new NodeTypeSort( (short) 202, (short) 204, new short[]{0,1,0,0,0,0,0} );
        new NodeTypeSort( (short) 231, (short) 202, new short[]{0,1,0,0,0,0,0} );

        new NodeTypeSort( (short) 204, (short) 239, new short[]{0,1,0,0,0,0,0} );
        new NodeTypeSort( (short) 204, (short) 253, new short[]{0,2,0,0,0,0,0} );
        new NodeTypeSort( (short) 204, (short) 207, new short[]{0,3,0,0,0,0,0} );

        new NodeTypeSort( (short) 233, (short) 239, new short[]{0,1,0,0,0,0,0} );
        new NodeTypeSort( (short) 233, (short) 253, new short[]{0,2,0,0,0,0,0} );
        new NodeTypeSort( (short) 233, (short) 202, new short[]{0,3,0,0,0,0,0} );

        new NodeTypeSort( (short) 237, (short) 239, new short[]{0,1,0,0,0,0,0} );
        new NodeTypeSort( (short) 237, (short) 253, new short[]{0,2,0,0,0,0,0} );

        new NodeTypeSort( (short) 300, (short) 305, new short[]{0,1,0,0,0,0,0} );
        new NodeTypeSort( (short) 300, (short) 301, new short[]{0,1,0,0,0,0,0} );
        new NodeTypeSort( (short) 301, (short) 306, new short[]{0,1,0,0,0,0,0} );
        new NodeTypeSort( (short) 301, (short) 302, new short[]{0,2,0,0,0,0,0} );
        new NodeTypeSort( (short) 305, (short) 306, new short[]{0,1,0,0,0,0,0} );
        new NodeTypeSort( (short) 305, (short) 2, new short[]{0,2,0,0,0,0,0} );
        new NodeTypeSort( (short) 305, (short) 300, new short[]{0,3,0,0,0,0,0} );

        new NodeTypeSort( (short) 600, (short) 601, new short[]{0,1,0,0,0,0,0} );
        new NodeTypeSort( (short) 600, (short) 602, new short[]{0,1,0,0,0,0,0} );
        new NodeTypeSort( (short) 602, (short) 603, new short[]{0,1,0,0,0,0,0} );
        new NodeTypeSort( (short) 601, (short) 603, new short[]{0,1,0,0,0,0,0} );
        new NodeTypeSort( (short) 601, (short) 600, new short[]{0,2,0,0,0,0,0} );

        // Tree-type bit values per sortings index; indexes 4 and 5 are 32 then 16, so that order
        // must be kept when editing the tables above. The arrays have 7 entries, so index 7 (tree
        // type 128) never finds a sort value.
        treeNumbers = new int [] {1,2,4,8,
                                  32,16,64,128};
    }

    private NodeTypeSort(short parenttype, short childtype, short[] typesort) {
        parentType = parenttype;
        childType = childtype;
        sortings = typesort;
        // Constructing an instance is what registers it; the objects created in the static block
        // are kept alive only through this list.
        sortOrderItems.add(this);
    }

    /**
     * Main method called to initiate a sort on the children of a given node.  The children of the parent
     * are all re-sorted and assigned an index value, which can then be used by the tree as the basis for its sort.
     *
     * @param parent  The parent node of interest
     */
    public static void sortMyChildren(CoreNode parent) {
        // The list is sorted in place and each child's sort index is rewritten to its new position
        // 0..size-1.
        List nodes = parent.getSortedChildren();

        int size = nodes.size();
        if (size > 0) {
            Collections.sort(nodes, new SortOrderComparator(parent));

            for (int i = 0; i < size; i++) {
                CoreNode kid = (CoreNode) nodes.get(i);
                kid.setSort(i);
            }
        }
    }

    /**
     * returns true if there is a concrete sorting definition for the children of this parent node
     *
     * @param parent the node of interest
     * @return  true if the parent has a sorting for its children
     */
    public static boolean parentHasSorting(CoreNode parent)
    {
        NodeTypeSort nts;
        int size = sortOrderItems.size();

        for (int i = 0; i < size; i++)
        {
            nts = (NodeTypeSort) sortOrderItems.get(i);
            // True as soon as any child rule exists for this parent type, whatever the child type
            // or tree.
            if (nts.parentType == parent.getNodeType())
                return true;
        }
        return false;
    }


    public static int getTypeSort(short parentType, short childType, int treeIndex) {
        NodeTypeSort nts;

        if (treeIndex >= 0) {
            int size = sortOrderItems.size();

            for (int i = 0; i < size; i++) {
                nts = (NodeTypeSort) sortOrderItems.get(i);
                if ((parentType == nts.parentType) && (childType == nts.childType) && treeIndex < nts.sortings.length && nts.sortings[treeIndex] != 0)
                    return nts.sortings[treeIndex];
            }
        }

        // no tree-specific sort value: order by child type after all explicit sort values
        return MAX_TREE_SORTVAL + childType;

    }

    public static class SortOrderComparator implements Comparator {
        protected short parentType;  // Parent Type we are dealing with here
        protected int treeIndex;    // index to sortings array, depending on what view of the tree we're dealing with

        public SortOrderComparator(CoreNode parent) {
            super();

            parentType = parent.getNodeType();

            int treeType = parent.getTreeType();
            treeIndex = -1;
            for (int i = 0; i < treeNumbers.length; i++) {
                // Leaves treeIndex at -1 if the tree type is not listed, so getTypeSort always
                // uses the child-type fallback.
                if (treeNumbers[i] == treeType) treeIndex = i;
            }
        }

        public int compare(Object o1, Object o2) {
            CoreNode n1 = (CoreNode) o1;
            CoreNode n2 = (CoreNode) o2;

            // one parent, two kids, but both kids have the same ND type, so use the nd_sort order
            if (n1.getNodeType() == n2.getNodeType())
                return n1.getSort() - n2.getSort();

            // one parent, two kids, but the kids have differing ND type, use the sort value specified for that ND type
            // within the parent.
            int s1 = getTypeSort(parentType, n1.getNodeType(), treeIndex);
            int s2 = getTypeSort(parentType, n2.getNodeType(), treeIndex);
            // Subtraction cannot overflow because both values are small positive sort numbers or
            // 100 plus a short.
            if (s1 != s2)
                return s1 - s2;
            return n1.getSort() - n2.getSort();
        }
    }
}
