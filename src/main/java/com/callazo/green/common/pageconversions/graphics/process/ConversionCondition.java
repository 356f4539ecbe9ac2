package com.callazo.green.common.pageconversions.graphics.process;

import com.callazo.green.common.pageconversions.graphics.config.RulePartConfigInfo;

import org.jdom.Content;

/**
 * The test part of a conversion rule: whether the rule applies to a piece of source content.
 */
public interface ConversionCondition {

	void init(RulePartConfigInfo conditionPart);

	/**
	 * True lets the paired response run for this content.
	 */
	boolean isMet(Content sourceContent);
}
