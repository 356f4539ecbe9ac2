/*
 * Converts microblocks to and from an XML form in which each block is an MBICON element holding
 * Origin, Extents, MbId, SymbolName and a Keywords list of PText name/value pairs. Writing maps
 * the block's definition name to a symbol name, shifts its location by a per-definition offset and
 * writes one keyword per conversion-table entry. Reading reverses this: the symbol name selects a
 * library definition, an add editor builds a pending block, readProperties pushes each keyword
 * through optional pre-processing, type conversion and the displayed-field editor, and the block
 * is then placed at the computed location. Whole-block post-processing runs after all keywords are
 * read, and failures are gathered and reported together at the end. The conversion lord is created
 * lazily by the two name-mapping helpers, so one of them must run before any other use of it.
 */
package com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.HighlightableRectangle;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.PathFactory;
import com.callazo.logicbuilder.foundation.TimeUtility;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactoryInteractionAdapter;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.MicroblockDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.serialize.CouldNotReadPropertyError;
import com.callazo.logicbuilder.foundation.serialize.IllegalLocationError;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.Extents;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonDOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonTagConstants;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonUtility;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.utility.BacnetoidHandler;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.utility.ConversionLord;
import com.callazo.logicbuilder.foundation.services.AddMicroblockEditor;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Reports itself as design-time and not locked from the user; one instance is reused for every
 * microblock element read or written.
 */
public class MicroblockReaderWriter implements XeikonDOMReaderWriter, DesignTimeEnabled, LockedFromUser {
    /**
     * Appended to every written symbol name; on read, everything from the last dot onward is
     * stripped before the name is mapped back.
     */
    private static final String SUFFIX = ".SYM";

    /**
     * Not set by the constructor; getEikonSymbolName or getWebCTRLDefinitionName creates it on
     * first use, and write and read both call one of these before touching the field.
     */
    private ConversionLord conversionLord;
    private ServiceDirector serviceDirector;

    /**
     * Handed to createDisplayedFieldEditor as the logic list while reading, so the editor is built
     * without any surrounding blocks.
     */
    private final static LogicList EMPTY_LOGIC_LIST = new LogicListInstance();

    /**
     * Passed to buildEditorUI when the editor UI is built only to look up displayed fields, so no
     * user interaction is triggered.
     */
    public static final DisplayedFieldFactoryInteractionAdapter DO_NOTHING_INTERACTION = new DisplayedFieldFactoryInteractionAdapter();
    private ChoiceLord choiceLord;
    private Foundation.ApplicationContext applicationContext;

    public MicroblockReaderWriter(ServiceDirector serviceDirector, ChoiceLord choiceLord, Foundation.ApplicationContext applicationContext) {
        this.serviceDirector = serviceDirector;
        this.choiceLord = choiceLord;
        this.applicationContext = applicationContext;
    }

    /**
     * Nothing to reset before a read; each read call creates all of its working state locally.
     */
    public void readBeginning() {
    }

    public void write(Element parentElement, final Object object, final LogicBlock logicBlock,
                      final SerializeErrorInteraction serializeErrorInteraction,
                      final MultiblockHeritageStack multiblockHeritageStack) {

        // Callers must pass a Microblock; any other object makes the cast throw
        // ClassCastException.
        Microblock microblock = (Microblock) object;
        String symbolName = getEikonSymbolName(microblock);
        // A block with no symbol mapping produces only a warning, and the method returns before
        // creating any element, so the block is absent from the output.
        if (symbolName == null) {
            //  no Eikon equivalent
            ErrorHolder error = new ErrorHolder("Cannot write out microblock type unknown to Eikon: " + microblock.getDefinitionName(),
                    ErrorLevel.WARNING);
            error.addSource(microblock, multiblockHeritageStack);
            serializeErrorInteraction.reportSerializationError(error);
            return;
        }

        Element mbIcon = new Element("MBICON");

        Element origin = new Element("Origin");
        Point location = microblock.getLocation();
        // The offset depends on the definition. For example, a location of (100, 50) with an
        // offset of (-5, 10) is written as (95, 60). read uses the extents offset instead, applied
        // to the extents' top-left corner.
        Point offset = conversionLord.getOriginOffset(microblock.getDefinitionName());
        Point realLocation = new Point(location.x + offset.x, location.y + offset.y);

        XeikonUtility.addPoint(origin, realLocation);

        // Extents come from the block's bounds and are not shifted by the origin offset.
        Element extents = XeikonUtility.createExtents(microblock.getBounds());

        Element mbId = new Element("MbId");
        // Increments the shared static counter before writing it, so every icon written through
        // this class gets the next number, continuing across calls.
        mbId.setText(Integer.toString(++XeikonUtility.mbId));

        Element symbolElem = new Element("SymbolName");
        symbolElem.setText(symbolName);

        // Children are added in the order Origin, Extents, MbId, SymbolName, with Keywords
        // appended last after the properties are written.
        mbIcon.addContent(origin);
        mbIcon.addContent(extents);
        mbIcon.addContent(mbId);
        mbIcon.addContent(symbolElem);

        Element keywords = new Element("Keywords");
        writeProperties(microblock, keywords, serializeErrorInteraction, multiblockHeritageStack);
        // the reference name is the one keyword read back for every block (getReferenceName)
        if (JDomUtility.getChild(keywords, "PText", "name", XeikonTagConstants.REFERENCE_NAME) == null) {
            Element referenceName = new Element("PText");
            referenceName.setAttribute("name", XeikonTagConstants.REFERENCE_NAME);
            referenceName.setText(microblock.getReferenceName());
            keywords.addContent(referenceName);
        }
        mbIcon.addContent(keywords);

        parentElement.addContent(mbIcon);
    }

    /**
     * Maps the definition name through the conversion table and appends the suffix, so a mapped
     * name X becomes "X.SYM". It returns null when the table has no mapping, and write treats that
     * as "no equivalent".
     */
    private String getEikonSymbolName(Microblock microblock) {
        if (conversionLord == null)
            conversionLord = new ConversionLord();

        String eikonName = conversionLord.convertMicroblockToEikon(microblock.getDefinitionName());
        if (eikonName == null)
            return null;

        return eikonName + SUFFIX;
    }

    private void writeProperties(final Microblock microblock, final Element keyWords,
                                 final SerializeErrorInteraction serializeErrorInteraction,
                                 final MultiblockHeritageStack multiblockHeritageStack) {

        // Every property the conversion table maps for this microblock is written under its .eiw
        // keyword with the block's own value, as readProperties reads it back.
        for (ConversionLord.ConversionInfo conversionInfo : conversionLord.getConversionInfos(microblock.getDefinitionName())) {
            writeOutSingleProperty(microblock, conversionInfo, keyWords, serializeErrorInteraction, multiblockHeritageStack);
        }
    }


    private void writeOutSingleProperty(Microblock microblock, ConversionLord.ConversionInfo conversionInfo,
                                        Element keyWords,
                                        SerializeErrorInteraction serializeErrorInteraction,
                                        MultiblockHeritageStack multiblockHeritageStack) {
        // One PText per conversion entry, named by the entry's keyword path.
        Element propertyElement = new Element("PText");
        propertyElement.setAttribute("name", conversionInfo.getEikonPath());

        // A failure while reading the value is reported as a warning. The element is still
        // written, with its keyword but without a value.
        try {
            // The value is read through the block's default value set, not a caller-supplied one.
            propertyElement.setText(microblock.getPropertyValue(conversionInfo.getWebctrlPath(), microblock.getDefaultValueSetIdentifier()));
        }
        catch (Exception e) {
            // The localized pattern gets a single argument, the keyword path, which fills its {0}
            // placeholder.
            String format = serializeErrorInteraction.getLanguageInfo().getText("Failed_to_write_microblock_pro");
            String[] arguments = new String[] { conversionInfo.getEikonPath() };
            String errorMessage = MessageFormat.format(format, (Object[])arguments);
            ErrorHolder error = new ErrorHolder(errorMessage, null, e, ErrorLevel.WARNING);
            error.addSource(microblock, multiblockHeritageStack);
            serializeErrorInteraction.reportSerializationError(error);
        }

        keyWords.addContent(propertyElement);
    }


    /**
     * The serviceDirector parameter is not used for the editors; the field set by the constructor
     * is passed instead.
     */
    public void read(Element microblockElement, ServiceDirector serviceDirector, AddService addService,
                     Librarian librarian, ControlProgram controlProgram,
                     DisplayedFieldEditorInfo displayedFieldEditorInfo, EditorInteraction interaction,
                     Modifiable modifiable, SerializeErrorInteraction serializeErrorInteraction,
                     ResourceInputter resourceInputter, MultiblockHeritageStack multiblockHeritageStack,
                     BacnetoidHandler bacnetoidHandler, ValueSetIdentifier valueSetIdentifier) {

        String symbolName = microblockElement.getChildText("SymbolName");
        // Besides mapping the name, this call creates the conversion lord if needed, which the
        // getExtentsOffset call below relies on.
        String definitionName = getWebCTRLDefinitionName(symbolName);

        Element extentsElem = microblockElement.getChild("Extents");
        Extents extents = XeikonUtility.getExtents(extentsElem);
        Point offset = conversionLord.getExtentsOffset(definitionName);
        // The location comes from the extents' top-left corner plus the definition's extents
        // offset; for top-left (40, 20) and offset (3, -2) the block is placed at (43, 18).
        Point realLocation = new Point(extents.topLeft.x + offset.x, extents.topLeft.y + offset.y);

        MicroblockDefinition definition = (MicroblockDefinition) librarian.getDefinition(definitionName);
        if (definition == null) {
            // A definition missing from the librarian is either this one special symbol, matched
            // case-insensitively and handed to the bacnetoid handler, or an unknown type reported
            // as a warning.
            if ("M$FAKEMB.SYM".equalsIgnoreCase(symbolName))
                bacnetoidHandler.buildObjectIDs(microblockElement);
            else {
                String pattern = serializeErrorInteraction.getLanguageInfo().getText("Failed_to_read_in_unknown_micr2");
                ErrorHolder error = new ErrorHolder(MessageFormat.format(pattern, symbolName), ErrorLevel.WARNING);
                // No microblock exists to highlight, so the warning points at a 30 by 30 rectangle
                // at the computed location.
                error.addSource(new HighlightableRectangle(new Rectangle(realLocation, new Dimension(30, 30))), multiblockHeritageStack);
                serializeErrorInteraction.reportSerializationError(error);
            }
        } else {
            AddMicroblockEditor editor = (AddMicroblockEditor) definition.createAddEditor(this.serviceDirector, false,
                    null, controlProgram.getLogicBlock(),
                    interaction, modifiable, valueSetIdentifier,
                    controlProgram.getResourceDirector(),
                    controlProgram.getGraphicInfo(),
                    applicationContext,
                    controlProgram, controlProgram);

            Element keyWords = microblockElement.getChild("Keywords");
            // The reference name is set on the editor before the pending block is fetched, so that
            // block already carries the file's name.
            String referenceName = getReferenceName(keyWords);
            editor.setReferenceName(referenceName);

            Microblock microblock = editor.getMicroblockBeforeBeingAdded();
            // Properties are applied to the pending block before it is placed. If the editor has
            // no pending block, the keywords are skipped but placement is still attempted.
            if (microblock != null) {
                readProperties(microblock, keyWords, controlProgram.getLogicBlock(), null,
                        displayedFieldEditorInfo, this.serviceDirector, valueSetIdentifier.getLanguageInfo(),
                        valueSetIdentifier, serializeErrorInteraction, multiblockHeritageStack);
            }

            // A null result means the block could not be placed at that location; this is reported
            // as an IllegalLocationError that carries the editor and the location.
            microblock = editor.addMicroblockAtLocation(realLocation);
            if (microblock == null) {
                serializeErrorInteraction.reportSerializationError(new IllegalLocationError(multiblockHeritageStack, definition, realLocation, referenceName, editor, serializeErrorInteraction.getLanguageInfo(), applicationContext));
            } else
                microblock.setReferenceName(referenceName);
        }


    }

    /**
     * Strips everything from the last dot, so "A.B.SYM" becomes "A.B" and a name without a dot is
     * used whole, then maps the stem back to a definition name. The mapping may return null, and
     * read passes that on to the librarian lookup.
     */
    private String getWebCTRLDefinitionName(String symbolName) {
        int indexOfDot = symbolName.lastIndexOf('.');
        if (indexOfDot != -1)
            symbolName = symbolName.substring(0, indexOfDot);

        if (conversionLord == null)
            conversionLord = new ConversionLord();

        return conversionLord.convertMicroblockToWebctrl(symbolName);
    }

    /**
     * Finds the PText whose name attribute is REFNAME among the keywords and returns its text.
     */
    private String getReferenceName(Element keyWords) {
        Element referenceNameElement = JDomUtility.getChild(keyWords, "PText", "name", "REFNAME");
        return referenceNameElement.getText();
    }

    /**
     * Applies every keyword to the block through a displayed-field editor. Each keyword ends up in
     * exactly one place: skipped (reference name), collected as unknown, applied, or recorded as a
     * failure. Failures are gathered in lists and reported once after post-processing.
     */
    private void readProperties(Microblock microblock, Element keyWords,
                                LogicBlock destinationLogicBlock, UndoList undoLord,
                                DisplayedFieldEditorInfo displayedFieldEditorInfo,
                                ServiceDirector serviceDirector, LanguageInfo controlProgramLanguageInfo, ValueSetIdentifier valueSetIdentifier,
                                SerializeErrorInteraction serializeErrorInteraction,
                                MultiblockHeritageStack multiblockHeritageStack) {

        // JDOM returns a raw list; every child is cast to Element below.
        List properties = keyWords.getChildren();
        Iterator propIter = properties.iterator();

        // Unknown keywords, per-property failures and deferred post-process steps are collected
        // here and handled only after the loop.
        List<UnknownProperty> unknownProperties = new ArrayList<UnknownProperty>();
        List<CouldNotReadPropertyError.ErrorInformation> propertyFailures = new ArrayList<CouldNotReadPropertyError.ErrorInformation>();
        List<ProcessProperty> postProcessProperties = new ArrayList<ProcessProperty>();

        String microblockName = microblock.getDefinitionName();

        // The undo list comes in as null from read, so values set during import are not recorded
        // for undo.
        MicroblockDisplayedFieldEditor displayedFieldEditor = (MicroblockDisplayedFieldEditor) microblock.getDefinition().createDisplayedFieldEditor(displayedFieldEditorInfo,
                EMPTY_LOGIC_LIST,
                microblock,
                undoLord,
                serviceDirector,
                valueSetIdentifier
        );
        // Serializing mode is set before any value is written through the editor.
        displayedFieldEditor.setSerializing(true);

        while (propIter.hasNext()) {
            Element xeikonProperty = (Element) propIter.next();
            String eikonExpression = xeikonProperty.getAttributeValue("name");
            // The raw text is captured before processing. Pre-processing may rewrite the element
            // and replace this value.
            String value = xeikonProperty.getText();
            // the reference name is read by getReferenceName, not as a property
            if (XeikonTagConstants.REFERENCE_NAME.equals(eikonExpression))
                continue;

            ConversionLord.ConversionInfo conversionInfo = conversionLord.convertPropertyToWebCtrl(microblockName, eikonExpression);

            // A keyword with no conversion entry for this definition is not a failure; it goes to
            // the unknown list with its raw value.
            if (conversionInfo == null) {
                unknownProperties.add(new UnknownProperty(eikonExpression, value));
                continue;
            }

            try {
                //  let's see if we need some pre-processing done on this thing
                boolean exceptionEncountered = false;
                try {
                    value = preProcessValue(conversionInfo, xeikonProperty, microblock, value, valueSetIdentifier, controlProgramLanguageInfo, propertyFailures);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    createCouldNotReadPropertyError(displayedFieldEditor, propertyFailures, eikonExpression, conversionInfo, value, controlProgramLanguageInfo.getText("Failed-to-convert-type"), controlProgramLanguageInfo, valueSetIdentifier);
                    exceptionEncountered = true;
                }

                try {
                    // convertType receives the element's tag name along with the pre-processed
                    // value, so a choice index has already been replaced by its key here.
                    value = conversionLord.convertType(microblockName, conversionInfo, value, xeikonProperty.getName());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    createCouldNotReadPropertyError(displayedFieldEditor, propertyFailures, eikonExpression, conversionInfo, value, controlProgramLanguageInfo.getText("Failed-to-convert-type"), controlProgramLanguageInfo, valueSetIdentifier);
                    exceptionEncountered = true;
                }

                if (!exceptionEncountered) {
                    // A conversion entry that names a path the definition does not know is
                    // reported as possibly out of sync.
                    PropertyInfo propertyInfo = ((MicroblockDefinition) microblock.getDefinition()).getPropertyInfo(conversionInfo.getWebctrlPath(), true);
                    if (propertyInfo == null) {
                        createCouldNotReadPropertyError(displayedFieldEditor, propertyFailures, eikonExpression, conversionInfo, value, controlProgramLanguageInfo.getText("Definition-may-be-out-of-synch"), controlProgramLanguageInfo, valueSetIdentifier);
                        // The continue also skips queueing any post-process for this keyword.
                        continue;
                    }

                    // A validation problem comes back as a returned error rather than an
                    // exception; its localized message is recorded, and the post-process below is
                    // still queued.
                    DisplayedFieldError displayedFieldError = displayedFieldEditor.setPropertyValue(propertyInfo, conversionInfo.getWebctrlPath(), value, 1);
                    if (displayedFieldError != null)
                        createCouldNotReadPropertyError(displayedFieldEditor, propertyFailures, eikonExpression, conversionInfo, value, displayedFieldError.getMessage(controlProgramLanguageInfo), controlProgramLanguageInfo, valueSetIdentifier);

                    postProcessValue(conversionInfo, xeikonProperty, postProcessProperties);
                }
            }
            catch (Exception e) {
                // Any other exception for this keyword is recorded as an internal error, and the
                // loop moves on to the next keyword.
                e.printStackTrace();
                createCouldNotReadPropertyError(displayedFieldEditor, propertyFailures, eikonExpression, conversionInfo, value, controlProgramLanguageInfo.getText("Internal-Error"), controlProgramLanguageInfo, valueSetIdentifier);
            }
        }

        //  because some properties require the entire microblock to be processed...
        postProcessEntireMicroblock(microblock, postProcessProperties, displayedFieldEditor, valueSetIdentifier, controlProgramLanguageInfo);

        reportFailures(microblock, destinationLogicBlock, serializeErrorInteraction, unknownProperties, propertyFailures, multiblockHeritageStack);
    }

    /**
     * Holds a keyword with no conversion entry and its raw text, used only to build the
     * unknown-properties report.
     */
    private class UnknownProperty {
        String eikonProperty;
        String value;

        public UnknownProperty(String eikonProperty, String value) {
            this.eikonProperty = eikonProperty;
            this.value = value;
        }
    }

    /**
     * Records a failure for one keyword. The field counts as user-editable only when the editor,
     * built with the do-nothing interaction, shows a displayed field for its path. With no
     * conversion entry or path, the failure carries a null path and is marked not editable.
     */
    private void createCouldNotReadPropertyError(MicroblockDisplayedFieldEditor displayedFieldEditor, List<CouldNotReadPropertyError.ErrorInformation> propertyFailures, String eikonExpression, ConversionLord.ConversionInfo conversionInfo, String value, String errorMessage, LanguageInfo controlProgramLanguageInfo, ValueSetIdentifier valueSetIdentifier) {
        //  for now, we'll make it so there's a problem if user can't edit it
        boolean isUserEditableField = false;
        Path webctrlPath = null;
        if (conversionInfo != null)
            webctrlPath = conversionInfo.getWebctrlPath();
        if (webctrlPath != null) {
            displayedFieldEditor.buildEditorUI(DO_NOTHING_INTERACTION);
            PropertyDisplayedField propertyDisplayedField = displayedFieldEditor.getPropertyDisplayedField(webctrlPath);
            isUserEditableField = propertyDisplayedField != null;
        }

        CouldNotReadPropertyError.ErrorInformation errorInformation = new CouldNotReadPropertyError.ErrorInformation(eikonExpression, webctrlPath, value, errorMessage, isUserEditableField, valueSetIdentifier);
        propertyFailures.add(errorInformation);
    }

    /**
     * Records a custom-choice warning that is always marked editable. It is named after the choice
     * set rather than the keyword, and the raw index is kept as its value.
     */
    private void createPossiblyEmsIniImportRequired(List<CouldNotReadPropertyError.ErrorInformation> propertyFailures, Choices choices, ConversionLord.ConversionInfo conversionInfo, String value, ValueSetIdentifier valueSetIdentifier) {
        boolean isUserEditableField = true;
        Path webctrlPath = null;
        if (conversionInfo != null)
            webctrlPath = conversionInfo.getWebctrlPath();

        String errorMessage = "This field appears to use custom choices. To correctly import the value, you must first import your EMS.INI (Options - Preferences - Alarm/Schedule Categories/ Imports from INI).";
        String propertyName = choices.getName();
        CustomChoiceWarning errorInformation = new CustomChoiceWarning(propertyName, webctrlPath, value, errorMessage, isUserEditableField, valueSetIdentifier);
        propertyFailures.add(errorInformation);
    }

    /**
     * A distinct subclass so code receiving the failure list can tell custom-choice warnings apart
     * from other read failures by type.
     */
    public class CustomChoiceWarning extends CouldNotReadPropertyError.ErrorInformation {
        public CustomChoiceWarning(String eikonProperty, Path webctrlPath, String value, String errorMessage, boolean userEditableField, ValueSetIdentifier valueSetIdentifier) {
            super(eikonProperty, webctrlPath, value, errorMessage, userEditableField, valueSetIdentifier);
        }
    }

    /**
     * Pre-processors rewrite the element's text in place, so the value is re-read from the element
     * afterwards. Without a pre-process name, the value is returned as given.
     */
    private String preProcessValue(ConversionLord.ConversionInfo conversionInfo, Element xeikonProperty, Microblock microblock, String value, ValueSetIdentifier valueSetIdentifier, LanguageInfo controlProgramLanguageInfo, List<CouldNotReadPropertyError.ErrorInformation> propertyFailures) {
        String preProcess = conversionInfo.getPreprocess();
        if (preProcess != null) {
            //  we have work to do!
            ProcessProperty processProperty = new ProcessProperty(preProcess, conversionInfo, xeikonProperty);
            doPreprocess(microblock, processProperty, valueSetIdentifier, controlProgramLanguageInfo, propertyFailures);

            //  no matter what the processor does, our value may have been adjusted, so let's get it
            value = xeikonProperty.getText();
        }

        return value;
    }

    /**
     * Only queues the step with its element; postProcessEntireMicroblock runs it after every
     * keyword has been applied.
     */
    private void postProcessValue(ConversionLord.ConversionInfo conversionInfo, Element xeikonProperty, List<ProcessProperty> postProcessProperties) {
        String postProcess = conversionInfo.getPostProcess();
        if (postProcess != null) {
            //  we have work to do! Since this one requires the entire microblock
            //  to do things, we'll have to save up these special ones and do them afterwards
            ProcessProperty postProcessProperty = new ProcessProperty(postProcess, conversionInfo, xeikonProperty);
            postProcessProperties.add(postProcessProperty);
        }
    }

    /**
     * The element is the live keyword element, so processors change the value by setting its text.
     */
    private class ProcessProperty {
        String name;
        ConversionLord.ConversionInfo conversionInfo;
        Element element;

        public ProcessProperty(String name, ConversionLord.ConversionInfo conversionInfo, Element element) {
            this.name = name;
            this.conversionInfo = conversionInfo;
            this.element = element;
        }
    }

    /**
     * Names are matched case-insensitively. An unrecognised name is printed and leaves the element
     * text unchanged, so the raw value passes on to type conversion.
     */
    private void doPreprocess(Microblock microblock, ProcessProperty processProperty, ValueSetIdentifier valueSetIdentifier, LanguageInfo controlProgramLanguageInfo, List<CouldNotReadPropertyError.ErrorInformation> propertyFailures) {
        if ("process-choice-index".equalsIgnoreCase(processProperty.name))
            processChoiceIndexValues(microblock, processProperty, valueSetIdentifier, controlProgramLanguageInfo, propertyFailures);
        else if ("convert-date".equalsIgnoreCase(processProperty.name))
            processDate(processProperty);
        else if ("convert-time".equalsIgnoreCase(processProperty.name))
            processTime(processProperty);
        else if ("byte-to-bool".equalsIgnoreCase(processProperty.name))
            processByteToBool(processProperty);
        else if ("byte-to-reverse-bool".equalsIgnoreCase(processProperty.name))
            processByteToReverseBool(processProperty);
        else
            System.out.println("Unknown process property: " + processProperty.name);
    }

    private void postProcessEntireMicroblock(Microblock microblock, List<ProcessProperty> postProcessProperties, MicroblockDisplayedFieldEditor displayedFieldEditor, ValueSetIdentifier valueSetIdentifier, LanguageInfo controlProgramLanguageInfo) {
        // One processor instance is shared by every trend-interval entry of this block, and it is
        // used only for that name; other queued post-process names are ignored here.
        TrendIntervalProcessor trendIntervalProcessor = new TrendIntervalProcessor();

        for (ProcessProperty postProcessProperty : postProcessProperties) {
            if ("trend-interval".equalsIgnoreCase(postProcessProperty.name))
                processTrendIntervals(microblock, trendIntervalProcessor, postProcessProperty, displayedFieldEditor, valueSetIdentifier, controlProgramLanguageInfo);
        }

        //  this is most conveniently done in a general way (once for the entire microblock)
        //  because the process is the same for all such properties in WebCtrl: set user preset to true for them to take affect
        //  this is because of the way they indicate the point to use should be selected by the user...
        correctObjectIDAssignment(microblock, displayedFieldEditor);
    }

    /**
     * For each object-id path whose value is not "0", sets the sibling is-value-user-preset flag
     * to "true". For example, a value of "5" sets the flag, "0" leaves it alone, and a null value
     * also sets it, since it does not equal "0".
     */
    private void correctObjectIDAssignment(Microblock microblock, MicroblockDisplayedFieldEditor displayedFieldEditor) {
        Iterator<PathWithDisplayName> iterator = microblock.getMicroblockDefinition().getWellKnownProperties().getAsList(WellKnownPropertyConstants.OBJECT_ID).iterator();
        while (iterator.hasNext()) {
            Path objectIDPath = iterator.next();
            String objectIDValue = displayedFieldEditor.getPropertyValue(objectIDPath);
            if (!"0".equals(objectIDValue)) {
                //  also set the user preset switch for this item
                Path userPresetPath = new PathInstance(objectIDPath.getPath(), "is-value-user-preset");
                displayedFieldEditor.setPropertyValue(userPresetPath, "true");
            }
        }
    }

    /**
     * The text must be an integer day number; anything else throws NumberFormatException, which
     * readProperties records as a conversion failure. Only year, month and day are kept in the
     * rebuilt date, which is written back as its string form.
     */
    private void processDate(ProcessProperty processProperty) {
        String dateValueAsInt = processProperty.element.getText();

        CJDateContent cjDateContent = new CJDateContent();
        cjDateContent.fromJulian(Integer.parseInt(dateValueAsInt));

        CJDateContent date = new CJDateContent(cjDateContent.year, cjDateContent.month, cjDateContent.day, 0);

        String newDateValue = date.toString();
        processProperty.element.setText(newDateValue);
    }

    /**
     * The text after the first dot is dropped and the whole minutes are converted to seconds:
     * "90.5" becomes 90, then 5400 seconds, then formatted by TimeUtility. Text with no dot is
     * used whole.
     */
    private void processTime(ProcessProperty processProperty) {
        String timeValueAsFloat = processProperty.element.getText();
        int dotIndex = timeValueAsFloat.indexOf('.') >= 0 ? timeValueAsFloat.indexOf('.') : timeValueAsFloat.length();
        timeValueAsFloat = timeValueAsFloat.substring(0, dotIndex);

        //  they use minute increments, whereas we use second increments
        String newTimeValue = TimeUtility.getTimeAsString(Integer.parseInt(timeValueAsFloat) * 60);
        processProperty.element.setText(newTimeValue);
    }

    private void processByteToBool(ProcessProperty processProperty) {
        String boolValueAtByte = processProperty.element.getText();
        // Only "1" becomes true; "0", "2" or an empty text all become false.
        boolean realValue = "1".equalsIgnoreCase(boolValueAtByte);

        processProperty.element.setText(Boolean.toString(realValue));
    }

    private void processByteToReverseBool(ProcessProperty processProperty) {
        String boolValueAtByte = processProperty.element.getText();
        // The inverse mapping: only "0" becomes true, and every other text becomes false.
        boolean realValue = "0".equalsIgnoreCase(boolValueAtByte);

        processProperty.element.setText(Boolean.toString(realValue));
    }

    /**
     * Looks up the choice set named by the sibling ".definition" property and replaces the numeric
     * index in the element with that choice's key. With no choice set, it throws, and
     * readProperties records this as a conversion failure.
     */
    private void processChoiceIndexValues(Microblock microblock, ProcessProperty processProperty, ValueSetIdentifier valueSetIdentifier, LanguageInfo controlProgramLanguageInfo, List<CouldNotReadPropertyError.ErrorInformation> propertyFailures) {
        String enumValue = processProperty.element.getText();

        //  we need to get the definition to find which choices are relevant
        String strPath = processProperty.conversionInfo.getWebctrlPath().getPath();
        Path definitionPath = PathFactory.createPropertyPath(strPath + ".definition");
        String definition = microblock.getPropertyValue(definitionPath, valueSetIdentifier);
        Choices choices = choiceLord.getChoices(definition);
        if (choices != null) {
            String keyValue = null;
            int index = Integer.parseInt(enumValue);
            // The highest valid index is size - 1. With 3 choices, index 3 is rejected: a
            // custom-choice warning is recorded and the element keeps the raw index.
            if (index > choices.size() - 1) {
                //  bad things usually happen if trying to get 'undefined' values
                createPossiblyEmsIniImportRequired(propertyFailures, choices, processProperty.conversionInfo, enumValue, valueSetIdentifier);
                return;
            }
            Choice choice = choices.getChoice(index);
            if (choice != null)
                keyValue = choice.getValue();
            // The key is written only when the choice and its value exist; otherwise the element
            // keeps the raw index.
            if (keyValue != null)
                processProperty.element.setText(keyValue);
            // Even after a successful replacement, a placeholder choice in a customizable set adds
            // the import warning.
            if (isUndefinedCustomizableChoice(choices, choice)) {
                //  either they don't have undefined options customized, or they didn't work right
                //  in either case, we should notify user that they need to import their EMS.INI
                createPossiblyEmsIniImportRequired(propertyFailures, choices, processProperty.conversionInfo, enumValue, valueSetIdentifier);
            }
        } else {
            throw new RuntimeException("Internal error. Expected choices for " + microblock.getReferenceName() + ", for path: " + strPath);
        }
    }

    /**
     * True only for the three named schedule choice sets when the choice's resource key is one of
     * the three undefined placeholders; every other case returns false.
     */
    private boolean isUndefinedCustomizableChoice(Choices choices, Choice choice) {
        //  any that start with 'undefined' means there's either no customized value for it, or imported EMS.INI wasn't processed
        if (choices.getName().equals("model-schedule") || choices.getName().equals("multistate-schedule-categories") || choices.getName().equals("binary-schedule-categories")) {
            String key = choice.getResourceKey();
            if (key.equals("<undefined> 1") || key.equals("<undefined> 2") || key.equals("<undefined> 3"))
                return true;
        }

        return false;
    }


    /**
     * The element text holds the units, and the trend value set earlier at the same path is read
     * back from the block. The processor merges the two and the result is written through the
     * editor, replacing the earlier value.
     */
    private void processTrendIntervals(Microblock microblock, TrendIntervalProcessor trendIntervalProcessor, ProcessProperty postProcessProperty, MicroblockDisplayedFieldEditor displayedFieldEditor, ValueSetIdentifier valueSetIdentifier, LanguageInfo controlProgramLanguageInfo) {
        //  we need to merge this property with the one that came earlier
        String unitsValue = postProcessProperty.element.getText();
        Path path = PathFactory.createPropertyPath(postProcessProperty.conversionInfo.getWebctrlPath().getPath());
        String trendValue = microblock.getPropertyValue(path, valueSetIdentifier);
        String newTrendValue = trendIntervalProcessor.mergeTrendAndUnits(trendValue, unitsValue);
        PropertyInfo propertyInfo = ((MicroblockDefinition) microblock.getDefinition()).getPropertyInfo(path, true);
        displayedFieldEditor.setPropertyValue(propertyInfo, path, newTrendValue, 1);
    }

    /**
     * Always true, because DesignTimeEnabled uses this to mark the reader/writer as design-time.
     */
    public boolean isDesignTime() {
        return true;
    }

    /**
     * Always false, so users are not locked out of this reader/writer.
     */
    public boolean isLockedFromUser() {
        return false;
    }

    /**
     * Unknown keywords are reported once per definition name: the report's id is built from that
     * name, and if a holder with that id already exists, later blocks of the same type add
     * nothing. Property failures give one combined error per block.
     */
    private void reportFailures(Microblock microblock, LogicBlock logicBlock,
                                SerializeErrorInteraction serializeErrorInteraction,
                                List<UnknownProperty> unknownProperties,
                                List<CouldNotReadPropertyError.ErrorInformation> propertyFailures,
                                MultiblockHeritageStack multiblockHeritageStack) {
        ErrorHolder holder;
        if (!unknownProperties.isEmpty()) {
            //  they could be LOTS of these, so we only report one for the entire set of them, putting the entire list in the cause section
            String id = "unknown-properties-" + microblock.getDefinitionName();
            if (serializeErrorInteraction.getErrorHolder(id) == null) {
                String pattern = serializeErrorInteraction.getLanguageInfo().getText("Failed-to-read-unknown-property-for-0-1");
                String message = MessageFormat.format(pattern,
                        serializeErrorInteraction.getLanguageInfo().getText(microblock.getDisplayNameKey()),
                        microblock.getReferenceName());
                // The joined list of unknown keywords goes into the cause section, so the message
                // itself stays short.
                holder = new ErrorHolder(message, convertUnknownPropertyListToString(unknownProperties), ErrorLevel.WARNING);
                holder.addSource(microblock, multiblockHeritageStack);
                holder.setID(id);
                serializeErrorInteraction.reportSerializationError(holder);
            }
        }

        if (!propertyFailures.isEmpty()) {
            holder = new CouldNotReadPropertyError(microblock, propertyFailures, multiblockHeritageStack, serializeErrorInteraction.getLanguageInfo());
            serializeErrorInteraction.reportSerializationError(holder);
        }
    }

    /**
     * Writes one line per entry in the form KEY = "value", each followed by a newline, in the
     * order the keywords were read.
     */
    private String convertUnknownPropertyListToString(List<UnknownProperty> propertyList) {
        StringBuffer buffer = new StringBuffer();
        for (UnknownProperty unknownProperty : propertyList)
            buffer.append(unknownProperty.eikonProperty).append(" = \"").append(unknownProperty.value).append("\"\n");

        return buffer.toString();
    }
}
