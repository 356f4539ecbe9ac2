package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Class for getting instances of {@link DatabaseSchema}
 *
 */
public final class DatabaseFactory
{
    private DatabaseFactory() {} // no instances

    @NotNull
    public static DatabaseSchema createSchema(@NotNull String name, int version)
    {
        try
        {
            // The name and version go to the context as bean constructor arguments.
            return ApplicationContextFactory.getBean(DatabaseSchema.class, "databaseSchema", new Object[]{name, version});
        }
        catch (RuntimeException e)
        {
            // rethrow the root cause if it's a runtime exception, otherwise throw e
            Throwable lastCause = e;
            // Walks to the innermost cause so callers see the real failure and not the context
            // wrapper.
            while (lastCause.getCause() != null)
                lastCause = lastCause.getCause();

            // A checked root cause cannot be rethrown unwrapped, so the original RuntimeException
            // is thrown.
            if (lastCause instanceof RuntimeException)
                throw (RuntimeException)lastCause;

            throw e;
        }
    }
}
