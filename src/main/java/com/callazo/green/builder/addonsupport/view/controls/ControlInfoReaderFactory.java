/*
 * Pairs a control tag name with a way to build a reader for that control's XML element and its
 * view-file data.
 */
package com.callazo.green.builder.addonsupport.view.controls;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;

import org.jdom.Element;

/**
 * Produces a ControlInfoReader for a given ControlInfo.
 */
public interface ControlInfoReaderFactory {

    String getControlCJVTagName();

    ControlInfoReader createReader(Element rootControlElement, DataInputter viewFileDataInputter);

}
