/*
 * Jackson deserializer that reads a TableScreen through the normal bean mapping, then attaches a
 * new TableScreenPainter before returning it.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.custom;

import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableScreen;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableScreenPainter;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class TableScreenDeserializer extends JsonDeserializer<TableScreen> {

    @Override
    public TableScreen deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        TableScreen tableScreen = jsonParser.readValueAs(TableScreen.class);

        // Each deserialized screen gets its own painter instance; no painter is shared between
        // screens.
        tableScreen.setTableScreenPainter(new TableScreenPainter());  //create a new painter
        return tableScreen;
    }
}
