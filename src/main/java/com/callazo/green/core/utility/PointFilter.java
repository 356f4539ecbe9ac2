/*
 * Supplies a tree walker filter that admits a node only when every configured criterion accepts
 * it, and chooses which children to descend into. Each nested criterion class is a stand-alone
 * predicate over node type, category and named children, and callers combine them by putting them
 * into the criteria list. Link nodes are followed to their target so the walker continues below
 * the linked node instead of the link itself.
 */
package com.callazo.green.core.utility;

import com.callazo.green.core.data.BACnetMicroblockAdapter;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalkerFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PointFilter implements TreeWalkerFilter {
	private List<FilterCriterion> criteria;

	public PointFilter(List<FilterCriterion> criteria) {
		this.criteria = criteria;
	}

	/**
	 * Criteria are ANDed in list order and evaluation stops at the first rejection; an empty list
	 * accepts every node.
	 */
	public boolean shouldProcessNode(CoreNode node) {
		boolean result = true;
		for (Iterator<FilterCriterion> it = criteria.iterator(); result && it.hasNext();) {
			FilterCriterion filterCriterion = it.next();
			result = filterCriterion.validate(node);
		}
		return result;
	}

	public List getFilteredChildren(CoreNode node) {
		short nodeType = node.getNodeType();
		// Node types 2 and 71 are handled as links; all other nodes return their own children of
		// category 510.
		if (nodeType != 2 && nodeType != 71) {
			return node.getChildrenByCategory(510, true);
		} else {
			// link nodes: take the children of the link target
			try {
				CoreNode linkNode = node.evalToNode("~target");
				return linkNode.getChildrenByCategory(48, true);
			} catch (CoreExpressionException cee) {
				// A target expression that cannot be evaluated yields null rather than an empty
				// list, so callers must handle null.
				return null;
			}
		}
	}
	
	public interface FilterCriterion {
		public boolean validate(CoreNode node);
	}
	
	public static class PhysicalTypePointCriterion implements FilterCriterion {
		public boolean validate(CoreNode node) {
			boolean result;
			// A category 64 node with an Expander_Number child is accepted whatever its node type;
			// otherwise only the listed node types pass.
			if (node.isInCategory(64) && node.hasChild(PointCollator.EXPANDER_NUMBER)) {
				result=true;
			} else {
				switch (node.getNodeType()) {
					case 241 :
					case 242 :
					case 243 :
					case 244 :
					case 256 :
					case 269 :
					case 270 :
					case 272 :
					case 277 :
					case 286 :
					case 287 :
						result = true;
						break;
					default :
						result = false;
						break;
				}
			}
			return result;
		}
	}
	
	public static class CalculationPointTypeCriterion implements FilterCriterion {
		public boolean validate(CoreNode node) {
			boolean result;
			switch (node.getNodeType()) {
				case 510 :
					result = true;
					break;
				default :
					result = false;
					break;
			}
			return result;
		}
	}
	
	public static class NetworkTypePointCriterion implements FilterCriterion {
		public boolean validate(CoreNode node) {
			boolean result;
			switch (node.getNodeType()) {
				case 506 :
				case 609 :
				case 610 :
				case 611 :
				case 612 :
				case 619 :
					result = true;
					break;
				default :
					// Node types outside the fixed list are still accepted when the central value
					// check accepts them.
					result = CentralValueUtil.isCentralValue(node);
			}
			return result;
		}
	}
	
	public static class EventPointCriterion implements FilterCriterion {
		public boolean validate(CoreNode node) {
			boolean result;
			// Node type 260 needs category 256 and a Notify_Type child; every other node needs
			// category 320 plus both Status_Flags and Notify_Type children.
			if (node.getNodeType() == 260) {
				result = (node.isInCategory(256)&& node.hasChild("Notify_Type"));
			} else {
				result = (node.isInCategory(320) && node.hasChild("Status_Flags") && node.hasChild("Notify_Type"));
			}
			return result;
		}
	}
	
	public static class TrendPointCriterion implements FilterCriterion {
		private static List<String> addPointDefs;
		
		static {
			addPointDefs = new ArrayList<String>(4);
			addPointDefs.add("m$bdtx1");
			addPointDefs.add("m$batx1");		
			addPointDefs.add("m$bdt2x1");		
			addPointDefs.add("m$bat2x1");
		}
		
		public boolean validate(CoreNode node) {
			boolean result;
			// A category 320 node with a Trend_Log child passes regardless of node type.
			if (node.isInCategory(320) && node.hasChild("Trend_Log")) {
				result = true;				
			} else {
				switch(node.getNodeType()) {
					case 211 :
						// Node type 211 passes only when its parent is node type 256.
						result = (node.getParent().getNodeType() == 256);
						break;
					case 252 :
						result = true;
						break;
					case 230 :		
						result = validateBTRN(node);
							break;			
					default:
						result = false;
						break;
				}
			}
			return result;
		}

		/**
		 * Accepts by parent node type first, and only for other parents reads the node's
		 * microblock type and checks it against the fixed list.
		 */
		private boolean validateBTRN(CoreNode node) {
			boolean result;
			switch(node.getParent().getNodeType()) {
				case 273 :
				case 282 :
				case 289 :
				case 508 :
				case 509 : 
				case 510 :
					result = true;
					break;
				default :
					// The microblock type must match one of the listed strings exactly, since
					// List.contains uses equals.
					result = addPointDefs.contains(new BACnetMicroblockAdapter(node).getMicroblockType());
					break;
			}
			return result;
		}
	}
	
	/**
	 * Accepts air flow points of node types 270, 274 and 277,
	 * and node type 256 only when includeUAirFlow is set.
	 */
	public static class AirFlowCriterion implements FilterCriterion {
		/**
		 * Fixed at construction; it alone decides whether node type 256 passes.
		 */
		private boolean includeUAirFlow;

		public AirFlowCriterion(boolean includeUAirFlow) {
			this.includeUAirFlow = includeUAirFlow;
		}
		
		public boolean validate(CoreNode node) {
			boolean result;
			switch(node.getNodeType()) {
				case 256:
					result = includeUAirFlow;
					break;
				case 270 :
				case 274 :
				case 277 :
					result = true;
					break;
				default :
					result = false;
					break;
			}
			return result;
		}
	}

}
