/*
 * Jackson deserializer that reads a TouchViewControl from JSON and returns the adapter that
 * ControlAdapterFactory builds for it. This lets properties typed as TouchViewControlAdapter be
 * restored from plain control data.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.custom;

import com.callazo.green.builder.foundation.Foundation;
import com.callazo.viewbuilder.touchview.foundation.view.control.ControlAdapterFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class TouchViewControlDeserializer extends JsonDeserializer<TouchViewControlAdapter> {

    private final ControlAdapterFactory controlAdapterFactory;

    public TouchViewControlDeserializer() {
        // The factory is looked up once from the static Spring context in Foundation, so that
        // context must already be set when Jackson creates this deserializer.
        this.controlAdapterFactory = Foundation.springContext.getBean(ControlAdapterFactory.class);
    }

    @Override
    public TouchViewControlAdapter deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        // readValueAs consumes the current JSON value through the parser's codec and binds it as a
        // control.
        TouchViewControl touchViewControl = jsonParser.readValueAs(TouchViewControl.class);
        TouchViewControlAdapter touchViewControlAdapter = controlAdapterFactory.createControlAdapter(touchViewControl);
        return touchViewControlAdapter;
    }
}
