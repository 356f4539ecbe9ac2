/*
 * Turns a JSON string into a list of TargetDeviceAttributes by way of the bridge object, which
 * matches the shape TargetDeviceAttributesListWriter produces. Each call creates a fresh bridge,
 * Jackson fills that bridge in place, and its list is then returned.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.viewbuilder.touchview.foundation.serialization.support.JacksonUtilityFactory;
import com.callazo.viewbuilder.touchview.foundation.view.TargetDeviceAttributes;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(true)
public class TargetDeviceAttributesListReader
{
   private JacksonUtilityFactory jacksonUtilityFactory;
   private ObjectMapper objectMapper;
   
   @Autowired
   public TargetDeviceAttributesListReader( JacksonUtilityFactory jacksonUtilityFactory )
   {
      this.jacksonUtilityFactory = jacksonUtilityFactory;
      objectMapper = this.jacksonUtilityFactory.createObjectMapper();
   }
   
   
   public List<TargetDeviceAttributes> intoTouchDisplayAttributesList( String touchDisplayAttributesListString ) 
   {
      TargetDeviceAttributesListJacksonBridge targetDeviceAttributesListJacksonBridge = new TargetDeviceAttributesListJacksonBridge( );
      // readerForUpdating binds onto the existing bridge instead of creating a new one. If the
      // JSON has no list property, the setter is never called and the bridge's initial empty
      // ArrayList is returned.
      ObjectReader objectReader = objectMapper.readerForUpdating(targetDeviceAttributesListJacksonBridge);
      
      try
      {
         // The reader updates the bridge in place
         objectReader.readValue( touchDisplayAttributesListString );
         return targetDeviceAttributesListJacksonBridge.getTargetDeviceAttributes();
      }
      catch( IOException ioe )
      {
         // On malformed input the stack trace is printed and null is returned, so callers get null
         // rather than an exception.
         ioe.printStackTrace();
         return null;
      }
      
   }
   
}
