package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.SchematicDef;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.dom4j.Element;

/**
 * Builds the XML entry for a schematic and writes the schematic's raw data beside it.
 */
public class SchematicExporter implements DataStoreConstants
{
    public Element export(SchematicDef schematicDef, String parentFolderFullPath, ExportSettings exportSettings)
    {
        // not required so it's possible that the schematic and the returned element will both be null
        Element schematic = null;
        
        if (schematicDef != null)
        {
            // Create path name
            parentFolderFullPath += File.separator + schematicDef.getIdentifier();
            
            // Create XML
            schematic = Dom4JUtility.createDocument("schematic");
            String schematicFileName = schematicDef.getFileName();
            schematic.addAttribute("name"      , schematicFileName);
            schematic.addAttribute("path"      , ExportUtility.getSalEntryPathFromDirectory(parentFolderFullPath));
            schematic.addAttribute("type"      , schematicDef.getType().toString());
            schematic.addAttribute("identifier", schematicDef.getIdentifier().toString());
            
            // Export file
            exportSchematicFile(schematicFileName, schematicDef, parentFolderFullPath);
        }
        
        return schematic;
    }
    
    private void exportSchematicFile(String fileName, SchematicDef schematicDef, String folderPath)
    {
        try
        {
            // A failure while writing the file is passed to the caller, so no element is
            // returned for a file that was never written.
            ByteArrayInputStream schematicContent = new ByteArrayInputStream(schematicDef.getData());
            StringUtility.saveToFolder(schematicContent, folderPath + File.separator + fileName, true);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Failed to export schematic file " + fileName, e);
        }
    }
}
