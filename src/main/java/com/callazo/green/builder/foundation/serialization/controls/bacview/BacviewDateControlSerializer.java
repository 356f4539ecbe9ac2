/*
 * Converts a date control to and from its bacview-date element in the BACVIEW namespace.
 * serializeIn sets the id, rebuilds the date format from the stored time-format text, restores any
 * error state and then renders the preview. serializeOut writes the same attributes and reports
 * the control's versions to the out-serializer.
 */
package com.callazo.green.builder.foundation.serialization.controls.bacview;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewDateControl;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.serialization.controls.bacview.compiler.BacviewDateFormat;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Rectangle;

import org.jdom.Element;

public class BacviewDateControlSerializer implements ControlSerializer{

      public Control serializeIn(Element controlElement, View view, InSerializer serializer, Control control, Rectangle region, LanguageInfo lookup) {

    BacviewDateControl dateControl = (BacviewDateControl) control;

    dateControl.setId(CJVSerializer.getAttributeValue(controlElement, "id"));

    // The format round-trips as text: serializeOut stores BacviewDateFormat.toString() under
    // time-format, and this line passes that text to the constructor.
    dateControl.setBacviewDateFormat(new BacviewDateFormat(CJVSerializer.getAttributeValue(controlElement, "time-format")));

        // if there is an "in-error-preview-length" attribute, then the preview was in error
        // this value indicates the length of the bogus string to display.
        int inErrorPreviewLength =
                CJVSerializer.getAttributeValue(controlElement, "in-error-preview-length", -1);

        // -1 is the default when the attribute is absent, so only a stored length reaches
        // setInError.
        if (inErrorPreviewLength != -1){
            dateControl.setInError(inErrorPreviewLength);
        }

        // Called after every property is set, so the preview is drawn from the restored state.
        dateControl.renderPreview(view);

        return dateControl;

    }

    public Element serializeOut(Element parent, Control control, View view, OutSerializer serializer) {
        BacviewDateControl dateControl = (BacviewDateControl) control;

        // The parent argument is not used; the new element is returned for the caller to place.
        Element controlElement =new Element("bacview-date", CJVSerializer.BACVIEW_NS);

        CJVSerializer.setAttributeValue( controlElement, "id", dateControl.getId());

        CJVSerializer.setAttributeValue( controlElement,
                "time-format",dateControl.getBacviewDateFormat().toString() );

        // if the control is in error provide the length of bogus text to show for this control
        if( ((BacviewControl)control).inError()) {
           // Only controls in error get this attribute, which matches the -1 default that
           // serializeIn reads back.
           controlElement.setAttribute("in-error-preview-length",
                       String.valueOf( ((BacviewControl)control).getInError()) );
        }
        // Passes the control's full-feature version and its minimum required version to the
        // out-serializer.
        serializer.setVersionSupportingAllFeatures( control.getVersion().getVersion() );
        serializer.setMinimumRequiredVersion( control.getVersion().getMinimumRequiredVersion() );
		
	   return controlElement;
    }
}
