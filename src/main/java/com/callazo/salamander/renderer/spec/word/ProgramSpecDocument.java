/*
 * Builds one HTML string for an equipment item: its display name in bold, then the program spec
 * text of each selected ICE in list order. Both the name and each spec text pass through
 * stringToNumericEntity.
 */
package com.callazo.salamander.renderer.spec.word;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.ProgramSpec;

import java.util.List;

/**
 * Generates a document of the programming specification for an equipment device.
 *
 */
public class ProgramSpecDocument
{

	/**
	 * This method generates a program spec document for an Equipment.
	 */
	public String getDocumentAsString( Equipment equip )	{
		StringBuffer retVal = new StringBuffer();
    	StringBuffer iceStr;
		// The meta charset names the JVM's file.encoding property, so it follows the platform the
		// document is built on.
		String encoding = System.getProperty("file.encoding");

		retVal.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + encoding + "\"></head>");

		retVal.append( "<body><span style=\"font-weight:bold\">" );
		retVal.append( StringUtility.stringToNumericEntity( equip.getDisplayName() ) );
		retVal.append( "</span>" );

		List<ICE> iceList = equip.getSelectedIces(true);

		for (ICE ice : iceList)
		{
			ProgramSpec pspec = ice.getProgramSpec();
			iceStr = new StringBuffer();
	    	// ICEs with no program spec or an empty spec text add nothing. Each remaining text is
	    	// appended with no separator between ICEs.
	    	if (pspec != null && pspec.getProgramSpecText().length() > 0)
	    	{
				iceStr.append(pspec.getProgramSpecText());
				retVal.append( StringUtility.stringToNumericEntity(iceStr.toString()) );
	    	}
		}

		retVal.append( "</body></html>" );
    	
		return retVal.toString();
	}
}
