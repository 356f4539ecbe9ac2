/*
 * Immutable pair of a palette placement and an anchor control ID, which place applies to an
 * ItemLocator. Equality, hash code and text form come from reflection over both fields.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition;

import com.callazo.green.builder.common.arrangement.ItemLocator;
import com.callazo.green.builder.common.arrangement.ItemPlacement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class PaletteLocation {
	private final ItemPlacement itemPlacement;
	private final String anchorControlID;

	public PaletteLocation(ItemPlacement itemPlacement, String anchorControlID) {
		this.itemPlacement = itemPlacement;
		this.anchorControlID = anchorControlID;
	}

	public ItemPlacement getPlacement() {
		return itemPlacement;
	}

	public String getAnchorControlID() {
		return anchorControlID;
	}

	public void place(ItemLocator itemLocator) {
		// after and before position the item relative to the anchor ID, and first ignores the ID.
		// Any other placement, including null, falls through to last.
		if (itemPlacement == ItemPlacement.after) {
			itemLocator.after(anchorControlID);
		} else if (itemPlacement == ItemPlacement.before) {
			itemLocator.before(anchorControlID);
		} else if (itemPlacement == ItemPlacement.first) {
			itemLocator.first();
		} else {
			itemLocator.last();
		}
	}

	public boolean equals(Object that) {
		return EqualsBuilder.reflectionEquals(this, that);
	}

	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
	}
}
