/*
 * Keeps the shared state and workflow for editing microblock definitions: it opens editors on
 * definitions, creates new definitions, validates every definition, and publishes working files
 * into library directories. Four static observer registries carry events out to the user
 * interface, and the package-level notify methods fan each event out to every observer registered
 * with the matching registry. Publishing reads the working directory in three passes that share
 * one Progress counter: definition XML files with their images, then any leftover PNG resources,
 * then per-library palette files. A definition is written to its library's source directory and
 * then removed from the working directory. The same goes for each image and palette. The last
 * group of methods runs external ant builds and reports their output through a ProcessReporter.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.salamander.launcher.ExternalProcessLauncher;
import com.callazo.green.toolscommon.utility.xml.XMLOutputterSortedAttributes;
import com.callazo.logicbuilder.foundation.DefinitionComparator;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.LogicBuilderVersion;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockCategory;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionFlags;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionReader;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionWriter;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.microblock.StaticDefinitionVersionInfo;
import com.callazo.logicbuilder.foundation.microblock.compiler.StaticCompiledDefinition;
import com.callazo.logicbuilder.foundation.palette.DefinitionPaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.PaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.PaletteSectionDefinition;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObject;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.OverriddenPropertyInfo;
import com.callazo.logicbuilder.foundation.properties.WellKnownProperties;
import com.callazo.logicbuilder.foundation.resources.ResourceDefinitionEditor;
import com.callazo.logicbuilder.foundation.shape.SimpleLayoutDefinition;
import com.callazo.logicbuilder.foundation.shape.primitives.PrimitiveShapeConstants;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;

/**
 * Every member is static, so one set of observer registries and one shared
 * ResourceDefinitionEditor serve the whole application. Callers never create an instance; they
 * call the static methods directly.
 */
public class MicroblockDefinitionEditorService
{
    /**
     * Working directory layout as this class reads it: top-level .xml files are unpublished
     * definitions and top-level .png files are unpublished images. Each subdirectory is named
     * after a library and may hold a palette.xml waiting to be published.
     */
    public static final File WORKING_MICROBLOCK_DEFINITION_DIRECTORY = new File(
            Foundation.WORKING_DIRECTORY + File.separator + "working-microblock-definitions")
            ;

    /**
     * Base of the suggested name for a new definition. getUniqueMicroblockName appends -2, -3 and
     * so on until the librarian has no definition with that name.
     */
    private static final String NEW_DEFINITION = "m$new-definition";
    /**
     * Created on the first call to editDefinitionInternal from the language info of that call's
     * ValueSetIdentifier, then handed to every editor created later, even when a later call passes
     * a different language. resourcesReloaded refreshes it in place.
     */
    private static ResourceDefinitionEditor resourceEditor;

    /**
     * Decides the language folder that published images are copied into.
     * Locale.ENGLISH.getLanguage() is "en", so a menu image goes to resources/en/menu-images under
     * the library root.
     */
    final static Locale INITIAL_LOCALE = Locale.ENGLISH;

    /**
     * Each registry holds observers of a single interface, and its notify method casts every
     * observer to that interface. The add methods are typed to keep the casts valid.
     */
    private static ObservableOverlord microblockDefinitionChangedObservableOverlord = new ObservableOverlord();
    private static ObservableOverlord modifiedFlagChangedObserveableOverlord = new ObservableOverlord();
    private static ObservableOverlord validatityChangeObserveableOverlord = new ObservableOverlord();
    private static ObservableOverlord expressionEvaluationObservableOverlord = new ObservableOverlord();
    
    /**
     * Marker type with no methods. Each constant below is a separate anonymous instance, so
     * observers tell change kinds apart by reference equality only; the constants carry no name or
     * ordering.
     */
    public interface ChangeType
    {
    }

    /**
     * Marker type used the same way as ChangeType: each validation area is one distinct anonymous
     * instance, compared by reference.
     */
    public interface ValidationType
    {
    }

    /**
     * Broadest change kind. Observers receive it with the changed definition through
     * notifyMicroblockDefinitionChanged.
     */
    public static final ChangeType MASSIVE_CHANGE = new ChangeType() {};
    public static final ChangeType GENERAL_ATTRIBUTE_CHANGE = new ChangeType() {};
    public static final ChangeType MENU_PREVIEW_CHANGE = new ChangeType() {};
    public static final ChangeType SHAPE_CHANGE = new ChangeType() {};
    public static final ChangeType SHAPE_STRUCTURE_CHANGE = new ChangeType()
    {
    };

    public static final ChangeType PROPERTY_STRUCTURE_CHANGE = new ChangeType() {};
    public static final ChangeType PROPERTY_EDITOR_CHANGE = new ChangeType() {};
    public static final ChangeType PROPERTY_EDITOR_HELP_CHANGE = new ChangeType() {};
    public static final ChangeType VISIBLE_PROPERTY_STRUCTURE_CHANGE = new ChangeType() {};
    public static final ChangeType VISIBLE_PROPERTY_CHANGE = new ChangeType() {};
    public static final ChangeType METRIC_PROPERTY_STRUCTURE_CHANGE = new ChangeType() {};
    public static final ChangeType METRIC_PROPERTY_CHANGE = new ChangeType() {};
    public static final ChangeType WELL_KNOWN_PROPERTY_CHANGE = new ChangeType() {};
    public static final ChangeType COMPILED_PROPERTY_CHANGE = new ChangeType() {};
    public static final ChangeType XDATA_PROPERTY_CHANGE = new ChangeType() {};
    public static final ChangeType COMPILED_DEFINITION_CHANGE = new ChangeType() {};
    public static final ChangeType EDIT_ORDER_DEFINITION_CHANGE = new ChangeType() {};
    public static final ChangeType PATH_TRANSLATION_PROPERTY_CHANGE = new ChangeType() {};
    public static final ChangeType PROPERTY_ASSOCIATION_CHANGE = new ChangeType() {};
    public static final ChangeType COMPILED_EXTENT_OFFSET_CHANGE = new ChangeType() {};
    public static final ChangeType COMPARABLE_PROPERTY_CHANGE = new ChangeType() {};
    public static final ChangeType PROTOCOL_PROPERTY_CHANGE = new ChangeType() {};
    public static final ChangeType PROTOCOL_MAPPABLE_PROPERTY_STRUCTURE_CHANGE = new ChangeType() {};

    /**
     * Validation areas passed with an ErrorLevel to the three-argument
     * ValidityChangeObserver.validityChanged, so an observer can show the status of each area
     * separately.
     */
    public static final ValidationType DECORATOR_VALIDATION = new ValidationType() {};
    public static final ValidationType SHAPE_VALIDATION = new ValidationType() {};
    public static final ValidationType RECEPTACLE_VALIDATION = new ValidationType() {};
    public static final ValidationType PROPERTIES_VALIDATION = new ValidationType() {};
    public static final ValidationType VISIBLE_PROPERTIES_VALIDATION = new ValidationType() {};
    public static final ValidationType METRIC_PROPERTIES_VALIDATION = new ValidationType() {};
    public static final ValidationType PROPERTY_EDITOR_VALIDATION = new ValidationType() {};
    public static final ValidationType PROPERTY_EDITOR_HELP_VALIDATION = new ValidationType() {};
    public static final ValidationType GENERAL_VALIDATION = new ValidationType() {};
    public static final ValidationType WELL_KNOWN_PROPERTY_VALIDATION = new ValidationType() {};
    public static final ValidationType COMPILED_PROPERTY_VALIDATION = new ValidationType() {};
    public static final ValidationType EDIT_ORDER_PROPERTY_VALIDATION = new ValidationType() {};
    public static final ValidationType XDATA_PROPERTY_VALIDATION = new ValidationType() {};
    public static final ValidationType COMPILED_DEFINITION_VALIDATION = new ValidationType() {};
    public static final ValidationType PATH_TRANSLATIONS_PROPERTIES_VALIDATION = new ValidationType() {};
    public static final ValidationType PROPERTY_ASSOCIATIONS_VALIDATION = new ValidationType() {};
    public static final ValidationType COMPARABLE_PROPERTY_VALIDATION = new ValidationType() {};
    public static final ValidationType PROTOCOL_MAPPABLE_PROPERTY_VALIDATION = new ValidationType() {};

    /**
     * Name of the subdirectory that marks a library directory as a publish target and receives the
     * published definition XML files.
     */
    public static final String SOURCE_DIRECTORY = "source";

    /**
     * The inEventQueue flag is passed unchanged to ObservableOverlord, which decides how the
     * observer is called back.
     */
    public static void addMicroblockDefinitionChangedObserver(MicroblockDefinitionChangedObserver observer, boolean inEventQueue)
    {
        microblockDefinitionChangedObservableOverlord.addObserver(observer, inEventQueue);
    }

    public static void removeMicroblockDefinitionChangedObserver(MicroblockDefinitionChangedObserver observer)
    {
        microblockDefinitionChangedObservableOverlord.removeObserver(observer);
    }

    public static void addModifiedFlagChangedObserver(ModifiedFlagChangedObserver observer, boolean inEventQueue)
    {
        modifiedFlagChangedObserveableOverlord.addObserver(observer, inEventQueue);
    }

    public static void removeModifiedFlagChangedObserver(ModifiedFlagChangedObserver observer)
    {
        modifiedFlagChangedObserveableOverlord.removeObserver(observer);
    }

    public static void addValidityChangeObserver(ValidityChangeObserver observer, boolean inEventQueue)
    {
        validatityChangeObserveableOverlord.addObserver(observer, inEventQueue);
    }

    public static void removeValidityChangeObserver(ValidityChangeObserver observer)
    {
        validatityChangeObserveableOverlord.removeObserver(observer);
    }

    public static void addConditionalExpressionsObserver(ConditionalExpressionsObserver observer, boolean inEventQueue)
    {
        expressionEvaluationObservableOverlord.addObserver(observer, inEventQueue);
    }

    public static void removeConditionalExpressionsObserver(ConditionalExpressionsObserver observer)
    {
        expressionEvaluationObservableOverlord.removeObserver(observer);
    }


    /**
     * Receives the three-argument form when an editor reports one validation area, and the
     * one-argument form after editDefinition or createNewDefinition has made an editor current.
     */
    public interface ValidityChangeObserver
    {
        void validityChanged(MicroblockDefinitionEditor editor, ValidationType validationType, ErrorLevel errorLevel);
        void validityChanged(MicroblockDefinitionEditor editor);
    }

    /**
     * Receives the same list instance that was given to notifyConditionalExpressionsChanged. Every
     * observer shares that instance.
     */
    public interface ConditionalExpressionsObserver
    {
        void conditionalExpressionsChanged (List newExpressions);
    }

    public interface EditDefinitionInteraction
    {
        void makeEditorCurrent(MicroblockDefinitionEditor editor);
    }

    /**
     * getDefinitionName returns the name the user chose, or null to cancel creation.
     * nameIsNotUnique is called each time the chosen name already exists, just before the user is
     * asked again.
     */
    public interface NewDefinitionInteraction
    {
        String getDefinitionName(String suggestion);
        void nameIsNotUnique(String suggestion);
        MicroblockDefinitionEditor.ImportInteraction getImportInteraction();
        void makeEditorCurrent(MicroblockDefinitionEditor editor);
    }

    /**
     * Called with the definition that changed and one of the ChangeType constants above.
     */
    public interface MicroblockDefinitionChangedObserver
    {
        void microblockDefinitionChanged(MicroblockDefinition microblockDefinition, MicroblockDefinitionEditorService.ChangeType changeType);
    }

    public interface ModifiedFlagChangedObserver
    {
        void modifiedFlagChanged(MicroblockDefinitionEditor microblockDefinitionEditor);
    }

    /**
     * Builds the editor, hands it to the interaction to make current, and only then sends the
     * one-argument validity event, so observers can read state from the editor that is now
     * current. A null definition produces a null editor, and that null is still passed to
     * makeEditorCurrent and to the notification.
     */
    public static MicroblockDefinitionEditor editDefinition(EditDefinitionInteraction editDefinitionInteraction,
                                                            MicroblockDefinition microblockDefinition,
                                                            Librarian librarian, boolean advancedMode,
                                                            ValidationOptions validationOptions,
                                                            FrameParentHTMLViewer rootPanel, List<String> allHelpIDs,
                                                            ValueSetIdentifier valueSetIdentifier)
    {
        MicroblockDefinitionEditor editor = editDefinitionInternal(microblockDefinition, librarian,
                advancedMode, validationOptions, rootPanel, allHelpIDs, valueSetIdentifier);
        editDefinitionInteraction.makeEditorCurrent(editor);
        notifyValidityChanged(editor);
        return editor;
    }

    /**
     * Returns null for a null definition and does nothing else in that case, so
     * importHelpIDsFromDefinitionFile can use it to skip unknown names. On the first non-null call
     * valueSetIdentifier must be non-null, because it supplies the language for the shared
     * resource editor.
     */
    private static MicroblockDefinitionEditor editDefinitionInternal(MicroblockDefinition microblockDefinition, Librarian librarian, boolean advancedMode, ValidationOptions validationOptions, FrameParentHTMLViewer rootPanel, List<String> allHelpIDs, ValueSetIdentifier valueSetIdentifier)
    {
        if (microblockDefinition == null) return null;
        if (resourceEditor == null)
        {
            resourceEditor = new ResourceDefinitionEditor(valueSetIdentifier.getLanguageInfo());
        }
        return new MicroblockDefinitionEditor(microblockDefinition, librarian, resourceEditor, advancedMode, validationOptions, rootPanel, allHelpIDs, valueSetIdentifier);
    }

    /**
     * Asks the user for a name, starting from a unique suggestion, and builds a placeholder
     * definition with a 16x16 red square shape and empty property lists. It registers that
     * definition with the librarian, opens an editor on it and runs the import interaction.
     * Returns null if the user cancels naming or the import reports failure.
     */
    public static MicroblockDefinitionEditor createNewDefinition(NewDefinitionInteraction newDefinitionInteraction, Librarian librarian, boolean advancedMode, FrameParentHTMLViewer rootPanel, List<String> allHelpIDs, ValueSetIdentifier valueSetIdentifier)
    {
        String microblockDefinitionName = getUniqueMicroblockName(librarian);
        microblockDefinitionName = newDefinitionInteraction.getDefinitionName(microblockDefinitionName);
        // Loops until the chosen name is free. The rejected name becomes the next suggestion. For
        // example, if "pid" exists and the user types it, nameIsNotUnique("pid") runs and the user
        // is prompted again with "pid".
        while (librarian.getDefinition(microblockDefinitionName) != null)
        {
            // A null name means the user cancelled, which ends the loop. The check below then
            // returns null before anything is created.
            if (microblockDefinitionName == null) break;
            newDefinitionInteraction.nameIsNotUnique(microblockDefinitionName);
            microblockDefinitionName = newDefinitionInteraction.getDefinitionName(microblockDefinitionName);
        }
        if (microblockDefinitionName == null) return null;
        // The librarian looks names up in lowercase, so a name that differs from an existing one
        // only by case is refused above. The accepted name is then stored in lowercase.
        microblockDefinitionName = microblockDefinitionName.toLowerCase();
        // Placeholder shape for a brand-new definition: a square of 16 by 16 in red with empty
        // receptacle lists, which the user replaces in the editor.
        SimpleLayoutDefinition layoutDefinition = new SimpleLayoutDefinition(PrimitiveShapeConstants.SQUARE, 16, 16, Color.red, 0, 0, null, null);
        layoutDefinition.setReceptacleDefinitions(new ArrayList<>(), new ArrayList<>());
        ImmutableProperty defaultProperty = MicroblockInstance.createDefaultProperty();
        // The key follows the same "<name>-menu-image.png" pattern that publishDefinitionResources
        // and publishSingleResource look for. A new definition named "m$new-definition" gets
        // "m$new-definition-menu-image.png".
        String menuImageResourceKey = microblockDefinitionName + "-menu-image.png";
        WellKnownProperties wellKnownProperties = new WellKnownProperties();
        ComparableProperties comparableProperties = new ComparableProperties();
        List<BACnetObject> protocolProperties = new ArrayList<BACnetObject>();
        // The compiled definition path is derived from the lowercased name, for example
        // "/defs/cbs/m$new-definition".
        StaticCompiledDefinition compiledDefinition = new StaticCompiledDefinition("/defs/cbs/" + microblockDefinitionName);

        // Arguments are positional and mostly empty lists and nulls. The version info starts at 1
        // with the current LogicBuilder version, and the restriction level is Undefined.
        MicroblockDefinitionInstance definition = new MicroblockDefinitionInstance(microblockDefinitionName, "", "???", defaultProperty, new ArrayList<>(), layoutDefinition, menuImageResourceKey, wellKnownProperties, comparableProperties, protocolProperties, null, compiledDefinition, new ArrayList<>(), new MicroblockDefinitionFlags(), new ArrayList<>(), new ArrayList<>(), new Rectangle(), new StaticDefinitionVersionInfo(1, LogicBuilderVersion.CURRENT_LOGIC_BUILDER_VERSION),
            false, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), null, RestrictionLevel.Undefined, new ArrayList<>(), null, Collections.EMPTY_LIST, Collections.EMPTY_LIST);

        // The definition is added to the librarian before the editor exists. If importProperties
        // then returns false, this method returns null and the added definition stays in the
        // librarian.
        librarian.addDefinitionManually(definition);
        MicroblockDefinitionEditor editor = editDefinitionInternal(definition, librarian,
                advancedMode, null, rootPanel, allHelpIDs, valueSetIdentifier);
        if (editor == null) return null;
        // Marks the editor as in progress. validateAllMicroblocks skips in-progress editors when
        // validateInProgressMicroblocks() is false.
        editor.setIsInProgress(true);
        // The import interaction comes from the caller. A false result stops here, before the
        // editor is marked modified or made current, and no validity event is sent.
        if (!editor.importProperties(newDefinitionInteraction.getImportInteraction())) return null;
        editor.setIsModified();
        newDefinitionInteraction.makeEditorCurrent(editor);
        notifyValidityChanged(editor);
        return editor;
    }

    /**
     * Counts upward from 2. If "m$new-definition" and "m$new-definition-2" both exist, the second
     * pass yields "m$new-definition-3", which is returned if the librarian has no definition of
     * that name.
     */
    private static String getUniqueMicroblockName(Librarian librarian)
    {
        String name = NEW_DEFINITION;
        int count = 2;
        while (librarian.getDefinition(name) != null)
        {
            name = NEW_DEFINITION + "-" + count++;
        }
        return name;
    }


    /**
     * Serialises a definition with pretty formatting and sorted attributes. includeCoreProperties
     * is passed straight to MicroblockDefinitionWriter.write. Returns false when any Throwable
     * occurs while creating directories or writing, after printing the stack trace.
     */
    static boolean writeOutDefinition(File destinationFile, MicroblockDefinition definition, Librarian librarian, boolean includeCoreProperties)
    {
        MicroblockDefinitionWriter microblockDefinitionWriter = new MicroblockDefinitionWriter(librarian.getImageLord(), librarian.getChoiceLord());
        Element definitionRoot = microblockDefinitionWriter.write(definition, includeCoreProperties);
        XMLOutputterSortedAttributes outputter = new XMLOutputterSortedAttributes(Format.getPrettyFormat());
        try
        {
            // The result of mkdirs is not checked. If the directory cannot be created, the stream
            // constructor throws and the method returns false. A destination with no parent makes
            // getParentFile() return null; the resulting exception is caught the same way.
            destinationFile.getParentFile().mkdirs();
            FileOutputStream fileOutputStream = new FileOutputStream(destinationFile);
            outputter.output(definitionRoot, fileOutputStream);
            fileOutputStream.close();
            return true;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds "<working directory>/<definition name>.xml", the same place loadWorkingDefinitions
     * and the publish passes read from.
     */
    public static File getWorkingDefinitionFile(MicroblockDefinition definition)
    {
        return new File(WORKING_MICROBLOCK_DEFINITION_DIRECTORY, definition.getDefinitionName() + ".xml");
    }
    
    /**
     * The parameters are final because the anonymous ObserverNotification captures them. Every
     * registered MicroblockDefinitionChangedObserver receives the same definition and change kind.
     */
    static void notifyMicroblockDefinitionChanged(
    										final MicroblockDefinition microblockDefinition, 
    										final ChangeType changeType)
	{
		microblockDefinitionChangedObservableOverlord.notifyObservers(
			new ObserverNotification()
			{
				public void notify(Object observer)
				{
					((MicroblockDefinitionChangedObserver)observer)
						.microblockDefinitionChanged(microblockDefinition, changeType);
				}
			});
	}

    /**
     * Passes the editor whose modified flag changed to every ModifiedFlagChangedObserver.
     */
    static void notifyModifiedFlagChanged(final MicroblockDefinitionEditor microblockDefinitionEditor)
    {
        modifiedFlagChangedObserveableOverlord.notifyObservers(new ObserverNotification()
        {
            public void notify(Object observer)
            {
                ((ModifiedFlagChangedObserver) observer).modifiedFlagChanged(microblockDefinitionEditor);
            }
        });
    }

    /**
     * Package-level entry point for editors to report the error level of one validation area to
     * every ValidityChangeObserver.
     */
    static void notifyValidityChanged(final MicroblockDefinitionEditor microblockDefinitionEditor, final ValidationType validationType, final ErrorLevel errorLevel)
    {
        validatityChangeObserveableOverlord.notifyObservers(new ObserverNotification()
        {
            public void notify(Object observer)
            {
                ((ValidityChangeObserver) observer).validityChanged(microblockDefinitionEditor, validationType, errorLevel);
            }
        });
    }

    /**
     * Private one-argument form, sent by editDefinition and createNewDefinition once the new
     * editor is current.
     */
    private static void notifyValidityChanged(final MicroblockDefinitionEditor microblockDefinitionEditor)
    {
        validatityChangeObserveableOverlord.notifyObservers(new ObserverNotification()
        {
            public void notify(Object observer)
            {
                ((ValidityChangeObserver) observer).validityChanged(microblockDefinitionEditor);
            }
        });
    }
    
    /**
     * Parses a working definition file into a JDOM tree, reads it into a
     * MicroblockDefinitionInstance and registers it with the librarian as an override. The
     * override is returned so loadWorkingDefinitions can collect it. Any Throwable, including a
     * parse failure, is printed and turned into null, the same result as when the reader itself
     * returns null.
     */
    public static MicroblockDefinition overrideMicroblockDefinition(File microblockDefinitionFile, Librarian librarian, LanguageInfo languageInfo)
	{
		try
		{
			SAXBuilder builder = new SAXBuilder();
			// Do not resolve external entities from the definition file
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(microblockDefinitionFile);
            Element root = doc.getRootElement();
	        MicroblockDefinitionReader definitionReader = new MicroblockDefinitionReader(
	        	librarian.getChoiceLord(), librarian.getDisplayedFieldRuleReaderWriterLord(), librarian.getImageLord());
	        // A fresh map is given to the reader for this one call and is not used afterwards
	        // here.
	        HashMap<String, List<OverriddenPropertyInfo>> allCompiledDefinitions = new HashMap<String, List<OverriddenPropertyInfo>>();
	        MicroblockDefinitionInstance overrideMicroblockDefinition = definitionReader.read(root, languageInfo, librarian.getImageLord(), GlyphLordPlus.getInstance(), allCompiledDefinitions);
	        if (overrideMicroblockDefinition == null) return null;
	        // Only a definition the reader produced reaches the librarian. A null result returns
	        // before this call, so the librarian is left unchanged.
	        librarian.overrideMicroblockDefinition(overrideMicroblockDefinition);
	        return overrideMicroblockDefinition;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return null;
		}
		
	}
    
    /**
     * Collects the outcome of validating one definition: the most severe level seen so far,
     * starting at NONE, and one Error entry for each non-NONE report.
     */
    public static class ValidationInformation
    {
        public MicroblockDefinition definition;
        public ErrorLevel mostSevereError = ErrorLevel.NONE;
        public List<Error> errors = new ArrayList<Error>();

        public ValidationInformation(MicroblockDefinition definition)
        {
            this.definition = definition;
        }

        /**
         * A NONE level is ignored, so it never adds an entry. Any other level is folded into
         * mostSevereError through ErrorLevel.getMostSevereErrorLevel and appended to the error
         * list.
         */
        public void checkErrorLevel(ErrorLevel errorLevel, String errorName)
        {
            if (errorLevel == ErrorLevel.NONE) return;
            mostSevereError = ErrorLevel.getMostSevereErrorLevel(mostSevereError, errorLevel);
            errors.add(new Error(errorLevel, errorName));
        }
    }

    /**
     * This nested class hides java.lang.Error inside this file, so every unqualified Error here
     * means this class.
     */
    public static class Error
    {
        String errorName;
        ErrorLevel errorLevel;

        public Error(ErrorLevel errorLevel, String errorName)
        {
            this.errorLevel = errorLevel;
            this.errorName = errorName;
        }

        /**
         * Formats the entry as the name followed by the level in parentheses, using the level's
         * own toString.
         */
        public String toString()
        {
            return errorName + " (" + errorLevel + ")";
        }
    }

    /**
     * Receives one ValidationInformation per validated definition. hasCanceled is polled before
     * each definition.
     */
    public interface ValidateAllInteraction
    {
        void validationComplete(ValidationInformation validationInformation);

        boolean hasCanceled();

        void reportProgress(MicroblockDefinition currentDefinition, int percentComplete);

        void reportError(String error);
    }

    /**
     * Adapts the interaction to a MicroblockDefinitionsVisitor and walks every microblock. Each
     * definition that passes the category filter is opened through editDefinition, so
     * makeEditorCurrent runs once for each. The open editor is then asked to fill a
     * ValidationInformation.
     */
    public static void validateAllMicroblocks(final ValidateAllInteraction validateAllInteraction,
                                              final EditDefinitionInteraction editDefinitionInteraction,
                                              Librarian librarian,
                                              final ValidationOptions validationOptions,
                                              final boolean advancedMode, final FrameParentHTMLViewer rootPanel,
                                              final List<String> allHelpIDs,
                                              final ValueSetIdentifier valueSetIdentifier)
    {
        visitAllMicroblockDefinitions(editDefinitionInteraction, librarian, validationOptions, advancedMode, rootPanel, new MicroblockDefinitionsVisitor()
        {
            public boolean hasCanceled()
            {
                return validateAllInteraction.hasCanceled();
            }

            public void reportProgress(MicroblockDefinition definition, int percentComplete)
            {
                validateAllInteraction.reportProgress(definition, percentComplete);
            }

            public boolean shouldVisitMicroblockDefinition(MicroblockDefinition microblockDefinition)
            {
                return shouldValidateThisMicroblock(microblockDefinition, validationOptions, advancedMode);
            }

            public void visitDefinition(MicroblockDefinition microblockDefinition, MicroblockDefinitionEditor editor)
            {
                // Skipped in-progress definitions get no validationComplete call, so they are
                // missing from the results rather than reported as clean.
                if (editor.isInProgress() && !validationOptions.validateInProgressMicroblocks()) return;
                ValidationInformation validationInformation = new ValidationInformation(microblockDefinition);
                // An exception from the editor's check is recorded as a FATAL entry.
                // validationComplete is therefore still called for that definition, and the walk
                // goes on.
                try
                {
                    editor.checkErrorLevel(validationInformation);
                }
                catch (Exception e)
                {
                    validationInformation.checkErrorLevel(ErrorLevel.FATAL, "Exception thrown during validation");
                    System.out.println(microblockDefinition.getDefinitionName());
                    e.printStackTrace();
                }
                validateAllInteraction.validationComplete(validationInformation);
            }

            public void reportError(String error)
            {
                validateAllInteraction.reportError(error);
            }
        }, allHelpIDs, valueSetIdentifier);
    }

    /**
     * Only definitions in the Display category can be filtered out, and only when
     * validateModeledMicroblocks() is false. Every other definition is validated.
     */
    private static boolean shouldValidateThisMicroblock(MicroblockDefinition microblockDefinition, ValidationOptions validationOptions, boolean advancedMode)
    {
        if (MicroblockCategory.Display == microblockDefinition.getMicroblockDefinitionFlags().getMicroblockCategory() && !validationOptions.validateModeledMicroblocks()) return false;
        return true;
    }

    /**
     * Switches read by validation. All default to true except validateManuallyEditedMicroblocks,
     * which defaults to false. The getters are named after the option, without a get prefix.
     */
    public static class ValidationOptions
    {
        private boolean validateMissingWellKnownProperties = true;
        private boolean validateMissingUserVisibleProperties = true;
        private boolean validateMissingCompiledProperties = true;
        private boolean validateComparedProperties = true;
        private boolean validateModeledMicroblocks = true;
        private boolean validateManuallyEditedMicroblocks = false;
        private boolean validateHelpIDs = true;
        private boolean validateInProgressMicroblocks = true;
        private boolean validateProtocolMappableProperties = true;

        public boolean validateProtocolMappableProperties()
        {
            return validateProtocolMappableProperties;
        }

        public void setValidateProtocolMappableProperties(boolean validateProtocolMappableProperties)
        {
            this.validateProtocolMappableProperties = validateProtocolMappableProperties;
        }

        public boolean validateMissingUserVisibleProperties()
        {
            return validateMissingUserVisibleProperties;
        }

        public void setValidateMissingUserVisibleProperties(boolean validateMissingUserVisibleProperties)
        {
            this.validateMissingUserVisibleProperties = validateMissingUserVisibleProperties;
        }

        public boolean validateMissingWellKnownProperties()
        {
            return validateMissingWellKnownProperties;
        }

        public void setValidateMissingWellKnownProperties(boolean validateMissingWellKnownProperties)
        {
            this.validateMissingWellKnownProperties = validateMissingWellKnownProperties;
        }

        public boolean validateMissingCompiledProperties()
        {
            return validateMissingCompiledProperties;
        }

        public void setValidateMissingCompiledProperties(boolean validateMissingProperties)
        {
            this.validateMissingCompiledProperties = validateMissingProperties;
        }

        public boolean validateModeledMicroblocks()
        {
            return validateModeledMicroblocks;
        }

        public void setValidateModeledMicroblocks(boolean validateModeledMicroblocks)
        {
            this.validateModeledMicroblocks = validateModeledMicroblocks;
        }

        public boolean validateManuallyEditedMicroblocks()
        {
            return validateManuallyEditedMicroblocks;
        }

        public void setValidateManuallyEditedMicroblocks(boolean validateManuallyEditedMicroblocks)
        {
            this.validateManuallyEditedMicroblocks = validateManuallyEditedMicroblocks;
        }

        public boolean validateHelpIDs()
        {
            return validateHelpIDs;
        }

        public void setValidateHelpIDs(boolean validateHelpIDs)
        {
            this.validateHelpIDs = validateHelpIDs;
        }

        public boolean validateComparedProperties()
        {
            return validateComparedProperties;
        }

        public void setValidateComparedProperties(boolean validateComparedProperties)
        {
            this.validateComparedProperties = validateComparedProperties;
        }

        public boolean validateInProgressMicroblocks()
        {
            return validateInProgressMicroblocks;
        }

        public void setValidateInProgressMicroblocks(boolean validateInProgressMicroblocks)
        {
            this.validateInProgressMicroblocks = validateInProgressMicroblocks;
        }
    }

    /**
     * Used by the publish passes. fileIsReadOnly returns true to ask for another write check and
     * false to give up. promptForLibrary returns one of the offered library names, or null to skip
     * the definition.
     */
    public interface PublishInteraction
    {
        void reportError(String error);
        void reportError(Throwable e);
        void writing(String name);
        void complete(int attempted, int successful);
        boolean hasCanceled();
        boolean fileIsReadOnly(File file);
        String promptForLibrary(Definition definition, String[] libraryNames);
    }

    /**
     * Registers every top-level .xml file in the working directory as an override; the extension
     * check ignores case. Files that fail to load are skipped silently. A missing or unreadable
     * directory makes listFiles return null, which gives an empty list. The order of files follows
     * listFiles and is not sorted.
     */
    public static List<MicroblockDefinition> loadWorkingDefinitions(Librarian librarian, LanguageInfo languageInfo)
    {
        List<MicroblockDefinition> overridenDefinitions = new ArrayList<MicroblockDefinition>();
        File[] files = WORKING_MICROBLOCK_DEFINITION_DIRECTORY.listFiles(new FileFilter()
        {
            public boolean accept(File pathname)
            {
                if (pathname.isDirectory()) return false;
                return pathname.getName().toLowerCase().endsWith(".xml");
            }
        });
        if (files != null)
        {
            for (int index = 0; index < files.length; index++)
            {
                File overrideDefinitionFile = files[index];
                MicroblockDefinition definition = overrideMicroblockDefinition(overrideDefinitionFile, librarian, languageInfo);
                if (definition != null) overridenDefinitions.add(definition);
            }
        }
        return overridenDefinitions;
    }

    /**
     * Runs the three publish passes in this order. The first pass deletes each image it copies, so
     * the image pass sees only images whose definition was not just published. Returns true only
     * when every attempted item succeeded and the user did not cancel. For example, 3 definitions
     * with 1 failure plus 2 copied images give attempted 5 and successful 4, so false. Palette
     * copies are not counted.
     */
    public static boolean publishDefinitions(Librarian librarian, final PublishInteraction interaction)
    {
        Progress progress = new Progress();
        publishDefinitionsAndTheirResources(librarian, interaction, progress);
        publishDefinitionResourcesOnly(librarian, interaction, progress);
        publishPalettes(interaction, progress);
        interaction.complete(progress.attempted, progress.successful);
        return progress.successful == progress.attempted && !interaction.hasCanceled();
    }

    /**
     * Returns true when the working directory holds at least one visible file at any depth,
     * whether a definition, an image or a palette. An empty or missing directory gives false.
     */
    public static boolean hasUnpublishedDefinitions()
    {
        return isDirectoryFreeOfUnpublishedFiles(WORKING_MICROBLOCK_DEFINITION_DIRECTORY);
    }

    /**
     * Recurses through visible subdirectories only. Hidden entries are ignored, and the scan stops
     * at the first visible file, or subdirectory for which the recursion returns true. A missing,
     * unreadable or empty directory returns false.
     */
    private static boolean isDirectoryFreeOfUnpublishedFiles(File directory)
    {
        File[] subfiles = directory.listFiles();
        if (subfiles == null || subfiles.length == 0) return false;
        boolean isEmptyDirectory = true;
        // The loop stops as soon as one visible file is found, directly or through a subdirectory.
        for (int index = 0; index < subfiles.length && isEmptyDirectory; index++)
        {
            File subFile = subfiles[index];
            if (!subFile.isHidden())
            {
                if (subFile.isDirectory())
                {
                    if (isDirectoryFreeOfUnpublishedFiles(subFile))
                    {
                        isEmptyDirectory = false;
                    }
                }
                else
                {
                    isEmptyDirectory = false;
                }
            }
        }
        return !isEmptyDirectory;
    }

    /**
     * Shared by the two counting passes of one publishDefinitions call. Each attempt increments
     * attempted before it runs, and successful only after it succeeds.
     */
    public static class Progress
    {
        int attempted = 0;
        int successful = 0;
    }

    /**
     * First publish pass. A Throwable from outside publishSingleDefinition, such as from listing
     * the directory, is reported and ends the pass, while the counts gathered so far are kept.
     */
    private static void publishDefinitionsAndTheirResources(Librarian librarian, final PublishInteraction interaction, final Progress progress)
    {
        try
        {
            File[] files = WORKING_MICROBLOCK_DEFINITION_DIRECTORY.listFiles(new FileFilter()
            {
                public boolean accept(File pathname)
                {
                    if (pathname.isDirectory()) return false;
                    return pathname.getName().toLowerCase().endsWith(".xml");
                }
            });
            if (files == null) return;
            // Cancellation is checked before each file, so a file already started finishes before
            // the pass stops.
            for (int fileIndex = 0; fileIndex < files.length && !interaction.hasCanceled(); fileIndex++)
            {
                progress.attempted++;
                File workingDefinitionFile = files[fileIndex];
                if (publishSingleDefinition(librarian, workingDefinitionFile, interaction))
                {
                    progress.successful++;
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            interaction.reportError(e);
        }
    }

    /**
     * Reads one working file through the librarian, picks its target library and writes it there
     * without core properties. Then it deletes the working XML and moves the definition's images.
     * The XML is deleted before the images are copied, so an image failure returns false with the
     * definition already published. Exceptions are reported and give false.
     */
    private static boolean publishSingleDefinition(Librarian librarian, File workingDefinitionFile, PublishInteraction interaction)
    {
        try
        {
            FileInputStream fileInputStream = new FileInputStream(workingDefinitionFile);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            MicroblockDefinition definition = librarian.instantiateMicroblockDefinition(bufferedInputStream, workingDefinitionFile.getName(), new HashMap<String, List<OverriddenPropertyInfo>>());
            bufferedInputStream.close();
            fileInputStream.close();
            // If the librarian returns no definition, this line throws and the catch below reports
            // it and returns false.
            interaction.writing(definition.getDefinitionName());
            File destinationLibraryDirectory = getDestinationLibraryRootDirectory(definition, interaction);
            // A null target means the user cancelled the library prompt or no library exists. The
            // working file is kept for the next publish.
            if (destinationLibraryDirectory == null) return false;
            boolean result = writeDefinitionFile(definition, destinationLibraryDirectory, librarian, interaction);
            if (!result)
            {
                interaction.reportError("Failed to write definition file");
            }
            else
            {
                workingDefinitionFile.delete();
                result = publishDefinitionResources(definition, destinationLibraryDirectory, workingDefinitionFile.getParentFile(), interaction);
                if (!result)
                {
                    interaction.reportError("Failed to copy definition resources");
                }
            }
            return result;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            interaction.reportError(e);
            return false;
        }
    }

    /**
     * The target is "<library>/source/<name>.xml". The library was chosen because its source
     * directory exists, so no directories are created here. A read-only file the user will not
     * make writable stops the write before the XML is built.
     */
    private static boolean writeDefinitionFile(MicroblockDefinition definition, File destinationLibraryDirectory, Librarian librarian, PublishInteraction interaction)
    {
        File file = new File(destinationLibraryDirectory, SOURCE_DIRECTORY + File.separator + definition.getDefinitionName() + ".xml");
        if (!canWriteFile(file, interaction)) return false;
        MicroblockDefinitionWriter microblockDefinitionWriter = new MicroblockDefinitionWriter(librarian.getImageLord(), librarian.getChoiceLord());
        Element rootElement = microblockDefinitionWriter.write(definition, false);
        Document document = new Document(rootElement);
        try
        {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            XMLOutputterSortedAttributes outputter = new XMLOutputterSortedAttributes(Format.getPrettyFormat());
            outputter.output(document, fileOutputStream);
            fileOutputStream.close();
            return true;
        }
        catch (IOException e)
        {
            interaction.reportError(e);
            return false;
        }
    }

    /**
     * Candidates are the visible subdirectories of Foundation.MICROBLOCK_DEFINITIONS_DIRECTORY
     * that contain a source directory. The first candidate already holding source/<name>.xml wins
     * without asking. For example, with libraries "a" and "b" where only b/source/foo.xml exists,
     * "foo" goes to b. A definition found in no library is placed by prompting the user.
     */
    private static File getDestinationLibraryRootDirectory(Definition definition, final PublishInteraction interaction)
    {
        File[] libraryDirectories = Foundation.MICROBLOCK_DEFINITIONS_DIRECTORY.listFiles(new FileFilter()
        {
            public boolean accept(File file)
            {
                if (file.isDirectory() && !file.isHidden())
                {
                    File sourceDirectory = new File(file, SOURCE_DIRECTORY);
                    if (sourceDirectory.exists())
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    return false;
                }
            }
        });

        if (libraryDirectories == null || libraryDirectories.length == 0)
        {
            interaction.reportError("Your installation is missing the source directories. Cannot publish.");
            return null;
        }

        String soughtFileName = definition.getDefinitionName() + ".xml";
        File libraryDirectory = null;
        // libraryDirectory is set on each pass and reset to null when the file is absent. The loop
        // therefore ends at the first library that contains the file. The order is that of
        // listFiles.
        for (int index = 0; index < libraryDirectories.length && libraryDirectory == null; index++)
        {
            libraryDirectory = libraryDirectories[index];
            File sourceFile = new File(libraryDirectory, SOURCE_DIRECTORY + File.separator + soughtFileName);
            if (!sourceFile.exists()) libraryDirectory = null;
        }
        if (libraryDirectory != null) return libraryDirectory;
        File userLibraryDirectory = promptUserForLibrary(definition, libraryDirectories, interaction);
        if (userLibraryDirectory == null) return null;
        return userLibraryDirectory;
    }

    /**
     * Offers the library directory names and matches the answer exactly, case included. An answer
     * that matches no directory is reported and gives null, just as a null answer does.
     */
    private static File promptUserForLibrary(Definition definition, File[] libraryDirectories, PublishInteraction interaction)
    {
        String[] libraryNames = new String[libraryDirectories.length];
        for (int index = 0; index < libraryDirectories.length; index++)
        {
            libraryNames[index] = libraryDirectories[index].getName();
        }
        String libraryName = interaction.promptForLibrary(definition, libraryNames);
        if (libraryName == null) return null;
        File chosenDirectory = null;
        for (int index = 0; chosenDirectory == null && index < libraryDirectories.length; index++)
        {
            File directory = libraryDirectories[index];
            if (directory.getName().equals(libraryName))
            {
                chosenDirectory = directory;
            }
        }
        if (chosenDirectory == null)
        {
            interaction.reportError("Invalid choice: " + libraryName);
        }
        return chosenDirectory;
    }

    /**
     * Returns true at once when the file is absent or already writable. Otherwise it keeps asking
     * the user while they want to retry and the file is still read-only. If the file becomes
     * writable or is removed between prompts, the loop ends with tryAgain true and the method
     * returns true. A false answer returns false.
     */
    private static boolean canWriteFile(File file, PublishInteraction interaction)
    {
        if (file.exists() && !file.canWrite())
        {
            boolean tryAgain = true;
            while (tryAgain && file.exists() && !file.canWrite())
            {
                tryAgain = interaction.fileIsReadOnly(file);
            }
            return tryAgain;
        }
        else
        {
            return true;
        }
    }

    /**
     * Moves "<name>-menu-image.png" and "<name>-preview.png" from the working directory into the
     * library's English resources. Each source is deleted only after its copy succeeds. A missing
     * image is not an error. A failed menu image copy returns before the preview is attempted.
     */
    private static boolean publishDefinitionResources(Definition definition, File destinationLibraryRootDirectory, File sourceResourceDirectory, PublishInteraction interaction)
    {
        File menuImageResourceFile = new File(sourceResourceDirectory, definition.getDefinitionName() + "-menu-image.png");
        if (menuImageResourceFile.exists())
        {
            if (!copyToMicroblockLibraryResourceDirectory(menuImageResourceFile, destinationLibraryRootDirectory, INITIAL_LOCALE, "menu-images", interaction))
            {
                return false;
            }
            menuImageResourceFile.delete();
        }
        File previewImageResourceFile = new File(sourceResourceDirectory, definition.getDefinitionName() + "-preview.png");
        if (previewImageResourceFile.exists())
        {
            if (!copyToMicroblockLibraryResourceDirectory(previewImageResourceFile, destinationLibraryRootDirectory, INITIAL_LOCALE, "preview", interaction))
            {
                return false;
            }
            previewImageResourceFile.delete();
        }
        return true;
    }

    private static boolean copyToMicroblockLibraryResourceDirectory(File sourceFileToCopy, File destinationLibraryRootDirectory, Locale locale, String subDirectoryName, PublishInteraction interaction)
    {
        File destinationFile = new File(destinationLibraryRootDirectory, "resources" + File.separator +
                locale.getLanguage() + File.separator + subDirectoryName +
                File.separator + sourceFileToCopy.getName());
        return copyFile(sourceFileToCopy, destinationFile, interaction);
    }

    /**
     * Asks the user about a read-only target first, then copies with CJFileUtils.fileCopy. Only an
     * IOException is caught here; it is printed and gives false without being reported to the
     * interaction.
     */
    private static boolean copyFile(File sourceFileToCopy, File destinationFile, PublishInteraction interaction)
    {
        if (!canWriteFile(destinationFile, interaction)) return false;

        try
        {
            if (destinationFile.exists() && !destinationFile.canWrite())
            {
                destinationFile.delete();
            }
            CJFileUtils.fileCopy(sourceFileToCopy, destinationFile, true, false);
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Second publish pass, over top-level .png files still in the working directory. Each counts
     * as one attempt, whether or not its name matches a known resource pattern.
     */
    private static void publishDefinitionResourcesOnly(Librarian librarian, final PublishInteraction interaction, final Progress progress)
    {
        try
        {
            File[] files = WORKING_MICROBLOCK_DEFINITION_DIRECTORY.listFiles(new FileFilter()
            {
                public boolean accept(File pathname)
                {
                    if (pathname.isDirectory()) return false;
                    return pathname.getName().toLowerCase().endsWith(".png");
                }
            });
            if (files == null) return;
            for (int fileIndex = 0; fileIndex < files.length && !interaction.hasCanceled(); fileIndex++)
            {
                progress.attempted++;
                File resourceFile = files[fileIndex];
                if (publishSingleResource(resourceFile, librarian, interaction))
                {
                    progress.successful++;
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            interaction.reportError(e);
        }
    }

    /**
     * Works out the definition name and target subdirectory from the file name suffix, checked
     * without regard to case. For example, "foo-menu-image.png" gives definition "foo" in
     * menu-images, and "foo-preview.png" gives "foo" in preview. The prefix keeps its original
     * case. A PNG matching neither suffix gives false and counts as a failed attempt.
     */
    private static boolean publishSingleResource(File resourceFile, Librarian librarian, PublishInteraction interaction)
    {
        ResourceFileInfo resourceFileInfo = null;
        String name = resourceFile.getName();
        if (name.toLowerCase().endsWith("-menu-image.png".toLowerCase()))
        {
            String definitionName = resourceFile.getName().substring(0, name.length() - "-menu-image.png".length());
            resourceFileInfo = new ResourceFileInfo(resourceFile, definitionName, "menu-images");
        }
        else if (name.toLowerCase().endsWith("-preview.png".toLowerCase()))
        {
            String definition = resourceFile.getName().substring(0, name.length() - "-preview.png".length());
            resourceFileInfo = new ResourceFileInfo(resourceFile, definition, "preview");
        }
        if (resourceFileInfo == null) return false;
        return publishResource(resourceFileInfo, librarian, interaction);
    }


    /**
     * Holds what publishResource needs for one image: the file, the definition name from its
     * prefix and the subdirectory under resources/<language>.
     */
    private static class ResourceFileInfo
    {
        private String definitionName;
        private File resourceFile;
        private String subDirectoryName;

        public ResourceFileInfo(File resourceFile, String definitionName, String subDirectoryName)
        {
            this.resourceFile = resourceFile;
            this.definitionName = definitionName;
            this.subDirectoryName = subDirectoryName;
        }
    }

    /**
     * The librarian must know the definition; otherwise the image stays in the working directory
     * and false is returned. The library is chosen as for definitions, so an image whose
     * definition has no source file in any library makes the user pick one. The source image is
     * deleted only after a successful copy.
     */
    private static boolean publishResource(ResourceFileInfo resourceFileInfo, Librarian librarian, PublishInteraction interaction)
    {
        Definition definition = librarian.getDefinition(resourceFileInfo.definitionName);
        if (definition == null) return false;
        File destinationLibraryRootDirectory = getDestinationLibraryRootDirectory(definition, interaction);
        if (destinationLibraryRootDirectory == null) return false;
        if (!copyToMicroblockLibraryResourceDirectory(resourceFileInfo.resourceFile, destinationLibraryRootDirectory, INITIAL_LOCALE, resourceFileInfo.subDirectoryName, interaction)) return false;
        resourceFileInfo.resourceFile.delete();
        return true;
    }

    /**
     * Does nothing until an editor has been opened, because the shared resource editor is only
     * created then.
     */
    public static void resourcesReloaded(LanguageInfo languageInfo)
    {
        if (resourceEditor != null)
        {
            resourceEditor.reload(languageInfo);
        }
    }

    /**
     * Third publish pass. Each subdirectory of the working directory is treated as a library name,
     * and its palette.xml, if present, is copied. These copies are not counted in Progress, so a
     * failed palette copy does not change the result of publishDefinitions.
     */
    private static void publishPalettes(final PublishInteraction interaction, final Progress progress)
    {
        File[] libraryDirectories = WORKING_MICROBLOCK_DEFINITION_DIRECTORY.listFiles(new FileFilter()
        {
            public boolean accept(File pathname)
            {
                if (pathname.isDirectory()) return true;
                return false;
            }
        });
        if (libraryDirectories == null || libraryDirectories.length == 0) return;
        for (int index = 0; index < libraryDirectories.length && !interaction.hasCanceled(); index++)
        {
            File libraryDirectory = libraryDirectories[index];
            File sourcePaletteFile = new File(libraryDirectory, "palette.xml");
            if (sourcePaletteFile.exists())
            {
                publishSinglePalette(sourcePaletteFile, libraryDirectory.getName(), interaction);
            }
        }
    }

    /**
     * Creates MICROBLOCK_DEFINITIONS_DIRECTORY/<library> when needed and copies the palette there.
     * The working palette is deleted only after a successful copy, so a failure leaves it for the
     * next publish.
     */
    private static void publishSinglePalette(File sourcePaletteFile, String libraryName, PublishInteraction interaction)
    {
        File destinationDirectory = new File(Foundation.MICROBLOCK_DEFINITIONS_DIRECTORY, libraryName);
        if (!destinationDirectory.exists()) destinationDirectory.mkdirs();
        File destinationPaletteFile = new File(destinationDirectory, "palette.xml");
        if (copyFile(sourcePaletteFile, destinationPaletteFile, interaction))
        {
            sourcePaletteFile.delete();
        }
    }

    /**
     * Uses a named notification class, and every ConditionalExpressionsObserver receives the same
     * list instance.
     */
    static void notifyConditionalExpressionsChanged(List<ConditionalExpressionEvaluator.UniqueConditionExpression> newExpressions)
    {
        expressionEvaluationObservableOverlord.notifyObservers(new ExpressionChangeNotification(newExpressions));
    }

    private static class ExpressionChangeNotification implements ObserverNotification
    {
        private List<ConditionalExpressionEvaluator.UniqueConditionExpression> newExpressions;

        public ExpressionChangeNotification(List<ConditionalExpressionEvaluator.UniqueConditionExpression> newExpressions)
        {
            this.newExpressions = newExpressions;
        }

        public void notify(Object observer)
        {
            ((ConditionalExpressionsObserver)observer).conditionalExpressionsChanged(newExpressions);
        }
    }


    /**
     * ByPalette keeps palette order. The other two sort alphabetically without regard to case.
     */
    public enum SortOrder
    {
        ByDefinitionName,
        ByDisplayName, ByPalette
    }

    public static List<MicroblockDefinition> getAllMicroblockDefinitionsSorted(Librarian librarian,
                                                                                LanguageInfo languageInfo,
                                                                                boolean advancedMode,
                                                                                SortOrder sortOrder)
    {
        return getAllDefinitions(librarian, languageInfo, sortOrder);
    }

    /**
     * ByPalette returns straight away with palette order and skips the meta-microblock filter used
     * below. The other orders copy the non-meta microblocks into a new list, so the librarian's
     * list is not reordered. Collections.sort is stable, so names equal apart from case keep the
     * librarian's order.
     */
    private static List<MicroblockDefinition> getAllDefinitions(Librarian librarian, LanguageInfo languageInfo,
            SortOrder sortOrder)
    {
        if (sortOrder == SortOrder.ByPalette)
        {
            return getAllMicroblockDefinitionsOrderedAsAppearingOnPalette(librarian);
        }
        List<MicroblockDefinition> visibleMicroblocks = new ArrayList<MicroblockDefinition>();
        for (MicroblockDefinition microblock : librarian.getAllMicroblocks())
        {
            if (!microblock.isMetaMicroblock())
            {
                visibleMicroblocks.add(microblock);
            }
        }
        if (sortOrder == SortOrder.ByDisplayName)
        {
            Collections.sort(visibleMicroblocks, new MicroblockDisplayNameComparator(languageInfo));
        }
        else //definition name
        {
            Collections.sort(visibleMicroblocks, new MicroblockDefinitionNameComparator());
        }
        return visibleMicroblocks;
    }

    /**
     * Walks sections and their items in order and keeps only palette items that refer to a
     * MicroblockDefinition. A definition placed in several sections appears once, at its first
     * position. Definitions on no palette are left out.
     */
    private static List<MicroblockDefinition> getAllMicroblockDefinitionsOrderedAsAppearingOnPalette(Librarian librarian)
    {
        List<MicroblockDefinition> definitions = new ArrayList<MicroblockDefinition>();
        List<PaletteSectionDefinition> paletteSectionDefinitions = librarian.getPaletteSectionDefinitions();
		for (PaletteSectionDefinition paletteSectionDefinition : paletteSectionDefinitions)
        {
            Iterator<PaletteItemDescriptor> itemIterator = paletteSectionDefinition.getItems().iterator();
            while (itemIterator.hasNext())
            {
                PaletteItemDescriptor paletteItemDescriptor = itemIterator.next();
                if (paletteItemDescriptor instanceof DefinitionPaletteItemDescriptor)
                {
                    DefinitionPaletteItemDescriptor definitionItem = (DefinitionPaletteItemDescriptor) paletteItemDescriptor;
                    if (definitionItem.getDefinition() instanceof MicroblockDefinition)
                    {
                        MicroblockDefinition definition = (MicroblockDefinition) definitionItem.getDefinition();
                        if (!definitions.contains(definition))
                        {
                            definitions.add(definition);
                        }
                    }
                }
            }
        }
        return definitions;
    }

    /**
     * Compares localised display names without regard to case. When the language has no text for a
     * definition's key, that definition's own name is used instead.
     */
    private static class MicroblockDisplayNameComparator implements Comparator<MicroblockDefinition>
    {
        private LanguageInfo languageInfo;

        public MicroblockDisplayNameComparator(LanguageInfo languageInfo)
        {
            this.languageInfo = languageInfo;
        }

        public int compare(MicroblockDefinition md1, MicroblockDefinition md2)
        {
            String displayName1 = languageInfo.getText(md1.getDisplayNameResourceKey());
            String displayName2 = languageInfo.getText(md2.getDisplayNameResourceKey());
            if (displayName1 == null) displayName1 = md1.getDefinitionName();
            if (displayName2 == null) displayName2 = md2.getDefinitionName();
            return displayName1.compareToIgnoreCase(displayName2);
        }
    }

    private static class MicroblockDefinitionNameComparator implements Comparator<MicroblockDefinition>
    {
        public int compare(MicroblockDefinition o1, MicroblockDefinition o2)
        {
            return o1.getDefinitionName().compareToIgnoreCase(o2.getDefinitionName());
        }
    }

    /**
     * Callbacks for visitAllMicroblockDefinitions. hasCanceled is polled before each definition,
     * and reportProgress is called before the shouldVisit filter.
     */
    public interface MicroblockDefinitionsVisitor
    {
        boolean hasCanceled();
        void reportProgress(MicroblockDefinition microblockDefinition, int percentComplete);
        boolean shouldVisitMicroblockDefinition(MicroblockDefinition microblockDefinition);
        void visitDefinition(MicroblockDefinition microblockDefinition, MicroblockDefinitionEditor microblockDefinitionEditor);
        void reportError(String error);
    }

    /**
     * getDirectoryOfSourceDefinitions returns null to abandon the import before anything is
     * closed.
     */
    public interface ImportHelpIDInteraction
    {
        void closeAllDefinitions();
        File getDirectoryOfSourceDefinitions();
        void reportError(String error);
        void startingImport();
        void importComplete();
    }

    public interface ProcessReporter
    {
        void reportMessage(String message);
        void complete();
    }

    /**
     * Joins build output reporting with the publish callbacks, so one object can serve
     * generateMicroblockLibraries and the publishDefinitions call it may make.
     */
    public interface GenerateMicroblockLibrariesInteraction extends ProcessReporter, PublishInteraction
    {
        boolean promptToSaveCurrentMicroblock();
        boolean promptToPublishDefinitions();
    }




    /**
     * Moves the editor to the next or previous definition in the chosen sort order, wrapping at
     * both ends. With no open editor it opens the first, or the last when previous is true. The
     * list entries are cast to MicroblockDefinitionInstance, and an empty list makes get throw.
     */
    public static void editNextDefinition(EditDefinitionInteraction interaction,
                                          MicroblockDefinitionEditor microblockDefinitionEditor,
                                          Librarian librarian,
                                          boolean previous,
                                          boolean advancedMode,
                                          FrameParentHTMLViewer rootPanel,
                                          SortOrder sortOrder,
                                          List<String> allHelpIDs,
                                          ValueSetIdentifier valueSetIdentifier)
    {
        List allDefinitions = getAllMicroblockDefinitionsSorted(librarian, valueSetIdentifier.getLanguageInfo(), advancedMode, sortOrder);
        if (microblockDefinitionEditor == null)
        {
            int newIndex = 0;
            if (previous) newIndex = allDefinitions.size() - 1;
            MicroblockDefinitionInstance microblockDefinition = (MicroblockDefinitionInstance)allDefinitions.get(newIndex);
            editDefinition(interaction, microblockDefinition, librarian, advancedMode, null, rootPanel, allHelpIDs, valueSetIdentifier);
        }
        else
        {
            String definitionName = microblockDefinitionEditor.getDefinitionName();
            Definition currentDefinition = librarian.getDefinition(definitionName);
            // If the current definition is not in the list, for example a meta-microblock or one
            // missing from every palette, indexOf gives -1. Moving next then gives 0, and moving
            // previous gives -2, which wraps to the last index.
            int index = allDefinitions.indexOf(currentDefinition);
            index = moveIndex(index, allDefinitions.size(), previous);
            MicroblockDefinitionInstance newDefinition = (MicroblockDefinitionInstance)allDefinitions.get(index);
            editDefinition(interaction, newDefinition, librarian, advancedMode, null, rootPanel, allHelpIDs, valueSetIdentifier);
        }

    }

    /**
     * Wraps in both directions. With maximum 5, next from 4 gives 5, which wraps to 0, and
     * previous from 0 gives -1, which wraps to 4.
     */
    private static int moveIndex(int index, int maximum, boolean previous)
    {
        if (previous)
        {
            if (--index < 0) index = maximum - 1;
        }
        else
        {
            if (++index >= maximum) index = 0;
        }
        return index;
    }

    /**
     * Sorts the list returned by the librarian with DefinitionComparator, then opens each accepted
     * definition through editDefinition and hands the editor to the visitor. Any exception for one
     * definition is reported and printed, and the walk continues with the next.
     */
    public static void visitAllMicroblockDefinitions(EditDefinitionInteraction editInteration,
                                                     Librarian librarian,
                                                     ValidationOptions validationOptions,
                                                     boolean advancedMode,
                                                     FrameParentHTMLViewer frameParentHTMLViewer,
                                                     MicroblockDefinitionsVisitor visitorInteraction, List<String> allHelpIDs,
                                                     ValueSetIdentifier valueSetIdentifier)
    {
        List<MicroblockDefinition> definitions = librarian.getAllMicroblocks();
        Collections.sort(definitions, new DefinitionComparator());
        for (int currentIndex = 0; currentIndex < definitions.size() && !visitorInteraction.hasCanceled(); currentIndex++)
        {
            MicroblockDefinition microblockDefinition = definitions.get(currentIndex);
            // Progress is the share of definitions before this one, so for 4 definitions the
            // reports are 0, 25, 50 and 75. This method never reports 100.
            float percentageCompleteFloat = (currentIndex / (float)definitions.size());
            int percentageCompleteInt = (int)(percentageCompleteFloat * 100);
            visitorInteraction.reportProgress(microblockDefinition, percentageCompleteInt);
            if (!visitorInteraction.shouldVisitMicroblockDefinition(microblockDefinition)) continue;
            try
            {
                MicroblockDefinitionEditor editor = MicroblockDefinitionEditorService.editDefinition(editInteration, microblockDefinition, librarian, advancedMode, validationOptions, frameParentHTMLViewer, allHelpIDs, valueSetIdentifier);
                visitorInteraction.visitDefinition(microblockDefinition, editor);
            }
            catch (Exception e)
            {
                visitorInteraction.reportError("Exception thrown during processing: " + microblockDefinition.getDefinitionName());
                System.out.println(microblockDefinition.getDefinitionName());
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies help IDs from external definition files into the matching definitions in the
     * librarian and saves each one it changes. All open definitions are closed before any file is
     * read. Only top-level files ending in .xml, case ignored, are processed.
     */
    public static void importHelpIDFromDefinitionFiles(final Librarian librarian, FrameParentHTMLViewer rootPanel, final ImportHelpIDInteraction interaction, List<String> allHelpIDs, ValueSetIdentifier valueSetIdentifier)
    {
        File sourceDirectory = interaction.getDirectoryOfSourceDefinitions();
        if (sourceDirectory == null) return;
        if (!sourceDirectory.isDirectory())
        {
            interaction.reportError(sourceDirectory.getAbsolutePath() + " is not a valid directory");
            return;
        }
        interaction.closeAllDefinitions();
        File[] files = sourceDirectory.listFiles();
        // An empty or unreadable directory returns after the definitions were closed but before
        // startingImport, so importComplete is not called either.
        if (files == null || files.length == 0) return;
        interaction.startingImport();
        int index = 0;
        // An exception that escapes one file stops the remaining files. importComplete is still
        // called after it is reported. Read failures for a single file are caught inside the
        // helper and skip only that file.
        try
        {
            for (; index < files.length; index++)
            {
                File definitionFile = files[index];
                if (definitionFile.getName().toLowerCase().endsWith(".xml"))
                {
                    importHelpIDsFromDefinitionFile(definitionFile, librarian, rootPanel, interaction, allHelpIDs, valueSetIdentifier);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            interaction.reportError(e.getMessage());
        }
        interaction.importComplete();
    }

    /**
     * Loads one external file, finds the librarian's definition of the same name and opens a
     * non-advanced editor on it with no validation options. If copyHelpIDsFrom reports a change,
     * the editor saves with an interaction that accepts every save.
     */
    private static void importHelpIDsFromDefinitionFile(File definitionFile,
                                                        final Librarian librarian, FrameParentHTMLViewer rootPanel, ImportHelpIDInteraction interaction, List<String> allHelpIDs, ValueSetIdentifier valueSetIdentifier)
    {
        MicroblockDefinition externalMicroblockDefinition;
        try
        {
            FileInputStream fileInputStream = new FileInputStream(definitionFile);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            externalMicroblockDefinition = librarian.instantiateMicroblockDefinition(bufferedInputStream, definitionFile.getName(), new HashMap<String, List<OverriddenPropertyInfo>>());
            bufferedInputStream.close();
            fileInputStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            interaction.reportError("Problem reading definition for " + definitionFile.getName() + "\n" + e.getMessage());
            return;
        }
        // The cast assumes the librarian's definition of that name is a microblock definition. A
        // missing one gives null, which the existing note below covers.
        MicroblockDefinition internalMicroblockDefinition = (MicroblockDefinition) librarian.getDefinition(externalMicroblockDefinition.getDefinitionName());
        // If the librarian has no definition of that name, editDefinitionInternal returns null and
        // this file is skipped.
        MicroblockDefinitionEditor microblockDefinitionEditor = editDefinitionInternal(internalMicroblockDefinition, librarian, false, null, rootPanel, allHelpIDs, valueSetIdentifier);
        if (microblockDefinitionEditor == null) return;
        if (!microblockDefinitionEditor.getMicroblockDefinitionDisplayedFieldEditor().copyHelpIDsFrom(externalMicroblockDefinition)) return;
        microblockDefinitionEditor.save(new MicroblockDefinitionEditor.SaveInteraction()
        {
            public boolean saveDefinition(MicroblockDefinition microblockDefinition)
            {
                 return true;
            }
        });
    }

    /**
     * Writes every microblock to "<destination>/<name>.xml" without core properties.
     * writeOutDefinition creates the directory, and a failure for one definition is printed and
     * does not stop the rest.
     */
    public static void writeOutAllDefinitions(File destinationDirectory, Librarian librarian)
    {
        List<MicroblockDefinition> allMicroblocks = librarian.getAllMicroblocks();
        for (Iterator<MicroblockDefinition> iterator = allMicroblocks.iterator(); iterator.hasNext(); )
        {
            MicroblockDefinition definition = iterator.next();
            File destinationFile = new File(destinationDirectory, definition.getDefinitionName() + ".xml");
            MicroblockDefinitionEditorService.writeOutDefinition(destinationFile, definition, librarian, false);
        }
    }

    /**
     * Offers to save the current editor when it is modified, then offers to publish when the
     * working directory holds files. It runs the ant generate target last. If the publish fails or
     * is cancelled, the build is skipped. If the user declines to publish, the build still runs on
     * the libraries as they are.
     */
    public static void generateMicroblockLibraries(final MicroblockDefinitionEditor microblockDefinitionEditor,
                                                   Librarian librarian, final GenerateMicroblockLibrariesInteraction interaction)
    {
        if (microblockDefinitionEditor != null && microblockDefinitionEditor.isModified() && interaction.promptToSaveCurrentMicroblock())
        {
            microblockDefinitionEditor.save(new MicroblockDefinitionEditor.SaveInteraction()
            {
                public boolean saveDefinition(MicroblockDefinition microblockDefinition)
                {
                    return true;
                }
            });
        }

        if (hasUnpublishedDefinitions() && interaction.promptToPublishDefinitions())
        {
            if (!MicroblockDefinitionEditorService.publishDefinitions(librarian, interaction)) return;
        }

        runAntTask("module-alctools.xml", "generate-microblock-libraries", interaction);
    }

    /**
     * Runs the property-resources target of build.xml, reporting its output through the given
     * reporter.
     */
    public static void rebuildLangaugePacks(final ProcessReporter processReporter)
    {
        runAntTask("build.xml", "property-resources", processReporter);
    }

    /**
     * Runs the cbs target of build.xml in the same way.
     */
    public static void rebuildCBS(final ProcessReporter processReporter)
    {
        runAntTask("build.xml", "cbs", processReporter);
    }

    /**
     * Starts "<user.dir>/ant -file <buildFile> <task>" through ExternalProcessLauncher. Standard
     * output and error lines both reach reportMessage, and complete is called when the process
     * ends.
     */
    private static void runAntTask(String buildFile, String buildTask, final ProcessReporter processReporter)
    {
        System.out.println(System.getProperty("user.dir"));
        ExternalProcessLauncher launcher = new ExternalProcessLauncher(new ExternalProcessLauncher.ProcessStatus()
        {
            public void processStartingUp()
            {
            }

            public void processRunning()
            {
            }

            public void processShuttingDown()
            {
            }

            // complete is called whatever the exit code, so the reporter cannot tell a failed
            // build from a successful one through this callback.
            public void processTerminated(int exitCode)
            {
                processReporter.complete();
            }

            public void receiveMessage(String message)
            {
                processReporter.reportMessage(message);
            }

            public void receiveError(String error)
            {
                processReporter.reportMessage(error);
            }

            public void receiveTrace(String trace)
            {
            }

            // Returning false declines heartbeat reporting from the launcher.
            public boolean reportHeartBeat()
            {
                return false;
            }
        });
        String directory = System.getProperty("user.dir");
        String fullPath = directory + File.separator + "ant";
        launcher.run(new String[]{fullPath, "-file", buildFile, buildTask});
    }

}
