/*
 * Extends the configuration location builder so the display name can be set from a key.
 */
package com.callazo.green.addonsupport.web.pages;

public interface ConfigLocationBuilderBuiltin extends ConfigLocationBuilder
{
    /**
     * Returns the base builder type, so calls chained after it cannot reach this method again.
     */
    ConfigLocationBuilder setDisplayNameKey(String key);
}
