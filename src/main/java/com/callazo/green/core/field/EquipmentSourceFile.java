/*
 * Supplies the equipment-specific parts of a source file: the inflator/deflator, where program
 * files live on disk, and the download signatures compared before a memory download. The file
 * signature is the auto version read from the program's XML through a temporary data session.
 * validateForDownload rejects a mismatch between that and the database signature unless the
 * device's download option is MARKER. createEquipmentSourceFile chooses the LOGIC or EQUIPMENT
 * type from the equipment's GCP definition.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.SourceFileInflatorDeflator;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.GcpFile;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.GcpFileProvider;

import java.io.File;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

public class EquipmentSourceFile extends SourceFile
{
    private static final CJTrace trace = new CJTrace(EquipmentSourceFile.class);

    public EquipmentSourceFile(CoreHWDevice device) {
        super(device);
    }

    @Override
    protected SourceFileInflatorDeflator getInflatorDeflator() {
        return SourceFileInflatorDeflatorFactory.getEquipmentFileInflatorDeflator();
    }

    @Override
    protected String getDatabaseDownloadSignature() throws CJException {
        return equipment.getDownloadSignature();
    }

    @Override
    protected String getFileDownloadSignature(File sourceFile) throws CJException {
        String fileName = sourceFile.getName();
        return getEquipmentAutoVersion(FilenameUtils.removeExtension(fileName));
    }

    @Override
    protected Date getLastModificationDateInDb() throws CJException {
        return equipment.getModificationDate();
    }

    @Override
    public Type getType() {
        return Type.EQUIPMENT;
    }

    @Override
    public void validateForDownload() throws CJException {
        super.validateForDownload();

        String databaseDownloadSignature = getDownloadSignature();
        String fileDownloadSignature = getEquipmentAutoVersion(equipment.getDefinitionName());
        if (!databaseDownloadSignature.equals(fileDownloadSignature)) {
            // With MARKER set a mismatch is only traced as a warning, and only when general
            // tracing is on; any other option throws.
            boolean isMarker = device.getAttribute(CoreNode.DOWNLOAD_OPTIONS).equals(CoreHWDevice.DownloadOptionSetting.MARKER.toString());
            if (!isMarker)
                throw new CJException("The control program " + equipment.getDefinitionName() + " has been modified after " +
                        "the equipment " + equipment.getPath() + " was created in the database.  " +
                        "Please reload the control program before memory download");
            else if (trace.general)
                trace.info("Warning: database and equipment source file download signatures do not match for " + equipment.getPath());
        }
    }

    /**
     * Opens a short-lived data session just to load the program and read
     * equipment_info/auto_version; the session is closed on every path and any failure is rethrown
     * as a CJException.
     */
    private String getEquipmentAutoVersion(String eqFileName) throws CJException {
        CoreDataSession tmpSession = null;
        String autoVersion = null;
        try {
            // retrieve the auto version from the program file
            tmpSession = CoreDataSession.open(1);
            EquipmentDefinitionBuilder edb = new EquipmentDefinitionBuilder(tmpSession);
            CoreNode tmpGcpNode = edb.loadGcpFromXml((short) 207, eqFileName, eqFileName, true);
            autoVersion = tmpGcpNode.evalToNode("equipment_info/auto_version").getValueString();
        } catch (Exception e) {
            throw new CJException(e.getMessage(), e);
        } finally {
            if (tmpSession != null)
                tmpSession.close();
        }
        return autoVersion;
    }

    @Override
    protected File getFileFromDisk(String fileName) {
        // Program files are looked up in the "programs" folder under the system directory.
        File programsDir = new File(Core.getSystemDirectory(), "programs");
        return new File(programsDir, fileName);
    }

    @Override
    protected File getGlobalFileFromDisk(String fileName) {
        return GcpFileProvider.getProvider().getFactoryAppFile(fileName, "programs");
    }

    /**
     * Builds the source file for an equipment's program, typed LOGIC when its GCP file is in logic
     * format and EQUIPMENT otherwise, with the device found from the equipment.
     */
    public static SourceFile createEquipmentSourceFile(CoreEquipmentNode equipment) throws CJException {
        CoreNode gcpNode = equipment.getGCPDefinition();

        GcpFile gcpFile = new GcpFile(gcpNode);
        File logicFile = new File(Core.getSystemDirectory(), gcpFile.getRelativeFilePath());
        Type type = gcpFile.isLogicFormat() ? Type.LOGIC : Type.EQUIPMENT;
        return createSourceFile(type, (CoreHWDevice) equipment.findMyDevice(), equipment, logicFile, 50);
    }
}
