package com.callazo.green.directaccess;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.impl.CommitException;
import com.callazo.green.core.data.CoreDataSession;

import org.jetbrains.annotations.NotNull;

/**
 * An interface into protected Core Methods for accessing resources
 * to be used primarily by Factories and Wrappers
 */
public interface SystemAccessInternal extends SystemAccess {

    /**
     * On the surface this looks a lot like {@link #resolveGQLPath(String)}.  However,
     * rather then assuming the starting point is the context of the path, this routine allows any location
     * in the core database to be used for resolution.
     * This is equivalent to
     * <code>
     *      getCoreLocation("{" + gcbasedLocation + "}" + relativePath);
     * </code>
     * but ultimately faster and without the string constructions and deconstruction.
     *
     * @param gcbasedLocation the dbid of the relative location
     * @param relativePath the relative path to the location being returned
     * @return the location
     */
    @NotNull Location resolveDbidRelativePath(long gcbasedLocation, @NotNull String relativePath) throws UnresolvableException;

    /**
     * Returns the underlying CoreDataSession for this SystemAccess.
     *
     * @return the core data session
     */
    @NotNull CoreDataSession getSession();

    /**
     * Turns a stored LocationReference back into a Location in this session, throwing
     * UnresolvableException when it no longer resolves.
     */
    @NotNull
    Location resolveReference(@NotNull LocationReference reference) throws UnresolvableException;

    void disableAudit();

    void prepareForAudit(@NotNull String statement, @NotNull String auditTag);

    void commit() throws CommitException;

    void close();
}
