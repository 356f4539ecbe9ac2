/*
 * Writes a LanguageValueKey as a JSON field name taken from getKey, for object-key positions such
 * as LanguageValueKey map keys. LanguageValueKeyDeserializer turns that name back into a key.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.custom;

import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class LanguageValueKeySerializer extends JsonSerializer<LanguageValueKey>{


    @Override
    public void serialize(LanguageValueKey languageValueKey, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        jsonGenerator.writeFieldName(languageValueKey.getKey());
    }
}
