package com.callazo.salamander.renderer.spec.odt;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.datastore.definitions.TemplateDef;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.DocumentTemplate;
import com.java.ctrlspecbuilder.odt.zip.ZipStreamDataInputter;

import java.io.File;
import java.io.InputStream;

/**
 * Manages the parts of the Salamander document such as Template / Input Zip file, File name, Temp File Name.
 * As well as creates the document object used for filling the document
 *
 */
public class SalOdtDocument implements DocumentTemplate {
    private ZipStreamDataInputter templateZipInputter;
    private String                templateFileName;
    private File                  tempDirectory;
    private SalConnection salConnection;

    /**
     * Sets up the salamander document object, with a template name and a temp directory
     *
     * @param templateName  name of the template file
     * @param connection    connection used to fetch the template
     * @param tempDirectory temp directory to use with template
     */
    public SalOdtDocument(String templateName, SalConnection connection, File tempDirectory) {
        this.templateFileName = templateName;
        this.salConnection = connection;
        this.tempDirectory = tempDirectory;
        initTemplateResource();
    }

    @Override
    public ZipStreamDataInputter getDocumentTemplateZipInputter() {
        return templateZipInputter;
    }

    @Override
    public Document getDocument(String name) {
        return new Document(name, this);
    }

    @Override
    public String getTemplateFileName() {
        return templateFileName;
    }

    private void initTemplateResource() {
        try {
            // A null stream leaves templateZipInputter null and getDocumentTemplateZipInputter
            // then returns null.
            InputStream templateStream = salConnection.getTemplate(templateFileName, TemplateDef.Type.odt);
            if (templateStream != null) {
                // Get a file object for the template
                String tempFilePath = StringUtility.saveToFolder(templateStream, tempDirectory.getPath() + File.separator + templateFileName, true);
                File templateFile = new File(tempFilePath);
                // Create the template zip inputter
                templateZipInputter = new ZipStreamDataInputter(templateFile);
                templateStream.close();
                // The temp copy is deleted right after the inputter is built, so the inputter must
                // have read what it needs from the file by then.
                templateFile.delete();
            }
        } catch (Exception ex) {
            // Any failure is passed on to the caller, so no object is returned without an
            // inputter after an error.
            throw new IllegalStateException("Unable to load template " + templateFileName, ex);
        }
    }
}
