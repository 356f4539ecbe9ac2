/*
 * Gives read and write access to an item's minimum dimensions.
 */
package com.callazo.green.builder.foundation.entities;

import java.awt.Dimension;

public interface MinimumSize {
	Dimension getMinimumSize();
    void setMinimumSize(Dimension minimumSize);
}
