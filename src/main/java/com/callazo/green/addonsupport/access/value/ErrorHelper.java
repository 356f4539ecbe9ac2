/*
 * Collects error messages in a list that is created only on the first add. setError replaces
 * everything with a single message. Before any add, getErrors returns an empty immutable list;
 * afterwards it returns the live internal list, so later adds or clears show through to earlier
 * callers.
 */
package com.callazo.green.addonsupport.access.value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ErrorHelper implements IErrorHelper
{
    private List<ErrorMessage> errors;

    public void addError(ErrorMessage error)
    {
        if (errors == null)
            errors = new ArrayList<ErrorMessage>();
        errors.add(error);
    }
    public void setError(ErrorMessage error)
    {
        clearErrors();
        addError(error);
    }

    public void addErrors(List<ErrorMessage> list)
    {
        if (errors == null)
            errors = new ArrayList<ErrorMessage>();
        errors.addAll(list);
    }

    public List<ErrorMessage> getErrors()
    {
        return (null == errors)  ?  Collections.<ErrorMessage> emptyList() :  errors;
    }

    public void clearErrors()
    {
        if (errors != null)
            errors.clear();
    }
}
