package com.callazo.equipmentbuilder.autogenerate;

import com.callazo.green.builder.foundation.equipmentbuilder.SalamanderZipStreamInputterInteraction;
import com.callazo.green.builder.foundation.view.express.ExpressAreaView;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.SourceType;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileNameUtils;
import com.callazo.green.common.FileType;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.common.foundation.LogicBuilderFileInfo;
import com.callazo.green.common.foundation.bundle.BacviewBundle;
import com.callazo.green.common.foundation.bundle.Entry;
import com.callazo.green.common.foundation.bundle.EquipmentBundle;
import com.callazo.green.common.foundation.bundle.TouchviewBundle;
import com.callazo.green.common.foundation.bundle.ViewBundle;
import com.callazo.green.common.salamander.equipmentbuilder.RenderType;
import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.EBServerLogger;
import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.api.equipmentbuilder.CcnPicProperties;
import com.callazo.salamander.api.logic.LogicRendererAPI;
import com.callazo.salamander.api.logic.LogicRendererProvider;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.api.view.ViewRendererAPI;
import com.callazo.salamander.api.view.ViewRendererProvider;
import com.callazo.salamander.api.view.ViewSize;
import com.callazo.salamander.api.view.ViewType;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.sal.CcnPropertiesHelper;
import com.callazo.salamander.common.sal.SalConnection;
import com.callazo.salamander.foundation.connection.ConnectionInfo;
import com.callazo.salamander.foundation.connection.FileConnectionPool;
import com.callazo.salamander.foundation.connection.SalConnectionException;
import com.callazo.salamander.foundation.project.Driver;
import com.callazo.salamander.foundation.project.EngineeringOption;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.Instance;
import com.callazo.salamander.foundation.project.xml.reader.EquipmentReader;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.renderer.LocalRenderer;
import com.callazo.salamander.renderer.Renderer;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererPreferences;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.requests.driver.DriverServiceRequest;
import com.callazo.salamander.renderer.requests.logic.LogicServiceRequest;
import com.callazo.salamander.renderer.requests.view.BacviewServiceRequest;
import com.callazo.salamander.renderer.requests.view.TouchviewServiceRequest;
import com.callazo.salamander.renderer.requests.view.ViewServiceRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.logic.LogicServiceResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.dom4j.Element;

/**
 * This class is responsible for creating the files necessary to generate
 * equipment builder equipment.
 * 
 * Render   --> Determine if project equipment matches Salamander
 * Generate --> Query Salamander for equipment if new version available for download
 * 
 *
 */
public class DiscoveryEquipmentGenerator implements EBServerConstants, RendererPreferences, RendererObserver {

    private EquipmentBuilderServerObserver observer;

    private SalConnection connection;

    private Renderer renderer;
    private LogicRendererAPI logicAPI;
    private ViewRendererAPI viewAPI;

    private EBServerLogger logger;

    public static Exception startupException;

    public DiscoveryEquipmentGenerator(SalConnection connection, EBServerLogger logger) {
        this.connection = connection;
        this.logger = logger;
    }

    public void setObserver(EquipmentBuilderServerObserver observer) {
        this.observer = observer;
    }

    public void startRenderer() {
        observer.startingUp();
        try {
            //Start product with help loading true
            intializeHelp(true);
            connection.openConnection();

            logicAPI = LogicRendererProvider.instance().provideDiscoveryLogicRenderer();
            viewAPI = ViewRendererProvider.instance().provideViewRenderer();
            logicAPI.initialize();
            viewAPI.initialize();
            renderer = new LocalRenderer();
            // This object is passed as both preferences and observer. The renderer can ask for the
            // logic and view APIs during initialization, so they must be created and initialized
            // before this call.
            renderer.initialize(this, this);

            observer.startupComplete();
        }
        catch (SalConnectionException e) {
            observer.receiveError(e.getMessage());
            CJProduct.logFault(e.getMessage(), e);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads a request from the socket, renders it and sends the serialized
     * response back over the socket.
     *
     * @param socket The socket object which will read the input document
     */
    public synchronized void execute(EquipmentBuilderSocket socket) {
        try {

            socket.sendString("CONTINUE");
            String requestAsString = socket.readString();

            ServerSideRequest request = ServerSideRequest.loadRequestFromString(requestAsString);
            ServerSideResponse response = render(request);

            socket.sendString("CONTINUE");
            socket.sendString(response.serialize().asXML());
        }
        catch (Exception e) {
            // After a failure nothing more is sent on the socket, so the client gets no response
            // document.
            CJProduct.logFault("Error executing generate engineering files.  " + e.getMessage(), e);
        }
    }
    
    private ServerSideResponse render(ServerSideRequest request) {
    	ServerSideResponse response = new ServerSideResponse();
    	
        // The renderer starts lazily on the first request. The observer must already be set,
        // because startRenderer calls it.
        if (renderer == null) {
        	startRenderer();
        }
        
    	if (request.getRenderType() == RenderType.CCN_DISCOVERY) {
    		renderCCNRequest(request, response);
    	} else if (request.getRenderType() == RenderType.BACNET_UPDATE) {
            renderBacnetRequest(request,response);
        } else {
    		// Unknown RenderType!
    		response.setMessage("Unknown render type!");
    		response.setRenderSuccessful(false);
    	}
    	
    	return response;
    }

    /**
     * Coordinates an update based on a device present and not generic.
     * @param request
     */
    private void renderBacnetRequest(ServerSideRequest request, ServerSideResponse response){
        String equipmentFilePath = request.getEquipmentFilePath();
        String viewFilePath = request.getViewFilePath();
        String screenFilePath = request.getScreenFilePath();
        String driverFilePath = request.getDriverFilePath();

        try {
            // Equipment with a readable selections entry is updated from those selections. Without
            // one, only the driver is matched.
            Element element = getEquipmentBuilderXmlEntry(equipmentFilePath, viewFilePath, screenFilePath);
            if(null != element) {
                updateBasedOnEquipmentSelections(element, request, response);
            } else {
                updateBasedOnDriver(driverFilePath, request, response);
            }
        } catch (Exception e) {
            CJProduct.logFault(e.getMessage(), e);
            // Any exception during the update marks the whole response as failed, even when some
            // files were already rendered.
            response.setRenderSuccessful(false);
        }
    }

    /**
     * This method first gets the newest version of the equipment that matches the equipmentFilePath,
     * viewFilePath, and screenFilePath. The newest version is then compared to the project equipment
     * holding the equipment_selections.xml file. If newer, the newest version is used during rendering.
     * @param equipmentSelectionsRoot The root element of the equipment_selections.xml entry
     * @param request
     * @param response
     * @throws Exception
     */
    private void updateBasedOnEquipmentSelections(Element equipmentSelectionsRoot, ServerSideRequest request, ServerSideResponse response)
            throws Exception
    {
        String createdBy = "OpenUpdate";
        boolean newVersion = false;

        String type = equipmentSelectionsRoot.attributeValue("type");
        Locale locale = LanguageManager.createLocaleFromString(equipmentSelectionsRoot.attributeValue("locale"));
        // A missing major_version defaults to an empty string, and only the minor version comes
        // from "version".
        String majorVersion = equipmentSelectionsRoot.attributeValue("major_version", "");
        String minorVersion = equipmentSelectionsRoot.attributeValue("version");

        FileConnectionPool connectionPool = connection.getConnection();
        Equipment newestVersionInSal = connectionPool.getEquipmentFromReferenceName(type, locale);
        // A type the library no longer has is reported as a successful render with no newer
        // version, and no files are written.
        if(newestVersionInSal == null) {
            response.setFoundNewerVersion(newVersion);
            response.setRenderSuccessful(true);
            return;
        }
        // A missing is_metric attribute parses as false, so such equipment is treated as English
        // units.
        newestVersionInSal.setMetric(Boolean.parseBoolean(equipmentSelectionsRoot.attributeValue("is_metric")));

        EquipmentVersion equipmentVersion = new EquipmentVersion(majorVersion, minorVersion);
        EquipmentVersion latestInSalVersionHandler = new EquipmentVersion(newestVersionInSal.getVersion());

        // Any difference in version, older or newer, counts as a new version. Only an exact match
        // takes the else branch, which re-renders under the client's own file names.
        if( equipmentVersion.compareTo(latestInSalVersionHandler) != 0 ) {
            newVersion = true;
            EquipmentReader equipmentReader = new EquipmentReader(equipmentSelectionsRoot, newestVersionInSal);
            equipmentReader.execute();

            //This file name my have changed if a newest version is found
            String newFileName = StringUtility.makeSafeFileNameWithVersion(newestVersionInSal.getDisplayName(), newestVersionInSal.getVersion());
            // The branches are tried in priority order: logic, then graphic, then touchview, then
            // bacview. Only the first kind the equipment has is compared by signature. The kinds
            // after it are rendered directly by the calls at the end of each branch.
            if (newestVersionInSal.hasLogic()) {
                //See if the file exist at the path it had in the backup prior to this update
                //It should exist since we auto-update in the background
                File requestedLogicFile = new File(request.getProgramsDirectoryPath(), newFileName + FileType.EQUIPMENT.extension());
                // When the client's file is absent under the library name, the new version is
                // rendered straight into the programs directory with no comparison.
                if(!requestedLogicFile.exists()) {
                    // Based upon request root path, we need to create the file in its entirely and return it
                    renderLogic(request, response, newestVersionInSal, newFileName, createdBy);
                } else {
                    //Render the logic in the temporary directory so we can compare to the file the user had (equipmentFilePath)
                    //The logic is rendered in the temp directory
                    renderLogicInTempDirectory(newFileName, newestVersionInSal, response, createdBy);
                    // addLogicRequest sets the logic path in the response even when the temp file
                    // already exists, so this path is filled whether or not a render happened.
                    File logicTempFile = new File(response.getLogicFullPath());

                    // Both files are rendered from the same library version, so equal download
                    // signatures mean the client's file needs no update. If either signature
                    // cannot be read, they count as different and the renaming path is taken.
                    if(doSignaturesMatch(requestedLogicFile, logicTempFile, Service.Type.LOGIC)) {
                        // Then the latest version we have is the same as the file the user had in their application
                        // Therefore there is no need to update and we can just use the requested file as the response
                        logicTempFile.delete();

                        observer.finishedLogic(requestedLogicFile.getCanonicalPath(), false, false);
                        updateResponse(response, Service.Type.LOGIC, requestedLogicFile.getCanonicalPath(), false);
                    }
                    else {
                        //In this case, the user had a newer version than we have stored at this temp directory...we cannot
                        //overwrite this file, therefore we re-name the incoming file
                        String tempDownloadSignature = getDownloadSignature(logicTempFile, Service.Type.LOGIC);
                        // The "#" plus signature suffix stays on newFileName for the view,
                        // touchview, bacview and driver calls below, so they land under the
                        // renamed base name too. Example: base "Foo_1" with logic signature 255
                        // becomes "Foo_1#ff".
                        newFileName = newFileName + "#" + tempDownloadSignature;

                        //See if this re-naming has been done earlier, if so then having received the file from the user
                        //it means we have the latest version, so don't render a file, just use the existing re-named file as the response
                        File renamedLogicFile = new File(request.getProgramsDirectoryPath(), newFileName + FileType.EQUIPMENT.extension());
                        // An existing renamed file means this exact version was already placed
                        // earlier, so nothing is rendered. The response paths stay as the temp
                        // render left them.
                        if(renamedLogicFile.exists()) {
                            //The logic file already renamed, no need to update, grab the download signature
                            //and put in the response
                            //Delete the temp file...that way if the background process renders it again it will
                            //be re-named and returned as the response
                            logicTempFile.delete();

                            observer.finishedLogic(request.getProgramsDirectoryPath() + File.separator + newFileName + FileType.EQUIPMENT.extension(), false, false);
                        }
                        else {
                            //We haven't yet re-named the logic file, so do so
                            logicAPI.renameEquipment(logicTempFile, renamedLogicFile);
                            //Notice this indicates the file was generated; the other options usually pass false
                            observer.finishedLogic(renamedLogicFile.getCanonicalPath(), true, response.isGeneric());
                        }
                    }
                }

                //Always check for a new View, Touchview, Bacview, and Driver, we need to kick these off to be done in the background
                renderView(request, response, newestVersionInSal, newFileName, createdBy);
                renderTouchview(request, response, newestVersionInSal, newFileName, createdBy);
                renderBacview(request, response, newestVersionInSal, newFileName, createdBy);
                renderDriver(request, response, newestVersionInSal);
            } else if (newestVersionInSal.hasGraphic()) {
                //See if the file exist at the path it had in the backup prior to this update
                //It should exist since we auto-update in the background
                File requestedViewFile = new File(request.getGraphicsDirectoryPath(), newFileName + FileType.VIEW.extension());
                if(!requestedViewFile.exists()) {
                    // Based upon request root path, we need to create the file in its entirely and return it
                    renderView(request, response, newestVersionInSal, newFileName, createdBy);
                } else {
                    //Render the view in the temporary directory so we can compare to the file the user had (screenFilePath)
                    //The view is rendered in the temp directory
                    renderViewInTempDirectory(newFileName, newestVersionInSal, request, response, createdBy);
                    File viewTempFile = new File(response.getViewFullPath());

                    if(doSignaturesMatch(requestedViewFile, viewTempFile, Service.Type.VIEW)) {
                        // Then the latest version we have is the same as the file the user had in their application
                        // Therefore there is no need to update and we can just use the requested file as the response
                        viewTempFile.delete();

                        observer.finishedView(requestedViewFile.getCanonicalPath(), false, false);
                        updateResponse(response, Service.Type.VIEW, requestedViewFile.getCanonicalPath(), false);

                    }
                    else {
                        //In this case, the user had a newer version than we have stored at this temp directory...we cannot
                        //overwrite this file, therefore we re-name the incoming file
                        String tempDownloadSignature = getDownloadSignature(viewTempFile, Service.Type.VIEW);
                        newFileName = newFileName + "#" + tempDownloadSignature;

                        //See if this re-naming has been done earlier, if so then having received the file from the user
                        //it means we have the latest version, so don't render a file, just use the existing re-named file as the response
                        File renamedViewFile = new File(request.getGraphicsDirectoryPath(), newFileName + FileType.VIEW.extension());
                        if(renamedViewFile.exists()) {
                            //This file was already re-named, nothing to be done here
                            //The view file already renamed, no need to update, grab the download signature
                            //and put in the response
                            //Delete the temp file...that way if the background process renders it again it will
                            //be re-named and returned as the response
                            viewTempFile.delete();

                            observer.finishedView(request.getGraphicsDirectoryPath() + File.separator + newFileName + FileType.VIEW.extension(), false, false);
                        }
                        else {
                            //We haven't yet rendered the view under the re-named file name, so do so
                            renderView(request, response, newestVersionInSal, newFileName, createdBy);
                        }
                    }
                }

                //Always check for a new Touchview, Bacview, and Driver, we need to kick these off to be done in the background
                renderTouchview(request, response, newestVersionInSal, newFileName, createdBy);
                renderBacview(request, response, newestVersionInSal, newFileName, createdBy);
                renderDriver(request, response, newestVersionInSal);
            } else if (newestVersionInSal.hasEquipmentTouch()) {
                //See if the file exist at the path it had in the backup prior to this update.
                //It should exist since we auto-update in the background.
                File requestedTouchviewFile = new File(request.getTouchscreensDirectoryPath(), newFileName + FileType.TOUCHVIEW.extension());
                if (!requestedTouchviewFile.exists()) {
                    renderTouchview(request, response, newestVersionInSal, newFileName, createdBy);
                } else {
                    //Render the touchview in the temporary directory so we can compare to the file the user had (screenFilePath).
                    //The touchview is rendered in the temp directory.
                    renderTouchviewInTempDirectory(newFileName, newestVersionInSal, response, createdBy);
                    File touchviewTempFile = new File(response.getScreenFileFullPath());

                    if (doSignaturesMatch(requestedTouchviewFile, touchviewTempFile, Service.Type.TOUCHVIEW)) {
                        // Then the latest version we have is the same as the file the user had in their application.
                        // Therefore there is no need to update and we can just use the requested file as the response.
                        touchviewTempFile.delete();

                        observer.finishedScreenFile(requestedTouchviewFile.getCanonicalPath(), false, false);
                        updateResponse(response, Service.Type.TOUCHVIEW, requestedTouchviewFile.getCanonicalPath(), false);

                    } else {
                        //In this case, the user had a newer version than we have stored at this temp directory...we cannot
                        //overwrite this file, therefore we re-name the incoming file.
                        String tempDownloadSignature = getDownloadSignature(touchviewTempFile, Service.Type.TOUCHVIEW);
                        newFileName = newFileName + "#" + tempDownloadSignature;

                        //See if this re-naming has been done earlier, if so then having received the file from the user
                        //it means we have the latest version, so don't render a file, just use the existing re-named file as the response
                        File renamedTouchviewFile = new File(request.getTouchscreensDirectoryPath(), newFileName + FileType.TOUCHVIEW.extension());
                        if (renamedTouchviewFile.exists()) {
                            //This file was already re-named, nothing to be done here
                            //The touchview file already renamed, no need to update, grab the download signature
                            //and put in the response
                            //Delete the temp file...that way if the background process renders it again it will
                            //be re-named and returned as the response
                            touchviewTempFile.delete();

                            observer.finishedScreenFile(request.getTouchscreensDirectoryPath() + File.separator + newFileName + FileType.TOUCHVIEW.extension(), false, false);
                        } else {
                            //We haven't yet rendered the touchview under the re-named file name, so do so
                            renderTouchview(request, response, newestVersionInSal, newFileName, createdBy);
                        }
                    }
                }
                //Always check for a new Bacview and Driver, we need to kick these off to be done in the background
                renderBacview(request, response, newestVersionInSal, newFileName, createdBy);
                renderDriver(request, response, newestVersionInSal);
            } else if (newestVersionInSal.hasBacviewFile() || newestVersionInSal.hasBacviewText()) {
                //See if the file exist at the path it had in the backup prior to this update.
                //It should exist since we auto-update in the background.
                File requestedBacviewFile = new File(request.getBacviewsDirectoryPath(), newFileName + FileType.BACVIEW.extension());
                if (!requestedBacviewFile.exists()) {
                    renderBacview(request, response, newestVersionInSal, newFileName, createdBy);
                } else {
                    //Render the bacview in the temporary directory so we can compare to the file the user had (screenFilePath).
                    //The bacview is rendered in the temp directory.
                    renderBacviewInTempDirectory(newFileName, newestVersionInSal, response, createdBy);
                    File bacviewTempFile = new File(response.getScreenFileFullPath());

                    if (doSignaturesMatch(requestedBacviewFile, bacviewTempFile, Service.Type.BACVIEW)) {
                        // Then the latest version we have is the same as the file the user had in their application.
                        // Therefore there is no need to update and we can just use the requested file as the response.
                        bacviewTempFile.delete();

                        observer.finishedScreenFile(requestedBacviewFile.getCanonicalPath(), false, false);
                        updateResponse(response, Service.Type.BACVIEW, requestedBacviewFile.getCanonicalPath(), false);

                    } else {
                        //In this case, the user had a newer version than we have stored at this temp directory...we cannot
                        //overwrite this file, therefore we re-name the incoming file.
                        String tempDownloadSignature = getDownloadSignature(bacviewTempFile, Service.Type.BACVIEW);
                        newFileName = newFileName + "#" + tempDownloadSignature;

                        //See if this re-naming has been done earlier, if so then having received the file from the user
                        //it means we have the latest version, so don't render a file, just use the existing re-named file as the response
                        File renamedBacviewFile = new File(request.getBacviewsDirectoryPath(), newFileName + FileType.BACVIEW.extension());
                        if (renamedBacviewFile.exists()) {
                            //This file was already re-named, nothing to be done here
                            //The bacview file already renamed, no need to update, grab the download signature
                            //and put in the response
                            //Delete the temp file...that way if the background process renders it again it will
                            //be re-named and returned as the response
                            bacviewTempFile.delete();
                            observer.finishedScreenFile(request.getBacviewsDirectoryPath() + File.separator + newFileName + FileType.BACVIEW.extension(), false, false);
                        } else {
                            //We haven't yet rendered the bacview under the re-named file name, so do so
                            renderBacview(request, response, newestVersionInSal, newFileName, createdBy);
                        }
                    }
                }
                //Always check for a new Driver, we need to kick these off to be done in the background.
                renderDriver(request, response, newestVersionInSal);
            }
        } else {
            //Since the newer version of the project equipment isn't available on the server, this current file must be put out to the
            //indicated file path, i.e shared libraries of logic, graphic, etc
            String fileGroupBaseName = getFileGroupBaseName(request.getEquipmentFilePath(), request.getViewFilePath(), request.getScreenFilePath());
            // Each render skips files that already exist, so only missing members of the file
            // group are created in the shared directories.
            renderLogic(request, response, newestVersionInSal, fileGroupBaseName, createdBy);
            renderView(request, response, newestVersionInSal, fileGroupBaseName, createdBy);
            renderTouchview(request, response, newestVersionInSal, fileGroupBaseName, createdBy);
            renderBacview(request, response, newestVersionInSal, fileGroupBaseName, createdBy);
            renderDriver(request, response, newestVersionInSal);
        }
        response.setFoundNewerVersion(newVersion);
        response.setRenderSuccessful(true);
    }

    /**
     * This method attempts to locate a matching Driver to the one from the client.
     *
     * If one is found, put it in the response so that the client can get it.
     * @param driverFilePath The path to the driver
     * @param request The request information
     * @param response The response the renderer is to modify
     */
    private void updateBasedOnDriver(String driverFilePath, ServerSideRequest request, ServerSideResponse response) {
        boolean foundNewVersion = false;

        FileConnectionPool connectionPool = connection.getConnection();
        // The driver is looked up by file name only, with the directory dropped from the client's
        // path.
        Driver driver = connectionPool.getLatestDriverByFileName(FilenameUtils.getName(driverFilePath));

        if(driver != null) {
            String driverFullPath = request.getDriversDirectoryPath() + File.separator + driver.getName();
            BaseRequest driverRequest = addDriverRequest(response, driver, driverFullPath);
            if(driverRequest != null) {
                foundNewVersion = true;
                renderer.render();
                validateRequests(response);
                renderer.clearAllRequests();
                observer.finishedDriver(driverRequest.getResult().getActualDestinationFile().getPath() , true, false);
            }
            else {
                observer.finishedDriver(driverFullPath, false, false);
            }

            //If we found a driver then things went successfully
            response.setRenderSuccessful(true);
        }
        else {
            response.setRenderSuccessful(false);
        }

        response.setFoundNewerVersion(foundNewVersion);
    }

    private void renderCCNRequest(ServerSideRequest request, ServerSideResponse response) {
    	Equipment equipment = getEquipment(request, response);
    	
    	// Proceed only if we have valid equipment!
        if (equipment != null) {
            equipment.setMetric(request.isMetric());
            equipment.setLocale(LanguageManager.createLocaleFromString(request.getLocale()));
        	        	
        	response.setGeneric(equipment.isGeneric());
        	
            // Just render as we were told to...
            String equipmentName = getEquipmentName(equipment, request.getCcnProperties());
            renderInternal(request, response, equipment, equipmentName);	            

        	// Populate response with some information
            response.setEquipmentDescription(equipment.getDisplayName());
            response.setEquipmentModel(getEquipmentModel(equipment));

	        response.setRenderSuccessful(true);
        }
    }

    private void renderInternal(ServerSideRequest request, ServerSideResponse response, Equipment equipment, String equipmentName) {
        String createdBy = "CcnAutoDiscover";
        // Prepare the requests
        BaseRequest logicRequest = null;
        if (equipment.hasLogic()){
        	String logicFullPath = request.getProgramsDirectoryPath() + File.separator + equipmentName + FileType.EQUIPMENT.extension();
        	logicRequest = addLogicRequest(response, equipment, logicFullPath, createdBy);
        }        

        BaseRequest viewRequest = null;
        if (equipment.hasGraphic()) {
        	String viewFullPath = request.getGraphicsDirectoryPath() + File.separator + equipmentName + FileType.VIEW.extension();
        	viewRequest = addViewRequest(request, response, equipment, viewFullPath, createdBy);
        }        

        BaseRequest touchviewRequest = null;
        if (equipment.hasEquipmentTouch()) {
        	String touchviewFullPath = request.getTouchscreensDirectoryPath() + File.separator + equipmentName + FileType.TOUCHVIEW.extension();
        	touchviewRequest = addTouchviewRequest(response, equipment, touchviewFullPath, createdBy);
        }

        BaseRequest bacviewRequest = null;
        if (equipment.hasBacviewFile() || equipment.hasBacviewText()) {
        	String bacviewFullPath = request.getBacviewsDirectoryPath() + File.separator + equipmentName + FileType.BACVIEW.extension();
        	bacviewRequest = addBacviewRequest(response, equipment, bacviewFullPath, createdBy);
        }

        BaseRequest driverRequest = null;
        if (equipment.hasDriver()) {
        	String driverFullPath = request.getDriversDirectoryPath() + File.separator + equipment.getSelectedDriverName();
        	driverRequest = addDriverRequest(response, equipment, driverFullPath);
        }
        

        // Render!
        renderer.render();
        
        // Adjust response based on results of rendering
        validateRequests(response);

        // remove all requests and get ready for more work
        renderer.clearAllRequests();

        // Generic here means only the type "ccn_generic_device", compared ignoring case. This is
        // separate from the isGeneric flag sent in the response.
        boolean isGeneric = isEquipmentGeneric(equipment);
      
        // A null request means the file already existed, so no notification is sent for it on this
        // path.
        if (logicRequest != null){
        	observer.finishedLogic(logicRequest.getResult().getActualDestinationFile().getPath(), true, isGeneric);
        }
        if (viewRequest != null){
        	observer.finishedView(viewRequest.getResult().getActualDestinationFile().getPath(), true, isGeneric);
        }
        if (touchviewRequest != null){
        	observer.finishedScreenFile(touchviewRequest.getResult().getActualDestinationFile().getPath(), true, isGeneric);
        }
        if (bacviewRequest != null){
        	observer.finishedScreenFile(bacviewRequest.getResult().getActualDestinationFile().getPath(), true, isGeneric);
        }
        if (driverRequest != null){
        	observer.finishedDriver(driverRequest.getResult().getActualDestinationFile().getPath(), true, isGeneric);
        }
    }

    /**
     * Adds a logic request to render this newer version of the equipment.
     * @param request The rendering information about the request
     * @param response The response the renderer is to modify
     * @param equipment The equipment
     * @param fileName The file name
     * @param createdBy The description of the creator
     */
    private void renderLogic(ServerSideRequest request, ServerSideResponse response, Equipment equipment,
                             String fileName, String createdBy) {
        if (equipment.hasLogic()){
            String logicFullPath = request.getProgramsDirectoryPath() + File.separator + fileName + FileType.EQUIPMENT.extension();
            BaseRequest logicRequest = addLogicRequest(response, equipment, logicFullPath, createdBy);

            // A null request means the file already existed. The observer is still told about that
            // path, with generated set to false.
            if (logicRequest != null) {
                // Each kind is rendered and cleared on its own, so the queue holds only this one
                // request.
                renderer.render();
                validateRequests(response);

                renderer.clearAllRequests();

                //The equipment used is not generic as we are discovering and this is a newer version than the one in the backup
                //so there is definitely a newer version
                observer.finishedLogic(logicRequest.getResult().getActualDestinationFile().getPath(), true, false);
            }
            else {
                observer.finishedLogic(logicFullPath, false, false);
            }
        }
    }


    /**
     * Adds a view request to render this newer version of the equipment.
     * @param request The rendering information about the request
     * @param response The response the renderer is to modify
     * @param equipment The equipment
     * @param fileName The file name
     * @param createdBy The description of the creator
     */
    private void renderView(ServerSideRequest request, ServerSideResponse response, Equipment equipment,
                             String fileName, String createdBy) {
        if (equipment.hasGraphic()) {
            String viewFullPath = request.getGraphicsDirectoryPath() + File.separator + fileName + FileType.VIEW.extension();
            BaseRequest viewRequest = addViewRequest(request, response, equipment, viewFullPath, createdBy);
            if (viewRequest != null) {
                renderer.render();
                validateRequests(response);
                renderer.clearAllRequests();

                //The equipment used is not generic as we are discovering and this is a newer version than the one in the backup
                //so there is definitely a newer version
                observer.finishedView(viewRequest.getResult().getActualDestinationFile().getPath(), true, false);
            }
            else {
                observer.finishedView(viewFullPath, false, false);
            }
        }
    }

    /**
     * Adds a Bacview request to render this newer version of the equipment.
     * @param request The rendering information about the request
     * @param response The response the renderer is to modify
     * @param equipment The equipment
     * @param fileName The file name
     * @param createdBy The description of the creator
     */
    private void renderBacview(ServerSideRequest request, ServerSideResponse response, Equipment equipment,
                            String fileName, String createdBy) {
        if (equipment.hasBacviewFile() || equipment.hasBacviewText()) {
            String bacviewFullPath = request.getBacviewsDirectoryPath() + File.separator + fileName + FileType.BACVIEW.extension();
            BaseRequest bacviewRequest = addBacviewRequest(response, equipment, bacviewFullPath, createdBy);

            if (bacviewRequest != null) {
                renderer.render();
                validateRequests(response);

                renderer.clearAllRequests();

                //The equipment used is not generic as we are discovering and this is a newer version than the one in the backup
                //so there is definitely a newer version
                observer.finishedScreenFile(bacviewRequest.getResult().getActualDestinationFile().getPath(), true, false);
            }
            else {
                observer.finishedScreenFile(bacviewFullPath, false, false);
            }
        }
    }

    /**
     * Adds a Touchview request to render this newer version of the equipment.
     * @param request The rendering information about the request
     * @param response The response the renderer is to modify
     * @param equipment The equipment
     * @param fileName The file name
     * @param createdBy The description of the creator
     */
    private void renderTouchview(ServerSideRequest request, ServerSideResponse response, Equipment equipment,
                               String fileName, String createdBy) {
        if (equipment.hasEquipmentTouch()) {
            String touchviewFullPath = request.getTouchscreensDirectoryPath() + File.separator + fileName + FileType.TOUCHVIEW.extension();
            BaseRequest touchviewRequest = addTouchviewRequest(response, equipment, touchviewFullPath, createdBy);

            if (touchviewRequest != null) {
                renderer.render();
                validateRequests(response);

                renderer.clearAllRequests();

                //The equipment used is not generic as we are discovering and this is a newer version than the one in the backup
                //so there is definitely a newer version
                observer.finishedScreenFile(touchviewRequest.getResult().getActualDestinationFile().getPath(), true, false);
            }
            else {
                observer.finishedScreenFile(touchviewFullPath, false, false);
            }
        }
    }

    /**
     * Adds a Driver request to render this newer version of the equipment.
     * @param request The rendering information about the request
     * @param response The response the renderer is to modify
     * @param equipment The equipment
     */
    private void renderDriver(ServerSideRequest request, ServerSideResponse response, Equipment equipment) {
        if(equipment.hasDriver()) {
            String currentDriverFileName = FilenameUtils.getName(FilenameUtils.removeExtension(request.getDriverFilePath()));
            // An empty driver path keeps the equipment's current selected driver.
            if (currentDriverFileName.length() > 0) {
                // The driver family is everything before the last '_'. Example:
                // "C:/drivers/abc_12.driver" gives "abc_12" and then "abc". Both this name and
                // every valid driver name must contain '_', or substring throws.
                String currentDriverPrefix = currentDriverFileName.substring(0, currentDriverFileName.lastIndexOf('_'));
                // The loop does not stop at a match, so if several valid drivers share the prefix,
                // the last one listed becomes the selected driver.
                for (String driverName : equipment.getValidDriverNames()) {
                    if (driverName.substring(0, driverName.lastIndexOf('_')).equals(currentDriverPrefix))
                        equipment.setSelectedDriverName(driverName);
                }
            }
            String driverFullPath = request.getDriversDirectoryPath() + File.separator + equipment.getSelectedDriverName();
            BaseRequest driverRequest = addDriverRequest(response, equipment, driverFullPath);
            if (driverRequest != null) {
                renderer.render();
                validateRequests(response);

                renderer.clearAllRequests();

                //The equipment used is not generic as we are discovering and this is a newer version than the one in the backup
                //so there is definitely a newer version
                observer.finishedDriver(driverRequest.getResult().getActualDestinationFile().getPath(), true, false);
            }
            else {
                observer.finishedDriver(driverFullPath, false, false);
            }
        }
    }

    /**
     * This method renders the logic file associated with the fileName and the equipment (the equipment may have been selected
     * prior to the newer version being found, that is why we pass this in)
     * associated with this logic in the indicated temporary directory.  The temporary directory is determined by the environment that
     * the server is running on, the point is that we want this file compared to another file in a different temporary directory.
     * Context: This method is used to just get the logic which would be used to update the user's version of the logic so that it
     * can be compared with their version of logic.  This method puts the logic from the user's version at fileName in the temporary
     * directory and we are also creating, in this method call, logic.  If we have the response's indicate the path to the newly
     * create logic we can renderer any needed views, etc with the link to this new logic using the canonical path.  The canonical
     * path in this case is the path to the temporary directory.
     * @param fileName The file name
     * @param equipment The equipment associated with the logic to render
     * @param response The response to put information about the rendered logic file
     * @param createdBy An indicator of how this logic was created
     */
    private void renderLogicInTempDirectory(String fileName, Equipment equipment, ServerSideResponse response, String createdBy) {
        // The temp copy is placed in the JVM temp directory under the same file name, so it can be
        // compared by signature with the client's copy.
        String tempDirPath = System.getProperty("java.io.tmpdir");
        String logicFullPath = tempDirPath + File.separator + fileName + FileType.EQUIPMENT.extension();
        // If the temp file already exists, no render is queued, and the existing file is what gets
        // compared.
        addLogicRequest(response, equipment, logicFullPath, createdBy);

        renderer.render();
        validateRequests(response);
        renderer.clearAllRequests();
    }

    /**
     * This method renders the view file associated with the fileName and the equipment in the indicated temporary directory.
     * The temporary directory is determined by the environment that the server is running on, the point is that we want this
     * file compared to another file in a different temporary directory.
     * Context: This method is used to just get the view which would be used to update the user's version of the view so that it can be
     * compared with their version of view.  This method puts the view from the user's version at fileName in the temporary
     * directory and we are also creating, in this method call, the view.  If we have the response's indicate the path to the newly
     * create view we can renderer any needed views, etc with the link to this new view using the canonical path.
     * The canonical path in this case is the path to the temporary directory.
     * @param fileName The file name
     * @param equipment The equipment associated with the view to render
     * @param request The rendering information about the request
     * @param response The response to put information about the rendered view file
     * @param createdBy An indicator of how this view was created
     */
    private void renderViewInTempDirectory(String fileName, Equipment equipment, ServerSideRequest request,
            ServerSideResponse response, String createdBy) {
        String tempDirPath = System.getProperty("java.io.tmpdir");
        String viewFullPath = tempDirPath + File.separator + fileName + FileType.VIEW.extension();
        addViewRequest(request, response, equipment, viewFullPath, createdBy);

        renderer.render();
        validateRequests(response);
        renderer.clearAllRequests();
    }

    /**
     * This method renders the bacview file associated with the fileName and the equipment in the indicated temporary directory.
     * The temporary directory is determined by the environment that the server is running on, the point is that we want this
     * file compared to another file in a different temporary directory.
     * Context: This method is used to just get the bacview which would be used to update the user's version of the bacview so that it can be
     * compared with their version of bacview.  This method puts the bacview from the user's version at fileName in the temporary
     * directory and we are also creating, in this method call, the bacview.  If we have the response's indicate the path to the newly
     * created bacview we can renderer any needed views, etc with the link to this new bacview using the canonical path.
     * The canonical path in this case is the path to the temporary directory.
     * @param fileName The file name
     * @param equipment The equipment associated with the bacview to render
     * @param response The response to put information about the rendered bacview file
     * @param createdBy An indicator of how this bacview was created
     */
    private void renderBacviewInTempDirectory(String fileName, Equipment equipment, ServerSideResponse response, String createdBy) {
        String tempDirPath = System.getProperty("java.io.tmpdir");
        String bacviewFullPath = tempDirPath + File.separator + fileName + FileType.BACVIEW.extension();
        addBacviewRequest(response, equipment, bacviewFullPath, createdBy);

        renderer.render();
        validateRequests(response);
        renderer.clearAllRequests();
    }

    /**
     * This method renders the touchview file associated with the fileName and the equipment in the indicated temporary directory.
     * The temporary directory is determined by the environment that the server is running on, the point is that we want this
     * file compared to another file in a different temporary directory.
     * Context: This method is used to just get the touchview which would be used to update the user's version of the touchview so that it can be
     * compared with their version of touchview.  This method puts the touchview from the user's version at fileName in the temporary
     * directory and we are also creating, in this method call, the touchview.  If we have the response's indicate the path to the newly
     * create touchview we can renderer any needed views, etc with the link to this new touchview using the canonical path.
     * The canonical path in this case is the path to the temporary directory.
     * @param fileName The file name
     * @param equipment The equipment associated with the touchview to render
     * @param response The response to put information about the rendered touchview file
     * @param createdBy An indicator of how this touchview was created
     */
    private void renderTouchviewInTempDirectory(String fileName, Equipment equipment, ServerSideResponse response, String createdBy) {
        String tempDirPath = System.getProperty("java.io.tmpdir");
        String touchviewFullPath = tempDirPath + File.separator + fileName + FileType.TOUCHVIEW.extension();
        addTouchviewRequest(response, equipment, touchviewFullPath, createdBy);

        renderer.render();
        validateRequests(response);
        renderer.clearAllRequests();
    }
    
	private String getEquipmentModel(Equipment equipment) {
		String model = "Unknown";
		
		// Only look at model if NOT generic
		if (equipment.isGeneric()) {
			return model;
		}
		
		// Only the first CCN property's model is reported. Generic equipment, or equipment without
		// properties, reports "Unknown".
		List<CcnPicProperties> properties = CcnPropertiesHelper.getCcnProperties(equipment.getConnection(), equipment);
		if (!properties.isEmpty()) {
			model = properties.get(0).getModel();
		}
    	
    	return model;
    }
    
    /** 
     * Queues a logic request unless the logic file already exists.
     * @param response
     * @param equipment
     * @param equipmentFullPath
     * @param createdBy 
     * @return The queued request, or null if the file already exists
     */
    private BaseRequest addLogicRequest(ServerSideResponse response, Equipment equipment, String equipmentFullPath, String createdBy) {
    	logger.logMessage("Rendering logic " + equipmentFullPath);

    	BaseRequest logicRequest = null;
		// An existing destination file is never overwritten. Returning null tells callers that no
		// render is needed and that the response already holds the existing path with generated
		// set to false.
		if(!new File(equipmentFullPath).exists()){
			logicRequest = makeLogicRequest(equipment, equipmentFullPath, createdBy);
			renderer.addRequest(logicRequest);
		} else {
	    	response.setLogicFullPath(equipmentFullPath);
	    	response.setLogicGenerated(false);
		}    				
		
		return logicRequest;
	}
    
    private BaseRequest addViewRequest(ServerSideRequest request, ServerSideResponse response,
                                       Equipment equipment, String viewFullPath, String createdBy) {
    	logger.logMessage("Rendering view " + viewFullPath);
    	
		BaseRequest viewRequest = null;
		if(!new File(viewFullPath).exists()){
			viewRequest = makeViewRequest(equipment, viewFullPath, request.getGraphicIdentifier(), createdBy);
			renderer.addRequest(viewRequest);
		} else {
			response.setViewFullPath(viewFullPath);
	    	response.setViewGenerated(false);
		}
		
		return viewRequest;
    }
    
    private BaseRequest addBacviewRequest(ServerSideResponse response, Equipment equipment, String bacviewFullPath, String createdBy) {
    	logger.logMessage("Rendering bacview " + bacviewFullPath);
    	
		BaseRequest bacviewRequest = null;
		if(!new File(bacviewFullPath).exists()){
			bacviewRequest = makeBacviewRequest(equipment, bacviewFullPath, createdBy);
			renderer.addRequest(bacviewRequest);
		} else {
			response.setScreenFileFullPath(bacviewFullPath);
	    	response.setScreenFileGenerated(false);
		}
		
		return bacviewRequest;
    }

    private BaseRequest addTouchviewRequest(ServerSideResponse response, Equipment equipment, String touchviewFullPath, String createdBy) {
        logger.logMessage("Rendering equipment touch " + touchviewFullPath);

        BaseRequest touchviewRequest = null;
        if(!new File(touchviewFullPath).exists()){
            touchviewRequest = makeTouchviewRequest(equipment, touchviewFullPath, createdBy);
            renderer.addRequest(touchviewRequest);
        } else {
            response.setScreenFileFullPath(touchviewFullPath);
            response.setScreenFileGenerated(false);
        }

        return touchviewRequest;
    }

    private BaseRequest addDriverRequest(ServerSideResponse response, Instance instance, String driverFullPath) {
    	logger.logMessage("Retrieving driver " + driverFullPath);
    	
    	BaseRequest driverRequest = null;
    	
    	File driverFile = new File(driverFullPath);
    	// The discovered-driver name inserts the suffix before the driver extension.
    	// String.replace substitutes every occurrence of the extension text in the path, not only
    	// the final one.
    	String discoveredDriverName = driverFullPath.replace(FileType.DRIVER.extension(), RefName.DISCOVERED_DRIVER_SUFFIX + FileType.DRIVER.extension());
    	File discoveredDriverFile = new File(discoveredDriverName);
    	// Look for exact version match
    	if(!driverFile.exists() && !discoveredDriverFile.exists()){
	    	if (instance instanceof Driver) {
	    		driverRequest = makeDriverRequest((Driver)instance, driverFullPath);
	    	} else if (instance instanceof Equipment) {
	    		driverRequest = makeDriverRequest((Equipment)instance, driverFullPath);
	    	}
			renderer.addRequest(driverRequest);
		} else {
	    	response.setDriverGenerated(false);
	    	if (driverFile.exists()) {
	    		response.setDriverFullPath(driverFullPath);
	    	} else {
	    		response.setDriverFullPath(discoveredDriverName);
	    	}
		}      
		
		return driverRequest;
    }

	private BaseRequest makeLogicRequest(Equipment equipment, String path, String createdBy) {
		ConnectionInfo connectionInfo = equipment.getConnection().getConnectionInfo();

		boolean shouldEnableTrendHistorian = connectionInfo.shouldEnableTrendHistorian();
		boolean shouldRemoveEquipmentPreview = connectionInfo.shouldRemoveEquipmentPreview();
		boolean shouldSaveAsPreFiveZeroVersion = connectionInfo.shouldSaveAsPreFiveZeroVersion();

    	LogicServiceRequest logicRequest = new LogicServiceRequest(equipment.getConnection(), renderer.getRendererObserver());

    	logicRequest.initialize(equipment, new File(path), false, createdBy, shouldEnableTrendHistorian,
			shouldRemoveEquipmentPreview, connectionInfo.getSupportedVendors(), connectionInfo.getPermissionsId(),
			shouldSaveAsPreFiveZeroVersion);
        // No control program is made, and compile errors are checked. With errors, no equipment
        // file is written and the request reports failure.
        logicRequest.setMakeControlProgram(false);
        logicRequest.setValidateForCompileErrors(true);
        logicRequest.setGenerateEquipmentFileWhenErrorsExist(false);

    	return logicRequest;
	}

	private BaseRequest makeViewRequest(Equipment equipment, String path, GraphicIdentifier identifier, String createdBy) {
		com.callazo.salamander.foundation.connection.SalConnection eqConnection = equipment.getConnection();
		ConnectionInfo connectionInfo = eqConnection.getConnectionInfo();

		ViewServiceRequest viewServiceRequest = new ViewServiceRequest(eqConnection, renderer.getRendererObserver(),
				createdBy, ViewType.expressArea, connectionInfo.getSupportedVendors(),
				connectionInfo.getPermissionsId(), connectionInfo.shouldSaveAsPreFiveZeroVersion(), false);
		File destinationFile = new File(path);

		ViewSize viewSize = eqConnection.isEquipmentViewLarge(equipment.getType(), equipment.getVersion(), identifier)? ViewSize.large : ViewSize.small;
		// Only CCN discovery renders get a fixed custom size. The large-or-small decision only
		// chooses which preset to use. Other callers, such as OpenUpdate, keep the large or small
		// size. The creator name is compared ignoring case.
		if ("CcnAutoDiscover".equalsIgnoreCase(createdBy)) {
			// for CcnAutoDiscover views we want custom view size
			if (viewSize == ViewSize.small) {
				viewServiceRequest.setWidth(ExpressAreaView.CCN_EXPRESS_VIEW_SMALL_SIZE.width);
				viewServiceRequest.setHeight(ExpressAreaView.CCN_EXPRESS_VIEW_SMALL_SIZE.height);
			} else {
				viewServiceRequest.setWidth(ExpressAreaView.CCN_EXPRESS_VIEW_LARGE_SIZE.width);
				viewServiceRequest.setHeight(ExpressAreaView.CCN_EXPRESS_VIEW_LARGE_SIZE.height);
			}
			viewSize = ViewSize.custom;
		}
		viewServiceRequest.initialize(equipment, destinationFile, viewSize, false, identifier, connectionInfo.sizeGraphicBasedOnBackground());
		viewServiceRequest.setViewIsLockedFromUser(connectionInfo.lockView());
		return viewServiceRequest;
	}

	private BaseRequest makeBacviewRequest(Equipment equipment, String path, String createdBy) {
		com.callazo.salamander.foundation.connection.SalConnection eqConnection = equipment.getConnection();

		BacviewServiceRequest bacviewServiceRequest = new BacviewServiceRequest(eqConnection, renderer.getRendererObserver(), false, createdBy);

		File destinationFile = new File(path);
		bacviewServiceRequest.initialize(equipment, null, destinationFile);
		return bacviewServiceRequest;
	}

	private BaseRequest makeTouchviewRequest(Equipment equipment, String path, String createdBy) {
		com.callazo.salamander.foundation.connection.SalConnection eqConnection = equipment.getConnection();

		TouchviewServiceRequest touchviewServiceRequest = new TouchviewServiceRequest(eqConnection, renderer.getRendererObserver(), false, createdBy);

		File destinationFile = new File(path);
		touchviewServiceRequest.initialize(equipment, destinationFile);
		return touchviewServiceRequest;
	}

	private BaseRequest makeDriverRequest(Equipment equipment, String path) {
		File destinationFile = new File(path);
    	return new DriverServiceRequest(equipment, renderer.getRendererObserver(), destinationFile);
	}
	
    private BaseRequest makeDriverRequest(Driver driver, String path) {
    	File destinationFile = new File(path);
    	return new DriverServiceRequest(driver, renderer.getRendererObserver(), destinationFile);
    }

    private void validateRequests(ServerSideResponse response) {
        List<BaseRequest> requests = renderer.getRequests();

        for (BaseRequest request : requests) {

            RendererResult result = request.getResult();

            // Failed requests are only logged and printed, so the response keeps whatever path an
            // earlier step set for that file kind.
            if (!result.wasSuccessful()) {
                logger.logMessage("Request for " + request.getDestinationFile() + " failed ");

                String message = result.getUserDisplayableMessage(null);
                if (message != null) {
                    System.out.println(message);
                }

                Exception exception = result.getException();
                if(exception != null) {
                    exception.printStackTrace();
                }
                
                // do not add to response
            } else {
            	// add result to response
            	
            	try {
            		String filePath = result.getActualDestinationFile().getCanonicalPath();
            	
					switch (result.getType()) {
					    case LOGIC:
					    	response.setLogicFullPath(filePath);
					    	response.setLogicGenerated(true);
					    	break;
					    case VIEW:
					    	response.setViewFullPath(filePath);
					    	response.setViewGenerated(true);
					    	break;
					    case TOUCHVIEW:
					    	response.setScreenFileFullPath(filePath);
					    	response.setScreenFileGenerated(true);
					    	break;
					    case BACVIEW:
                            //Only allow a bacview if there isn't a touchview, as both share the screen file slot of the response
                            //Only allow the first bacview to be put in the response if there are two bacview requests
                            if(!response.isScreenFileGenerated()) {
                                response.setScreenFileFullPath(filePath);
                                response.setScreenFileGenerated(true);
                            }
					    	break;
					    case DRIVER:
					    	response.setDriverFullPath(filePath);
					    	response.setDriverGenerated(true);
					    	break;
	                    default:
	                    	break;
					}
				} catch (IOException e) {
					CJProduct.logFault(e.getMessage(), e);
				}finally{
					// Every successful logic result has its control program closed here, even when
					// resolving the canonical path fails. Errors from closing are ignored.
					if(result instanceof LogicServiceResult){
						LogicServiceResult logicResult = (LogicServiceResult)result;
						try{
							logicResult.getControlProgram().close();
						}catch (Exception e){
						}
					}
				}
            }
        }
    }

    private boolean doSignaturesMatch(File file1, File file2, Service.Type fileType) {
        String file1Signature = getDownloadSignature(file1, fileType);
        String file2Signature = getDownloadSignature(file2, fileType);

        // Two null signatures do not match, so unreadable files are always treated as different.
        return ((file1Signature != null) && file1Signature.equals(file2Signature));
    }

    private String getDownloadSignature(File file, Service.Type fileType) {
        String downloadSignature = null;

        try {
            // DRIVER has no case, so a driver signature is always null. Any read failure also
            // yields null.
            switch (fileType) {
                case LOGIC:
                    LogicBuilderFileInfo.EquipmentFileInfo fileInfo
                            = LogicBuilderFileInfo.readFileInfo(file);
                    // The logic signature is the file's integer signature in hex, for example 255
                    // gives "ff". The view signatures are the raw entry bytes decoded with the
                    // platform default charset.
                    downloadSignature = Integer.toString(fileInfo.getDownloadSignature().intValue(), 16);
                    break;
                case VIEW:
                    ViewBundle viewBundle = new ViewBundle(file, new SalamanderZipStreamInputterInteraction());
                    EntryInputStreamInfo entryInfo = viewBundle.getEntry(Entry.download_signature);
                    downloadSignature = new String(StringUtility.getBytesFromInputStream(entryInfo.inputStream));
                    break;
                case TOUCHVIEW:
                    TouchviewBundle touchviewBundle = new TouchviewBundle(file, new SalamanderZipStreamInputterInteraction());
                    entryInfo = touchviewBundle.getEntry(Entry.download_signature);
                    downloadSignature = new String(StringUtility.getBytesFromInputStream(entryInfo.inputStream));
                    break;
                case BACVIEW:
                    BacviewBundle bacviewBundle = new BacviewBundle(file, new SalamanderZipStreamInputterInteraction());
                    entryInfo = bacviewBundle.getEntry(Entry.download_signature);
                    downloadSignature = new String(StringUtility.getBytesFromInputStream(entryInfo.inputStream));
                    break;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return downloadSignature;
    }

    /**
     * Updates the fileType fullPath with filePath and the wasGenerated with the boolean, in particular
     * if the Touchview type is the response type, then the fileType Bacview is mentioned in the
     * response as well so that the client understands both types are updated.
     * Note: The bacview update is indicated in the response since it is ambiguous how it was
     *       updated from the response and trying to update the bacview will conflict with an update
     *       to the touchview.  Therefore, only set the bacvew full path only if a touchview has not
     *       already been put in the response.
     * @param response The response form the server to alert the client as to where its equipment may be located
     * @param fileType The file type of the updated file type Logic, View, Touchview,Bacview, or Driver
     * @param filePath The file path to put in the response indicating where the indicated fileType is
     * @param wasGenerated Indicates if the file was generated or obtained from the backup client path
     */
    private void updateResponse(ServerSideResponse response, Service.Type fileType, String filePath, boolean wasGenerated) {

        switch (fileType) {
            case LOGIC:
                response.setLogicGenerated(wasGenerated);
                response.setLogicFullPath(filePath);
                break;
            case VIEW:
                response.setViewGenerated(wasGenerated);
                response.setViewFullPath(filePath);
                break;
            case TOUCHVIEW:
                response.setScreenFileGenerated(wasGenerated);
                response.setScreenFileFullPath(filePath);
                break;
            case BACVIEW:
                // Same rule as in validateRequests: a bacview takes the screen-file slot only if
                // no generated screen file is already there.
                if(!response.isScreenFileGenerated()) {
                    response.setScreenFileGenerated(wasGenerated);
                    response.setScreenFileFullPath(filePath);
                }
                break;
            case DRIVER:
                response.setDriverGenerated(wasGenerated);
                response.setDriverFullPath(filePath);
        }
    }
    
  private boolean isEquipmentGeneric(Equipment equipment) {
		String type = equipment.getType();
		
		return type.equalsIgnoreCase("ccn_generic_device");
	}	
  
    
    private Equipment getEquipment(ServerSideRequest request, ServerSideResponse response) {
        Equipment myEquipment = null;
        try {
            FileConnectionPool connectionPool = connection.getConnection();

            Locale locale = LanguageManager.createLocaleFromString(request.getLocale());
            String referenceName = request.getReferenceName();
            // A non-blank reference name selects the exact requested version. Otherwise the
            // equipment is derived from the CCN PIC properties.
            if(referenceName != null && !"".equals(referenceName.trim())) {
                myEquipment = connectionPool.getEquipmentFromReferenceName(referenceName, request.getVersion(), locale);
            } else {
                myEquipment = getEquipmentFromPicType(request, connectionPool, locale);
            }
            // Anything not found by reference name or PIC type falls back to the generic CCN
            // device in the requested locale.
            if(myEquipment == null) {
                myEquipment = connectionPool.getEquipmentFromReferenceName("ccn_generic_device", locale);
            }
            
            outputGetEquipmentResult(response, myEquipment);
        } catch (Exception e) {
            response.setMessage("An error occurred during equipment generation: " + e.getMessage());
            e.printStackTrace();
        }
        return myEquipment;
    }

    private void outputGetEquipmentResult(ServerSideResponse response, Equipment myEquipment) {
        if (myEquipment != null) {
            logger.logMessage("** Equipment - Name: [" + myEquipment.getDisplayName() + "] Type: [" + myEquipment.getTypeDisplayName() + "] Library: [" + myEquipment.getConnection().getConnectionInfo().getUniqueSalIdentifier() + "]");
        } else {
            String error = "getEquipment() Cannot find equipment; not even generic equipment";
            response.setMessage(error);
            logger.logMessage(error);
        }
    }

    private Equipment getEquipmentFromPicType(ServerSideRequest request, FileConnectionPool connectionPool,
                                              Locale locale) {
        Equipment myEquipment = null;
        List<CcnPicProperties> ccnPropertyList = getPropertiesWithAnswers(request.getCcnProperties());
        // The real PIC type is resolved from the full property list, including unanswered entries,
        // not from the filtered list.
        String picType = connection.getRealPicType(request.getCcnProperties());
        // With no answered properties, the equipment comes from the PIC type alone and no ICE
        // selections are applied.
        if(ccnPropertyList.isEmpty()) {
            myEquipment = connectionPool.getPlainEquipment(picType, locale);
        }
        else {
            // A null PIC type leaves the equipment null, and getEquipment then falls back to the
            // generic device.
            if(picType != null) {
                picType = picType.trim().toUpperCase();
                // The PIC type is trimmed and upper-cased before the case-insensitive compare. A
                // match reuses the request's cached equipment instead of querying the pool again.
                if (picType.equalsIgnoreCase(request.getCachedPicType())) {
                    myEquipment = request.getCachedEquipment();
                }
                else {
                    myEquipment = connectionPool.getEquipmentFromCcnProperties(ccnPropertyList, locale);
                }
            }
            if (myEquipment != null) {
                setICESelections(myEquipment.getConnection(), myEquipment, ccnPropertyList);
                // This must run after setICESelections. It re-applies setSelection(true, true)
                // only to ICEs that are selected once the CCN answers have been applied.
                evaluateIncludes(myEquipment);
            }
        }
        return myEquipment;
    }

    private List<CcnPicProperties> getPropertiesWithAnswers(List<CcnPicProperties> ccnPicProperties) {
        List<CcnPicProperties> answeredProperties = new ArrayList<CcnPicProperties>();
        for(CcnPicProperties ccnProperty : ccnPicProperties) {
            String data = ccnProperty.getData();
            // Properties with null, empty or whitespace-only data count as unanswered and are
            // dropped.
            if(data != null && !"".equals(data.trim())) {
                answeredProperties.add(ccnProperty);
            }
        }
        return answeredProperties;
    }

    private void evaluateIncludes(Equipment myEquipment) {
        List<ICE> iceList = myEquipment.getAllIces();
        for(ICE ice : iceList) {
            if(ice.isSelected()) {
                ice.setSelection(true, true);
            }
        }
    }

    private void setICESelections(com.callazo.salamander.foundation.connection.SalConnection connection,
                                  Equipment myEquipment, List<CcnPicProperties> ccnPropertyList) {
        for(ICE ice : myEquipment.getAllIces()) {
            CcnPicProperties iceCcnPicProperties = connection.getCcnProperties(ice);
            // ICEs whose library properties are not a valid decision keep their current selection
            // and their engineering options are not examined.
            if(iceCcnPicProperties.isValidDecision()) {
                CcnPicProperties iceFromList = getCcnProperiesFromList(iceCcnPicProperties, ccnPropertyList);
                if(iceFromList != null) {
                    ice.setSelection(true);
                    // This copies the library's hash code onto the request's property object, and
                    // getEquipmentName later builds the file name from it. Only matched properties
                    // get a code.
                    iceFromList.setHashCode(iceCcnPicProperties.getHashCode());
                } else {
                    ice.setSelection(false);
                }
                setEngineeringOptions(connection, ccnPropertyList, ice);
            }
        }
    }

    private void setEngineeringOptions(com.callazo.salamander.foundation.connection.SalConnection connection,
                                       List<CcnPicProperties> ccnPropertyList, ICE ice) {
        if(ice.hasEngineeringOptions()) {
            for (EngineeringOption engineeringOption : ice.getEngineeringOptions()) {
                CcnPicProperties optionCcnPicProperties = connection.getCcnProperties(engineeringOption);
                CcnPicProperties optionFromList = getCcnProperiesFromList(optionCcnPicProperties,
                        ccnPropertyList);
                if( optionFromList != null) {
                    String optionReferenceName = engineeringOption.getReferenceName();
                    ice.setSelectedEngineeringOption(optionReferenceName);
                    // This also records the option's hash code on the request's property object,
                    // so selected engineering options take part in the file name as well.
                    optionFromList.setHashCode(optionCcnPicProperties.getHashCode());
                }
            }
        }
    }

    private CcnPicProperties getCcnProperiesFromList(CcnPicProperties optionCcnPicProperties,
                                                     List<CcnPicProperties> ccnPicPropertiesList) {
        CcnPicProperties fromList = null;
        Iterator iterator = ccnPicPropertiesList.iterator();
        // Stops at the first entry equal to the given properties, so later duplicates in the list
        // are never matched.
        while(iterator.hasNext() && fromList == null) {
            CcnPicProperties ccnPicProperties = (CcnPicProperties)iterator.next();
            if(optionCcnPicProperties.equals(ccnPicProperties)) {
                fromList = ccnPicProperties;
            }
        }
        return fromList;
    }

    private String getEquipmentName(Equipment equipment, List<CcnPicProperties> ccnPicPropertiesList) {
        String equipmentName = equipment.getType();
        // Mod the version to create a major/minor version name concatenation
        EquipmentVersion versionHandler = new EquipmentVersion(equipment.getVersion());
        // The minor version must parse as a decimal long, or this throws NumberFormatException.
        long minorVersion = Long.parseLong(versionHandler.getMinorVersion());
        String equipmentHashCode = Long.toHexString(minorVersion);

        // Only add the major version number if we have one
        if(!versionHandler.getMajorVersion().isEmpty()) {
            long majorVersion = Long.parseLong(versionHandler.getMajorVersion());
            // The major version's hex digits go in front of the minor's with no separator, so
            // major 1 and minor 154 give "1" + "9a" = "19a".
            equipmentHashCode = Long.toHexString(majorVersion) + equipmentHashCode;
        }

        // This reads the hash codes that setICESelections and setEngineeringOptions wrote onto the
        // matched property objects. getEquipment must run first or the option segment is missing
        // from the name.
        String optionHashCode = getHashcode(ccnPicPropertiesList);
        // Add the m if metric or e if english as a suffix to make sure we find metric and english equivalent files
        String unit = "e";
        if(equipment.isMetric()) {
            unit = "m";
        }
        // The name is type, "-", the version in hex, then "e" or "m", then the option code if any,
        // then the locale, lowercased. Example: type "Foo" with major 1 and minor 154 gives "19a";
        // English units with option code "a" and locale en_US give "foo-19ae-a-en_us".
        equipmentName = equipmentName + "-" + equipmentHashCode + unit;
        if(optionHashCode.length() > 0) {
            equipmentName = equipmentName + "-" + optionHashCode;
        }
        equipmentName = equipmentName + "-" + equipment.getLocale().toString();

        return StringUtility.makeSafeFilename(equipmentName.toLowerCase());
    }

    private String getHashcode(List<CcnPicProperties> ccnPicPropertiesList) {
        String optionHashCode = "";
        long hashCode = 0;
        for(CcnPicProperties ccnPicProperties : ccnPicPropertiesList) {
            try {
                long myHashCode = Long.parseLong(ccnPicProperties.getHashCode(), 16);
                // Each parseable hash code n adds 2^n, so the sum works as a bit set of option
                // codes. Example: codes "1" and "3" give 2 + 8 = 10, written as "a". Codes that
                // are not hex are skipped. Two entries with the same code add twice, so "1" and
                // "1" give 4, the same as a single "2".
                hashCode = hashCode + (long)Math.pow(2,myHashCode);
            } catch (NumberFormatException nfe) {

            }
        }
        // With no list entries, or none with a parseable code, the result is an empty string and
        // getEquipmentName adds no option segment.
        if(hashCode > 0) {
            optionHashCode = Long.toHexString(hashCode);
        }
        return optionHashCode;
    }

    /**
     * This method gets the root element of the equipment_selections.xml entry from the equipment located at the equipment
     * path if the input path has a value.  If the equipment path has no value then the input views paths are checked to see
     * if one has a value if so, then using the indicated view entries is obtained and converted to a root element.
     * Once found, the root element is returned.
     * @param equipmentFilePath The full path to a file containing the equipment_selections.xml file eg: RooftopCompr-154e.equipment
     * @param viewFilePath The full path to a file containing the equipment_selections.xml file eg: RooftopComp-154e.graphic
     * @param screenFilePath The full path to a file containing the equipment_selections.xml file eg: RooftopComp-154e.touchview
     * @return The equipment_selections.xml root element
     */
    private Element getEquipmentBuilderXmlEntry(String equipmentFilePath, String viewFilePath, String screenFilePath) {
        Element equipmentSelectionsRoot = null;
        // The paths must not be null, since length() is called on them. The equipment file is
        // tried first, then the view, then the screen file, and the first entry found wins.
        if(equipmentFilePath.length() > 0) {
            // Equipment files keep the selections entry under source/resources/hidden. View-type
            // files keep it under additions.
            equipmentSelectionsRoot = getXmlEquipmentEntry(equipmentFilePath, "source/resources/hidden/equipmentbuilder/equipment_selections.xml");
        }
        if(equipmentSelectionsRoot == null && viewFilePath.length() > 0) {
            equipmentSelectionsRoot = getXmlViewEntry(viewFilePath, "additions/equipmentbuilder/equipment_selections.xml");
        }
        if(equipmentSelectionsRoot == null && screenFilePath.length() > 0) {
            equipmentSelectionsRoot = getXmlViewEntry(screenFilePath, "additions/equipmentbuilder/equipment_selections.xml");
        }
        return equipmentSelectionsRoot;
    }

    private String getFileGroupBaseName(String equipmentFilePath, String viewFilePath, String screenFilePath) {
        String fileGroupBaseName = null;

        // The first non-empty path decides the base name, in the order equipment, view, screen.
        // The directory and extension are stripped, so "C:/p/Foo-154e.equipment" gives "Foo-154e".
        if(equipmentFilePath != null && equipmentFilePath.length() > 0) {
            fileGroupBaseName = FileNameUtils.removeExtension(FilenameUtils.getName(equipmentFilePath));
        }
        else if(viewFilePath != null && viewFilePath.length() > 0) {
            fileGroupBaseName = FileNameUtils.removeExtension(FilenameUtils.getName(viewFilePath));
        }
        else if(screenFilePath != null && screenFilePath.length() > 0) {
            fileGroupBaseName = FileNameUtils.removeExtension(FilenameUtils.getName(screenFilePath));
        }
        return fileGroupBaseName;
    }

    private Element getXmlEquipmentEntry(String equipmentPath, String entryName)
    {
        try
        {
            File file = new File(equipmentPath);
            EquipmentBundle equipmentBundle = new EquipmentBundle(file);
            EntryInputStreamInfo entryInfo = equipmentBundle.getEntry(entryName);
            // A bundle without the entry yields null, the same as a read failure, and the caller
            // then falls back to updating by driver.
            if (entryInfo == null) return null;
            return Dom4JUtility.loadXMLDocument(entryInfo.inputStream);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private Element getXmlViewEntry(String viewPath, String entryName)
    {
        try
        {
            File file = new File(viewPath);
            Object bundle = null;
            SourceType sourceType = SourceType.getSourceType(file);
            switch (sourceType)
            {
                case Bacview:
                    bundle = new BacviewBundle(file, new SalamanderZipStreamInputterInteraction());
                    break;
                case Graphic:
                    bundle = new ViewBundle(file, new SalamanderZipStreamInputterInteraction());
                    break;
                case Touchview:
                    bundle = new TouchviewBundle(file, new SalamanderZipStreamInputterInteraction());
                    break;
            }
            // The three bundle kinds are all used through ViewBundle's getEntry. Any other source
            // type leaves the bundle null, and the exception that follows is caught below and
            // returns null.
            EntryInputStreamInfo entryInfo = ((ViewBundle)bundle).getEntry(entryName);
            if (entryInfo == null) return null;
            return Dom4JUtility.loadXMLDocument(entryInfo.inputStream);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private static void intializeHelp(boolean loadHelpContext)
    {
        try
        {
            CJProduct.init("core", loadHelpContext);
        }
        catch (IOException e)
        {
            // Keep the failure for later inspection instead of aborting startup
            startupException = e;
        }
    }

    /*******************/
    /** EBServer HOOK **/
    /*******************/
    
    public boolean shouldStartService(Service.Type service) {
        // Every renderer service is started.
        return true;
    }

    public LogicRendererAPI getLogicRenderer() {    	
        return logicAPI;
    }

    public ViewRendererAPI getViewRenderer() {
        return viewAPI;
    }

    public void startingUp() {
        logger.logMessage("Starting up rendering engine");
    }  
   
    public void startingService(Service.Type service) {
        logger.logMessage("Starting service " + service);
    }

    public void serviceError(Service.Type service, RendererResult result) {
        // Intentionally left blank
    }

    public void startupComplete() {
        logger.logMessage("Rendering Engine Startup Complete");
    }

    public boolean startToRenderFiles(List<BaseRequest> requests) {
        return true;
    }

    public void reportProgress(BaseRequest request, int percentComplete, int overallComplete) {
        // Intentionally left blank
    }

    public void requestComplete(BaseRequest request) {
        // Intentionally left blank
    }

    public void shuttingDown() {
        logger.logMessage("Shutting Down the rendering engine");
    }

    public void shutdownComplete() {
        // Intentionally left blank
    }
}
