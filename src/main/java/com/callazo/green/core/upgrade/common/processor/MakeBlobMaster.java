package com.callazo.green.core.upgrade.common.processor;

import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIllegalOperationException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Installable processor that makes the node a blob master.  The process will either turn all the sub-nodes to blobs
 * for storage in a parent node or it put a tree of nodes under a parent which will be cleared and set to blob master
 *
 */
public class MakeBlobMaster implements Processor	{
	private String path;

	public MakeBlobMaster(Element sourceElem)	{
		// Optional; when absent the processor converts the node it is run on.
		path = sourceElem.getAttributeValue("path");
	}
    public void execute(CoreNode node)	{
		CoreNode useNode = node;
		if (path != null) {		//A path was declared so evaluate it
			try {
				useNode = node.evalToNode(path);
			} catch (CoreExpressionException e) {
				throw new UpgradeFailedException("Failed to evalute path \"" + path + "\"", e);
			}
		}

		// If the node is already a blob master then there is nothing to do.  Just use the existing blobs
		if (useNode.getIsBlobMaster())
			return;

		try	{
			//validate that the selected node does not have global reference names under it, not allowed in blob trees
			assertNoGlobalRefsUnderRoot(useNode);
			//validate that no other nodes in the system have objects pointing to one of the child nodes
			assertNoToLinks(useNode);

			// OK, now assemble the blob tree
			final CoreNode useParent = useNode.getParent();
			// Children are parked under a uniquely named sibling so the blob master flag can be
			// set on a node with no children; they are then cloned back under it, which stores
			// them as blobs, and the temporary node is deleted.
			final CoreNode tmpNode = useParent.createChild((short) 37, useParent.makeUniqueRefName("~tmpnode"));
			for (Iterator it = useNode.getChildren().iterator(); it.hasNext();) {
				((CoreNode) it.next()).setParent(tmpNode);
			}
			// Must be set after the children are moved out and before they are cloned back, or the
			// clones would not become blobs.
			useNode.setFlag(CoreNode.IS_BLOB_MASTER, true);
			for (Iterator it = tmpNode.getChildren().iterator(); it.hasNext();) {
				((CoreNode) it.next()).clone(useNode);
			}
			tmpNode.delete();
		} catch (CoreIllegalOperationException e)	{
			throw new UpgradeFailedException("Error while converting tree to a blob tree", e);
		} catch (CoreDatabaseException e)	{
			throw new UpgradeFailedException("Error while converting tree to a blob tree", e);
		}
	}

	private void assertNoGlobalRefsUnderRoot(CoreNode rootNode)	{
		final List<String> globals = new ArrayList<String>();

		TreeWalker walker = new TreeWalker(true)	{
			protected void process(CoreNode node) throws Exception {
				// The root itself may keep a global reference name; only descendants are rejected.
				// All offenders are collected so the failure lists every name at once.
				if (node != rootNode && RefName.isGlobal(node.getReferenceName()))
					globals.add(node.getReferenceName());
			}
		};

		try	{
			walker.start(rootNode);

			if (!globals.isEmpty())
				throw new UpgradeFailedException("Cannot make "+rootNode+" a blob master when has descendants with global reference names "+globals+".");
		} catch (TreeWalkerException e) {
 			throw new UpgradeFailedException("Error while looking for global references under tree being converted to a blob tree", e);
		}
	}

	private void assertNoToLinks(CoreNode node)	{
		for (Iterator it = node.getChildren().iterator(); it.hasNext();) {
			CoreNode child = (CoreNode) it.next();
			LinkTable linkTable = node.getSession().linkTable;
			// A prefix match on each child's full path catches links into any descendant, not just
			// the direct child. Any link at all fails the whole conversion.
			Collection links = linkTable.findLinksToStartsWith(child.getFullPath(), (short) 0);
			List<String> linkNames = new ArrayList<String>();
			if (!links.isEmpty())	{
				for (final Object link1 : links) {
					final LinkTable.LinkData link = (LinkTable.LinkData) link1;
					linkNames.add(link.getName());
				}

				throw new UpgradeFailedException("Case not handled where links point into the tree being converted to a blob tree.  Links: "+linkNames);
			}
		}
	}
}
