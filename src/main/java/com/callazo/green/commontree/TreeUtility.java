package com.callazo.green.commontree;

import com.callazo.green.core.data.CoreNode;

public class TreeUtility	{
	/**
	 * Return true if ref1 is the same node as ref2.
	 * @param ref1
	 * @param ref2
	 * @return true if ref1 = ref2, by dbid.
	 */
	public static boolean equals(CoreNode ref1, CoreNode ref2) {
		// Identity is by dbid, so copies of the same node from different sessions compare equal.
		// Null arguments throw.
		return ref1.getDbid() == ref2.getDbid();
	}

}
