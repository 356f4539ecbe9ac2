/*
 * Abstract base for checkbox controls. Each instance is an editable control with a default size of
 * 20 by 20, a flag for showing the box as selected, and an optional conditional key. The
 * no-argument constructor makes the control editable, while the other constructor takes
 * editability and the selected flag from the caller. Copying hands the duplicate the same
 * location, size and conditional key objects. Its resource copier handles only the conditional
 * key.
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

public abstract class CheckBoxControlBase extends EditableControlBase
        implements Editable, ConditionalUser, PathUser {

    private static final String TYPE = "CheckBoxControl";

    /**
     * Starts false and is set by the four-argument constructor or the setter. copy carries it over
     * to the duplicate.
     */
    private boolean showSelected = false;

    @JsonUnwrapped(prefix = "ck.")
    private ConditionalKey conditionalKey;

    public CheckBoxControlBase() {
        // Editability is forced on only for the no-argument path. The other constructor passes the
        // caller's choice to EditableControlBase.
        setEditable(true);
        init();
    }

    public CheckBoxControlBase(String id, Location location, boolean editable, boolean showSelected) {
        super(id, location, editable);
        setShowSelected(showSelected);
        init();
    }

    private void init() {
        // Calls ControlBase.setSize directly, so no overriding setSize runs during construction.
        super.setSize(new Size(20, 20));
    }

    @Override
    public ImageIcon iconForPalette() {
        return (VbImage.CHECKBOX_CONTROL_TOUCHVIEW.getBorderedIcon(DEFAULT_IMAGE_PADDING));
    }

    /**
     * Writes the fixed "CheckBoxControl" string as the type, which fills the first JSON slot that
     * ControlBase's property order reserves for type.
     */
    @Override
    @JsonProperty
    public String getType() {
        return TYPE;
    }

    public boolean getShowSelected() {
        return showSelected;
    }

    public void setShowSelected(boolean showSelected) {
        this.showSelected = showSelected;
    }

    @Override
    public String titleResourceKey() {
        return "touchview.controls.checkbox";
    }

    /**
     * Returns nothing and fills the caller's instance. The id is blanked so the two controls are
     * not equal. Unlike the button copy, the same Location and Size objects are passed on, so
     * changing either object in place affects both controls.
     */
    public void copy(CheckBoxControlBase copy) {
        copy.setId("");
        copy.setLocation(getLocation());
        copy.setSize(getSize());
        copy.setEditable(isEditable());
        copy.setConditionalKey(getConditionalKey());
        copy.setShowSelected(getShowSelected());
    }

    @Override
    public ResourceCopier fetchResourceCopier() {
        // Only the conditional key is copied as a resource. The checkbox holds no style or
        // language keys.
        return new ConditionalUserCopier(this);
    }

    @Override
    public void setConditionalKey(ConditionalKey conditionalKey) {
        // Stores null for a key that ConditionalLibrarian treats as "none", so
        // fetchUsingConditional reports false for it.
        if (ConditionalLibrarian.isNoneConditional(conditionalKey)) {
            this.conditionalKey = null;
        }
        else {
            this.conditionalKey = conditionalKey;
        }
    }

    @Override
    public ConditionalKey getConditionalKey() {
        return conditionalKey;
    }

    @Override
    public boolean fetchUsingConditional() {
        return conditionalKey != null;
    }
}
