/*
 * Supplies the XML namespace used by view documents and the archive entry name of the preview
 * image.
 */
package com.callazo.green.builder.foundation.serialization;

import org.jdom.Namespace;

public class CJVSerializerNamespace {
    public static Namespace getXMLNS() {
        return Namespace.getNamespace("http://www.callazo.com/cjv2.0");
    }

    public static String getPREVIEW_ENTRY() {
        return "preview.png";
    }
}
