/*
 * Defines the shared state and behaviour of a duration control on the designer grid: an editable,
 * horizontally sized control with a default size of 85 by 15 that holds a style key, a conditional
 * key, a duration format and a microblock unit. The style aspects it offers are limited to font
 * size and colour, and this list is then filtered for the touch view's language. Subclasses create
 * the new instance and call copy to fill it. Unlike the date control it has no language value key,
 * so its resource copier combines only the style and conditional copiers.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.green.builder.foundation.entities.controls.graphic.ScalingFactor;
import com.callazo.viewbuilder.touchview.foundation.view.DurationFormat;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalKey;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.BaseLineUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.CompoundResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ConditionalUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.StyleUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleKey;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Base definition for a GQL Duration Control that gets displayed in the ScreenDesigner grid.
 */
public abstract class DurationControlBase extends EditableControlBase
		implements StyleUser, ConditionalUser, BaseLineUser, PathUser, FixedWidthMode {
	public static final String TYPE = "DurationControl";
	
	@JsonUnwrapped(prefix="sk.")
	private StyleKey styleKey;
	@JsonUnwrapped(prefix="ck.")
	private ConditionalKey conditionalKey;
	/**
	 * This default and the SECONDS default on the next line apply only to the no-arg constructor,
	 * because the other constructor overwrites both.
	 */
	private DurationFormat durationFormat = DurationFormat.MMM_SS;
	private ScalingFactor microblockUnits = ScalingFactor.SECONDS;
	private int baseLineFromTop = 0;
	private Dimension minimumSize;
	/**
	 * A boxed Boolean, so a null given to either setter is stored and returned as it is.
	 */
	Boolean inFixedWidth = false;

	public DurationControlBase() {
		init();
	}

	protected DurationControlBase(String controlId, Location location, boolean editable, DurationFormat durationFormat,
								  ScalingFactor microblockUnits) {
		super(controlId, location, editable);
		// Both arguments are assigned directly without a null check. A null format makes
		// getDurationFormatMask throw.
		this.durationFormat = durationFormat;
		this.microblockUnits = microblockUnits;
		init();
	}

	/**
	 * Called last in both constructors, so the 85 by 15 size replaces any size set by the
	 * superclass constructor.
	 */
	private void init() {
		// set default size
		setSize(new Size(85,15));
	}
	
    /**
     * A fixed-size list created by Arrays.asList and built once per instance. It is handed to the
     * language filter on every call.
     */
    private List<StyleAspect> supportedStyleAspects = Arrays.asList(StyleAspect.FontSize, StyleAspect.Color);

	@Override
	public List<StyleAspect> fetchSupportedAspects(TouchView touchView) {
		// The result depends on the touch view passed in, because SupportedLanguage narrows the
		// two aspects according to that view.
		return SupportedLanguage.getLanguageSupportedStyleAspects(supportedStyleAspects, touchView);
	}
	@Override
	public Sizable.Type getSizableType() {
		return Sizable.Type.Horizontal;
	}

	@Override
	public void setInFixedWidth(Boolean inFixedWidth) {
		this.inFixedWidth = inFixedWidth;
	}

	/**
	 * Has the same effect as setInFixedWidth, since both assign the same field.
	 */
	public void setInFixedWidthMode(Boolean inFixedWidthMode){
		this.inFixedWidth=inFixedWidthMode;
	}

	@Override
	public Boolean getInFixedWidth() {
		return inFixedWidth;
	}

	@Override
	@JsonIgnore
	public Dimension getMinimumSize() {
		return minimumSize;
	}

	@Override
	public void setMinimumSize(Dimension minimumSize) {
		this.minimumSize = minimumSize;
	}

	@Override
	public ImageIcon iconForPalette() {
		return VbImage.DURATION_CONTROL_TOUCHVIEW.getBorderedIcon(DEFAULT_IMAGE_PADDING);
	}

	@Override
    @JsonProperty
	public String getType() {
		return TYPE;
	}
	
	public DurationFormat getDurationFormat() {
		return durationFormat;
	}

	public void setDurationFormat(DurationFormat dateFormat) {
		this.durationFormat = dateFormat;
	}
	
	/**
	 * Delegates to the current format, so it fails if durationFormat is null.
	 */
	public String getDurationFormatMask() {
		return durationFormat.getFormatMask();
	}
	
	public ScalingFactor getMicroblockUnits() {
		return microblockUnits;
	}

	public void setMicroblockUnits(ScalingFactor microblockUnits) {
		this.microblockUnits = microblockUnits;
	}	
	
	@Override
	public String titleResourceKey() {
		return "touchview.controls.duration";
	}
	
    /**
     * Fills an instance the caller has already created. The id is set to an empty string, and the
     * format, units, style key and conditional key are passed on as the same objects. The
     * conditional key goes through setConditionalKey, so a "none" key is stored as null in the
     * copy. Unlike the date control's copy, this method is public.
     */
    public void copy(DurationControlBase copy) {
    	copy.setId("");
    	copy.setLocation(this.getLocation());  
    	copy.setSize(this.getSize());  
    	copy.setDurationFormat(this.getDurationFormat());
    	copy.setMicroblockUnits(this.getMicroblockUnits());
    	copy.setEditable(this.isEditable());
    	copy.setStyleKey(this.getStyleKey());
    	copy.setConditionalKey(this.getConditionalKey());
    	copy.placeBaseLineFromTop(this.fetchBaseLineFromTop());
    	copy.setMinimumSize(this.getMinimumSize());
    	copy.setInFixedWidth(this.getInFixedWidth());
    }
    

	@Override
	public ResourceCopier fetchResourceCopier() {
		// Combines only two copiers, because this control implements StyleUser and ConditionalUser
		// but not LanguageValueUser.
		return new CompoundResourceCopier(new StyleUserCopier(this), new ConditionalUserCopier(this));
	}

	@Override
	public StyleKey getStyleKey() {
		return styleKey;
	}


	@Override
	public void setStyleKey(StyleKey styleKey) {
		this.styleKey = styleKey;
	}

	//
	//	ConditionalUser Interface implementation
	//
	@Override
	public void setConditionalKey(ConditionalKey conditionalKey) {
		// A key the librarian reports as "none" is stored as null, so fetchUsingConditional
		// returns false for it.
		if (ConditionalLibrarian.isNoneConditional(conditionalKey))
			this.conditionalKey = null;
		else
			this.conditionalKey = conditionalKey;
	}


	@Override
	public ConditionalKey getConditionalKey() {
		return conditionalKey;
	}


	@Override
	public boolean fetchUsingConditional() {
		return conditionalKey != null;
	}

	//
	//	BaseLineUser Interface implementation
	//
	@Override
	public int fetchBaseLineFromTop() {
		return baseLineFromTop;
	}

	@Override
	public void placeBaseLineFromTop(int baseLineFromTop) {
		// The value is stored as given, with no range check.
		this.baseLineFromTop = baseLineFromTop;
	}

}
