package com.callazo.green.builder.foundation.entities.preview;

import com.callazo.green.builder.foundation.entities.ResourceDirector;

import java.util.HashMap;

import org.jdom.Element;

/**
 * Maps an element name to a new part instance; every call builds a fresh part.
 */
public class SegmentPartFactory
{
	/**
	 * Retrieves a {@link SegmentPart} based on the name of the <code>Element</code>. For example
	 * if the element passed in is a <code>Text</code> then a new instance of that class is 
	 * returned.
	 * @param part An element that is representative of a <code>SegmentPart</code>
	 * @param previewValues The values calculated for making the preview work.  All referneces
	 * 		made to this <code>HashMap</code> will still be valid in whatever <code>SegmentPart</code>
	 * 		it is passed in to.
	 * @param resourceDirector The resource {@link ResourceDirector} retrieve all resources used in a 
	 * 		preview.  Not all parts wil use this direct but it will be passed in as part of the
	 * 		construction.
	 * @param oldStyling Whether text and expression parts are sized with the old styling
	 * @return A new {@link SegmentPart} instance based on the <code>Element</code> passed in to 
	 * 		this method.  If an object reference cannot be reslved for the <code>Element</code> then 
	 * 		null is returned.
	 */
	public static SegmentPart getPart(Element part, HashMap previewValues, ResourceDirector resourceDirector, boolean oldStyling)
	{
		// Names are matched exactly. Only Text and Expression receive oldStyling; only Image,
		// Expression and SizeableImage receive the resource director.
		if (part.getName().equals(Preview.TEXT_ELEMENT))
		{
			return new Text(part, previewValues, oldStyling);
		}
		else if (part.getName().equals(Preview.IMAGE_ELEMENT))
		{
			return new Image(part, previewValues, resourceDirector);
		}
		else if (part.getName().equals(Preview.EXPRESSION_ELEMENT))
		{
			return new Expression(part, previewValues, resourceDirector, oldStyling);
		}
		else if (part.getName().equals(Preview.BORDER_ELEMENT))
		{
			return new Border(part, previewValues);
		}
		else if (part.getName().equals(Preview.UNDERLINE_ELEMENT))
		{
			return new Underline(part, previewValues);
		}
		else if (part.getName().equals(Preview.PIXEL_SPACER))
		{
			return new PixelSpacer(part, previewValues);
		}
		else if (part.getName().equals(Preview.TEXT_AREA))
		{
			return new TextArea(part, previewValues);
		}
		else if (part.getName().equals(Preview.BACKGROUND_ELEMENT))
		{
			return new Background(part, previewValues);	
		}
		else if (part.getName().equals(Preview.SIZEABLE_IMAGE_ELEMENT))
		{
			return new SizeableImage(part,	previewValues, resourceDirector);
		}

		// Unrecognised element names give null, so callers must skip or reject these parts.
		return null;
	}
}
