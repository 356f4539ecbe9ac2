/*
 * Fluent registration of property fields by ref and path, and of collections by ref.
 */
package com.callazo.purple.editor.platform.api.validation;

public interface PlatformGroupRegistrar {

    PlatformGroupRegistrar propertyField(String ref, String path);

    PlatformCollectionRegistrar collection(String ref);

}
