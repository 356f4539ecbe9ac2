/*
 * Turns a selection mapping definition's stored bytes into a dom4j element by parsing them as an
 * XML document, and returns null when no definition is given.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.SelectionMappingDef;

import java.io.ByteArrayInputStream;

import org.dom4j.Element;

public class SelectionMappingsExporter implements DataStoreConstants
{
    public Element export(SelectionMappingDef selectionMappingDef, ExportSettings exportSettings)
    {
        // not required so it's possible that the selectionMappingsDef and the returned element will both be null
        Element selectionMappings = null;

        if (selectionMappingDef != null)
        {
            ByteArrayInputStream content = new ByteArrayInputStream(selectionMappingDef.getData());
            // The returned element is the parsed stored XML itself rather than a wrapper, so its
            // root name and content come straight from the stored data.
            selectionMappings = Dom4JUtility.loadXMLDocument(content);
        }
        
        return selectionMappings;
    }
}
