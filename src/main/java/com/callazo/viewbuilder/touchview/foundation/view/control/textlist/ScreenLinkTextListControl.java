/*
 * Text-list control that links to another screen and can carry extra link parameters. Screen-link
 * state is delegated to a ScreenLinkImpl, while the parameter object is held directly. The class
 * is serialized under lsid, lsidx and lspars, and null properties are left out. Subclasses reuse
 * copy(copy) to fill the inherited fields into their own new instance.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.textlist;

import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ExtendedParametersLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLinkImpl;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.ScreenLinkParameterData;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * With NON_NULL, lspars is simply absent from the JSON when no parameters are set, rather than
 * written as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScreenLinkTextListControl extends TextListControlBase implements ScreenLink, ExtendedParametersLink {
    /**
     * Every link query and update below forwards to this object, so link-enabled and index rules
     * live there.
     */
    private ScreenLink screenLink = new ScreenLinkImpl();
    private ScreenLinkParameterData dataObject;

    public ScreenLinkTextListControl() { }

    ScreenLinkTextListControl(String controlId, Location location, Size size, String linkedScreenId) {
        super(controlId, location, size);
        setLinkedScreenId(linkedScreenId);
    }

    @Override
    public TouchViewControl copy() {
        ScreenLinkTextListControl copy = new ScreenLinkTextListControl();
        // Delegates to copy(copy) so the same field-filling path serves this class and subclasses
        // such as OptionalLinkTextListControl.
        return copy(copy);
    }
    public TouchViewControl copy(ScreenLinkTextListControl copy) {
        // Copies the control fields via the parent, then the linked screen ID and parameters; the
        // copy holds the same ScreenLinkParameterData object, not a new one.
        super.copy(copy);
        copy.setLinkedScreenId(getLinkedScreenId());
        copy.setExtendedLinkParameters(getExtendedLinkParameters());
        return copy;
    }

    @Override
    public Boolean isLinkEnabled() {
        return this.screenLink.isLinkEnabled();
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
        this.dataObject = newObject;
    }
}
