/*
 * Adapts the SalamanderService interface to this product by forwarding most calls to static
 * product helpers for directories, license checks, fault logging and file listing, and by building
 * equipment groups, items and symbol localizers. Its only state is a lazily created
 * InternationalizationLord, shared by the locale and resources methods. Zip file proxies come from
 * two inner classes that add the service's proxy interfaces to the archive inputter and outputter
 * base classes. Server initialization turns any startup or license failure into a SalException.
 */
package com.callazo.green.common.salamander.service;

import com.callazo.green.builderutils.foundation.serialize.CompressedArchiveDataLazyInputter;
import com.callazo.green.builderutils.foundation.serialize.CompressedArchiveDataOutputter;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.DirectoryLocator;
import com.callazo.green.common.Feature;
import com.callazo.green.common.RefName;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfoSalamanderResources;
import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.common.foundation.permissions.VendorId;
import com.callazo.green.common.salamander.EquipmentGroup;
import com.callazo.green.common.salamander.EquipmentItem;
import com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderDirectory;
import com.callazo.green.common.salamander.i18n.ViewSymbolLocalizer;
import com.callazo.salamander.api.SalException;
import com.callazo.salamander.api.equipmentbuilder.SymbolLocalizer;
import com.callazo.salamander.api.service.SalFileOutputProxy;
import com.callazo.salamander.api.service.SalFileProxy;
import com.callazo.salamander.api.service.SalamanderEquipmentGroup;
import com.callazo.salamander.api.service.SalamanderEquipmentItem;
import com.callazo.salamander.api.service.SalamanderResources;
import com.callazo.salamander.api.service.SalamanderService;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Standard {@link SalamanderService} implementation that delegates to the product's
 * directories, license, files and internationalization support.
 */
public class StandardSalamanderService implements SalamanderService {

    /**
     * Stays null until a locale or resources call needs it, then is created once by
     * getInternationalizationLordInstance and reused.
     */
    private InternationalizationLord internationalizationLord;

    @Override
    public String getSecuredProperty(String configId) {
        return CJProduct.getSecuredProperty(configId);
    }

    @Override
    public String getWebServerPropertyName() {
        return "webserver";
    }

    @Override
    public void initializeServerProduct(boolean loadLicense) throws SalException {
        try {
            // The product is initialized before its license is verified; loadLicense is passed
            // through unchanged.
            CJProduct.initProduct(CJProduct.Product.SERVER, loadLicense);
            CJProduct.verifyLicense();
        } catch (Exception e) {
            // Any exception from either step, checked or unchecked, is rethrown as a SalException
            // that keeps the original as its cause.
            throw new SalException("An error occurred initializing the Salamander service.", e);
        }
    }

    @Override
    public File getPropertiesDirectory() {
        return CJProductDirectories.getPropertiesDir();
    }

    @Override
    public File getSalsDirectory() {
        return EquipmentBuilderDirectory.getSalsDirectory();
    }

    @Override
    public File getWebrootDirectory() {
        return CJProductDirectories.getWebrootDir();
    }

    @Override
    public File getStylesheetDirectory() {
        return EquipmentBuilderDirectory.getStylesheetDirectory();
    }

    @Override
    public File getTempDirectory() {
        // The fixed name "salfoundation" is passed to the build temp directory lookup, so every
        // call asks for the same location.
        return DirectoryLocator.getBuildTmpDirectory("salfoundation");
    }

    @Override
    public List<File> getRecursiveFileList(@NotNull File fromDirectory, @Nullable FileFilter filter, boolean keepDirs) {
        return CJFileUtils.getRecursiveFileList(fromDirectory, filter, keepDirs);
    }

    @Override
    public Locale getCurrentLocale() {
        // The locale is asked of the shared lord on each call rather than stored in this service.
        return getInternationalizationLordInstance().getCurrentApplicationLanguageInfo().getLocale();
    }

    @Override
    public SalamanderResources getSalamanderResources() {
        // A new resources object wrapping the current language info is built on each call.
        LanguageInfoSalamanderResources resources = new LanguageInfoSalamanderResources(
                getInternationalizationLordInstance().getCurrentApplicationLanguageInfo());
        return resources;
    }

    @Override
    public SalFileProxy proxyFile(File symbolZipFile) throws IOException {
        // An IOException from the base constructor propagates to the caller.
        return new SalCompressedArchiveDataLazyInputter(symbolZipFile);
    }

    @Override
    public SalFileOutputProxy proxyOutputFile(File zipFile) throws IOException {
        // The FileOutputStream is opened here, creating or truncating the file; if it can't be
        // opened, the FileNotFoundException propagates as an IOException.
        return new SalCompressedArchiveDataOutputter(new FileOutputStream(zipFile));
    }

    @Override
    public boolean isNormalEquipment(String equipmentClassification) {
        // The constant is on the left of equals, so a null classification yields false rather than
        // an exception.
        return EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL.getValueAsString().equals(equipmentClassification);
    }

    @Override
    public boolean isDiscoveredDriver(String driverVersion) {
        // This is a substring test, so the suffix may appear anywhere in driverVersion; a null
        // argument throws NullPointerException.
        return driverVersion.contains(RefName.DISCOVERED_DRIVER_SUFFIX.toString());
    }

    @Override
    public boolean isApplicationType(String applicationTypeName) {
        // A null type name yields false, because equals is called on the constant.
        return Feature.ApplicationType.strValue().equals(applicationTypeName);
    }

    @Override
    public int maxEquipmentNameLength() {
        // The limit depends on the license: 21 when this vendor channel is supported, otherwise
        // 40.
        if(License.channelIsSupported(new VendorId("carrier"))){
            // Shorter name limit when the carrier channel is supported
            return 21;
        }
        return 40;
    }

    @Override
    public void logFault(String errMessage) {
        CJProduct.logFault(errMessage);
    }

    @Override
    public SymbolLocalizer createSymbolLocalizer(byte[] symbolBytes, Locale defaultLocale) {
        // Each call returns a new localizer over the given bytes; after insertLocalizedText, the
        // rebuilt zip is read back through its getSymbolBytes.
        return new ViewSymbolLocalizer(symbolBytes, defaultLocale);
    }

    @Override
    public SalamanderEquipmentGroup createEquipmentGroup(String connectionId, String referenceName,
                                                         String displayName, List<SalamanderEquipmentItem> items) {
        // This overload differs from the next one only by the connectionId it passes on.
        return new EquipmentGroup(connectionId, referenceName, displayName, items);
    }

    @Override
    public SalamanderEquipmentGroup createEquipmentGroup(String referenceName, String displayName,
                                                         List<SalamanderEquipmentItem> items) {
        return new EquipmentGroup(referenceName, displayName, items);
    }

    @Override
    public SalamanderEquipmentItem createEquipmentItem(String referenceName, String displayName, String version,
                                                       boolean showVersionInMenu, String restriction) {
        return new EquipmentItem(referenceName, displayName, version, showVersionInMenu, restriction);
    }

    @Override
    public SalamanderEquipmentItem createEquipmentItem(String referenceName, String displayName, String version,
                                                       String picType, boolean showVersionInMenu,
                                                       String restriction) {
        return new EquipmentItem(referenceName, displayName, version, picType, showVersionInMenu, restriction);
    }

    private InternationalizationLord getInternationalizationLordInstance() {
        // The first call creates the lord and later calls reuse it, so every locale and resources
        // lookup goes through one instance.
        if (internationalizationLord == null) {
            internationalizationLord = new InternationalizationLord();
        }
        return internationalizationLord;
    }

    /**
     * This adds the SalFileOutputProxy type to the archive outputter; the private constructor
     * means only this service creates them.
     */
    private class SalCompressedArchiveDataOutputter extends CompressedArchiveDataOutputter implements SalFileOutputProxy{

        private SalCompressedArchiveDataOutputter(OutputStream zipFile) {
            super(zipFile);
        }
    }

    /**
     * This adds the SalFileProxy type to the lazy archive inputter so proxyFile can return it
     * through the service interface.
     */
    private class SalCompressedArchiveDataLazyInputter extends CompressedArchiveDataLazyInputter implements SalFileProxy {

        /**
         * Constructs a {@link SalFileProxy} object that reads data from the given file.
         */
        public SalCompressedArchiveDataLazyInputter(File location) throws IOException {
            super(location);
        }
    }

}
