/*
 * Base for parsers that read an import stream. Subclasses use the protected foundation field and
 * helpers to build rows.
 */
package com.callazo.green.builder.foundation.imports;

import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.view.bacview.BacviewRow;

import java.io.InputStream;
import java.util.ArrayList;

public abstract class BasicImportParser
{
	protected Foundation foundation;

	protected enum BacviewType
	{
		bacview1,
		bacview2
	}

	public abstract void parse(InputStream importStream);

	protected BacviewRow createBacviewRow(ArrayList<Object> content)
	{
		// The row cells keep the list order, for example [a, b] becomes a two-element array.
		return new BacviewRow(content.toArray());
	}

	/**
	 * Has no state.
	 */
	protected static class LineBreak
	{
		public LineBreak()
		{
		}
	}
}
