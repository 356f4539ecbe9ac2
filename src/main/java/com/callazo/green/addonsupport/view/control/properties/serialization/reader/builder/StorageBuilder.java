/*
 * Callback that readers feed parsed properties and binary resources into while reading stored
 * content.
 */
package com.callazo.green.addonsupport.view.control.properties.serialization.reader.builder;

public interface StorageBuilder {
    void addProperty(String name, String type, String value);

    void addResource(String id, byte[] data, String name);
}
