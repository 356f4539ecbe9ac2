/*
 * Jackson deserializer for Path values. Construction and each call print a message to standard
 * output, and every call returns a new GQLPath built from the same constant string.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.custom;

import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class PathDeserializer extends JsonDeserializer<Path> {

    public PathDeserializer(){
        System.out.println("Path Deserializer contstucter");
    }

    @Override
    public Path deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        System.out.println("Path Deserializer is called!!");

        return new GQLPath("hello");
    }
}
