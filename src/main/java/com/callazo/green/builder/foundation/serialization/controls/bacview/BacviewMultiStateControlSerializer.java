/*
 * Converts a text-toggle control to and from its bacview-text-toggle element in the BACVIEW
 * namespace. It follows the same steps as the advanced value-toggle serializer, with two
 * differences: each item stores only a value and a description, with no function key, and a
 * missing editable attribute is read as false rather than true. serializeIn fills a control
 * created by the librarian and renders its preview. serializeOut builds a fresh element and
 * reports the control's versions.
 */
package com.callazo.green.builder.foundation.serialization.controls.bacview;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewMultiStateControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewMultiStateValue;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class BacviewMultiStateControlSerializer implements ControlSerializer {

    public Control serializeIn(Element controlElement, View view, InSerializer serializer, Control control, Rectangle region, LanguageInfo lookup) {

        BacviewMultiStateControl multiStateControl = (BacviewMultiStateControl) control;

        // set the input field properties
        multiStateControl.setId(CJVSerializer.getAttributeValue(controlElement, "id"));

        // Without the attribute, the control is read back as not editable.
        multiStateControl.setEditable(CJVSerializer.getAttributeValue(controlElement, "editable", false));

        multiStateControl.setMicroblockPath(CJVSerializer.getAttributeValue(controlElement, "bacview-control_point_name"));

        // if not present then the default value is 0
        multiStateControl.setMaxCharacters(CJVSerializer.getAttributeValue(controlElement, "max-characters", 0));

        // Enter each <value-item> in the <values>
        Element valuesElement = controlElement.getChild("values", CJVSerializer.BACVIEW_NS);

        // A <values> child is expected; with none, getChild returns null and getChildren is then
        // called on that result.
        List<Element> valueElements = valuesElement.getChildren("value-item", CJVSerializer.BACVIEW_NS);

        ArrayList<BacviewMultiStateValue> values = new ArrayList<BacviewMultiStateValue>();

        for (Element valueElement : valueElements) {
            String value = CJVSerializer.getAttributeValue(valueElement, "value");
            String description = CJVSerializer.getAttributeValue(valueElement, "description");
            // The two-argument constructor is used, so these items carry no function key.
            values.add(new BacviewMultiStateValue(value, description));
        }

        // replace the values array list with the new one
        multiStateControl.getValuesModel().setValues( values );

        // if there is an "in-error-preview-length" attribute, then the preview was in error
        // this value indicates the length of the bogus string to display.
        int inErrorPreviewLength =
                CJVSerializer.getAttributeValue(controlElement, "in-error-preview-length", -1);

        // -1 marks a missing attribute; any stored length, 0 included, is passed to setInError.
        if (inErrorPreviewLength != -1){
            multiStateControl.setInError(inErrorPreviewLength);
        }

        // present the input field properly
        multiStateControl.renderPreview(view);

       return multiStateControl;
  }

  public Element serializeOut(Element parent, Control control, View view, OutSerializer serializer) {
      BacviewMultiStateControl multiStateControl = (BacviewMultiStateControl) control;

      Element controlElement =
                new Element("bacview-text-toggle", CJVSerializer.BACVIEW_NS);

    CJVSerializer.setAttributeValue(controlElement, "id", multiStateControl.getId());

    CJVSerializer.setAttributeValue(controlElement, "editable",
            Boolean.toString(multiStateControl.isEditable()));

    CJVSerializer.setAttributeValue(controlElement, "bacview-control_point_name",
                multiStateControl.getMicroblockPath());

    // max-characters is written only when it is positive, so a null or zero value is left out and
    // read back as the default 0.
    if (multiStateControl.getMaxCharacters() != null && multiStateControl.getMaxCharacters().intValue() > 0 ) {
      CJVSerializer.setAttributeValue(controlElement, "max-characters",
              multiStateControl.getMaxCharacters().intValue());
    }

    // Construct the values element
      Element valuesElement = new Element("values", CJVSerializer.BACVIEW_NS);

      ArrayList<BacviewMultiStateValue> values = multiStateControl.getValuesModel().getValuesArray();
      for (BacviewMultiStateValue value : values) {
      // Items with an empty value or an empty description are skipped. For example, an item with
      // value 2 and an empty description is not saved.
      if (value.getValue().length() > 0 && value.getDescription().length() > 0) {

        Element valueElement = new Element("value-item", CJVSerializer.BACVIEW_NS);

          CJVSerializer.setAttributeValue( valueElement, "value",
                  value.getValue());

          CJVSerializer.setAttributeValue( valueElement, "description",
                  value.getDescription());

        valuesElement.addContent(valueElement);
      }
    }

    // <values> is always added, even when empty, so serializeIn's lookup finds it.
    controlElement.addContent(valuesElement);

        // if the control is in error provide the length of bogus text to show for this control
        if( ((BacviewControl)control).inError()) {
           // Written only when the control is in error; a missing attribute reads back as -1.
           controlElement.setAttribute("in-error-preview-length",
                       String.valueOf( ((BacviewControl)control).getInError()) );
        }

        // Reports the control's full-feature version and its minimum required version to the
        // out-serializer.
        serializer.setVersionSupportingAllFeatures( control.getVersion().getVersion() );
		
        serializer.setMinimumRequiredVersion( control.getVersion().getMinimumRequiredVersion() );

    return controlElement;
  }
}
