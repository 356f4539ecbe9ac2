/*
 * Holds resource keys for file-type descriptions and builds file filters from them.
 */
package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.green.common.foundation.languages.SimpleInternationalizedText;

public class SerializerFormat
{
	/**
	 * These constants are resource keys, not display text; they are resolved through
	 * SimpleInternationalizedText.
	 */
	public static final String LOGIC_SYMBOL_FILE_DESCRIPTION = "logic-symbol-file-description";

	public static final String CONTROL_PROGRAM_FILE_DESCRIPTION = "control-program-file-description";

	public static final String GEN5_CONTROL_PROGRAM_FILE_DESCRIPTION = "gen5_control-program-file-description";

	public static final String XEIKON_FILE_DESCRIPTION = "file-filter-eikon-file-description";

	/**
	 * Wraps the key in internationalized text and builds a filter for the given serializer and any
	 * number of extensions.
	 */
	public static FileFilterEx getAppropriateFileFilter(FileSerializer fileSerializer, String descriptionResourceKey,
														String... extensions)
	{
		SimpleInternationalizedText description = new SimpleInternationalizedText(descriptionResourceKey);
		return new FileFilterEx(description, fileSerializer, extensions);
	}
}
