package com.callazo.purple.editor.platform.api.transaction;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A transaction group carries the values, subgroups and collections of a group of fields.
 */
public interface TransactionGroup {

    /**
     * @return the group's id
     */
    String getId();

    /**
     * Fetch a field in the context of this transaction group
     *
     * @param fullPath the path of the field
     * @param fullName the full name of the field
     * @return the field as a transaction value
     */
    Optional<TransactionValue> getValueByPath(String fullPath, String fullName);

    /**
     * @return a collection of field values that this group directly owns
     */
    List<? extends TransactionValue> getValues();

    /**
     * @param key subgroup key
     * @return a subgroup
     */
    Optional<TransactionGroup> getSubgroupByKey(String key);

    /**
     * Return all the subgroups of this group
     *
     * @return a map of subgroups
     */
    Map<String, TransactionGroup> getSubgroups();


    /**
     * Get a collection of this group.
     *
     * @param collectionRequest the full path of the collection
     * @return the collection
     */
    Optional<TransactionCollection> getCollectionByPath(String collectionRequest);

    /**
     * @return a list of the collections in this group
     */
    List<TransactionCollection> getCollections();
}
