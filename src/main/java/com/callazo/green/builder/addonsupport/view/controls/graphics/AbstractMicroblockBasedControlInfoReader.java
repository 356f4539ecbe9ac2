/*
 * Extends the base reader so that, once bounds and z-order are read, the constructor also copies
 * the control element's expression, property and editable attributes into the builder. A missing
 * expression or property leaves null in the builder, since JDOM's getAttributeValue returns null
 * for absent attributes, and a missing editable attribute gives false.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.JDomUtility;

import org.jdom.Element;

public abstract class AbstractMicroblockBasedControlInfoReader<B extends AbstractMicroblockBasedControlInfoBuilder> extends AbstractControlInfoReader <B> {
    protected AbstractMicroblockBasedControlInfoReader(Element rootControlElement, DataInputter viewFileDataInputter, B controlInfoBuilder, ReaderHelper readerHelper) {
        super(rootControlElement, viewFileDataInputter, controlInfoBuilder, readerHelper);
        parseBasicMicroblockInfo();
    }

    private void parseBasicMicroblockInfo() {
        controlInfoBuilder.setMicroblockPath(rootControlElement.getAttributeValue("expression"));
        controlInfoBuilder.setProperty(rootControlElement.getAttributeValue("property"));
        controlInfoBuilder.setIsEditable(JDomUtility.getAttributeAsBoolean(rootControlElement, "editable", false));
    }
}
