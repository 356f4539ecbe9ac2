/*
 * Holds one member's field values, nested subgroups and collections, each in its own
 * insertion-ordered map. Values are keyed by request path and field name joined with "/", so
 * lookups must use the same path and field pair. Getters hand out copies of the maps and lists,
 * while deletion goes straight to the wrapped core node.
 */
package com.callazo.green.driversupport.data.impl.transaction;

import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.purple.editor.platform.api.transaction.TransactionCollection;
import com.callazo.purple.editor.platform.api.transaction.TransactionGroup;
import com.callazo.purple.editor.platform.api.transaction.TransactionGroupRequest;
import com.callazo.purple.editor.platform.api.transaction.TransactionValue;
import com.callazo.purple.editor.platform.api.transaction.TransactionValueRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DriverGroup implements TransactionGroup {

    /**
     * Keys are path + "/" + field, so an empty path gives "/field"; adding a second value under
     * the same key replaces the first while keeping its original position.
     */
    private final Map<String,DriverValue> values = new LinkedHashMap<>();
    private final Map<String,DriverCollection> collections = new LinkedHashMap<>();
    private final Map<String,DriverGroup> subgroups = new LinkedHashMap<>();
    private CoreNode group;

    public DriverGroup(CoreNode group) {
        this.group = group;
    }

    /**
     * Only values are checked, so a group holding just subgroups or collections still counts as
     * empty.
     */
    public boolean isEmpty() {
        return values.isEmpty();
    }

    public void addValue(DriverValue value, TransactionValueRequest request) {
        values.put(request.getPath() + "/" + request.getField(), value);
    }

    @Override
    public String getId() {
        return group.getReferenceName();
    }

    @Override
    public Optional<TransactionValue> getValueByPath(String path, String field) {
        return Optional.ofNullable(values.get(path + "/" + field));
    }

    /**
     * Returns a new list in insertion order; changing it does not affect the group.
     */
    @Override
    public List<? extends TransactionValue> getValues() {
        return new ArrayList<>(values.values());
    }

    /**
     * Deletes the wrapped core node but leaves this group's maps as they are.
     */
    public void delete() throws CoreDatabaseException {
        group.delete();
    }

    @Override
    public Optional<TransactionGroup> getSubgroupByKey(String key) {
        return Optional.ofNullable(subgroups.get(key));
    }

    @Override
    public Map<String, TransactionGroup> getSubgroups() {
        return new LinkedHashMap<>(subgroups);
    }

    public void addSubGroup(String key, DriverGroup group) {
        subgroups.put(key, group);
    }

    @Override
    public Optional<TransactionCollection> getCollectionByPath(String path) {
        return Optional.ofNullable(collections.get(path));
    }

    @Override
    public List<TransactionCollection> getCollections() {
        return new ArrayList<>(collections.values());
    }

    /**
     * Collections are keyed by the request path alone, so two requests with the same path share
     * one entry.
     */
    public void addCollection(DriverCollection collection, TransactionGroupRequest request) {
        collections.put(request.getPath(), collection);
    }
}
