/*
 * Looks up, when it is built, the request methods that serve one field, matching them by name and
 * parameter types, then calls them on the request for fetchData, makeFresh and getComError.
 * makeFresh stores the communication response and sets a fresh flag. Once that flag is set,
 * fetchData passes the stored response to the two-argument getter; before that it uses the
 * one-argument getter, or the two-argument one with a null response. Because response and fresh
 * persist between calls, makeFresh has to run before fetchData for fresh data, and getComError
 * reports on the response of the last makeFresh.
 */
package com.callazo.green.report.engine;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Value (and optionally communication) delegate that calls methods of the request named after the
 * field: for field "ack-date" the value comes from {@code getAckDate(target)}. With field access
 * the request also offers {@code makeFreshAckDate(target)}, whose result (the communication
 * response) is handed to {@code getAckDate(target, response)} when that exists, and to
 * {@code comErrorAckDate(response)} to tell the communication error.
 */
public class ReflectionDelegate implements ValueDelegate, ComDelegate
{
    private final Object request;
    private final Method getter;
    private final Method getterWithResponse;
    private final Method makeFresh;
    private final Method comError;
    /**
     * Holds the result of the last makeFresh; fresh stays false when that call threw.
     */
    private Object response;
    private boolean fresh;

    /**
     * Without field access only the one-argument getter is looked up. With it, makeFresh is
     * required, comError is optional and either getter is enough; if neither getter exists,
     * NoSuchMethodException is thrown.
     */
    public ReflectionDelegate(BaseRequest request, String fieldName, boolean fieldAccess) throws NoSuchMethodException
    {
        this.request = request;
        String base = toMethodBase(fieldName);
        Class target = request.getTargetObjectClass();
        Class responseClass = request.getComResponseClass();
        Method g1 = findMethod(request.getClass(), "get" + base, new Class[]{target});
        Method g2 = null;
        if (fieldAccess)
        {
            g2 = findMethod(request.getClass(), "get" + base, new Class[]{target, responseClass});
            makeFresh = findMethod(request.getClass(), "makeFresh" + base, new Class[]{target});
            if (makeFresh == null)
                throw new NoSuchMethodException(request.getClass().getName() + ".makeFresh" + base);
            comError = findMethod(request.getClass(), "comError" + base, new Class[]{Object.class});
        }
        else
        {
            makeFresh = null;
            comError = null;
        }
        if (g1 == null && g2 == null)
            throw new NoSuchMethodException(request.getClass().getName() + ".get" + base);
        getter = g1;
        getterWithResponse = g2;
    }

    /** "ack-date" -> "AckDate". */
    static String toMethodBase(String fieldName)
    {
        // Each '-', '_', ' ' or '.' is dropped and upper-cases the next character, and other
        // characters are kept as they are: "trend_log.x" gives "TrendLogX".
        StringBuffer buf = new StringBuffer();
        boolean upper = true;
        for (int i = 0; i < fieldName.length(); i++)
        {
            char c = fieldName.charAt(i);
            if (c == '-' || c == '_' || c == ' ' || c == '.')
            {
                upper = true;
                continue;
            }
            buf.append(upper ? Character.toUpperCase(c) : c);
            upper = false;
        }
        return buf.toString();
    }

    /**
     * Finds a method by name whose parameters accept the given types (or are narrower than them,
     * since target classes are often declared as Object by the base request).
     */
    private static Method findMethod(Class c, String name, Class[] types)
    {
        // Walks up the superclasses, so inherited and private methods are found; a match in the
        // most derived class wins, and within one class the order of getDeclaredMethods decides.
        for (Class k = c; k != null; k = k.getSuperclass())
        {
            Method[] methods = k.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++)
            {
                Method m = methods[i];
                if (!m.getName().equals(name) || m.getParameterTypes().length != types.length)
                    continue;
                Class[] params = m.getParameterTypes();
                boolean ok = true;
                for (int j = 0; j < params.length && ok; j++)
                    ok = params[j].isAssignableFrom(types[j]) || types[j].isAssignableFrom(params[j]);
                if (ok)
                {
                    // Made accessible so non-public request methods can be invoked.
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    private Object invoke(Method m, Object[] args) throws Exception
    {
        try
        {
            return m.invoke(request, args);
        }
        catch (InvocationTargetException e)
        {
            // Unwraps the reflection wrapper so callers get the request method's own exception.
            Throwable t = e.getTargetException();
            if (t instanceof Exception)
                throw (Exception)t;
            throw (Error)t;
        }
    }

    public Object fetchData(Object obj) throws Exception
    {
        if (getterWithResponse != null && fresh)
            return invoke(getterWithResponse, new Object[]{obj, response});
        // Without a fresh response the one-argument getter is preferred; a request that has only
        // the two-argument getter gets a null response.
        return invoke(getter != null ? getter : getterWithResponse, getter != null ? new Object[]{obj} : new Object[]{obj, null});
    }

    public void makeFresh(Object obj) throws Exception
    {
        // Cleared before the call, so a failing makeFresh leaves no stale response and fetchData
        // falls back to the non-fresh path.
        response = null;
        fresh = false;
        response = invoke(makeFresh, new Object[]{obj});
        fresh = true;
    }

    public CJException getComError() throws Exception
    {
        // A comError method takes precedence; otherwise a CoreNode response gives its own error,
        // and any other response gives null.
        if (comError != null)
            return (CJException)invoke(comError, new Object[]{response});
        if (response instanceof CoreNode)
            return ((CoreNode)response).getError();
        return null;
    }
}
