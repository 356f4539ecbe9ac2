/*
 * A text field control that also links to another screen and can carry an optional
 * ScreenLinkParameterData object. The linked screen id, index and enablement are all delegated to
 * a ScreenLinkImpl, while the parameter object is held directly. Copying is split into two steps:
 * copy() creates a fresh instance, and copy(ScreenLinkTextFieldControl) fills any given instance,
 * so subclasses can create their own type and reuse the fill step.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.textfield;

import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ExtendedParametersLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLinkImpl;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.ScreenLinkParameterData;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * NON_NULL leaves null properties, such as an unset lsid or lspars, out of the JSON.
 */
@JsonInclude (JsonInclude.Include.NON_NULL)
public class ScreenLinkTextFieldControl extends TextFieldControlBase implements ScreenLink, ExtendedParametersLink
{

  private ScreenLinkImpl screenLink = new ScreenLinkImpl();
  private ScreenLinkParameterData dataObject;

  public ScreenLinkTextFieldControl()
  {
    super();
  }

  ScreenLinkTextFieldControl( String controlId , Location location , String linkedScreenId )
  {
    super(controlId, location);
    setLinkedScreenId( linkedScreenId );
  }

  @Override
  public Boolean isLinkEnabled()
  {
    return screenLink.isLinkEnabled();
  }

  @JsonProperty("lsid")
  @Override
  public String getLinkedScreenId( )
  {
    return screenLink.getLinkedScreenId();
  }

  @Override
  public void setLinkedScreenId( String linkedScreenId )
  {
    screenLink.setLinkedScreenId( linkedScreenId );
  }

  @Override
  public void updateLinkedScreenIndex( Integer linkedScreenIndex )
  {
    screenLink.updateLinkedScreenIndex( linkedScreenIndex );
  }

  @JsonProperty ("lsidx")
  @Override
  public Integer getLinkedScreenIndex()
  {
    return screenLink.getLinkedScreenIndex();
  }

  @Override
  public TouchViewControl copy()
  {
    ScreenLinkTextFieldControl copy = new ScreenLinkTextFieldControl();
    // Delegates to the fill step so that the base fields, link id and parameters are set in one
    // place.
    return copy( copy );
  }

  public TouchViewControl copy( ScreenLinkTextFieldControl copy )
  {
    // The base fields are filled first; then the linked screen id is set. The linked screen index
    // is not set explicitly here.
    super.copy( copy );
    copy.setLinkedScreenId( getLinkedScreenId() );

    // The same parameter object reference is handed to the copy, so the original and the copy
    // share one ScreenLinkParameterData instance.
    copy.setExtendedLinkParameters(getExtendedLinkParameters());
    return copy;
  }

  @JsonProperty ("lspars")
  @Override
  public ScreenLinkParameterData getExtendedLinkParameters()
  {
    return dataObject;
  }

  @Override
  public void setExtendedLinkParameters(ScreenLinkParameterData newObject)
  {
    dataObject = newObject;
  }

}
