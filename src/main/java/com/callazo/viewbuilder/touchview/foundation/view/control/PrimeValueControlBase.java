/*
 * An abstract model of a control that shows a value, optionally with engineering units. Its style,
 * conditional and language-value keys are flattened into the JSON with prefixes. Both constructors
 * give a border width of 1 and a 20 by 20 size through init. The language value is checked by a
 * number-format character validator. copy moves the keys and display settings onto another
 * instance, but blanks its id and builds a new LanguageValueKey from the key string.
 * fetchResourceCopier combines copiers for the three resource kinds. The supported style aspects
 * start from color and horizontal alignment, and SupportedLanguage gets the final list using the
 * TouchView.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.toolscommon.utility.foundation.BACnetEngineeringUnits;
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
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleKey;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.TouchViewNumberFormatValidCharacterValidator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * A control to show a prime value.
 *
 */

public abstract class PrimeValueControlBase extends ControlBase implements LanguageValueUser, StyleUser, ConditionalUser, BaseLineUser, PathUser {

    public static final String TYPE = "PrimeValueControl";

    /**
     * A boxed Boolean. Both constructors assign it, so it starts as false or as the value passed
     * in.
     */
    private Boolean showUnits;
    /**
     * The units used for the preview. The default is degrees Fahrenheit.
     */
    private BACnetEngineeringUnits previewUnits;
    /**
     * Flattened into the parent JSON under the "sk." prefix. The conditional and language keys
     * below do the same with "ck." and "lvk.".
     */
    @JsonUnwrapped(prefix = "sk.")
    private StyleKey styleKey;
    @JsonUnwrapped(prefix = "ck.")
    private ConditionalKey conditionalKey;
    @JsonUnwrapped(prefix = "lvk.")
    private LanguageValueKey languageValueKey;
    /**
     * Distance from the top to the text baseline. It is 0 unless placeBaseLineFromTop sets it.
     */
    private int baseLineFromTop;
    private int borderWidth;

    /**
     * One validator per instance, used by validateLanguageValue.
     */
    private TouchViewNumberFormatValidCharacterValidator validCharacterValidator;

    /**
     * Defaults: units hidden, preview in degrees Fahrenheit, no conditional, and baseline 0.
     */
    public PrimeValueControlBase() {
        showUnits = false;
        previewUnits = BACnetEngineeringUnits.degrees_Fahrenheit;
        conditionalKey = null;
        baseLineFromTop = 0;
        borderWidth = 1;
        validCharacterValidator = new TouchViewNumberFormatValidCharacterValidator();
        init();
    }

    /**
     * baseLineFromTop keeps the int default of 0. styleKey and languageValueKey stay null until
     * they are set.
     */
    public PrimeValueControlBase(String id, Location location, boolean showUnits, BACnetEngineeringUnits previewUnits) {
        super(id, location);
        borderWidth = 1;
        validCharacterValidator = new TouchViewNumberFormatValidCharacterValidator();
        setShowUnits(showUnits);
        setPreviewUnits(previewUnits);
        conditionalKey = null;
        init();
    }

    @Override
    public LanguageValueKey getLanguageValueKey() {
        return languageValueKey;
    }

    @Override
    public void setLanguageValueKey(LanguageValueKey languageValueKey) {
        this.languageValueKey = languageValueKey;
    }

    @Override
    public boolean validateLanguageValue(String value) {
        // Only text made of characters the number-format validator accepts is allowed as this
        // control's language value.
        return validCharacterValidator.isValid(value);
    }

    private void init() {
        // Calling super.setSize runs ControlBase's version directly, so any subclass override of
        // setSize is skipped during construction.
        super.setSize(new Size(20, 20));
    }

    @Override
    public ImageIcon iconForPalette() {
        return VbImage.PRIME_VALUE_CONTROL_TOUCHVIEW.getBorderedIcon(DEFAULT_IMAGE_PADDING);
    }

    @Override
    @JsonProperty
    public String getType() {
        return TYPE;
    }

    @Override
    public int fetchBorderWidth() {
        // Within this class the value stays at 1, as set by the constructors.
        return borderWidth;
    }

    public Boolean isShowUnits() {
        return showUnits;
    }

    public void setShowUnits(Boolean showUnits) {
        this.showUnits = showUnits;
    }

    public BACnetEngineeringUnits getPreviewUnits() {
        return previewUnits;
    }

    public void setPreviewUnits(BACnetEngineeringUnits previewUnits) {
        this.previewUnits = previewUnits;
    }

    @Override
    public String titleResourceKey() {
        return "touchview.controls.prime-value";
    }

    /**
     * languageValueKey must be non-null, because its key is read. The target gets an empty id and
     * a new LanguageValueKey with the same key string. It shares the same StyleKey and
     * ConditionalKey references. Location and size are passed as they are. The baseline and border
     * width are not transferred.
     */
    public void copy(PrimeValueControlBase copy) {
        copy.setLocation(getLocation());
        copy.setId("");
        copy.setLanguageValueKey(new LanguageValueKey(getLanguageValueKey().getKey()));
        copy.setStyleKey(styleKey);
        // Goes through setConditionalKey, so the none conditional becomes null on the copy as
        // well.
        copy.setConditionalKey(conditionalKey);
        copy.setSize(size);
        copy.setShowUnits(showUnits);
        copy.setPreviewUnits(previewUnits);
    }

    public ResourceCopier fetchResourceCopier() {
        // Combines copiers for style, conditional and language value, in that order.
        return new CompoundResourceCopier(new StyleUserCopier(this), new ConditionalUserCopier(this), new LanguageValueUserCopier(this));
    }

    public StyleKey getStyleKey() {
        return styleKey;
    }

    public void setStyleKey(StyleKey styleKey) {
        this.styleKey = styleKey;
    }

    public void setConditionalKey(ConditionalKey conditionalKey) {
        // A key that ConditionalLibrarian reports as the none conditional is stored as null.
        // fetchUsingConditional then returns false for it.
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

    @Override
    public int fetchBaseLineFromTop() {
        return baseLineFromTop;
    }

    @Override
    public void placeBaseLineFromTop(int baseLineFromTop) {
        this.baseLineFromTop = baseLineFromTop;
    }

    /**
     * A fixed-size list shared by all instances. It is the starting set of aspects passed to
     * SupportedLanguage.
     */
    private static final List<StyleUser.StyleAspect> overriddenSupportedStyleAspects = Arrays.asList(StyleAspect.Color, StyleAspect.HorizontalAlignment);

    public List<StyleUser.StyleAspect> fetchSupportedAspects(TouchView touchView) {
        // The TouchView's language support decides the final list, starting from color and
        // horizontal alignment.
        return SupportedLanguage.getLanguageSupportedStyleAspects(overriddenSupportedStyleAspects, touchView);
    }
}
