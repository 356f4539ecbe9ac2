package com.callazo.green.builder.foundation.interaction;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.Arrays;

/**
 * A problem found while saving or checking a view, kept as a resource key and the values put into
 * its text, so the message is made in the user's language when it is shown. Errors with the same
 * key and values are equal.
 */
public class Error
{
    private final String resourceKey;
    private final Object[] arguments;

    public Error(String resourceKey, Object... arguments)
    {
        this.resourceKey = resourceKey;
        // The arguments are copied so later changes by the caller cannot alter a stored error or
        // its hash; a null array becomes empty, so equals and hashCode need no null check.
        this.arguments = arguments == null ? new Object[0] : arguments.clone();
    }

    public String getResourceKey()
    {
        return resourceKey;
    }

    public Object[] getArguments()
    {
        // A copy, so callers cannot change an error kept in a set or map.
        return arguments.clone();
    }

    public String getMessage(LanguageInfo languageInfo)
    {
        return languageInfo.getText(resourceKey, arguments);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Error))
            return false;
        Error other = (Error) obj;
        // Arguments are compared element by element with equals; resourceKey must not be null, or
        // equals and hashCode throw.
        return resourceKey.equals(other.resourceKey) && Arrays.equals(arguments, other.arguments);
    }

    @Override
    public int hashCode()
    {
        // Matches equals: the same key and argument values always give the same hash.
        return 31 * resourceKey.hashCode() + Arrays.hashCode(arguments);
    }

    @Override
    public String toString()
    {
        return resourceKey + Arrays.toString(arguments);
    }
}
