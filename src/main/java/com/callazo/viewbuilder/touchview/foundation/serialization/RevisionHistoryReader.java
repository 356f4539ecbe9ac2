/*
 * Parses revision history JSON and stores it on a TouchViewAdapter. The mapper is built once from
 * the injected factory when this lazy bean is first created. Each read turns the JSON text into a
 * list through a reader bound to the revision list type, then gives that list to the adapter.
 * Jackson parse errors are rethrown as TouchViewIOException with the original exception as cause.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.viewbuilder.touchview.foundation.serialization.custom.RevisionListTypeReference;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.JacksonUtilityFactory;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewIOException;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(true)
public class RevisionHistoryReader {

   private ObjectMapper objectMapper;

   @Autowired
   public RevisionHistoryReader( JacksonUtilityFactory jacksonUtilityFactory )
   {
      objectMapper = jacksonUtilityFactory.createObjectMapper();
   }
   
   /**
	 * Reads revision history from provided JSON string. 
	 * @param revisionHistory
	 */
	public void read(String revisionHistory, TouchViewAdapter touchViewAdapter) throws TouchViewIOException 
	{
	   try
      {
         // Binding the reader to RevisionListTypeReference fixes the target type of the parsed
         // value. RevisionHistoryWriter uses the same type when it writes the revisions.json
         // entry.
         ObjectReader objectReader = objectMapper.reader( RevisionListTypeReference.INSTANCE );
         touchViewAdapter.setRevisionHistory((List) objectReader.readValue( revisionHistory ));
      }
	   catch(JsonProcessingException e)
	   {

	      throw new TouchViewIOException("Error reading revision history.", e);
      }
		
	}

	
	
}
