package com.callazo.green.directaccess.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.directaccess.trend.TrendConfigurationSettings;

import java.util.List;

/**
 * This aspect represents the trend configuration for a trendable object, or Software Composite (Logic Set)
 * It is obtained for an object with the method:
 * <pre>            {@code Location location = systemConnection.getLocation("~System/Containers/SoftwareComposites/SAMPLESITE/Logic/TimeControl/Drinks_Schedule");
 *                   TrendConfiguration aspect = location.getAspect(TrendConfiguration.class);
 *                   List<? extends TrendConfigurationSettings> trendConfigurationSettings = aspect.getAllSettings();
 *            }</pre>
 */
public interface TrendConfiguration extends Aspect {
    /**
     * Settings come back as a wildcard list, so callers can read entries but cannot add to it;
     * each entry covers one trend graph of this object.
     */
    List<? extends TrendConfigurationSettings> getAllSettings();
    /**
     * Declared to throw IllegalArgumentException, which callers should expect when the name does
     * not match one of this object's settings.
     */
    TrendConfigurationSettings getSettings(String name) throws IllegalArgumentException;
}
