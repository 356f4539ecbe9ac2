/*
 * An abstract model of an editable radio button. It has a value string, a show-selected flag and
 * an optional conditional key. Both constructors end by fixing the size at 20 by 20. The
 * no-argument constructor also defaults to editable, an empty value and not selected. copy moves
 * these settings onto another instance with a blank id. The conditional key is normalized so that
 * the none conditional is held as null.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.common.VbImage;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalKey;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Editable;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ConditionalUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import javax.swing.ImageIcon;

/**
 * Model of a radio button control.
 * 
 */
public abstract class RadioButtonControlBase extends EditableControlBase implements Editable, ConditionalUser, PathUser {

    private static final String TYPE = "RadioButtonControl";

    private String value;
    private boolean showSelected;

    /**
     * Flattened into the parent JSON under the "ck." prefix.
     */
    @JsonUnwrapped(prefix = "ck.")
    private ConditionalKey conditionalKey;

    public RadioButtonControlBase() {
        value = "";
        showSelected = false;
        conditionalKey = null;

        // The no-argument constructor sets editable to true. The other constructor takes
        // editability as an argument.
        setEditable(true);
        init();
    }

    public RadioButtonControlBase(String id, Location location, String value, boolean editable, boolean showSelected) {
        // Editability goes to the EditableControlBase constructor. The value and flag are then set
        // through the setters.
        super(id, location, editable);
        setValue(value);
        setShowSelected(showSelected);
        conditionalKey = null;
        init();
    }

    private void init() {
        // Calling super.setSize runs the parent's version directly, so any subclass override of
        // setSize is skipped during construction.
        super.setSize(new Size(20, 20));
    }

    @Override
    public ImageIcon iconForPalette() {
        return VbImage.RADIO_BUTTON_CONTROL_TOUCHVIEW.getBorderedIcon(DEFAULT_IMAGE_PADDING);
    }

    @Override
    @JsonProperty
    public String getType() {
        return TYPE;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean getShowSelected() {
        return showSelected;
    }

    public void setShowSelected(boolean showSelected) {
        this.showSelected = showSelected;
    }

    @Override
    public String titleResourceKey() {
        return "touchview.controls.radio-button";
    }

    /**
     * The target gets an empty id instead of this control's id. The conditional key is shared by
     * reference and goes through the same none-to-null normalization. Location and size are passed
     * as they are.
     */
    public void copy(RadioButtonControlBase copy) {
        copy.setLocation(getLocation());
        copy.setId("");
        copy.setConditionalKey(conditionalKey);
        copy.setSize(size);
        copy.setValue(getValue());
        copy.setShowSelected(getShowSelected());
        copy.setEditable(isEditable());
    }

    public ResourceCopier fetchResourceCopier() {
        // Only the conditional key is handled. This control holds no style or language-value key.
        return new ConditionalUserCopier(this);
    }

    public void setConditionalKey(ConditionalKey conditionalKey) {
        // The none conditional is stored as null, so fetchUsingConditional returns false for it.
        if (ConditionalLibrarian.isNoneConditional(conditionalKey)) {
            this.conditionalKey = null;
        } else {
            this.conditionalKey = conditionalKey;
        }
    }

    public ConditionalKey getConditionalKey() {
        return conditionalKey;
    }

    public boolean fetchUsingConditional() {
        return conditionalKey != null;
    }
}
