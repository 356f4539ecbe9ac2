/*
 * Models a BACview control that links to another screen. It holds the link text, the target
 * BacviewScreen, a separately kept intended screen name, a previous-screen flag and a function
 * key. Preview text wraps the link text in brackets behind an arrow and is cut short while an
 * error length is set. renderPreview has the BacviewView draw the control, then sizes the boundary
 * to that image. copy() builds a default instance and overwrites its fields with this control's
 * values.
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
import com.callazo.green.builder.foundation.view.bacview.BacviewConstants;
import com.callazo.green.builder.foundation.view.bacview.BacviewScreen;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;

import java.awt.Rectangle;

import javax.swing.ImageIcon;

public class BacviewScreenLinkControl extends ControlAbstract implements TextBasedControl, DefaultStyleable, BacviewControl
{

	private static String CURRENT_VERSION = "3.5";

	private static String MINIMUM_VERSION_REQUIRED = "3.5";

	private static String ARROW = "\u2192";
	
	/*
	 * Restrict the traits that can be applied to the control
	 */
	private static final Traits allowableTraits = 
		Traits.DEFAULT_EMPTY_TRAITS;

	/**
	 * Previous-screen flag; false by default, and set by the four-argument constructor or
	 * setPrevScreenLink.
	 */
	protected boolean prevScreenLink;

	/**
	 * Initialized here so the four-argument constructor, which skips initializeDefaults, also
	 * starts at NONE.
	 */
	protected BacviewConstants.FUNCTION_KEY functionKey = BacviewConstants.FUNCTION_KEY.NONE;

	public BacviewConstants.FUNCTION_KEY getFunctionKey()
	{
		return functionKey;
	}	
	
	public void setFunctionKey(BacviewConstants.FUNCTION_KEY functionKey)
	{
		this.functionKey = functionKey;
	}	
	
	public BacviewScreenLinkControl()
	{
		version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
		initializeDefaults();
	}

	/**
	 * Unlike the no-argument constructor, this does not call initializeDefaults, so
	 * intendedLinkToScreenName stays null and functionKey keeps NONE.
	 */
	public BacviewScreenLinkControl(String expression, 
			String linkText, 
			BacviewScreen linkToScreen, 
			boolean previousScreenLink)
	{
		version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);		
		this.expression = expression;
		this.linkText = linkText;
		this.prevScreenLink = previousScreenLink;
		this.linkToScreen = linkToScreen;
	}

	/**
	 * Called by the no-argument constructor; a new control gets the text Link, an empty expression
	 * and no target screen.
	 */
	protected void initializeDefaults()
	{
		this.expression = "";
		this.linkText = "Link";
		this.prevScreenLink = false;
		this.linkToScreen = null;
		this.functionKey = BacviewConstants.FUNCTION_KEY.NONE;
	}

	@Override
	public ImageIcon getIconForPalette()
	{
		return VbImage.BACVIEW_LINK_CONTROL.getIcon();
	}

	@Override
	public String getTitleResourceKey()
	{
		return "controls.bacview.link";
	}

	@Override
	public String getName()
	{
		return "bacview-screen-link";
	}

	@Override
	public Traits getTraits()
	{
		return allowableTraits;
	}

	public String getTextualValue() {
		return this.linkText;
	}

	@Override
	public Style getDefaultStyle(final Style baseStyle)
	{
		return baseStyle;
	}

	@Override
	public String getPreviewText()
	{
		// With linkText Link this gives [→Link], seven characters.
		String finalPreviewText = "[" + ARROW + this.linkText +"]";

		// While in error the text is cut to inErrorPreviewLength characters: a limit of 4 turns
		// [→Link] into [→Li, and a limit of 0 yields an empty string, while text shorter than the
		// limit is left whole.
		if ( this.inError() ){
			if ( finalPreviewText.length() >= inErrorPreviewLength )
				finalPreviewText = finalPreviewText.substring(0, inErrorPreviewLength);
		}

		return finalPreviewText;
	}

	protected String linkText;
	protected BacviewScreen linkToScreen;
	/**
	 * Name of the screen the link should point to, kept apart from linkToScreen; it is set only
	 * through its setter or by copy.
	 */
	protected String intendedLinkToScreenName;

	public String getLinkText() {
		return linkText;
	}

	public void setLinkText(String linkText) {
		this.linkText = linkText;
	}

	public BacviewScreen getScreenLinked() {
		return  linkToScreen;
	}

	public void setScreenLinked(BacviewScreen screenToLink) {
		linkToScreen = screenToLink;
	}

	public String getIntendedLinkToScreenName() {
		return intendedLinkToScreenName;
	}

	public void setIntendedLinkToScreenName(String intendedLinkToScreenName) {
		this.intendedLinkToScreenName = intendedLinkToScreenName;
	}

	public boolean isPrevScreenLink() {
		return prevScreenLink;
	}

	public void setPrevScreenLink(boolean prevScreenLinkFlag) {
		prevScreenLink = prevScreenLinkFlag;
	}
	@Override
	public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction)
	{
	}

	/*
	 * Render a preview of the Bacview link control
	 */
	@Override
	public void renderPreview(View view) 
	{
		// The cast requires a BacviewView; any other View raises ClassCastException.
		previewImage = ((BacviewView)view).renderControlPreview(this);

		// Reset the width and height of the bounding box
		boundary.width = previewImage.getWidth(null);
		boundary.height = previewImage.getHeight(null);
	}

	@Override
	public Control copy()
	{
		BacviewScreenLinkControl copy = new BacviewScreenLinkControl();
		return copy(copy);
	}

	/**
	 * Used by copy(); the target screen is shared by reference, while boundary gets its own
	 * Rectangle so moving the copy leaves this control in place.
	 */
	protected Control copy(BacviewScreenLinkControl copy)
	{
		copy.expression = expression;
		copy.linkText = linkText;
		copy.linkToScreen = linkToScreen;
		copy.intendedLinkToScreenName = intendedLinkToScreenName;
		copy.id = id;
		copy.prevScreenLink = prevScreenLink;
		copy.functionKey = functionKey;
		copy.boundary = new Rectangle(boundary);
		// Carries the error state across, including -1 for no error.
		copy.setInError(inErrorPreviewLength);
		return copy;
	}

	/*
	 * Focusable only when editable controls are not required
	 */
	public boolean isFocusable(boolean editableOnly) {
		return !editableOnly;
	}

	/**
	 * -1 means no error; any value of 0 or more is both the error flag and the preview cut length.
	 */
	protected int inErrorPreviewLength = -1;
	public void setInError(int previewLength) {
		inErrorPreviewLength = previewLength;
	}

	public boolean inError() {
		return inErrorPreviewLength > -1;
	}
	public void resetError() {
		setInError(-1);
	}
	public int getInError() {
		return inErrorPreviewLength;
	}
	
}
