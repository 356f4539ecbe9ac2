/*
 * Jackson deserializer that turns a JSON array of controls into a ReorderableList of adapters, in
 * the same order as the array. Each element is mapped to a TouchViewControl and then wrapped by
 * ControlAdapterFactory, matching TouchViewControlDeserializer one element at a time.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.custom;

import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.viewbuilder.touchview.foundation.view.control.ControlAdapterFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;

public class TouchViewControlListDeserializer extends JsonDeserializer<ReorderableList<TouchViewControlAdapter>> {

    private final ControlAdapterFactory controlAdapterFactory;

    public TouchViewControlListDeserializer() {
        // The no-argument form takes the factory from the static Spring context in Foundation, so
        // that context must already be set. The other constructor receives the factory directly
        // and needs no context.
        this.controlAdapterFactory = Foundation.springContext.getBean(ControlAdapterFactory.class);
    }

    public TouchViewControlListDeserializer(ControlAdapterFactory controlAdapterFactory) {
        this.controlAdapterFactory = controlAdapterFactory;
    }

    @Override
    public ReorderableList<TouchViewControlAdapter> deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        // The parser's codec must be an ObjectMapper and the JSON value must be an array;
        // otherwise the casts throw ClassCastException.
        ObjectMapper mapper = (ObjectMapper)jsonParser.getCodec();
        ArrayNode root = mapper.readTree(jsonParser);

        // An empty array leaves this list empty.
        ReorderableList<TouchViewControlAdapter> adapters = new ReorderableList();

        for (JsonNode jsonNode : root) {
            // treeToValue binds each element separately, so every control is converted on its own
            // before it is wrapped.
            TouchViewControl control = mapper.treeToValue(jsonNode, TouchViewControl.class);
            adapters.add(controlAdapterFactory.createControlAdapter(control));
        }
        return adapters;
    }
}
