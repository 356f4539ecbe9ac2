package com.callazo.green.update.manifest;

import java.io.IOException;

/**
 * A manifest.xml that is malformed or lacks required information.
 */
public class ManifestException extends IOException
{
    /**
     * An IOException subclass, so callers of ManifestFactory.read handle it together with other
     * read failures.
     */
    public ManifestException(String message)
    {
        super(message);
    }

    public ManifestException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
