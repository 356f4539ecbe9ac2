/*
 * Converts an advanced value-toggle control to and from its bacview-advanced-value-toggle element
 * in the BACVIEW namespace. serializeIn fills a control the librarian has already created, using
 * the element's attributes and its values list, and then renders the preview. serializeOut builds
 * a fresh element from the control's state and reports the control's versions to the
 * out-serializer. Each value item carries a value, a description and a function-key number, and
 * serializeIn reads back the attributes that serializeOut writes.
 */
package com.callazo.green.builder.foundation.serialization.controls.bacview;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewAdvancedMultiStateControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewMultiStateValue;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewConstants;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class BacviewAdvancedMultiStateControlSerializer implements ControlSerializer {

    public Control serializeIn(Element controlElement, View view, InSerializer serializer, Control control, Rectangle region, LanguageInfo lookup) {

        // The librarian picks this serializer by the control's exact class, so the cast holds on
        // that path; a control of any other class would throw ClassCastException here.
        BacviewAdvancedMultiStateControl multiStateControl = (BacviewAdvancedMultiStateControl) control;

        // set the input field properties
        multiStateControl.setId(CJVSerializer.getAttributeValue(controlElement, "id"));

        // editable is the default for our serializer

        multiStateControl.setEditable(CJVSerializer.getAttributeValue(controlElement, "editable", true));

        multiStateControl.setMicroblockPath(CJVSerializer.getAttributeValue(controlElement, "bacview-control_point_name"));

        // if not present then the default value is 0
        multiStateControl.setMaxCharacters(CJVSerializer.getAttributeValue(controlElement, "max-characters", 0));

        // Enter each <value-item> in the <values>
        Element valuesElement = controlElement.getChild("values", CJVSerializer.BACVIEW_NS);

        // A <values> child is expected here: JDOM's getChild returns null when there is none, and
        // getChildren is then called on that result. An empty <values> element gives an empty
        // list.
        List<Element> valueElements = valuesElement.getChildren("value-item", CJVSerializer.BACVIEW_NS);

        ArrayList<BacviewMultiStateValue> values = new ArrayList<BacviewMultiStateValue>();

        for (Element valueElement : valueElements) {
            String value = CJVSerializer.getAttributeValue(valueElement, "value");
            String description = CJVSerializer.getAttributeValue(valueElement, "description");
            // if the key is not present fall back to no function key
            int functionKeyInt = CJVSerializer.getAttributeValue( valueElement, "function-key",
                    BacviewConstants.FUNCTION_KEY.NONE.intValue());
          // The stored number is turned back into the enum, so a missing attribute ends up as
          // FUNCTION_KEY.NONE through its int value.
          BacviewConstants.FUNCTION_KEY key = BacviewConstants.getFunctionKeyFromInt(functionKeyInt);
            values.add(new BacviewMultiStateValue(value, description, key));
        }

        // replace the values array list with the new one
        multiStateControl.getValuesModel().setValues( values );

        // if there is an "in-error-preview-length" attribute, then the preview was in error
        // this value indicates the length of the bogus string to display.
        int inErrorPreviewLength =
                CJVSerializer.getAttributeValue(controlElement, "in-error-preview-length", -1);

        // -1 stands for an absent attribute, so only a stored length reaches setInError, and a
        // stored 0 is passed on like any other value.
        if (inErrorPreviewLength != -1){
            multiStateControl.setInError(inErrorPreviewLength);
        }

        // present the input field properly
        multiStateControl.renderPreview(view);

       return multiStateControl;
  }

  public Element serializeOut(Element parent, Control control, View view, OutSerializer serializer) {
      BacviewAdvancedMultiStateControl multiStateControl = (BacviewAdvancedMultiStateControl) control;

      // The parent argument is not used; the new element is returned for the caller to place.
      Element controlElement =
                new Element("bacview-advanced-value-toggle", CJVSerializer.BACVIEW_NS);

    CJVSerializer.setAttributeValue(controlElement, "id", multiStateControl.getId());

    CJVSerializer.setAttributeValue(controlElement, "editable",
            Boolean.toString(multiStateControl.isEditable()));

    CJVSerializer.setAttributeValue(controlElement, "bacview-control_point_name",
                multiStateControl.getMicroblockPath());

    // max-characters is written only when it is positive, so a null or zero value is left out and
    // comes back as 0 through serializeIn's default. For example, 12 round-trips as 12, while 0 is
    // omitted and read back as 0.
    if (multiStateControl.getMaxCharacters() != null && multiStateControl.getMaxCharacters().intValue() > 0 ) {
      CJVSerializer.setAttributeValue(controlElement, "max-characters",
              multiStateControl.getMaxCharacters().intValue());
    }

    // Construct the values element
      Element valuesElement = new Element("values", CJVSerializer.BACVIEW_NS);

      ArrayList<BacviewMultiStateValue> values = multiStateControl.getValuesModel().getValuesArray();
      for (BacviewMultiStateValue value : values) {
      // Items with an empty value or an empty description are dropped. For example, value 1 with
      // an empty description is not written, so it is gone when the file is read back.
      if (value.getValue().length() > 0 && value.getDescription().length() > 0) {

        Element valueElement = new Element("value-item", CJVSerializer.BACVIEW_NS);

          CJVSerializer.setAttributeValue( valueElement, "value",
                  value.getValue());

          CJVSerializer.setAttributeValue( valueElement, "description",
                  value.getDescription());

          // The enum is saved as its int so that serializeIn can rebuild it with
          // getFunctionKeyFromInt.
          CJVSerializer.setAttributeValue( valueElement, "function-key",
                  value.getFunctionKey().intValue());

        valuesElement.addContent(valueElement);
      }
    }

    // <values> is added even when no item qualifies, so serializeIn's getChild lookup still finds
    // it.
    controlElement.addContent(valuesElement);

        // if the control is in error provide the length of bogus text to show for this control
        if( ((BacviewControl)control).inError()) {
           // Written only for controls in error; serializeIn treats a missing attribute as the -1
           // default.
           controlElement.setAttribute("in-error-preview-length",
                       String.valueOf( ((BacviewControl)control).getInError()) );
        }


        // Passes the control's full-feature version and its minimum required version on to the
        // out-serializer.
        serializer.setVersionSupportingAllFeatures( control.getVersion().getVersion() );
		
        serializer.setMinimumRequiredVersion( control.getVersion().getMinimumRequiredVersion());

    return controlElement;
  }
}
