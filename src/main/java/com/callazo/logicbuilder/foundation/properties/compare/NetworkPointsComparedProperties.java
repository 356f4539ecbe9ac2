/*
 * Defines the network point comparison category. Unlike the default, it admits a microblock only
 * when its definition name appears in a fixed set of seventeen names. It compares seven properties
 * under the view key "Network Points".
 */
package com.callazo.logicbuilder.foundation.properties.compare;

import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;

import java.util.ArrayList;
import java.util.List;

public class NetworkPointsComparedProperties extends AbstractComparedProperties {
  /**
   * Assigned inside buildCommonPropertiesList during base construction. It has no initializer, so
   * the subclass's own field initialization does not touch it afterwards. Adding an initializer
   * here would replace the built list once the base constructor returns.
   */
  private List<String> networkPoints;
  /**
   * Constructs comparable properties lists for use
   * in editor user interface.
   * <p/>
   */
  public NetworkPointsComparedProperties() {
    super();
  }

  protected void buildCommonPropertiesList() {
    // Definition names of the microblocks that belong to this category
    networkPoints = new ArrayList<String>();
    networkPoints.add("m$gaix1");
    networkPoints.add("m$gbix1");
    networkPoints.add("m$gbi2x1");
    networkPoints.add("m$gai2x1");
    networkPoints.add("m$anox1");
    networkPoints.add("m$ano2x1");
    networkPoints.add("m$bnox1");
    networkPoints.add("m$bno2x1");
    networkPoints.add("m$ccnapt");
    networkPoints.add("m$ccnav");
    networkPoints.add("m$ccnbpt");
    networkPoints.add("m$ccnbv");
    networkPoints.add("m$ccntxt");
    networkPoints.add("m$pollavg");
    networkPoints.add("m$pollmin");
    networkPoints.add("m$pollmax");
    networkPoints.add("m$polltot");  

    comparedProperties.add(new ComparedProperty(WellKnownPropertyConstants.DISPLAY_NAME.getName(), false));
    comparedProperties.add(new ComparedProperty("default_value", false));
    comparedProperties.add(new ComparedProperty("comm-enabled", false));
    comparedProperties.add(new ComparedProperty("address", false));
    comparedProperties.add(new ComparedProperty("editable", false));
    comparedProperties.add(new ComparedProperty("refresh_time", false));
    comparedProperties.add(new ComparedProperty(WellKnownPropertyConstants.NETWORK_VISIBLE.getName(), false));
  }

  /**
   * Uses an exact, case-sensitive match via List.contains, so a null or unlisted name gives false.
   */
  public boolean isInCategory(String definition) {
    return networkPoints.contains(definition);
  }


  public String getViewNameKey() {
    return "Network Points";
  }
}
