/*
 * Models a read-only date field on a BACview screen that holds an expression and a date format
 * taken from BacviewDateFormat's format map. The format's own text serves as both the textual
 * value and the preview. renderPreview has the view draw that preview and then sizes the boundary
 * to the drawn image. While an edit-dialog error length is set, the preview is cut short to that
 * length.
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
import com.callazo.green.builder.foundation.serialization.controls.bacview.compiler.BacviewDateFormat;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;

import java.awt.Rectangle;

import javax.swing.ImageIcon;

public class BacviewDateControl extends ControlAbstract implements TextBasedControl, DefaultStyleable, BacviewControl {

	private static String CURRENT_VERSION = "3.5";
	private static String MINIMUM_VERSION_REQUIRED = "3.5";
	private static final Traits allowableTraits = Traits.DEFAULT_EMPTY_TRAITS;
	
	/**
	 * Looked up by its format text in the format map. copy() shares this same object with the copy
	 * rather than duplicating it.
	 */
	private BacviewDateFormat dateFormat;

	public BacviewDateFormat getBacviewDateFormat() {
		return dateFormat;
	}

	public void setBacviewDateFormat(BacviewDateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	public BacviewDateControl() {
		version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
		initializeDefaults();
	}

	/**
	 * Unlike the no-argument constructor, this one skips initializeDefaults and picks the format
	 * by the given text.
	 */
	public BacviewDateControl(String expression, String dateStringFormat) {
		version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
		this.expression = expression; 
		this.dateFormat = BacviewDateFormat.getFormatMap().get(dateStringFormat);
	}

	private void initializeDefaults() {
		this.expression = "";
		this.dateFormat = BacviewDateFormat.getFormatMap().get("MM/DD/YYYY");
	}

	@Override
	public ImageIcon getIconForPalette() {
		return VbImage.DATE_CONTROL.getIcon();
	}

	@Override
	public String getTitleResourceKey() {
		return "controls.date";
	}

	@Override
	public String getName() {
		return "bacview-date";
	}

	@Override
	public Traits getTraits() {
		return allowableTraits;
	}

	@Override
	public String getTextualValue() {
		return this.dateFormat.toString(); 
	}

	@Override
	public Style getDefaultStyle(Style baseStyle) {
		return baseStyle;
	}

	@Override
	public String getPreviewText() {
		// preview text is the date format itself
		String finalPreviewText = this.dateFormat.toString();
		// The cut happens only when the text is at least the stored length, so a ten-character
		// format with an error length of 4 keeps its first four characters.
		if (inError() && (finalPreviewText.length() >= inErrorPreviewLength))
			finalPreviewText = finalPreviewText.substring(0, inErrorPreviewLength);
		return finalPreviewText;
	}

	@Override
	public void renderPreview(View view) {
		// The cast means this control must be rendered in a BacviewView. Width and height then
		// follow the rendered image, and the boundary's position is kept.
		previewImage = ((BacviewView)view).renderControlPreview(this);
		boundary.width = previewImage.getWidth(null);
		boundary.height = previewImage.getHeight(null);
	}

	@Override
	public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction) {
	}

	@Override
	public Control copy() {
		BacviewDateControl copy = new BacviewDateControl();
		copy.expression = expression;
		copy.dateFormat = this.dateFormat;
		copy.id = id;
		copy.boundary = new Rectangle(boundary);
		// The error length is carried over, so the copy shows the same truncated preview.
		copy.setInError(inErrorPreviewLength);
		return copy;
	}

	@Override
	public boolean isFocusable(boolean editableOnly) {
		// A date control never takes focus, whatever editableOnly says.
		return false;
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
