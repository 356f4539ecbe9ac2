/*
 * Models a numeric BACview field laid out by digit counts left and right of the decimal point,
 * with an optional degree symbol, a leading-zeros flag and a min/max range. Each setting is kept
 * both as the raw string given and as its parsed value. initialize runs the setters and builds the
 * zero-and-point pattern that getTextualValue returns. getPreviewText rebuilds that pattern on
 * every call, then adds editable brackets, the degree symbol and any edit-dialog error cut, and
 * renderPreview sizes the boundary to the image the view draws.
 */
package com.callazo.green.builder.foundation.entities.controls.bacview;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.entities.controls.DefaultStyleable;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;

import java.awt.Rectangle;

import javax.swing.ImageIcon;

/**
 * 
 * Number control. This is of type TextBasedControl
 *
 */

public class BacviewNumberControl extends ControlAbstract implements TextBasedControl, DefaultStyleable, BacviewControl {

	/**
	 * The Unicode degree sign, appended after the brackets in the preview.
	 */
	private static final char DEGREE_SYMBOL = '\u00b0';
	
	private static String CURRENT_VERSION = "3.5";
	private static String MINIMUM_VERSION_REQUIRED = "3.5";

	public static final String BLANK_CHARACTER = "--";
	public static final String DEFAULT_LEFT_DIGITS = "3";
	public static final String DEFAULT_RIGHT_DIGITS = "2";
	/**
	 * The range defaults apply when a range string is null, empty or the text "null".
	 */
	public static final float DEFAULT_MINIMUM_RANGE = 0.0f;
	public static final float DEFAULT_MAXIMUM_RANGE = 100.0f;

	private static final Traits allowableTraits = Traits.DEFAULT_EMPTY_TRAITS;

	private String numberFormat; // a text string of 0's and .'s determined by the total # of digits and decimal places
	private int digitsLeftOfDecimal; 
	/**
	 * The raw string as given to the setter; copy() rebuilds the control from these strings rather
	 * than from the parsed ints.
	 */
	private String digitsLeftOfDecimalValue;
	private int digitsRightOfDecimal;
	private String digitsRightOfDecimalValue;
	
	private boolean displayDegreeSymbol;			
	private Float minimumRange = DEFAULT_MINIMUM_RANGE;	
	private String minimumRangeValue; 
	private Float maximumRange = DEFAULT_MAXIMUM_RANGE;	
	private String maximumRangeValue;

	
	private boolean showLeadingZeros = false; 
	

	public BacviewNumberControl() {		
		initializeDefaults();
	}

	public BacviewNumberControl(String expression, boolean isEditable, boolean displayDegreeSymbol, boolean showLeadingZeros, String digitsLeftOfDecimal, String digitsRightOfDecimal, String maxLimitValue, String minLimitValue) {
		initialize(expression, isEditable, displayDegreeSymbol, showLeadingZeros, digitsLeftOfDecimal, digitsRightOfDecimal, maxLimitValue, minLimitValue);
	}

	private void initializeDefaults() {
		initialize("", false, false, false, DEFAULT_LEFT_DIGITS, DEFAULT_RIGHT_DIGITS, "", "");  
	}

	private void initialize(String expression, boolean isEditable, boolean displayDegreeSymbol, boolean showLeadingZeros, String digitsLeftOfDecimal, String digitsRightOfDecimal, String maxLimitValue, String minLimitValue) {
		version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
		this.expression = expression;
		this.displayDegreeSymbol = displayDegreeSymbol;
		this.showLeadingZeros = showLeadingZeros;
		setDigitsLeftOfDecimal(digitsLeftOfDecimal);
		setDigitsRightOfDecimal(digitsRightOfDecimal);
		setMaxLimitValue(maxLimitValue);
		setMinLimitValue(minLimitValue);
		// The pattern is built only here, so later digit setters change getPreviewText but not
		// this stored value.
		numberFormat = generateFormatPreview();
		setEditable(isEditable);
	}

	@Override
	public String getName() {
		return "number";
	}

	@Override
	public ImageIcon getIconForPalette() {
		return VbImage.NUMBER_CONTROL.getIcon(); 
	}

	@Override
	public String getTitleResourceKey() {
		return "controls.number";
	}

	@Override
	public Traits getTraits() {
		return allowableTraits;
	}

	@Override
	public String getTextualValue() {
		return numberFormat; 
	}

	@Override
	public Style getDefaultStyle(Style baseStyle) {
		return baseStyle;
	}

	@Override
	public String getPreviewText() {
		String finalPreviewText = generateFormatPreview(); 
		// With 3 left and 2 right digits, editable and with the degree symbol, the preview is
		// "[000.00]°"; an error length of 4 then leaves "[000".
		if (editable) // Make it kind of look like a box
			finalPreviewText = "[" + finalPreviewText + "]"; 
		if (displayDegreeSymbol) // Add the degree symbol
			finalPreviewText = finalPreviewText + DEGREE_SYMBOL;
		if (inError() && (finalPreviewText.length() >= inErrorPreviewLength))
			finalPreviewText = finalPreviewText.substring(0, inErrorPreviewLength);
		return finalPreviewText;
	}

	// Total width in characters, including the decimal point if any
	public int getTotalNumberControlWidth() {
		// The point counts only when there are right-hand digits: 3 and 2 give 6, while 3 and 0
		// give 3.
		int decimal = 0;
		if (digitsRightOfDecimal > 0)
			decimal = 1;
		return (digitsLeftOfDecimal + digitsRightOfDecimal + decimal);
	}

	public int getDigitsLeftOfDecimal() {
		return digitsLeftOfDecimal;
	}
	
	public String getDigitsLeftOfDecimalValue() {
		return digitsLeftOfDecimalValue;
	}

	public void setDigitsLeftOfDecimal(String digitsLeftOfDecimal) {
		digitsLeftOfDecimalValue = digitsLeftOfDecimal;
		// The raw string, null included, is stored first. Null or empty then means 0 digits, and
		// any other text must parse as an int or Integer.parseInt throws NumberFormatException.
		if (digitsLeftOfDecimal != null && digitsLeftOfDecimal.length() > 0)
			this.digitsLeftOfDecimal = Integer.parseInt(digitsLeftOfDecimal);
		else
			this.digitsLeftOfDecimal = 0;
	}

	public int getDigitsRightOfDecimal() {
		return digitsRightOfDecimal;
	}
	
	public String getDigitsRightOfDecimalValue() {
		return digitsRightOfDecimalValue;
	}

	public void setDigitsRightOfDecimal(String digitsRightOfDecimal) {
		// Null becomes "0" before it is stored, so after this setter the raw right-digit string is
		// never null; an empty string still means 0 digits.
		if (digitsRightOfDecimal == null)
			digitsRightOfDecimal = "0";
		digitsRightOfDecimalValue = digitsRightOfDecimal;
		if (digitsRightOfDecimal.length() > 0)
			this.digitsRightOfDecimal = Integer.parseInt(digitsRightOfDecimal);
		else
			this.digitsRightOfDecimal = 0;
	}

	public boolean displayDegreeSymbol() {
		return displayDegreeSymbol;
	}

	public void setDisplayDegreeSymbol(boolean isShown) {
		displayDegreeSymbol = isShown;
	}

	public float getMinLimit() {
		return minimumRange;
	}
	
	public String getMinLimitValue() {
		return minimumRangeValue;
	}

	public void setMinLimitValue(String rangeString) {
		// The literal "null", in any case, counts as unset. copy() relies on this because
		// String.valueOf turns a null raw string into that text. Other non-numeric text makes
		// Float.parseFloat throw.
		if ((rangeString != null) && (rangeString.length() > 0) && (!rangeString.equalsIgnoreCase("null"))) {
			minimumRangeValue = rangeString;
			minimumRange = Float.parseFloat(rangeString);
		} else {
			// The raw string is cleared here, so no earlier value is kept.
			minimumRangeValue = null;
			minimumRange = DEFAULT_MINIMUM_RANGE;
		}
	}

	public float getMaxLimit() {
		return maximumRange;
	}

	public String getMaxLimitValue() {
		return maximumRangeValue;
	}

	public void setMaxLimitValue(String rangeString) {
		// Same rules as the minimum: null, empty or "null" resets to DEFAULT_MAXIMUM_RANGE and
		// clears the raw string.
		if ((rangeString != null) && (rangeString.length() > 0) && (!rangeString.equalsIgnoreCase("null"))) {
			maximumRangeValue = rangeString;
			maximumRange = Float.parseFloat(rangeString);
		} else {
			maximumRangeValue = null;
			maximumRange = DEFAULT_MAXIMUM_RANGE;
		}
	}	

	public void setShowLeadingZeros(boolean showLeadingZeros) {
		this.showLeadingZeros = showLeadingZeros;
	}

	public boolean showLeadingZeros() {
		// This flag is only stored and returned here; the preview pattern does not use it.
		return showLeadingZeros;
	}

	@Override
	public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction) {
	}
	
	@Override
	public void renderPreview(View view) {
		// Needs a BacviewView. Width and height come from the rendered image, and the boundary's
		// position is kept.
		previewImage = ((BacviewView)view).renderControlPreview(this);
		boundary.width = previewImage.getWidth(null);
		boundary.height = previewImage.getHeight(null);
	}

	@Override
	public Control copy() {
		BacviewNumberControl copy = new BacviewNumberControl();
		// Rebuilds through initialize so the parsed numbers and the format are derived again from
		// the stored strings; a null left digit string is passed on as null and means 0 digits.
		copy.initialize(this.expression, this.isEditable(), this.displayDegreeSymbol, this.showLeadingZeros, this.digitsLeftOfDecimalValue, String.valueOf(this.digitsRightOfDecimalValue), String.valueOf(this.maximumRangeValue), String.valueOf(this.minimumRangeValue));  
		copy.id = String.valueOf(this.id);
		copy.boundary = new Rectangle(boundary);
		// Carrying the error length over keeps the copy's preview truncated the same way.
		copy.setInError(inErrorPreviewLength);
		return copy;
	}    

	private String generateFormatPreview() {
		// Example: 3 left and 2 right give "000.00", 0 left and 2 right give ".00", and 0 and 0
		// give an empty string.
		StringBuffer result = new StringBuffer();
		String zero = "0";
		String decimal = ".";
		for (int index = 0; index < digitsLeftOfDecimal; index++) { 
			result.append(zero); 
		}  
		if (digitsRightOfDecimal > 0)
			result.append(decimal);
		for (int index = 0; index < digitsRightOfDecimal; index++) { 
			result.append(zero); 
		}     
		return result.toString();
	}

	
	@Override
	public boolean isFocusable(boolean editableOnly) {
		// Focusable only when editable; editableOnly is not consulted.
		return this.isEditable();
	}
	
	// error validation in edit dialogs
    private int inErrorPreviewLength = -1;
    @Override
    public void setInError(int previewLength) { this.inErrorPreviewLength = previewLength; }
    @Override
    public boolean inError() { return this.inErrorPreviewLength > -1;}
    @Override
    public void resetError() { setInError(-1); }
    @Override
    public int getInError() { return this.inErrorPreviewLength; }

}
