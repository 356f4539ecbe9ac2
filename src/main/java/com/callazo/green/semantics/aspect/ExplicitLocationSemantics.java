package com.callazo.green.semantics.aspect;

import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.semantics.SemanticException;
import com.callazo.green.semantics.SemanticsProvider;
import com.callazo.green.semantics.aspect.serialization.SemanticTagDeserializer;
import com.callazo.green.semantics.aspect.serialization.SemanticTagSerializer;
import com.callazo.green.semantics.aspect.storage.SemanticsStore;
import com.callazo.green.semantics.aspect.storage.SemanticsStoreFactory;
import com.callazo.green.semantics.tags.SemanticTag;

import java.util.Collection;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;

/**
 * This is a functional view of explicitly stored semantics on a location.  It supports methods for getting and
 * setting semantics.  It does not inject business logic...it just accesses or stores data to the database
 * according to the parameters passed into the methods.
 * <br><br>
 * In the docstrings, 'registry' refers to the {@link SemanticsProvider} passed into the constructor of this class.
 * It defines the list of tags and groups which are considered valid.
 */
class ExplicitLocationSemantics {
    private final SemanticsStore semanticsStore;
    private final SemanticsProvider semanticsProvider;
    private final SemanticTagDeserializer semanticTagDeserializer;
    private final SemanticTagSerializer semanticTagSerializer;

    /**
     * Constructs this object using all the arguments you need.  Provided primarily for unit testing.
     * @param semanticsStore the storage which this class will use for saving and retrieving semantics.
     * @param semanticsProvider the registry of acceptable tags and groups.
     * @param semanticTagDeserializer a {@link SemanticTagDeserializer} for converting saved semantics.
     * @param semanticTagSerializer a {@link SemanticTagSerializer} for converting semantic tags into persistable format.
     */
    ExplicitLocationSemantics(@NotNull SemanticsStore semanticsStore, @NotNull SemanticsProvider semanticsProvider, @NotNull
        SemanticTagDeserializer semanticTagDeserializer, @NotNull SemanticTagSerializer semanticTagSerializer) {
        // The store, registry and converters are fixed at construction, so the location this
        // object manages cannot change afterwards.
        this.semanticsStore = semanticsStore;
        this.semanticsProvider = semanticsProvider;
        this.semanticTagDeserializer = semanticTagDeserializer;
        this.semanticTagSerializer = semanticTagSerializer;
    }

    /**
     * Constructs this object, automatically dealing with providing the various parameters it needs.  This is the
     * normal way to instantiate this class.
     * @param location the location whose explicitly stored semantics will be managed by this class.
     * @param semanticsProvider the registry of acceptable tags and groups.
     */
    ExplicitLocationSemantics(@NotNull LocationBase location, @NotNull SemanticsProvider semanticsProvider) {
        // The store is created once per instance for the given location; tags read or written
        // through this object always go to that location.
        this(SemanticsStoreFactory.createSemanticsStore(location), semanticsProvider, new SemanticTagDeserializer(), new
            SemanticTagSerializer());
    }

    /**
     * Gets the explicit tags attached to this object's location.
     * @return a collection of semantic tags.  Could be empty.
     * @throws SemanticException if retrieving or deserializing the explicit tags fails.
     */
    @NotNull
    Collection<SemanticTag> getTags() throws SemanticException {
        // A null value means nothing has been stored, which is reported as an empty, modifiable
        // list rather than handed to the deserializer.
        String storedSemantics = semanticsStore.getSemantics();
        // This check is for null only; a non-null stored value goes to the deserializer even when
        // it holds no tags.
        if (storedSemantics == null) {
            return new LinkedList<>();
        }
        // Stored tags are resolved against the registry's current tag list, so how a stored tag
        // that the registry no longer defines is handled rests with the deserializer.
        return semanticTagDeserializer.deserialize(storedSemantics, semanticsProvider.getTags());
    }

    /**
     * Over-writes the existing explicit semantic tags, replacing them with new ones which get passed in.
     * If you want to make changes to the collection without over-writing it, get the tags (using {@link #getTags()}),
     * then pass the modified collection into this method.
     * @param tags the new tags.  Passing an empty collection will delete the stored semantics.
     * @throws SemanticException if there is a problem storing the new semantics.
     */
    void setTags(@NotNull Collection<SemanticTag> tags) throws SemanticException {
        // An empty collection is stored as null rather than as a serialized empty list, so that
        // getTags later takes its null branch and returns an empty list.
        String toStore = tags.isEmpty() ? null : semanticTagSerializer.serialize(tags);
        // This replaces whatever was stored before; there is no merge with the existing tags here.
        semanticsStore.setSemantics(toStore);
    }
}
