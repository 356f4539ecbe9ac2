package com.callazo.salamander.api.logic;

import com.callazo.green.common.CJException;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.salamander.api.equipmentbuilder.SymbolLocalizer;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * The logic builder driven without its user interface, as the equipment builder uses it to
 * create, open, compile and protect control programs.
 */
public interface LogicRendererAPI
{
    /** Prepares the renderer; call once before any other method. */
    void initialize();

    String getRendererName();

    /** A new, empty control program; null when the renderer is not initialized. */
    ControlProgramDescriptor createNewControlProgram();

    ControlProgramDescriptor createNewControlProgram(String controlProgramName, String createdBy);

    /**
     * Only the file variant declares SalEquipmentException. The stream variant below reports
     * failure without a checked exception.
     */
    ControlProgramDescriptor openControlProgram(File file) throws SalEquipmentException;

    ControlProgramDescriptor openControlProgram(InputStream equipmentInputStream);

    /**
     * Compiles a logic source file into an equipment file.
     *
     * @return the fatal validation errors; nothing is compiled unless the list is empty
     */
    List<RenderError> compile(File eiwFile, File equipmentFile, boolean isDotLogic, boolean isMetric, boolean isGeneric,
                              String alternateIcon, EquipmentClassification rendererCompileType, String createdBy);

    /**
     * Same as the file variant, but reads the logic source from a stream. The result is still
     * written to equipmentFile.
     */
    List<RenderError> compile(InputStream eiwInputStream, File equipmentFile, boolean isDotLogic, boolean isMetric, boolean isGeneric,
                              String alternateIcon, EquipmentClassification rendererCompileType, String createdBy);

    boolean validate(File file, EquipmentClassification equipmentClassification);

    SymbolLocalizer createSymbolLocalizer();

    void shutdown();

    void renameEquipment(File originalFile, File newFile) throws CJException;

    /** Sets vendor and permission restrictions without file permissions. */
    void setPermissions(ControlProgramDescriptor controlProgram, String supportedVendorsString, String permissionsIdString, boolean needsCleanUp);

    /**
     * Extends the shorter variant with the permissions group flag and separate upload, download,
     * view-logic and edit permissions.
     */
    void setPermissions(ControlProgramDescriptor controlProgram, String supportedVendorsString, String permissionsIdString, boolean needsCleanUp,
                        boolean hasPermissionsGroup, boolean permitUpload, boolean permitDownload, boolean permitViewLogic, boolean permitEdit);

    /**
     * Declares plain Exception, so callers must catch every checked failure.
     */
    File extractPreviewImage(File fromLogicFile, File toFolder) throws Exception;
}
