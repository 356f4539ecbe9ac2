/*
 * Defines the shared state and behaviour of a date control on the designer grid: an editable,
 * horizontally sized control with a default size of 85 by 15. It holds three keys (language value,
 * style and conditional) and exposes each through the interfaces it implements, and it also keeps
 * a baseline offset, a minimum size, a fixed-width flag and a flag for whether it uses the system
 * date. Subclasses create the new instance themselves and call copy to fill it from this one.
 * fetchResourceCopier combines one copier for each of the three keys.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.entities.MinimumSize;
import com.callazo.green.builder.foundation.entities.Sizable;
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
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleKey;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.awt.Dimension;

import javax.swing.ImageIcon;

/**
 * Base definition for a GQL Date Control that gets displayed in the ScreenDesigner grid.
 */
public abstract class DateControlBase extends EditableControlBase
		implements StyleUser, LanguageValueUser, ConditionalUser, BaseLineUser, PathUser, MinimumSize, FixedWidthMode {
	public static final String TYPE = "DateControl";
	
	/**
	 * The key's own properties are flattened into this control's JSON under the "lvk." prefix
	 * rather than nested. The two keys below do the same with "sk." and "ck.".
	 */
	@JsonUnwrapped(prefix="lvk.")
	private LanguageValueKey languageValueKey;
	@JsonUnwrapped(prefix="sk.")
	private StyleKey styleKey;
	@JsonUnwrapped(prefix="ck.")
	private ConditionalKey conditionalKey;
	/**
	 * Defaults to true for the no-arg constructor, while the other constructor sets it from its
	 * argument.
	 */
	private boolean useSystemDate = true;
	private int baseLineFromTop = 0;
	private Dimension minimumSize;
	/**
	 * A boxed Boolean because both setters accept Boolean, so a null passed in is stored and later
	 * returned by getInFixedWidth.
	 */
	Boolean inFixedWidth = false;

	/**
	 * Only applies the default size. All other fields keep their initializers.
	 */
	public DateControlBase() {
		init();
	}

	/**
	 * init runs after super(...) and the setter, so the 85 by 15 default replaces any size the
	 * superclass constructor set.
	 */
	protected DateControlBase(String controlId, Location location, boolean useSystemDate, boolean editable) {
		super(controlId, location, editable);
		this.setUseSystemDate(useSystemDate);
		init();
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

	/**
	 * Both constructors call this as their last step, so every new instance starts 85 wide and 15
	 * high until it is resized or copied over.
	 */
	private void init() {
		// set default size
		setSize(new Size(85,15));
	}
	
	@Override
	public ImageIcon iconForPalette() {
		return VbImage.DATE_CONTROL_TOUCHVIEW.getBorderedIcon(DEFAULT_IMAGE_PADDING);
	}

	@Override
    @JsonProperty
	public String getType() {
		return TYPE;
	}
	
	public Boolean getUseSystemDate() {
		return useSystemDate;
	}

	/**
	 * The parameter is a Boolean but the field is a primitive, so passing null throws a
	 * NullPointerException when it is unboxed.
	 */
	public void setUseSystemDate(Boolean useSystemDate) {
		this.useSystemDate = useSystemDate;
	}

	@Override
	public String titleResourceKey() {
		return "touchview.controls.date";
	}

	@Override
	public ResourceCopier fetchResourceCopier() {
		// Bundles one copier per key type this control holds (style, conditional, language value).
		return new CompoundResourceCopier(new StyleUserCopier(this), new ConditionalUserCopier(this),
				new LanguageValueUserCopier(this));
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
     * Fills an instance the caller has already created. The id is set to an empty string rather
     * than carried over. The style and conditional keys are passed on as the same objects, and the
     * conditional key goes through setConditionalKey, so a "none" key arrives as null. The
     * language value key is rebuilt from this key's getKey(), so the copy gets its own key object.
     * This requires languageValueKey to be non-null, because otherwise getKey() throws.
     */
    protected void copy(DateControlBase copy) {
    	copy.setId("");
    	copy.setLocation(this.getLocation());  
    	copy.setSize(this.getSize());  
    	copy.setUseSystemDate(this.getUseSystemDate());
    	copy.setEditable(this.isEditable());
    	copy.setStyleKey(this.getStyleKey());
		// create a new LanguageValueKey for the copy
		copy.setLanguageValueKey(new LanguageValueKey(this.getLanguageValueKey().getKey()));
    	copy.setConditionalKey(this.getConditionalKey());
    	copy.placeBaseLineFromTop(this.fetchBaseLineFromTop());
		copy.setMinimumSize(this.getMinimumSize());
		copy.setInFixedWidth(this.getInFixedWidth());
    }

	
	//
	//	LanguageValueUsers Interface implementation
	//

	@Override
	public LanguageValueKey getLanguageValueKey() {
		return languageValueKey;
	}

	@Override
	public void setLanguageValueKey(LanguageValueKey languageValueKey) {
		this.languageValueKey = languageValueKey;
	}

	@Override
	public boolean validateLanguageValue(String newValue) {
		// Returns false for every input value.
		return false;
	}

	//
	//	ConditionalUser Interface implementation
	//
	@Override
	public void setConditionalKey(ConditionalKey conditionalKey) {
		// A key the librarian reports as "none" is stored as null, so fetchUsingConditional later
		// reports false for it.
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
