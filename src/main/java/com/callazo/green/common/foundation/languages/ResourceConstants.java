/*
 * Holds the shared JDOM namespace and the fixed names, version string and file extensions that
 * resource documents in this package use, so each is spelled in one place.
 */
package com.callazo.green.common.foundation.languages;

import org.jdom.Namespace;

public class ResourceConstants {
    /**
     * Given only a URI, JDOM returns a namespace with no prefix.
     */
    public static final Namespace NAMESPACE = Namespace.getNamespace("http://www.callazo.com/rbase1.0");
    public static final String VERSION = "version";
    public static final String VERSION_1 = "1.0";
    public static final String LANG = "lang";
    public static final String PARAM = "param";
    public static final String X = "x";
    public static final String SECTION = "section";
    public static final String ID = "id";
    public static final String TRANSLATION = "translation";
    public static final String KEY = "key";
    public static final String NOTE = "note";
    public static final String VARIANT = "variant";
    /**
     * Extensions include the leading dot, so they can be appended to a base name directly.
     */
    public static final String NATIVE_EXTENSION = ".native";
    public static final String XML_EXTENSION = ".xml";
    public static final String RESOURCE_BASE = "resource-base";
    public static final String LINE_BREAK = "br";
    public static final String NON_BREAKING_SPACE = "nbsp";

}
