package com.callazo.salamander.renderer.services.logic;

import com.callazo.salamander.api.equipmentbuilder.SymbolLocalizer;
import com.callazo.salamander.api.logic.ControlProgramDescriptor;
import com.callazo.salamander.api.logic.LogicRendererAPI;
import com.callazo.salamander.api.logic.LogicRendererException;
import com.callazo.salamander.api.logic.LogicRendererProvider;
import com.callazo.salamander.api.logic.LogicResourceType;
import com.callazo.salamander.api.logic.MicroblockDescriptor;
import com.callazo.salamander.api.logic.RenderError;
import com.callazo.salamander.api.logic.ValueSet;
import com.callazo.salamander.api.permissions.FilePermissions;
import com.callazo.salamander.api.permissions.FilePermissionsGroup;
import com.callazo.salamander.api.permissions.PermissionsFileType;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.renderer.RenderErrorInstance;
import com.callazo.salamander.foundation.connection.ConnectionInfo;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.datastore.definitions.TemplateDef;
import com.callazo.salamander.foundation.project.ConfigurationInputField;
import com.callazo.salamander.foundation.project.ConfigurationText;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.LonMapping;
import com.callazo.salamander.foundation.project.Overridable;
import com.callazo.salamander.foundation.project.Point;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.project.SequenceInputField;
import com.callazo.salamander.foundation.project.SequenceOfOperation;
import com.callazo.salamander.foundation.project.xml.writer.EquipmentWriter;
import com.callazo.salamander.foundation.types.EquipmentClassification;
import com.callazo.salamander.foundation.types.Sal;
import com.callazo.salamander.foundation.types.Vendor;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;
import com.callazo.salamander.foundation.units.LogicUnit;
import com.callazo.salamander.foundation.units.UnitConversion;
import com.callazo.salamander.foundation.units.UnitConverter;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceProgress;
import com.callazo.salamander.renderer.services.ServiceResult;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.dom4j.Element;

/**
 * Controller for creating a control program file from raw logic data and values entered by the user
 */
public class LogicService implements Service
{
    // Constants for logic layout
    public static final int SYMBOL_LEFT_MARGIN = 16;
    public static final int SYMBOL_TOP_MARGIN = 15;
    public static final int SYMBOL_SPACING = 15;
    public static final int TEXT_SPACING = 9;

    private Type myType = Type.LOGIC;
    private LogicRendererAPI logicAPI;
    private List<LogicUnit> globalUnits = null;
    private static final String LOGIC_PREVIEW_FILENAME = "preview";
    public static final String LOGIC_PREVIEW_EXTENSION = ".png";

    private ControlProgramDescriptor controlProgram = null;

    private Request myRequest;
    private boolean busy;


    public LogicService(LogicRendererAPI logicAPI)
    {
        this.logicAPI = logicAPI;
    }

    @Override
    public void startup(RendererObserver observer)
    {
        observer.startingService(myType);
    }

    @Override
    public void stop(RendererObserver observer)
    {
        logicAPI.shutdown();
    }

    @Override
    public void run(BaseRequest request, ServiceProgress progress)
    {

        RendererObserver observer = request.getObserver();

        // Update progress so the UI will show the progress bar in an initialized state
        observer.reportProgress(request, 0, progress.getOverallComplete());

        // The busy flag is cleared only at the end of the method. If an observer call throws, the
        // service stays busy.
        this.busy = true;

        // Currently only supports Create Symbol Requests
        if (request instanceof Request)
        {
            myRequest = (Request)request;
            RendererResult result;

            try
            {
                // If we only want a control program object, create it separately
                // Otherwise, we want to write the logic to a file
                if (myRequest.makeControlProgram())
                {
                    result = createControlProgram(myRequest);
                }
                else
                {
                    result = createLogicFile(myRequest);
                }
            }
            catch (Exception e)
            {
                result = new ServiceResult(Type.LOGIC, "Failed to create control logic", e);
            }

            request.setResult(result);

            // Notify the observer that the request is complete
            observer.requestComplete(request);
        }
        else
        {
            Exception exception = new Exception("Class not supported " + request);
            String message = "incorrect request is being made to the LogicService";
            RendererResult result = new ServiceResult(Type.LOGIC, message, exception);
            observer.serviceError(myType, result);
        }

        this.busy = false;
    }

    @Override
    public boolean isBusy()
    {
        return busy;
    }

    @Override
    public Request getRequest()
    {
        return this.myRequest;
    }

    @Override
    public Type getType()
    {
        return myType;
    }

    /**
     * Load information about how to convert values to different units
     * @param connection - connection to use for interfacing with the project database
     * @throws Exception unable to locate global logic units
     */
    private void loadGlobalUnits(SalConnection connection) throws Exception
    {
        try
        {
            globalUnits = new Vector<LogicUnit>();
            Element logicUnitElement = connection.getXmlTemplate("global_logic_units");
            globalUnits.addAll(LogicUnit.loadLogicUnits(logicUnitElement));
        }
        catch (Exception e)
        {
            e.printStackTrace(); 
            throw new Exception("Unable to locate global logic units");
        }
    }

    /**
     * Creates a file containing processed logic intended to be included as a logic symbol
     * in user's projects
     * @param request - Request to process
     * @return RendererResult object containing success/error information
     * @throws Exception if file creation fails
     */
    private RendererResult createLogicFile(Request request) throws Exception
    {
        // Get the folder.  Make any directories that don't already exist
        File rendererFolder = request.getRendererFolder();
        //noinspection ResultOfMethodCallIgnored
        rendererFolder.mkdirs();
        File logicFile = request.getDestinationFile();
        Equipment equipment = request.getEquipment();

        // For mixed systems, we will set the eClass property to the value from the Sal if eType is none
        if(equipment.getEquipmentClassification() == EquipmentClassification.NONE.getValue())
        {
            Optional<Integer> equipmentClassificationFromSal = Sal.getEquipmentClassificationFromSal(equipment.getSal());
            equipmentClassificationFromSal.ifPresent(equipment::setEquipmentClassification);
        }

        ControlProgramDescriptor cp = this.createControlProgram(equipment, request.createdBy(),
                request.getSupportedVendorsString(), request.getPermissionsIdString(), true);

        // The lock is applied before validation and compile, so the written file carries it.
        if(equipment.getConnection().getConnectionInfo().lockEquipment())
        {
            cp.lockFromUser();
        }

        LogicServiceResult result = getLogicServiceResult(logicFile, cp, request.validateForZn(),
                request.validateForCompileErrors(), request.validateForPropertyErrors(),
                true);

        // If we should not create files when errors exist and the result we have contains errors, we will
        // return the LogicServiceResult here and will NOT write the logic file
        if (!request.generateEquipmentFileWhenErrorsExist() && result.hasErrors())
        {
            if (!request.shouldReturnControlProgram())
            {
                result.setControlProgram(null);
                cp.close();
            }
            return result;
        }

        // If this is a preview, then we definitely want to include the preview image
        // Otherwise, only include the preview if the request indicates that we should
        boolean includePreviewImage = request.isPreview() || !request.shouldRemoveEquipmentPreview();
        cp.compile(logicFile, equipment.isGeneric(), equipment.getIcon(), includePreviewImage,
                request.shouldSaveAsPreFiveZeroVersion());

        if (!request.shouldReturnControlProgram())
        {
            result.setControlProgram(null);
            cp.close();
        }

        if(request.isPreview())
        {
            // Save preview image to file, which will be rendered in dialog by RequestRenderPanel
            File previewFile = extractPreviewImage(rendererFolder, logicFile);

            result.setActualDestinationFile(previewFile);
        }

        return result;
    }

    /**
     * Extracts the preview image from a logic file, and writes it to a preview file
     * @param rendererFolder - Folder to write the preview file to
     * @param logicFile - File to extract the preview image from
     * @return File containing the preview image
     * @throws Exception if file creation fails
     */
    public static File extractPreviewImage(File rendererFolder, File logicFile) throws Exception
    {
        return LogicRendererProvider.instance().provideEquipmentBuilderWebLogicRenderer()
                .extractPreviewImage(logicFile, rendererFolder);
    }

    /**
     * Writes a logic preview BufferedImage to a file
     * @param image - Preview image to be written to file
     * @param rendererFolder - Folder to write the preview file to
     * @return The file containing the preview image
     * @throws Exception if file creation fails
     */
    public static File savePreviewImage(BufferedImage image, File rendererFolder) throws Exception
    {
        // A timestamp suffix gives each saved preview its own file name, for example
        // preview1700000000000.png.
        String previewPath = rendererFolder.getAbsolutePath() + File.separator + LOGIC_PREVIEW_FILENAME +
                Calendar.getInstance().getTimeInMillis() + LOGIC_PREVIEW_EXTENSION;

        // If we have a preview image, write it to the output file
        File previewImage = new File(previewPath);
        ImageIO.write(image, "png", previewImage);

        return previewImage;
    }

    /**
     * Creates a control program object from a Request
     * @param request Request to process
     * @return RendererResult object containing the created control program or error information
     * @throws Exception any problem occurred while generating the control program,
     *                   including on the zn-up-to-date test
     */
    private RendererResult createControlProgram(Request request) throws Exception
    {
        Equipment equipment = request.getEquipment();

        ControlProgramDescriptor cp = createControlProgram(equipment, request.createdBy(),
                request.getSupportedVendorsString(), request.getPermissionsIdString(), false);

        ServiceResult result = getLogicServiceResult(null, cp, request.validateForZn(),
                request.validateForCompileErrors(), request.validateForPropertyErrors(),
                request.shouldReturnControlProgram());
        // This path always reports success, even when validation added errors to the result.
        result.setWasSuccessful(true);
        return result;
    }

    /**
     * Returns the control program object from the logic service
     * @return the control program object
     */
    public ControlProgramDescriptor getControlProgram()
    {
        return controlProgram;
    }

    /**
     * Create the control program by adding text, logic and comments
     * @param equipment - Identifiers for logic query
     * @param createdBy - Name to use for created by property of control program
     * @param supportedVendorsString - Comma-delimited string of supported vendors to restrict to
     * @param permissionsIdString - Digital token string that is used for determining permitted equipment controllers
     * @param shouldSetPermissions - Whether or not control program permissions should be added based on the equipment selections
     * @return Control program object
     * @throws Exception Unable to locate logic
     */
    public ControlProgramDescriptor createControlProgram(Equipment equipment, String createdBy,
                                                         String supportedVendorsString, String permissionsIdString,
                                                         boolean shouldSetPermissions)
            throws Exception
    {
        // Create a control program
        String safeName = StringUtility.makeSafeFilename(equipment.getDisplayName());

        // Make sure the name doesn't begin with a number
        if (safeName != null && Character.isDigit(safeName.charAt(0)))
        {
            safeName = "_" + safeName;
        }

        // A dot-equipment already holds complete logic, so it is opened as-is, and only its
        // ownership, units and revision history are reset. Any other equipment is assembled from
        // the header, its symbols and its points.
        if (equipment.getConnection().isEquipmentLogicADotEquipment(equipment.getType(), equipment.getVersion()))
        {
            // open the dotEquipment to create a control program from it
            InputStream inputStream = getRawLogic(equipment.getConnection(), equipment, null);
            controlProgram = logicAPI.openControlProgram(filterLanguages(inputStream, equipment.getLocale()));
            controlProgram.overrideCreatedBy(createdBy);
            controlProgram.setLastEditedBy(createdBy);
            controlProgram.setMetric(equipment.isMetric());
            controlProgram.clearRevisionHistory();
            controlProgram.restrictMicroblocks();
        }
        else
        {
            controlProgram = logicAPI.createNewControlProgram(safeName, createdBy);
            controlProgram.setEquipmentClassification(equipment.getEquipmentClassification());
            controlProgram.setMargins(SYMBOL_LEFT_MARGIN, SYMBOL_TOP_MARGIN);

            // Gather all the symbols for the logic file
            getRawLogic(equipment, controlProgram);
            appendUserPoints(equipment, controlProgram);

            // Update all of the conditional logic
            controlProgram.evaluateConditionalLogic();
        }

         // add inputs to ControlProgram
         // this needs to be before unit conversion to avoid errors on the sequence inputs value sets
        handleValueSets(equipment);

        controlProgram.setUseUnitaryNaming(equipment.isUseUnitaryNaming());

        // Lon mappings are injected only when a mapping file name is set and non-empty.
        if ((equipment.getSelectedLonMappingFileName() != null) && (equipment.getSelectedLonMappingFileName().length() > 0))
        {
            LonMapping lonMapping = equipment.getConnection().getLonMapping(equipment.getType(),
                    equipment.getVersion(), equipment.getSelectedLonMappingFileName());
            byte data[] = lonMapping.getData();
            controlProgram.injectLonMappings(new ByteArrayInputStream(data));
        }

        // add property that signals whether or not we should enable the trend historian when importing into toolkit
        if (getRequest().shouldEnableTrendHistorian())
        {
            setEnableTrendHistorian(true);
        }

        // embed equipment xml information into the logic
        embedEquipmentXml(equipment);

        // Fine-tune permissions for the control program if requested
        if(shouldSetPermissions)
        {
            FilePermissionsGroup permissionsGroup = equipment.getPermissionsGroup();
            if (permissionsGroup != null)
            {
                FilePermissions logicPermissionsFromSal =
                        permissionsGroup.getPermissionsByFileType(PermissionsFileType.logic);

                // Permissions from the Sal's logic file-type entry override the default flags.
                // This assumes the group has a logic entry, since a missing one would be null
                // here.
                logicAPI.setPermissions(controlProgram, supportedVendorsString, permissionsIdString,
                        needsPostMixedSystemsCleanup(equipment), true,
                        logicPermissionsFromSal.isPermitUpload(), logicPermissionsFromSal.isPermitDownload(),
                        logicPermissionsFromSal.isPermitViewLogic(), logicPermissionsFromSal.isPermitEdit());
            }
            else
            {
                logicAPI.setPermissions(controlProgram, supportedVendorsString, permissionsIdString,
                        needsPostMixedSystemsCleanup(equipment));
            }
        }

        return controlProgram;
    }

    /**
     * This sets the default value set's unit system and then applies user values, converting them
     * and reapplying them when the equipment is metric. Its order is described at the calls below.
     */
    private void handleValueSets(Equipment equipment)
    {
        ValueSet defaultValueSet = controlProgram.getDefaultValueSet();
        defaultValueSet.setMetric(equipment.isMetric());

        // This needs to be before any unit conversion
        applySequenceInputs(equipment, controlProgram, defaultValueSet);
        applyParseFileOverrides(equipment, controlProgram, defaultValueSet);

        // If we are currently metric we need to convert all the fields to metric
        if (equipment.isMetric())
        {
            // convert all of the values on the LogicSymbols to metric
            convertGlobalUnits(equipment, controlProgram, defaultValueSet);
            convertIceUnits(equipment, controlProgram, defaultValueSet);
            
            // This MUST be done AFTER unit conversion
            applySequenceInputs(equipment, controlProgram, defaultValueSet);
            // The second pass re-applies user-entered sequence and parse-file values after unit
            // conversion. Without it, a value the user typed in metric would be converted a second
            // time by convertGlobalUnits/convertIceUnits.
            applyParseFileOverrides(equipment, controlProgram, defaultValueSet);
        }
    }

    /**
     * This method will embed an xml representation of the original equipment inside the logic it was imported with.
     * This xml is used when opening an Equipment Builder logic file with the equipment builder.
     *
     * @param equipment Equipment we are compiling the logic for
     */
    private void embedEquipmentXml(Equipment equipment){
        Element equipmentElement = Dom4JUtility.createDocument("equipment");
        // Create an xml object from the equipment builder equipment that we had previously created
        EquipmentWriter equipmentWriter = new EquipmentWriter(equipmentElement, equipment);
        try
        {
            equipmentWriter.execute();
        }
        catch (Exception e)
        {
            // If writing the equipment XML fails, the resource is still added with whatever the
            // element holds at that point.
            e.printStackTrace();
        }

        String destinationPath = "equipmentbuilder/equipment_selections.xml";
        String description = "equipment_selections.xml";
        //add in that xml file as a resource in the logic
        controlProgram.addResource(
                equipmentElement.asXML().getBytes(),
                destinationPath,
                description,
                false,
                LogicResourceType.EquipmentBuilderInternal);

    }

    /**
     * Determine if the logic needs post cleanup to handle copy prevention restrictions
     * @param equipment - Equipment we are importing into a project
     * @return true if we need to perform post cleanup, false otherwise
     */
    private boolean needsPostMixedSystemsCleanup(Equipment equipment)
    {
        boolean needsCleanup = false;
        ConnectionInfo connectionInfo = equipment.getConnection().getConnectionInfo();

        boolean isPostMixedSystems = connectionInfo.isPostMixedSystems();
        Vendor vendor = Vendor.getVendorFromName(connectionInfo.getVendor());
        // Cleanup is needed only for a connection that is not post-mixed-systems and whose vendor
        // resolves to Carrier.
        if (!isPostMixedSystems && vendor == Vendor.Carrier)
        {
            needsCleanup = true;
        }

        return needsCleanup;
    }

    /**
     * Add property to logic that allows us to enable the trend historian when importing the file
     * @param trend - Whether Trend Historian should be enabled upon import
     */
    private void setEnableTrendHistorian(boolean trend)
    {
        try
        {
            List<MicroblockDescriptor> microblocks = controlProgram.getMicroblocks();
            for (MicroblockDescriptor microblock : microblocks)
            {
                // Add property to each microblock signalling that we should enable the trend historian
                microblock.enableTrendHistorian(trend);
            }
        }
        catch (LogicRendererException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Add information to the control program object, such as the header, logic symbols and ices
     * @param equipment - Identifiers for logic query
     * @param cp - Control program object pointer
     * @throws Exception Unable to locate logic symbols
     */
    private void getRawLogic(Equipment equipment, ControlProgramDescriptor cp) throws Exception
    {
        SalConnection connection = equipment.getConnection();

        if (connection != null)
        {
            // insert header text
            addHeader(equipment, cp);

            // Append equipment logic
            appendEquipmentLogic(equipment, cp);

            // Append non-global ices
            List<ICE> iceList = equipment.getSelectedIces(true);
            // The non-global ICEs are appended before the global ones, so the global symbols are
            // laid out below them.
            for (ICE ice : iceList)
            {
                appendICE(ice, cp);
            }

            // Append global ices
            List<ICE> globalIceList = equipment.getGlobalICEs();
            for (ICE ice : globalIceList)
            {
                appendICE(ice, cp);
            }
        }
    }

    /**
     * Add a blank line and equipment logic to the symbol
     * @param equipment Equipment we are adding the logic for
     * @param cp ControlProgramDesciptor we are adding the logic to
     * @throws Exception Unable to locate logic symbols
     */
    public void appendEquipmentLogic(Equipment equipment, ControlProgramDescriptor cp) throws Exception
    {
        // add equipment symbol - error if this is not found
        InputStream equipmentLogic = getRawLogic(equipment.getConnection(), equipment, null);

        if (equipmentLogic != null)
        {
            InputStream filteredStream = filterLanguages(equipmentLogic, equipment.getLocale());
            cp.appendSymbol(filteredStream, SYMBOL_SPACING);
        }
    }

    /**
     * Add a blank line and an ICE to the symbol
     * @param ice  ICE we are adding the logic for
     * @param cp ControlProgramDesciptor we are adding the logic to
     * @throws Exception Unable to locate logic symbols
     */
    public void appendICE(ICE ice, ControlProgramDescriptor cp) throws Exception
    {
        // add ices
        InputStream iceLogicSymbol = getRawLogic(ice.getConnection(), ice.getEquipment(), ice);

        if (iceLogicSymbol != null)
        {
            InputStream filteredStream = filterLanguages(iceLogicSymbol, ice.getEquipment().getLocale());
            cp.appendSymbol(filteredStream, SYMBOL_SPACING);

            if (ice.getConfigurationText() != null)
            {
                // Get value set so we can avoid reconverting the same value multiple times
                ValueSet englishValueSet = controlProgram.getDefaultValueSet();
                applyConfigurationTextInputs(ice.getConfigurationText(), cp, englishValueSet);
            }
        }
    }

    private InputStream filterLanguages(InputStream rawStream, Locale locale) throws Exception
    {
        // This reads only what available() reports in a single read call, so it assumes the whole
        // symbol is already buffered. A stream that delivers fewer bytes would be cut short.
        byte[] symbolBytes = new byte[rawStream.available()];
        rawStream.read(symbolBytes);

        SymbolLocalizer symbolLocalizer = logicAPI.createSymbolLocalizer();
        symbolLocalizer.setSymbolBytes(symbolBytes);
        // Only the language for the equipment's locale is kept in the symbol bytes before they are
        // appended.
        symbolLocalizer.removeAllButOneLanguage(locale);

        ByteArrayInputStream singleLanguageStream = new ByteArrayInputStream(symbolLocalizer.getSymbolBytes());
        return new BufferedInputStream(singleLanguageStream);
    }

    /**
     * Adds the header text (equipment name and revision date) to the control program
     * @param equipment - Equipment providing the name and locale
     * @param cp - Control program object pointer
     */
    private void addHeader(Equipment equipment, ControlProgramDescriptor cp)
    {
        // First row should be the equipment name in a large font
        String line1 = equipment.getDisplayName();
        // The name line uses a size of 20, while the date line below uses TEXT_SPACING.
        cp.appendText(line1, 20, Color.LIGHT_GRAY, TEXT_SPACING, equipment.getLocale());

        String date = StringUtility.formatDate(Calendar.getInstance().getTimeInMillis(), "MM/dd/yy h:mm:ss a");
        String line2 = "Revision Date: " + date;
        cp.appendText(line2, TEXT_SPACING, Color.LIGHT_GRAY, TEXT_SPACING, equipment.getLocale());
    }

    /**
     * Returns an data chunk from the GQL project database.
     * @param connection - Connection to project database
     * @param equipment - Contains object type and otype
     * @param ice - Information about the ICE being requested
     * @return An InputStream containing the requested data
     */
    public InputStream getRawLogic(SalConnection connection, Equipment equipment, ICE ice)
    {
        String equipmentType = equipment.getType(); //object type
        // Empty reference names, rather than null, request the equipment's base symbol when there
        // is no ICE or no logic option.
        String iceReferenceName = "";
        String optionReferenceName = "";
        boolean isGlobal = false;

        if (ice != null)
        {
            iceReferenceName = ice.getReferenceName();
            isGlobal = ice.isGlobalIce();
            if (ice.hasLogicOption())
            {
                optionReferenceName = ice.getSelectedEngineeringOption().getReferenceName();
            }
        }

        LogicIdentifier identifier = LogicIdentifier.base;

        return (connection.getLogicSymbol(equipmentType, equipment.getVersion(), iceReferenceName, 
                optionReferenceName, identifier, isGlobal));
    }

    /**
     * Add user points to control program logic
     * @param equipment - Contains points for query
     * @param cp - Control program object pointer
     */
    private void appendUserPoints(Equipment equipment, ControlProgramDescriptor cp)
    {
        try
        {
            PointList userPoints = equipment.getUserPoints();
            // A failure on any point stops the loop and skips the remaining points, but the logic
            // built so far is kept.
            for (Iterator<Point> iterator = userPoints.iterator(); iterator.hasNext(); )
            {
                Point point = iterator.next();
                InputStream pointLogic = getPointLogic(equipment.getConnection(), point);
                cp.appendPoint(pointLogic, SYMBOL_SPACING, point.getDisplayName(), point.isTrend(), point.isAlarm());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns an data chunk from the GQL project database.
     * @param connection - Connection to project database
     * @param point - Contains otype
     * @return An InputStream containing the requested data
     * @throws Exception Unable to locate point logic symbol
     */
    private InputStream getPointLogic(SalConnection connection, Point point) throws Exception
    {
        int type = point.getTypeIndex();
        String symbolName = "";

        // The point type index selects the template. Any index outside 0 to 7 leaves the name
        // empty, and that empty name is still passed to getTemplate.
        switch (type)
        {
            case 0: symbolName  =  "ai_logic";
                break;
            case 1: symbolName  =  "ao_logic";
                break;
            case 2: symbolName  =  "bi_logic";
                break;
            case 3: symbolName  =  "bo_logic";
                break;
            case 4: symbolName  =  "av_logic";
                break;
            case 5: symbolName  =  "bv_logic";
                break;
            case 6: symbolName  =  "loop_logic";
                break;
            case 7: symbolName  =  "schedule_logic";
                break;
        }
        return connection.getTemplate(symbolName, TemplateDef.Type.logicsymbol);
    }

    /**
     * Converts all of the values for the units stored on the calc compound to the metric equivalents.  This is for converting
     * values that are stored based on the equipments units, not for symbols that are converted upon download
     *
     * @param equipment - Equipment with identifiers for the descriptors to be converted
     * @param cp - Control program containing the symbol that is being converted
     * @param valueSet - Value set to amend overrides to
     */
    private void convertGlobalUnits(Equipment equipment, ControlProgramDescriptor cp, ValueSet valueSet)
    {
        try
        {
            // ready, set, convert!
            loadGlobalUnits(equipment.getConnection()); //return a list of all the values that need to be converted to metric
            convertUnits(globalUnits, cp, valueSet);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Converts all of the values for the units based on the selected ices.  This is for converting values that are stored based
     * on the equipments units, not for symbols that are converted upon download
     *
     * @param equipment - Equipment with identifiers for the descriptors to be converted
     * @param cp - Control program object
     * @param valueSet - Value set to amend overrides to
     */
    private void convertIceUnits(Equipment equipment, ControlProgramDescriptor cp, ValueSet valueSet)
    {
        SalConnection connection = equipment.getConnection();

        List<ICE> iceList = equipment.getSelectedIces(true);
        // Only the non-global ICEs returned by getSelectedIces(true) have their units converted
        // here. Global units come from convertGlobalUnits.
        for (ICE ice : iceList)
        {
            String iceReferenceName = ice.getReferenceName();
            List<LogicUnit> units = connection.getLogicUnits(equipment.getType(),
                    equipment.getVersion(), iceReferenceName, ice.isGlobalIce());
            convertUnits(units, cp, valueSet);
        }
    }

    /**
     * For changing units
     *
     * @param units - List of LogicUnit objects
     * @param cp - Control program object pointer
     */
    private void convertUnits(List<LogicUnit> units, ControlProgramDescriptor cp, ValueSet valueSet)
    {
        for (LogicUnit unit : units)
        {
            convertExpressionValue(unit, cp, valueSet);
        }
    }

    /**
     * Applies the inputs of the equipment's SequenceOfOperation
     * @param equipment - Equipment containing the SequenceOfOperation object
     * @param cp - Control program object
     * @param valueSet - Value set to amend overrides to
     */
    private void applySequenceInputs(Equipment equipment, ControlProgramDescriptor cp, ValueSet valueSet)
    {
        try
        {
            // An equipment with no sequence of operation is ignored, and any exception it causes
            // is dropped.
            SequenceOfOperation soo = equipment.getSequenceOfOperation();
            applySequenceInputs(soo, cp, valueSet);
        }
        catch (Exception e) {/*Not a sequence, don't handle*/}
    }

    /**
     * Replaces values in control program logic with values input by user
     *
     * @param soo - SequenceOfOperation containing descriptors to be modified
     * @param cp - Control program object pointer
     * @param valueSet - Value set to amend overrides to
     */
    private void applySequenceInputs(SequenceOfOperation soo, ControlProgramDescriptor cp, ValueSet valueSet)
    {
        try
        {
            List<SequenceInputField> inputFieldList = soo.getInputFields();
            for (SequenceInputField field : inputFieldList)
            {
                if (field != null && field.hasExpression())
                {
                    String expression = field.getExpression();
                    setExpressionValue(expression, field.getValue(), cp, field.getBehavior(), valueSet);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Replaces values in control program logic with values input by user
     *
     * @param configurationText - Refers to text input fields detected in ices
     * @param cp - Control program object pointer
     * @param valueSet - Value set to amend overrides to
     */
    private void applyConfigurationTextInputs(ConfigurationText configurationText, ControlProgramDescriptor cp, ValueSet valueSet)
    {
        try
        {
            List<ConfigurationInputField> refNameModifiers = new ArrayList<ConfigurationInputField>();
            List<ConfigurationInputField> inputFieldList = configurationText.getInputFields();
            for (ConfigurationInputField field : inputFieldList)
            {
                if (field != null && field.hasExpressions())
                {
                    // These should be processed last
                    if (field.doesModifyReferenceName())
                    {
                        refNameModifiers.add(field);
                    }
                    else
                    {
                        setExpressions(field, cp, valueSet);
                    }
                }
            }

            // Update fields that affect reference names last
            for (ConfigurationInputField field : refNameModifiers)
            {
                setExpressions(field, cp, valueSet);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * For applying special parse file overrides.
     *
     * @param equipment - Equipment containing the ParseFileOverride objects
     * @param cp - Control program object
     * @param valueSet - Value set to amend overrides to
     */
    private void applyParseFileOverrides(Equipment equipment, ControlProgramDescriptor cp, ValueSet valueSet)
    {
        List<Overridable> overrides = equipment.getOverrides();
        for (Overridable override : overrides)
        {
            if ("parse_file".equals(override.getType()))
            {
                String value = override.getValue();

                // Convert units if we can/need to
                if (equipment.isMetric())
                {
                    // always convert
                    value = convertValue(override.getConversionMethod(), value,
                            1, 2,
                            true); // always half round

                    override.setMetric(true);
                    override.setValue(value);
                }
                // This runs on every call, even when the value is not metric. Because
                // handleValueSets calls this method twice for metric equipment, it must stay safe
                // to repeat: the override is stored already converted and already flagged metric.
                setExpressionValue(override.getName(), value, cp, "replace", valueSet);
            }
        }
    }
    
    /**
     * Handles interfacing with setExpressionValue and calculating the number of expressions that
     * the field contains
     * @param field ConfigTextInputField to calculate and set expression values
     * @param cp ControlProgramDescriptor to set the values on
     * @param valueSet Value set to amend overrides to
     */
    private void setExpressions(ConfigurationInputField field, ControlProgramDescriptor cp, ValueSet valueSet)
    {
        List<String> expressionList = field.getExpressionList();
        for (String expression : expressionList)
        {
            setExpressionValue(expression, field.getValue(), cp, field.getBehavior(), valueSet);
        }
    }

    /**
     * Obtains a reference to the microblock from the expression
     * then goes on to set that specified Property
     * @param expression - GQL Expression to be evaluated and written to
     * @param value - Value to set the expression to
     * @param cp - Control program
     * @param behavior - How values should be combined (replace vs append vs prepend)
     * @param valueSet - Value set to amend overrides to, may be null
     */
    private void setExpressionValue(String expression, String value, ControlProgramDescriptor cp, String behavior, ValueSet valueSet)
    {
        //now need to search through all the microblocks to find the right one
        MicroblockDescriptor microblock = getMicroblock(expression, cp);
        if (microblock != null) //found it!
        {
            //Now I have the microblock, lets set the property
            String webctrlProperty = getWebctrlProperty(expression);

            String valueFromSymbol = microblock.getProperty(webctrlProperty);
            // properties can be empty, so check for null (parse_file input can be "")
            if (valueFromSymbol != null && value != null)
            {
                try
                {
                    // With "prepend" the user value goes before the existing property, and with
                    // "append" it goes after. Any other behavior, such as "replace", overwrites
                    // the property with the user value as given.
                    if ("prepend".equals(behavior))
                    {
                        value = value + microblock.getProperty(webctrlProperty);
                    }
                    else if ("append".equals(behavior))
                    {
                        value = microblock.getProperty(webctrlProperty) + value;
                    }

                    microblock.setProperty(webctrlProperty, value, valueSet);
                }
                catch (LogicRendererException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                addPropertyError(expression, cp);
            }
        }
        else
        {
            addPropertyError(expression, cp);
        }
    }

    /**
     * For changing units
     *
     * @param logicUnit Class which contains reference info and instructions for performing the conversion
     * @param cp - Control program containing the symbol that is being converted
     */
    private void convertExpressionValue (LogicUnit logicUnit, ControlProgramDescriptor cp, ValueSet valueSet)
    {
        String expression = logicUnit.getGqlExpression();
        //now need to search through all the microblocks to find the right one
        MicroblockDescriptor microblock = getMicroblock(expression, cp);
        if (microblock != null) //found it!
        {
            //Now I have the microblock, lets set the property
            String webctrlProperty = getWebctrlProperty(expression);

            String value = microblock.getProperty(webctrlProperty);
            // Properties with no value are skipped silently, unlike setExpressionValue, which
            // records a property error.
            if (value != null)
            {
                String convertedValue = convertValue(logicUnit.getConversionMethod(), value, logicUnit.getDigitsLeft(),
                        logicUnit.getDigitsRight(), logicUnit.isHalfRound());

                try
                {
                    microblock.setProperty(webctrlProperty, convertedValue, valueSet);
                }
                catch (LogicRendererException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Extracts microblock identifier from expression and returns the microblock
     * @param expression GQL expression to parse
     * @param cp ControlProgramDescriptor that the microblock will be a part of
     * @return Microblock that matches the microblock identifier in the expression
     */
    private MicroblockDescriptor getMicroblock(String expression, ControlProgramDescriptor cp)
    {
        MicroblockDescriptor microblock = null;

        // The parsed expression's first element is the microblock reference and its second is the
        // property name. If the expression cannot be parsed, the result is null and a property
        // error follows.
        String[] values = StringUtility.parseGqlExpression(expression);
        if (values != null)
        {
            microblock = cp.getMicroblock(values[0]);
        }

        return microblock;
    }

    /**
     * Extracts Property name from expression
     * @param expression GQL expression to parse
     * @return Property name from the GQL expression
     */
    private String getWebctrlProperty(String expression)
    {
        String webctrlProperty = null;

        String[] values = StringUtility.parseGqlExpression(expression);
        if (values != null)
        {
            webctrlProperty = values[1]; //the second bit is the property name
        }

        return webctrlProperty;
    }

    /**
     * For changing units
     *
     * @param digitsLeft - Number of digits left of the decimal point
     * @param digitsRight - Number of digits right of the decimal point
     * @return String representation of the converted value, or the original value if it is not a number
     */
    private String convertValue(UnitConversion conversionMethod, String value, int digitsLeft, int digitsRight, boolean halfRound)
    {
        try
        {
            // A value that is not numeric, such as text, is returned unchanged instead of failing.
            // A null value is passed to parseDouble and throws a NullPointerException, which is
            // not caught here.
            double valueAsDouble = Double.parseDouble(value);

            double convertedValueAsDouble = UnitConverter.callUnitConverterMethod(conversionMethod, valueAsDouble);

            return (UnitConverter.formatNumber(convertedValueAsDouble, digitsLeft, digitsRight, halfRound));
        }
        catch (NumberFormatException e)
        {
            return value;
        }
    }

    /**
     * Add an invalid expression to the list of property errors in logic result
     *
     * @param invalidExpression - GQL Expression that the logic service was unable to process
     * @param cp - Control program for message to be added to
     */
    private void addPropertyError(String invalidExpression, ControlProgramDescriptor cp)
    {
        String errorMessage = "The expression \"" + invalidExpression + "\" is not valid";
        RenderError error = new RenderErrorInstance(errorMessage);
        cp.addPropertyError(error);
    }

    private LogicServiceResult getLogicServiceResult(File destinationFile, ControlProgramDescriptor cp,
                                                     boolean validateZn, boolean validateCompileErrors,
                                                     boolean validatePropertyErrors,  boolean shouldReturnControlProgram)
    {
        LogicServiceResult result = new LogicServiceResult(destinationFile);

        // A null cp yields a result with no errors recorded.
        if (cp != null)
        {
            // The ZN check and the compile check are mutually exclusive, and ZN takes precedence.
            // When validateZn is true, compile errors are never collected. Only compile and
            // property errors clear the success flag; ZN errors are only recorded.
            if (validateZn)
            {
                List<RenderError> znErrors = cp.validateForZN();
                result.setZnErrors(znErrors);
            }
            else if (validateCompileErrors)
            {
                List<RenderError> compileErrors = cp.validate();
                result.setCompileErrors(compileErrors);

                if (!compileErrors.isEmpty())
                {
                    result.setWasSuccessful(false);
                }
            }

            if (validatePropertyErrors)
            {
                List<RenderError> propertyErrors = cp.getPropertyErrors();
                result.setPropertyErrors(propertyErrors);

                if (!propertyErrors.isEmpty())
                {
                    result.setWasSuccessful(false);
                }
            }

            // The result either takes the control program, or the control program is closed here.
            // A caller that did not ask for it must not use cp after this call.
            if (shouldReturnControlProgram)
            {
                result.setControlProgram(cp);
            }
            else
            {
                cp.close();
            }
        }

        return result;
    }

    /**
     * Interface for external code to add logic to this Controller
     */
    public interface Request extends BaseRequest
    {
        /**
         * Determines if user wants to make a logic file or a control program object
         * @return - makeControlProgram - true means the user wants to make a control program object
         */
        boolean makeControlProgram();

        /**
         * Determines if user wants to keep the control program created by the web logic
         * @return - whether the control program object should be kept and bound to a backing object
         */
        boolean shouldReturnControlProgram();

        /**
         * Determines if the resulting logic file should be a preview logic file
         * @return - shouldGeneratePreview - true means only a preview will be created
         */
        boolean isPreview();

        /**
         * Determines if the logic file should be checked for Zn-Up-To-Date compliance
         * @return - shouldValidateForZnUpToDate - true means the logic file will be validated
         */
        boolean validateForZn();

        /**
         * Determines if the logic file should be checked for compile errors
         * @return - shouldValidateForCompileErrors - true means the logic file will be validated
         */
        boolean validateForCompileErrors();

        /**
         * Determines if the logic file should be checked for property errors
         * @return - shouldValidateForPropertyErrors - true means the logic file will be validated
         */
        boolean validateForPropertyErrors();

        /**
         * Specifies who to value the control program logic's created by property should be set to
         * @return String name for the control program created by property
         */
        String createdBy();

        /**
         * States whether or not the generation of a file should be allowed to continue if there are
         * warnings/errors for the logic result
         * @return Whether or not the resulting equipment file should be generated when errors exist
         */
        boolean generateEquipmentFileWhenErrorsExist();

        /**
         * States whether or not the trend historian should be enabled when importing
         * @return Whether the trend historian should be enabled when importing
         */
        boolean shouldEnableTrendHistorian();

        /**
         * Whether or not the equipment preview photo should be removed from the generated logic
         * @return Whether or not the preview photo should be removed from the generated logic
         */
        boolean shouldRemoveEquipmentPreview();

        /**
         * Whether value sets should be used for value conversions (Equipment File writing)
         * @return Whether logic is being written with value sets or setting values directly
         */
        boolean shouldUseValueSets();

        /**
         * Get the vendors that the resulting control program should support when downloading or uploading
         * @return String of supported vendors delimited by commas which the control program should be restricted to
         *         downloading to or uploading from.  Empty string indicates no restrictions
         */
        String getSupportedVendorsString();

        /**
         * Obtain the permissions id for the CP so that it can be checked against the ids on the Controllers for
         * determining permitted equipment controllers
         * @return permissions id string encoded as a digital token
         */
        String getPermissionsIdString();

        /**
         * Returns whether or not a logic file should be saved in the format used before version 5.0
         * @return true if we would like to save in the pre-5.0 format, false otherwise
         */
        boolean shouldSaveAsPreFiveZeroVersion();
    }
}
