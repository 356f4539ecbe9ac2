/*
 * Lets a binder not backed by a core node supply number restrictions for a single-valued
 * association.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

public interface NoCoreNodeNumberRestriction
{
	public ControlDataAccessHelper.NumberRestrictions getRestrictions(SingleValuedAssociation assoc);
}
