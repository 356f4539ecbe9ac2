/*
 * Builds one instance of each of the seven comparison categories at construction and exposes them
 * as a list in a fixed order: I/O, alarm sources, trending, network points, display, BACnet and
 * RNet.
 */
package com.callazo.logicbuilder.foundation.properties.compare;

import java.util.ArrayList;
import java.util.List;

/**
 * Microblock comparable properties editor is used to manage
 * a set of other comparable properties.
 * <p/>
 */
public class MicroblockComparablePropertiesEditor {

  private List<ComparedProperties> comparedPropertiesList;

  public MicroblockComparablePropertiesEditor() {
    comparedPropertiesList = new ArrayList<ComparedProperties>();
    setupComparableProperties();
  }

  /**
   * Each category fills its own property list as it is constructed, so every entry is fully
   * populated once this returns.
   */
  private void setupComparableProperties() {
    comparedPropertiesList.add(new IOComparedProperties());
    comparedPropertiesList.add(new AlarmSourcesComparedProperties());
    comparedPropertiesList.add(new TrendingComparedProperties());
    comparedPropertiesList.add(new NetworkPointsComparedProperties());
    comparedPropertiesList.add(new DisplayComparedProperties());
    comparedPropertiesList.add(new BACnetPointsComparedProperties());
    comparedPropertiesList.add(new RNetComparedProperties());
  }

  public List<ComparedProperties> getComparedPropertiesList()
  {
    return comparedPropertiesList;
  }

}
