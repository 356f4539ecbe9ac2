package com.callazo.green.builder.userinterface.graphical.association.tree;

import com.callazo.green.builder.userinterface.graphical.system.SystemIcon;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node representing a CoreNode. Its children are loaded
 * from the database when the node is created.
 */
public class CoreNodeTreeNode extends DefaultMutableTreeNode implements AssociationTreeNode
{
	private ImageIcon icon = null;
	private String aliasName = null;
	protected Locale locale = null;

	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}

	/**
	 * Creates a new instance of CoreNodeTreeNode
	 *
	 * @param coreNode the CoreNode to represent in the tree
	 */
	public CoreNodeTreeNode(CoreNode coreNode)
	{
		this(coreNode, null);
	}

	public CoreNodeTreeNode(CoreNode coreNode, Locale locale)
	{
		this(coreNode, locale, null);
	}

	/**
	 * Creates a new instance of CoreNodeTreeNode, loads its children and
	 * assigns aliases if an alias generator is given.
	 *
	 * @param coreNode the CoreNode to represent in the tree
	 * @param locale the locale to use
	 * @param aliasGenerator the generator of aliases, may be null
	 */
	public CoreNodeTreeNode(CoreNode coreNode, Locale locale, AliasGenerator aliasGenerator)
	{
		super(coreNode);
		// The icon is looked up once at construction and doesn't follow later changes to the
		// CoreNode.
		icon = SystemIcon.getIconForNodeType(getCoreNode());
		this.locale = locale;
		// Children are built recursively and eagerly. Constructing a root loads its whole subtree
		// before any alias is assigned.
		loadTree(this);
		if (aliasGenerator != null)
		{
			// Aliases run after loading because the generator walks the finished child list. Child
			// nodes are built without a generator, so only this node starts a pass.
			aliasGenerator.addAlias(this);
		}
	}

	/**
	 * Get the node that we represent
	 *
	 * @return a CoreNode
	 */
	public CoreNode getCoreNode()
	{
		return (CoreNode) getUserObject();
	}

	/**
	 * Determines if this node is expandable.<br>
	 *
	 * @return true if there are children, false otherwise
	 */
	public boolean isExpandable()
	{
		return getChildCount() > 0;
	}

	/**
	 * Adds a tree node for each child of the given node's CoreNode.
	 * Each child loads its own children in turn.
	 */
	protected void loadTree(CoreNodeTreeNode coreTreeNode)
	{
		CoreNode node = coreTreeNode.getCoreNode();

		// Nodes in this category are treated as leaves and their children are never loaded.
		if (node != null && !node.isInCategory(2097152))
		{
			// Which child category is listed depends on whether the node lies in tree 1.
			int category = node.isInTree(1) ? 2 : 4;
			List children = CoreNode.sort(node.getChildrenByCategory(category));
			int treeIndex = 0;
			Iterator iterator = children.iterator();
			while (iterator.hasNext())
			{
				CoreNode child = (CoreNode) iterator.next();
				// nodes of this type are shown as their target; skipped if it can't be found
				if (child.getNodeType() == 2)
				{
					try
					{
						child = child.getCoreNodeAttribute(CoreNode.TARGET);
						CoreNodeTreeNode newChildNode = new CoreNodeTreeNode(child, locale);
						coreTreeNode.insert(newChildNode, treeIndex++);
						continue;
					}
					catch (CoreNotFoundException e)
					{
						continue;
					}
				}
				CoreNodeTreeNode newChildNode = new CoreNodeTreeNode(child, locale);
				coreTreeNode.insert(newChildNode, treeIndex++);
			}
		}
	}
	
	/**
	 * @see Object#toString
	 */
	public String toString()
	{
		String ret = null;
		if (getCoreNode() != null) 
		{
			// Returns null when there is no CoreNode, so getLabel can be null too.
			ret = getCoreNode().getDisplayName();
		}
		return ret;
	}
	

	public boolean canHaveVariableColor()
	{
		boolean ret = false;
		if (getCoreNode() != null) 
		{
			CoreNode node = getCoreNode();
			if( NodeType.isInCategory( node.getNodeType(), 2097152 ) ||
				NodeType.isInCategory( node.getNodeType(), 4096 ) )
			{
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Gets the alias of this node
	 * @return a String
	 */
	public String getAlias(){
		return aliasName;
	}
	public void setAlias(String alias){
		aliasName = alias;
	}

	/**
	 * Gets a label. Use this label for display ONLY. This is rarely a
	 * representation of to path
	 */
	public String getLabel()
	{
		return toString();
	}

	/**
	 * Returns a String that is representing the path of this node in it's
	 * database.
	 */
	public String getValue()
	{
		// Throws if the user object is null, unlike toString and canHaveVariableColor, which check
		// for it.
		return getCoreNode().getFullPath();
	}

	// *********************
	// Overrides
	/**
	 * Get the icon to represent this node.
	 *
	 * @return the icon to represent this node.
	 */
	public ImageIcon getIcon()
	{
		return icon;
	}

}
