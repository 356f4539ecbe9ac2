/*
 * Pairs a microblock's unique ID, read once at construction, with an index; no reference to the
 * microblock is kept, and toString prints the index, " - ", then the ID.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.microblock.Microblock;

/**
 * Records a removed Microblock's unique ID together with its index.
 */
public class RemovedMicroblockIndex {
	private long uniqueID;
	private int index;

	public RemovedMicroblockIndex(Microblock microblock, int index) {
		uniqueID = microblock.getUniqueID();
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public long getUniqueID() {
		return uniqueID;
	}

	public String toString() {
		return index + " - " + uniqueID;
	}
}
