/*
 * Declares the LogicBuilder label skin, which inherits all label painting unchanged.
 */
package com.callazo.logicbuilder.foundation.shape.skins.logicbuilder;

import com.callazo.logicbuilder.foundation.shape.skins.classic.EikonLabelSkin;

public class LogicBuilderLabelSkin extends EikonLabelSkin {
}
