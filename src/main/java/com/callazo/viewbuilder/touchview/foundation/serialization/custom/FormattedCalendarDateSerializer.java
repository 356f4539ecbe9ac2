/*
 * Jackson serializer that writes a Calendar as a JSON string formatted with the SimpleDateFormat
 * pattern passed to the constructor.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.custom;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FormattedCalendarDateSerializer extends JsonSerializer<Calendar> {

    private final String dateFormat;

    public FormattedCalendarDateSerializer(String format) {
        super();
        this.dateFormat = format;
    }

    @Override
    public void serialize(Calendar calendar, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        // Formatting uses the default time zone, not the Calendar's own zone.
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        jsonGenerator.writeString(format.format(calendar.getTime()));
    }
}
