package com.callazo.green.commontree;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.sourcetree.SourceTreeException;

/**
 * A source tree is representable using these properties: a tree type, a view type,
 * a tree category and a display name.
 */
public class TreeProperties {
	/**
	 * This is the corenode that all view attributes are stored under.
	 */
	public final static String VIEW_ATTRIBUTES_CORENODE_KEY = "view_attributes";

	/**
	 * This is the tree type corenode that records which tree type a source tree is.
	 */
	private final static String TREE_TYPE_CORENODE_KEY = "tree_type";

	/**
	 * This is the view type corenode.
	 */
	private final static String VIEW_TYPE_CORENODE_KEY = "view_type";

	/**
	 * This is the tree category corenode.
	 */
	private final static String TREE_CATEGORY_CORENODE_KEY = "tree_category";

	/**
	 * This is the display name corenode. It is saved with the same value as the
	 * tab name corenode.
	 */
	private final static String DISPLAY_NAME_CORENODE_KEY = "display_name";

	/**
	 * This is the tab name corenode. The display name is read back from it.
	 */
	private final static String TAB_NAME_CORENODE_KEY = "tab_name";

	/**
	 * Fixed upper bound on the number of source trees.
	 */
	public static final int SOURCE_TREE_LIMIT = 20;

	/**
	 * Base name for the reference names of user defined views.
	 */
	public static final String TREE_REF_NAME_PREFIX = "user_defined_";
	/**
	 * Default tab name for user-defined source trees.
	 */
    public static final String IDS_USER_DEFINED_SOURCE_TREE_DEFAULT_TREE_NAME = "New Source";
	/**
	 * The tree type, view type and tree category are stored as decimal strings under
	 * view_attributes and parsed back on read.
	 */
	private int treeType;
	private int viewType;
	private int treeCategory;
	private String displayName;
	private static final CJTrace trace = new CJTrace(TreeProperties.class);

	/**
	 * Instantiate a TreeProperties to be written out or displayed to the user.
	 * @param treeType
	 * @param viewType
	 * @param treeCategory
	 * @param tabName
	 */
	public TreeProperties(int treeType, int viewType, int treeCategory,
			String tabName)	{
		this.treeType = treeType;
		this.viewType = viewType;
		this.treeCategory = treeCategory;
		this.displayName = tabName;
	}

	public int getTreeType()	{ return treeType; }
	public int getViewType()	{ return viewType; }
	public int getTreeCatagory()	{ return treeCategory; }
	public String getDisplayName()	{ return displayName; }
	/**
	 * Change the name of the display name for this source tree.
	 * @param newTabName New tab name to use.
	 */
	public void setDisplayName(String newTabName) {
		this.displayName = newTabName;
	}
	/**
	 * Return the tree properties of the source tree with the specified name, or
	 * null if there is no source tree with that name.
	 * @param session tree session to pull the tree off of.
	 * @param treeName name of the tree to pull up properties on
	 * @return the properties of the tree, if there is a source tree at the root under /trees[treename]
	 */
	public static TreeProperties getSourceTreeProperties(CoreDataSession session, String treeName) {
		final CoreNode treeNode = getTreeRootNode(session, treeName);
		if (treeNode != null)
			return getSourceTreeProperties(treeNode);
		else
			return null;
	}

	/**
	 * Return the tree properties of the specified tree root node. User-defineable
	 * trees have their properties read from their view_attributes; the built-in
	 * tree types get their predefined properties. Any other tree type gives null.
	 * @param treeNode node to check for source tree properties
	 * @return Tree Properties of the specified tree node
	 */
	public static TreeProperties getSourceTreeProperties(CoreNode treeNode) {
		// User-defineable types read their properties from storage. The built-in types are
		// single-bit values from 1 to 128, each mapped to a fixed constant, and any other type
		// yields null.
		if (TreeType.isUserDefineable(treeNode.getTreeType())) {
			return readCustomSourceTreeProperties(treeNode);
		} else {
			switch (treeNode.getTreeType()) {
			case 1:
				return TreePropertyConstants.GEOGRAPHIC_VIEW_ATTRIBUTES;
			case 2:
				return TreePropertyConstants.NETWORK_VIEW_ATTRIBUTES;
			case 4:
				return TreePropertyConstants.GROUPS_VIEW_ATTRIBUTES;
			case 8:
				return TreePropertyConstants.CONFIG_VIEW_ATTRIBUTES;
			case 16:
				return TreePropertyConstants.COOL_VIEW_ATTRIBUTES;
			case 32:
				return TreePropertyConstants.HEAT_VIEW_ATTRIBUTES;
			case 64:
				return TreePropertyConstants.DEMAND_VIEW_ATTRIBUTES;
			case 128:
				return TreePropertyConstants.ENVIRONMENTAL_INDEX_VIEW_ATTRIBUTES;
			default:
				return null;
			}
		}
	}

	/**
	 * Read the custom source tree properties from a source tree root node
	 * if possible. If no custom source tree view attributes exist, return
	 * null.
	 * @param treeNode a source tree root node
	 * @return custom source tree properties, or null if no custom source tree.
	 */
	public static TreeProperties readCustomSourceTreeProperties(CoreNode treeNode) {
		// Only source trees keep a view_attributes child. A non-source tree is logged as a
		// critical error and gives null.
		if(!TreeType.isSourceTree(treeNode.getTreeType()))	{
			treeNode.getSession().getUserSession().logCriticalError(1010,
					"Called readCustomSourceTreeProperties on non-source tree.", false);
			return null;
		}
		try{
			// A missing view_attributes child means there is no custom tree and yields null. Any
			// failure while reading the values, such as a missing child or a number that won't
			// parse, also yields null.
			final CoreNode viewAttributeNode = treeNode.getChild(VIEW_ATTRIBUTES_CORENODE_KEY);
			final int treeType = getIntegerValue(viewAttributeNode,	TREE_TYPE_CORENODE_KEY);
			final int viewType = getIntegerValue(viewAttributeNode,	VIEW_TYPE_CORENODE_KEY);
			final int treeCategory = getIntegerValue(viewAttributeNode, TREE_CATEGORY_CORENODE_KEY);
			// The display name is read from tab_name, not display_name. save() writes the same
			// text to both.
			final String displayName = getStringValue(viewAttributeNode, TAB_NAME_CORENODE_KEY);
			return new TreeProperties(treeType, viewType, treeCategory, displayName);
		} catch (CoreNotFoundException e)	{
			/* No custom tree attached, return null */
			return null;
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Create a default TreeProperties for a user-defined tree with the specified tree type.
	 * @param treeType the tree type to associate with the view.
	 * @return Default properties of a user-defined source tree.
	 */
    public static TreeProperties createDefaultUserDefinedSourceTreeProperties(int treeType) {
	   // The view type reuses the tree type. For example, tree type 16 gives view type 16,
	   // category 8 and the name "New Source".
	   return new TreeProperties(
			   treeType,
			   treeType, // view type same as tree type
			   8,
			   IDS_USER_DEFINED_SOURCE_TREE_DEFAULT_TREE_NAME);
	}

	/**
	 * Get the string value of the node with the specified reference name that is a child of
	 * the specified parent node.
	 * @param parentNode parent of the child to pull the value off of
	 * @param soughtChildsReferenceName reference name of the child to pull the value off of
	 * @return string value off of the value attribute of the specified sought child.
	 * @throws SourceTreeException if no matching child or the value of that child could not
	 * be determined.
	 */
	private static String getStringValue(CoreNode parentNode, String soughtChildsReferenceName)
	throws SourceTreeException	{
		// Any lookup failure is printed and then reported as SourceTreeException, so callers only
		// see one exception type.
		String value = null;
		try {
			CoreNode childNode = parentNode.getChild(soughtChildsReferenceName);
			value = childNode.getAttribute(CoreNodeConstants.VALUE);
		} catch(Exception e)	{
			e.printStackTrace();
		}
		if(value == null)
			throw new SourceTreeException();
		return value;
	}

	/**
	 * Get the integer value of the child with the specified reference name that's
	 * a child node of the specified parent.
	 * @param parentNode Parent node to pull the integer value off
	 * @param childReferenceName reference name of the integer value.
	 * @return integer value off of the attribute "value"
	 * @throws SourceTreeException If a matching child/value cannot be found.
	 */
	private static int getIntegerValue(CoreNode parentNode,
			String childReferenceName) throws SourceTreeException {
		final String value = getStringValue(parentNode, childReferenceName);
		// A stored value that is not a decimal integer throws NumberFormatException, which is not
		// caught here.
		return Integer.parseInt(value);
	}

	/**
	 * Save the source tree properties of this object under the root node of the
	 * tree with this object's tree type.
	 * @param session Session for root node lookup and node creation
	 * @return true if the source tree properties were saved, false if there is no
	 * matching tree or a value couldn't be written.
	 */
	public boolean save(final CoreDataSession session) {
		// The tree is found by its tree type attribute, not by name. When no tree of that type
		// exists, nothing is written.
		final CoreNode treeRoot = getTreeRootNode(session, treeType);
		if(treeRoot == null) {
			return false;
		} else {
			try {
				CoreNode viewAttributesRoot;
				try {
					viewAttributesRoot = treeRoot.getChild(VIEW_ATTRIBUTES_CORENODE_KEY);
				} catch(CoreNotFoundException e)	{
					// The view_attributes node is created on first save and reused after that.
					viewAttributesRoot = treeRoot.createChild((short) 503,
							VIEW_ATTRIBUTES_CORENODE_KEY);
				}
		        setValueOfChildNode(viewAttributesRoot, TREE_TYPE_CORENODE_KEY,
		        		Integer.toString(treeType));
		        setValueOfChildNode(viewAttributesRoot, VIEW_TYPE_CORENODE_KEY,
		        		Integer.toString(viewType));
		        setValueOfChildNode(viewAttributesRoot, TREE_CATEGORY_CORENODE_KEY,
		        		Integer.toString(treeCategory));
		        // The display name is written under both keys so that reads, which use tab_name,
		        // stay consistent with display_name.
		        setValueOfChildNode(viewAttributesRoot, DISPLAY_NAME_CORENODE_KEY,
		        		displayName);
		        setValueOfChildNode(viewAttributesRoot, TAB_NAME_CORENODE_KEY,
		        		displayName);
		        return true;
			} catch (CJDataValueException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Set the value of the child with the specified reference name under the
	 * specified parent node, creating the child if it doesn't exist.
	 * @param parent parent node to obtain the child node off of
	 * @param referenceName child node of the specified parent to set the
	 * value of, by reference name.
	 * @param nodeValue The value to set the child node's value to.
	 * @throws CJDataValueException
	 */
	private void setValueOfChildNode(CoreNode parent, String referenceName,
			String nodeValue) throws CJDataValueException {
		CoreNode child;
		try {
			child = parent.getChild(referenceName);
		} catch (CoreNotFoundException e) {
			// Missing value children are created, so save() also works on a partly written
			// view_attributes node.
			child = parent.createChild((short) 407, referenceName);
		}
		child.setAttribute(CoreNodeConstants.VALUE, nodeValue);
	}

	/**
	 * Set the reference name of the specified tree to the specified reference name.
	 * @param treeNode the node to change the name of, presumably
	 * a source tree.
	 * @param newName name to change the source tree's reference name to.
	 * @throws CJDataValueException if name is invalid.
	 */
	public void setNodeReferenceName(CoreNode treeNode, String newName) throws CJDataValueException {
		treeNode.setReferenceName(newName);
	}

	/**
	 * Remove the custom source tree properties of the tree specified by the
	 * root node by deleting the view_attributes under that root node, if
	 * that exists. The tree must be user-defineable.
	 * @param treeRootNode Root node of the source tree.
	 */
    public static void removeCustomSourceTree(CoreNode treeRootNode) {
		// The check here is isUserDefineable, while the read path checks isSourceTree. Other tree
		// types are logged and left untouched.
		if(!TreeType.isUserDefineable(treeRootNode.getTreeType()))	{
			treeRootNode.getSession().getUserSession().logCriticalError(1010,
					"Called removeCustomSourceTree on non-source tree.", false);
			return;
		}
        CoreNode viewAttributeNode;
		try {
			viewAttributeNode = treeRootNode.getChild(VIEW_ATTRIBUTES_CORENODE_KEY);
		} catch (CoreNotFoundException e) {
			/* If I don't exist, it's been deleted already */
			return;
		}
 		try {
			// A delete failure is only traced, so the caller cannot tell whether the delete
			// succeeded.
			viewAttributeNode.delete();
		} catch (CoreDatabaseException e) {
			if(trace.general)
				trace.error("Attempting to delete tree: " + e.toString());
		}
    }
	/**
	 * @param session Session for node fetching.
	 * @param treeType Tree type to filter on
	 * @return the tree of the specified tree type, or null if no such
	 * tree exists in that session.
	 */
	public CoreNode getTreeRootNode(CoreDataSession session, int treeType) {
		final CoreNode treesNode = session.getExpectedNode("/trees");
		try {
			// The tree type is matched as its decimal string. The first child carrying that value
			// is returned.
			return treesNode.getChildByAttribute(CoreNode.TREE_TYPE, Integer.toString(treeType));
		} catch (CoreNotFoundException e) {
			return null;
		}
	}

	/**
	 * @param session Session for node fetching.
	 * @param treeName Tree name, by reference name
	 * @return the tree with the given reference name, or null if no such tree
	 * exists in that session.
	 */
	public static CoreNode getTreeRootNode(CoreDataSession session, String treeName) {
		final CoreNode treesNode = session.getExpectedNode("/trees");
		try {
			// The tree is looked up by reference name directly under /trees.
			return treesNode.getChild(treeName);
		} catch (CoreNotFoundException e) {
			return null;
		}
	}

	@Override
	public String toString()	{
		return displayName + " " + TreeType.toString(treeType)
		+ " view type: " + viewType + " tree category: " + treeCategory;
	}
}
