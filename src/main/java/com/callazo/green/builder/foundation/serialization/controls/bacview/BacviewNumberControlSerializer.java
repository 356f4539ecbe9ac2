/*
 * Reads and writes the XML element for a BACview number control, mapping each of its display and
 * limit properties to an attribute. serializeIn fills a control the caller has already created,
 * using the element's attributes, and then renders its preview against the view. serializeOut
 * builds a new element in the BACview namespace with the same attribute names, so the two methods
 * must be changed together when an attribute is added or renamed. serializeOut also hands the
 * control's version numbers to the output serializer.
 */
package com.callazo.green.builder.foundation.serialization.controls.bacview;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewNumberControl;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Rectangle;

import org.jdom.Element;

public class BacviewNumberControlSerializer implements ControlSerializer  {

	/**
	 * @see com.callazo.green.builder.foundation.serialization.controls.ControlSerializer#serializeIn(Element, View, InSerializer, Control, Rectangle, LanguageInfo)
	 */
	public Control serializeIn(Element controlElement, View view, InSerializer serializer, Control dstControl, Rectangle documentRectangle, LanguageInfo lookup) {
		// The cast assumes the caller picked this serializer for a number control; any other
		// control type fails here with a ClassCastException.
		BacviewNumberControl control = (BacviewNumberControl) dstControl;

		control.setId(CJVSerializer.getAttributeValue(controlElement, "id"));
		control.setMicroblockPath(CJVSerializer.getAttributeValue(controlElement, "expression"));
		control.setEditable(CJVSerializer.getAttributeValue(controlElement, "editable", false));
		// Digit counts are read with string defaults, so an element with no digit attributes gets
		// three digits left of the decimal point and two right of it.
		control.setDigitsLeftOfDecimal(CJVSerializer.getAttributeValue(controlElement, "bacview-number-control-left-digits","3"));
		control.setDigitsRightOfDecimal(CJVSerializer.getAttributeValue(controlElement, "bacview-number-control-right-digits", "2"));
		control.setDisplayDegreeSymbol(CJVSerializer.getAttributeValue(controlElement, "bacview-number-control-display-degree-symbol", false));
		control.setShowLeadingZeros(CJVSerializer.getAttributeValue(controlElement, "bacview-number-control-zero-pad", false));
		// Min and max limits are read without a default and passed on as they are found.
		control.setMinLimitValue(CJVSerializer.getAttributeValue(controlElement, "bacview-number-control-min-limit"));
		control.setMaxLimitValue(CJVSerializer.getAttributeValue(controlElement, "bacview-number-control-max-limit"));

		// -1 marks a missing attribute, so the in-error length is set only when the element
		// carries one; this matches serializeOut, which writes it only for a control that is in
		// error.
		int inErrorPreviewLength = CJVSerializer.getAttributeValue(controlElement, "in-error-preview-length", -1);
		if (inErrorPreviewLength != -1)
			control.setInError(inErrorPreviewLength);

		// The preview is rendered last so that it reflects every property set above.
		control.renderPreview(view);

		return control;
	}

	/**
	 * @see com.callazo.green.builder.foundation.serialization.controls.ControlSerializer#serializeOut(Element, Control, View, OutSerializer)
	 */
	public Element serializeOut(Element parentElement, Control srcControl, View view, OutSerializer serializer) {
		BacviewNumberControl control = (BacviewNumberControl) srcControl;
		// parentElement is not used; the new element is returned, and the caller attaches it.
		Element controlElement = new Element("bacview-number", CJVSerializer.BACVIEW_NS);

		CJVSerializer.setAttributeValue(controlElement, "id", control.getId());
		CJVSerializer.setAttributeValue(controlElement, "expression", control.getMicroblockPath());
		CJVSerializer.setAttributeValue(controlElement, "editable", control.isEditable());
		CJVSerializer.setAttributeValue(controlElement, "bacview-number-control-left-digits", control.getDigitsLeftOfDecimal());
		CJVSerializer.setAttributeValue(controlElement, "bacview-number-control-right-digits", control.getDigitsRightOfDecimal());
		CJVSerializer.setAttributeValue(controlElement, "bacview-number-control-display-degree-symbol", control.displayDegreeSymbol());
		CJVSerializer.setAttributeValue(controlElement, "bacview-number-control-zero-pad", control.showLeadingZeros());
		CJVSerializer.setAttributeValue(controlElement, "bacview-number-control-min-limit", control.getMinLimitValue());
		CJVSerializer.setAttributeValue(controlElement, "bacview-number-control-max-limit", control.getMaxLimitValue());

		// Set the length of the "in-error" preview element (if applicable)
		if (((BacviewControl)srcControl).inError())
			controlElement.setAttribute("in-error-preview-length", String.valueOf(((BacviewControl)srcControl).getInError()));

		// Passes this control's feature version and minimum required version to the output
		// serializer as each control is written out.
		serializer.setVersionSupportingAllFeatures(srcControl.getVersion().getVersion());
		serializer.setMinimumRequiredVersion(srcControl.getVersion().getMinimumRequiredVersion());

		return controlElement;
	}

}
