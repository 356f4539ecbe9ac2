/*
 * Handles signature problems found while reading a signed zip stream by printing a fixed notice to
 * standard output.
 */
package com.callazo.green.builder.foundation.equipmentbuilder;

import com.callazo.green.builderutils.foundation.serialize.BasicSignedZipStreamInputterInteraction;

public class SalamanderZipStreamInputterInteraction extends BasicSignedZipStreamInputterInteraction
{
	@Override
	public void noSignaturesFound()
	{
		System.out.println("No signatures were found");
	}

	@Override
	public void signatureMismatch(String entryName)
	{
		// The entry name is not printed.
		System.out.println("There was a signature mismatch");
	}

}
