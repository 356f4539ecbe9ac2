/*
 * Builds a list of choices, one for every operator, once at construction from a short-lived data
 * session. Each entry pairs the operator node's path with a label of display name and login name.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;

import java.util.ArrayList;
import java.util.List;

public class OperatorHelper
{
    private static final CJTrace trace = new CJTrace(OperatorHelper.class);
    private List<SetDefinitionEntry> choices;

    public OperatorHelper()
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            List<Operator> operators = Operator.getAllOperators(session);
            choices = new ArrayList<SetDefinitionEntry>(operators.size());
            for (Operator operator : operators)
            {
                try
                {
                    // The label has the form "Display Name (login)".
                    String operatorName = operator.getDisplayName() + " (" + operator.getLoginName() + ")";
                    // The value is the operator's node path; an operator whose node can't be found
                    // is logged and left out.
                    choices.add(new SetDefinitionEntry(operator.getNode(session).getPath(), operatorName));
                } catch (CoreNotFoundException e)
                {
                    trace.error("Error", e);
                }
            }
        } catch (CoreDatabaseException e)
        {
            trace.error("Can't open a CoreDataSession - this is really bad", e);
            // Failing to open the session is turned into an unchecked exception, so the helper is
            // never built without a choice list.
            throw new CJRuntimeException("Can't open a CoreDataSession - this is really bad", e);
        } finally
        {
            // The session is closed on success, on error and after skipped operators alike.
            if (session != null)
                session.close();
        }
    }

    public List<SetDefinitionEntry> getChoices()
    {
        return choices;
    }
}
