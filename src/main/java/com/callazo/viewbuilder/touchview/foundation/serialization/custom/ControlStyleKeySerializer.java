/*
 * Writes a StyleKey as a JSON field name taken from getKey, for use where Jackson expects an
 * object key, such as StyleKey map keys. ControlStyleKeyDeserializer rebuilds the key from that
 * same name.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.custom;

import com.callazo.viewbuilder.touchview.foundation.view.style.StyleKey;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class ControlStyleKeySerializer extends JsonSerializer<StyleKey>{

    @Override
    public void serialize(StyleKey styleKey, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        jsonGenerator.writeFieldName(styleKey.getKey());
    }
}
