/*
 * Turns a null value into the Betwixter.AbsentValue marker instead of Betwixt's default text, and
 * hands every other value to the standard ObjectStringConverter.
 */
package com.callazo.green.web.ajax.conversion;

import org.apache.commons.betwixt.expression.Context;
import org.apache.commons.betwixt.strategy.ObjectStringConverter;

public class NullStringConverter extends ObjectStringConverter{
    public String objectToString(Object object, Class type, String flavor, Context context)
	{
		// Betwixter.beanToDom installs this converter, so null bean properties come out as the
		// marker.
		if (object == null){
			return Betwixter.AbsentValue;
		}
		return super.objectToString(object, type, flavor, context);
	}
}
