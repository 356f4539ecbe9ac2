package com.callazo.green.builder.userinterface.graphical.association.tree;

import com.callazo.green.core.data.NodeType;

/**
 * Given a tree of AssociationTreeNodes this class will assign alias names to the tree nodes.
 * The first branch below the root will be named alphabetically and the second branch below it numerically.
 * The first level will be A, B, C ... and the second as A1, A2, A3 ... Alias for a branch node will be
 * continued down all of its children. Non-branch nodes will not have aliases.
 */
public class AliasGenerator {
	/**
	 * The counter is shared by every tree this generator processes, so a second addAlias call
	 * continues lettering after the first instead of restarting at A.
	 */
	private MyCounter areaCounter = new MyCounter();
	private class MyCounter {
		private int counter;
		public MyCounter(){
			counter = 0;
		}
		public void increment(){
			counter++;
		}
		public void decrement(){
			counter--;
		}
		public void reset(){
			counter = 0;
		}
		public int getCount(){
			return counter;
		}
		public String getNumericDisplay(){
			return String.valueOf(counter);	
		}
		/**
		 * Maps 1 to A and 26 to Z. Above 26 it yields two letters from quotient and remainder,
		 * e.g. 28 gives 28/26=1 and 28%26=2, so "AC". A count of 0 gives the character before 'A'.
		 */
		public String getAlphabeticDisplay(){
			if (counter <= 26)
				return Character.toString((char)(counter - 1 + 65));
			int numerator = counter / 26;
			int denominator = counter % 26;
			return Character.toString((char)(numerator - 1 + 65)) + Character.toString((char)(denominator + 65));
		}
	}

	/**
	 * Area or system nodes take the next letter from the shared counter. Category nodes take the
	 * parent's alias plus their index among siblings, so a parent without an alias gives a "null"
	 * prefix.
	 */
	private void addAlias(CoreNodeTreeNode root, AliasGenerator.MyCounter alphaCounter, AliasGenerator.MyCounter numericCounter) {
		// If current node is an area or system node an alphabetic alias is assigned,
		// which is necessary for root to be "A". Not all trees are rooted as "SYSTEM"
		if (root.getCoreNode().getNodeType() == 9
			|| root.getCoreNode().getNodeType() == 5) {
			alphaCounter.increment();
			root.setAlias(alphaCounter.getAlphabeticDisplay());
		}
		else if (NodeType.isInCategory(root.getCoreNode().getNodeType(), 8192) ) {
			numericCounter.increment();
			String ancestralAlias = ((CoreNodeTreeNode) root.getParent()).getAlias();
			root.setAlias(ancestralAlias + numericCounter.getNumericDisplay());
		}

		// New counter for each branch allows enumeration to start at 1 on each "area" branch.
		MyCounter branchCounter =  new MyCounter();
		for (int i =0; i < root.getChildCount(); i++){
			CoreNodeTreeNode childNode = (CoreNodeTreeNode)root.getChildAt(i);
			addAlias(childNode, alphaCounter, branchCounter);
		}
	}

	public AliasGenerator(){}

	public void addAlias(CoreNodeTreeNode treeNodeRoot){

		addAlias(treeNodeRoot, areaCounter, new MyCounter());
	}


}
