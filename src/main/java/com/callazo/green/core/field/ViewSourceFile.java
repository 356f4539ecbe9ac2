/*
 * Specializes the source file for view files. It supplies the view inflator/deflator, looks files
 * up under the system directory, and obtains global files from the factory app file provider. It
 * also keeps the download signature and modification date stored on the file's database node in
 * step with the file on disk. Each lookup maps the file to its node through a fresh
 * ActionSetFileManager. A missing stored value is computed from the file and written back on first
 * read.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.SourceFileInflatorDeflator;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.ViewFileInfo;
import com.callazo.green.core.pagebuilders.ViewHelper;
import com.callazo.green.core.utility.GcpFileProvider;

import java.io.File;
import java.util.Date;

/**
 * A view source file.
 */
public class ViewSourceFile extends SourceFile
{
    protected ViewSourceFile(CoreHWDevice device)
    {
        super(device);
    }

    @Override
    protected SourceFileInflatorDeflator getInflatorDeflator()
    {
        return SourceFileInflatorDeflatorFactory.getViewFileInflatorDeflator();
    }

    @Override
    protected String getDatabaseDownloadSignature() throws CJException
    {
        // A new manager is built on every call, so the file node is looked up fresh each time.
        ActionSetFileManager fileManager = new ActionSetFileManager(equipment);
        CoreNode fileNode = fileManager.getFileNodeFromFile(file);

        String dbSignature = fileNode.getAttribute(CoreNode.DOWNLOAD_SIGNATURE);
        // When the node has no stored signature, one is computed from the file and persisted.
        // Later calls then return the stored value even after the file changes, which
        // validateForDownload checks for.
        if(dbSignature == null) {
            dbSignature = getFileDownloadSignature(file);
            fileNode.setAttribute(CoreNode.DOWNLOAD_SIGNATURE, dbSignature);
        }
        return dbSignature;
    }

    @Override
    protected Date getLastModificationDateInDb() throws CJException
    {
        ActionSetFileManager fileManager = new ActionSetFileManager(equipment);
        CoreNode fileNode = fileManager.getFileNodeFromFile(file);
        Date lastModifiedDateInDb = ViewHelper.getModificationDate(fileNode); 
        // When the node lacks a date, the file info writes one derived from the file, and the date
        // is then read back from the node.
        if(lastModifiedDateInDb == null) {
            ViewFileInfo fileInfo = (ViewFileInfo)fileManager.findFileInfo(file);
            fileInfo.setLastModifiedDate(file, fileNode);
            lastModifiedDateInDb = ViewHelper.getModificationDate(fileNode);
        }
        return lastModifiedDateInDb;
    }

    @Override
    public void validateForDownload() throws CJException
    {
        // The base checks run first; if they throw, no stored value is updated.
        super.validateForDownload();
        String databaseDownloadSignature = getDatabaseDownloadSignature();
        String fileDownloadSignature = getFileDownloadSignature(file);
        // A mismatch means the file changed since the signature was stored. The node's signature
        // and date are rewritten from the file.
        if(!databaseDownloadSignature.equals(fileDownloadSignature)) { // different
            ActionSetFileManager fileManager = new ActionSetFileManager(equipment);
            CoreNode fileNode = fileManager.getFileNodeFromFile(file);
            fileNode.setAttribute(CoreNode.DOWNLOAD_SIGNATURE, fileDownloadSignature);
            // The inherited fields are updated too, so this object matches what was just
            // persisted.
            downloadSignature = fileDownloadSignature;
            ViewFileInfo fileInfo = (ViewFileInfo)fileManager.findFileInfo(file);
            fileInfo.setLastModifiedDate(file, fileNode);
            modificationDate = ViewHelper.getModificationDate(fileNode);
        }
    }

    @Override
    public Type getType()
    {
        return Type.VIEW;
    }

    @Override
    protected File getFileFromDisk(String fileName)
    {
        // Local view files are resolved relative to the system directory.
        File viewFile = new File(Core.getSystemDirectory(), fileName);
        return viewFile;
    }

    @Override
    protected File getGlobalFileFromDisk(String fileName)
    {
        return GcpFileProvider.getProvider().getFactoryAppFile(fileName);
    }
}
