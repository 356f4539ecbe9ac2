/*
 * Contract for finding the core node that holds the set definition for an association and node,
 * failing with a registration exception.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

public interface SetDefinitionNodeSupplier
{

    CoreNode getSetDefinitionNode(SingleValuedAssociation assoc, CoreNode node)
        throws CJPrimitiveRegistrationException;
}
