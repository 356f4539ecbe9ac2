/*
 * Abstract base for numeric touch-view controls. It holds number display settings (unit display,
 * preview units, scale factor, limits), the style, conditional and language-value resource keys, a
 * baseline offset and a minimum size. Both constructors call init last, which sets the size to 20
 * by 20. copy pushes every setting onto a caller-supplied instance and resets its id. Jackson
 * annotations flatten the three keys and the limits into this control's JSON under short prefixes,
 * and write the scale factor as "scaleF" through a custom value filter.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.entities.MinimumSize;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.green.toolscommon.utility.foundation.BACnetEngineeringUnits;
import com.callazo.viewbuilder.touchview.foundation.serialization.filter.PositiveOneFloatFilter;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalKey;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.BaseLineUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Editable;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.CompoundResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ConditionalUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.LanguageValueUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.StyleUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.NumberControlLimits;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleKey;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.TouchViewNumberFormatValidCharacterValidator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.awt.Dimension;

import javax.swing.ImageIcon;

public abstract class NumberControlBase extends EditableControlBase implements Editable, LanguageValueUser, StyleUser, ConditionalUser, BaseLineUser, PathUser, MinimumSize, FixedWidthMode
{
    public static final String TYPE = "NumberControl";
    /**
     * Boxed Boolean, false by default; setShowUnits accepts null, so isShowUnits can return null.
     */
    private Boolean showUnits = false;
    private BACnetEngineeringUnits previewUnits = BACnetEngineeringUnits.degrees_Fahrenheit;
    /**
     * Stays 1 unless a setter changes it; getScaleFactor writes it to JSON as "scaleF", and
     * PositiveOneFloatFilter decides whether it is included.
     */
    private Float scaleFactor = 1f;
    /**
     * This control owns the limits object: updateLimits copies values into it and never replaces
     * it, so the reference from getLimits stays the same for the object's life.
     */
    private NumberControlLimits limits = new NumberControlLimits();
    /**
     * The key's properties are written flat into this control's JSON with an "sk." prefix; the
     * other two keys use "ck." and "lvk." the same way.
     */
    @JsonUnwrapped(prefix = "sk.")
    private StyleKey styleKey;
    @JsonUnwrapped(prefix = "ck.")
    private ConditionalKey conditionalKey = null;
    @JsonUnwrapped(prefix = "lvk.")
    private LanguageValueKey languageValueKey;
    private int baseLineFromTop = 0;
    /**
     * Used only by validateLanguageValue to check text entered as a language value.
     */
    private TouchViewNumberFormatValidCharacterValidator validCharacterValidator = new TouchViewNumberFormatValidCharacterValidator();

    /**
     * Null until setMinimumSize is called; getMinimumSize is excluded from JSON.
     */
    private Dimension minimumSize;

    /**
     * used internally to determine if this control is in an app that is using a fixed width
     */
    Boolean inFixedWidth = false;

    @Override
    public Sizable.Type getSizableType() {
        return Sizable.Type.Horizontal;
    }

    public NumberControlBase()
    {
        init();
    }

    /**
     * Number control, basic constructor
     *
     * @param id               id of this control
     * @param location         where this control should be on the screen
     * @param limits           numeric range for this control
     * @param scaleFactor      scaleFactor to normalize this control for its microblock
     * @param showUnits        should the units be shown
     * @param previewUnits     the units to display in the preview
     * @param isEditable       whether the control can be edited
     */
    public NumberControlBase(String id, Location location, NumberControlLimits limits, Float scaleFactor, boolean showUnits,
                             BACnetEngineeringUnits previewUnits, boolean isEditable)
    {
        super(id, location, isEditable);
        // The parameter is a Float but the setter takes a float, so a null scaleFactor throws a
        // NullPointerException when it is unboxed.
        setScaleFactor(scaleFactor);
        // The caller's limits object is not kept: it is copied first, and updateLimits then copies
        // three of its values into this control's own limits.
        updateLimits(new NumberControlLimits(limits));
        setEditable(isEditable);
        setShowUnits(showUnits);
        setPreviewUnits(previewUnits);
        // Runs after the setters, so the size is always 20 by 20 after construction.
        init();
    }

    @Override
    public void setInFixedWidth(Boolean inFixedWidth) {
        this.inFixedWidth = inFixedWidth;
    }

    public void setInFixedWidthMode(Boolean inFixedWidthMode) {
        this.inFixedWidth = inFixedWidthMode;
    }

    @Override
    public Boolean getInFixedWidth() {
        return inFixedWidth;
    }

    @Override
    @JsonIgnore
    public Dimension getMinimumSize()
    {
        return minimumSize;
    }

    @Override
    public void setMinimumSize(Dimension minimumSize)
    {
        this.minimumSize=minimumSize;
    }

    @Override
    public LanguageValueKey getLanguageValueKey()
    {
        return languageValueKey;
    }

    @Override
    public void setLanguageValueKey(LanguageValueKey languageValueKey)
    {
        this.languageValueKey = languageValueKey;
    }

    @Override
    public boolean validateLanguageValue(String value)
    {
        return this.validCharacterValidator.isValid(value);
    }

    private void init()
    {
        setSize(new Size(20, 20));
    }

    @Override
    public ImageIcon iconForPalette()
    {
        return VbImage.NUMBER_CONTROL_TOUCHVIEW.getBorderedIcon(TouchViewControl.DEFAULT_IMAGE_PADDING);
    }

    @Override
    @JsonProperty
    public String getType()
    {
        return TYPE;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = PositiveOneFloatFilter.class)
    @JsonProperty("scaleF")
    public Float getScaleFactor()
    {
        return scaleFactor;
    }

    public void setScaleFactor(float scaleFactor)
    {
        this.scaleFactor = scaleFactor;
    }

    public void setScalingFactor(float scalingFactor)
    {
        this.scaleFactor = scalingFactor;
    }

    @JsonUnwrapped(prefix = "limits.")
    public NumberControlLimits getLimits()
    {
        return limits;
    }

    public void updateLimits(NumberControlLimits limits)
    {
        this.limits.setUseMicroblockLimits(limits.getUseMicroblockLimits());
        this.limits.setCustomMax(limits.getCustomMax());
        this.limits.setCustomMin(limits.getCustomMin());
    }

    public Boolean isShowUnits()
    {
        return showUnits;
    }

    public void setShowUnits(Boolean showUnits)
    {
        this.showUnits = showUnits;
    }

    public BACnetEngineeringUnits getPreviewUnits()
    {
        return previewUnits;
    }

    public void setPreviewUnits(BACnetEngineeringUnits previewUnits)
    {
        this.previewUnits = previewUnits;
    }

    @Override
    public String titleResourceKey()
    {
        return "touchview.controls.number";
    }

    /**
     * Copies this control's settings onto an existing instance and leaves this control unchanged.
     */
    public void copy(NumberControlBase copy)
    {
        // The copy gets an empty id and does not inherit this control's id.
        copy.setId("");
        copy.setLocation(getLocation());
        copy.setSize (getSize());
        copy.setEditable(isEditable());
        copy.setStyleKey(getStyleKey());
        // The copy gets its own LanguageValueKey built from the key string; a null language value
        // key here throws a NullPointerException.
        copy.setLanguageValueKey(new LanguageValueKey(getLanguageValueKey().getKey()));
        // Goes through the copy's setter, so the none-conditional check runs again.
        copy.setConditionalKey(getConditionalKey());
        copy.placeBaseLineFromTop(fetchBaseLineFromTop());
        // Unboxes the Float into setScaleFactor(float), so a null scale factor throws here as
        // well.
        copy.setScaleFactor(getScaleFactor());
        copy.setPreviewUnits(getPreviewUnits());
        copy.setShowUnits(isShowUnits());
        // Copied value by value through updateLimits, so the two controls keep separate limits
        // objects.
        copy.updateLimits(getLimits());
        copy.setMinimumSize(getMinimumSize());
        copy.setInFixedWidth(getInFixedWidth());
    }

    @Override
    public ResourceCopier fetchResourceCopier()
    {
        // Combines one copier each for the style, conditional and language-value resources, all
        // bound to this control.
        return new CompoundResourceCopier(
                new StyleUserCopier(this),
                new ConditionalUserCopier(this),
                new LanguageValueUserCopier(this));
    }

    @Override
    public StyleKey getStyleKey()
    {
        return styleKey;
    }

    @Override
    public void setStyleKey(StyleKey styleKey)
    {
        this.styleKey = styleKey;
    }

    @Override
    public void setConditionalKey(ConditionalKey conditionalKey)
    {
        // A key that ConditionalLibrarian counts as "none" is stored as null, so
        // fetchUsingConditional returns false for it just as for a null key.
        if (ConditionalLibrarian.isNoneConditional(conditionalKey))
        {
            this.conditionalKey = null;
        }
        else
        {
            this.conditionalKey = conditionalKey;
        }
    }

    @Override
    public ConditionalKey getConditionalKey()
    {
        return this.conditionalKey;
    }

    @Override
    public boolean fetchUsingConditional()
    {
        return this.conditionalKey != null;
    }

    @Override
    public int fetchBaseLineFromTop()
    {
        return this.baseLineFromTop;
    }

    @Override
    public void placeBaseLineFromTop(int baseLineFromTop)
    {
        this.baseLineFromTop = baseLineFromTop;
    }
}
