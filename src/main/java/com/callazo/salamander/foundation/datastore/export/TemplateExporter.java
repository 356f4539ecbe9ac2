/*
 * Writes template definitions' raw bytes into a folder, one file per template, named from its
 * reference name and type. exportAllToFile loads every template from the export settings' cross
 * database and hands each one to exportToFile. A failure is printed and swallowed for that
 * template, so the remaining templates are still written.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.TemplateDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.TemplateMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

public class TemplateExporter implements DataStoreConstants
{
    public void exportToFile(TemplateDef template, String folderFullPath, ExportSettings exportSettings)
    {
        try
        {
            // get the contents
            byte[] templateBytes = template.getData();
            InputStream templateContents = new ByteArrayInputStream(templateBytes);
            
            // produce export file
            File exportFile = new File(folderFullPath, template.getReferenceName() + "." + template.getType());
            StringUtility.saveToFolder(templateContents, exportFile.getAbsolutePath(), true);
            
            // clean up
            templateContents.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void exportAllToFile(String folderFullPath, ExportSettings exportSettings)
    {
        List<TemplateDef> allTemplates = TemplateMapper.findAll(exportSettings.getSalCrossDatabase());
        
        for (TemplateDef template : allTemplates)
        {
            exportToFile(template, folderFullPath, exportSettings);
        }
    }
}
