package com.callazo.green.builder.foundation.serialization.controls;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Rectangle;

import org.jdom.Element;

/**
 * Interface.  ControlSerializer implementations serialize in and out a specific type of control
 * element.
 */
public interface ControlSerializer  {

  /**
   *
   * @param controlElement the CJV element describing the control
   * @param view           the view in which the control is present
   * @param serializer     the serializer for returning messages to the serialization client
   * @param control        the control to be serialized in
   * @param region         parent region containing control, may be null
   * @param lookup         language information for the serialization
   * @return               the serialized in control
   */
  public Control serializeIn(Element controlElement, View view, InSerializer serializer, Control control, Rectangle region, LanguageInfo lookup);

  /**
   * @param graphicsElement   the parent element
   * @param control           the control to be serialized out
   * @param view              the view containing the control
   * @param outSerializer     the serializer for returning data to the serialization client
   * @return                  the element representing the control
   */
  public Element serializeOut(Element graphicsElement, Control control, View view, OutSerializer outSerializer);
}
