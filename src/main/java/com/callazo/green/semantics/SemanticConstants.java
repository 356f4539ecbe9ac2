/*
 * Shared string constants for semantic ids, namespaces, archive and directory names, file
 * extensions and language-resource placeholders.
 */
package com.callazo.green.semantics;

import java.io.File;

public class SemanticConstants {
    /**
     * Separates a tag's identity from its value in strings such as "temp=5".
     */
    public static final String TAG_ID_VALUE_SEPARATOR = "=";
    public static final String NAMESPACE_SYSTEM_DEFAULT = "controlj";
    public static final String NAMESPACE_HAYSTACK = "haystack";
    public static final String NAMESPACE_USER_DEFINED = "user.defined";
    public static final String NAMESPACE_USER_DEFINED_LANG_KEY = "User_Namespace";
    public static final String ARCHIVE_FILE_EXTENSION_NAME = "semantics";
    public static final String SEMANTICS_DIRECTORY_NAME = "semantics";
    /**
     * Uses the platform file separator, so the relative path differs between operating systems.
     */
    public static final String SEMANTICS_RESOURCES_DIRECTORY_NAME = "resources" + File.separator + "semantics";
    public static final String LANGUAGES_MAP_FILENAME_EXTENSION = ".map";
    public static final String NEW_FILE_EXTENSION = ".new";
    public static final String VACANT_LANGUAGE_RESOURCE_VALUE = "-vacant-";
}
