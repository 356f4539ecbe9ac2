package com.callazo.green.core.utility;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class ReferenceNameHelper {
	public static String generateUniqueReferenceName(String referenceNameBase, CoreNode nodeToReceiveReferenceName) {

		// Different nodes can have the same name, so a name is only reused
		// when the child found under it is the node itself.

		if (referenceNameBase==null || referenceNameBase.equals("")){
			// An empty or null base returns "" without looking at the parent.
			return "";
		}

		CoreNode parentNode = nodeToReceiveReferenceName.getParent();
		int counter = 1;
		String referenceName = referenceNameBase;
		// Tries base, base2, base3 and so on. It returns the first name that is unused or already
		// held by this node, so a node keeps its current name. Starting at counter 1 means the
		// first suffix tried is 2.
		while (true){
			try {
				CoreNode foundNode = parentNode.getChild(referenceName);
				if (foundNode == nodeToReceiveReferenceName) {
					return referenceName;
				}
				counter++;
				referenceName = referenceNameBase + counter;
			} catch (CoreNotFoundException e) {
				break;
			}
		}

		return referenceName;
	}
}
