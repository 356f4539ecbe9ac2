/*
 * Image list control that can also link to a screen. The linked screen id and index live in a
 * ScreenLinkImpl reached by delegation, while extra link parameters sit in a separate field, and
 * both are written under short JSON names. copy() makes a fresh instance and fills it through
 * copy(ScreenLinkImageListControl), which subclasses also call with their own instance.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.imagelist;

import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ExtendedParametersLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLinkImpl;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.ScreenLinkParameterData;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Null properties, such as absent extended parameters, are left out of the written JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScreenLinkImageListControl extends ImageListControlBase implements ScreenLink, ExtendedParametersLink {
    /**
     * All screen link state lives in this delegate, and the link methods below only forward to it.
     */
    private ScreenLink screenLink = new ScreenLinkImpl();
    private ScreenLinkParameterData dataObject;

    public ScreenLinkImageListControl() {
    }

    ScreenLinkImageListControl(String controlId, Location location, ImageResourceKey imageResourceKey, Size size, List<ConditionalImage> conditionalImages, String linkedScreenId) {
        super(controlId, location, imageResourceKey, size, conditionalImages);
        setLinkedScreenId(linkedScreenId);
    }

    @Override
    public TouchViewControl copy() {
        ScreenLinkImageListControl copy = new ScreenLinkImageListControl();
        return copy(copy);
    }

    public TouchViewControl copy(ScreenLinkImageListControl copy) {
        // The base copy runs first so image and entry data are in place; then the linked screen id
        // is set and the extended parameter object is handed over by reference, so original and
        // copy share it.
        super.copy(copy);
        copy.setLinkedScreenId(getLinkedScreenId());
        copy.setExtendedLinkParameters(getExtendedLinkParameters());
        return copy;
    }

    @Override
    public Boolean isLinkEnabled() {
        return screenLink.isLinkEnabled();
    }

    @Override
    @JsonProperty("lsid")
    public String getLinkedScreenId() {
        return screenLink.getLinkedScreenId();
    }

    @Override
    public void setLinkedScreenId(String linkedScreenId) {
        screenLink.setLinkedScreenId(linkedScreenId);
    }

    @Override
    public void updateLinkedScreenIndex(Integer linkedScreenIndex) {
        screenLink.updateLinkedScreenIndex(linkedScreenIndex);
    }

    @Override
    @JsonProperty("lsidx")
    public Integer getLinkedScreenIndex() {
        return screenLink.getLinkedScreenIndex();
    }

    @Override
    @JsonProperty("lspars")
    public ScreenLinkParameterData getExtendedLinkParameters() {
        return dataObject;
    }

    @Override
    public void setExtendedLinkParameters(ScreenLinkParameterData newObject) {
        dataObject = newObject;
    }
}
