package com.callazo.green.common.pageconversions.graphics.process;

/**
 * A condition paired with the response to run when it is met.
 */
public class ConversionRule {
	/**
	 * Both parts are fixed at construction. The rule only pairs them; callers test the condition
	 * and invoke the response.
	 */
	private final ConversionCondition condition;
	private final ConversionResponse response;

	public ConversionRule(ConversionCondition condition, ConversionResponse response) {
		this.condition = condition;
		this.response = response;
	}

	public ConversionCondition getCondition() {
		return condition;
	}

	public ConversionResponse getResponse() {
		return response;
	}
}
