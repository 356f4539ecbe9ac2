/*
 * Walks two dom4j trees in step, in document order: first child, else next sibling, else the next
 * sibling of the nearest ancestor that has one. Nodes that are neither elements nor text are
 * skipped, and so is whitespace-only text when ignoreWhitespace is set. Each aligned pair goes
 * through areNodesEqual, which hands elements on to the name and attribute checks. Every mismatch
 * is added to the Differences given to the constructor, so entries pile up across calls on one
 * instance. findDifferencesBetweenSubtrees finds where each subtree ends and then hands the walk
 * to findDifferencesInRange.
 */
package com.callazo.salamander.common;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

public class Dom4jComparisonUtility
{
	/**
	 * Decides only which nodes the walk skips; text that is compared is still matched exactly,
	 * whitespace included.
	 */
	private boolean ignoreWhitespace = true;
	/**
	 * Shared sink for every mismatch this instance records; nothing here clears it.
	 */
	private Differences differences = null;
	
	public Dom4jComparisonUtility(Differences differences) {
		this.differences = differences;
	}
	public Differences getDifferences() {
		return differences;
	}
	
	public void setIgnoreWhitespace(boolean ignoreWhitespace) {
		this.ignoreWhitespace = ignoreWhitespace;
	}
	
	/**
	 * Compares node1 and node2 plus everything under them, stopping at the first valid node after
	 * each subtree; returns false at once if either is null.
	 */
	public boolean findDifferencesBetweenSubtrees(Node node1, Node node2)
	{
		if(node1 == null || node2 == null)
			return false;
		
		Node endNode1 = getNodeAfterSubtree(node1);
		Node endNode2 = getNodeAfterSubtree(node2);
		return findDifferencesInRange(node1, node2, endNode1, endNode2);
	}
	/**
	 * Returns the first valid node after node's whole subtree: its next sibling, else the next
	 * sibling of the nearest ancestor that has one. For <a><b/><c/></a>, b's subtree ends at c,
	 * while c's ends at a's next sibling, or null if a has none.
	 */
	private Node getNodeAfterSubtree(Node node)
	{
		Node nextNode = getNextSibling(node);
		Node parentNode = node.getParent();
		while(nextNode == null && parentNode != null) {
			nextNode = getNextSibling(parentNode);
			parentNode = parentNode.getParent();
		}
		// Skips forward past an invalid node so the result is the same node getNextValidNode will
		// reach, because findDifferencesInRange spots the end of a subtree by object identity.
		if(nextNode != null && ((nextNode.getNodeType() != Node.ELEMENT_NODE && nextNode.getNodeType() != Node.TEXT_NODE)
				|| (ignoreWhitespace && isNodeAllWhitespace(nextNode))))
			nextNode = getNextValidNode(nextNode);
		return nextNode;
	}
	/**
	 * Compares the current pair, then steps both walks one valid node forward and repeats; the
	 * result is true once the Differences holds any entry, including ones recorded before this
	 * call.
	 */
	public boolean findDifferencesInRange(Node node1, Node node2, Node nextSubTreeNode1, Node nextSubTreeNode2)
	{
		// Each pass compares the current pair, then moves both walks on; it stops once either walk
		// runs out or reaches its subtree's end.
		boolean more = true;
		while(more) {
			more = false;
			// The boolean result is not needed, since mismatches are recorded in differences as a
			// side effect.
			areNodesEqual(node1, node2);

			node1 = getNextValidNode(node1);
			node2 = getNextValidNode(node2);
			// One tree ran out of nodes while the other still has some.
			if(node1 == null && node2 != null) {
				differences.add(node1, node2, "node1 is null, but node2 is not");
			}
			
			else if(node1 != null && node2 == null) {
				differences.add(node1, node2, "node1 is valid, but node is null");
			}
			
			else if(node1 == nextSubTreeNode1 || node2 == nextSubTreeNode2) {
				// the end of a subtree has been reached
				if(node1 != nextSubTreeNode1 || node2 != nextSubTreeNode2)
					differences.add(node1, node2, "Subtrees are not the same length");
			}
			else {
				// Both walks are still inside their subtrees, so the next pair gets compared.
				more = true;
			}
		}
		
		if(differences.getCount() > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Finds the pre-order successor and, if it is invalid, calls itself again from there. For an
	 * element whose only child is whitespace text, that text is skipped and the result is the
	 * element's next sibling. Returns null at the end of the document.
	 */
	public Node getNextValidNode(Node currentNode)
	{
		Node nextNode = null;
		
		nextNode = getFirstChild(currentNode);
		if(nextNode == null) {
			nextNode = getNextSibling(currentNode);
		}
		if(nextNode == null) {
			// With no child and no sibling, climbs the ancestors until one of them has a following
			// sibling.
			Node parentNode = currentNode.getParent();
			while(parentNode != null && nextNode == null) {
				nextNode = getNextSibling(parentNode);
				parentNode = parentNode.getParent();
			}
		}
		
		if(nextNode != null) {
			int nodeType = nextNode.getNodeType();
			boolean keepSearching = false;
			if(nodeType != Node.ELEMENT_NODE && nodeType != Node.TEXT_NODE)
				keepSearching = true;
			else {
				if(ignoreWhitespace && isNodeAllWhitespace(nextNode)) {
					keepSearching = true;
				}
			}
			if(keepSearching)
				nextNode = getNextValidNode(nextNode);
		}
		
		return nextNode;
	}
	/**
	 * Only elements are asked for children; the catch turns an out-of-range index on an empty
	 * element into null.
	 */
	private Node getFirstChild(Node currentNode)
	{
		Node firstChild = null;
		if(currentNode.getNodeType() == Node.ELEMENT_NODE) {
			try {
				firstChild = ((Element) currentNode).node(0);
			}
			catch (IndexOutOfBoundsException idxEx) {
				firstChild = null;
			}
		}
		return firstChild;
	}
	/**
	 * Finds currentNode's position by scanning its parent's child list with equals, then returns
	 * the node after it. Each call is linear in the number of siblings. With no parent, as the
	 * last child, or on any exception, it returns null.
	 */
	private Node getNextSibling(Node currentNode)
	{
		Node nextNode = null;
		try {
			Element parentNode = currentNode.getParent();
			if(parentNode != null) {
				Iterator iter = parentNode.nodeIterator();
				boolean found = false;
				int nodeIndex = 0;
				while (iter.hasNext() && !found) {
					Node iterNode = (Node) iter.next();
					if (currentNode.equals(iterNode)) {
						found = true;
					} else
						nodeIndex++;
				}
				if (found && nodeIndex + 1 < parentNode.nodeCount()) {
					nextNode = parentNode.node(nodeIndex + 1);
				}
			}
		}
		catch(Exception ex) {
			nextNode = null;
		}
		return nextNode;
	}
	
	/**
	 * Only text nodes qualify; trim strips spaces, tabs and newlines, so empty text also counts.
	 * For example " \n\t" gives true.
	 */
	public static boolean isNodeAllWhitespace(Node node)
	{
		boolean isAllWhitespace = false;
		if(node.getNodeType() == Node.TEXT_NODE) {
			String value = node.getText();
			if(value.trim().length() == 0)
				isAllWhitespace = true;
		}
		return isAllWhitespace;
	}
	
	/**
	 * Text nodes must match exactly, whitespace included; pairs of differing or other node types
	 * return false, and text mismatches and differing types are recorded here.
	 */
	public boolean areNodesEqual(Node node1, Node node2)
	{
		// A pair of two nulls counts as equal and records nothing.
		if(node1 == null && node2 == null)
			return true;
		if(node1 == null || node2 == null)
			return false;
		int node1Type = node1.getNodeType();
		int node2type = node2.getNodeType();
		if(node1Type == Node.ELEMENT_NODE && node2type == Node.ELEMENT_NODE) {
			return areElementsEqual((Element) node1, (Element) node2);
		}
		else if(node1Type == Node.TEXT_NODE && node2type == Node.TEXT_NODE) {
			String value1 = node1.getText();
			String value2 = node2.getText();
			if(value1.equals(value2))
				return true;
			else
				differences.add(node1, node2, "Text content is different");
		}
		else if(node1Type != node2type) {
			differences.add(node1, node2, "Node types are different");
		}
		return false;
	}
	/**
	 * getName compares names without their namespace. Children are not checked here, because the
	 * walk reaches them on its own. A name mismatch skips the attribute check.
	 */
	public boolean areElementsEqual(Element element1, Element element2)
	{
		String name1 = element1.getName();
		if(name1.equals(element2.getName())) {
			return areAttributesEqual(element1, element2);
		}
		else {
			differences.add(element1, element2, "Element names are not equal");
			return false;
		}
	}
	/**
	 * Checks the counts first, then looks up each attribute of element1 by name in element2, so
	 * order does not matter: a="1" b="2" equals b="2" a="1". It stops at the first mismatch, so
	 * each element pair records at most one attribute difference.
	 */
	public boolean areAttributesEqual(Element element1, Element element2)
	{
		boolean equal = false;
		int count1 = element1.attributeCount();
		int count2 = element2.attributeCount();
		if(count1 != count2)
			differences.add(element1, element2, "Number of attributes are not the same");
		else {
			equal = true;
			Iterator iter = element1.attributeIterator();
			while (iter.hasNext() && equal) {
				Attribute attribute1 = (Attribute) iter.next();
				Attribute attribute2 = element2.attribute(attribute1.getName());
				if(attribute2 == null) {
					differences.add(attribute1, attribute2, "attribute1 doesn't appear in both elements");
					equal = false;
				}
				else {
					String value1 = attribute1.getValue();
					String value2 = attribute2.getValue();
					if(!value1.equals(value2)) {
						differences.add(attribute1, attribute2, "Attribute values don't equal");
						equal = false;
					}
				}
			}
		}
		return equal;
	}
	/**
	 * Works on the list passed in, not on the differences field, and casts each entry to String.
	 * Output is a header line, then one line per entry.
	 */
	public String differencesToString(List differences)
	{
		if(differences.isEmpty())
			return "No differences found!";
		String result = "";
		
		Iterator iter = differences.iterator();
		result = result + "-- Differences -- " + "\n";
		while(iter.hasNext()) {
			String difference = (String) iter.next();
			result = result + difference + "\n";
		}
		return result;
	}
}
