/*
 * Defines the trending comparison category. It compares nine properties covering trend enablement,
 * sampling, change-of-value settings, buffer size, historical trending and a notification
 * threshold label. Only trend enable is flagged required.
 */
package com.callazo.logicbuilder.foundation.properties.compare;

import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;

/**
 * No constructor is declared here. The implicit one calls the base constructor, which builds the
 * list, so instances are ready at creation like the other categories.
 */
public class TrendingComparedProperties extends AbstractComparedProperties {

  protected void buildCommonPropertiesList() {
    comparedProperties.add(new ComparedProperty(WellKnownPropertyConstants.DISPLAY_NAME.getName(), false));
    comparedProperties.add(new ComparedProperty(WellKnownPropertyConstants.TREND_ENABLE.getName(), true));
    comparedProperties.add(new ComparedProperty(WellKnownPropertyConstants.SAMPLE_INTERVAL.getName(), false));
    comparedProperties.add(new ComparedProperty(WellKnownPropertyConstants.COV_ENABLE.getName(), false));
    comparedProperties.add(new ComparedProperty(WellKnownPropertyConstants.COV_INCREMENT.getName(), false));
    comparedProperties.add(new ComparedProperty(WellKnownPropertyConstants.TREND_BUFFER_SIZE.getName(), false));
    comparedProperties.add(new ComparedProperty(WellKnownPropertyConstants.HISTORICAL_TRENDING_ENABLE.getName(), false));
    comparedProperties.add(new ComparedProperty(WellKnownPropertyConstants.DAYS_TO_KEEP_HISTORICAL_TRENDS.getName(), false));
    comparedProperties.add(new ComparedProperty("notification_threshold_label", false));
  }

  public String getViewNameKey() {
    return "Trending";
  }
}
