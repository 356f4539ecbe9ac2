/*
 * Pairs an installed extension with its enabled flag as a value object whose equality and hash
 * both depend on the extension and the flag together.
 */
package com.callazo.green.extensionsupport.impl.loader;

import com.callazo.green.extensionsupport.Extension;

/**
 * An installed add-on and whether it is enabled (enabled and authorized).
 */
public class ExtensionStatus
{
    private final Extension extension;
    private final boolean enabled;

    public ExtensionStatus(Extension extension, boolean enabled)
    {
        this.extension = extension;
        this.enabled = enabled;
    }

    public Extension getExtension()
    {
        return extension;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof ExtensionStatus)) return false;
        ExtensionStatus that = (ExtensionStatus) o;
        // Equal only when the flag and the extension both match, so one extension in two states
        // gives two distinct statuses.
        return enabled == that.enabled && extension.equals(that.extension);
    }

    @Override
    public int hashCode()
    {
        // With extension hash h, a disabled status hashes to h*31 and an enabled one to h*31+1.
        return extension.hashCode() * 31 + (enabled ? 1 : 0);
    }

    @Override
    public String toString()
    {
        // Prints the name and state, for example "foo (enabled)".
        return extension.getName() + (enabled ? " (enabled)" : " (disabled)");
    }
}
