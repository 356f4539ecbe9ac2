/*
 * Turns project and equipment data into rendering requests, runs them on a shared Renderer, and
 * returns the resulting file paths, either on disk or as web URLs under the temporary URL. Preview
 * methods render a single request through doRendering and cache the path on the Equipment or
 * PreviewManager until a "modified" flag or an empty URL forces a new render. Download methods
 * queue several requests, render them in one pass and bundle them into one zip. Every public
 * rendering path clears the renderer's request queue afterwards, and the download methods also
 * clear the set of reserved schematic file names. This stops a later bundle from picking up files
 * from an earlier call.
 */
package com.callazo.salamander.renderer;

import com.callazo.green.common.FileType;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.api.view.ViewSize;
import com.callazo.salamander.api.view.ViewType;
import com.callazo.salamander.common.FileUtility;
import com.callazo.salamander.common.ResourceLord;
import com.callazo.salamander.foundation.connection.ConnectionInfo;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.connection.SalConnectionType;
import com.callazo.salamander.foundation.project.Attachment;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.PreviewManager;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.types.Sal;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.requests.attachment.AttachmentServiceRequest;
import com.callazo.salamander.renderer.requests.driver.DriverServiceRequest;
import com.callazo.salamander.renderer.requests.logic.LogicServiceRequest;
import com.callazo.salamander.renderer.requests.schematic.SchematicServiceRequest;
import com.callazo.salamander.renderer.requests.spec.SpecServiceRequest;
import com.callazo.salamander.renderer.requests.view.BacviewServiceRequest;
import com.callazo.salamander.renderer.requests.view.TouchviewServiceRequest;
import com.callazo.salamander.renderer.requests.view.ViewServiceRequest;
import com.callazo.salamander.renderer.services.logic.LogicServiceResult;
import com.callazo.salamander.renderer.services.spec.SpecService;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RendererHelper {
    private SalConnection connection;
    private Renderer renderer;
    /**
     * File names handed out by getUniqueEquipmentFile during one download, kept so that two queued
     * schematics get distinct names before either file exists on disk; emptied at the end of each
     * download method.
     */
    private final Set<File> reservedEquipmentFiles = new HashSet<File>();

    /**
     * File name prefixes for spec sections rendered into the project temp folder; makeSpecRequest
     * makes them filename-safe, appends the file type and lower-cases the result.
     */
    public static final String TABLE_OF_CONTENTS_NAME = "toc";
    public static final String CONSISTENCY_NAME = "consistency";
    public static final String COMPLIANCE_NAME = "compliance";
    public static final String POINT_SUMMARY_NAME = "point_summary";
    public static final String GLOSSARY_NAME = "glossary";
    public static final String SEQUENCE_POINTS_NAME = "sequence_points";

    public RendererHelper(SalConnection connection, Renderer renderer) {
        this.connection = connection;
        this.renderer = renderer;
    }

    /**
     * Renders the specification section as HTML only when the PreviewManager says no cached copy
     * is in use, then stores the path and sets the flag, so later calls return the stored path
     * without rendering until the flag is cleared elsewhere. The file prefix is the cleaned
     * project name from getProjectName.
     */
    public String getSpecForPreview(Project project, boolean returnWebPath) throws Exception {
        PreviewManager previewManager = project.getPreviewManager();
        if (!previewManager.isUseCachedSpecification()) {
            String specFilePath = getSpecSectionForPreview(project, SpecService.Section.SPECIFICATION, getProjectName(project), returnWebPath);
            previewManager.setSpecificationPreviewFilePath(specFilePath);
            previewManager.setUseCachedSpecification(true);
        }
        return previewManager.getSpecificationPreviewFilePath();
    }

    /**
     * Same caching pattern as getSpecForPreview, using the "toc" prefix and the PreviewManager's
     * separate table-of-contents path and flag.
     */
    public String getTableOfContentsPreview(Project project, boolean returnWebPath) throws Exception {
        PreviewManager previewManager = project.getPreviewManager();

        if (!previewManager.isUseCachedTableOfContents()) {
            String tocFilePath = getSpecSectionForPreview(project, SpecService.Section.TOC, TABLE_OF_CONTENTS_NAME, returnWebPath);
            previewManager.setTableOfContentsPreviewFilePath(tocFilePath);
            previewManager.setUseCachedTableOfContents(true);
        }
        return previewManager.getTableOfContentsPreviewFilePath();
    }

    /**
     * Unlike the specification and table of contents, the point summary is not cached and is
     * re-rendered on every call; getGlossary behaves the same way.
     */
    public String getPointSummaryPreview(Project project, boolean returnWebPath) {
        return getSpecSectionForPreview(project, SpecService.Section.POINT_SUMMARY, POINT_SUMMARY_NAME, returnWebPath);
    }

    public String getGlossary(Project project, boolean returnWebPath) {
        return getSpecSectionForPreview(project, SpecService.Section.GLOSSARY, GLOSSARY_NAME, returnWebPath);
    }

    /**
     * Re-renders only when the equipment's schematic selections changed or no URL is stored yet;
     * otherwise it returns the stored URL. The destination comes from FileUtility's preview naming
     * with the schematic type's extension, and the modified flag is reset after rendering.
     */
    public String getSchematicImage(Equipment equipment, File destinationFolder, SchematicType schematicType, boolean shouldRemoveJobBuilderShapes, boolean makeForSpecification, boolean returnWebPath) throws Exception {
        File destinationFile = FileUtility.getFileForRenderingPreview(equipment, destinationFolder, schematicType.getFileExtension());

        if (equipment.isSelectionsModifiedForSchematic() || (equipment.getSchematicImageUrl().length() == 0)) {
            SchematicServiceRequest request = new SchematicServiceRequest(connection, renderer.getRendererObserver());
            request.initialize(equipment, destinationFile, schematicType, shouldRemoveJobBuilderShapes, makeForSpecification);
            equipment.setSchematicImageUrl(doRendering(request, returnWebPath));
            equipment.setSelectionsModifiedForSchematic(false);
        }

        return equipment.getSchematicImageUrl();
    }

    /**
     * Cached like getSchematicImage but with the graphic URL and graphic-modified flag. The
     * request is built with makePreview set to true, whereas the download path passes false.
     */
    public String getViewImage(Equipment equipment, File destinationFolder, boolean returnWebPath, GraphicIdentifier identifier) throws Exception {
        if (equipment.isSelectionsModifiedForGraphic() || (equipment.getGraphicImageUrl().length() == 0)) {
            BaseRequest request = makeViewRequest(equipment, destinationFolder, true, identifier);
            equipment.setGraphicImageUrl(doRendering(request, returnWebPath));
            equipment.setSelectionsModifiedForGraphic(false);
        }
        return equipment.getGraphicImageUrl();
    }

    /**
     * Builds a view request from the equipment's connection settings: view type, supported
     * vendors, permissions id, save-as-pre-five-zero and background-based sizing all come from the
     * ConnectionInfo. The output file uses the ".view" suffix, and the lock flag is applied after
     * initialize.
     */
    private BaseRequest makeViewRequest(Equipment equipment, File destinationFolder, boolean makePreview, GraphicIdentifier identifier)
            throws Exception {
        ViewSize viewSize = equipment.getViewSize(identifier);

        ConnectionInfo connectionInfo = equipment.getConnection().getConnectionInfo();
        ViewType viewType = ViewType.getViewType(connectionInfo.getPreferredViewType());

        ViewServiceRequest request = new ViewServiceRequest(connection,
                renderer.getRendererObserver(), "EquipmentBuilder",
                viewType, connectionInfo.getSupportedVendors(), connectionInfo.getPermissionsId(),
                connectionInfo.shouldSaveAsPreFiveZeroVersion(), false);

        File destinationFile = FileUtility.getFileForRendering(equipment, destinationFolder, ".view");

        request.initialize(equipment, destinationFile, viewSize, makePreview, identifier, connectionInfo.sizeGraphicBasedOnBackground());
        request.setViewIsLockedFromUser(connectionInfo.lockView());
        return request;
    }

    public String getLogicImage(Equipment equipment, File destinationFolder, boolean returnWebPath) throws Exception {
        if (equipment.isSelectionsModifiedForLogic() || (equipment.getLogicImageUrl().length() == 0)) {
            BaseRequest request = makeLogicRequest(equipment, destinationFolder, true, false);
            equipment.setLogicImageUrl(doRendering(request, returnWebPath));
            equipment.setSelectionsModifiedForLogic(false);
        }

        return equipment.getLogicImageUrl();
    }

    /**
     * Builds a logic request whose options come from the equipment's ConnectionInfo. The
     * destination suffix is taken from Renderer.LogicFileType.LOGIC. returnControlProgram is
     * passed straight through, and both callers here pass false.
     */
    private BaseRequest makeLogicRequest(Equipment equipment, File destinationFolder, boolean makePreview, boolean returnControlProgram)
            throws Exception {

        ConnectionInfo connectionInfo = equipment.getConnection().getConnectionInfo();
        boolean shouldEnableTrendHistorian = connectionInfo.shouldEnableTrendHistorian();
        boolean removeEquipmentPreview = connectionInfo.shouldRemoveEquipmentPreview();
        boolean saveAsPreFiveZeroVersion = connectionInfo.shouldSaveAsPreFiveZeroVersion();

        File logicFile = FileUtility.getFileForRendering(equipment, destinationFolder, Renderer.LogicFileType.LOGIC.toString());

        BaseRequest request = new LogicServiceRequest(connection, renderer.getRendererObserver());

        LogicServiceRequest logicServiceRequest = (LogicServiceRequest) request;

        logicServiceRequest.initialize(equipment, logicFile, makePreview, "EquipmentBuilder",
                shouldEnableTrendHistorian, removeEquipmentPreview,
                connectionInfo.getSupportedVendors(), connectionInfo.getPermissionsId(),
                saveAsPreFiveZeroVersion);

        // Zn error validation is requested only for real output, not previews, and only when
        // Sal.shouldShowZn accepts the equipment's Sal value.
        if (!makePreview && Sal.shouldShowZn(equipment.getSal())) {
            logicServiceRequest.setValidateForZnErrors(true);
        }

        // Compile error validation is only kept for database connections
        if (equipment.getConnection().getConnectionType() != SalConnectionType.DATABASE) {
            logicServiceRequest.setValidateForCompileErrors(false);
        }

        logicServiceRequest.setReturnControlProgram(returnControlProgram);

        return request;
    }

    /**
     * Picks a destination in destinationFolder that is neither on disk nor already reserved, then
     * reserves it. For example, if "pump.png" exists, the loop tries "pump_0.png", then
     * "pump_1.png". Each suffix replaces the previous one instead of stacking, because it is built
     * from the unchanged safe name.
     */
    private File getUniqueEquipmentFile(Equipment equipment, File destinationFolder, String extension) {
        String equipmentName = StringUtility.makeSafeFilename(equipment.getDisplayName());
        int index = 0;
        File equipmentFile = new File(destinationFolder, equipmentName + extension);
        // Probes name, then name_0, name_1 and so on until no file exists, so schematics for
        // equipment sharing a display name do not overwrite each other within one bundle. The
        // check sees files already on disk and files reserved by requests still queued.
        while (equipmentFile.exists() || reservedEquipmentFiles.contains(equipmentFile)) {
            String newEquipmentName = equipmentName + "_" + index;
            equipmentFile = new File(destinationFolder, newEquipmentName + extension);
            index++;
        }
        reservedEquipmentFiles.add(equipmentFile);
        return equipmentFile;
    }

    /**
     * Queues the requested project-level outputs, renders them in one pass and zips them into the
     * project temp folder under the filename-safe project name. Returns null when no zip was
     * produced; otherwise it returns the absolute path or its web URL.
     */
    public String getSpecForDownload(Project project, boolean makeSpec, boolean makeSequenceAndPoints, boolean makeSchematics,
                                      SchematicType schematicType, List<String> equipmentReferenceNames, boolean returnWebPath) {
        String projectName = getProjectName(project);
        String fileName = StringUtility.makeSafeFilename(projectName);

        if (makeSpec) {
            SpecServiceRequest specRequest = makeSpecRequest(project, SpecService.Section.SPECIFICATION, fileName, SpecService.FileType.ODT);
            renderer.addRequest(specRequest);
        }

        if (makeSequenceAndPoints) {
            // Sequence-and-points output always uses the fixed "sequence_points" prefix in ODT
            // form, while the specification is named after the project.
            BaseRequest request = makeSpecRequest(project, SpecService.Section.SEQUENCE_POINTS, SEQUENCE_POINTS_NAME, SpecService.FileType.ODT);
            renderer.addRequest(request);
        }

        if (makeSchematics) {
            // Schematics go to a "schematics" subfolder of the project temp folder and are flagged
            // for the specification; equipment that cannot be found or built is skipped.
            makeSchematicRequests(project, equipmentReferenceNames, schematicType, true);
        }

        renderer.render();

        File zipFile = new File(project.getTempFolder(), fileName + Renderer.BundleExtension.ZIP);
        renderer.bundle(zipFile);

        // Clear the rendering requests so that files won't be bundled for future calls
        renderer.clearAllRequests();
        // Reservations must be cleared here, or names handed out for this bundle would keep
        // forcing numbered suffixes in later downloads.
        reservedEquipmentFiles.clear();

        String path = null;
        if (zipFile.exists()) {
            path = zipFile.getAbsolutePath();

            if (returnWebPath) {
                path = getURLFromPath(path);
            }
        }

        return path;
    }

    /**
     * Adds one request per enabled flag, plus one per attachment that can be found, then renders
     * them in one pass and bundles them into a zip named from the equipment. attachmentsToDownload
     * must not be null, since its size is read directly. The result carries the zip path and any
     * Zn or compile errors from the logic request.
     */
    public DownloadResult getEquipmentFileForDownload(Equipment equipment, File destinationFolder,
                                                      boolean makeLogic,
                                                      boolean makeView, boolean makeBacview, boolean makeTouchview,
                                                      boolean makeSequencePoints, boolean makeProgramSpec,
                                                      SpecService.FileType sequencePointsFileType,
                                                      boolean makeSchematics, boolean makeDriver,
                                                      SchematicType schematicType,
                                                      boolean returnWebPath,
                                                      GraphicIdentifier graphicIdentifier,
                                                      String bacviewAdminPassword,
                                                      List<String> attachmentsToDownload)
                                                      throws Exception {

        BaseRequest request;

        if (makeLogic) {
            request = makeLogicRequest(equipment, destinationFolder, false, false);
            renderer.addRequest(request);
        }

        if (makeView) {
            request = makeViewRequest(equipment, destinationFolder, false, graphicIdentifier);
            renderer.addRequest(request);
        }

        if (makeBacview) {
            request = makeBacviewRequest(equipment, bacviewAdminPassword, destinationFolder);
            renderer.addRequest(request);
        }

        if (makeTouchview) {
            request = makeTouchviewRequest(equipment, destinationFolder);
            renderer.addRequest(request);
        }

        // Sequence points use the caller's file type, while the program spec below is always HTML;
        // both are named through FileUtility from the equipment.
        if (makeSequencePoints) {
            request = makeSpecRequest(equipment, destinationFolder, SpecService.Section.SEQUENCE_POINTS, sequencePointsFileType);
            renderer.addRequest(request);
        }

        if (makeSchematics) {
            // A single equipment schematic is not flagged for the specification, unlike the
            // project-level spec download.
            request = makeSchematicRequest(equipment, destinationFolder, schematicType, false);
            renderer.addRequest(request);
        }

        if (makeProgramSpec) {
            request = makeSpecRequest(equipment, destinationFolder, SpecService.Section.PROGRAM_SPEC, SpecService.FileType.HTML);
            renderer.addRequest(request);
        }

        if (makeDriver) {
            request = makeDriverRequest(equipment, destinationFolder);
            renderer.addRequest(request);
        }

        if (attachmentsToDownload.size() > 0) {
            makeAttachmentRequests(equipment, destinationFolder, attachmentsToDownload);
        }

        renderer.render();

        File zipFile = FileUtility.getFileForRendering(equipment, destinationFolder, Renderer.BundleExtension.ZIP.toString());
        renderer.bundle(zipFile);

        // Unlike getSpecForDownload, the absolute zip path is returned even when no zip exists;
        // only the web URL conversion depends on the file being present.
        String path = zipFile.getAbsolutePath();
        if (zipFile.exists()) {
            path = zipFile.getAbsolutePath();

            if (returnWebPath) {
                path = getURLFromPath(path);
            }
        }

        DownloadResult downloadResult = new DownloadResult();
        downloadResult.setEquipmentURL(path);

        // Copy any logic errors into the download result
        List<BaseRequest> requests = renderer.getRequests();
        for (BaseRequest bRequest : requests) {
            RendererResult result = bRequest.getResult();
            if (result instanceof LogicServiceResult) {
                LogicServiceResult logicServiceResult = (LogicServiceResult) result;
                downloadResult.setZnErrors(logicServiceResult.getZnErrors());
                downloadResult.setCompileErrors(logicServiceResult.getCompileErrors());
            }
        }

        // Clear the rendering requests so that files won't be bundled for future calls
        renderer.clearAllRequests();
        reservedEquipmentFiles.clear();

        return downloadResult;
    }

    /**
     * The admin password is handed to the bacview request's initialize together with the
     * destination, which gets the BACVIEW file type extension.
     */
    private BaseRequest makeBacviewRequest(Equipment equipment, String bacviewAdminPassword, File destinationFolder)
            throws Exception {
        BacviewServiceRequest request = new BacviewServiceRequest(connection, renderer.getRendererObserver(), false, "EquipmentBuilder");

        File destinationFile = FileUtility.getFileForRendering(equipment, destinationFolder, FileType.BACVIEW.extension());

        request.initialize(equipment, bacviewAdminPassword, destinationFile);
        return request;
    }


    private BaseRequest makeTouchviewRequest(Equipment equipment, File destinationFolder) throws Exception {
        TouchviewServiceRequest request = new TouchviewServiceRequest(connection, renderer.getRendererObserver(), false, "EquipmentBuilder");

        File destinationFile = FileUtility.getFileForRendering(equipment, destinationFolder, FileType.TOUCHVIEW.extension());

        request.initialize(equipment, destinationFile);
        return request;
    }

    /**
     * Queues one request, renders it and then clears the renderer's whole queue, so any requests
     * queued before this call are dropped as well. Returns null when there is no result or it was
     * not successful; otherwise it returns the actual destination file, which may differ from the
     * requested name, as a path or web URL.
     */
    private String doRendering(BaseRequest request, boolean returnWebPath) {
        renderer.addRequest(request);
        renderer.render();

        // Clear the rendering requests so that files won't be bundled for future calls
        renderer.clearAllRequests();

        String path = null;

        RendererResult result = request.getResult();
        if ( (result != null) && (result.wasSuccessful()) ) {
            path = result.getActualDestinationFile().getAbsolutePath();

            if (returnWebPath) {
                path = getURLFromPath(path);
            }
        }

        return path;
    }

    /**
     * Every preview spec section is rendered as HTML into the project temp folder.
     */
    private String getSpecSectionForPreview(Project project, SpecService.Section section, String prefixName, boolean returnWebPath) {
        SpecServiceRequest request = makeSpecRequest(project, section, prefixName, SpecService.FileType.HTML);
        return doRendering(request, returnWebPath);
    }

    /**
     * The destination name is the safe prefix plus the file type's string form, lower-cased as a
     * whole and placed directly in the project temp folder. The same section therefore overwrites
     * its previous output on each render.
     */
    private SpecServiceRequest makeSpecRequest(Project project, SpecService.Section section, String prefixName, SpecService.FileType fileType) {
        SpecServiceRequest specRequest = new SpecServiceRequest(connection, renderer.getRendererObserver());
        String safeFilePrefix = StringUtility.makeSafeFilename(prefixName);
        String filename = safeFilePrefix + fileType;
        File destinationFile = new File(project.getTempFolder(), filename.toLowerCase());

        specRequest.initialize(project, section, fileType, destinationFile);
        return specRequest;
    }

    /**
     * Equipment-level spec output is named by FileUtility from the equipment, with the file type's
     * string as the suffix, inside the given folder.
     */
    private SpecServiceRequest makeSpecRequest(Equipment equipment, File destinationFolder, SpecService.Section section, SpecService.FileType fileType) {
        SpecServiceRequest specRequest = new SpecServiceRequest(connection, renderer.getRendererObserver());
        File destinationFile = FileUtility.getFileForRendering(equipment, destinationFolder, fileType.toString());

        specRequest.initialize(equipment, section, fileType, destinationFile);
        return specRequest;
    }

    /**
     * Removes the HTML numeric entities, then trims, so a name like "  &#0034;Plant&#0034; "
     * becomes "Plant". A name that ends up empty falls back to "NewProject", so callers always get
     * a non-empty base for file names.
     */
    private String getProjectName(Project project) {
        String projectName = project.getSettings().getProjectName();

        // Remove double and single quotes
        projectName = projectName.replaceAll("&#0034;", "");
        projectName = projectName.replaceAll("&#0039;", "");
        projectName = projectName.trim();

        if (projectName.length() == 0) {
            projectName = "NewProject";
        }

        return projectName;
    }

    /**
     * Each equipment is looked up and queued separately; any exception is printed and skipped so
     * that one bad reference does not stop the remaining schematics from being queued.
     */
    private void makeSchematicRequests(Project project, List<String> equipmentReferenceNames, SchematicType schematicType, boolean makeForSpecification) {
        for (String equipmentReferenceName : equipmentReferenceNames) {
            try {
                Equipment equipment = project.getEquipment(equipmentReferenceName);
                BaseRequest request = makeSchematicRequest(equipment, project.getTempFolder(), schematicType, makeForSpecification);
                renderer.addRequest(request);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Always writes into a "schematics" subfolder and always passes true for the shape-removal
     * flag. getUniqueEquipmentFile keeps equipment with the same display name from sharing a file
     * within one bundle.
     */
    private BaseRequest makeSchematicRequest(Equipment equipment, File destinationFolder,
                                            SchematicType schematicType, boolean makeForSpecification)
            throws Exception {

        File schematicFolder = new File(destinationFolder,"schematics");
        SchematicServiceRequest schematicRequest = new SchematicServiceRequest(connection, renderer.getRendererObserver());

        File destinationFile = getUniqueEquipmentFile(equipment, schematicFolder, schematicType.getFileExtension());
        schematicRequest.initialize(equipment, destinationFile, schematicType, true, makeForSpecification);

        return schematicRequest;
    }

    /**
     * Attachment names that findAttachment cannot resolve are skipped silently. Each found
     * attachment is written to an equipment-based file whose suffix is "-" plus the attachment
     * name.
     */
    private void makeAttachmentRequests(Equipment equipment, File destinationFolder, List<String> attachmentsToDownload) {
        for (String attachmentName : attachmentsToDownload) {
            Attachment attachment = equipment.findAttachment(attachmentName);
            if (attachment != null) {
                File destinationFile = FileUtility.getFileForRendering(equipment, destinationFolder, "-" + attachment.getName());
                AttachmentServiceRequest request = new AttachmentServiceRequest(equipment, renderer.getRendererObserver(), destinationFile, attachment);
                renderer.addRequest(request);
            }
        }
    }


    /**
     * The driver file is named directly after the selected driver name inside destinationFolder,
     * not through the equipment-based naming used by the other requests.
     */
    private BaseRequest makeDriverRequest(Equipment equipment, File destinationFolder) {
        File destinationFile = new File(destinationFolder, equipment.getSelectedDriverName());
        return new DriverServiceRequest(equipment, renderer.getRendererObserver(), destinationFile);
    }

    public Renderer getRenderer() {
        return renderer;
    }



    /**
     * Paths that already start with the temp URL are returned unchanged. Otherwise the temporary
     * folder prefix and one separator character are cut off, the temp URL is prepended and
     * backslashes become forward slashes. For a temp folder of "C:\tmp", "C:\tmp\proj\a.zip" is
     * cut at index 7 to give "proj\a.zip", which becomes the temp URL followed by "proj/a.zip".
     * The path must lie inside the temporary folder for the cut to be correct.
     */
    private String getURLFromPath(String path) {
        String tempUrl = ResourceLord.getTempUrl();
        if (path.startsWith(tempUrl)) {
            return path;
        }

        String tempFolder = ResourceLord.getTemporaryFolder();

        String url = tempUrl + path.substring(tempFolder.length() + 1);
        // The regex "\\\\" matches a single backslash, so Windows separators become URL slashes.
        url = url.replaceAll("\\\\", "/");

        return url;
    }
}
