package com.callazo.green.core.proxy;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for offline processing of driver data.
 */
public interface PortableSemantics
{
    /**
     * Converts driver dependent semantic node data into a portable form for storage outside the system.
     * @param value A raw binary package as returned by <code>ProxyNode.getSemanticInfo</code>
     * @return Portable form (as printable text string) or null if the translation couldn't be made.
     */
    public @Nullable String convertToPortableForm(@Nullable String value);

    /**
     * Converts portable semantic node data (as returned by convertToPortableForm)
     * to a form that can be passed to the setSemanticInfo method of ProxyNode.
     *
     * @param portableForm the portable form returned by convertToPortableForm.
     * @return The converted string suitable to be the parameter of ProxyNode.setSemanticInfo method, empty string if
     * no semantic info needs to be set or null if the translation to proxy semantic form could not be made.
     *
     * @see #getErrors()
     */
    public @Nullable String convertFromPortableForm(@NotNull String portableForm);

    /**
     * Returns potential error messages encountered in the course of calling either of the conversion routines,
     * ideally with suggested corrective action. If the supplied translations contained all non-semantic
     * points, this routine should return an empty list.
     * @return A list of error messages encountered during a conversion process.
     */
    @NotNull List<String> getErrors();
}
