package com.callazo.green.web.jsp.controls;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.ValueFormatter;

import java.io.IOException;
import java.io.Writer;

/*
 * An updater that sets an image to a spot in a page, based on the value of a
 * virtual point. 
 */
public class ImagesUpdater extends AbstractUpdater{

	//trace for the class
	private static final CJTrace trace = new CJTrace(ImagesUpdater.class);

	//the names of the images that will be displayed
	//when the associated VP takes on specific values
	private String defaultImage;
	private String[] imageListArray;
	private ValueFormatter formatter;

	/*
	 * Generates the update code for this updater. The code written here is what
	 * will update the browser based upon changes to the associated VP.
	 * @param assoc the association bound to the control using this updater
	 * @param writer the writer for updater declaration
	 */
	@Override
	public void generateUpdateCode(Association assoc, Writer writer)
										throws CJDataValueException{

		//get the association passed into this class
		SingleValuedAssociation primAssoc = (SingleValuedAssociation)assoc;
		String lastValue = primAssoc.getLastValue();

		//If a value has been read, normalize it to an integer string
		if (lastValue != null)
		{
			try
			{
				// Floors before truncating to int, so "2.7" becomes "2" and "-0.5" becomes "-1";
				// values beyond int range clamp to Integer.MAX_VALUE or MIN_VALUE.
				lastValue = Integer.toString( (int)java.lang.Math.floor( Double.parseDouble(lastValue) ) );
			}catch (java.lang.NumberFormatException e) {

				//with integer values it seems they may be sent back as true or false
				if( lastValue.equalsIgnoreCase("false") )
				{
					lastValue = "0";
				}else if( lastValue.equalsIgnoreCase("true") )
				{
					lastValue = "1";
				}else {
					// Any other non-numeric text is rethrown, so a bad reading ends code
					// generation for this control.
					throw e;
				}
			}
		}
		String displayValue;
		//Convert to display value if formatter set
		if (formatter == null)	{
				displayValue = lastValue;
		}
		else {
				displayValue = formatter.toDisplayString(lastValue);
	    }
		//write out an image set call
		if (trace.verbose)
		{
			trace.info(  "updating " + primAssoc.getId() + " with display value" +
								 displayValue);
		}
		try{
			String masterValue = null;
			// Tests the raw association value, not the normalized one, so a null reading is sent
			// to the browser as the JavaScript literal null.
			if( primAssoc.getLastValue() == null )
			{
				masterValue = "null";
			}else{
				masterValue = "\"" + CJIO.js(lastValue) + "\"";
			}

			// Both ids and the image name are written inside double quotes, so only the values
			// passed through CJIO.js are escaped for JavaScript.
			writer.write("\n\r"
								+ "window.updateImages("
								+ "\"" + assoc.getId() + "\", "
								+ "\"" + this.getId() + "\", "
								+ masterValue + ", "
								+ "\"" + CJIO.js(retrieveImageToShow(displayValue)) + "\""
								+ ");");
		}catch (IOException e)
		{
		}

	}



	/*
	 * Called by generateUpdateCode to translate the value that the
	 * vp is at into an index to retrieve the image at on the list
	 * @param value VP value
	 */
	public String retrieveImageToShow(String value)
										throws CJDataValueException {

		//if the passed in value is null, return the default image
		if (value == null)
		{
			return getDefaultImage();
		}
		try
		{
			//Integral values may end in pure zero decimal places, which
			//Integer.parseInt cannot handle, so the string is first parsed as a
			//floating point value and then cast to an int.
			int intValue = -1;
			int parseValue = -1;

			try
			{
				// The cast truncates toward zero, so "3.0" gives index 3 and "-0.5" gives 0.
				parseValue = (int)Double.parseDouble(value);
			}catch (java.lang.NumberFormatException e){
			}
			// A parse that truly yields -1 is indistinguishable from a failed one, so "-1" falls
			// through to Integer.parseInt and still ends up at the default image.
			if( parseValue != -1 )
			{
				intValue = parseValue;
			}else {
				intValue = Integer.parseInt(value);
			}

			//if the intValue of the passed in string is not a valid
			//index into the image array it needs to be
			//rerouted to the default image.
			if (intValue >= 0 && intValue < imageListArray.length)
			{
				return imageListArray[intValue];
			}
		}catch (java.lang.NumberFormatException e)	{}

		return getDefaultImage();

	}


	/*
	 * The value is passed through unchanged.
	 * @param value the value as a string
	 */
	@Override
	public String formatValueForCore(String value)
										throws CJDataValueException
	{
		return value;
	}

	/*
	 * Setter and getter methods for the ValueFormatter
	 */
	public void setFormatter (ValueFormatter valFormatter)	{
		formatter = valFormatter;
	}

	public ValueFormatter getFormatter() {
		return formatter;
	}



	/*
	 * Getter and setter methods for the images
	 */
	public String getDefaultImage()	{
		return defaultImage;
	}


	public void setImageListArray(String[] array)	{
		imageListArray = array;
	}


	public void setDefaultImage(String image)	{
		defaultImage = image;
	}



}
