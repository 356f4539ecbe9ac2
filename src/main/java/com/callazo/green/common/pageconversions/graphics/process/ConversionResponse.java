package com.callazo.green.common.pageconversions.graphics.process;

import com.callazo.green.common.pageconversions.graphics.config.RulePartConfigInfo;

import org.jdom.Content;

/**
 * The action part of a conversion rule: writes the output for a piece of source content into the
 * process memory, handing children back to the rule manager as needed.
 */
public interface ConversionResponse {

	void init(RulePartConfigInfo responsePart);

	/**
	 * Output goes into processMemory rather than being returned. Children go back through
	 * ruleManager so that their own rules apply.
	 */
	void invoke(Content sourceContent, IRuleManager ruleManager, ProcessMemory processMemory);
}
