/*
 * Fills the inherited user-name field with only those operators from the session who hold
 * functional privilege 214, keeping the order returned by Operator.getAllOperators.
 */
package com.callazo.green.config.foundation.services.upgradedatabase.fields;

import com.callazo.green.config.foundation.services.opendatabase.fields.BasicUserNameEditorField;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.Operator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserNameEditorField extends BasicUserNameEditorField
{
    public UserNameEditorField(boolean allowEmptyOrNull)
    {
        super(allowEmptyOrNull);
    }

    public void setOperators(CoreDataSession session)
    {
        // The list is raw, so each element is cast to Operator in the loop.
        List allOperators = Operator.getAllOperators(session);

        List<Operator> operators = new ArrayList<Operator>();
        Iterator i = allOperators.iterator();
        while (i.hasNext())
        {
            Operator operator = (Operator) i.next();
            if (operator.hasFunctionalPrivilege( 214 ))
                operators.add(operator);
        }

        setOperators(operators);
    }
}
