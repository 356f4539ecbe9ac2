/*
 * Serializes an adapter's revision history as indented JSON and stores the bytes as the
 * revisions.json entry of the output. TouchViewReader later reads that entry back with the same
 * list type reference. The mapper comes from the injected factory once per bean. Any failure,
 * including one from the outputter, is rethrown as TouchViewIOException with its cause.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.green.builderutils.foundation.serialize.DataOutputter;
import com.callazo.viewbuilder.touchview.foundation.serialization.custom.RevisionListTypeReference;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.JacksonUtilityFactory;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewIOException;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Persists revision history to TouchView
 *
 *
 */
@Component
@Lazy(true)
public class RevisionHistoryWriter {

   private ObjectMapper objectMapper;

   @Autowired
   public RevisionHistoryWriter(JacksonUtilityFactory jacksonUtilityFactory)
   {
      objectMapper = jacksonUtilityFactory.createObjectMapper();
   }

	public void write( TouchViewAdapter touchViewAdapter, DataOutputter dataOutputter) throws TouchViewIOException {

	   try{
	       // Using the list type reference as the root type makes serialization follow that
	       // declared type rather than the runtime class of the list. The default pretty printer
	       // changes only the layout.
	       ObjectWriter objectWriter = objectMapper.writerWithType(RevisionListTypeReference.INSTANCE).withDefaultPrettyPrinter();
	      byte[] revisionHistoryBytes = objectWriter.writeValueAsString(touchViewAdapter.getRevisionHistory()).getBytes();
	      dataOutputter.writeEntry("revisions.json", revisionHistoryBytes);
      }
	   catch(Exception e)
	   {
	      throw new TouchViewIOException("Error writing revision history." , e);
	   }

	}
}
