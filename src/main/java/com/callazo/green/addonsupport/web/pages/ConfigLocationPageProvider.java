package com.callazo.green.addonsupport.web.pages;

/**
 * An interface for providing user pages at a configuration location.
 */
public interface ConfigLocationPageProvider extends LocationPageProvider
{
    /**
     * Define the attributes of the configuration location including the name and edit privilege required to be able to edit the
     * user pages at this configuration location.
     *
     * @param configLocationBuilder the builder used to capture all configuration location attributes
     */
    void defineConfigLocation(ConfigLocationBuilder configLocationBuilder);
}
