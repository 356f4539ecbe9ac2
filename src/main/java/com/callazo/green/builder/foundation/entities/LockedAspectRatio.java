/*
 * Reports whether an item's aspect ratio is locked.
 */
package com.callazo.green.builder.foundation.entities;

public interface LockedAspectRatio {
	boolean isAspectRatioLocked();
}
