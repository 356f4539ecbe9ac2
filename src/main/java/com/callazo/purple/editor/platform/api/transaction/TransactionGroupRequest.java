package com.callazo.purple.editor.platform.api.transaction;

import java.util.Map;
import java.util.Set;

/**
 * A transaction group request describes a group of fields to build.
 * The group request may optionally have an arbitrary number of subgroup requests.
 */
public interface TransactionGroupRequest {

    /**
     * Get the path of this group
     *
     * @return the path of this group
     */
    String getPath();

    /**
     * Get all the value references for this group
     *
     * @return a set of a TransactionValueRequest
     */
    Set<? extends TransactionValueRequest> getFieldRequests();

    /**
     * Get all the collections contained within this group
     *
     * @return a set of collection requests
     */
    Set<? extends TransactionGroupRequest> getCollectionRequests();


    /**
     * Get all subgroup requests by key.
     *
     * @return a map of subgroup requests; empty by default
     */
    default Map<String, ? extends TransactionGroupRequest> getSubgroupRequests() {
        // Without an override a request has no subgroups; the returned map is immutable, so
        // callers must not add to it.
        return Map.of();
    }
}
