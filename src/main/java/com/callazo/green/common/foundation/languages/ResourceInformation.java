package com.callazo.green.common.foundation.languages;

import java.util.HashMap;
import java.util.Locale;

/**
 * <p>ResourceInformation represents types of resources which are compatible with ResourceLord</p>
 */
public interface ResourceInformation
{

    /**
     * load the resources from this resource type, restricted to the passed in locale
     * populating the passed in HashMap
     *
     * @param locale to restrict to
     * @param map HashMap to populate
     * @throws Exception if problems occurred
     */
    public void load(Locale locale, HashMap<String, Object> map) throws Exception;

    /**
     * test if these resource are equal
     * used when attempting to add another instance of some resource type, which may or may not actually be a new instance of the other resources
     *
     * @param other to compare against
     * @return true if they match, false otherwise
     */
    public boolean equals(ResourceInformation other);

}
