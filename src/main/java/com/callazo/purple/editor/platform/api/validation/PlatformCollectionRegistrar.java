/*
 * Fluent declaration of collection fields, each named by a ref and a path.
 */
package com.callazo.purple.editor.platform.api.validation;

public interface PlatformCollectionRegistrar {
    PlatformCollectionRegistrar collectionField(String ref, String path);
}
