/*
 * Binds a value to a query parameter. getIndex asks the parameter on each call rather than storing
 * a copy, so it returns whatever index was set on the parameter most recently.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.xdatabase.impl.parameter.ParameterPrivate;
import com.callazo.green.xdatabase.impl.parameter.ParameterValue;

public abstract class ParameterValueImpl<T> implements ParameterValue<T>
{
    protected final T value;
    protected final ParameterPrivate parameter;

    public ParameterValueImpl(ParameterPrivate parameter, T value)
    {
        this.value = value;
        this.parameter = parameter;
    }

    public int getIndex()
    {
        return parameter.getIndex();
    }

    public ParameterPrivate getParameter()
    {
        return parameter;
    }

    @Override
    public T getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        // A null value prints unquoted as "Parameter: null". Any other value prints in quotes, so
        // 5 becomes "Parameter: '5'".
        if(value == null)
            return "Parameter: null";
        else
            return "Parameter: '"+value+"'";
    }
}
