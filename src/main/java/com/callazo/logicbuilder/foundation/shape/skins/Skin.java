/*
 * Groups the three kinds of skin; the microblock skin is picked per primitive shape.
 */
package com.callazo.logicbuilder.foundation.shape.skins;

import com.callazo.logicbuilder.foundation.shape.primitives.PrimitiveShape;

public interface Skin {
	MicroblockSkin getMicroblockSkin(PrimitiveShape shape);
	WireSkin getWireSkin();
	LabelSkin getLabelSkin();
}
