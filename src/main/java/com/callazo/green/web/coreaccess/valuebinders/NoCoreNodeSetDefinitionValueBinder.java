/*
 * Lets a binder not backed by a core node supply a set-definition expression for one association
 * and the key/value entries for a set-definition association.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.util.SetDefinitionEntry;

import java.util.List;

public interface NoCoreNodeSetDefinitionValueBinder
{
	public String getSetDefinitionExpression(SingleValuedAssociation assoc);
	public List<SetDefinitionEntry> getKeyValuePairs(SetDefinitionAssociation assoc);
}
