/*
 * Compares two compiled equipment packages, an experimental one and a control one, by reading a
 * source XML document out of each zip archive and walking both JDOM trees side by side. The File
 * and byte-array entry points wrap their input and funnel into the DataInputter overload, which
 * stores the options, creates a fresh results object and runs compareSources. compareSources
 * parses both roots and then runs section comparisons for the root, microblocks, display order,
 * execution order, equipment info and the logic page image, each gated by an option; execution
 * order still pairs its elements when its option is off. Matched element pairs are registered in
 * results through associateElements, and most mismatches are graded by the options'
 * ComparisonDifferenceHandler before being reported. The options and results fields hold the state
 * of one run: results is recreated by every public compareEquipment call, and options is set just
 * before the trees are walked.
 */
package com.callazo.logicbuilder.foundation.test.compilecomparison;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.ZipFileDataInputter;
import com.callazo.green.builderutils.foundation.serialize.ZipStreamDataInputter;
import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.test.compilecomparison.differences.ComparisonDifferenceHandler;
import com.callazo.logicbuilder.foundation.test.compilecomparison.differences.DifferenceLevel;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Keeps per-run state in instance fields that each comparison overwrites, so two comparisons
 * running on one instance at the same time would share the same options and results.
 */
public class EquipmentComparator
{
    /**
     * Stays null until the DataInputter overload of compareEquipment stores the caller's options;
     * every compare step dereferences it, so they rely on that overload having run first.
     */
    private EquipmentComparisonOptions options = null;
    /**
     * Collects associations and reported differences for the current run; both the File and
     * DataInputter overloads replace it, so an early validation error from the File checks is
     * returned in a results object that never reaches the tree walk.
     */
    private EquipmentComparisonResults results;
    /**
     * Used only when grading a default value that exists only in experimental; it is handed to the
     * difference handler as is.
     */
    private Librarian librarian;

    public EquipmentComparator(Librarian librarian)
    {
        this.librarian = librarian;
    }

    /**
     * Validates both files before any parsing: existence first, experimental then control, then
     * readability as a zip. The zip checks look at control before experimental, so when both are
     * invalid only the control is reported. Each failure returns at once with one source XML
     * error; on success the absolute path serves as the description and the file name, whose
     * suffix later picks the XML entry, as the equipment name.
     */
    public EquipmentComparisonResults compareEquipment(EquipmentComparisonOptions options, File experimentalEquipment, File controlEquipment)
    {
        // This results object only carries early validation errors; the successful path returns
        // the one created by the DataInputter overload.
        results = new EquipmentComparisonResults();

        if (!experimentalEquipment.exists())
        {
            results.reportSourceXMLFileError(experimentalEquipment.getAbsolutePath() + " does not exist", null);
            return results;
        }

        if (!controlEquipment.exists())
        {
            results.reportSourceXMLFileError(controlEquipment.getAbsolutePath() + " does not exist", null);
            return results;
        }

        DataInputter experimentalEquipmentZip = getDataInputterFromZipFile(experimentalEquipment);
        DataInputter controlEquipmentZip = getDataInputterFromZipFile(controlEquipment);

        if (controlEquipmentZip == null)
        {
            results.reportSourceXMLFileError("The control file '" + controlEquipment.getAbsolutePath() + "' is not a valid equipment file", null);
            return results;
        }

        if (experimentalEquipmentZip == null)
        {
            results.reportSourceXMLFileError("The experimental file '" + experimentalEquipment.getAbsolutePath() + "' is not a valid equipment file", null);
            return results;
        }

        return compareEquipment(options, experimentalEquipment.getAbsolutePath(), experimentalEquipment.getName(), experimentalEquipmentZip,
                                controlEquipment.getAbsolutePath(), controlEquipment.getName(), controlEquipmentZip);
    }

    /**
     * Prefers java.util.zip.ZipFile, which reads the archive by entry name; when that constructor
     * throws IOException the file is reread as a sequential ZipInputStream instead. A null return,
     * produced only when the fallback throws, is how the caller learns the file is not a valid
     * equipment file.
     */
    private DataInputter getDataInputterFromZipFile(File file)
    {
        try
        {
            ZipFile zipFile = new ZipFile(file);
            DataInputter dataInputter = new ZipFileDataInputter(zipFile);
            return dataInputter;
        } catch (IOException e)
        {
        // not readable as a zip file; fall back to reading it as a zip stream
        try
        {
            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
        ZipStreamDataInputter zipStreamDataInputter = new ZipStreamDataInputter(zipInputStream);
        zipInputStream.close();
        bufferedInputStream.close();
        fileInputStream.close();
        return zipStreamDataInputter;
        }catch(Throwable exception)
        {
            // The failure is printed rather than rethrown; the caller turns the null into a
            // reported source XML error.
            exception.printStackTrace();
            return null;
        }

        }
    }

    /**
     * Wraps each byte array in a zip stream without checking that it is a zip, so no invalid-file
     * error is reported here as it is for files; descriptions and names come straight from the
     * caller, and the names must still end in .equipment or .logic for the source XML to be found.
     */
    public EquipmentComparisonResults compareEquipment(EquipmentComparisonOptions options, String experimentalDescription, String experimentalEquipmentName, byte[] experimentalEquipment, String controlDescription, String controlEquipmentName, byte[] controlEquipment)
    {
        ZipStreamDataInputter experimentalDataInputter = convertByteArrayToZipStreamDataInputter(experimentalEquipment);
        ZipStreamDataInputter controlDataInputter = convertByteArrayToZipStreamDataInputter(controlEquipment);

        return compareEquipment(options, experimentalDescription, experimentalEquipmentName, experimentalDataInputter, controlDescription, controlEquipmentName, controlDataInputter);
    }

    /**
     * Common path for all entry points: options must be set before compareSources because every
     * compare step reads that field, and results is replaced so associations from an earlier run
     * do not carry into this one.
     */
    public EquipmentComparisonResults compareEquipment(EquipmentComparisonOptions options, String experimentalDescription, String experimentalEquipmentName, DataInputter experimentalEquipment, String controlDescription, String controlEquipmentName, DataInputter controlEquipment)
    {
        this.options = options;
        results = new EquipmentComparisonResults();
        compareSources(experimentalDescription, experimentalEquipmentName, experimentalEquipment, controlDescription, controlEquipmentName, controlEquipment);

        return results;
    }

    /**
     * Same wrapping as the fallback in getDataInputterFromZipFile, but over an in-memory buffer
     * and with no error handling of its own.
     */
    private ZipStreamDataInputter convertByteArrayToZipStreamDataInputter(byte[] buffer)
    {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffer);
        ZipInputStream zipInputStream = new ZipInputStream(byteArrayInputStream);

        return new ZipStreamDataInputter(zipInputStream);
    }

    /**
     * Chooses the zip entry holding the source XML from the equipment name's suffix, compared
     * case-insensitively, then parses that entry with SAX into a JDOM tree and returns its root.
     * Each failure is recorded in results as a source XML file error and returns null, which
     * compareSources turns into one fatal error naming both sides.
     */
    private Element getSourceXMLFileRootElement(String equipmentName, DataInputter equipmentFile)
    {
        String sourceEntryName;
        boolean isLogicFile = false;
        // For example 'Pump.EQUIPMENT' matches here, and the entry name is that name passed
        // through removeFileExtension with '.xml' appended.
        if (equipmentName.toLowerCase().endsWith(".equipment"))
        {
            sourceEntryName = FileSerializationService.removeFileExtension(equipmentName) + ".xml";
        }
        else if (equipmentName.toLowerCase().endsWith(".logic"))
        {
            // A logic file keeps its compiled source at a fixed entry path regardless of its own
            // name.
            sourceEntryName = "equipment/equipment.xml";
            isLogicFile = true;
        }
        else
        {
            results.reportSourceXMLFileError("Cannot determine file type to locate source xml.", null);
            return null;
        }

        EntryInputStreamInfo inputStreamEntry = equipmentFile.getInputStream(sourceEntryName);
        // Only logic files get the 'not compiled' message; for an .equipment file a missing entry
        // falls through, reading inputStream from the null entry throws inside the try below, and
        // it is reported as 'Cannot get input stream.'.
        if ((inputStreamEntry == null) && isLogicFile)
        {
            results.reportSourceXMLFileError("File '" + equipmentName + " was not compiled.", null);
            return null;
        }

        InputStream inputStream = null;
        try
        {
            inputStream = inputStreamEntry.inputStream;
        } catch (Exception e)
        {
            results.reportSourceXMLFileError("Cannot get input stream.", e);
            return null;
        }

        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities from the source xml
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try
        {
            Document document = builder.build(inputStream);
            return document.getRootElement();
        } catch (Exception e)
        {
            // Parse failures are both printed and recorded in results with the exception attached.
            e.printStackTrace();
            results.reportSourceXMLFileError("Cannot read source file xml.", e);
            return null;
        }
    }

    /**
     * Both roots are parsed before either is checked, so the fatal error can state the condition
     * of each side at once. After the roots are set and paired, the section steps run in a fixed
     * order, each looking up its own directory under the two roots and registering the elements it
     * matches in results.
     */
    private void compareSources(String experimentalDescription, String experimentalName, DataInputter experimentalEquipment, String controlDescription, String controlName, DataInputter controlEquipment)
    {
        Element experimentalSourceRoot = getSourceXMLFileRootElement(experimentalName, experimentalEquipment);
        Element controlSourceRoot = getSourceXMLFileRootElement(controlName, controlEquipment);

        if ((experimentalSourceRoot == null) || (controlSourceRoot == null))
        {
            reportFailedToLocateSourceError(experimentalDescription, experimentalName, experimentalSourceRoot,
                    controlDescription, controlName, controlSourceRoot);
            return;
        }

        results.setRoots(experimentalSourceRoot, controlSourceRoot);
        // The roots are paired unconditionally, so results has a matched top level even when root
        // comparison is turned off.
        results.associateElements(experimentalSourceRoot, controlSourceRoot, DifferenceLevel.NoDifference);
        compareRoots(experimentalSourceRoot, controlSourceRoot);
        compareAllMicroblocks(experimentalSourceRoot, controlSourceRoot);
        compareDisplayOrder(experimentalSourceRoot, controlSourceRoot);
        compareExecutionOrder(experimentalSourceRoot, controlSourceRoot);
        compareEquipmentInfo(experimentalSourceRoot, controlSourceRoot);
        compareLogicPageImageElements(experimentalSourceRoot, controlSourceRoot);
    }

    /**
     * Builds a single fatal message stating for each side whether a root was parsed, for example
     * 'Failed to locate source roots. exp (A.logic) = null. ctl (B.logic) = present.'.
     */
    private void reportFailedToLocateSourceError(String experimentalDescription, String experimentalName, Element experimentalSourceRoot,
                                                 String controlDescription, String controlName, Element controlSourceRoot)
    {
        String experimentText = (experimentalSourceRoot == null) ? "null" : "present";
        String controlText = (controlSourceRoot == null) ? "null" : "present";
        results.reportGeneralFatalError("Failed to locate source roots. " + experimentalDescription + " (" + experimentalName +
                                        ") = " + experimentText + ". " + controlDescription + " (" + controlName + ") = " +
                                        controlText);
    }

    /**
     * A tag name mismatch is reported directly as UnknownDifference without asking the handler,
     * and comparison goes on to the gcp-type attribute either way.
     */
    private void compareRoots(Element experimentalSourceRoot, Element controlSourceRoot)
    {
        if (!options.compareRoots())
        {
            return;
        }

        if (!experimentalSourceRoot.getName().equals(controlSourceRoot.getName()))
        {
            String error = "Root element tags are not the same.";
            results.reportValuesNotEquals(experimentalSourceRoot.getName(),
                                          controlSourceRoot.getName(),
                                          error,
                                          true,
                                          controlSourceRoot,
                                          DifferenceLevel.UnknownDifference);
        }

        // gcp-type is compared case-sensitively and with null microblock context, since the root
        // is not inside any microblock.
        compareSingleAttribute(experimentalSourceRoot, controlSourceRoot, "gcp-type", "GCP type is not equal", ComparisonDifferenceHandler.ComparisonFeature.Other, null, null, null);
    }

    /**
     * Drives the comparison from the control side: each BLK child of the control 'blocks'
     * directory is looked up in experimental by the same tag and a reference-name matched ignoring
     * case. Blocks present only in experimental are not visited by this loop.
     */
    private void compareAllMicroblocks(Element experimentalSourceRoot, Element controlSourceRoot)
    {
        if (!options.compareMicroblocks())
        {
            return;
        }

        Element experimentalBlocksElement = JDomUtility.getChild(experimentalSourceRoot, "DIR", "reference-name",
                                                                 "blocks");
        Element controlBlocksElement = JDomUtility.getChild(controlSourceRoot, "DIR", "reference-name", "blocks");

        results.associateElements(experimentalBlocksElement, controlBlocksElement, DifferenceLevel.NoDifference);

        for (Object blockControlObject : controlBlocksElement.getChildren("BLK"))
        {
            Element controlBlockElement = (Element) blockControlObject;
            String controlReferenceName = controlBlockElement.getAttributeValue("reference-name");

            //find corresponding microblock in the experimental equipment file
            Element experimentalBlockElement = getChildIgnoreCase(experimentalBlocksElement, controlBlockElement.getName(),
                                                         "reference-name", controlReferenceName);
            // A block missing from experimental is reported and skipped, so none of its children
            // are compared or associated.
            if (experimentalBlockElement == null)
            {
                results.reportCannotFindCorrespondingMicroblockDefinitionInExperimental(controlBlockElement,
                                                                                        controlBlockElement.getName(),
                                                                                        controlReferenceName);
                continue;
            }

            results.associateElements(experimentalBlockElement, controlBlockElement, DifferenceLevel.NoDifference);
            // The definition label comes from the experimental block and is threaded into every
            // message and handler call for this block.
            String definition = getMicroblockDefinition(experimentalBlockElement);

            compareSingleMicroblock(experimentalBlockElement, controlBlockElement, controlReferenceName, definition);
        }


    }

    /**
     * Keeps only the text after the last '/' of the definition attribute and lowercases it, e.g.
     * 'lib/blocks/PIDLoop' gives 'pidloop'; a value with no slash is returned as is with its case
     * kept, so 'PIDLoop' stays 'PIDLoop'.
     */
    private String getMicroblockDefinition(Element microblockDefinitionRootElement)
    {
        String definition = microblockDefinitionRootElement.getAttributeValue("definition");

        final int indexOfLastSlash = definition.lastIndexOf('/');
        if (indexOfLastSlash == -1)
        {
            return definition;
        }

        return definition.substring(indexOfLastSlash + 1).toLowerCase();

    }

    /**
     * Compares one matched pair of BLK elements in stages that all add to
     * comparedChildrenReferenceNames, which holds the child Element objects found so far.
     * checkForUnknownChildren must run last because it reports every control child missing from
     * that list; a new kind of child compared here has to be added to the list before that call or
     * it will also be reported as unknown.
     */
    private void compareSingleMicroblock(Element experimentalBlockElement, Element controlBlockElement,
                                         String microblockReferenceName, String microblockDefinition)
    {
        compareAttributes(experimentalBlockElement, controlBlockElement,
                          "Microblock root <BLK> elements comparison failure for microblock '" + microblockReferenceName + "' '" + microblockDefinition + "'.",
                          ComparisonDifferenceHandler.ComparisonFeature.MicroblockRoot,
                          experimentalBlockElement, controlBlockElement, microblockDefinition);

        List<Element> comparedChildrenReferenceNames = new ArrayList<Element>();

        compareMicroblockChildElement(experimentalBlockElement, controlBlockElement, "extents",
                                      comparedChildrenReferenceNames,
                                      "Comparing extents for " + microblockReferenceName + " (" + microblockDefinition +
                                      ")", false, microblockReferenceName, microblockDefinition,
                                      ComparisonDifferenceHandler.ComparisonFeature.Extents, experimentalBlockElement, controlBlockElement);
        compareMicroblockChildElement(experimentalBlockElement, controlBlockElement, "editpriv",
                                      comparedChildrenReferenceNames,
                                      "Comparing edit priv for " + microblockReferenceName + " (" + microblockDefinition +
                                      ")", false, microblockReferenceName, microblockDefinition,
                                      ComparisonDifferenceHandler.ComparisonFeature.EditPrivilege, experimentalBlockElement, controlBlockElement);
        // When text comparison is off the text child is still found, listed and associated and
        // only its contents are skipped, so it is not reported as unknown either.
        compareMicroblockChildElement(experimentalBlockElement, controlBlockElement, "text",
                                      comparedChildrenReferenceNames,
                                      "Comparing microblock text child for " + microblockReferenceName + " (" +
                                      microblockDefinition + ")", !options.compareMicroblockText(), microblockReferenceName,
                                      microblockDefinition,
                                      ComparisonDifferenceHandler.ComparisonFeature.Text, experimentalBlockElement, controlBlockElement);
        // Inputs are tied to the execution order option rather than to an option of their own.
        compareMicroblockChildElement(experimentalBlockElement, controlBlockElement, "inputs",
                                      comparedChildrenReferenceNames,
                                      "Comparing inputs for " + microblockReferenceName + " (" + microblockDefinition +
                                      ")", !options.compareExecutionOrder(), microblockReferenceName, microblockDefinition,
                                      ComparisonDifferenceHandler.ComparisonFeature.Inputs, experimentalBlockElement, controlBlockElement);
        compareMicroblockChildElement(experimentalBlockElement, controlBlockElement, "xdata",
                                      comparedChildrenReferenceNames,
                                      "Comparing x data for " + microblockReferenceName + " (" + microblockDefinition +
                                      ")", false, microblockReferenceName, microblockDefinition,
                                      ComparisonDifferenceHandler.ComparisonFeature.XData, experimentalBlockElement, controlBlockElement);
        compareMicroblockChildElement(experimentalBlockElement, controlBlockElement, "property_pages",
                                      comparedChildrenReferenceNames,
                                      "Comparing property page text for " + microblockReferenceName + " (" +
                                      microblockDefinition + ")", false, microblockReferenceName, microblockDefinition,
                                      ComparisonDifferenceHandler.ComparisonFeature.PropertyPageText, experimentalBlockElement, controlBlockElement);
        compareMicroblockChildElement(experimentalBlockElement, controlBlockElement, "tvars",
                                      comparedChildrenReferenceNames,
                                      "Comparing TVARs for " + microblockReferenceName + " (" + microblockDefinition +
                                      ")", false, microblockReferenceName, microblockDefinition,
                                      ComparisonDifferenceHandler.ComparisonFeature.TVars, experimentalBlockElement, controlBlockElement);

        // Defaults and the OCL def element are matched by their own rules but add to the same
        // list, which keeps them out of the unknown-child report.
        compareMicroblockDefaults(experimentalBlockElement, controlBlockElement, microblockReferenceName, microblockDefinition, comparedChildrenReferenceNames);
        compareOCLElements(experimentalBlockElement, controlBlockElement, microblockReferenceName, microblockDefinition,
                           comparedChildrenReferenceNames);

        checkForUnknownChildren(experimentalBlockElement, controlBlockElement, comparedChildrenReferenceNames,
                                "Searching for unknown elements underneath "
                                        + microblockReferenceName + "(" + microblockDefinition + ")");
    }

    /**
     * Reports each child of the control element that no earlier step recorded, pairing it when
     * possible with an experimental child sharing its reference-name so the report can point at
     * both. Only control children are scanned, so a child that exists only in experimental is not
     * reported here. Membership is tested with List.contains on the element objects, so only the
     * elements the earlier steps actually added count as compared.
     */
    private void checkForUnknownChildren(Element experimentalBlockElement, Element controlBlockElement, List<Element> alreadyComparedElements, String errorMessage)
    {

        //ensure that there isn't any unknown data underneath the element
        for (Object controlObject : controlBlockElement.getChildren())
        {
            Element controlElement = (Element) controlObject;
            if (!alreadyComparedElements.contains(controlElement))
            {
                //control has something we don't know about
                Element experimentalChild = null;
                String referenceName = controlElement.getAttributeValue("reference-name");
                if (referenceName != null)
                {
                    // A control child without a reference-name is reported with no experimental
                    // counterpart.
                    experimentalChild = JDomUtility.getChild(experimentalBlockElement, "reference-name", referenceName);
                }

                //an unknown child element was found. report it.
                results.reportUnknownElement(controlElement, experimentalChild, errorMessage);



            }
        }
    }

    /**
     * Finds the child with the given reference-name on each side, whatever its tag, adds the ones
     * found to comparedElements and associates the pair even if one side is missing, which marks
     * them as seen. With ignore set it stops there. Otherwise a child on only one side is graded
     * by the handler method for that side, and a child on both sides gets an attribute comparison
     * followed by a position-by-position comparison of its children.
     */
    private void compareMicroblockChildElement(final Element experimentalBlockElement, final Element controlBlockElement, final String referenceName,
                                               final List<Element> comparedElements, final String errorMessage,
                                               final boolean ignore, String microblockReferenceName, String microblockDefinition,
                                               ComparisonDifferenceHandler.ComparisonFeature comparisonFeature,
                                               Element experimentalMicroblockElement, Element controlMicroblockElement
                                              )
    {
        Element experimentalChild = JDomUtility.getChild(experimentalBlockElement, "reference-name", referenceName);
        Element controlChild = JDomUtility.getChild(controlBlockElement, "reference-name", referenceName);

        // Neither side has this child: nothing is listed, associated or reported.
        if ((experimentalChild == null) && (controlChild == null))
        {
            return;
        }

        if (controlChild != null)
        {
            comparedElements.add(controlChild);
        }

        if (experimentalChild != null)
        {
            comparedElements.add(experimentalChild);
        }

        //do this here to mark that it was found
        results.associateElements(experimentalChild, controlChild, DifferenceLevel.NoDifference);

        // The ignore flag is checked only after listing and association, so ignored children are
        // reported neither as missing nor as unknown.
        if (ignore)
        {
            return;
        }

        if (controlChild == null)
        {
            if (experimentalChild == null)
            {
                return;
            }

            // The handler decides how serious an experimental-only child is, and the null
            // controlChild is passed through to the report.
            DifferenceLevel differenceLevel = options.getComparisonDifferenceHandler().getDifferenceLevelForMissingMicroblockChildFromControl(microblockDefinition, experimentalChild, referenceName, comparisonFeature, experimentalMicroblockElement, controlMicroblockElement);
            results.cannotFindCorrespondingChild(controlChild, experimentalChild, "Cannot find microblock child '" + referenceName +
                                                                                  "'", differenceLevel);
            return;
        }

        if (experimentalChild != null)
        {
            compareAttributes(experimentalChild, controlChild, errorMessage, comparisonFeature, experimentalBlockElement, controlBlockElement, microblockDefinition);
            compareChildrenWhenOrderIsImportant(experimentalChild, controlChild, errorMessage, comparisonFeature, experimentalBlockElement, controlBlockElement, microblockDefinition);
        }
        else
        {
            // Control-only child: graded by the handler's method for experimental omissions and
            // reported with no experimental element.
            DifferenceLevel differenceLevel = options.getComparisonDifferenceHandler().getDifferenceLevelForMissingMicroblockChildFromExperimental(microblockDefinition, controlChild, referenceName, comparisonFeature, experimentalMicroblockElement, controlMicroblockElement);
            results.cannotFindCorrespondingChild(controlChild, null, "Cannot find microblock child '" + referenceName +
                                                                      "'", differenceLevel);
        }
    }

    /**
     * Returns true only when both elements exist. Both absent returns false with nothing reported,
     * while exactly one present returns false after reporting the missing counterpart; unlike
     * compareMicroblockChildElement, no handler is consulted.
     */
    private boolean areBothNotNull(Element experimentalChild, Element controlChild, String referenceName,
                                   String errorMessage)
    {
        if ((experimentalChild != null) && (controlChild != null))
        {
            return true;
        }

        if ((experimentalChild == null) && (controlChild == null))
        {
            return false;
        }

        reportCannotFindCorrespondingChild(controlChild, experimentalChild, referenceName, errorMessage);
        return false;
    }

    /**
     * Reports from the side that was found, control when present and experimental otherwise, with
     * the flag telling results which side that is. At least one argument must be non-null, because
     * the found child's name is read.
     */
    private void reportCannotFindCorrespondingChild(Element controlChild, Element experimentalChild,
                                                    String referenceName, String errorMessage)
    {
            Element foundChild = controlChild;
        boolean foundChildIscontrol = true;

        if (controlChild == null)
        {
            foundChild = experimentalChild;
            foundChildIscontrol = false;
        }



        results.reportCannotFindCorrespondingChild(foundChild.getName(), referenceName, foundChild,
                                                   foundChildIscontrol, "Cannot find " + referenceName + " child. " + errorMessage);
    }

    /**
     * Looks for a DIR named 'defaults' on each side and lists both before any early return, so
     * they never appear as unknown children. A defaults directory on only one side is graded by
     * the handler and reported only when the grade stays UnknownDifference. When both exist, each
     * control default is matched to an experimental one by its expression attribute, and a second
     * pass over experimental reports defaults that no control entry claimed.
     */
    private void compareMicroblockDefaults(Element experimentalBlockElement, Element controlBlockElement,
                                           String microblockReferenceName, String microblockDefinition, List<Element> comparedElements)
    {
        Element experimentalDefaultsElement = JDomUtility.getChild(experimentalBlockElement, "DIR", "reference-name",
                                                                   "defaults");
        Element controlDefaultsElement = JDomUtility.getChild(controlBlockElement, "DIR", "reference-name",
                                                              "defaults");

        if (experimentalDefaultsElement != null)
        {
            comparedElements.add(experimentalDefaultsElement);
        }

        if (controlDefaultsElement != null)
        {
            comparedElements.add(controlDefaultsElement);
        }

        if ((experimentalDefaultsElement == null) && (controlDefaultsElement == null))
        {
            return;
        }

        if ((controlDefaultsElement == null) || (experimentalDefaultsElement == null))
        {
            // One side is null here, so the association records a one-sided directory at the
            // handler's level.
            DifferenceLevel defaultsDifferenceLevel = options.getComparisonDifferenceHandler().getDifferenceLevelForDefaultDifference(microblockDefinition, experimentalDefaultsElement, controlDefaultsElement);
            results.associateElements(experimentalDefaultsElement, controlDefaultsElement, defaultsDifferenceLevel);
            if (defaultsDifferenceLevel == DifferenceLevel.UnknownDifference)
            {
                reportCannotFindCorrespondingChild(controlDefaultsElement, experimentalDefaultsElement,
                                                   "defaults", "Comparing defaults for " + microblockReferenceName + " (" +
                                                               microblockDefinition + ")");
            }
            return;
        }

        results.associateElements(experimentalDefaultsElement, controlDefaultsElement, DifferenceLevel.NoDifference);

        // Control order drives the matching; getDefaultsChild skips experimental entries that are
        // already associated, which is why each iteration's association must happen before the
        // next lookup.
        for (Object controlDefaultsChild : controlDefaultsElement.getChildren())
        {
            Element controlDefaultChildElement = (Element) controlDefaultsChild;
            String expression = controlDefaultChildElement.getAttributeValue("expression");

            //find same expression in experimental defaults element
            Element experimentalDefaultChildElement = getDefaultsChild(experimentalDefaultsElement,
                                                                     controlDefaultChildElement.getName(), "expression", expression);
            // Stays NoDifference for a matched default; only a missing one asks the handler, which
            // chooses the level for that omission.
            DifferenceLevel differenceLevel = DifferenceLevel.NoDifference;
            if (experimentalDefaultChildElement == null)
            {
                differenceLevel = options.getComparisonDifferenceHandler().getDifferenceLevelForMissingDefaultValuesFromExperimental(microblockDefinition, controlDefaultChildElement, expression);
            }


                // The pair is associated even when experimental is null, so the control default is
                // recorded with its graded level.
                results.associateElements(experimentalDefaultChildElement, controlDefaultChildElement, differenceLevel);

            if (experimentalDefaultChildElement == null)
            {
                //error. cannot find the expression in the experimental defaults.
                results.reportCannotFindCorrespondingDefaultValueInExperimental(controlDefaultChildElement,
                                                                                expression,
                                                                                microblockReferenceName,
                                                                                microblockDefinition,
                                                                                differenceLevel,
                                                                                options.getComparisonDifferenceHandler());
                continue;
            }

            // Matched defaults use the stricter default attribute comparison, which first requires
            // both sides to have the same number of attributes.
            compareMicroblockDefaultAttributes(microblockReferenceName, microblockDefinition,
                                               experimentalDefaultChildElement, controlDefaultChildElement,
                                               "Defaults comparison failed for microblock '" + microblockReferenceName +
                                                                 "' '" + microblockDefinition + "'.", ComparisonDifferenceHandler.ComparisonFeature.MicroblockDefaults);

        }

        //now go back through the experimental defaults to see if there are any defaults
        //that aren't mentioned in control.
        if (experimentalDefaultsElement != null)
        {
            // Any experimental default still without an association was skipped by every control
            // lookup above, so it exists only in experimental; its grade is the only one that
            // receives the librarian.
            for (Object experimentalDefaultsChild : experimentalDefaultsElement.getChildren())
            {
                Element experimentalDefaultChildElement = (Element) experimentalDefaultsChild;
                if (results.getAssociatedElement(experimentalDefaultChildElement) == null)
                {
                    //this default value was never associated with a control element.
                    String expression = experimentalDefaultChildElement.getAttributeValue("expression");

                    DifferenceLevel differenceLevel = options.getComparisonDifferenceHandler().getDifferenceLevelForMissingDefaultValuesFromControl(microblockDefinition, experimentalDefaultChildElement, expression, librarian);
                    // Associating it with null records the one-sided default in results along with
                    // its grade.
                    results.associateElements(experimentalDefaultChildElement, null, differenceLevel);
                    results.reportCannotFindCorrespondingDefaultValueInControl(experimentalDefaultChildElement, expression,
                                                                               microblockReferenceName,
                                                                               microblockDefinition,
                                                                                differenceLevel,
                                                                                options.getComparisonDifferenceHandler());
                }

            }

        }


    }

    /**
     * Returns the first child with the given tag whose attribute equals attributeValue ignoring
     * case and that results has not yet associated, or null; attributeValue must be non-null.
     * Skipping associated children pairs duplicates in order: if both sides hold two defaults with
     * expression 'a+b', the first control entry takes the first experimental one and, once that is
     * associated, the second control entry takes the second.
     */
    public Element getDefaultsChild(Element parent, String tagName, String attribute, String attributeValue)
    {
        Element childElement = null;
        for (Object o : parent.getChildren(tagName))
        {
            if (childElement != null)
            {
                break;
            }

            childElement = (Element) o;
            String actualValue = childElement.getAttributeValue(attribute);
            if (attributeValue.equalsIgnoreCase(actualValue))
            {
                // Already paired with an earlier control default: clear it and keep searching.
                if (results.getAssociatedElement(childElement) != null)
                {
                    childElement = null;
                    continue;
                }
                break;
            }

            // Cleared so that a non-matching child is not returned when the loop runs out.
            childElement = null;

        }

        return childElement;
    }

    /**
     * The 'display' directories are compared by their attributes and then strictly by position, so
     * the same children in a new order show up as attribute or tag differences at the shifted
     * indexes.
     */
    private void compareDisplayOrder(Element experimentalSourceRoot, Element controlSourceRoot)
    {
        if (!options.compareDisplayOrder())
        {
            return;
        }

        Element experimentalDisplayOrder = JDomUtility.getChild(experimentalSourceRoot, "DIR", "reference-name",
                                                                "display");
        Element controlDisplayOrder = JDomUtility.getChild(controlSourceRoot, "DIR", "reference-name", "display");

        results.associateElements(experimentalDisplayOrder, controlDisplayOrder, DifferenceLevel.NoDifference);

        compareAttributes(experimentalDisplayOrder, controlDisplayOrder, "Display Order roots comparison failed.", ComparisonDifferenceHandler.ComparisonFeature.Other, null, null, null);
        compareChildrenWhenOrderIsImportant(experimentalDisplayOrder, controlDisplayOrder,
                                            "Display Order child comparison failed.", ComparisonDifferenceHandler.ComparisonFeature.DisplayOrder, null, null, null);
    }

    /**
     * The execution directories are associated before the option is checked. With execution order
     * comparison off, associateChildElements still pairs their descendants by reference-name, so
     * results knows which elements correspond even though no differences are reported.
     */
    private void compareExecutionOrder(Element experimentalSourceRoot, Element controlSourceRoot)
    {
        Element experimentalExecutionOrder = JDomUtility.getChild(experimentalSourceRoot, "DIR", "reference-name",
                                                                  "execution");
        Element controlExecutionOrder = JDomUtility.getChild(controlSourceRoot, "DIR", "reference-name", "execution");

        results.associateElements(experimentalExecutionOrder, controlExecutionOrder, DifferenceLevel.NoDifference);

        if (!options.compareExecutionOrder())
        {
            associateChildElements(experimentalExecutionOrder, controlExecutionOrder);
            return;
        }

        compareAttributes(experimentalExecutionOrder, controlExecutionOrder,
                          "Execution Order roots comparison failed.", ComparisonDifferenceHandler.ComparisonFeature.Other, null, null, null);
        compareChildrenWhenOrderIsImportant(experimentalExecutionOrder, controlExecutionOrder,
                                            "Execution Order child comparison failed.", ComparisonDifferenceHandler.ComparisonFeature.ExecutionOrder, null, null, null);
    }

    /**
     * Case-sensitive comparison of one named attribute with the control element as the report
     * anchor; an attribute missing on either side reads as null.
     */
    private void compareSingleAttribute(Element experimentalElement, Element controlElement, String attribute,
                                        String errorMessage, ComparisonDifferenceHandler.ComparisonFeature comparisonFeature,
                                        Element experimentalMicroblockElement, Element controlMicroblockElement,
                                        String microblockDefinition)
    {
        compareAttributeValues(attribute, experimentalElement.getAttributeValue(attribute), controlElement.getAttributeValue(
                attribute), errorMessage, true, controlElement, comparisonFeature, experimentalMicroblockElement, controlMicroblockElement, microblockDefinition);
    }

    /**
     * Two-stage check: a plain string comparison decides whether the values differ at all, and
     * only then is the handler asked for a level, given the attribute name, both values and the
     * microblock context. The handler can return NoDifference to accept a known variation, in
     * which case nothing is reported; any other level is reported as is.
     */
    private void compareAttributeValues(String attribute, String experimentalValue, String controlValue,
                                        String errorMessage, boolean isCaseSensitive, Element controlElement,
                                        ComparisonDifferenceHandler.ComparisonFeature comparisonFeature,
                                        Element experimentalMicroblockElement,
                                        Element controlMicroblockElement, String microblockDefinition)
    {
        DifferenceLevel differenceLevel = getStraightComparisonDifferenceLevel(experimentalValue,
                                                                                controlValue, isCaseSensitive);

        if (differenceLevel != DifferenceLevel.NoDifference)
        {
            differenceLevel = options.getComparisonDifferenceHandler().getAttributeValuesDifferenceLevel(attribute, experimentalValue, controlValue, controlElement, comparisonFeature, experimentalMicroblockElement, controlMicroblockElement, microblockDefinition);

        }

        if (differenceLevel != DifferenceLevel.NoDifference)
        {
            results.reportValuesNotEquals(experimentalValue, controlValue, errorMessage, isCaseSensitive,
                                          controlElement, differenceLevel);
        }
    }

    /**
     * Same two-stage check as compareAttributeValues, but a real difference is graded by the
     * handler's default-values method, which receives the microblock reference name and
     * case-sensitivity flag instead of the feature and microblock elements.
     */
    private void compareMicroblockDefaultAttributeValues(String microblockReferenceName, String microblockDefinition,
                                                         String attribute, String experimentalValue, String controlValue,
                String errorMessage, boolean isCaseSensitive, Element controlElement, ComparisonDifferenceHandler.ComparisonFeature comparisonFeature)
    {
        DifferenceLevel differenceLevel = getStraightComparisonDifferenceLevel(experimentalValue,
                                                                                controlValue, isCaseSensitive);

        if (differenceLevel == DifferenceLevel.NoDifference)
        {
            return;
        }

        differenceLevel = options.getComparisonDifferenceHandler().getMicroblockDefaultValuesDifferenceLevel(microblockReferenceName, microblockDefinition, attribute, experimentalValue, controlValue, isCaseSensitive, controlElement);

        if (differenceLevel != DifferenceLevel.NoDifference)
        {
            results.reportValuesNotEquals(experimentalValue, controlValue, errorMessage, isCaseSensitive,
                                          controlElement, differenceLevel);
        }
    }

    /**
     * Returns UnknownDifference whenever the values differ and NoDifference otherwise, never any
     * other level. Two nulls count as equal and one null against a value differs: (null, null)
     * gives NoDifference, (null, 'x') gives UnknownDifference; with isCaseSensitive false, 'On'
     * and 'ON' are equal.
     */
    public static DifferenceLevel getStraightComparisonDifferenceLevel(String experimentalValue,
                                                                                         String controlValue,
                                                                                         boolean isCaseSensitive)
    {
        if ((experimentalValue != null) && (controlValue != null))
        {
            if (isCaseSensitive)
            {
                if (!experimentalValue.equals(controlValue))
                {
                    return DifferenceLevel.UnknownDifference;
                }
            }
            else
            {
                if (!experimentalValue.equalsIgnoreCase(controlValue))
                {
                    return DifferenceLevel.UnknownDifference;
                }
            }
        }
        else
        {
            // At least one value is null here, so reference inequality means exactly one of them
            // is null.
            if (experimentalValue != controlValue)
            {
                return DifferenceLevel.UnknownDifference;
            }
        }

        return DifferenceLevel.NoDifference;
    }

    /**
     * Pairs children strictly by index. When the counts differ no pairs are made: the handler
     * grades the mismatch, IgnoredDifference suppresses it, and any other level is reported as a
     * size discrepancy. With equal counts each pair is associated and only its tag names and
     * attributes are compared, one level deep and under feature Other; the caller's feature is
     * used only when grading the size.
     */
    private void compareChildrenWhenOrderIsImportant(Element experimentalElement, Element controlElement,
                                                     String errorMessage, ComparisonDifferenceHandler.ComparisonFeature comparisonFeature,
                                                     Element experimentalMicroblockElement,
                                                     Element controlMicroblockElement, String microblockDefinition)
    {
        List experimentalChildren = experimentalElement.getChildren();
        List controlChildren = controlElement.getChildren();

        if (experimentalChildren.size() != controlChildren.size())
        {
            DifferenceLevel differenceLevel = options.getComparisonDifferenceHandler().getDifferenceLevelForOrderedChildrenDifference(controlElement, controlChildren, experimentalElement, experimentalChildren, comparisonFeature);
            if (differenceLevel == DifferenceLevel.IgnoredDifference)
            {
                return;
            }
            results.reportCompareChildrenWhenOrderIsImportantSizeDescrepancy(experimentalChildren.size(),
                                                                             controlChildren.size(), errorMessage,
                                                                             controlElement, differenceLevel,
                                                                             options.getComparisonDifferenceHandler());
            return;
        }

        for (int index = 0; index < experimentalChildren.size(); index++)
        {
            Element experimentalChildElement = (Element) experimentalChildren.get(index);
            Element controlChildElement = (Element) controlChildren.get(index);

            results.associateElements(experimentalChildElement, controlChildElement, DifferenceLevel.NoDifference);

            // Each differing pair is reported with its own index in the message.
            compareAttributes(experimentalChildElement, controlChildElement, errorMessage +
                                                                             " Child order not the same starting at index " +
                                                                             index + ".", ComparisonDifferenceHandler.ComparisonFeature.Other, experimentalMicroblockElement, controlMicroblockElement, microblockDefinition);
        }
    }

    /**
     * Looks up one child by tag and reference-name on each side, lists whichever exist and
     * associates the pair. Both present gives an attribute comparison; exactly one present is
     * graded by the handler and recorded as a missing counterpart; both absent makes the reference
     * comparison false, so nothing is reported.
     */
    private void compareEquipmentInfoElements(Element experimentalParentElement, Element controlParentElement,
                                              String tag, String referenceName, String errorMessage,
                                              List<Element> alreadyComparedElements)
    {
        Element experimentalChild = JDomUtility.getChild(experimentalParentElement, tag, "reference-name",
                                                         referenceName);
        Element controlChild = JDomUtility.getChild(controlParentElement, tag, "reference-name", referenceName);

        results.associateElements(experimentalChild, controlChild, DifferenceLevel.NoDifference);

        if (experimentalChild != null)
        {
            alreadyComparedElements.add(experimentalChild);
        }

        if (controlChild != null)
        {
            alreadyComparedElements.add(controlChild);
        }

        if ((experimentalChild != null) && (controlChild != null))
        {
            compareAttributes(experimentalChild, controlChild, errorMessage, ComparisonDifferenceHandler.ComparisonFeature.Other, null, null, null);
        }
        else if (experimentalChild != controlChild)
        {
            DifferenceLevel differenceLevel = options.getComparisonDifferenceHandler().getDifferenceLevelForMissingEquipmentInfoChild(controlChild, experimentalChild);
            results.cannotFindCorrespondingChild(controlChild, experimentalChild, errorMessage, differenceLevel);
        }
    }

    /**
     * Compares the union of attribute names, control's first and then those only on experimental,
     * each case-sensitively through compareAttributeValues with control as the report anchor. A
     * name present on one side only compares a value against null and so always reaches the
     * handler. A tag name difference is reported directly as UnknownDifference but does not stop
     * the attribute comparison.
     */
    private void compareAttributes(Element experimentalElement, Element controlElement, String errorMessage, ComparisonDifferenceHandler.ComparisonFeature comparisonFeature, Element experimentalMicroblockElement, Element controlMicroblockElement, String microblockDefinition)
    {
        if (!experimentalElement.getName().equals(controlElement.getName()))
        {
            results.reportValuesNotEquals(experimentalElement.getName(), controlElement.getName(),
                                          errorMessage + " Tag names are different.", true, controlElement,
                                          DifferenceLevel.UnknownDifference);
        }

        List<String> attributesAlreadyChecked = new ArrayList<String>();

        for (Attribute attribute : (List<Attribute>) controlElement.getAttributes())
        {
            String attributeName = attribute.getName();
            attributesAlreadyChecked.add(attributeName);
            String controlValue = controlElement.getAttributeValue(attributeName);
            String experimentalValue = experimentalElement.getAttributeValue(attributeName);
            compareAttributeValues(attributeName, experimentalValue, controlValue, errorMessage +
                                                                              " Attribute '" + attributeName +
                                                                              "' is different.\ncontrol: '" +
                                                                              controlValue + "'\nexperimental: '" +
                                                                              experimentalValue + "'\n", true, controlElement, comparisonFeature, experimentalMicroblockElement, controlMicroblockElement, microblockDefinition);
        }

        for (Attribute attribute : (List<Attribute>) experimentalElement.getAttributes())
        {
            String attributeName = attribute.getName();
            // Names already compared from the control side are skipped, so each name is graded
            // once.
            if (attributesAlreadyChecked.contains(attributeName))
            {
                continue;
            }

            attributesAlreadyChecked.add(attributeName);
            String controlValue = controlElement.getAttributeValue(attributeName);
            String experimentalValue = experimentalElement.getAttributeValue(attributeName);
            compareAttributeValues(attributeName, experimentalValue, controlValue, errorMessage +
                                                                              " Attribute '" + attributeName +
                                                                              "' is different.\ncontrol: '" +
                                                                              controlValue + "'\nexperimental: '" +
                                                                              experimentalValue + "'\n", true, controlElement, comparisonFeature, experimentalMicroblockElement, controlMicroblockElement, microblockDefinition);
        }
    }

    /**
     * Stricter than compareAttributes: when the attribute counts differ it reports the differing
     * name sets and stops without comparing any values. With equal counts it walks the
     * experimental attributes and fetches control values by name, so equal counts with different
     * names still show up as values compared against null.
     */
    private void compareMicroblockDefaultAttributes(String microblockReferenceName, String microblockDefinition, Element experimentalElement, Element controlElement, String errorMessage, ComparisonDifferenceHandler.ComparisonFeature comparisonFeature)
    {
        if (!experimentalElement.getName().equals(controlElement.getName()))
        {
            results.reportValuesNotEquals(experimentalElement.getName(), controlElement.getName(),
                                          errorMessage + " Tag names are different.", true, controlElement,
                                          DifferenceLevel.UnknownDifference);
        }

        List experimentalAttributeList = experimentalElement.getAttributes();
        List controlAttributeList = controlElement.getAttributes();


        if (experimentalAttributeList.size() != controlAttributeList.size())
        {
            // Only the name sets are reported here; values of shared attributes go unchecked when
            // the counts differ.
            DifferingAttributes differingAttributeNames = findDifferingAttributeNames(experimentalAttributeList, controlAttributeList);
            results.reportDifferingAttributeDiscrepancy(differingAttributeNames, experimentalElement, controlElement,
                                                        errorMessage);
            return;
        }

        for (int index = 0; index < experimentalAttributeList.size(); index++)
        {
            Attribute experimentalAttribute = (Attribute) experimentalAttributeList.get(index);
            String attributeName = experimentalAttribute.getName();
            String controlValue = controlElement.getAttributeValue(attributeName);
            String experimentalValue = experimentalAttribute.getValue();

            compareMicroblockDefaultAttributeValues(microblockReferenceName, microblockDefinition, attributeName, experimentalValue, controlValue, errorMessage +
                                                                             " Attribute '" + attributeName +
                                                                             "' is different.\ncontrol: '" +
                                                                             controlValue + "'\nexperimental: '" +
                                                                             experimentalValue + "'\n", true, controlElement, comparisonFeature);
        }
    }

    /**
     * Renders only the start tag and its attributes as a self-closing tag, leaving out children
     * and text, e.g. <BLK reference-name="x" definition="y"/>; values are inserted as they are.
     */
    public static String printOutElement(Element element)
    {
        StringBuffer buffer = new StringBuffer("<" + element.getName());

        for (Object attributeObject : element.getAttributes())
        {
            Attribute attribute = (Attribute) attributeObject;
            buffer.append(" " + attribute.getName() + "=\"" + attribute.getValue() + "\"");
        }

        buffer.append("/>");
        return buffer.toString();
    }

    /**
     * Starts with every experimental name as a candidate, then for each control name either
     * removes the shared name from the candidates or records it as control-only. For experimental
     * a, b, c and control b, d: the candidates start as a, b, c, b is removed, d is recorded,
     * leaving experimental-only a, c and control-only d.
     */
    private DifferingAttributes findDifferingAttributeNames(List<String> experimentalAttributeList, List<String> controlAttributeList)
    {
        List<String> experimentalOnlyNames = new ArrayList<String>();
        List<String> controlOnlyNames = new ArrayList<String>();

        // the lists hold Attribute objects
        for (Iterator iterator = experimentalAttributeList.iterator(); iterator.hasNext(); )
        {
            Attribute attribute = (Attribute) iterator.next();
            experimentalOnlyNames.add(attribute.getName());
        }

        for (Iterator iterator = controlAttributeList.iterator(); iterator.hasNext(); )
        {
            Attribute attribute = (Attribute) iterator.next();
            String name = attribute.getName();
            if (experimentalOnlyNames.indexOf(name) == -1)
            {
                controlOnlyNames.add(attribute.getName());
                continue;
            }

            experimentalOnlyNames.remove(name);
        }

        return new DifferingAttributes(experimentalOnlyNames, controlOnlyNames);
    }

    /**
     * Holds the two name lists built by findDifferingAttributeNames; as a non-static inner class,
     * each instance keeps a reference to the comparator that created it.
     */
    public class DifferingAttributes
    {
        private List experimentalOnlyNames;
        private List controlOnlyNames;

        public DifferingAttributes(List experimentalOnlyNames, List controlOnlyNames)
        {
            this.controlOnlyNames = controlOnlyNames;
            this.experimentalOnlyNames = experimentalOnlyNames;
        }

        /**
         * Produces one sentence per non-empty list, joined by a newline, or an empty string when
         * both are empty; for experimental a, c and control d it gives 'Attributes that only
         * appear in experimental: a, c.' then 'Attributes that only appear in control: d.'.
         */
        @Override
        public String toString()
        {
            String result = "";

            if (experimentalOnlyNames.size() != 0)
            {
                result = "Attributes that only appear in experimental: " + dumpAttributeList(experimentalOnlyNames) +
                         ".";
            }

            if (controlOnlyNames.size() != 0)
            {
                if (experimentalOnlyNames.size() != 0)
                {
                    result += "\n";
                }

                result += "Attributes that only appear in control: " + dumpAttributeList(controlOnlyNames) + ".";
            }

            return result;
        }

        /**
         * Joins the names with ', ' and no trailing separator; every element must be a String or
         * the cast fails.
         */
        private String dumpAttributeList(List attributeNames)
        {
            StringBuffer buffer = new StringBuffer();
            for (Iterator iterator = attributeNames.iterator(); iterator.hasNext(); )
            {
                String attributeName = (String) iterator.next();
                buffer.append(attributeName);

                if (iterator.hasNext())
                {
                    buffer.append(", ");
                }
            }

            return buffer.toString();
        }

        /**
         * Returns the stored list itself rather than a copy.
         */
        public List getControlOnlyNames()
        {
            return controlOnlyNames;
        }

        public List getExperimentalOnlyNames()
        {
            return experimentalOnlyNames;
        }
    }

    /**
     * Compares the 'equipment_info' directories: their own attributes, then six known children
     * each identified by tag and reference-name, all added to alreadyComparedElements so the final
     * check reports only control children outside that set.
     */
    private void compareEquipmentInfo(Element experimentalSourceRoot, Element controlSourceRoot)
    {
        if (!options.compareEquipmentInfo())
        {
            return;
        }

        Element experimentalEquipmentInfo = JDomUtility.getChild(experimentalSourceRoot, "DIR", "reference-name",
                                                                 "equipment_info");
        Element controlEquipmentInfo = JDomUtility.getChild(controlSourceRoot, "DIR", "reference-name",
                                                            "equipment_info");

        results.associateElements(experimentalEquipmentInfo, controlEquipmentInfo, DifferenceLevel.NoDifference);

        compareAttributes(experimentalEquipmentInfo, controlEquipmentInfo, "Equipment info roots comparison failed.", ComparisonDifferenceHandler.ComparisonFeature.Other, null, null, null);

        List<Element> alreadyComparedElements = new ArrayList<Element>();


        compareEquipmentInfoElements(experimentalEquipmentInfo, controlEquipmentInfo, "CHRSTR",
                                     "driver_classifications", "Driver classification elements comparison failed.",
                                     alreadyComparedElements);
        compareEquipmentInfoElements(experimentalEquipmentInfo, controlEquipmentInfo, "ENUM",
                                     "equipment_classification", "Equipment classification elements comparison failed.",
                                     alreadyComparedElements);
        compareEquipmentInfoElements(experimentalEquipmentInfo, controlEquipmentInfo, "CHRSTR", "user_version",
                                     "user_version elements comparison failed.", alreadyComparedElements);
        compareEquipmentInfoElements(experimentalEquipmentInfo, controlEquipmentInfo, "INT", "auto_version",
                                     "auto_version elements comparison failed.", alreadyComparedElements);
        compareEquipmentInfoElements(experimentalEquipmentInfo, controlEquipmentInfo, "BOOL", "metric", "Metric Flag", alreadyComparedElements);
        compareEquipmentInfoElements(experimentalEquipmentInfo, controlEquipmentInfo, "CHRSTR", "last-edited-by",
                                     "last edited by field", alreadyComparedElements);

        // Runs after all six lookups because it depends on the list they filled.
        checkForUnknownChildren(experimentalEquipmentInfo, controlEquipmentInfo, alreadyComparedElements,
                                "Searching for unknown elements underneath equipment info");
    }

    /**
     * The ICON named 'logicimage' passes silently when both sides lack it; when only one side has
     * it, areBothNotNull reports the missing counterpart directly without a handler grade.
     */
    private void compareLogicPageImageElements(Element experimentalSourceRoot, Element controlSourceRoot)
    {
        if (!options.compareLogicPageImageElements())
        {
            return;
        }

        Element controlLogicImage = JDomUtility.getChild(controlSourceRoot, "ICON", "reference-name", "logicimage");

        Element experimentalLogicImage = JDomUtility.getChild(experimentalSourceRoot, "ICON", "reference-name",
                                                              "logicimage");


        results.associateElements(experimentalLogicImage, controlLogicImage, DifferenceLevel.NoDifference);

        if (areBothNotNull(experimentalLogicImage, controlLogicImage, "logicimage",
                           "Checking for LogicPageImage element"))
        {
            compareAttributes(experimentalLogicImage, controlLogicImage, "Comparison of logic image failed.", ComparisonDifferenceHandler.ComparisonFeature.Other, null, null, null);
        }
    }

    /**
     * Walks the control subtree depth first and pairs each child that has a reference-name with
     * the experimental child of the same tag and reference-name under the matching experimental
     * parent, all at NoDifference. A child without a reference-name is skipped together with its
     * whole subtree.
     */
    private void associateChildElements(Element experimentalParent, Element controlParent)
    {
        for (Object childObject : controlParent.getChildren())
        {
            Element controlChild = (Element) childObject;
            String referenceName = controlChild.getAttributeValue("reference-name");
            if (referenceName != null)
            {
                Element experimentalChild = JDomUtility.getChild(experimentalParent, controlChild.getName(),
                                                                 "reference-name", referenceName);
                results.associateElements(experimentalChild, controlChild, DifferenceLevel.NoDifference);
                associateChildElements(experimentalChild, controlChild);
            }
        }
    }

    /**
     * Handles the child whose reference-name is 'def', found regardless of tag. With no control
     * def it returns before even looking at experimental. Otherwise both defs go into the
     * block-level list, and when both exist their attributes, template, exec and data children are
     * compared against a separate local list, so the unknown-child check at the end covers the
     * children of def rather than those of the block.
     */
    private void compareOCLElements(Element experimentalBlockElement, Element controlBlockElement,
                                    String microblockReferenceName, String microblockDefinition,
                                    List<Element> comparedElements)
    {
        //find def element
        Element controlDefElement = JDomUtility.getChild(controlBlockElement, "reference-name", "def");

        if (controlDefElement == null)
        {
            return;
        }

        Element experimentalDefElement = JDomUtility.getChild(experimentalBlockElement, "reference-name", "def");

        results.associateElements(experimentalDefElement, controlDefElement, DifferenceLevel.NoDifference);

        if (experimentalDefElement != null)
        {
            comparedElements.add(experimentalDefElement);
        }

        if (controlDefElement != null)
        {
            comparedElements.add(controlDefElement);
        }

        // An experimental block without def is reported directly rather than graded by the
        // handler.
        if (!areBothNotNull(experimentalDefElement, controlDefElement, "def",
                            "experimental is missing OCL definition element."))
        {
            return;
        }

        //compare def element attributes
        compareAttributes(experimentalDefElement, controlDefElement, "OCL definition elements are different.", ComparisonDifferenceHandler.ComparisonFeature.Other, experimentalBlockElement, controlBlockElement, microblockDefinition);

        List<Element> locallyComparedElements = new ArrayList<Element>();

        //compare property template
        compareMicroblockChildElement(experimentalDefElement, controlDefElement, "propertytemplate",
                                      locallyComparedElements,
                                      "Comparing property template for " + microblockReferenceName + " (" +
                                      microblockDefinition + ")", false, microblockReferenceName, microblockDefinition,
                                      ComparisonDifferenceHandler.ComparisonFeature.OCLPropertyTemplate, experimentalBlockElement, controlBlockElement);

        //compare logic template
        compareMicroblockChildElement(experimentalDefElement, controlDefElement, "logictemplate",
                                      locallyComparedElements,
                                      "Comparing logic template for " + microblockReferenceName + " (" +
                                      microblockDefinition + ")", false, microblockReferenceName, microblockDefinition,
                                      ComparisonDifferenceHandler.ComparisonFeature.OCLLogicTemplate, experimentalBlockElement, controlBlockElement);

        //compare exec
        compareMicroblockChildElement(experimentalDefElement, controlDefElement, "exec", locallyComparedElements,
                                      "Comparing exec for " + microblockReferenceName + " (" + microblockDefinition +
                                      ")", false, microblockReferenceName, microblockDefinition,
                                      ComparisonDifferenceHandler.ComparisonFeature.OCLExec, experimentalBlockElement, controlBlockElement);

        //compare data node
        compareOCLData(experimentalBlockElement, controlBlockElement, experimentalDefElement, controlDefElement,
                       microblockReferenceName, microblockDefinition, locallyComparedElements);

        //always need to make sure we dont have any other unknown data
        checkForUnknownChildren(experimentalDefElement, controlDefElement, locallyComparedElements,
                                "Searching for unknown OCL elements underneath " +
                                microblockReferenceName + "(" + microblockDefinition + ")");
    }

    /**
     * The data child is first compared generically by reference-name, then fetched again
     * specifically as a DIR to descend into its '%cb_referencename' child, whose children are
     * compared in order before its Inputs and Outputs children are compared by reference-name.
     * Each missing level stops the descent after areBothNotNull has reported it.
     */
    private void compareOCLData(Element experimentalBlockElement, Element controlBlockElement, Element experimentalDefElement, Element controlDefElement, String microblockReferenceName, String microblockDefinition, List<Element> comparedElements)
    {
        compareMicroblockChildElement(experimentalDefElement, controlDefElement, "data", comparedElements,
                                      "data node is not equivalent for " + microblockReferenceName + " (" +
                                      microblockDefinition + ")", false, microblockReferenceName, microblockDefinition,
                                      ComparisonDifferenceHandler.ComparisonFeature.OCLData, experimentalBlockElement, controlBlockElement);

        Element controlDataElement = JDomUtility.getChild(controlDefElement, "DIR", "reference-name", "data");
        Element experimentalDataElement = JDomUtility.getChild(experimentalDefElement, "DIR", "reference-name",
                                                               "data");

        if (experimentalDataElement != null)
        {
            comparedElements.add(experimentalDataElement);
        }

        if (controlDataElement != null)
        {
            comparedElements.add(controlDataElement);
        }

        results.associateElements(experimentalDataElement, controlDataElement, DifferenceLevel.NoDifference);

        if (!areBothNotNull(controlDataElement, experimentalDataElement, "data", "Cannot find 'data' OCL element for " +
                                                                                 microblockReferenceName + " (" + microblockDefinition + ")"))
        {
            return;
        }

        // The PGRP element is found by its reference-name '%cb_referencename', whatever its tag.
        Element controlPGRPElement = JDomUtility.getChild(controlDataElement, "reference-name", "%cb_referencename");
        Element experimentalPGRPElement = JDomUtility.getChild(experimentalDataElement, "reference-name",
                                                               "%cb_referencename");

        if (!areBothNotNull(experimentalPGRPElement, controlPGRPElement, "%cb_referencename",
                            "PGRP nodes are not equivalent for " + microblockReferenceName + " (" + microblockDefinition +
                            ")"))
        {
            return;
        }

        compareChildrenWhenOrderIsImportant(experimentalPGRPElement, controlPGRPElement,
                                            "Children of PGRP nodes are not equivalent for " +
                                            microblockReferenceName + " (" + microblockDefinition + ")" +
                                            "   (the order is important)", ComparisonDifferenceHandler.ComparisonFeature.OCLPGRPChildren, experimentalBlockElement, controlBlockElement, microblockDefinition);


        // Inputs and Outputs are looked up under the PGRP element, and those found are added to
        // the def-level list passed in.
        compareMicroblockChildElement(experimentalPGRPElement, controlPGRPElement, "Inputs", comparedElements,
                                      "Inputs are not correct for " + microblockReferenceName + " (" +
                                      microblockDefinition + ")", false, microblockReferenceName, microblockDefinition,
                                      ComparisonDifferenceHandler.ComparisonFeature.OCLInputs, experimentalBlockElement, controlBlockElement);
        compareMicroblockChildElement(experimentalPGRPElement, controlPGRPElement, "Outputs", comparedElements,
                                      "Outputs are not correct for " + microblockReferenceName + " (" +
                                      microblockDefinition + ")", false, microblockReferenceName, microblockDefinition,
                                      ComparisonDifferenceHandler.ComparisonFeature.OCLOutputs, experimentalBlockElement, controlBlockElement);
    }

    /**
     * Returns the first child with the given tag whose attribute matches attributeValue ignoring
     * case, or null; attributeValue must be non-null. Unlike getDefaultsChild it ignores existing
     * associations, so duplicate control blocks with the same reference-name all match the same
     * experimental element.
     */
    private Element getChildIgnoreCase(Element parent, String tagName, String attribute, String attributeValue)
    {
        Element childElement = null;
        for (Object o : parent.getChildren(tagName))
        {
            if (childElement != null)
            {
                break;
            }

            childElement = (Element) o;
            String actualValue = childElement.getAttributeValue(attribute);
            if (attributeValue.equalsIgnoreCase(actualValue))
            {
                break;
            }

            childElement = null;

        }

        return childElement;
    }
}
