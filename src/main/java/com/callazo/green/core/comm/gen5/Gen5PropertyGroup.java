/*
 * Represents one property group: its path, which serves as the map key when groups are collected
 * into a set, its properties keyed by id, an optional child list, a recursion flag and an attached
 * node object. Properties are added first-wins and read back as fresh lists, which the encoding
 * helpers iterate to write the property ids.
 */
package com.callazo.green.core.comm.gen5;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class Gen5PropertyGroup {
    private Object node;
    private Gen5PropertyGroupPath propGroupPath;
    private Map<Gen5PropertyId, Gen5Property> gen5Properties;
    private List<Gen5Child> gen5Children;
    private boolean recursiveRequest;

    /**
     * A LinkedHashMap keeps properties in insertion order, which is the order they are encoded in.
     * The other constructor keeps the caller's map itself, so that map's order and any later
     * changes to it apply.
     */
    public Gen5PropertyGroup(Gen5PropertyGroupPath propGroupPath) {
        this.propGroupPath = propGroupPath;
        gen5Properties = new LinkedHashMap<>();
    }

    public Gen5PropertyGroup(Gen5PropertyGroupPath propGroupPath, Map<Gen5PropertyId, Gen5Property> gen5Properties) {
        this.propGroupPath = propGroupPath;
        this.gen5Properties = gen5Properties;
    }

    public Object getNode() {
        return node;
    }

    public void setNode(Object node) {
        this.node = node;
    }

    /**
     * True even for an empty list; only a null list means no children were set.
     */
    public boolean hasChildren() {
        return gen5Children != null;
    }

    @Nullable
    public List<Gen5Child> getChildren() {
        return gen5Children;
    }

    public void setChildren(@Nullable List<Gen5Child> children) {
        gen5Children = children;
    }

    public Gen5PropertyGroupPath getAsKey() {
        return propGroupPath;
    }

    public Gen5PropertyGroupPath getPath() {
        return propGroupPath;
    }

    public Gen5Property getGen5Property(Gen5PropertyId propertyId) {
        return gen5Properties.get(propertyId);
    }

    /**
     * Each call copies the values into a new list, so callers can change it without touching the
     * map.
     */
    public List<Gen5Property> getGen5Properties() {
        List<Gen5Property> list = new ArrayList<>();
        list.addAll(gen5Properties.values());
        return list;
    }

    public void visitProperties(Consumer<Gen5Property> propVisitor) {
        getGen5Properties().forEach(propVisitor);
    }

    public void putGen5Property(Gen5Property gen5Property) {
        // A later property whose id is already present is ignored, so the first one added wins.
        if (gen5Properties.get(gen5Property.getPropertyId()) == null) {
            gen5Properties.put(gen5Property.getPropertyId(), gen5Property);
        }
    }

    public int size() {
        return gen5Properties.size();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Gen5PropertyGroup)) return false;

        Gen5PropertyGroup that = (Gen5PropertyGroup) o;

        // Only path and properties count; node, children and the recursion flag do not affect
        // equality or hash.
        if (!gen5Properties.equals(that.gen5Properties)) return false;
        if (!propGroupPath.equals(that.propGroupPath)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = propGroupPath.hashCode();
        result = 31 * result + gen5Properties.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Gen5PropertyGroup{" +
                "propGroupPath=" + propGroupPath +
                "node=" + node +
                ", gen5Properties=" + gen5Properties +
                '}';
    }

    public void encodePath(ASNBuffer buffer) throws CommException {
        propGroupPath.encodePath(buffer);
    }

    public boolean isRecursiveRequest() {
        return recursiveRequest;
    }

    public void setRecursiveRequest(boolean recurse) {
        recursiveRequest = recurse;
    }
}
