package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Static helpers for tree-type bit masks: each tree type is one bit of an int, so a set of trees
 * is the OR of their bits.
 */
public class TreeType {
    private final static CJTrace trace = new CJTrace(TreeType.class);
    /**
     * Must hold the same node types that isTreeRoot tests with literals; change both together.
     */
    private static short[] TREE_NODE_TYPES = {5, 66};

    /**
     *  define bits values for different system source trees
     *
     */

    /** A tree type identifier */
    public static final int GEO = 0x1;

    /** A tree type identifier */
    public static final int NET = 0x2;

    /** A tree type identifier */
    public static final int GRP = 0x4;

    /** A tree type identifier */
    public static final int CFG = 0x8;

    /** A tree type identifier */
    public static final int CORE_RESERVED_2 = 0x100;

    /** A tree type identifier */
    public static final int CORE_RESERVED_3 = 0x200;

    /** A tree type identifier */
    public static final int COOL = 0x10;

    /** A tree type identifier */
    public static final int HEAT = 0x20;

    /** A tree type identifier */
    public static final int DEM = 0x40;

    /** A tree type identifier */
    public static final int EI = 0x80;

     /*
     * define bits values for different user definable source trees
     */

    /** A tree type identifier */
    public static final int USER_DEFINED_1  = 0x400;

    /** A tree type identifier */
    public static final int USER_DEFINED_2  = 0x800;

    /** A tree type identifier */
    public static final int USER_DEFINED_3  = 0x1000;

    /** A tree type identifier */
    public static final int USER_DEFINED_4  = 0x2000;

    /** A tree type identifier */
    public static final int USER_DEFINED_5  = 0x4000;

    /** A tree type identifier */
    public static final int USER_DEFINED_6  = 0x8000;

    /** A tree type identifier */
    public static final int USER_DEFINED_7  = 0x10000;

    /** A tree type identifier */
    public static final int USER_DEFINED_8  = 0x20000;

    /** A tree type identifier */
    public static final int USER_DEFINED_9  = 0x40000;

    /** A tree type identifier */
    public static final int USER_DEFINED_10 = 0x80000;

    /** A tree type identifier */
    public static final int USER_DEFINED_11 = 0x100000;

    /** A tree type identifier */
    public static final int USER_DEFINED_12 = 0x200000;

    /** A tree type identifier */
    public static final int USER_DEFINED_13 = 0x400000;

    /** A tree type identifier */
    public static final int USER_DEFINED_14 = 0x800000;

    /** A tree type identifier */
    public static final int USER_DEFINED_15 = 0x1000000;

    /** A tree type identifier */
    public static final int USER_DEFINED_16 = 0x2000000;

    /** A tree type identifier */
    public static final int USER_DEFINED_17 = 0x4000000;

    /** A tree type identifier */
    public static final int USER_DEFINED_18 = 0x8000000;

    /** A tree type identifier */
    public static final int USER_DEFINED_19 = 0x10000000;

    /** A tree type identifier */
    public static final int USER_DEFINED_20 = 0x20000000;

    /**
     * Bits 10 through 29, which are exactly USER_DEFINED_1 to USER_DEFINED_20.
     */
    public static final int ALL_USER_DEFINED_SOURCE_TREE_TYPES = 0x3FFFFC00;
    /**
     * The user-defined bits plus COOL, HEAT, DEM and EI (0xF0). GEO, NET, GRP, CFG and the two
     * reserved bits are not source trees.
     */
    public static final int ALL_SOURCE_TREE_TYPES = 0x3FFFFCF0;
    /**
     * Bits 0 through 29. getTrees skips filtering only when passed exactly this value.
     */
    public static final int ALL_TREES = 0x3FFFFFFF;

    static {
        //placed here to make sure statics have initialized
        new TreeTypeNameAssociation( GEO, "Geo" );
        // Each constructor call registers itself in allMap, so these objects need no reference
        // kept. A repeated name or value would replace the earlier entry.
        new TreeTypeNameAssociation( NET, "Net" );
        new TreeTypeNameAssociation( GRP, "Grp" );
        new TreeTypeNameAssociation( CFG, "Cfg" );
        new TreeTypeNameAssociation( CORE_RESERVED_2, "CR2" );
        new TreeTypeNameAssociation( CORE_RESERVED_3, "CR3" );
        new TreeTypeNameAssociation( COOL, "Cool" );
        new TreeTypeNameAssociation( HEAT, "Heat" );
        new TreeTypeNameAssociation( DEM, "Dem" );
        new TreeTypeNameAssociation( EI, "EI" );
        new TreeTypeNameAssociation( USER_DEFINED_1, "User 1" );
        new TreeTypeNameAssociation( USER_DEFINED_2, "User 2" );
        new TreeTypeNameAssociation( USER_DEFINED_3, "User 3" );
        new TreeTypeNameAssociation( USER_DEFINED_4, "User 4" );
        new TreeTypeNameAssociation( USER_DEFINED_5, "User 5" );
        new TreeTypeNameAssociation( USER_DEFINED_6, "User 6" );
        new TreeTypeNameAssociation( USER_DEFINED_7, "User 7" );
        new TreeTypeNameAssociation( USER_DEFINED_8, "User 8" );
        new TreeTypeNameAssociation( USER_DEFINED_9, "User 9" );
        new TreeTypeNameAssociation( USER_DEFINED_10, "User 10" );
        new TreeTypeNameAssociation( USER_DEFINED_11, "User 11" );
        new TreeTypeNameAssociation( USER_DEFINED_12, "User 12" );
        new TreeTypeNameAssociation( USER_DEFINED_13, "User 13" );
        new TreeTypeNameAssociation( USER_DEFINED_14, "User 14" );
        new TreeTypeNameAssociation( USER_DEFINED_15, "User 15" );
        new TreeTypeNameAssociation( USER_DEFINED_16, "User 16" );
        new TreeTypeNameAssociation( USER_DEFINED_17, "User 17" );
        new TreeTypeNameAssociation( USER_DEFINED_18, "User 18" );
        new TreeTypeNameAssociation( USER_DEFINED_19, "User 19" );
        new TreeTypeNameAssociation( USER_DEFINED_20, "User 20" );
    }


    /**
     * Used to associate a treeType with its name
     */
    private static class TreeTypeNameAssociation implements Comparable {
        // used to do lookups on either name or value
        static HashMap allMap = new HashMap(50);

        /**
         * The same object is stored under both the Integer value and the lower-cased name, so one
         * map serves both lookups.
         */
        Integer value;
        String name;

        TreeTypeNameAssociation( int value, String name ) {
            this.value = new Integer( value );
            this.name = name;
            // The name key is lower-cased here and in lookup(String), so name lookups ignore case:
            // "cool" and "COOL" both find Cool.
            allMap.put( this.name.toLowerCase(), this );
            allMap.put( this.value, this );
        }

        /**
         * Orders associations alphabetically by display name, not by bit value.
         */
        public int compareTo(Object o) {
            return name.compareTo(((TreeTypeNameAssociation)o).name);
        }

        public static TreeTypeNameAssociation lookup( int i ) {
            // Returns null for any value that is not a single registered bit, including
            // combinations such as 0x30.
            return (TreeTypeNameAssociation) (allMap.get( new Integer(i) ));
        }

        public static TreeTypeNameAssociation lookup( String str ) {
            // A name lookup never finds an Integer key, since keys of the two kinds never compare
            // equal.
            return (TreeTypeNameAssociation) (allMap.get( str.toLowerCase() ));
        }
    }

    /**
     * Returns true only if treeType contains an int that
     * (possibly among others ints) represents a perminant
     * source tree such as cool, heat, EI, ...
     * It will return false if only temperary tree IDs
     * such as trees used for view selection, or
     * history graph recording, are contained.
     * Note that it actually extracts the value and
     * bitwise ANDs it with ALL_SOURCE_TREE_TYPES
     *
     * @param treeType  the tree type to be testes for
     * @return          true if a source tree is identified
     */
    public static boolean isSourceTree( int treeType ) {
        // A negative value, with bit 31 set, gives false even if source-tree bits are also set.
        if ( treeType > 0 ) {
            return ( whichSourceTrees( treeType ) > 0 );
        } else {
            return false;
        }
    }

    /**
     *  Find which tree treeType values belong only to
     *  source trees.
     *
     * @param  treeType   tree type to be extracted for
     * @return            the source tree bits of treeType, or zero
     */
    public static int whichSourceTrees(int treeType) {
        // Example: 0x13 (GEO, NET, COOL) & 0x3FFFFCF0 gives 0x10.
        return (treeType & ALL_SOURCE_TREE_TYPES);
    }

    /**
     *  Is the tree type in question a user defineable (Full Source) tree
     *
     * @param  treeType   treeType name to search
     * @return            True if a treeType exists, false otherwise
     */
    public static boolean isUserDefineable(int treeType) {
        // Negative values give false, matching isSourceTree.
        if (treeType > 0) {
            return ((treeType & ALL_USER_DEFINED_SOURCE_TREE_TYPES) > 0);
        }else {
            return false;
        }
    }

    /**
     *  Inserts some tree ids into a node attribute
     *  The difference between this method and addTreeToNodesSOURCETREES,
     *  is that this method allows temperary tree IDs to also be added
     *  e.g. trees used for selection or history graph recording
     *
     * @param  node   node to assign
     * @param  treeType  new tree ID(s)
     */
    public static void addTreeToNodesTREES(CoreNode node, int treeType) {
        addTreeToNodesAttribute(CoreNodeConstants.TREES, node, treeType);
    }

    /**
     *  Inserts some tree ids into a node attribute
     *
     * @param  node   node to assign
     * @param  treeType  new tree ID(s)
     */
    public static void addTreeToNodesSOURCETREES(CoreNode node, int treeType) {
        addTreeToNodesAttribute(CoreNodeConstants.SOURCETREES, node, treeType);
    }

    /**
     *  Inserts some tree ids into the given attribute of a node
     *
     * @param  attribute   the attribute to add new tree ID(s) to
     * @param  node        node to be assigned
     * @param  treeType    new tree ID(s)
     */
    public static void addTreeToNodesAttribute(NodeAttribute attribute,
                                               CoreNode node,
                                               int treeType) {
        // With no existing attribute, the stored value is just treeType.
        int treesInt = treeType;

        if (node.hasAttribute(attribute)) {
            String treesString = node.getAttribute(attribute);
            // The attribute holds a decimal int string; a non-numeric value throws
            // NumberFormatException here.
            treesInt = Integer.parseInt(treesString);
            // OR makes adding a tree that is already present harmless. Example: "18" (0x12) with
            // 0x20 gives "50".
            treesInt |= treeType;
        }
        try {
            node.setAttribute(attribute, String.valueOf(treesInt));
        } catch (CJDataValueException cjdve) {
            // A rejected value is only traced; the caller is not told the tree was not added.
            if( trace.general ) trace.error(cjdve.getMessage());
        }
    }

    /**
     *  Remove the tree specified by treeType from the TREES property in a node
     *
     * @param  node              node to be acted upon
     * @param  treeType               the tree who's id and bit represents the tree name to be removed
     */
    public static void removeTreeInNodesTREES(CoreNode node, int treeType) {
        removeTreeInNodesAttribute(CoreNodeConstants.TREES, node, treeType);
    }

    /**
     *  Remove the tree specified by treeType from the SOURCETREES property in a node
     *
     * @param  node              node to be acted upon
     * @param  treeType               the tree who's id and bit represents the tree name to be removed
     */
    public static void removeTreeInNodesSOURCETREES(CoreNode node, int treeType) {
        removeTreeInNodesAttribute(CoreNodeConstants.SOURCETREES, node, treeType);
    }

    /**
     *  Remove the tree specified by treeType from a particular attribute;
     *  the attribute is cleared when no trees remain
     *
     * @param attribute  the attribute to remove tree ID(s) from
     * @param node   node to change
     * @param treeType  tree(s) to be removed
     */
    public static void removeTreeInNodesAttribute(NodeAttribute attribute,
                                                  CoreNode node,
                                                  int treeType) {
        int treesInt = 0;
        if (node.hasAttribute(attribute)) {
            String treesString = node.getAttribute(attribute);
            treesInt = Integer.parseInt(treesString);
            // Example: stored 0x32 with treeType 0x10 leaves 0x22.
            treesInt &= ~treeType;
            // When no positive value is left, the attribute is cleared rather than stored as "0".
            if (treesInt > 0) {
                try {
                    node.setAttribute(attribute, String.valueOf(treesInt));
                } catch (CJDataValueException cjdve) {
                    if( trace.general ) trace.error(cjdve.getMessage());
                }
            } else {
                // This also clears the attribute if only bit 31 would remain, because that value
                // is negative.
                node.clearAttribute(attribute);
            }
        }
    }


    /**
     * This method will look to see if ANY of the trees are contained in the
     * node represented by node.   If even one tree is found in the node the
     * method will return true.
     *
     * @param node   node to check
     * @param treeType  tree to check
      * @return True if the treeType is found on the
     * <code>node</code> TREES attribute,else False.
     */
    public static boolean isTreeInNodesTREES(CoreNode node, int treeType) {
        return isTreeInNodesAttribute(CoreNodeConstants.TREES, node, treeType);
    }

    /**
     * This method will look to see if ANY of the trees are containe in the
     * node represented by node.   If even one tree is found in the node the
     * method will return true.
     *
     * @param node   node to check
     * @param treeType  tree to check
     * @return              True if the treeType is found on the <code>node</code> SOURCETREES
     *      *attribute,else False.
     */
    public static boolean isTreeInNodesSOURCETREES(CoreNode node, int treeType) {
        return isTreeInNodesAttribute(CoreNodeConstants.SOURCETREES, node, treeType);
    }

    /**
     * This method will look to see if ANY of the trees are containe in the
     * node represented by node.   If even one tree is found in the node the
     * method will return true.
     *
     * @param attribute  the attribute to check
     * @param node   node to check
     * @param treeType   tree to check
     * @return            True if the treeType is found on the given
     * attribute,else False.
     */
    public static boolean isTreeInNodesAttribute(NodeAttribute attribute,
                                                 CoreNode node,
                                                 int treeType){
        int treesInt = 0;

        if (node.hasAttribute(attribute)) {
            String treesString = node.getAttribute(attribute);
            treesInt = Integer.parseInt(treesString);
            // ANY match counts. Example: stored 0x12 and treeType 0x30 share 0x10, so the result
            // is true.
            treesInt &= treeType;
            // Only positive overlap counts, so a match on bit 31 alone returns false.
            if (treesInt > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     *  Determine which trees within a composite number are active
     *
     * @param  trees        the trees to be analyzed
     * @return              an array of trees
     */
    public static int[] whichTreesAreActive(int trees) {
        // Splits a composite into its single-bit values in ascending bit order. Example: 0x22
        // gives {0x2, 0x20}; 0 gives an empty array.
        int maskBitOne   = 0x1;
        int[] activeTrees = new int[32];
        int thePowerOf   = 0;
        int anActiveTree = 0;
        int activeTreeCount = 0;

        if ((trees & maskBitOne) > 0) {
            activeTrees[activeTreeCount] = 0x1;
            activeTreeCount++;
        }
        // All 32 bit positions are tested, so the scratch array of 32 always has room.
        for (thePowerOf = 1; thePowerOf < activeTrees.length; thePowerOf++) {
            // Arithmetic shift; bit 31 of a negative input stays set, but it is tested only once,
            // at thePowerOf 31.
            trees >>= 1;
            if ((trees & maskBitOne) > 0) {
                // This computes 2^thePowerOf. At position 31 it wraps to Integer.MIN_VALUE, which
                // is the value of bit 31.
                anActiveTree = 0x2;
                for (int i = 1; i < thePowerOf; i++) {
                    anActiveTree *= 2;
                }
                activeTrees[activeTreeCount] = anActiveTree;
                activeTreeCount++;
            }
        }
        int[] returnTrees = new int[activeTreeCount];
        System.arraycopy(activeTrees, 0, returnTrees, 0, activeTreeCount);
        return returnTrees;
    }

    /**
     *  this method gets the trees
     *
     * @param  treeBits the tree bits
     * @return          the trees
     * @param session the data session to fetch the trees from
     */
    public static List getTrees(int treeBits, CoreDataSession session) {
        try {
            // Tree roots are the children of "/trees" whose node type is in TREE_NODE_TYPES,
            // sorted by CoreNode.sort.
            List<CoreNode> trees = CoreNode.sort(session.getRoot().getChild("trees").getChildrenByType(TREE_NODE_TYPES));
            if (treeBits==ALL_TREES)
                return trees;

            // remove the unwanted trees
            Iterator it = trees.iterator();
            while (it.hasNext()) {
                CoreNode tree = (CoreNode) it.next();
                // A tree is kept if it shares at least one bit with treeBits, so treeBits can
                // select several trees.
                if ((treeBits & tree.getTreeType()) == 0)
                    it.remove();
            }

            return trees;

        } catch (CoreNotFoundException e) {
            // A missing "/trees" node is raised as an integrity failure, not returned as an empty
            // list.
            throw new CoreIntegrityException("Cannot find /trees.  Reason: " + e.getMessage());
        }
    }

    /**
     *  this method retrieves the single tree with the specified type
     *
     * @param session the data session we're working with
     * @param treeType the type of the tree we're looking for
     * @return the tree node we're looking for
     */
    public static CoreNode getTree(CoreDataSession session, int treeType) {
        try {
            CoreNode trees = session.getRoot().getChild("trees");
            // Compares against the decimal string of treeType, so only one exact type matches; a
            // composite value matches no tree.
            return trees.getChildByAttribute(CoreNode.TREE_TYPE, Integer.toString(treeType));
        } catch (CoreNotFoundException e) {
            throw new CoreIntegrityException("Cannot find trees by tree-type.  Reason: " + e.getMessage());
        }
    }

    /**
     *  this method gets the tree for a particular node
     *
     * @param  node the node who's tree we're interested in
     * @return      the tree root ancestor of the node
     * @throws CoreNotFoundException
     */
    public static CoreNode getTree(CoreNode node) throws CoreNotFoundException {
        // Finds the nearest ancestor whose type is in TREE_NODE_TYPES.
        return node.findAncestorOfType(TREE_NODE_TYPES);
    }

    /**
     * Returns true if the provided node is a tree (or AHL) root
     * @param node the tree or AHL root node
     * @return true if the provided node is a tree (or AHL) root
     */
    public static boolean isTreeRoot(CoreNode node){
        short nodeType = node.getNodeType();
        // Same values as TREE_NODE_TYPES.
        return nodeType == 5 || nodeType == 66;
    }

    /**
     *  Get an array of CoreNodes representing the roots of the branches of the tree
     *
     * @param theseTrees the trees to be searched
     * @return           the CoreNodes that represent the roots
     */
    public static CoreNode[] getTreeRootCoreNodes(int[] theseTrees, CoreDataSession session) {
        Vector<CoreNode> selectedRoots = new Vector();
        CoreNode[] treeRootNodes = getTreeRootCoreNodes(session);

        boolean treeFound = false;
        int index = 0;
        for (int i = 0; i < treeRootNodes.length; i++) {
            treeFound = false;
            // Matching is by exact equality, so theseTrees should hold single-bit values, such as
            // the result of whichTreesAreActive. Each root is added at most once.
            for (index=0; (index < theseTrees.length) & !treeFound; index++) {
                if (treeRootNodes[i].getTreeType()==theseTrees[index]) {
                    selectedRoots.add(treeRootNodes[i]);
                    treeFound = true;
                }
            }
        }
        // The result follows the sorted root order, not the order of theseTrees.
        CoreNode[] matchingTreeRoots = new CoreNode[selectedRoots.size()];
        selectedRoots.copyInto(matchingTreeRoots);
        return matchingTreeRoots;
    }


    /**
     *  Get an array of CoreNodes representing the roots of the branches of the tree
     *
     * @param session the data session we're interested in
     * @return        the CoreNodes that represents the tree roots
     */
    public static CoreNode[] getTreeRootCoreNodes(CoreDataSession session) {
        // With no database, or when "/trees" cannot be read, this returns an empty array rather
        // than throwing.
        if (CoreDatabaseServer.isDatabaseAvailable()) {
            CoreNode root;
            CoreNode treesCoreNode;
            try {
                root = session.getRoot();
                treesCoreNode = root.getChild("trees");
                List<CoreNode> treesList = CoreNode.sort(treesCoreNode.getChildrenByType(TREE_NODE_TYPES));
                return treesList.toArray(new CoreNode[treesList.size()]);
            } catch (CoreNotFoundException cnfe) {
                if( trace.general ) trace.error(cnfe.getMessage());
            } catch (CoreDatabaseException cde) {
                if( trace.general ) trace.error(cde.getMessage());
            }
        }     
        return new CoreNode[0];
    }
    
    /**
     * A user-defined tree with no "view_attributes" child counts as unused. Returns the first such
     * tree in sorted order, or null if all are in use.
     */
    public static CoreNode getNextAvailableUserDefinableSourceTree(CoreDataSession session) {
        List userTrees = getTrees(ALL_USER_DEFINED_SOURCE_TREE_TYPES, session);
        Iterator it = userTrees.iterator();
        while (it.hasNext()) {
            CoreNode tree = (CoreNode) it.next();
            if (!tree.hasChild("view_attributes")) {
                return tree;
            }
        }
        return null;
    }

    /**
     *  returns true if the source tree(s) corresponding to the given treeType are available for use
     * @param session the core data session to work with
     * @param treeType the tree type(s) we're interested in
     * @return true if the source trees are available for use
     */
    public static boolean isSourceTreeAvailable(CoreDataSession session, int treeType) {
        List trees = getTrees(treeType, session);
        Iterator it = trees.iterator();
        while (it.hasNext()) {
            CoreNode tree = (CoreNode) it.next();
            // Only user-defined trees can be unavailable; the other types are always treated as
            // available. An empty match gives true.
            if (isUserDefineable(tree.getTreeType())) {
                if (!tree.hasChild("view_attributes")) {
                    return false; 
                }
            }
        }
        return true;
    }

    /**
     * this method is for debugging purposes only - it returns the
     * names of the trees specified by the trees int.
     * @param trees a composite treeid
     * @return a string containing their names
     */
    public static String getDisplayNameForDebugPurposesOnly(int trees) {
        StringBuffer buf = new StringBuffer();
        boolean isInAllTrees = false;
        // When every source-tree bit is set, the bits are reported as one "All Source Trees" entry
        // instead of 24 names.
        if( (trees & 0x3FFFFCF0) == 0x3FFFFCF0) {
            isInAllTrees = true;
            // 0xC000030F is the complement of 0x3FFFFCF0, so this clears exactly the source-tree
            // bits.
            trees &= 0xC000030F;	//clear the bits so the if statement won't fire
        }
        // Stops at bit 29, the highest registered type. Bits 30 and 31 are never named, so
        // toString cannot throw here.
        for( int i=0x1; i<=0x20000000; i=i<<1 ) {	//int is 32 bits! so must shift up to bit 29
            if( (trees & i) != 0 ) {
                buf.append( toString(i) ).append( ", " );
            }
        }
        if( isInAllTrees ) {
            buf.append( "All Source Trees, " );
        }
        // Removes the trailing ", "; no set bits gives an empty string.
        if( buf.length() > 2 )
            return buf.substring( 0, buf.length()-2 );
        else
            return buf.toString();
    }

    public static String toString( int i ) throws TreeTypeUnknownException {
        TreeTypeNameAssociation assoc = TreeTypeNameAssociation.lookup(i);
        // Only single registered bits are accepted; use toStringSet for composites.
        if( assoc == null ) throw new TreeTypeUnknownException("\"" + i + "\" is not a valid tree type value");
        return assoc.name;
    }

    public static String toStringSet( int v ) throws TreeTypeUnknownException {
        StringBuffer buf = new StringBuffer();
        // Every bit 0 to 29 is registered, so toString succeeds; bits 30 and 31 are ignored.
        for( int i=0x1; i<=0x20000000; i=i<<1 ) {	//int is 32 bits! so must shift up to bit 29
            if( (v & i) != 0 ) {
                buf.append( toString(i) ).append( ", " );
            }
        }
        if( buf.length() > 2 )
            return buf.substring( 0, buf.length()-2 );
        else
            return buf.toString();
    }

    public static int toTreeType( String str ) throws TreeTypeUnknownException {
        TreeTypeNameAssociation assoc = TreeTypeNameAssociation.lookup(str);
        if( assoc == null ) throw new TreeTypeUnknownException("\"" + str + "\" is not a valid tree type name");
        return assoc.value.intValue();
    }

    public static int toTreeTypeSet( String str ) throws TreeTypeUnknownException {
        // Accepts comma-separated names with spaces around them. Example: "Cool, heat" gives 0x30.
        // One unknown name throws for the whole string.
        String[] parts = str.split(",");
        int result = 0;
        for( int i=0; i<parts.length; i++ ) {
            String part = parts[i].trim();
            result |= toTreeType(part);
        }
        return result;
    }

    public static class TreeTypeUnknownException extends CJRuntimeException {
        public TreeTypeUnknownException(String reason) {
            super(reason);
        }
    }
}
