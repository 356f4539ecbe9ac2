/*
 * Abstract base for touch view button controls. Every instance starts at 154 by 36 and reports
 * itself as horizontally sizable, so the minimum width can drop to 25 while the minimum height
 * follows the current size. It holds a style key, a language value key, an optional conditional
 * key and a text baseline offset. Its resource copier chains style, conditional and language value
 * copiers so that all three references are carried when resources are copied. Subclasses supply
 * the button text through fetchButtonText and pass a fresh instance to copy to duplicate a button.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.entities.MinimumSize;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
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
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleKey;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;

public abstract class ButtonControlBase extends ControlBase implements StyleUser, LanguageValueUser, ConditionalUser, BaseLineUser, MinimumSize {

    /**
     * Default size applied by init. getMinimumSize keeps the current height but allows the width
     * to fall to DEFAULT_BUTTON_MIN_WIDTH.
     */
    private static final int DEFAULT_BUTTON_HEIGHT = 36;
    private static final int DEFAULT_BUTTON_WIDTH = 154;
    private static final int DEFAULT_BUTTON_MIN_WIDTH = 25;
    /**
     * Returned by getType in place of ControlBase's simple-class-name default, so button
     * subclasses share this type string unless they override getType again.
     */
    private static final String TYPE = "ButtonControl";

    /**
     * A Boolean object rather than a primitive, so the setter accepts null. The copy method passes
     * the current value to the duplicate unchanged.
     */
    private Boolean useCustomLinkText = Boolean.FALSE;

    /**
     * Jackson writes the key's properties flat into the control's JSON with an "lvk." prefix. The
     * style and conditional keys below use "sk." and "ck." in the same way.
     */
    @JsonUnwrapped(prefix = "lvk.")
    private LanguageValueKey languageValueKey;

    @JsonUnwrapped(prefix = "sk.")
    private StyleKey styleKey;

    @JsonUnwrapped(prefix = "ck.")
    private ConditionalKey conditionalKey;

    /**
     * Stays 0 until placeBaseLineFromTop is called. No size change updates it.
     */
    private int baseLineFromTop = 0;

    /**
     * Both constructors end with init, so every button starts at the default size whichever
     * constructor is used.
     */
    public ButtonControlBase() {
        init();
    }

    ButtonControlBase(String id, Location location) {
        super(id, location);
        init();
    }

    /**
     * ControlAdapterFactory maps Horizontal to a TouchViewSizableControlAdapter, so buttons get
     * the sizable adapter.
     */
    @Override
    public Sizable.Type getSizableType() { return Sizable.Type.Horizontal; }

    private void init() {
        // Calls ControlBase.setSize directly, so an override of setSize in a subclass never runs
        // while the object is still under construction.
        super.setSize(new Size(DEFAULT_BUTTON_WIDTH, DEFAULT_BUTTON_HEIGHT));
    }

    /**
     * Only font size and color can be styled. fetchSupportedAspects hands this list to
     * SupportedLanguage, which decides the final list for the given touch view.
     */
    private List<StyleAspect> supportedStyleAspects =
            Arrays.asList(StyleAspect.FontSize, StyleAspect.Color);

    @Override
    public List<StyleAspect> fetchSupportedAspects(TouchView touchView) {
        return SupportedLanguage.getLanguageSupportedStyleAspects(supportedStyleAspects, touchView);
    }

    @Override
    public ImageIcon iconForPalette() { return (VbImage.BUTTON_CONTROL_TOUCHVIEW.getBorderedIcon(DEFAULT_IMAGE_PADDING)); }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String titleResourceKey() {
        return "touchview.controls.button";
    }

    /**
     * Fills the caller's fresh instance and returns it. The id is blanked, so the duplicate does
     * not equal the original under ControlBase.equals. Location and size are new objects, so
     * moving or resizing one control leaves the other alone. The style and conditional keys are
     * shared references. The language value key is rebuilt from its key string, so it must be
     * non-null here.
     */
    public TouchViewControl copy(ButtonControlBase copy) {
        copy.setId("");
        copy.setLocation(new Location(location.getTop(), location.getLeft()));
        copy.setStyleKey(styleKey);
        copy.setUseCustomLinkText(useCustomLinkText);
        copy.setLanguageValueKey(new LanguageValueKey(getLanguageValueKey().getKey()));
        copy.setConditionalKey(conditionalKey);
        copy.setSize(new Size(getSize()));
        return copy;
    }

    public abstract String fetchButtonText(TouchView touchView);

    /**
     * Copiers are listed in the order style, conditional, language value. All three receive this
     * control as their subject.
     */
    @Override
    public ResourceCopier fetchResourceCopier() {
        return new CompoundResourceCopier(
                new StyleUserCopier(this),
                new ConditionalUserCopier(this),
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

    public Boolean isUseCustomLinkText() {
        return useCustomLinkText;
    }

    public void setUseCustomLinkText(Boolean useCustomLinkText) {
        this.useCustomLinkText = useCustomLinkText;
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
     * Accepts every value, including null and empty strings. Button text is never rejected.
     */
    @Override
    public boolean validateLanguageValue(String languageValue) {
        return true;
    }

    @Override
    public void setConditionalKey(ConditionalKey conditionalKey) {
        // A key that ConditionalLibrarian treats as "none" is stored as null.
        // fetchUsingConditional then reports false, and a copy receives null as well.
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
        // True only when a real conditional key was stored, because setConditionalKey turns "none"
        // keys into null.
        return conditionalKey != null;
    }

    /**
     * base-line points at height at which font is placed from top
     *
     * @return distance from top of component that text in this
     * component is placed
     */
    @Override
    public int fetchBaseLineFromTop() {
        return baseLineFromTop;
    }

    /**
     * tells base-line the distance from top of component that text in
     * this component is placed
     *
     * @param baseLineFromTop height at which font is placed from top
     */
    @Override
    public void placeBaseLineFromTop(int baseLineFromTop) {
        this.baseLineFromTop = baseLineFromTop;
    }

    @Override
    @JsonIgnore
    public Dimension getMinimumSize() {
        // Width is fixed at 25 and height is taken from the current size. For example, a 154 by 36
        // button has a minimum of 25 by 36, so it can shrink only sideways. The size field must be
        // non-null. JsonIgnore keeps this derived value out of JSON.
        return new Dimension(DEFAULT_BUTTON_MIN_WIDTH, size.getHeight());
    }

    @Override
    public void setMinimumSize(Dimension dimension) {
        throw new RuntimeException("Intentionally unimplemented!");
    }

    @Override
    public void setSize(Size size) {
        // Stores the given reference as is. The copy method passes a new Size, so a duplicate
        // never shares its original's object.
        this.size = size;
    }
}
