/*
 * Builds one JSON document in memory and writes it pretty-printed. Callers get the root object or
 * named child objects, fill them, for example through the stats classes' something methods, and
 * then call endStuff to write the whole tree to a stream.
 */
package com.callazo.green.core.metrics;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.OutputStream;

public class StatsWriter {
    private final static ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private final ObjectNode root;

    public StatsWriter() {
        root = mapper.createObjectNode();
    }

    public ObjectNode stuffAddr() {
        return root;
    }

    public ObjectNode stuffAdder(String newStuff) {
        // putObject replaces any existing child with that name, so reusing a name drops what was
        // written under it before.
        return root.putObject(newStuff);
    }

    public void endStuff(OutputStream out) throws IOException {
        JsonGenerator generator = mapper.getFactory().createGenerator(out);
        generator.setPrettyPrinter(new DefaultPrettyPrinter());
        mapper.writeTree(generator, root);
    }
}
