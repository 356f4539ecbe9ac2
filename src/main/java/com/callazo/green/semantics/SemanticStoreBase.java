package com.callazo.green.semantics;

import com.callazo.green.semantics.serialization.Archivable;

import java.util.Collection;

/**
 * Basic class for classes which will be used as subclasses for implementing *Store interfaces
 * @param <T> e. g. Implementations of SemanticTag, SemanticGroup etc.
 */
public abstract class SemanticStoreBase<T> implements SemanticIdPrefixer, Archivable {
    /**
     * Starts at 1 and is persisted through the getter and setter.
     */
    protected int nextAvailableIdSuffix = 1;

    private final SemanticCreatorType creator;
    protected final Object lock = new Object();

    /**
     * Do NOT use this method, unless you know what you are doing.
     * It is useful as a getter for Jackson Serializer.
     * @return the suffix for the next available id
     */
    public int getNextAvailableIdSuffix() {
        return nextAvailableIdSuffix;
    }

    /**
     * This method should be used only:
     * - by Jackson Serializer if you know what you are doing and
     * - for generating unique ids without using {@link #generateUniqueId(Collection)} method,
     * but then you MUST add nextAvailableIdSuffix manually!
     * @param nextAvailableIdSuffix optimal id suffix for generating a brand-new id
     */
    public void setNextAvailableIdSuffix(int nextAvailableIdSuffix) {
        this.nextAvailableIdSuffix = nextAvailableIdSuffix;
    }

    protected SemanticStoreBase(SemanticCreatorType creator) {
        this.creator = creator;
    }

    public SemanticCreatorType getCreator() {
        return creator;
    }

    /**
     * Generates an id with an numeric auto-increment suffix
     * @param elements elements of the same type, to be saved in the store
     * @return newly-generated unique id
     */
    protected String generateUniqueId(Collection<? extends SemanticCreation> elements) {
        int tempIdSuffix;

        // Probes from nextAvailableIdSuffix upward until an unused id is found; with suffix 3 and
        // "p3","p4" taken it returns "p5" and sets the next suffix to 6.
        String idPrefix = getIdPrefix();
        String uniqueControlId = idPrefix + nextAvailableIdSuffix;
        tempIdSuffix = nextAvailableIdSuffix;
        while (isIdUsed(uniqueControlId, elements)) {
            tempIdSuffix++;
            uniqueControlId = idPrefix + tempIdSuffix;
        }

        nextAvailableIdSuffix = tempIdSuffix + 1;
        return uniqueControlId;
    }

    /**
     * Returns boolean showing if the id is already used. It is used by {@link #generateUniqueId(Collection)}.
     * @param controlId the id to be checked
     * @param elements with which it should be unique
     * @return true if an element already has this id
     */
    protected boolean isIdUsed(String controlId, Collection<? extends SemanticCreation> elements) {

        // Linear scan, so each probe costs one pass over elements.
        for (SemanticCreation group : elements) {
            if (group.getId().equals(controlId)) {
                return true;
            }
        }

        return false;
    }
}
