/*
 * Wraps a sequence-of-operation definition's XML, rendered in English, inside a new
 * sequenceofoperation element that carries the definition's type and identifier. The result is
 * null when there is no definition or when its rendered XML is missing or empty.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.SequenceOfOperationDef;

import java.util.Locale;

import org.dom4j.Element;

public class SequenceExporter implements DataStoreConstants
{
    /**
     * Locale used to render the sequence text; the constructor sets it to English and nothing here
     * changes it.
     */
    private Locale locale;
    
    public SequenceExporter()
    {
        this.locale = Locale.ENGLISH;
    }
    
    public Element export(SequenceOfOperationDef sequenceDef, ExportSettings exportSettings)
    {
        // not required so it's possible that the sequenceDef and the returned element will both be null
        Element sequence = null;
        
        if (sequenceDef != null)
        {
            Element sequenceXML = sequenceDef.getSequenceAsElement(this.locale);
            
            // An element whose serialized form is empty produces no wrapper, so callers get null
            // rather than an empty sequence element.
            if (sequenceXML != null && !"".equalsIgnoreCase(sequenceXML.asXML()))
            {
                sequence = Dom4JUtility.createDocument("sequenceofoperation");
                sequence.addAttribute("type"      , sequenceDef.getType().toString());
                sequence.addAttribute("identifier", sequenceDef.getIdentifier().toString());
                
                // The rendered element is nested under the wrapper, whose type and identifier
                // attributes are already set.
                sequence.add(sequenceXML);
            }
        }
        
        return sequence;
    }
}
