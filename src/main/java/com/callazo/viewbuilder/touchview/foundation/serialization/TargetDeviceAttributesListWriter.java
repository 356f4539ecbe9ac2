/*
 * Serializes a list of TargetDeviceAttributes to a JSON string by wrapping it in the bridge
 * object. The output is therefore an object that holds the list, not a bare array, and
 * TargetDeviceAttributesListReader reads that same shape back. The mapper is created once from the
 * injected factory and reused on every call.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.viewbuilder.touchview.foundation.serialization.support.JacksonUtilityFactory;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewIOException;
import com.callazo.viewbuilder.touchview.foundation.view.TargetDeviceAttributes;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(true)
public class TargetDeviceAttributesListWriter
{

   private JacksonUtilityFactory jacksonUtilityFactory;
   private ObjectMapper objectMapper;
   
   @Autowired
   public TargetDeviceAttributesListWriter( JacksonUtilityFactory jacksonUtilityFactory ) {
      this.jacksonUtilityFactory = jacksonUtilityFactory;
      objectMapper = this.jacksonUtilityFactory.createObjectMapper();
      
   }
   
   public String intoString( List<TargetDeviceAttributes> targetDeviceAttributes )
   {
      // writer() applies the mapper's own configuration and adds no extra printer or root type, so
      // the bridge is written as an ordinary bean.
      ObjectWriter objectWriter = objectMapper.writer();
      String jsonString;
      try
      {
         jsonString = objectWriter.writeValueAsString( new TargetDeviceAttributesListJacksonBridge( targetDeviceAttributes ) );
      }
      catch( IOException e )
      {
         // This is thrown without a throws clause, so TouchViewIOException must be unchecked. Only
         // the message is passed on.
         throw new TouchViewIOException("Error transforming TargetDeviceAttributes list to JSON string!");
      }
      return jsonString;
   }
   
}
