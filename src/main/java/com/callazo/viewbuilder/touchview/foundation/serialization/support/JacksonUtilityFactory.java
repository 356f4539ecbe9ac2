/*
 * Builds a new ObjectMapper on each call, with one SimpleModule carrying the project's custom
 * handling. That module writes Booleans through BooleanToIntSerializer and converts StyleKey and
 * LanguageValueKey map keys with paired key serializers and deserializers. It writes and reads
 * Calendar values in one fixed text pattern and applies RevisionMixin to Revision. Since nothing
 * is cached, configuration changed on one returned mapper does not affect mappers from other
 * calls.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.support;

import com.callazo.green.toolscommon.revision.Revision;
import com.callazo.viewbuilder.touchview.foundation.serialization.custom.BooleanToIntSerializer;
import com.callazo.viewbuilder.touchview.foundation.serialization.custom.ControlStyleKeyDeserializer;
import com.callazo.viewbuilder.touchview.foundation.serialization.custom.ControlStyleKeySerializer;
import com.callazo.viewbuilder.touchview.foundation.serialization.custom.FormattedCalendarDateDeserializer;
import com.callazo.viewbuilder.touchview.foundation.serialization.custom.FormattedCalendarDateSerializer;
import com.callazo.viewbuilder.touchview.foundation.serialization.custom.LanguageValueKeyDeserializer;
import com.callazo.viewbuilder.touchview.foundation.serialization.custom.LanguageValueKeySerializer;
import com.callazo.viewbuilder.touchview.foundation.serialization.mixin.RevisionMixin;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleKey;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.Calendar;

import org.springframework.stereotype.Component;

@Component
public class JacksonUtilityFactory {

    /**
     * The serializer and the deserializer share this pattern so that written dates parse back. It
     * holds neither zone nor fraction of a second, so those are not carried in the text.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public ObjectMapper createObjectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        // The module must be registered before the mapper is used, because Jackson caches
        // serializers once it starts writing.
        objectMapper.registerModule(customize(new SimpleModule()));
        return objectMapper;
    }

    private SimpleModule customize(SimpleModule module) {

        // Only a serializer is added for Boolean, so reading integer flags back depends on
        // Jackson's default coercion.
        module.addSerializer(Boolean.class, new BooleanToIntSerializer());

        // Control style keys
        module.addKeySerializer(StyleKey.class, new ControlStyleKeySerializer());
        // Each key serializer and deserializer pair must stay exact inverses, or map keys will not
        // survive a write and read round trip.
        module.addKeyDeserializer(StyleKey.class, new ControlStyleKeyDeserializer());

        // Language value keys
        module.addKeySerializer(LanguageValueKey.class, new LanguageValueKeySerializer());
        module.addKeyDeserializer(LanguageValueKey.class, new LanguageValueKeyDeserializer());

        // Dates
        module.addSerializer(Calendar.class, new FormattedCalendarDateSerializer(DATE_FORMAT));
        // Uses the same DATE_FORMAT as the serializer so that a written Calendar reads back to the
        // same second.
        module.addDeserializer(Calendar.class, new FormattedCalendarDateDeserializer(DATE_FORMAT));

        // Add mix-in for revision, to map date.
        module.setMixInAnnotation(Revision.class, RevisionMixin.class);

        return module;
    }
}
