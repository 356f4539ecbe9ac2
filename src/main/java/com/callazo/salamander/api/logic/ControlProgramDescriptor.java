/*
 * Declares the operations a caller uses to assemble a control program: layout and content
 * (margins, symbols, microblocks, text, points), value sets, embedded byte resources, authorship
 * fields, validation that returns RenderError lists, and output through compile or saveAsSymbol.
 * Implementations hold all the state, and appendPoint is the only method that declares a checked
 * exception. PreviewInfo pairs a preview image with its offset.
 */
package com.callazo.salamander.api.logic;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public interface ControlProgramDescriptor {

    void setMargins(int widthMargin, int heightMargin);

    void appendSymbol(InputStream icon, int index);

    /**
     * Unlike the other append methods, this one returns a MicroblockDescriptor, the same type that
     * getMicroblock and getMicroblocks return.
     */
    MicroblockDescriptor appendMicroblock(String name, int index);

    void appendText(String text, int index, Color color, int relativeFontSize, Locale locale);

    MicroblockDescriptor getMicroblock(String id);

    List<MicroblockDescriptor> getMicroblocks();

    List<MicroblockDescriptor> getMicroblocksByDefinition(String definition);

    boolean hasMetaMicroblocks();

    void evaluateConditionalLogic();

    void compile(File filenameWithPath, boolean showRuler, String password, boolean signForDownload, boolean validateBeforeDownload);

    void close();

    /**
     * This is a second validation entry point beside validate, and both return their problems as a
     * list of RenderError.
     */
    List<RenderError> validateForZN();

    List<RenderError> validate();

    List<RenderError> getPropertyErrors();

    void addPropertyError(RenderError error);

    List<String> getDuplicateReferenceNames();

    void setEquipmentClassification(int equipmentClassification);

    ValueSet createValueSet(String name, Locale locale, boolean makeDefault);

    ValueSet getValueSet(String filename);

    ValueSet getDefaultValueSet();

    List<ValueSet> getValueSets();

    void setName(String programName);

    /**
     * Declares a checked Exception, so callers must catch it or declare it themselves.
     */
    void appendPoint(InputStream icon, int index, String text, boolean internalOnly, boolean bindable) throws Exception;

    void signForZN();

    void lockFromUser();

    String addResource(byte[] bytes, String mimeType, String resourceName, boolean compressable, LogicResourceType pimType);

    byte[] getResource(String resourceName);

    List<String> getResources(LogicResourceType logicResourceType);

    String getCreatedBy();

    void overrideCreatedBy(String createdBy);

    String getLastEditedBy();

    void setLastEditedBy(String lastEditedBy);

    PreviewInfo generatePreviewInfo();

    void setMetric(boolean useMetric);

    void setUseUnitaryNaming(boolean useUnitaryNaming);

    /**
     * This method is overloaded with the boolean-taking form below, and this form takes no
     * argument and returns a boolean.
     */
    boolean suppressLogicPage();

    void suppressLogicPage(boolean suppress);

    void saveAsSymbol(File location, boolean showRuler, boolean validateBeforeDownload);

    void injectLonMappings(InputStream logicMappingsSource);

    void clearRevisionHistory();

    void restrictMicroblocks();

    /**
     * A plain holder with public mutable fields; the constructor stores the given Point and image
     * references without copying them.
     */
    class PreviewInfo {
        public Point offset;
        public BufferedImage image;

        public PreviewInfo(Point offset, BufferedImage image) {
            this.offset = offset;
            this.image = image;
        }
    }

}
