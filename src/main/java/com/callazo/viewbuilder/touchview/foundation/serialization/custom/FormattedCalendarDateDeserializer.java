/*
 * Jackson deserializer that parses a JSON string into a Calendar using the SimpleDateFormat
 * pattern given at construction. It mirrors FormattedCalendarDateSerializer when both are given
 * the same pattern.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.custom;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FormattedCalendarDateDeserializer extends JsonDeserializer<Calendar>
{
    private final String dateFormat;


    public FormattedCalendarDateDeserializer(String dateFormat){
        super();
        this.dateFormat = dateFormat;
    }

    @Override
    public Calendar deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {

        try {


            // A new formatter on each call keeps a SimpleDateFormat, which is not thread-safe,
            // from being shared between concurrent deserializations.
            SimpleDateFormat format = new SimpleDateFormat(dateFormat);
            Calendar calendar = Calendar.getInstance();
            // Parsing uses the default time zone unless the pattern carries a zone. Text that does
            // not fit the pattern raises ParseException, which is rethrown unchecked.
            calendar.setTime(format.parse(jsonParser.getText()));
            return calendar;

        } catch (ParseException e) {
            throw new RuntimeException("Error parsing date.", e);
        }

    }
}
