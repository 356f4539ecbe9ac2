/*
 * Walks each library directory under the microblock definitions directory and pairs every
 * generated (merged) definition in the library's build destination with the same-named file in its
 * "source" subdirectory. Both files are parsed with JDOM, and a fixed set of named DIR elements is
 * looked up in each. Both sets go to a ProcessorInteraction callback, which may edit the source
 * elements in place. When the callback returns true, the whole source document is written to
 * processed-results/<library> under the microblock libraries build directory, not over the source.
 * publishDefinitions later copies those results over writable source files and deletes each copied
 * result. All processing runs inside the constructor, so building the object is the one call that
 * does the work.
 */
package com.callazo.logicbuilder.foundation.microblock.generation.misc;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.toolscommon.utility.xml.XMLOutputterSortedAttributes;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.microblock.generation.MicroblockGenerationConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Utility for iterating all microblock definitions.
 */
public class MicroblockDefinitionProcessor {

    // works on copy of files to allow manual/other verification
    private ProcessorInteraction interaction;
    /**
     * One outputter, built with the pretty format, is reused by saveSource for every document this
     * instance writes.
     */
    private XMLOutputter outputter = new XMLOutputterSortedAttributes(Format.getPrettyFormat());

    private static final String PROCESSED_RESULTS_DIRECTORY_NAME = "processed-results";
    /**
     * Prefix searched for in each path step. It ends with the opening quote, so the reference name
     * starts right after it and runs to the next single quote.
     */
    private static final String REFERENCE_NAME_PART_OF_XPATH = "[@reference-name='";

    /**
     * Convenience form that always deletes earlier results before processing.
     */
    public MicroblockDefinitionProcessor(ProcessorInteraction interaction) {
        this(true, interaction);
    }

    /**
     * The interaction is stored before clearing and iterating because iteration calls it. With
     * clearing off, a new save overwrites a same-named result, but results for files not saved in
     * this run stay in place.
     */
    public MicroblockDefinitionProcessor(boolean clearResultsDirectories, ProcessorInteraction interaction) {
        this.interaction = interaction;
        if (clearResultsDirectories) {
            clearResultsDirectories();
        }

        iterateMicroblockDefinitions();
    }

    /**
     * For each non-hidden library directory that has a "source" subdirectory, every entry in the
     * build destination drives one call to processDefinitionFiles. The source file is matched by
     * name only and is not checked for existence here, so a merged file with no source counterpart
     * fails during parsing and is reported through the interaction.
     */
    private void iterateMicroblockDefinitions() {

        File[] libraryDirectories = Foundation.MICROBLOCK_DEFINITIONS_DIRECTORY.listFiles();
        // listFiles returns null when the definitions directory is absent or cannot be listed.
        // Nothing is processed then.
        if (libraryDirectories == null) {
            System.out.println("Missing library directories.");
            return;
        }

        for (int directoryIndex = 0; directoryIndex < libraryDirectories.length; directoryIndex++) {
            File libraryDirectory = libraryDirectories[directoryIndex];
            if (!libraryDirectory.isDirectory() || libraryDirectory.isHidden()) {
                continue;
            }

            File sourceDirectory = new File(libraryDirectory, "source");
            if (sourceDirectory.exists() == false) {
                // nothing to process in this directory
                continue;
            }

            // Location where generation leaves the merged definitions for this library.
            File destinationDirectory = MicroblockGenerationConstants.getBuildDestinationDirectory(libraryDirectory.getName());

            File[] files = destinationDirectory.listFiles();
            // A null listing means the merged definitions are not there. Only this library is
            // skipped; the other libraries are still processed.
            if (files == null) {
                System.out.println("You need to generate the microblock definitions first and leave the resulting definitions in place. " + destinationDirectory.getAbsolutePath());
                continue;
            }

            for (int definitionFileIndex = 0; definitionFileIndex < files.length; definitionFileIndex++) {
                File mergedFile = files[definitionFileIndex];
                File sourceFile = new File(sourceDirectory, mergedFile.getName());

                processDefinitionFiles(libraryDirectory, mergedFile, sourceFile);
            }
        }
    }

    public interface ProcessorInteraction {
        /**
         * The callback receives live elements of both parsed documents. Returning true saves the
         * whole source document, edits included. Edits to the merged elements are never written.
         * Any KeyElements getter may return null when its element was not found.
         */
        boolean processDefinition(String definitionName, KeyElements sourceElements, KeyElements mergedElements, File libraryDirectory); // false means don't save / skip updating of resulting source

        /**
         * Receives exception messages, which can be null.
         */
        void reportError(String errorMessage);
    }

    /**
     * Groups the three files for one definition. definitionName is filled only after the merged
     * file has been parsed.
     */
    private class DefinitionInfo {

        private File mergedDefinitionFile, sourceDefinitionFile, libraryDirectory;
        private String definitionName;

        public DefinitionInfo(File libraryDirectory, File mergedDefinitionFile, File sourceDefinitionFile) {
            this.libraryDirectory = libraryDirectory;
            this.mergedDefinitionFile = mergedDefinitionFile;
            this.sourceDefinitionFile = sourceDefinitionFile;

        }

    }

    /**
     * Holds references into the parsed document itself, so edits the callback makes through these
     * elements are what saveSource writes out.
     */
    public class KeyElements {
        private Element documentRoot, logicBuilderMainRoot, propertiesRoot, logicBuilderProperties, coreProperties, editorDefinition, shapeDefinition, pathTransitions, editOrderProperties, wellKnownProperties, comparableProperties,
                protocolMappableProperties, visibleProperties, metricProperties, metaProperties, flags, compiler, compilerProperties, versionInfo;

        public Element getCompiler() {
            return compiler;
        }

        public Element getCompilerProperties() {
            return compilerProperties;
        }

        public Element getCoreProperties() {
            return coreProperties;
        }

        public Element getDocumentRoot() {
            return documentRoot;
        }

        public Element getEditorDefinition() {
            return editorDefinition;
        }

        public Element getFlags() {
            return flags;
        }

        public Element getLogicBuilderMainRoot() {
            return logicBuilderMainRoot;
        }

        public Element getLogicBuilderProperties() {
            return logicBuilderProperties;
        }

        public Element getPropertiesRoot() {
            return propertiesRoot;
        }

        public Element getShapeDefinition() {
            return shapeDefinition;
        }

        public Element getVersionInfo() {
            return versionInfo;
        }

        /**
         * This getter returns the element looked up under the reference name "path-translations".
         */
        public Element getPathTransitions() {
            return pathTransitions;
        }

        public Element getVisibleProperties() {
            return visibleProperties;
        }

        public Element getWellKnownProperties() {
            return wellKnownProperties;
        }

        public Element getComparableProperties() {
            return comparableProperties;
        }

        public Element getEditOrderProperties() {
            return editOrderProperties;
        }

        public Element getMetricProperties() {
            return metricProperties;
        }

        public Element getMetaProperties() {
            return metaProperties;
        }

        public Element getProtocolMappableProperties() {
            return protocolMappableProperties;
        }
    }

    /**
     * Hidden entries and subdirectories of the build destination are skipped. The catch keeps one
     * failing file from stopping the loop over the remaining files.
     */
    private void processDefinitionFiles(File libraryDirectory, File mergedDefinitionFile, File sourceDefinitionFile) {
        if (mergedDefinitionFile.isHidden() || mergedDefinitionFile.isDirectory()) {
            return; // not applicable
        }

        try {
            DefinitionInfo info = new DefinitionInfo(libraryDirectory, mergedDefinitionFile, sourceDefinitionFile);
            processDefinition(info);
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportError(e.getMessage());
        }
    }

    /**
     * Both files are parsed with one builder. Any failure, whether a parse error, a missing source
     * file or an exception thrown by the callback, is printed and reported, and nothing is saved
     * for that file.
     */
    private void processDefinition(DefinitionInfo info) {

        try {
            File mergedFile = info.mergedDefinitionFile;
            File sourceFile = info.sourceDefinitionFile;
            SAXBuilder builder = new SAXBuilder();
            Document mergedDocument = builder.build(mergedFile);
            Document sourceDefinitionDocument = builder.build(sourceFile);

            Element mergedRoot = mergedDocument.getRootElement();
            // The definition name always comes from the merged root, not from the source root.
            info.definitionName = mergedRoot.getAttributeValue("reference-name");

            KeyElements mergedKeyElements = getKeyElements(mergedDocument);
            KeyElements sourceKeyElements = getKeyElements(sourceDefinitionDocument);

            if (interaction.processDefinition(info.definitionName, sourceKeyElements, mergedKeyElements, info.libraryDirectory)) {
                saveSource(info.libraryDirectory, sourceFile, sourceDefinitionDocument);
            }

        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportError(e.getMessage());
        }

    }

    /**
     * Lookups form a chain: document root, then the DIR named "logic-builder", then "properties",
     * then "core", "logic-builder" and "meta" beneath it. Every other element is looked up
     * directly under the logic-builder main root. Source and merged documents go through the same
     * lookups, so the callback can compare matching parts.
     */
    private KeyElements getKeyElements(Document document) {
        KeyElements keyElements = new KeyElements();
        keyElements.documentRoot = document.getRootElement();
        keyElements.logicBuilderMainRoot = JDomUtility.getChild(keyElements.documentRoot, "DIR", "reference-name", "logic-builder");
        keyElements.propertiesRoot = JDomUtility.getChild(keyElements.logicBuilderMainRoot, "DIR", "reference-name", "properties");
        keyElements.coreProperties = JDomUtility.getChild(keyElements.propertiesRoot, "DIR", "reference-name", "core");
        keyElements.logicBuilderProperties = JDomUtility.getChild(keyElements.propertiesRoot, "DIR", "reference-name", "logic-builder");
        keyElements.metaProperties = JDomUtility.getChild(keyElements.propertiesRoot, "DIR", "reference-name", "meta");

        keyElements.editorDefinition = JDomUtility.getChild(keyElements.logicBuilderMainRoot, "DIR", "reference-name", "editor-definition");
        keyElements.shapeDefinition = JDomUtility.getChild(keyElements.logicBuilderMainRoot, "DIR", "reference-name", "shape-definition");
        // The field is named pathTransitions, but the reference name looked up is
        // "path-translations".
        keyElements.pathTransitions = JDomUtility.getChild(keyElements.logicBuilderMainRoot, "DIR", "reference-name", "path-translations");

        keyElements.wellKnownProperties = JDomUtility.getChild(keyElements.logicBuilderMainRoot, "DIR", "reference-name", "well-known-properties");
        keyElements.comparableProperties = JDomUtility.getChild(keyElements.logicBuilderMainRoot, "DIR", "reference-name", "comparable-properties");
        keyElements.protocolMappableProperties = JDomUtility.getChild(keyElements.logicBuilderMainRoot, "DIR", "reference-name", "protocol-mappable-properties");
        keyElements.editOrderProperties = JDomUtility.getChild(keyElements.logicBuilderMainRoot, "DIR", "reference-name", "edit-order-properties");
        keyElements.metricProperties = JDomUtility.getChild(keyElements.logicBuilderMainRoot, "DIR", "reference-name", "metric-properties");
        keyElements.visibleProperties = JDomUtility.getChild(keyElements.logicBuilderMainRoot, "DIR", "reference-name", "visible-properties");
        keyElements.flags = JDomUtility.getChild(keyElements.logicBuilderMainRoot, "DIR", "reference-name", "flags");

        keyElements.compiler = JDomUtility.getChild(keyElements.logicBuilderMainRoot, "DIR", "reference-name", "compiler");
        // The properties lookup runs only under a compiler element that was found; otherwise
        // compilerProperties stays null.
        if (keyElements.compiler != null) {
            keyElements.compilerProperties = JDomUtility.getChild(keyElements.compiler, "DIR", "reference-name", "properties");
        }
        keyElements.versionInfo = JDomUtility.getChild(keyElements.logicBuilderMainRoot, "DIR", "reference-name", "version-info");

        return keyElements;
    }

    /**
     * Writes to processed-results/<library>/<original file name> and never touches the original
     * source file. The result of mkdirs is not checked; a failed write is printed and reported
     * through the interaction.
     */
    private void saveSource(File libraryDirectory, File originalFile, Document definitionDocument) {

        File buildDirectory = MicroblockGenerationConstants.getMicroblockLibrariesBuildDirectory();
        File resultsParentDirectory = new File(buildDirectory, PROCESSED_RESULTS_DIRECTORY_NAME);
        File newDirectory = new File(resultsParentDirectory, libraryDirectory.getName());
        if (newDirectory.exists() == false) {
            newDirectory.mkdirs();
        }

        File newFile = new File(newDirectory, originalFile.getName());

        try {
            FileOutputStream outputStream = new FileOutputStream(newFile);
            outputter.output(definitionDocument, outputStream);
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportError(e.getMessage());
        }

    }

    /**
     * Deletes the whole processed-results tree for every library. It does nothing when the
     * definitions directory cannot be listed. Being static, it can run without processing
     * anything.
     */
    public static void clearResultsDirectories() {
        File[] libraryDirectories = Foundation.MICROBLOCK_DEFINITIONS_DIRECTORY.listFiles();
        if (libraryDirectories == null) {
            System.out.println("Missing library directories.");
            return;
        }

        File buildDirectory = MicroblockGenerationConstants.getMicroblockLibrariesBuildDirectory();
        File resultsDirectory = new File(buildDirectory, PROCESSED_RESULTS_DIRECTORY_NAME);
        CJFileUtils.deleteDirectory(resultsDirectory);
    }

    /**
     * For each library, every result file is copied over the same-named file in that library's
     * "source" directory and then deleted. A result with no matching source file, or whose source
     * file is read-only, stays in place so a later run can publish it.
     */
    public static void publishDefinitions() {
        File[] libraryDirectories = Foundation.MICROBLOCK_DEFINITIONS_DIRECTORY.listFiles();
        if (libraryDirectories == null) {
            System.out.println("Missing library directories.");
            return;
        }

        File buildDirectory = MicroblockGenerationConstants.getMicroblockLibrariesBuildDirectory();
        File resultsParentDirectory = new File(buildDirectory, PROCESSED_RESULTS_DIRECTORY_NAME);

        for (int directoryIndex = 0; directoryIndex < libraryDirectories.length; directoryIndex++) {
            File libraryDirectory = libraryDirectories[directoryIndex];
            if (!libraryDirectory.isDirectory() || libraryDirectory.isHidden()) {
                continue;
            }

            File resultsDirectory = new File(resultsParentDirectory, libraryDirectory.getName());
            if (resultsDirectory.exists() == false) {
                // nothing to process in this directory
                continue;
            }

            File[] files = resultsDirectory.listFiles();
            if (files == null) {
                continue;
            }

            for (int index = 0; index < files.length; index++) {
                File resultsFile = files[index];
                File sourceFile = new File(libraryDirectory, "source" + File.separator + resultsFile.getName());
                if (sourceFile.exists() == false) {
                    // ignore, no matching source file
                    continue;
                }

                // A read-only source file is reported on the console and skipped; its result file
                // is kept.
                if (sourceFile.canWrite() == false) {
                    System.out.println("File " + sourceFile.getAbsolutePath() + " is not writable! You need to check it out of source control!");
                    continue;
                }

                // The delete follows the copy inside the try, so a copy that throws leaves the
                // result file in place.
                try {
                    CJFileUtils.fileCopy(resultsFile, sourceFile, true, false);
                    resultsFile.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    public static String getWebCTRLGQLFromPath(String propertyXPath) {
        boolean hasReachedStructure = false;
        StringBuilder builder = new StringBuilder();

        StringTokenizer tokenizer = new StringTokenizer(propertyXPath, "/");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // Every step is parsed, including those before "structure", so any step without a
            // reference name throws.
            String referenceName = extractReferenceNameFromPathToken(token);

            if (hasReachedStructure) {
                if (builder.length() == 0) {
                    builder.append(referenceName);
                } else {
                    builder.append('/').append(referenceName);
                }
            } else if ("structure".equals(referenceName)) {
                hasReachedStructure = true;
            }
        }

        // Only a path with no "structure" step at all is rejected.
        if (hasReachedStructure == false) {
            throw new RuntimeException("Has no valid WebCTRL GQL expression");
        }

        return builder.toString();
    }

    private static String extractReferenceNameFromPathToken(String pathToken) {
        int indexOfReferenceName = pathToken.indexOf(REFERENCE_NAME_PART_OF_XPATH);
        if (indexOfReferenceName == -1) {
            throw new RuntimeException("Failed to find reference name in path. Invalid path.");
        }
        int indexOfOpeningQuote = indexOfReferenceName + REFERENCE_NAME_PART_OF_XPATH.length();
        int indexOfClosingQuote = pathToken.indexOf('\'', indexOfOpeningQuote);
        if (indexOfClosingQuote == -1) {
            throw new RuntimeException("Failed to find closing quote of reference name in path. Invalid path.");
        }
        String referenceName = pathToken.substring(indexOfOpeningQuote, indexOfClosingQuote);
        return referenceName;
    }
}
