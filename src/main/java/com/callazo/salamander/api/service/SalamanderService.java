package com.callazo.salamander.api.service;

import com.callazo.salamander.api.SalException;
import com.callazo.salamander.api.equipmentbuilder.SymbolLocalizer;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * What the equipment (Salamander) code needs from the product it runs in: product setup and
 * licence, directories, language, archive access and menu objects.
 */
public interface SalamanderService
{
    /** A product property that is only readable with a valid licence. */
    String getSecuredProperty(String configId);

    String getWebServerPropertyName();

    /**
     * Sets up the product (and loads and checks its licence when asked).
     *
     * @throws SalException when the product cannot be set up or the licence is refused
     */
    void initializeServerProduct(boolean loadLicense) throws SalException;

    File getPropertiesDirectory();

    File getSalsDirectory();

    File getWebrootDirectory();

    File getStylesheetDirectory();

    File getTempDirectory();

    List<File> getRecursiveFileList(File fromDirectory, FileFilter filter, boolean keepDirs);

    Locale getCurrentLocale();

    SalamanderResources getSalamanderResources();

    /**
     * The returned proxy is AutoCloseable; close it when done, for example with
     * try-with-resources.
     */
    SalFileProxy proxyFile(File symbolZipFile) throws IOException;

    /**
     * Close the returned proxy to finish the archive; it is AutoCloseable.
     */
    SalFileOutputProxy proxyOutputFile(File zipFile) throws IOException;

    boolean isNormalEquipment(String equipmentClassification);

    boolean isDiscoveredDriver(String driverVersion);

    boolean isApplicationType(String applicationTypeName);

    int maxEquipmentNameLength();

    void logFault(String errMessage);

    SymbolLocalizer createSymbolLocalizer(byte[] symbolBytes, Locale defaultLocale);

    SalamanderEquipmentGroup createEquipmentGroup(String connectionId, String referenceName, String displayName, List<SalamanderEquipmentItem> items);

    /**
     * For groups not tied to a library connection.
     */
    SalamanderEquipmentGroup createEquipmentGroup(String referenceName, String displayName, List<SalamanderEquipmentItem> items);

    /**
     * Without a PIC type, for equipment that is not CCN. Pass "" as the restriction for none.
     */
    SalamanderEquipmentItem createEquipmentItem(String referenceName, String displayName, String version, boolean showVersionInMenu, String restriction);

    SalamanderEquipmentItem createEquipmentItem(String referenceName, String displayName, String version, String picType, boolean showVersionInMenu, String restriction);
}
