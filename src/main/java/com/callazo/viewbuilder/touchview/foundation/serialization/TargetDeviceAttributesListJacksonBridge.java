package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.viewbuilder.touchview.foundation.view.TargetDeviceAttributes;

import java.util.ArrayList;
import java.util.List;

/**
 * This class exists is a convenient bridge by which the Jackson Mapper can read the JSON in as a list
 * and not as a Collection.  The object mapper will then translate this over to list in the appropriate
 * serializer.
 *
 */
public class TargetDeviceAttributesListJacksonBridge {

   /**
    * This starts as an empty list. When the JSON has no targetDeviceAttributes property, an
    * updating read leaves it empty rather than null.
    */
   private List<TargetDeviceAttributes> targetDeviceAttributes = new ArrayList<>();
   
   public TargetDeviceAttributesListJacksonBridge() {
   }
   
   public TargetDeviceAttributesListJacksonBridge(List<TargetDeviceAttributes> targetDeviceAttributes) 
   {
      setTargetDeviceAttributes( targetDeviceAttributes );
   }
   

   public List<TargetDeviceAttributes> getTargetDeviceAttributes() {
      return targetDeviceAttributes;
   }

   /**
    * The given list is stored itself, not copied, so later changes to it show through the bridge.
    */
   public void setTargetDeviceAttributes( List<TargetDeviceAttributes> targetDeviceAttributes ) {
      this.targetDeviceAttributes = targetDeviceAttributes;
   }
}
