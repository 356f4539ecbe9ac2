/*
 * Converts between the core semantics attribute string and a portable JSON array of tag strings.
 * Going to portable form, the attribute is deserialized against all known tags, and each tag
 * becomes either the system prefix plus its id or its tag name, with "=value" added for value
 * tags. Going back, each JSON string is resolved to a tag, value strings are rebuilt into value
 * tags, unresolved entries are dropped, and the rest is serialized. Conversion failures on the way
 * back are appended to a shared error list that persists across calls.
 */
package com.callazo.green.semantics;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.proxy.PortableSemantics;
import com.callazo.green.semantics.aspect.serialization.SemanticTagDeserializer;
import com.callazo.green.semantics.aspect.serialization.SemanticTagSerializer;
import com.callazo.green.semantics.tags.SemanticTag;
import com.callazo.green.semantics.tags.SemanticValueTag;
import com.callazo.green.semantics.validation.SemanticValidationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is an implementation of the PortableSemantics interface. Please refer to it for documentation
 */
public class PortableSemanticsImpl implements PortableSemantics {
    /**
     * System tags are written as the system creator prefix, a colon, then the tag id; findTag uses
     * the same string to tell system tags from others.
     */
    private static final String SYSTEM_TAG_PREFIX = SemanticCreatorType.System.getPrefix() +":";

    private SemanticsCreator semanticsCreator;
    private SemanticsProvider semanticsProvider;
    private List<String> errors;

    public PortableSemanticsImpl() {
        SemanticsImpl instance = SemanticsImpl.getInstance();
        semanticsCreator = instance.getSemanticsCreator();
        errors = new ArrayList<>();
        try {
            // A SemanticException here is rethrown unchecked, so a failed provider lookup makes
            // construction fail.
            semanticsProvider = instance.getSemanticsProvider();
        } catch (SemanticException e) {
            throw new RuntimeException("getSemanticsProvider failed", e);
        }
    }

    @Nullable
    @Override
    public String convertToPortableForm(@Nullable String coreSemanticsAttribute) {

        // Null or empty input returns null before any deserializing is done.
        if (coreSemanticsAttribute == null || coreSemanticsAttribute.isEmpty()) {
            return null;
        }

        try {
            SemanticTagDeserializer tagDeserializer = new SemanticTagDeserializer();
            Collection<SemanticTag> tagList = tagDeserializer.deserialize(coreSemanticsAttribute, semanticsProvider.getTags());

            List<String> dataList = tagList.stream()
                    .map(tag -> {
                        if (tag instanceof SemanticValueTag) {
                            // A value tag named "temp" with value 5 becomes "temp=5".
                            return getPortableTagIdentity(tag) + "=" + ((SemanticValueTag) tag).getValue();
                        } else {
                            return getPortableTagIdentity(tag);
                        }
                    })
                    .collect(Collectors.toList());

            return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(dataList);
        } catch (JsonProcessingException | SemanticException e) {
            // Failures here are logged and return null but, unlike convertFromPortableForm, add
            // nothing to errors.
            CJProduct.logFault("Cannot covert '" + coreSemanticsAttribute + "'", e);
            return null;
        }
    }

    @NotNull
    private String getPortableTagIdentity(SemanticTag tag) {
        if (tag.getCreator() == SemanticCreatorType.System) {
            return SYSTEM_TAG_PREFIX + tag.getId();
        } else {
            return tag.getTagName();
        }
    }

    @Nullable
    @Override
    public String convertFromPortableForm(@NotNull String portableSemanticsAttribute) {
        try {
            // The JSON must be an array; its elements are then handled as strings by
            // getSemanticTag.
            ArrayList<String> stringList = new ObjectMapper().readValue(portableSemanticsAttribute, new ArrayList<String>().getClass());
            List<SemanticTag> semanticTags = stringList.stream()
                    .map(this::getSemanticTag)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            return new SemanticTagSerializer().serialize(semanticTags);
        } catch (SemanticException | IOException e) {
            errors.add(e.getMessage());
            return null;
        }
    }

    @NotNull
    @Override
    public List<String> getErrors() {
        // The live list is returned, so callers see messages added by later conversions on this
        // instance.
        return errors;
    }

    @Nullable
    private SemanticTag getSemanticTag(@NotNull String s) {
        // "temp=5" splits into ["temp","5"] and becomes a value tag, while "temp" gives one part
        // and keeps the base tag. "a=b=c" gives three parts, so the base tag for "a" is returned
        // without a value.
        String[] tagParts = s.split("=");
        Optional<SemanticTag> first = findTag(tagParts[0]);
        if (! first.isPresent()) {
            errors.add("Tag '" + s + "' not found");
            return null;
        }

        SemanticTag tag = first.get();

        if (tagParts.length == 2) {
            try {
                tag = semanticsCreator.createValueTag(tag, tagParts[1]);
            } catch (SemanticValidationException e) {
                errors.add(e.getMessage());
                return null;
            }
        }

        return tag;
    }

    @NotNull
    private Optional<SemanticTag> findTag(String s) {
        if (s.startsWith(SYSTEM_TAG_PREFIX)) {
            return Optional.ofNullable(semanticsProvider.getTagById(s.substring(SYSTEM_TAG_PREFIX.length())));
        } else {
            // Names without the system prefix match only User-created tags, and if several share
            // the name the first in the returned set's iteration order is taken.
            return semanticsProvider.getTagsByTagName(s).stream()
                    .filter(semanticTag -> semanticTag.getCreator() == SemanticCreatorType.User)
                    .findFirst();
        }
    }
}
