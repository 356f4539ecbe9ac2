/*
 * Jackson key deserializer that turns each JSON object field name into a StyleKey wrapping that
 * exact string, so maps keyed by StyleKey can be read; it reverses ControlStyleKeySerializer.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.custom;

import com.callazo.viewbuilder.touchview.foundation.view.style.StyleKey;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;

import java.io.IOException;

public class ControlStyleKeyDeserializer extends KeyDeserializer {

    @Override
    public Object deserializeKey(String key, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        return new StyleKey(key);
    }
}
