/*
 * Turns collected download information into the ordered directive list that
 * J5DirectivesJsonSerializer writes out. Files go into one deployResourceFiles group and instances
 * into one loadControlProgramInstances group. A view file shared by several instances is deployed
 * only once. Empty groups are left out.
 */
package com.callazo.green.core.download.impl.gen5;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

class J5DirectivesComposer {
    private static final String DIRECTIVE_RESET = "reset";
    private static final String DIRECTIVE_UNLOAD_ALL_CPS = "unloadAllControlProgramInstances";
    private static final String DIRECTIVE_LOAD_CPS = "loadControlProgramInstances";
    private static final String DIRECTIVE_DEPLOY_RESOURCE_FILES = "deployResourceFiles";
    private static final String DIRECTIVE_REPORT_DOWNLOAD_COMPLETE = "reportDownloadComplete";
    private static final String ARG_FILENAME = "fileName";
    private static final String CP_INSTANCE_REFERENCE_NAME = "referenceName";

    J5DirectivesComposer() {}

    /**
     * Generates the list of directives for a complete download to a gen 5 controller: a reset, then one
     * deployResourceFiles group with the definition, instance, view, touch view and summary marker files,
     * then one loadControlProgramInstances group, and optionally a reportDownloadComplete directive.
     * Empty groups are left out.
     *
     * @param downloadInfo the collected download information
     * @param includeDownloadComplete whether to add the reportDownloadComplete directive
     * @return the directives in execution order
     */
    J5DirectivesList composeForCompleteReplacement(J5DownloadInfo downloadInfo, boolean includeDownloadComplete) {

        J5DirectivesList directives = new J5DirectivesList();

        directives.addDirective(reset());

        J5DirectiveInfoGroupImpl deployResourceFilesDirectiveInfoList = new J5DirectiveInfoGroupImpl(DIRECTIVE_DEPLOY_RESOURCE_FILES);
        // Definitions come from HashMap values, so their order in the group is not the order they
        // were added.
        for (J5DefinitionFile equipmentFile : downloadInfo.getEquipmentDefinitions()) {
            deployResourceFilesDirectiveInfoList.addSubDirective(deployFile(equipmentFile.getFileName()));
        }

        J5DirectiveInfoGroupImpl loadCpsDirectiveInfoList = new J5DirectiveInfoGroupImpl(DIRECTIVE_LOAD_CPS);
        // Records view paths already deployed. Example: instance A with views [v1, v2] and B with
        // [v2, v3] deploy v1, v2, v3 once each.
        Set<String> uniqueViewFilePaths = new HashSet<>();
        for (J5InstanceInfo instanceInfo : downloadInfo.getEquipmentInstances()) {

            String instanceFilename = instanceInfo.getInstanceFilename();
            // Each instance file is deployed ahead of its own view files.
            deployResourceFilesDirectiveInfoList.addSubDirective(deployFile(instanceFilename));

            addViewSourceFileToDirective(deployResourceFilesDirectiveInfoList, uniqueViewFilePaths, instanceInfo);

            // Instances are loaded in the order they were added to the download info.
            loadCpsDirectiveInfoList.addSubDirective(loadCp(instanceInfo, downloadInfo));
        }

        if (downloadInfo.getTouchView() != null) {
            // The touch view file is deployed before its comms file.
            deployResourceFilesDirectiveInfoList.addSubDirective(deployFile(downloadInfo.getTouchView().getTouchViewFilePath()));
            deployResourceFilesDirectiveInfoList.addSubDirective(deployFile(downloadInfo.getTouchView().getTouchViewCommsFilePath()));
        }
        // Only the presence of a marker matters here; the deployed file always has the fixed name
        // "summary-marker".
        Optional<String> optionalSummaryMarker = downloadInfo.getCipherdSummaryMarker();
        if (optionalSummaryMarker.isPresent()) {
            deployResourceFilesDirectiveInfoList.addSubDirective(deployFile("summary-marker"));
        }

        // With no definitions, instances, touch view or marker, the result is just the reset
        // directive plus, optionally, reportDownloadComplete.
        if (!deployResourceFilesDirectiveInfoList.isEmpty()) {
            directives.addDirective(deployResourceFilesDirectiveInfoList);
        }

        if (!loadCpsDirectiveInfoList.isEmpty()) {
            directives.addDirective(loadCpsDirectiveInfoList);
        }

        if (includeDownloadComplete) {
            directives.addDirective(reportDeviceUpgradeStatus());
        }

        return directives;
    }// end of composeForCompleteReplacement

    private J5DirectiveInfo unloadAllCps(J5DownloadInfo downloadInfo) {
        J5DirectiveInfo directiveInfo = new J5DirectiveInfoImpl(DIRECTIVE_UNLOAD_ALL_CPS);
        return directiveInfo;
    }

    private J5DirectiveInfo reset() {
        J5DirectiveInfo directiveInfo = new J5DirectiveInfoImpl(DIRECTIVE_RESET);
        return directiveInfo;
    }

    /**
     * Each load entry carries the instance file name under "fileName" and the instance reference
     * name under "referenceName".
     */
    private J5SubDirectiveInfo loadCp(J5InstanceInfo instanceInfo, J5DownloadInfo downloadInfo) {
        J5SubDirectiveInfo subDirectiveInfo = new J5SubDirectiveInfo();
        subDirectiveInfo.addArgument(ARG_FILENAME, instanceInfo.getInstanceFilename());
        subDirectiveInfo.addArgument(CP_INSTANCE_REFERENCE_NAME, instanceInfo.getReferenceName());
        return subDirectiveInfo;
    }

    /**
     * Deploy entries carry only a "fileName" argument.
     */
    private J5SubDirectiveInfo deployFile(String filename) {
        J5SubDirectiveInfo subDirectiveInfo = new J5SubDirectiveInfo();
        subDirectiveInfo.addArgument(ARG_FILENAME, filename);
        return subDirectiveInfo;
    }

    /**
     * Checks the set before adding, so the first instance that lists a view path decides where it
     * appears in the group.
     */
    private void addViewSourceFileToDirective(J5DirectiveInfoGroupImpl deployResourceFilesDirectiveInfoList, Set<String> uniqueViewFilePaths, J5InstanceInfo instanceInfo) {
        List<String> viewFilePaths = instanceInfo.getViewFilePaths();
        for (String viewFilePath : viewFilePaths) {
            if (!uniqueViewFilePaths.contains(viewFilePath)) {
                deployResourceFilesDirectiveInfoList.addSubDirective(deployFile(viewFilePath));
                uniqueViewFilePaths.add(viewFilePath);
            }
        }
    }

    /**
     * Builds the reportDownloadComplete directive without adding any arguments.
     */
    private J5DirectiveInfo reportDeviceUpgradeStatus() {
        J5DirectiveInfoImpl directiveInfo = new J5DirectiveInfoImpl(DIRECTIVE_REPORT_DOWNLOAD_COMPLETE);
        return directiveInfo;
    }
}
