package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.foundation.types.Sal;
import com.callazo.salamander.utility.IOUtility;

import java.io.File;

/**
 * Runs a full export into an equipment_export folder under the given directory and returns that
 * folder's path.
 */
public class ExportManager {

    /**
     * This function will export all the salamander data.
     *
     * @param directory the directory where the data will be exported to.
     * @return the directory that is created for the exported data.
     * @throws Exception if something goes wrong during export
     */
    public String run(String directory, ExportSettings exportSettings, String salFileName) throws Exception {
        //create all essential folders
        String exportDirectoryPath = directory + File.separator + "equipment_export";
        // Any existing equipment_export folder is deleted first, so files from an earlier export
        // never mix with this one.
        File rootDirectory = new File(exportDirectoryPath);
        createDirectories(rootDirectory);

        EquipmentExporter equipmentExporter = new EquipmentExporter();
        equipmentExporter.exportAllToFile(exportDirectoryPath, exportSettings);

        FileInfoExporter fileInfoExporter = new FileInfoExporter();
        fileInfoExporter.exportToFile(exportDirectoryPath, exportSettings, salFileName);

        TemplateExporter templateExporter = new TemplateExporter();
        // Templates go into the template subfolder, which createDirectories makes ahead of time.
        templateExporter.exportAllToFile(exportDirectoryPath + File.separator + "template", exportSettings);

        //export drivers
        DriverExporter driverExporter = new DriverExporter();
        driverExporter.exportAllToFile(exportDirectoryPath, exportSettings);

        MenuExporter menuExporter = new MenuExporter();
        menuExporter.exportToFile(exportDirectoryPath, exportSettings);

        SalCheckoutReportExporter reportExporter = new SalCheckoutReportExporter();
        reportExporter.exportToFile(exportDirectoryPath, exportSettings);

        // CCN auto-discovery data is exported only when the open database is the IVU_DISCOVERY
        // one.
        Sal sal = exportSettings.getSalCrossDatabase().getSal();

        if (Sal.IVU_DISCOVERY == sal) {
            CcnAutoDiscoveryExporter autoDiscoveryExporter = new CcnAutoDiscoveryExporter();
            autoDiscoveryExporter.exportAllToFile(exportDirectoryPath, exportSettings);
        }

        return exportDirectoryPath;
    }

    /**
     * Clears any earlier export and creates the root and its template subfolder; mkdirs creates
     * the root as a parent.
     */
    private void createDirectories(File rootDirectory) {
        new IOUtility().deleteDirectory(rootDirectory);
        new File(rootDirectory, "template").mkdirs();
    }
}
