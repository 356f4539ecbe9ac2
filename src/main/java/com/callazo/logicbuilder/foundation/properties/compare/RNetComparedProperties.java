package com.callazo.logicbuilder.foundation.properties.compare;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class RNetComparedProperties extends AbstractComparedProperties {

  /**
   * These public constants are also the property names added below.
   */
  public static final String TAG_TYPE = "Tagged_Type";
  public static final String HOME_SCREEN = "Home_Screen";
  public static final String INFORMATION_SCREEN = "Information_Screen";
  public static final String DIAGNOSTICS_SCREEN = "Diagnostics_Screen";
  public static final String MAINTAINENCE_SCREEN = "Maintenance_Screen";
  public static final String ALARM_SCREEN = "Alarm_Screen";
  public static final String USER_SCREEN = "User_Screen";

  /**
   * Constructs comparable properties lists for use
   * in editor user interface.
   * <p/>
   */
  public RNetComparedProperties() {
    super();
  }

  protected void buildCommonPropertiesList() {
    comparedProperties.add(new ComparedProperty(WellKnownPropertyConstants.DISPLAY_NAME.getName(), false));
    comparedProperties.add(new ComparedProperty(RNetComparedProperties.TAG_TYPE, false));
    comparedProperties.add(new ComparedProperty("editable", false));
    comparedProperties.add(new ComparedProperty("inactive_text", false));
    comparedProperties.add(new ComparedProperty("active_text", false));
    comparedProperties.add(new ComparedProperty("state_text", false));
    comparedProperties.add(new ComparedProperty("minimum", false));
    comparedProperties.add(new ComparedProperty("maximum", false));
    comparedProperties.add(new ComparedProperty("Display_Resolution", false));
    comparedProperties.add(new ComparedProperty("COV_Enable", false));
    comparedProperties.add(new ComparedProperty("cov_increment", false));
    comparedProperties.add(new ComparedProperty("Edit_Increment", false));
    comparedProperties.add(new ComparedProperty(RNetComparedProperties.HOME_SCREEN, false));
    comparedProperties.add(new ComparedProperty(RNetComparedProperties.INFORMATION_SCREEN, false));
    comparedProperties.add(new ComparedProperty(RNetComparedProperties.DIAGNOSTICS_SCREEN, false));
    comparedProperties.add(new ComparedProperty(RNetComparedProperties.MAINTAINENCE_SCREEN, false));
    comparedProperties.add(new ComparedProperty(RNetComparedProperties.ALARM_SCREEN, false));
    comparedProperties.add(new ComparedProperty(RNetComparedProperties.USER_SCREEN, false));
    comparedProperties.add(new ComparedProperty("Momentary", false));
  }

  @Override
  public String getViewNameKey() {
    return "Rnet";
  }

  /**
   * True means the microblock is skipped. The RNet enable property, when present, decides on its
   * own. A value of exactly "false" skips the microblock, and any other value, including null,
   * keeps it. The two definition names are only checked when that property is absent.
   */
  @Override
  public boolean ignoreThisMicroblock(Microblock microblock, ValueSetIdentifier constructionID) {
    // A microblock with the "RNetEnable" property is skipped when that property is "false".
    // Otherwise "m$asvi" and "m$bsvi" are always compared, and any other microblock
    // is skipped unless it has the "IntrinsicRNetTag" property.

    Path rnetEnabledPath = microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.RNET_ENABLED);
    if (rnetEnabledPath != null) {
      // Microblock has this tag, so it is skipped only if this is set to (String) value of "false"
      String value = microblock.getPropertyValue(rnetEnabledPath, constructionID);
      // The literal comes first, so a null value keeps the microblock instead of throwing.
      return "false".equals(value);
    } else {
      // Only if the microblock does NOT have the well known property "RNetEnabled"
      // should we check for "m$asvi" & "m$bsvi".
      if (microblock.getDefinitionName().equals("m$asvi") || microblock.getDefinitionName().equals("m$bsvi")) {
        return false;
      } else {
        // Any other microblock is compared only if it has the intrinsic RNet tag.
        Path intrinsicRnetPath = microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.INTRINSIC_RNET_TAG);
        return(intrinsicRnetPath == null);
      }
    }

  }
}
