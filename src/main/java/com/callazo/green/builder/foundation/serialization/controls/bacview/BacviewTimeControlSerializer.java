/*
 * Reads and writes the XML element for a BACview time control. Apart from its id, its only
 * settings are a time format and an optional in-error preview length. The time format travels as a
 * string: serializeOut writes the format object's toString value, and serializeIn passes that
 * string to the BacviewTimeFormat constructor, so the two must stay in step.
 */
package com.callazo.green.builder.foundation.serialization.controls.bacview;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewTimeControl;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.serialization.controls.bacview.compiler.BacviewTimeFormat;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Rectangle;

import org.jdom.Element;

public class BacviewTimeControlSerializer implements ControlSerializer {

	/**
	 * The constructor keeps no state, so one instance can serve any number of time controls.
	 */
	public BacviewTimeControlSerializer() {
	}

	/**
	 * @see com.callazo.green.builder.foundation.serialization.controls.ControlSerializer#serializeIn(Element,View,InSerializer,Control,Rectangle,LanguageInfo)
	 */
	public Control serializeIn(Element controlElement, View view, InSerializer serializer, Control dstControl, Rectangle documentRectangle, LanguageInfo lookup) {
		// The cast assumes a time control; any other control type fails here with a
		// ClassCastException.
		BacviewTimeControl control = (BacviewTimeControl) dstControl;

		control.setId(CJVSerializer.getAttributeValue(controlElement, "id"));
		control.setBacviewTimeFormat(new BacviewTimeFormat(CJVSerializer.getAttributeValue(controlElement, "time-format")));

		// -1 marks a missing attribute, so the in-error length is set only when it was saved.
		int inErrorPreviewLength = CJVSerializer.getAttributeValue(controlElement, "in-error-preview-length", -1);
		if (inErrorPreviewLength != -1)
			control.setInError(inErrorPreviewLength);

		// Rendered after the format is set, so the preview shows it.
		control.renderPreview(view);

		return control;
	}

	/**
	 * @see com.callazo.green.builder.foundation.serialization.controls.ControlSerializer#serializeOut(Element,Control,View,OutSerializer)
	 */
	public Element serializeOut(Element parentElement, Control srcControl, View view, OutSerializer serializer) {
		BacviewTimeControl control = (BacviewTimeControl) srcControl;
		Element controlElement = new Element("bacview-time", CJVSerializer.BACVIEW_NS);

		CJVSerializer.setAttributeValue(controlElement, "id", control.getId());
		CJVSerializer.setAttributeValue(controlElement, "time-format", control.getBacviewTimeFormat().toString());

		// Set the length of the "in-error" preview element (if applicable)
		if (((BacviewControl)srcControl).inError())
			controlElement.setAttribute("in-error-preview-length", String.valueOf(((BacviewControl)srcControl).getInError()));

		// Passes this control's feature version and minimum required version to the output
		// serializer.
		serializer.setVersionSupportingAllFeatures(srcControl.getVersion().getVersion());
		serializer.setMinimumRequiredVersion(srcControl.getVersion().getMinimumRequiredVersion());

		return controlElement;
	}

}
