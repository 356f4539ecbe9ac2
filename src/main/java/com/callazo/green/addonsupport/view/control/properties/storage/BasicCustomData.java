/*
 * Keeps binary resources in a map from id to DataInfo. Each entry holds the bytes and a public
 * path that a shared ResourceReferenceBuilder builds from either the given name or the source
 * file. Resources arrive as byte arrays or are read whole from a file. visitProperties reports
 * every entry to a PropertyVisitor between its begin and end callbacks.
 */
package com.callazo.green.addonsupport.view.control.properties.storage;

import com.callazo.green.addonsupport.view.control.properties.PropertyVisitor;
import com.callazo.green.builder.common.ResourceReferenceBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A collection of named resources (byte arrays backed by files under the designated name field). Basically a storage of byte array.
 */
public class BasicCustomData {
    private static final ResourceReferenceBuilder referenceBuilder = new ResourceReferenceBuilder();

    /**
     * Keyed by data id; storing under an existing id replaces the earlier entry, because put
     * overwrites.
     */
    protected HashMap<String, DataInfo> idToDataMap;

    public BasicCustomData(HashMap<String, DataInfo> idToDataMap) {
        this.idToDataMap = idToDataMap;
    }

    public void setData(@NotNull String dataId, @NotNull byte[] bytes, @Nullable String name) {
        // The name is turned into a public path before storing, so the DataInfo's getName later
        // returns that path rather than the raw name.
        idToDataMap.put(dataId, new DataInfo(bytes, referenceBuilder.getPublicPath(name)));
    }

    public void setData(@NotNull String dataId, @NotNull File file) throws IOException {
        byte[] bytes = readResource(file);
        idToDataMap.put(dataId, new DataInfo(bytes, referenceBuilder.getPublicPath(file)));
    }

    public void removeData(String id) {
        idToDataMap.remove(id);
    }

    public DataInfo getData(String id) {
        return idToDataMap.get(id);
    }

    /**
     * HashMap.keySet is a live view, so later setData and removeData calls show up in it.
     */
    public Set<String> getDataIds() {
        return idToDataMap.keySet();
    }

    private byte[] readResource(File file) throws IOException {
        try (FileInputStream fileInput = new FileInputStream(file)) {
            // The buffer is sized from the file length; for example, a 2048-byte file gives a
            // 2048-byte array.
            ByteBuffer byteBuffer = getByteBufferFromInputStream(fileInput, (int)file.length());
            byte[] byteArray = byteBuffer.array();
            return byteArray;
        }
    }

    /**
     * Reads into a new array of byteSize bytes and wraps it, so array() on the result returns that
     * same array.
     */
    private ByteBuffer getByteBufferFromInputStream(InputStream imageInputStream, int byteSize) throws IOException {
        byte[] imageBytes = new byte[byteSize];
        try (BufferedInputStream bufIn = new BufferedInputStream(imageInputStream)) {
            bufIn.read(imageBytes);
            bufIn.close();
            return ByteBuffer.wrap(imageBytes);
        }
    }

    public void visitProperties(PropertyVisitor visitor) {
        visitor.beginVisitingResources();

        // HashMap iteration order is unspecified, so resources reach the visitor in no fixed
        // order.
        for (String dataName : idToDataMap.keySet()) {
            DataInfo dataInfo = idToDataMap.get(dataName);
            if (dataInfo != null) {
                visitor.visitResource(dataName, dataInfo.getName(), dataInfo.getData());
            }
        }

        visitor.endVisitingResources();
    }

    @Override
    public boolean equals(final Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        // The simple style prints the field values on one line.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
