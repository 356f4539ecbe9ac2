/*
 * Represents a fatal error for a microblock whose definition is unknown. The constructor registers
 * the microblock with its heritage stack and copies its definition name at that moment. getMessage
 * ignores the locale and returns English text naming that definition, saying that editing and
 * saving still work but compiling does not.
 */
package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.util.Locale;

public class UnknownMicroblockMistake extends ErrorHolder
{
	private String definitionName;
	
	public UnknownMicroblockMistake(Microblock microblock, MultiblockHeritageStack heritageStack)
	{
		super(ErrorLevel.FATAL);
		addSource(microblock, heritageStack);
		this.definitionName = microblock.getDefinitionName();
	}
	
	public String getMessage(Locale locale)
	{
		return "Unknown microblock: '"
			+ definitionName
			+ "'. The library for this microblock is missing. You can still edit other "
			+ "microblocks in this control program and save it. The properties for this microblock will be "
			+ "preserved. However, you cannot compile.";
	}
}
