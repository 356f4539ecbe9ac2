/*
 * Writes the program's alarm list as a JSON array into the "alarms-info.json" entry of the output.
 * Only microblocks whose definition name is "m$eventx1" are written. Each becomes an object with
 * its reference name as alarmId and with the description and critical property values read from
 * the default value set. A property is found by matching its name against the display-name
 * resource keys of the microblock definition's visible properties. Any exception is reported as a
 * fatal serialization error and makes write return false.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.readerwriters;

import com.callazo.green.builderutils.foundation.serialize.DataOutputter;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.VisibleProperty;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class AlarmInfoWriter {

    public boolean write(DataOutputter dataOutputter, ControlProgram controlProgram, LogicList logicList, NativeSerializer.NativeOutSerializerInteraction interaction) {

        List<Microblock> alarmMicroblocks = logicList.getMicroblocksAsFlatList();

        try {

            StringWriter writer = new StringWriter();
            JsonFactory jsonFactory = new JsonFactory();
            JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(writer);

            // Stays false when no alarm microblock exists, in which case nothing is written at
            // all, not even an empty array.
            boolean hasAlarms = false;
            jsonGenerator.writeStartArray();

            for (Microblock microblock : alarmMicroblocks) {
                // only alarm (event) microblocks are written out
                if ("m$eventx1".equals(microblock.getDefinitionName())) {
                    jsonGenerator.writeStartObject();
                    jsonGenerator.writeStringField("alarmId", microblock.getReferenceName());

                    jsonGenerator.writeStringField("description", getPropertyValue(microblock, controlProgram, "description") );
                    // The critical value is written as a JSON string exactly as read, not as a
                    // boolean.
                    jsonGenerator.writeStringField("isCritical", getPropertyValue(microblock, controlProgram, "critical") );

                    jsonGenerator.writeEndObject();
                    hasAlarms = true;
                }
            }
            jsonGenerator.writeEndArray();
            // Closing the generator flushes its buffered output into the StringWriter; reading the
            // buffer before this could miss content.
            jsonGenerator.close();

            if (hasAlarms) {
                StringBuffer buffer = writer.getBuffer();
                dataOutputter.writeEntry("alarms-info.json", buffer.toString().getBytes(StandardCharsets.UTF_8));
            }

        } catch (Exception e) {
            // Covers failures from JSON generation, from property lookup and from writing the
            // entry alike.
            interaction.reportSerializationError(new ErrorHolder("Failed to build equipment correctly.", "Failed to write out alarms info.", ErrorLevel.FATAL));
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private String getPropertyValue (Microblock microblock, ControlProgram controlProgram, String propertyName)
    {
        return microblock.getPropertyValue(
                getVisiblePropertyPath(microblock,propertyName),
                controlProgram.getValueSetLord().getDefaultValueSetIdentifier()
        );
    }

    private Path getVisiblePropertyPath (Microblock mb, String propertyName) {
        MicroblockDefinition mbd = mb.getMicroblockDefinition();
        List<VisibleProperty> vps = mbd.getVisibleProperties();

        // The first visible property whose resource key matches wins; null is returned when none
        // does.
        for (VisibleProperty vp : vps) {
            if (propertyName.equals(vp.getDisplayNameResourceKey())) {
                return vp.getPath();
            }
        }

        return null;
    }
}
