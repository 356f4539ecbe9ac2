/*
 * Jackson key deserializer that wraps each JSON field name in a LanguageValueKey, so maps keyed by
 * LanguageValueKey can be read; it reverses LanguageValueKeySerializer.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.custom;

import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;

import java.io.IOException;

public class LanguageValueKeyDeserializer extends KeyDeserializer {

    @Override
    public Object deserializeKey(String key, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        return new LanguageValueKey(key);
    }
}
