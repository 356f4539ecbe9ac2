package com.callazo.green.core.utility;

import com.callazo.green.common.CJParameterException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Conditions named in definitions ("require" nodes) as text: the name of a boolean method without
 * parameters, optionally negated with a leading "!". A system condition is a static method of
 * {@link Core} (e.g. "hasBACnetNetworks", "!isRunningAsService"); a location condition is a method
 * of the location node (e.g. "hasSchedule").
 */
public class StringCondition
{
    private StringCondition()
    {
    }

    /**
     * @throws CJParameterException if no such condition exists
     */
    public static boolean hasCondition(String condition) throws CJParameterException
    {
        return evaluate(Core.class, null, condition);
    }

    /**
     * @throws CJParameterException if no such condition exists for the location
     */
    public static boolean hasLocationCondition(String condition, CoreNode location) throws CJParameterException
    {
        return evaluate(location.getClass(), location, condition);
    }

    /**
     * Looks the name up as a public method without parameters, inherited ones included. The name
     * is trimmed, and so is the text after "!", so " ! hasSchedule " is read as the negated
     * "hasSchedule".
     */
    private static boolean evaluate(Class<?> type, Object target, String condition) throws CJParameterException
    {
        if (condition == null)
            throw new CJParameterException("No condition given");
        String name = condition.trim();
        boolean negate = name.startsWith("!");
        if (negate)
            name = name.substring(1).trim();
        try
        {
            Method method = type.getMethod(name);
            boolean isStatic = Modifier.isStatic(method.getModifiers());
            // Only a primitive boolean return counts. An instance method with no target (a system
            // condition) is refused rather than invoked without a receiver.
            if (method.getReturnType() != boolean.class || (target == null && !isStatic))
                throw new CJParameterException("Not a condition: '" + condition + "'");
            // A static method is invoked without a receiver, even when a location is given.
            boolean value = ((Boolean) method.invoke(isStatic ? null : target)).booleanValue();
            // Exclusive or: "!hasSchedule" on a location that has a schedule gives false.
            return negate != value;
        }
        catch (NoSuchMethodException e)
        {
            throw new CJParameterException("Unknown condition '" + condition + "'");
        }
        catch (IllegalAccessException | InvocationTargetException e)
        {
            throw new CJParameterException("Condition '" + condition + "' cannot be evaluated: " + e);
        }
    }
}
