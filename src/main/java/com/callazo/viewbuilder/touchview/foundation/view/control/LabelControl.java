/*
 * Models a label control for the touch-view builder. It holds a language value key for its text, a
 * style key, an optional conditional key and a baseline offset, and Jackson serializes each key's
 * fields flattened under its own prefix. Both constructors run the same init step, which sets a 20
 * by 20 default size. copy builds a detached duplicate for pasting, and fetchResourceCopier
 * bundles the style, conditional and language-value copiers so the resources the label refers to
 * travel with the pasted control.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.common.VbImage;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalKey;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.BaseLineUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.CompoundResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ConditionalUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.LanguageValueUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.StyleUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleKey;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import javax.swing.ImageIcon;

public class LabelControl extends ControlBase implements LanguageValueUser, StyleUser,
                                                         ConditionalUser, BaseLineUser {

    /**
     * Jackson writes this key's properties inline in the control's JSON with the prefix "lvk."
     * rather than as a nested object; the "sk." and "ck." keys below follow the same scheme.
     */
    @JsonUnwrapped(prefix="lvk.")
    private LanguageValueKey languageValueKey;

    @JsonUnwrapped(prefix="sk.")
    private StyleKey styleKey;

    @JsonUnwrapped(prefix="ck.")
    private ConditionalKey conditionalKey;

    /**
     * Offset of the text baseline measured from the control's top edge; it stays 0 until
     * placeBaseLineFromTop sets it.
     */
    private int baseLineFromTop = 0;

    /**
     * Nothing in this class assigns this field again, so fetchBorderWidth returns 1 for every
     * label.
     */
    private int borderWidth = 1;

    public LabelControl() {
        super();
        init();
    }

    LabelControl(String controlId, Location location) {
        super(controlId, location);
        init();
    }

    /**
     * Both constructors call this, so a label created either way starts at 20 by 20.
     */
    private void init() {
        setSize(new Size(20, 20));
    }

    @Override
    public ImageIcon iconForPalette() {
        return VbImage.LABEL_CONTROL_TOUCHVIEW.getBorderedIcon(DEFAULT_IMAGE_PADDING);
    }

    @Override
    public LanguageValueKey getLanguageValueKey() {
        return languageValueKey;
    }

    @Override
    public void setLanguageValueKey(LanguageValueKey languageValueKey) {
        this.languageValueKey = languageValueKey;
    }

    /**
     * Any text is accepted as the label's language value.
     */
    @Override
    public boolean validateLanguageValue(String value) {
        return true;
    }

    @Override
    public String titleResourceKey() {
        return "touchview.controls.label";
    }

    /**
     * The duplicate gets an empty id and a fresh LanguageValueKey built from the same key string,
     * so changing the copy's key object leaves the original's untouched. Location, style key,
     * conditional key and size are passed over as they are. The original must hold a non-null
     * language value key, because getKey is called on it.
     */
    @Override
    public TouchViewControl copy() {
        LabelControl copy = new LabelControl();
        copy.setId("");
        copy.setLocation(location);
        copy.setLanguageValueKey(new LanguageValueKey(languageValueKey.getKey()));
        copy.setStyleKey(styleKey);
        copy.setConditionalKey(conditionalKey);
        copy.setSize(size);
        return copy;
    }

    @Override
    public ResourceCopier fetchResourceCopier() {
        return new CompoundResourceCopier(
            new StyleUserCopier(this), new ConditionalUserCopier(this),
            new LanguageValueUserCopier(this)
        );
    }

    @Override
    public StyleKey getStyleKey() {
        return styleKey;
    }

    @Override
    public void setStyleKey(StyleKey styleKey) {
        this.styleKey = styleKey;
    }

    /**
     * A key that ConditionalLibrarian reports as the none conditional is stored as null, so
     * fetchUsingConditional returns false for it just as it does when no key is set.
     */
    @Override
    public void setConditionalKey(ConditionalKey conditionalKey) {
        if (ConditionalLibrarian.isNoneConditional(conditionalKey)) {
            this.conditionalKey = null;
        } else {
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

    @Override
    public int fetchBaseLineFromTop() {
        return baseLineFromTop;
    }

    @Override
    public void placeBaseLineFromTop(int baseLineFromTop) {
        this.baseLineFromTop = baseLineFromTop;
    }

    @Override
    public int fetchBorderWidth() {
        return borderWidth;
    }
}
