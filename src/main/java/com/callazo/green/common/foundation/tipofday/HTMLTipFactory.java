package com.callazo.green.common.foundation.tipofday;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.jdom.Element;

/**
 * An HTML factory creates a HTMLTipInfo object.
 */
public class HTMLTipFactory implements TipOfTheDayReaderWriter.TipFactory
{
	/**
	 * Parameters are written as begin marker, keyword, optional argument, end marker, e.g.
	 * "${#!+[image]pic.png+!#}$" names the entry "pic.png".
	 */
	private static final String PARAMETER_BEGIN_MARKER = "${#!+";
	private static final String PARAMETER_END_MARKER   = "+!#}$";
	private static final String IMAGE_PARAMETER        = "[image]";
	private static final String APP_NAME               = "[appname]";

	/**
	 * The language info used to pick the tip font.
	 */
	private LanguageInfo languageInfo = null;

	/**
	 * The application name.
	 */
	private String applicationName = null;


	/**
	 * Create the HTML factory.
	 * @param languageInfo The language info.
	 * @param applicationName The application name.
	 */
	public HTMLTipFactory(LanguageInfo languageInfo, String applicationName)
	{
		this.languageInfo   = languageInfo;
		this.applicationName = applicationName;
	}


	/*
	* (non-Javadoc)
	*
	* @see com.callazo.green.common.foundation.tipofday.TipOfTheDayReaderWriter.TipFactory#createTip(org.jdom.Element, java.lang.String, com.callazo.green.builderutils.foundation.serialize.DataInputter)
	*/
	@Override
	public TipInfo createTip(Element tipElement, String tipEntryName, DataInputter tipFileDataInputter)
	{
		// The entry name comes from the manifest attribute and is looked up in the same archive
		// the images are later read from.
		EntryInputStreamInfo tipEntry = tipFileDataInputter.getInputStream(tipEntryName);

		String rawTip = readTip(tipEntry);

		// The font tag is inserted before parameters are replaced, so image positions recorded
		// later already account for its length.
		String tip = setTipFont(languageInfo, rawTip);

		List<HTMLTipInfo.ImageReplacement> replacementInfo = new ArrayList<HTMLTipInfo.ImageReplacement>();

		// Filled in place with one ImageReplacement per image parameter, in the order the images
		// appear in the text.
		String finalTip = replaceParameters(tipEntryName, tip, tipFileDataInputter, replacementInfo);

		return new HTMLTipInfo(tipEntryName, finalTip, replacementInfo);
	}

	/**
	 * Read a tip.
	 * @param tipEntry The tip entry.
	 * @return The tip, or null if it could not be read.
	 */
	private String readTip(EntryInputStreamInfo tipEntry)
	{
		String rawTip;
		try
		{
			// The buffer is sized from the entry's recorded size and filled completely before
			// decoding.
			byte[] buffer = new byte[tipEntry.size];
			new DataInputStream(tipEntry.inputStream).readFully(buffer);
			// Decoded with the platform default charset.
			rawTip = new String(buffer);
			rawTip = rawTip.trim();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			rawTip =  null;
		}
		return rawTip;
	}

	/**
	 * Set the tip font.
	 * @param languageInfo The language info.
	 * @param rawTip The raw tip.
	 * @return The tip with the font inserted after the opening html tag.
	 */
	private String setTipFont(LanguageInfo languageInfo, String rawTip)
	{
		// Throws if the tip is shorter than five characters; a null from readTip also fails here,
		// outside readTip's catch.
		String beginning = rawTip.substring(0, 5);

		if (!beginning.toLowerCase().equals("<html"))
		{
			System.out.println("Invalid tip file! Must start with '<html");
			return rawTip;
		}

		// The first '>' is taken as the end of the opening html tag, so a '>' inside that tag's
		// attributes would move the insertion point.
		int indexOfGreaterThan = rawTip.indexOf('>');
		if (indexOfGreaterThan == -1)
		{
			System.out.println("Invalid tip file! doesn't have a '>'");
			return rawTip;
		}

		StringBuffer buffer = new StringBuffer(rawTip);
		buffer.insert(indexOfGreaterThan + 1, getFont(languageInfo));

		return buffer.toString();
	}

	/**
	 * Replace parameters.
	 * @param tipEntryName The tip entry name.
	 * @param startingTip The starting tip.
	 * @param tipFileDataInputter The data inputter.
	 * @param replacementInfo The replacement info.
	 * @return The replaced tip.
	 */
	private String replaceParameters(String tipEntryName,
									String startingTip,
									DataInputter tipFileDataInputter,
									List<HTMLTipInfo.ImageReplacement> replacementInfo)
	{
		StringBuffer resultTip = new StringBuffer(startingTip);


		boolean keepSearching = true;
		while (keepSearching)
		{
			// Every pass searches from the start of the text, which only ends because each
			// recognised parameter is removed or replaced before the next pass.
			int indexOfBeginParameter = resultTip.indexOf(PARAMETER_BEGIN_MARKER);
			if (indexOfBeginParameter == -1)
			{
				keepSearching = false;
				continue;
			}

			// The end marker is searched from the begin marker itself, so the two markers must not
			// overlap.
			int indexOfEndParameterBeginning = resultTip.indexOf(PARAMETER_END_MARKER, indexOfBeginParameter);
			if (indexOfEndParameterBeginning == -1)
			{
				keepSearching = false;
				continue;
			}

			int indexOfParameterClosing = indexOfEndParameterBeginning + PARAMETER_END_MARKER.length();

			String parameterContents = resultTip.substring(indexOfBeginParameter + PARAMETER_BEGIN_MARKER.length(), indexOfEndParameterBeginning);
			if (parameterContents.startsWith(IMAGE_PARAMETER))
			{
				replaceImage(tipEntryName, tipFileDataInputter, replacementInfo, resultTip, indexOfBeginParameter, indexOfParameterClosing, parameterContents);
				continue;
			}

			if (parameterContents.startsWith(APP_NAME))
			{
				replaceApplicationName(resultTip, indexOfBeginParameter, indexOfParameterClosing);
				continue;
			}

			// Stops at the first unrecognised parameter and leaves it and every later parameter
			// untouched.
			keepSearching = false;			// not a valid parameter
		}

		return resultTip.toString();
	}

	/**
	 * Replace an image parameter. The parameter is removed from the tip text and the
	 * image read from the tip file is recorded in the replacement info.
	 * 
	 * @param tipEntryName The source of the image.
	 * @param tipFileDataInputter The data inputter.
	 * @param replacementInfo The replacement info.
	 * @param totalTipText The total tip text.
	 * @param indexOfBeginParameter The index of the begining parameter.
	 * @param indexOfParameterClosing The index just past the parameter's end marker.
	 * @param parameterContents The text between the parameter markers.
	 */
	private void replaceImage(String tipEntryName, DataInputter tipFileDataInputter, List<HTMLTipInfo.ImageReplacement> replacementInfo, StringBuffer totalTipText, int indexOfBeginParameter, int indexOfParameterClosing, String parameterContents)
	{
		// Everything after "[image]" up to the end marker is used as the entry name, with no
		// trimming.
		String imageEntryName = parameterContents.substring(IMAGE_PARAMETER.length());
		try
		{
			EntryInputStreamInfo entry = tipFileDataInputter.getInputStream(imageEntryName);
			if (entry == null)
			{
				System.out.println("Missing tip of the day image entry: '" +  imageEntryName + "' from '" + tipEntryName + "'");
				// A missing image is shown inline in bold so the tip still renders and the gap is
				// visible.
				totalTipText.replace(indexOfBeginParameter, indexOfParameterClosing, "<strong>[missing image entry: '" +  imageEntryName + "' from '" + tipEntryName + "']</strong>");
			}
			else
			{
				// The marker is deleted before the replacement is recorded, so the recorded start
				// index is where the image goes in the final text; the recorded end index refers
				// to the text before deletion.
				totalTipText.delete(indexOfBeginParameter, indexOfParameterClosing);
				BufferedImage image = ImageIO.read(entry.inputStream);
				replacementInfo.add(new HTMLTipInfo.ImageReplacement(image, indexOfBeginParameter, indexOfParameterClosing));
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Replace the applicaiton name parameter with the application name.
	 *
	 * @param totalTipText The total tip.
	 * @param indexOfBeginParameter The begining index.
	 * @param indexOfParameterClosing The ending index
	 */
	private void replaceApplicationName(StringBuffer totalTipText, int indexOfBeginParameter, int indexOfParameterClosing)
	{
		// A null application name is appended as the text "null".
		totalTipText.replace(indexOfBeginParameter, indexOfParameterClosing, applicationName);

	}

	/**
	 * Get the font.
	 * @param languageInfo The language info.
	 * @return The font string;
	 */
	private String getFont(LanguageInfo languageInfo)
	{
		// The font tag is closed with a literal backslash before '>'.
		return "<Font face=\"" + languageInfo.getFont().getName() + "\" \\>";
	}


}
