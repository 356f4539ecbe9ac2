/*
 * Jackson serializer that writes a Boolean as the JSON number 1 for true and 0 for false, instead
 * of a JSON boolean.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.custom;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class BooleanToIntSerializer extends JsonSerializer<Boolean> {

    @Override
    public void serialize(Boolean isTrueOrFalse, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        jsonGenerator.writeNumber(isTrueOrFalse ? 1 : 0);
    }
}
