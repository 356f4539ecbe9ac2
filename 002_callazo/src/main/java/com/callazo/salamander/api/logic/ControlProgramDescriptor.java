package com.callazo.salamander.api.logic;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Describes a control program that is built up item by item, then validated and compiled or saved.
 * Appended items are placed by their order value.
 */
public interface ControlProgramDescriptor {
    /**
     * Set the pixel margin around the entire program when it is compiled.
     *
     * @param horizontal the pixel margin to the left and to the right
     * @param vertical   the pixel margin above and below
     */
    void setMargins(int horizontal, int vertical);

    /**
     * Append a decorative symbol to the logic page.
     *
     * @param wgfxStream the input stream containing the symbol data. @see {@link com.callazo.graphics.Symbol#saveToStream(java.io.OutputStream)}
     * @param order      the order on the page in which the item should appear. Grouping of integral values is random.
     */
    void appendSymbol(InputStream wgfxStream, int order);

    /**
     * Appends a microblock to the end of the program.
     *
     * @param definition top level entry (definition) in the microblock definition file (eg. schema.xml)
     * @param order      the order on the page in which the item should appear. Grouping of integral values is random.
     * @return the descriptor for the microblock
     */
    MicroblockDescriptor appendMicroblock(String definition, int order);

    /**
     * Creates a text object on the ControlProgram Logic page
     *
     * @param textLabel    text string to show up on the page
     * @param fontSize     the size of the font. Defines bold or not in the TextProperties class
     * @param color        color for text and highlights
     * @param order        the order on the page in which the item should appear
     * @param locale       locale of the text
     */
    void appendText(String textLabel, int fontSize, Color color, int order, Locale locale);

    /**
     * Gets any microblock contained in this program, if found.
     *
     * @param microblockId unique id of the microblock to find.
     * @return microblockDescriptor of the contained microblock
     */
    MicroblockDescriptor getMicroblock(String microblockId);

    /**
     * Gets a list of all microblocks of a specific definition type
     *
     * @param definition microblock definition to find in the program.
     * @return list of microblock descriptors
     */
    List<MicroblockDescriptor> getMicroblocksByDefinition(String definition);

    /**
     * Retrieves a list of all microblock instances in this program.
     *
     * @return list of all microblocks in the program
     */
    List<MicroblockDescriptor> getMicroblocks();

    /**
     * Does the program contain any microblocks that are metablock enabled microblocks.
     *
     * @return true if the program contains metablocks
     */
    boolean hasMetaMicroblocks();

    /**
     * Evaluate the conditional logic for the program. Meta-blocks, string properties, etc. will have conditional logic (nConditions > 0) that needs to
     * be handled. There are a couple ways to approach the logic, depending on the implementation. This method tells the ControlProgramDescriptor to
     * handle all of the logic so that the logic can then be properly compiled.
     */
    void evaluateConditionalLogic();

    /**
     * Renders to a binary file.
     *
     * @param outputFile            - the logic file to write to disk
     * @param validate              - check for errors, warnings, etc.
     * @param debugLevel            - the debug level of the compiled logic
     * @param compileForLogicEditor - whether to compile for the logic editor
     * @param compileForArgusSite   - whether to compile for an Argus site
     */
    void compile(File outputFile, boolean validate, final String debugLevel, boolean compileForLogicEditor, boolean compileForArgusSite);

    /**
     * Release any resources held by this descriptor, but not the underlying data.
     */
    void close();

    /**
     * Validates the microblocks and descriptor for conformance with requirements for inclusion on a ZN unit.
     *
     * @return list of (0 or more) errors or warnings
     */
    List<RenderError> validateForZN();

    /**
     * Validates the microblocks, property definition(s) and program descriptor against all requirements.
     *
     * @return list of (0 or more) errors or warnings
     */
    List<RenderError> validate();

    /**
     * Returns the list of property errors that may or may happen during the compilation process. Should be accompanied with a comment with a hyperlink with text like "View Property Errors".
     * Will return an empty list if no property errors are found. This explicitly exists because property validation occurs for all variations of conditional logic which means some errors are not
     * immediately relevant. If a property error is uncovered separately, for example through a direct evaluateConditionalLogic() call, it should be added to this list.
     *
     * @return the list of (0 or more) property errors known to the descriptor.
     */
    List<RenderError> getPropertyErrors();

    /**
     * Errors added here are expected to appear in what getPropertyErrors returns, including ones
     * found outside compilation.
     */
    void addPropertyError(RenderError newError);

    /**
     * Returns the list of duplicate reference names
     *
     * @return list of duplicate reference names
     */
    List<String> getDuplicateReferenceNames();

    /**
     * Sets the classification of equipment for this logic. The classification is a bitmask and can be found in EquipmentFlags.
     *
     * @param classifications the bitmask for classifications.
     */
    void setEquipmentClassification(int classifications);

    /**
     * Creates a new ValueSet with the locale and id
     * @param id - ID of the value set (should be unique)
     * @param locale - language of this value set
     * @param isDefault - whether to set the new value set as the default, will override previously set defaults.
     * @return the newly created value set
     */
    ValueSet createValueSet(String id, Locale locale, boolean isDefault);

    /**
     * Get value set with the specified id
     * @param id - id of the value set
     * @return the value set. If a value set of the id isn't found, returns null
     */
    ValueSet getValueSet(String id);

    /**
     * Gets the default value set (specified in constructor or set explicitly with setDefaultValueSet())
     * @return the default value set
     */
    ValueSet getDefaultValueSet();

    /**
     * Gets the list of value sets
     * @return list of value sets
     */
    List<ValueSet> getValueSets();

    /**
     * Set the name of the control program.
     *
     * @param name the program name
     */
    void setName(String name);

    /**
     * Appends an equipment point to the end of the program.
     *
     * @param closedXMLStream - the xml stream (including it's start and closing braces) containing the name, columnID, defaultVal, entity, model and rank of the point.
     * @param order              the order on the page in which the item should appear. Grouping of integral values is random.
     * @param name               the name of the point microblock
     * @throws Exception if the point cannot be appended
     */
    void appendPoint(InputStream closedXMLStream, int order, String name, boolean includeInDriver, boolean includeInView) throws Exception;

    /**
     * One call to do your validity checks and sign the logic.
     */
    void signForZN();

    /**
     * Set the lock flag, so that a user who opens this equipment selection will get a locked read-only instance
     */
    void lockFromUser();

    /**
     * adds a file to the resource repository
     *
     * @param content     - content to write
     * @param fileName    - name of the file (path not included)
     * @param description - description of the file contents.
     * @param validate    - whether or not to run checks on the file (i.e. will try to total or open any extracted files)
     * @param type        - the type of resource
     * @return - the resource reference name
     */
    String addResource(byte[] content, String fileName, String description, boolean validate, LogicResourceType type);

    /**
     * Gets a resource from the resource repository
     *
     * @param preferredName - the name of the resource to retrieve
     * @return the contents of the resource
     */
    byte[] getResource(String preferredName);

    /**
     * Gets a list of resources from the repository for a given resource type.
     *
     * @param type - the type of resource
     * @return a list of all
     */
    List<String> getResources(LogicResourceType type);

    /**
     * Only the creator has an "override" setter, while last-edited uses a plain setter. Callers
     * should treat the creator as normally fixed.
     */
    String getCreatedBy();

    void overrideCreatedBy(String createdBy);

    String getLastEditedBy();

    void setLastEditedBy(String lastEditedBy);

    /**
     * Generates an image embedded into memory to be used for the preview information of the program
     *
     * @return image stream in memory
     */
    PreviewInfo generatePreviewInfo();

    /**
     * Sets whether or not to display metric units in the program.
     *
     * @param useMetric true to display metric units
     */
    void setMetric(boolean useMetric);

    /**
     * Affects how names are generated, so it should be set before items are appended or compiled.
     */
    void setUseUnitaryNaming(boolean useUnitaryNaming);

    /**
     * A plain mutable holder, and both fields may be reassigned by callers. The offset gives where
     * the image sits relative to the program.
     */
    class PreviewInfo {
        public Point offset;
        public BufferedImage image;

        public PreviewInfo(Point offset, BufferedImage image) {
            this.offset = offset;
            this.image = image;
        }
    }

    /**
     * Gets a boolean that tells if the logic page of this program has been suppressed
     * Only used by AS Controllers, all other controllers should always show this page in Argus
     *
     * @return suppression flag for the logic page of this program
     */
    boolean suppressLogicPage();

    /**
     * Sets a boolean to suppress or show the logic page of this program
     * Only used by AS Controllers, all other controllers should always show this page in Argus **
     *
     * @param suppress true to suppress the logic page
     */
    void suppressLogicPage(boolean suppress);

    /**
     * Saves the current descriptor out as a symbol.
     *
     * @param symbolFile  the newly created symbol file
     * @param forZN       did we compile the associated logic for ZN?
     * @param overwrite   overwrite this file if it already exists
     */
    void saveAsSymbol(File symbolFile, boolean overwrite, boolean forZN);

    /**
     * Injects the lon mapping for who this program inherits. So that full DXC mappings from the parent are visible in this child program.
     * @param parentMappingsFile - the lon mappings file from the parent program
     */
    void injectLonMappings(InputStream parentMappingsFile);

    /**
     * Clears the revision information from the program.
     * Is used internally by a number of the render methods to provide a clean rendering (symbols mayinclude their own revision information that we don't want to use)
     */
    void clearRevisionHistory();
}
