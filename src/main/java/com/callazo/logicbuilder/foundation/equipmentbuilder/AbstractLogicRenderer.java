package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.CJException;
import com.callazo.green.common.SourceFileInflatorDeflatorInteraction;
import com.callazo.green.common.foundation.bundle.Entry;
import com.callazo.green.common.foundation.bundle.EquipmentBundle;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.Permissions;
import com.callazo.green.common.foundation.permissions.PermissionsId;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.salamander.service.PermissionsUtility;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.services.SourceFileSizeReducerService;
import com.callazo.logicbuilder.foundation.validation.ValidationService;
import com.callazo.salamander.api.equipmentbuilder.SymbolLocalizer;
import com.callazo.salamander.api.logic.ControlProgramDescriptor;
import com.callazo.salamander.api.logic.LogicRendererAPI;
import com.callazo.salamander.api.logic.RenderError;
import com.callazo.salamander.api.logic.SalEquipmentException;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.renderer.RenderErrorInstance;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Base for logic renderers; callers must call initialize before use, since most methods
 * dereference foundation or logicRendererUtility, which stay null until then.
 */
public abstract class AbstractLogicRenderer implements LogicRendererAPI {

    private static final String FALLBACK_CARRIER_PERMISSIONS_ID = "Carrier Factory";
    private static final String LOGIC_PREVIEW_FILENAME = "preview";
    private static final String LOGIC_PREVIEW_EXTENSION = ".png";

    private Foundation foundation;
    private InternationalizationLord internationalizationLord;
    protected LogicRendererUtility logicRendererUtility;
    private SerializationContext serializationContext;

    /**
     * Static, so it is shared by every renderer instance and replaced each time a new instance
     * initializes.
     */
    private static EnableTrendHistorian enableTrendHistorian;

    public AbstractLogicRenderer(SerializationContext serializationContext) {
        this.serializationContext = serializationContext;
    }

    protected void initialize(Foundation foundation, InternationalizationLord internationalizationLord) {
        // Only the first call takes effect; later calls with different arguments are ignored, so
        // the utility and trend historian are never rebuilt.
        if (this.foundation == null) {
            this.foundation = foundation;
            this.internationalizationLord = internationalizationLord;

            // Must run after internationalizationLord and foundation are assigned, since it reads
            // both.
            setupTrendHistorian();

            logicRendererUtility = new LogicRendererUtility(internationalizationLord,
                    foundation.getServiceDirector());
        }
    }

    /**
     * important! - returns the name of the renderer instance being implemented.
     *
     * @return - the name of the renderer instance being implemented
     */
    public abstract String getRendererName();

    public ControlProgramDescriptor createNewControlProgram() {
        // Returns null rather than throwing when initialize has not run.
        if (foundation != null) {
            return new ControlProgramDescriptorInstance(
                    foundation,
                    internationalizationLord.getCurrentApplicationLanguageInfo(),
                    "EquipmentBuilder",
                    internationalizationLord,
                    serializationContext);
        }

        // Most likely we failed to initialize
        return null;
    }

    public ControlProgramDescriptor createNewControlProgram(String controlProgramName, String createdBy) {
        if (foundation != null) {
            return new ControlProgramDescriptorInstance(
                    foundation,
                    internationalizationLord.getCurrentApplicationLanguageInfo(),
                    createdBy,
                    internationalizationLord,
                    controlProgramName,
                    serializationContext);
        }

        // Most likely we failed to initialize
        return null;
    }

    public ControlProgramDescriptor openControlProgram(File file) throws SalEquipmentException {
        ControlProgram controlProgram = logicRendererUtility.openControlProgram(file, serializationContext);

        // A null from the utility is passed through as a null descriptor, not an error.
        if (controlProgram == null) {
            return null;
        } else {
            return new ControlProgramDescriptorInstance(foundation,
                    internationalizationLord.getCurrentApplicationLanguageInfo(),
                    internationalizationLord,
                    controlProgram,
                    serializationContext);
        }
    }

    public ControlProgramDescriptor openControlProgram(InputStream equipmentInputStream) {
        ControlProgram controlProgram = logicRendererUtility.openControlProgram(equipmentInputStream, serializationContext);

        if (controlProgram == null) {
            return null;
        } else {
            return new ControlProgramDescriptorInstance(foundation,
                    internationalizationLord.getCurrentApplicationLanguageInfo(),
                    internationalizationLord,
                    controlProgram,
                    serializationContext);
        }
    }

    /**
     * A failure here is only printed; enableTrendHistorian then keeps its earlier value, or null
     * if no renderer initialized before, and compileInternal and validate will fail on it.
     */
    private void setupTrendHistorian() {
        try {
            enableTrendHistorian = new EnableTrendHistorian(internationalizationLord, foundation.getServiceDirector());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validate control program
     *
     * @param controlProgram - the ControlProgram model to validate
     * @return - list of validation errors (may be empty)
     */
    private List<RenderError> validateControlProgram(ControlProgram controlProgram) {
        List<RenderError> renderErrors = new ArrayList<>();

        ErrorList errorList = new ErrorList();

        ServiceDirector serviceDirector = foundation.getServiceDirector();

        ValidationService validationService = serviceDirector.getService(ValidationService.class);

        validationService.validateImmediately(controlProgram, errorList);

        // Only fatal errors are returned; warnings and lesser levels are dropped, so an empty list
        // can still mean non-fatal problems were found.
        if (errorList.hasFatalErrors()) {
            Iterator<ErrorHolder> iterator = errorList.iterator();
            while (iterator.hasNext()) {
                ErrorHolder errorHolder = iterator.next();
                if (errorHolder.getErrorLevel() == ErrorLevel.FATAL) {
                    renderErrors.add(errorHolder);
                }
            }
        }

        return renderErrors;
    }

    /**
     * Important! - compiles the ControlProgram model to the disk.
     *
     * @param eiwFile                the source file to open
     * @param equipmentFile          the 'compile to' file
     * @param isDotLogic             used to indicate if the compile is a .logic or .equipment compile request
     * @param isMetric               the units system used for any formatting of values during the compile. true indicates metric,<br>
     *                               false indicates english.
     * @param isGeneric              set as the generic flag of the control program
     * @param alternateIcon          is the icon to use when rendering the control program as a single block on a control logic page.
     * @param rendererCompileType    the equipment classification set on the control program
     * @param createdBy              the creator recorded in the compiled file
     * @return a list of fatal validation errors; nothing is compiled unless it is empty
     */
    public List<RenderError> compile(File eiwFile, File equipmentFile,
                                     boolean isDotLogic, boolean isMetric,
                                     boolean isGeneric, String alternateIcon,
                                     EquipmentClassification rendererCompileType, String createdBy) {
        ControlProgram controlProgram = null;

        // A SalEquipmentException is returned as the only render error, so setupControlProgram,
        // validation and the compile never run without an opened program.
        try {
            controlProgram = logicRendererUtility.openControlProgram(eiwFile, serializationContext);
        } catch (SalEquipmentException e) {
            List<RenderError> openErrors = new ArrayList<>();
            openErrors.add(new RenderErrorInstance(e.getMessage()));
            return openErrors;
        }

        // Setup happens before validation so units, icon and creator are in place when the program
        // is checked.
        logicRendererUtility.setupControlProgram(controlProgram, isMetric, alternateIcon, createdBy);

        List<RenderError> renderErrors = validateControlProgram(controlProgram);

        // Nothing is written to equipmentFile when any fatal error exists.
        if (renderErrors.isEmpty())
            compileInternal(controlProgram, isGeneric, rendererCompileType, equipmentFile, createdBy);

        return renderErrors;
    }

    /**
     * Important! - compiles the ControlProgram model to the disk.
     *
     * @param eiwInputStream         the source to open
     * @param equipmentFile          the 'compile to' file; its name (minus extension) names the control program
     * @param isDotLogic             used to indicate if the compile is a .logic or .equipment compile request
     * @param isMetric               the units system used for any formatting of values during the compile. true indicates metric,<br>
     *                               false indicates english.
     * @param isGeneric              set as the generic flag of the control program
     * @param alternateIcon          is the icon to use when rendering the control program as a single block on a control logic page.
     * @param rendererCompileType    the equipment classification set on the control program
     * @param createdBy              the creator recorded in the compiled file
     * @return a list of fatal validation errors; nothing is compiled unless it is empty
     */
    public List<RenderError> compile(InputStream eiwInputStream, File equipmentFile,
                                     boolean isDotLogic, boolean isMetric,
                                     boolean isGeneric, String alternateIcon,
                                     EquipmentClassification rendererCompileType, String createdBy) {
        // The program name comes from the output file, e.g. "ahu.equipment" gives "ahu".
        String eiwFileName = Utility.getFileNameMinusExtension(equipmentFile.getName());

        ControlProgram controlProgram = logicRendererUtility.openEikonInputStream(eiwInputStream, eiwFileName);

        logicRendererUtility.setupControlProgram(controlProgram, isMetric, alternateIcon, createdBy);

        List<RenderError> renderErrors = validateControlProgram(controlProgram);

        if (renderErrors.isEmpty())
            compileInternal(controlProgram, isGeneric, rendererCompileType, equipmentFile, createdBy);

        return renderErrors;
    }

    private void compileInternal(ControlProgram controlProgram, boolean isGeneric,
                                 EquipmentClassification equipmentClassification, File equipmentFile, String createdBy)
    {
        // Generic flag and classification are set only after validation passes, and before trend
        // processing and saving so both see them.
        controlProgram.setGeneric(isGeneric);
        controlProgram.setEquipmentClassification(equipmentClassification);

        enableTrendHistorian.processControlProgram(controlProgram);

        logicRendererUtility.saveToNativeCompiledFormat(controlProgram, equipmentFile, createdBy);
    }

    public boolean validate(File file, EquipmentClassification equipmentClassification) {
        ControlProgram controlProgram = null;

        // If opening throws, classification, trend processing and validation are skipped and the
        // file is reported as not valid.
        try {
            controlProgram = logicRendererUtility.openControlProgram(file, serializationContext);

            controlProgram.setEquipmentClassification(equipmentClassification);

            enableTrendHistorian.processControlProgram(controlProgram);

        } catch (SalEquipmentException e) {
            return false;
        }

        ValidationService validationService = foundation.getServiceDirector().getService(ValidationService.class);
        ErrorList mistakeDestinationList = new ErrorList();
        validationService.validateImmediately(controlProgram, mistakeDestinationList);

        // True when no fatal errors were found; warnings do not fail validation.
        return !mistakeDestinationList.hasFatalErrors();
    }

    public SymbolLocalizer createSymbolLocalizer() {
        return new LogicSymbolLocalizer(logicRendererUtility, internationalizationLord,
                foundation.getServiceDirector(), serializationContext, foundation.getApplicationContext());
    }

    public void shutdown() {
        Utility.logMessage(Foundation.getFileLogger(), "LogicRender '" + getRendererName() + "' shutting down");
    }

    public void renameEquipment(File originalFile, File newFile) throws CJException {
        final SourceFileSizeReducerService service = foundation.getServiceDirector().getService(SourceFileSizeReducerService.class);

        service.inflate(originalFile, newFile, internationalizationLord.getCurrentApplicationLanguageInfo(),
                internationalizationLord, new SourceFileInflatorDeflatorInteraction() {
                    public void reportFileIsNotCorrectType(File sourceFile) {
                        throw new RuntimeException("Not a " + foundation.getApplicationContext().getApplicationName() + " file '" + sourceFile.getAbsolutePath() + "'.");
                    }

                    public void reportFileSignatureIsInvalid(File sourceFile) {
                        throw new RuntimeException("Invalid file signature: '" + sourceFile.getAbsolutePath() + "'.");
                    }

                    public boolean shouldOverwriteFile(File outputFile) {
                        return true;
                    }

                    public void reportUnknownError(Exception e) {
                        // The unknown error's cause is dropped; the message names the original
                        // file.
                        throw new RuntimeException("Not a " + foundation.getApplicationContext().getApplicationName() + " file '" + originalFile.getAbsolutePath() + "'.");
                    }
                });
    }

    public void setPermissions(ControlProgramDescriptor controlProgram, String supportedVendorsString, String permissionsIdString,
                               boolean needsCleanUp) {
        // Without a permissions group the four permit flags are not applied.
        setPermissions(controlProgram, supportedVendorsString, permissionsIdString, needsCleanUp, false,
                false, false, false, false);
    }

    public void setPermissions(ControlProgramDescriptor controlProgram, String supportedVendorsString,
                               String permissionsIdString, boolean needsCleanUp,
                               boolean hasPermissionsGroup, boolean permitUpload,
                               boolean permitDownload, boolean permitViewLogic,
                               boolean permitEdit)
    {
        PermissionsId permissionsId = getPermissionsId(permissionsIdString);
        SupportedVendors supportedVendors = getSupportedVendors(supportedVendorsString);
        Permissions permissions = PermissionsUtility.getPermissions();

        if (hasPermissionsGroup) {
            PermissionsUtility.applySettingsFromSal(permissions,
                    permitUpload, permitDownload, permitViewLogic, permitEdit);
        }

        // Clean-up overrides any group settings: edit and see-logic are turned off and the id is
        // forced to the fallback value regardless of permissionsIdString.
        if (needsCleanUp) {
            Manager.setPermission(PermissionsType.PermitEdit, permissions, false);
            Manager.setPermission(PermissionsType.PermitSeeLogic, permissions, false);
            permissionsId = new PermissionsId(FALLBACK_CARRIER_PERMISSIONS_ID);
        }

        Marker marker = getMarker(controlProgram);

        PermissionsUtility.setPermissions(marker, supportedVendors, permissionsId, permissions, ProcessIdentity.Equipment);
    }

    private Marker getMarker(ControlProgramDescriptor controlProgram) {
        Marker marker = null;

        // Only descriptors created by this package carry a Marker; any other implementation is
        // rejected.
        if (controlProgram instanceof ControlProgramDescriptorInstance) {
            ControlProgramDescriptorInstance controlProgramDescriptor = (ControlProgramDescriptorInstance) controlProgram;
            marker = controlProgramDescriptor.getMarker();
        } else {
            throw new RuntimeException("Unexpected error - Expected an instance of ControlProgramDescriptorInstance.");
        }

        return marker;
    }

    private SupportedVendors getSupportedVendors(String supportedVendorsString) {
        SupportedVendors supportedVendors = new SupportedVendors(supportedVendorsString);
        supportedVendors.setMultipleActiveState(supportedVendorsString, true);
        return supportedVendors;
    }

    private PermissionsId getPermissionsId(String permissionsIdString) {
        PermissionsId permissionsId = null;

        // A null id string gives a null PermissionsId, passed on as is unless clean-up replaces
        // it.
        if (permissionsIdString != null) {
            permissionsId = new PermissionsId(permissionsIdString);
        }

        return permissionsId;
    }

    public File extractPreviewImage(File fromLogicFile, File toFolder) throws Exception {
        // The stream comes from the bundle's preview entry and is read fully into memory before
        // writing.
        final EquipmentBundle bundle = new EquipmentBundle(fromLogicFile);
        final InputStream inputStream = bundle.getEntry(Entry.preview).inputStream;

        // output file name carries the current time in milliseconds
        File tempImageFile = new File(toFolder, LOGIC_PREVIEW_FILENAME + Calendar.getInstance().getTimeInMillis() + LOGIC_PREVIEW_EXTENSION);

        StringUtility.saveByteArray(StringUtility.getBytesFromInputStream(inputStream), tempImageFile);

        return tempImageFile;
    }

}
