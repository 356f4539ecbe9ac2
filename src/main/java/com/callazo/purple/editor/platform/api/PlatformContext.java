package com.callazo.purple.editor.platform.api;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A platform context provides information about this machine to the Editor Platform APIs.
 *
 * A platform context object is provided by the {@link UserContext}. Drivers and plugins
 * may use this to determine which environment they are running in.
 */
public interface PlatformContext {

    /**
     * @return true if the current platform is running on a local PC. Returns false otherwise
     */
    boolean isLocal();

    /**
     * Gets the current product id
     *
     * @return product id
     * @deprecated Use {@link #getProductType()} instead.
     */
    @Deprecated(forRemoval = false)
    default int getProductId() {
        // Implementations that do not override always report zero, so callers cannot tell a real
        // id from the default.
        return 0;
    }

    /**
     * Retrieves the product type embedded in the serial number.
     *
     * @return Product type
     */
    default String getProductType() {
        // The default is a single space, not an empty string, so a blank check catches it but an
        // isEmpty check does not.
        return " ";
    }

    /**
     * Retrieves the server's serial number.
     *
     * @return Server serial number
     */
    String getSerialNumber();

    /**
     * Create a stream of style information from the current theme style file
     * @return an input stream of the theme style file; empty by default
     * @throws EditorPlatformException problem generating the stream
     */
    default InputStream retrieveThemeFile() throws EditorPlatformException {
        // Each call returns a fresh empty stream, so callers can read it without a null check and
        // simply get no bytes.
        return new ByteArrayInputStream(new byte[0]);
    }
}
