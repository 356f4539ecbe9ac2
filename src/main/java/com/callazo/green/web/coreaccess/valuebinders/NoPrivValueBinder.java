/*
 * Binder that discards every setValue call and returns null from every getValue call, whatever the
 * association.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;

public class NoPrivValueBinder extends ValueBinder
{

	@Override
	public void setValue(Association assoc, String value) {
		// do nothing
		return;
	}

	@Override
	public String getValue(Association assoc) throws CoreExpressionException {
		return null;
	}

}
