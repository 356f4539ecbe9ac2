/*
 * Exception for the Bacview front page; it carries an empty message.
 */
package com.callazo.green.builder.foundation.imports.bacview;

import com.callazo.green.common.CJException;

public class BacviewFrontPageHTMLException extends CJException
{

	public BacviewFrontPageHTMLException()
	{
		super("");
	}

}
