/*
 * A button control that opens another screen. Link id, index and enabled state are forwarded to a
 * ScreenLinkImpl that each instance owns, while extended link parameters are held here. The button
 * text comes from a custom language value if one is configured, otherwise from the linked screen's
 * display name, otherwise from a placeholder. copy() builds a new instance and fills it through
 * copy(target), which runs the base copy first and then adds the link fields.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ExtendedParametersLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLinkImpl;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.ScreenLinkParameterData;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Null properties are left out of the JSON, so an unset parameter object produces no "lspars" key.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ScreenLinkButtonControl extends ButtonControlBase implements ScreenLink, ExtendedParametersLink {

    /**
     * Created eagerly so that the forwarding link methods always have a target, even on the
     * no-argument constructor path.
     */
    private ScreenLink screenLink = new ScreenLinkImpl();
    private ScreenLinkParameterData dataObject;

    public ScreenLinkButtonControl() {
    }

    /**
     * The id is routed through setLinkedScreenId, so it is stored in the delegate and not in this
     * class.
     */
    ScreenLinkButtonControl(String id, Location location, String linkedScreenId) {
        super(id, location);
        setLinkedScreenId(linkedScreenId);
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
    public String fetchButtonText(final TouchView touchView) {

        // A custom text takes precedence even when a valid linked screen exists.
        if (isUseCustomLinkText()) {
            return touchView.retrieveLanguageValue(getLanguageValueKey()).getValue();
        }

        // When no screen is found for the id, the code falls through to the fixed placeholder
        // text.
        Screen linkedScreen = touchView.findScreenById(getLinkedScreenId());
        if (null != linkedScreen) {
            return linkedScreen.fetchDisplayName(touchView);
        }

        return "<no link>";
    }

    @Override
    public TouchViewControl copy() {
        final ScreenLinkButtonControl copy = new ScreenLinkButtonControl();
        return copy(copy);
    }

    /**
     * Only the linked screen id is copied; the index is not carried over. The parameter object
     * reference is shared with the source, not duplicated.
     */
    public TouchViewControl copy(final ScreenLinkButtonControl copy) {

        super.copy(copy);

        copy.setLinkedScreenId(getLinkedScreenId());
        copy.setExtendedLinkParameters(getExtendedLinkParameters());

        return copy;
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
