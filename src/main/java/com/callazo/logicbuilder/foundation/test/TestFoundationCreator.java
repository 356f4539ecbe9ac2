package com.callazo.logicbuilder.foundation.test;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.LogicBuilderInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataOutputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.UnsecureDataOutputter;
import com.callazo.green.builderutils.foundation.serialize.ZipStreamDataInputter;
import com.callazo.green.common.AssertUtil;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.RemoteAuthentication;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.graphics.patterns.FillPattern;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.graphics.patterns.StrokePattern;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceLookup;
import com.callazo.green.common.foundation.languages.ResourceLord;
import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.green.gcp.simulator.SimulationValue;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.LibrarianInstance;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicBuilderVersion;
import com.callazo.logicbuilder.foundation.LogicListCompareInteraction;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.OSpaceCalculator;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.contexts.LogicBuilderApplicationContext;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.figures.ArcFigure;
import com.callazo.logicbuilder.foundation.figures.ConditionalFigure;
import com.callazo.logicbuilder.foundation.figures.EllipseFigure;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.figures.ImageFigure;
import com.callazo.logicbuilder.foundation.figures.LineFigure;
import com.callazo.logicbuilder.foundation.figures.PolygonFigure;
import com.callazo.logicbuilder.foundation.figures.RectangleFigure;
import com.callazo.logicbuilder.foundation.figures.TextFigure;
import com.callazo.logicbuilder.foundation.interfaces.Boundable;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitor;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.CouldNotReadPropertyError;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.ReferenceNameMangler;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters.MicroblockReaderWriter;
import com.callazo.logicbuilder.foundation.services.AddArcEditor;
import com.callazo.logicbuilder.foundation.services.AddEllipseEditor;
import com.callazo.logicbuilder.foundation.services.AddImageEditor;
import com.callazo.logicbuilder.foundation.services.AddLabelEditor;
import com.callazo.logicbuilder.foundation.services.AddLineEditor;
import com.callazo.logicbuilder.foundation.services.AddMicroblockEditor;
import com.callazo.logicbuilder.foundation.services.AddRectangleEditor;
import com.callazo.logicbuilder.foundation.services.AddTextEditor;
import com.callazo.logicbuilder.foundation.services.AddWireEditor;
import com.callazo.logicbuilder.foundation.services.ChoiceEditor;
import com.callazo.logicbuilder.foundation.services.ChoiceService;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterEditor;
import com.callazo.logicbuilder.foundation.services.CloseControlProgramService;
import com.callazo.logicbuilder.foundation.services.CopyService;
import com.callazo.logicbuilder.foundation.services.CreateMultiblockService;
import com.callazo.logicbuilder.foundation.services.DeleteService;
import com.callazo.logicbuilder.foundation.services.EditOrderEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.GraphicPropertiesForMicroblockEditor;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.MergeEditor;
import com.callazo.logicbuilder.foundation.services.MergeService;
import com.callazo.logicbuilder.foundation.services.MoveService;
import com.callazo.logicbuilder.foundation.services.MultiblockShapeService;
import com.callazo.logicbuilder.foundation.services.NewService;
import com.callazo.logicbuilder.foundation.services.OrderedMicroblockListService;
import com.callazo.logicbuilder.foundation.services.PasteService;
import com.callazo.logicbuilder.foundation.services.ReroutingMoveEditor;
import com.callazo.logicbuilder.foundation.services.SelectionEditor;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.services.SimulationService;
import com.callazo.logicbuilder.foundation.services.ValueSetEditor;
import com.callazo.logicbuilder.foundation.services.ValueSetService;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import com.callazo.logicbuilder.foundation.simulator.SimulationEditor;
import com.callazo.logicbuilder.foundation.validation.ControlProgramPropertyValidation;
import com.callazo.logicbuilder.foundation.validation.ValidationService;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import com.callazo.logicbuilder.userinterface.graphical.simulator.SimulationPainterLord;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class TestFoundationCreator implements EditorInteraction, Modifiable,
                                              SerializeErrorInteraction, DesignTimeEnabled,
                                              LogicListCompareInteraction, LanguageLocaleCorrelator
{
    //============================================================================================================
    // members
    //============================================================================================================

    private Foundation                      foundation;
    private ServiceDirector                 serviceDirector;
    private boolean                         editStopped;
    private LanguageInfo                    languageInfo;
    private ValueSetIdentifier              valueSetIdentifier;
    private static LibrarianInstance        rootLibrarian;
    private static InternationalizationLord internationalizationLord;
    private PatternLord                     patternLord = PatternLord.getInstance();
    private EditorInteraction               overriddenEditorInteraction;
    private String                          remoteAuthenticationPrivateAuthorization;
    private String                          remoteAuthenticationPublicAuthorization;
    private DirtyRegion                     lastNeedsRepaintingDirtyRegion;
    private DirtyRegion                     lastEditingStoppedDirtyRegion;

    private boolean wasInitializedByExternalFoundation = false;
    private static boolean forceLibrarianReinstantiationNextTime = false;
        

    public TestFoundationCreator()
    {
        this(new LogicBuilderApplicationContext());
    }

    public TestFoundationCreator(Foundation.ApplicationContext applicationContext)
    {
        // The flag is set before initialize because initialize reads it to decide whether
        // observers are removed.
        wasInitializedByExternalFoundation = false;
        initialize(applicationContext);
        // Both checks run after initialize because they need the root librarian that initialize
        // assigns.
        validateMicroblockDefinitionsAreUnchanged();
        validateRootLibrarianHasNoCustomMicroblocks();
    }

    public TestFoundationCreator(Foundation foundation, InternationalizationLord lord)
    {
        // The flag is set before initialize so the supplied foundation's observers are left in
        // place.
        wasInitializedByExternalFoundation = true;

        this.foundation = foundation;
        // The lord is stored statically, so it replaces the shared lord used by every later
        // creator until it is reset.
        TestFoundationCreator.internationalizationLord = lord;
        initialize(foundation.getApplicationContext());
        validateMicroblockDefinitionsAreUnchanged();
        validateRootLibrarianHasNoCustomMicroblocks();
    }

    //============================================================================================================
    // methods
    //============================================================================================================

    private void initialize(Foundation.ApplicationContext applicationContext)
    {
        // Background validation is turned off globally so errors are produced only when a test
        // calls validateImmediately.
        ValidationService.shouldStartValidationService = false;

        // A pending reinstantiation request is consumed here, so the shared root librarian is
        // dropped once and the flag is cleared before any other test can see it.
        if(forceLibrarianReinstantiationNextTime)
        {
            rootLibrarian = null;
            forceLibrarianReinstantiationNextTime = false;
        }

        // Test microblock definitions are loaded only when no root librarian survives from an
        // earlier instance, because the librarian is static and shared across every creator in the
        // same JVM.
        boolean loadTestMicroblockDefinitions = true;
        if(rootLibrarian != null)
            loadTestMicroblockDefinitions = false;

        if(internationalizationLord == null)
        {
            internationalizationLord = new InternationalizationLord();

            ResourceLord resourceLord = internationalizationLord.getResourceLord();
            try
            {
                resourceLord.addResourceDirectory(Foundation.RESOURCES_DIRECTORY);
                resourceLord.initialize();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        // Observers are stripped only when this class built its own context; an externally
        // supplied foundation keeps the observers its owner registered.
        if(!wasInitializedByExternalFoundation)
            internationalizationLord.removeObserversForTestingPurposes();

        languageInfo = getLanguageInfo(Locale.ENGLISH);
        internationalizationLord.setCurrentApplicationLanguageInfo(languageInfo);
                                                                                        
        // When a foundation was passed in, it is reused as is and none of the startup below runs,
        // so its observers and authentication stay whatever the caller set.
        if(foundation == null)
        {
            foundation = new Foundation(applicationContext, rootLibrarian, false);
            foundation.addFoundationObserver(new Foundation.FoundationObserver()
            {
                public void reportStartupError(String message)
                {
                    // Any startup error aborts the test at once instead of letting it run against
                    // a half-started foundation.
                    throw new TestFailedError("Failed to start foundation: " + message);
                }

                public void startupComplete()
                {
                }

                public void definitionsLoaded()
                {
                }

                public void shuttingDown()
                {
                }

                public void shutdownComplete()
                {
                }
            }, false);

            foundation.initialize(internationalizationLord.getResourceLord(), internationalizationLord.getLanguageFontRelations(), languageInfo, false, new RemoteAuthentication()
            {
                public Result authenticate(String userName, String password, String authenticationType) throws Exception
                {
                    // The authorization strings are read at call time, not at construction, so
                    // setRemoteAuthentication can change them after the foundation has started.
                    return new Result(userName, authenticationType, remoteAuthenticationPrivateAuthorization, remoteAuthenticationPublicAuthorization);
                }
            });
        }
        // The static field is refreshed from the live foundation so the next creator reuses this
        // librarian and skips loading test definitions.
        rootLibrarian = (LibrarianInstance)foundation.getRootLibrarian();

        serviceDirector = foundation.getServiceDirector();
        valueSetIdentifier = createDefaultValueSetIdentifier();

        // Both the flag and the method share one name; the local boolean decided above selects
        // whether the hook is called.
        if(loadTestMicroblockDefinitions)
            loadTestMicroblockDefinitions();
        // Every creator resets the default serializer to the format without permissions, so
        // settings left by an earlier test do not change what later tests write.
        foundation.getDefaultSerializerVersion().setFormatVersion(FormatVersion.WithoutPermissions);
        
        // Choice and filter defaults are restored last, after the foundation and value set exist,
        // so each test starts from the same choice state.
        restoreDefaultChoicesAndFilters();
    }
    
    /**
     * Signature mismatches fail the test at once; a zip with no signatures is accepted silently.
     */
    private class TestInputterInteraction implements SignedZipStreamInputterInteraction
    {

        public void noSignaturesFound()
        {
        }

        public void signatureMismatch(String entryName)
        {
            throw new TestFailedError("Signature Mismatched: " + entryName);            
        }

        public boolean isValid()
        {
            // Always reports invalid, so callers that check isValid on this interaction will treat
            // every stream as unsigned.
            return false;
        }

        public List<String> getFailedSignatures()
        {
            return null;
        }
    }
    
    private void restoreDefaultChoicesAndFilters()
    {
        ChoiceService choiceService = foundation.getServiceDirector().getService(ChoiceService.class);
        ChoiceEditor choiceEditor = choiceService.createChoiceEditor(foundation.getChoiceLord());
        choiceEditor.restoreAlarmScheduleCategoriesDefaults();
        choiceEditor.save();
        ChoicesFilterEditor choiceFilterEditor = choiceService.createChoicesFilterEditor(foundation.getChoiceLord(), 
                               foundation.getChoicesFilterLord(), languageInfo);
        choiceFilterEditor.restoreDefaults();
        choiceFilterEditor.save();
    }

    private ValueSetIdentifier createDefaultValueSetIdentifier()
    {
        ValueSetIdentifierLord valueSetIdentifierLord = new ValueSetIdentifierLord(this, getLanguageInfo());
        return valueSetIdentifierLord.getDefaultValueSetIdentifier();
    }

    //================================================================================================
    // methods (conversion)
    //================================================================================================

    /**
     * Allows another interaction to be overridden. Useful if your test case has its own anonymous interaction class
     * instead of just using this class, but still wants to override a method here for testing purposes.
     *
     * @param editorInteraction The interaction to override.
     */
    public void setOverriddenInteraction(EditorInteraction editorInteraction)
    {
        overriddenEditorInteraction = editorInteraction;
    }

    //================================================================================================
    // methods (getters)
    //================================================================================================

    /**
     * Returns the internationalization lord starting up initialize
     * 
     * @return lord instance
     */
    public InternationalizationLord getInternationalizationLord()
    {
        return internationalizationLord;
    }

    /**
     * @return Lookup for internationalization
     */
    public ResourceLookup getResourceLookup()
    {
        return internationalizationLord.getResourceLord();
    }

    public LanguageFontRelations getLanguageFontRelations()
    {
        return internationalizationLord.getLanguageFontRelations();
    }

    /**
     * Gets the last dirty region that was reported to the {@link EditorInteraction} interface.
     * NOTE: This is not completely reliable since your {@link EditorInteraction} object my not be using this one.
     *
     * @return The last reported dirty region, or null if none so far.
     */
    public DirtyRegion getLastNeedsRepaintingDirtyRegion()
    {
        return lastNeedsRepaintingDirtyRegion;
    }

    /**
     * Gets the last dirty region that was reported to the {@link EditorInteraction#editingStopped(DirtyRegion)} method.
     * NOTE: This is not completely reliable since your {@link EditorInteraction} object my not be using this one.
     *
     * @return The last reported dirty region, or null if none so far.
     */
    public DirtyRegion getLastEditingStoppedDirtyRegion()
    {
        return lastEditingStoppedDirtyRegion;
    }

    /**
     * Forces a reinstantiation of the root librarian the next time a foundation instance is created.
     */
    public static void forceLibrarianReinstantiationNextTime()
    {
        forceLibrarianReinstantiationNextTime = true;
    }

    /**
     * Hook for loading test microblock definitions; currently does nothing.
     */
    private void loadTestMicroblockDefinitions()
    {
    }

    /**
     * Creates and returns an empty control program.
     *
     * @return A control program.
     */
    public ControlProgram createTestControlProgram()
    {
        NewService newService = serviceDirector.getService(NewService.class);
        foundation.getDefaultSerializerVersion().getFormatVersion();
        return newService.createNewControlProgram(this, getLanguageInfo(), false, Foundation.getTemplateMarker());
    }

    /**
     * Creates and returns an empty control program with the given title.
     *
     * @return A control program.
     */
    public ControlProgram createTestControlProgram(String referenceName)
    {
        NewService newService = serviceDirector.getService(NewService.class);
        return newService.createNewControlProgram(referenceName, this, getLanguageInfo(), false, Foundation.getTemplateMarker());
    }

    /**
     * Returns the microblock definition associated with <code>definitionName</code> from the given root librarian.
     *
     * @param definitionName Definition name of the microblock to find.
     * @return Microblock definition.
     */
    public MicroblockDefinition getMicroblockDefinition(String definitionName)
    {
        return (MicroblockDefinition)foundation.getRootLibrarian().getDefinition(definitionName);
    }

    /**
     * @return The foundation instance.
     */
    public Foundation getFoundation()
    {
        return foundation;
    }

    /**
     * @return The English LanguageInfo instance
     */
    public LanguageInfo getLanguageInfo()
    {
        return languageInfo;
    }

    /**
     * @return The LanguageInfo instance associated with the given Locale.
     */
    public LanguageInfo getLanguageInfo(Locale locale)
    {
        return new LanguageInfo(internationalizationLord.getResourceLord(), 
                                internationalizationLord.getLanguageFontRelations().getLanguageFontRelation(locale));
    }

    /**
     * @return The generic default value set identifier.
     */
    public ValueSetIdentifier getValueSetIdentifier()
    {
        return valueSetIdentifier;
    }

    /**
     * @return English Locale.
     */
    public Locale getLocale()
    {
        return valueSetIdentifier.getLanguageInfo().getLocale();
    }

    /**
     * @return Root Librarian
     */
    public Librarian getRootLibrarian()
    {
        return foundation.getRootLibrarian();
    }

    /**
     * @return Service Director
     */
    public ServiceDirector getServiceDirector()
    {
        return foundation.getServiceDirector();
    }

    /**
     * @return the application context
     */
    public Foundation.ApplicationContext getApplicationContext()
    {
        return foundation.getApplicationContext();
    }

    /**
     * Sets the authorization information used for authenticating remotely.
     *
     * @param remoteAuthenticationPrivateAuthorization
     *                                 The private authorization permissions.
     * @param remoteAuthenticationPublicAuthorization
     *                                 The public authorization permissions.
     */
    public void setRemoteAuthentication(String remoteAuthenticationPrivateAuthorization, String remoteAuthenticationPublicAuthorization)
    {
        this.remoteAuthenticationPrivateAuthorization = remoteAuthenticationPrivateAuthorization;
        this.remoteAuthenticationPublicAuthorization = remoteAuthenticationPublicAuthorization;
    }

    /**
     * @return True if edit stopped was called. Flag is not reset so it needs to be checked after every operation.
     */
    public boolean editStopped()
    {
        return editStopped;
    }

    /**
     * Resets the flag that indicates {@link EditorInteraction#editingStopped(DirtyRegion)} was called.
     */
    public void resetEditStopped()
    {
        editStopped = false;
    }

    /**
     * Bit flags: setModified ORs each type in, so recording the same type twice leaves the value
     * unchanged, and only a value of 0 means unmodified.
     */
    int modificationFlag = 0; // 0 means no modifications; each bit is a change type
    /**
     * @return True if any change type has been recorded.
     */
    public boolean isModified()
    {
        return (modificationFlag != 0);
    }

    /**
     * Records the given change type.
     */
    public void setModified(boolean validateRequired, int type)
    {
        // The validateRequired argument is ignored; only the change type bits are kept.
        modificationFlag |= type;
    }

    public int getModifiedType()
    {
        return modificationFlag;
    }

    /**
     * {@inheritDoc Modifiable.hasFatalErrors}
     * This method always returns false since no errors exist in the test framework (validation is not turn on by default)
     */
    public boolean hasFatalErrors()
    {
        return false;
    }

    /**
     * Adds a microblock at a specific location of an existing logic list.
     *
     * @param definitionName Definition name of the microblock to add.
     * @param referenceName  Desired reference name (can be null).
     * @param controlProgram           The control program.
     * @param atUnitsLocation     Location at which to add the microblock.
     * @return
     */
    public Microblock addMicroblock(String definitionName, String referenceName, ControlProgram controlProgram, Point atUnitsLocation)
    {
        MicroblockDefinition definition = (MicroblockDefinition)foundation.getRootLibrarian().getDefinition(definitionName);
        return addMicroblock(definition, referenceName, controlProgram.getLogicBlock(),
                             controlProgram.getUndoLord(), atUnitsLocation, controlProgram, true, controlProgram.getResourceDirector(),
                             controlProgram.getGraphicInfo(), controlProgram, controlProgram);
    }

    /**
     * Adds a microblock at a specific location of an existing logic list.
     *
     * @param definitionName Definition name of the microblock to add.
     * @param referenceName  Desired reference name (can be null).
     * @param logicBlock              The logic block.
     * @param controlProgram           The logic.
     * @param atUnitsLocation     Location at which to add the microblock.
     * @return
     */
    public Microblock addMicroblock(String definitionName, String referenceName, LogicBlock logicBlock,
            ControlProgram controlProgram, Point atUnitsLocation)
    {
        MicroblockDefinition definition = (MicroblockDefinition)foundation.getRootLibrarian().getDefinition(definitionName);
        return addMicroblock(definition, referenceName, logicBlock, controlProgram.getUndoLord(),
                             atUnitsLocation, controlProgram, true, controlProgram.getResourceDirector(),
                             controlProgram.getGraphicInfo(), controlProgram, controlProgram);
    }

    /**
     * Adds a microblock at a specific location of an existing logic list.
     *
     * @param definition             Microblock definition.
     * @param referenceName          Desired reference name (can be null).
     * @param logicBlock                      The logic block.
     * @param undoLord               Undo lord.
     * @param atUnitsLocation         Desired location.
     * @param modifiable             will be 'notify edit stopped ed'
     * @param confirmMicroblockCreated if true, the test will fail if the microblock wasn't created.
     * @return The microblock or null on failure
     */
    public Microblock addMicroblock(MicroblockDefinition definition, String referenceName,
            LogicBlock logicBlock, UndoLord undoLord, Point atUnitsLocation,
            Modifiable modifiable, boolean confirmMicroblockCreated, ResourceDirector resourceDirector,
            GraphicPropertyService.GraphicInfo graphicInfo, RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram)
    {
        AddMicroblockEditor addMicroblockEditor = (AddMicroblockEditor)definition.createAddEditor(serviceDirector, true,
                                                    undoLord, logicBlock, this, modifiable,
                                                    valueSetIdentifier, resourceDirector, graphicInfo, getApplicationContext(), rnetMenuOrderContainer, controlProgram);
        // A null editor means the definition could not build an add editor, which is always a test
        // failure regardless of confirmMicroblockCreated.
        if(addMicroblockEditor == null)
            throw new TestFailedError("Failed to create microblock editor for '" + definition + "'");
        Microblock microblock =  addMicroblockEditor.addMicroblockAtLocation(atUnitsLocation);
        if(microblock != null)
        {
            if(referenceName != null)
                microblock.setReferenceName(referenceName);
        }
        else if(confirmMicroblockCreated)
            throw new TestFailedError("addMicroblock failed: " + definition.getDefinitionName() + " at (" + atUnitsLocation.x + ", " + atUnitsLocation.y + ")");
        return microblock;
    }

    /**
     * Adds a new multiblock and returns the new instance.
     *
     * @param controlProgram        The microblock's control program heritage.
     * @param referenceName         Reference name to assign to the the multiblock. Null is allowed if this is to be auto-generated.
     * @param logicBlock                     The logic block.
     * @param undoLord              The undo lord.
     * @param atLocation            The initial location of the multiblock.
     * @param modifiable            The <code>Modifiable</code> instance.
     * @param confirmMicroblockCreated  If true, we fail if we fail if the multiblock isn't created.
     * @param isMetric              True if metric, false otherwise
     * @param resourceDirector      The resource director.
     * @param graphicInfo           The Graphic info
     * @return The newly created multiblock instance.
     */
    public Multiblock addNewMultiblock(ControlProgram controlProgram, String referenceName, LogicBlock logicBlock, UndoLord undoLord,
            Point atLocation, Modifiable modifiable, boolean confirmMicroblockCreated, boolean isMetric, ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo)
    {
        return addNewMultiblock(controlProgram, referenceName, logicBlock, undoLord, atLocation, modifiable, confirmMicroblockCreated, isMetric,false, resourceDirector, graphicInfo);
    }

    /**
     * Adds a new multiblock and returns the new instance.
     *
     * @param controlProgram        The microblock's control program heritage.
     * @param referenceName         Reference name to assign to the the multiblock. Null is allowed if this is to be auto-generated.
     * @param logicBlock                     The logic block.
     * @param undoLord              The undo lord.
     * @param atLocation            The initial location of the multiblock.
     * @param modifiable            The <code>Modifiable</code> instance.
     * @param confirmMicroblockCreated  If true, we fail if we fail if the multiblock isn't created.
     * @param isMetric              True if metric, false otherwise
     * @param isSecure              True if secure multiblock.
     * @param resourceDirector      The resource director.
     * @param graphicInfo           The Graphic info
     * @return The newly created multiblock instance.
     */
    public Multiblock addNewMultiblock(ControlProgram controlProgram, String referenceName, LogicBlock logicBlock, UndoLord undoLord,
            Point atLocation, Modifiable modifiable, boolean confirmMicroblockCreated, boolean isMetric,boolean isSecure, ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo)
    {
        CreateMultiblockService createMultiblockService = foundation.getServiceDirector().getService(CreateMultiblockService.class);        
        MultiblockDefinition multiblockDefinition = createMultiblockService.addNewMultiblockDefinition(controlProgram, isSecure);

        return (Multiblock) addMicroblock(multiblockDefinition, referenceName, logicBlock, undoLord, atLocation,
                modifiable, confirmMicroblockCreated, resourceDirector, graphicInfo, controlProgram, controlProgram);
    }

    /**
     * Adds an input label at a specific location of an existing logic list.
     *
     * @param isInput     Whether the label is input or not.
     * @param referenceName        Desired reference name (can be null).
     * @param controlProgram           The control program.
     * @param atUnitsLocation     Location at which to add the label.
     * @return
     */
    public Label addLabel(boolean isInput, String referenceName, ControlProgram controlProgram, Point atUnitsLocation)
    {
        return addLabel(isInput, referenceName, controlProgram.getLogicBlock(),
                        controlProgram, atUnitsLocation, true);
    }

    /**
     * Adds an input label at a specific location of an existing logic list.
     *
     * @param isInput   Whether the label is input or not.
     * @param referenceName      Desired reference name (can be null).
     * @param logicBlock                The logic block.
     * @param controlProgram            The logic.
     * @param atUnitsLocation       Location at which to add the label.
     * @param confirmLabelCreated   if true, then test will fail is the label wasn't created.
     * @return
     */
    public Label addLabel(boolean isInput, String referenceName, LogicBlock logicBlock,
            ControlProgram controlProgram, Point atUnitsLocation, boolean confirmLabelCreated)
    {
        AddLabelEditor addEditor = createLabelEditor(isInput, referenceName, logicBlock, controlProgram);
        // A naming error fails the test even when confirmLabelCreated is false, because the label
        // would otherwise be placed with the wrong name.
        DisplayedFieldError displayedFieldError = addEditor.setDisplayName(referenceName);
        if (displayedFieldError != null)
            throw new TestFailedError("Failed to name label " + referenceName + ": " + displayedFieldError.getMessage(languageInfo));
        Label label = addEditor.setFinalLocation(atUnitsLocation, true);
        if(confirmLabelCreated && label == null)
            throw new TestFailedError("Failed to create " + (isInput ? "input" : "output") + " label '" + referenceName + "' at (" + atUnitsLocation.x + ", " + atUnitsLocation.y + ")");
        return label;
    }

    public AddLabelEditor createLabelEditor(boolean isInput, String name, LogicBlock logicBlock,
            ControlProgram controlProgram)
    {
        // The same definition serves both kinds of label; setInput picks input or output.
        String definitionName = "input-label";
        Definition definition = getDefinition(definitionName);
        AddLabelEditor addEditor = (AddLabelEditor)definition.createAddEditor(serviceDirector, true, controlProgram.getUndoLord(), logicBlock, this,
                              controlProgram, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), getApplicationContext(), controlProgram, controlProgram);
        addEditor.setInput(isInput);
        addEditor.setDisplayName(name);
        return addEditor;
    }

    /**
     * Adds a wire to a logic list.
     *
     * @param coordinates          x,y points of wire in units coordinates representing each vertices
     * @param controlProgram             Control Program in 
     * @param type              Type of the wire (null is acceptable)
     * @return Wire instance or null on failure
     */
    public Wire addWire(Point[] coordinates, ControlProgram controlProgram, Type type)
    {
        return addWire(coordinates, controlProgram, type, false);
    }

    /**
     * Adds a wire to a logic list.
     *
     * @param coordinates          x,y points of wire in units coordinates representing each vertices
     * @param controlProgram             Control Program in 
     * @param type              Type of the wire (null is acceptable)
     * @param useAutoAttach     Sets the wire editor so that the first and last joint is created via autoAttach
     * @return Wire instance or null on failure
     */
    public Wire addWire(Point[] coordinates, ControlProgram controlProgram, Type type, boolean useAutoAttach)
    {
        return addWire(coordinates, controlProgram.getLogicBlock(), controlProgram, type, useAutoAttach, true);
    }


    /**
     * Adds a wire to a logic list.
     *
     * @param coordinates          x,y points of wire in units coordinates representing each vertices
     * @param controlProgram             Control Program in 
     * @param type              Type of the wire (null is acceptable)
     * @param useAutoAttach   Sets the wire editor so that the first and last joint is created via autoAttach
     * @param logicBlock               The logic block.
     * @param confirmWireWasCreate  If true, the test will fail if the wire wasn't created.
     * @return Wire instance or null on failure
     */
    public Wire addWire(Point[] coordinates, LogicBlock logicBlock, ControlProgram controlProgram, Type type, boolean useAutoAttach,
                        boolean confirmWireWasCreate)
    {
        Definition definition = getDefinition("wire");
        AddWireEditor addEditor = (AddWireEditor)definition.createAddEditor(serviceDirector, true, controlProgram.getUndoLord(), logicBlock, this,
                                        controlProgram, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), getApplicationContext(), controlProgram, controlProgram);
        return addWire(addEditor, coordinates, type, useAutoAttach, confirmWireWasCreate);
    }

    /**
     * Adds a wire to a logic list.
     *
     * @param addEditor From which to grab the joints and create the wire.
     * @param coordinates          x,y points of wire in units coordinates representing each vertices
     * @param type              Type of the wire (null is acceptable)
     * @param useAutoAttach   Sets the wire editor so that the first and last joint is created via autoAttach
     * @param confirmWireCreated  If true, the test will fail if the wire is not created.
     * @return Wire instance or null on failure
     */
    public Wire addWire(AddWireEditor addEditor, Point[] coordinates, Type type, boolean useAutoAttach, boolean confirmWireCreated)
    {
        if(type != null)
            addEditor.specifyType(type);

        // Auto attach is used only on the first and last joints. For four points with auto attach
        // on, joints 0 and 3 get true while 1 and 2 get false, because the flag is set to true
        // only after index length-2.
        boolean autoConnect = useAutoAttach;
        for(int i=0; i<coordinates.length; i++)
        {
            Point point = coordinates[i];
            // A copy of the point is passed so the editor cannot change the caller's array
            // entries.
            addEditor.addJoint(new Point(point), autoConnect);

            if(useAutoAttach)
                autoConnect = (i == (coordinates.length - 2));
            else
                autoConnect = false;
        }

        // The wire exists only once editing stops; a null result means the editor refused the
        // joints.
        Wire wire = addEditor.requestToStopEditing();
        if(confirmWireCreated && wire == null)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("Failed to create wire: ");
            for(int i=0; i<coordinates.length; i++)
            {
                Point point = coordinates[i];
                buf.append("(").append(point.x).append(",").append(point.y).append(") ");
            }
            throw new TestFailedError(buf.toString());
        }
        return wire;
    }

    /**
     * Adds a Line to a logic list.
     *
     * @param coordinates           x,y points of wire in units coordinates representing each vertices
     * @param controlProgram              The logic
     * @param foregroundColor        Color
     * @param backgroundColor        Color
     * @param fillPatternReferenceName Fill pattern key (can be null)
     * @param linePatternReferenceName Line pattern key (can be null)
     * @param filled                true to set, false otherwise
     * @return Line instance or null on failure
     */
    public LineFigure addLineFigure(Point[] coordinates, ControlProgram controlProgram, Color foregroundColor,
            Color backgroundColor, String fillPatternReferenceName, String linePatternReferenceName, boolean filled)
    {
        return addLineFigure(coordinates, controlProgram, controlProgram.getLogicBlock(), foregroundColor,
                              backgroundColor, fillPatternReferenceName, linePatternReferenceName, filled);
    }

    /**
     * Adds a Line to a logic list.
     *
     * @param coordinates           x,y points of wire in units coordinates representing each vertices
     * @param controlProgram              The logic
     * @param logicBlock                    The logic block.
     * @param foregroundColor        Color
     * @param backgroundColor        Color
     * @param fillPatternReferenceName Fill pattern key (can be null)
     * @param linePatternReferenceName Line pattern key (can be null)
     * @param filled                true to set, false otherwise
     * @return Line instance or null on failure
     */
    public LineFigure addLineFigure(Point[] coordinates, ControlProgram controlProgram, LogicBlock logicBlock, Color foregroundColor,
            Color backgroundColor, String fillPatternReferenceName, String linePatternReferenceName, boolean filled)
    {
        return addLineOrPolygonFigure("line", coordinates, controlProgram, logicBlock, foregroundColor, backgroundColor,
                                      fillPatternReferenceName, linePatternReferenceName, filled);
    }


    /**
     * Adds a polygon to a logic list.
     *
     * @param coordinates           x,y points of wire in units coordinates representing each vertices
     * @param controlProgram              The logic
     * @param foregroundColor        Color
     * @param backgroundColor        Color
     * @param fillPatternReferenceName Fill pattern key (can be null)
     * @param linePatternReferenceName Line pattern key (can be null)
     * @param filled                true to set, false otherwise
     * @return PolygonFigure instance or null on failure
     */
    public PolygonFigure addPolygonFigure(Point[] coordinates, ControlProgram controlProgram, Color foregroundColor,
            Color backgroundColor, String fillPatternReferenceName, String linePatternReferenceName, boolean filled)
    {
        return addPolygonFigure(coordinates, controlProgram, controlProgram.getLogicBlock(), foregroundColor, backgroundColor,
                               fillPatternReferenceName, linePatternReferenceName, filled);
    }

    /**
     * Adds a polygon to a logic list.
     *
     * @param coordinates           x,y points of wire in units coordinates representing each vertices
     * @param controlProgram              The logic
     * @param logicBlock                    The logic block.
     * @param foregroundColor        Color
     * @param backgroundColor        Color
     * @param fillPatternReferenceName Fill pattern key (can be null)
     * @param linePatternReferenceName Line pattern key (can be null)
     * @param filled                true to set, false otherwise
     * @return PolygonFigure instance or null on failure
     */
    public PolygonFigure addPolygonFigure(Point[] coordinates, ControlProgram controlProgram, LogicBlock logicBlock, Color foregroundColor,
            Color backgroundColor, String fillPatternReferenceName, String linePatternReferenceName, boolean filled)
    {
        return (PolygonFigure)addLineOrPolygonFigure("polygon", coordinates, controlProgram, logicBlock, foregroundColor, backgroundColor,
                                      fillPatternReferenceName, linePatternReferenceName, filled);
    }

    protected LineFigure addLineOrPolygonFigure(String definitionName, Point[] coordinates, ControlProgram controlProgram,
            LogicBlock logicBlock, Color foregroundColor, Color backgroundColor,
            String fillPatternReferenceName, String linePatternReferenceName, boolean filled)
    {
        Definition definition = getDefinition(definitionName);
        AddLineEditor addEditor = (AddLineEditor)definition.createAddEditor(serviceDirector, true, controlProgram.getUndoLord(), logicBlock, this,
                               controlProgram, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), getApplicationContext(),
                                                                controlProgram, controlProgram);
        // Points are added without snapping so the figure keeps exactly the given unit
        // coordinates.
        for(int i=0; i< coordinates.length; i++)
        {
            addEditor.addPoint(coordinates[i], false);
        }
        LineFigure line = addEditor.createFigure();
        setFigureInfo(line, foregroundColor, backgroundColor, fillPatternReferenceName, linePatternReferenceName, filled);
        return line;
    }

    /**
     * Adds a rectangle to a logic list. The start point is the upper left hand corner, and the end point is the lower right hand corner.
     *
     * @param startPoint               Start point of rectangle.
     * @param endPoint                 End point of rectangle.
     * @param controlProgram                 The logic.
     * @return Rectangle instance or null on failure
     */
    public RectangleFigure addRectangleFigure(Point startPoint, Point endPoint, ControlProgram controlProgram)
    {

        return addRectangleFigure(startPoint, endPoint, controlProgram, Color.white, Color.black, null, null, false);
    }

    /**
     * Adds a rectangle to a logic list. The start point is the upper left hand corner, and the end point is the lower right hand corner.
     *
     * @param startPoint               Start point of rectangle.
     * @param endPoint                 End point of rectangle.
     * @param controlProgram                 The logic.
     * @param foregroundColor            Color
     * @param backgroundColor            Color
     * @param fillPatternReferencename   Fill pattern key (can be null)
     * @param linePatternReferencename   Line pattern key (can be null)
     * @param filled                    true to set, false otherwise
     * @return Rectangle instance or null on failure
     */
    public RectangleFigure addRectangleFigure(Point startPoint, Point endPoint, ControlProgram controlProgram, Color foregroundColor,
            Color backgroundColor, String fillPatternReferencename, String linePatternReferencename, boolean filled)
    {
        return addRectangleFigure(startPoint, endPoint, controlProgram, controlProgram.getLogicBlock(), foregroundColor,
                                  backgroundColor, fillPatternReferencename, linePatternReferencename, filled);
    }

    /**
     * Adds a rectangle to a logic list. The start point is the upper left hand corner, and the end point is the lower right hand corner.
     *
     * @param startPoint               Start point of rectangle.
     * @param endPoint                 End point of rectangle.
     * @param controlProgram                 The logic.
     * @param logicBlock                     The logic Block.
     * @param foregroundColor            Color
     * @param backgroundColor            Color
     * @param fillPatternReferencename   Fill pattern key (can be null)
     * @param linePatternReferencename   Line pattern key (can be null)
     * @param filled                    true to set, false otherwise
     * @return Rectangle instance or null on failure
     */
    public RectangleFigure addRectangleFigure(Point startPoint, Point endPoint, ControlProgram controlProgram, LogicBlock logicBlock, Color foregroundColor,
            Color backgroundColor, String fillPatternReferencename, String linePatternReferencename, boolean filled)
    {
        Definition definition = foundation.getRootLibrarian().getDefinition("rectangle");
        AddRectangleEditor addEditor = (AddRectangleEditor)definition.createAddEditor(serviceDirector, true, controlProgram.getUndoLord(),
                                                                                      logicBlock, this, controlProgram,
                                                                                      valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), getApplicationContext(), controlProgram, controlProgram);
        addEditor.setStartingLocation(startPoint, false);
        RectangleFigure rectangle = addEditor.setEndingLocation(endPoint, false, false);
        setFigureInfo(rectangle, foregroundColor, backgroundColor, fillPatternReferencename, linePatternReferencename, filled);
        return rectangle;
    }


    public ConditionalFigure addConditionalFigure(Point startPoint, Point endPoint, ControlProgram controlProgram, LogicBlock logicBlock)

    {
        Definition definition = foundation.getRootLibrarian().getDefinition("conditional-figure");
        AddRectangleEditor addEditor = (AddRectangleEditor)definition.createAddEditor(serviceDirector, true, controlProgram.getUndoLord(),
                                                                                      logicBlock, this, controlProgram,
                                                                                      valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), getApplicationContext(), controlProgram, controlProgram);
        addEditor.setStartingLocation(startPoint, false);
        // No colors or patterns are set, unlike the other figure helpers, so the conditional
        // figure keeps its definition defaults.
        ConditionalFigure conditionalFigure = (ConditionalFigure)addEditor.setEndingLocation(endPoint, false, false);

        return conditionalFigure;
    }

    private void setFigureInfo(Figure figure, Color foregroundColor, Color backgroundColor, String fillPatternReferencename,
            String linePatternReferencename, boolean filled)
    {
        figure.setForeground(foregroundColor);
        figure.setBackground(backgroundColor);

        // The filled flag is applied only when a fill pattern is given; with a null fill pattern
        // it is ignored.
        if(fillPatternReferencename != null)
        {
            // The boolean chooses between fill and line patterns, matching the cast on each
            // branch.
            FillPattern pattern = (FillPattern)patternLord.getPattern(fillPatternReferencename, true);
            figure.setFillPattern(pattern);
            figure.setFilled(filled);
        }
        if(linePatternReferencename != null)
        {
            StrokePattern pattern = (StrokePattern)patternLord.getPattern(linePatternReferencename, false);
            figure.setLinePattern(pattern);
        }
    }

    /**
     * Adds an ellipse to a logic list.
     *
     * @param startPoint               The center point of the circle
     * @param endPoint                 The end point used to determine the width and height of the elipse.
     * @param isCircle                 If true, the ellipse will be constrained to a circle (ie width and height will be equal).
     * @param controlProgram                 Logic
     * @param foregroundColor            Color
     * @param backgroundColor            Color
     * @param fillPatternReferenceName Fill pattern key (can be null)
     * @param linePatternReferenceName Line pattern key (can be null)
     * @param filled                    true to set, false otherwise
     * @return EllipseFigure instance or null on failure
     */
    public EllipseFigure addEllipseFigure(Point startPoint, Point endPoint, boolean isCircle, ControlProgram controlProgram, Color foregroundColor,
                Color backgroundColor, String fillPatternReferenceName, String linePatternReferenceName, boolean filled)
    {
        return   addEllipseFigure(startPoint, endPoint, isCircle, controlProgram, controlProgram.getLogicBlock(), foregroundColor,
                                    backgroundColor, fillPatternReferenceName, linePatternReferenceName, filled);
     }
    /**
     * Adds an ellipse to a logic list.
     *
     * @param startPoint               The center point of the circle
     * @param endPoint                 The end point used to determine the width and height of the elipse.
     * @param isCircle                 If true, the ellipse will be constrained to a circle (ie width and height will be equal).
     * @param controlProgram                 Logic
     * @param logicBlock                     The logic block.
     * @param foregroundColor            Color
     * @param backgroundColor            Color
     * @param fillPatternReferenceName Fill pattern key (can be null)
     * @param linePatternReferenceName Line pattern key (can be null)
     * @param filled                    true to set, false otherwise
     * @return EllipseFigure instance or null on failure
     */
    public EllipseFigure addEllipseFigure(Point startPoint, Point endPoint, boolean isCircle, ControlProgram controlProgram,
            LogicBlock logicBlock, Color foregroundColor, Color backgroundColor, String fillPatternReferenceName,
            String linePatternReferenceName, boolean filled)
    {
        Definition definition = getDefinition("ellipse");
        AddEllipseEditor addEditor = (AddEllipseEditor)definition.createAddEditor(serviceDirector, true, controlProgram.getUndoLord(), logicBlock, this,
                               controlProgram, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), getApplicationContext(), controlProgram, controlProgram);
        addEditor.setLocation(startPoint, false);
        EllipseFigure ellipse = addEditor.createEllipse(endPoint, isCircle, false);
        setFigureInfo(ellipse, foregroundColor, backgroundColor, fillPatternReferenceName, linePatternReferenceName, filled);
        return ellipse;
    }

    /**
     * Adds an arc to a logic list.
     *
     * @param centerPoint              Center point used to anchor the beginning and end of the arc.
     * @param startAnglePoint          Start point used in determining the beginning of the arc.
     * @param endAnglePoint            End point used in determining the end of the arc.
     * @param controlProgram                 Logic
     * @param foregroundColor            Color
     * @param backgroundColor            Color
     * @param fillPatternReferenceName Fill pattern key (can be null)
     * @param linePatternReferenceName Line pattern key (can be null)
     * @param filled                    true to set, false otherwise
     * @return ArcFigure instance or null on failure
     */
    public ArcFigure addArcFigure(Point centerPoint, Point startAnglePoint, Point endAnglePoint, ControlProgram controlProgram, Color foregroundColor,
                                    Color backgroundColor, String fillPatternReferenceName, String linePatternReferenceName, boolean filled)
    {
        return   addArcFigure(centerPoint, startAnglePoint, endAnglePoint, controlProgram, controlProgram.getLogicBlock(), foregroundColor,
                                            backgroundColor, fillPatternReferenceName, linePatternReferenceName, filled);
    }

    /**
     * Adds an arc to a logic list.
     *
     * @param centerPoint              Center point used to anchor the beginning and end of the arc.
     * @param startAnglePoint          Start point used in determining the beginning of the arc.
     * @param endAnglePoint            End point used in determining the end of the arc.
     * @param controlProgram                 Logic
     * @param logicBlock                     The logic block.
     * @param foregroundColor            Color
     * @param backgroundColor            Color
     * @param fillPatternReferenceName Fill pattern key (can be null)
     * @param linePatternReferenceName Line pattern key (can be null)
     * @param filled                    true to set, false otherwise
     * @return ArcFigure instance or null on failure
     */
    public ArcFigure addArcFigure(Point centerPoint, Point startAnglePoint, Point endAnglePoint, ControlProgram controlProgram,
                                  LogicBlock logicBlock, Color foregroundColor, Color backgroundColor, String fillPatternReferenceName,
                                  String linePatternReferenceName, boolean filled)
    {
        Definition definition = getDefinition("arc");
        AddArcEditor addEditor = (AddArcEditor)definition.createAddEditor(serviceDirector, true, controlProgram.getUndoLord(), logicBlock, this,
                               controlProgram, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), getApplicationContext(), controlProgram, controlProgram);
        addEditor.setCenterPoint(centerPoint, false);
        addEditor.setStartingAnglePoint(startAnglePoint);
        ArcFigure arcFigure = addEditor.setEndingAnglePoint(endAnglePoint);
        setFigureInfo(arcFigure, foregroundColor, backgroundColor, fillPatternReferenceName, linePatternReferenceName, filled);
        return arcFigure;
    }
    /**
     * Adds a text figure to a logic list.
     *
     * @param startPoint               Start point of text.
     * @param text                     Text string
     * @param foregroundColor            Color
     * @param backgroundColor            Color
     * @param glyphSetName             name of the glyph set
     * @param size                     the size to set
     * @param style                    the style to set
     * @param controlProgram                 Logic
     * @return TextFigure instance or null on failure
     */
    public TextFigure addTextFigure(Point startPoint, String text, Color foregroundColor,
                                  Color backgroundColor, String glyphSetName, int size, int style, ControlProgram controlProgram)
   {
        return addTextFigure(startPoint, text, foregroundColor, backgroundColor, glyphSetName, size, style, controlProgram, controlProgram.getLogicBlock());
    }
    /**
     * Adds a text figure to a logic list.
     *
     * @param startPoint               Start point of text.
     * @param text                     Text string
     * @param foregroundColor            Color
     * @param backgroundColor            Color
     * @param glyphSetName             name of the glyph set
     * @param size                     the size to set
     * @param style                    the style to set
     * @param controlProgram                 Logic
     * @param logicBlock                     The logic block.
     * @return TextFigure instance or null on failure
     */

   public TextFigure addTextFigure(Point startPoint, String text, Color foregroundColor,
                                   Color backgroundColor, String glyphSetName, int size, int style, ControlProgram controlProgram,
                                   LogicBlock logicBlock)
    {
        Definition definition = getDefinition("text-figure");
        AddTextEditor addEditor = (AddTextEditor)definition.createAddEditor(serviceDirector, true, controlProgram.getUndoLord(), logicBlock, this,
                               controlProgram, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), getApplicationContext(), controlProgram, controlProgram);
        TextFigure text1 = addEditor.createText(startPoint, false);
        text1.setText(text);
        text1.setForeground(foregroundColor);
        text1.setBackground(backgroundColor);
        // The glyph set is looked up by name, style and size together, so a change to any of the
        // three selects a different set.
        GlyphSet glyph = GlyphLordPlus.getInstance().getGlyphSet(glyphSetName, style, size);
        text1.setGlyphSet(glyph);
        return text1;
    }

    /**
     * {@inheritDoc EditorInteraction#needsRepainting}
     *
     * Forwards to the overridden interaction, if any, and records the dirty region.
     */
    public void needsRepainting(DirtyRegion dirtyRegion)
    {
        // The overriding interaction is notified first, then the region is recorded, so this class
        // always keeps the last region even when an override is set.
        if(overriddenEditorInteraction != null)
            overriddenEditorInteraction.needsRepainting(dirtyRegion);
        lastNeedsRepaintingDirtyRegion = dirtyRegion;
    }

    /**
     * {@inheritDoc EditorInteraction#editingStopped}
     *
     * By default this flag gets set to true.
     */
    public void editingStopped(DirtyRegion dirtyRegion)
    {
        // The flag is set before forwarding so it is true even if the overriding interaction
        // throws.
        editStopped = true;
        if(overriddenEditorInteraction != null)
            overriddenEditorInteraction.editingStopped(dirtyRegion);
        lastEditingStoppedDirtyRegion = dirtyRegion;
    }


    /**
     * Deletes the given microblock.
     *
     * @param microblock  The microblock.
     * @param controlProgram   The control program in which the microblock belongs.
     */
    public void delete(Microblock microblock, ControlProgram controlProgram)
    {
        delete(microblock, controlProgram.getLogicBlock(), controlProgram);
    }

    /**
     * Deletes the given microblock.
     *
     * @param microblock  The microblock.
     * @param logicBlock       The logic block in which the microblock belongs.
     * @param controlProgram   The control program in which the microblock belongs.
     */
    public void delete(Microblock microblock, LogicBlock logicBlock, ControlProgram controlProgram)
    {
        delete(logicBlock, controlProgram, microblock);
    }

    /**
     * Deletes an array of microblocks.
     *
     * @param logicBlock               The logic block from which the given logic list is being deleted.
     *                          This is necessary because when a wire is attached to a microblock
     *                          that is being deleted, the wire must also be deleted.
     * @param controlProgram              The control program.
     * @param microblocks               Array of microblocks to delete.
     */
    public void delete(LogicBlock logicBlock, ControlProgram controlProgram, Microblock... microblocks)
    {
        // The microblocks are gathered into a new list so the delete service receives them as one
        // operation and one undo step.
        LogicList logicList = new LogicListInstance();
        for(int i=0; i<microblocks.length; i++)
        {
            Microblock microblock = microblocks[i];
            logicList.addMicroblock(microblock);
        }

        DeleteService deleteService = foundation.getServiceDirector().getService(DeleteService.class);
        deleteService.delete(controlProgram.getUndoLord(), logicBlock, logicList, controlProgram, this,
                             controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), controlProgram);
    }

    /**
     * Deletes selected microblocks. Uses the logic block that contains the given logic to get the selection list.
     *
     * @param controlProgram         The control program.
     */
    public void deleteSelected(ControlProgram controlProgram)
    {
        deleteSelected(controlProgram, controlProgram.getLogicBlock());
    }


    /**
     * Deletes selected microblocks. Uses the logic block that contains the given logic to get the selection list.
     *
     * @param controlProgram         The control program.
     * @param logicBlock                  The logic block in which the selected elements exist.
     */
    public void deleteSelected(ControlProgram controlProgram, LogicBlock logicBlock)
    {
        // The selection lord itself is passed as the list, so the delete acts on whatever is
        // selected at this moment.
        LogicList logicList = logicBlock.getSelectionLord();
        DeleteService deleteService = foundation.getServiceDirector().getService(DeleteService.class);
        deleteService.delete(controlProgram.getUndoLord(), logicBlock, logicList, controlProgram, this,
                             controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), controlProgram);
    }
    /**
     * Gets the definition associated with a particular model.
     *
     * @param definitionName Definition name of the model being looked for
     */
    public Definition getDefinition(String definitionName)
    {
        return getFoundation().getRootLibrarian().getDefinition(definitionName);
    }

    /**
     * Returns a add editor for a given definition name.
     *
     * @param definitionName       Definition name of the model.
     * @param undoLord             Undo lord.
     * @param logicBlock                    The logic block.
     * @param editorInteraction    The editor interaction.
     * @param modifiable           The <code>Modifiable</code> instance.
     * @param resourceDirector     The resource director.
     * @return Editor instance.
     */
    public DefinitionableEditor createAddEditor(String definitionName, UndoLord undoLord, LogicBlock logicBlock,
            EditorInteraction editorInteraction, Modifiable modifiable, boolean isMetric,
            ResourceDirector resourceDirector,
            GraphicPropertyService.GraphicInfo graphicInfo,
            RnetMenuOrderContainer rnetMenuOrderContainer,
            ControlProgram controlProgram)
    {
        Definition definition = getDefinition(definitionName);
        DefinitionableEditor editor = definition.createAddEditor(serviceDirector, true, undoLord, logicBlock,
                  editorInteraction, modifiable,
                  valueSetIdentifier, resourceDirector, graphicInfo, getApplicationContext(), rnetMenuOrderContainer, controlProgram);
        return editor;
    }

    /**
     * Returns an edit editor for a given definition name and microblock. The definition is retrieved from the microblock.
     *
     * @param destinationLogicList
     * @param definitionable       Microblock instance to be edited.
     * @param undoLord             Undo lord.
     * @param editorInteraction    The editor interaction.
     * @param modifiable           The <code>Modifiable</code> instance.
     * @return Editor instance.
     */
    public DefinitionableEditor createEditEditor(Definitionable definitionable, LogicList destinationLogicList, UndoLord undoLord,
                                       EditorInteraction editorInteraction, Modifiable modifiable)
    {
        Definition definition = definitionable.getDefinition();
        DefinitionableEditor editor = definition.createEditor(destinationLogicList, definitionable, undoLord, editorInteraction, modifiable,
                                                                          valueSetIdentifier);
        return editor;
    }

    /**
     * Returns an displayed field editor for a given definition name and microblock. The definition is retrieved from the microblock.
     *
     * @param controlProgram The control program to which the microblock belongs
     * @param microblock  The microblock
     * @return Editor instance.
     */
    public MicroblockInstanceDisplayedFieldEditor createDisplayedFieldEditor(ControlProgram controlProgram, Microblock microblock)
    {
        return (MicroblockInstanceDisplayedFieldEditor) createDisplayedFieldEditor(controlProgram.getLogicBlock().getLogicList(), microblock, controlProgram.getUndoLord(), 
                this, controlProgram, foundation.getServiceDirector(), valueSetIdentifier, controlProgram);
    }

    /**
     * Returns an edit editor for a given definition name and microblock. The definition is retrieved from the microblock.
     *
     * @param destinationLogicList The logic list in which the microblock being edited exists.
     * @param definitionable       Microblock instance to be edited.
     * @param undoList             Undo lord.
     * @param editorInteraction    The editor interaction.
     * @param modifiable           The <code>Modifiable</code> instance.
     * @param serviceDirector      The service director.
     * @param valueSetId           The value set identifier.
     * @param lockedFromUser
     * @return Editor instance.
     */
    public DisplayedFieldEditor createDisplayedFieldEditor(LogicList destinationLogicList, Definitionable definitionable, UndoList undoList,
                                       EditorInteraction editorInteraction, Modifiable modifiable,
                                       ServiceDirector serviceDirector, ValueSetIdentifier valueSetId,
                                       LockedFromUser lockedFromUser)
    {
        Definition definition = definitionable.getDefinition();
        DisplayedFieldEditorInfo info = new DisplayedFieldEditorInfo(editorInteraction, modifiable, lockedFromUser, this, null);
        DisplayedFieldEditor editor = definition.createDisplayedFieldEditor(info, destinationLogicList, definitionable,
                                                                          undoList, serviceDirector, valueSetId);
        return editor;
    }

    /**
     * Moves the selected elements
     *
     * @param controlProgram                   The control program.
     * @param selectionToMove          The selection lord
     * @param initiatingPoint                 The point from which to initiate the move.
     * @param endingPoint                 The point to which to move.
     * @param isRerouteOwnershipAllowed  Indicates whether rerouting ownership of wires is allowed during the move.
     */
    public void move(ControlProgram controlProgram, SelectionLord selectionToMove, Point initiatingPoint, Point endingPoint, boolean isRerouteOwnershipAllowed)
    {
        move(controlProgram, selectionToMove, initiatingPoint, endingPoint, isRerouteOwnershipAllowed, true);
    }

    /**
     * Moves the selected elements
     *
     * @param controlProgram                   The control program.
     * @param selectionToMove          The selection lord
     * @param initiatingPoint                 The point from which to initiate the move.
     * @param endingPoint                 The point to which to move.
     * @param isRerouteOwnershipAllowed  Indicates whether rerouting ownership of wires is allowed during the move.
     * @param isSnapToGridAllowed        Indicates whether the final move should snap to grid.
     */
    public void move(ControlProgram controlProgram, SelectionLord selectionToMove, Point initiatingPoint, Point endingPoint,
                     boolean isRerouteOwnershipAllowed, boolean isSnapToGridAllowed)
    {
        MoveService moveService = getFoundation().getServiceDirector().getService(MoveService.class);
        ReroutingMoveEditor moveEditor = moveService.move(controlProgram.getLogicBlock().getLogicList(), controlProgram.getUndoLord(), selectionToMove, this, controlProgram);
        // The start, way point and final location are sent in that order to mimic a drag; the
        // final location alone would skip the move editor's start state.
        moveEditor.setStartingPoint(initiatingPoint, isRerouteOwnershipAllowed);
        moveEditor.setWayPoint(endingPoint, isSnapToGridAllowed);
        moveEditor.setFinalLocation(endingPoint, isSnapToGridAllowed);
    }

    /**
     * Moves the selected elements from the initiatingPoint to the endingPoint and turns on ownership rerouting by default.
     *
     * @param controlProgram                   The control program.
     * @param initiatingPoint                 The point from which to initiate the move.
     * @param endingPoint                 The point to which to move.
     */
    public void move(ControlProgram controlProgram, Point initiatingPoint, Point endingPoint)
    {
        // Copies of the points are passed so the move cannot alter the caller's objects.
        move(controlProgram, controlProgram.getLogicBlock().getSelectionLord(), new Point(initiatingPoint), new Point(endingPoint), true, true);
    }


    /**
     * Simulates a rectangular selection on the selection lord of the logic block owned by the given control program.
     *
     * @param controlProgram               The control program associated with the given logic
     * @param initiatingPoint                     The point at which the selection is started.
     * @param finalPoint                     The point at which the selection ends.
     */
    public void selectBySimulatingRectangularSelection(ControlProgram controlProgram, Point initiatingPoint, Point finalPoint)
    {
        selectBySimulatingRectangularSelection(controlProgram.getLogicBlock().getLogicList(), controlProgram.getLogicBlock().getSelectionLord(),
                                               initiatingPoint, finalPoint);
    }

    /**
     * Simulates a rectangular selection in the given logic list and selection list.
     *
     * @param logicList                    The logic list to which the selection applies.
     * @param selectionListToChange  The selection list that is being modified in the given logic.
     * @param initiatingPoint               The point at which the selection is started.
     * @param finalPoint               The point at which the selection ends.
     */
    public void selectBySimulatingRectangularSelection(LogicList logicList, SelectionLord selectionListToChange,
                                                       Point initiatingPoint, Point finalPoint)
    {
        SelectionService selectionService = getFoundation().getServiceDirector().getService(SelectionService.class);
        SelectionEditor selectionEditor = selectionService.createSelectionEditor(this, logicList, selectionListToChange);
        // A start, drag and end sequence is needed for a rubber band selection; a click uses only
        // start and end.
        selectionEditor.startSelection(initiatingPoint, false, false);
        selectionEditor.drag(finalPoint, false);
        selectionEditor.endSelection(finalPoint, false);
    }

    /**
     * Clicks at the given point for the given logic list and selection list.
     *
     * @param logicList                    The logic list to which the selection applies.
     * @param selectionListToChange  The selection list that is being modified in the given logic.
     * @param clickPoint            The point at which to perform the click.
     */
    public void selectBySimulatingByPoint(LogicList logicList, SelectionLord selectionListToChange, Point clickPoint)
    {
        SelectionService selectionService = getFoundation().getServiceDirector().getService(SelectionService.class);
        SelectionEditor selectionEditor = selectionService.createSelectionEditor(this, logicList, selectionListToChange);
        selectionEditor.startSelection(clickPoint, false, false);
        selectionEditor.endSelection(clickPoint, false);
    }

     /**
      * Selects the given boundable object by clicking at center point.
      *
      * @param boundable          Foundation object that has a boundable bounding box.
      * @param controlProgram           The control program.
      */
     public void selectBySimulatingClickInCenter(Boundable boundable, ControlProgram controlProgram)
     {
         // The selection is cleared first so the click selects only the given object rather than
         // adding to an old selection.
         controlProgram.getLogicBlock().getSelectionLord().clear();
         selectBySimulatingClickInCenter(boundable, controlProgram.getLogicBlock());
     }

    /**
     * Selects the given boundable object by clicking at center point.
     *
     * @param boundable Foundation object that has a boundable bounding box.
     * @param logicBlock     The logic block
     */
    public void selectBySimulatingClickInCenter(Boundable boundable, LogicBlock logicBlock)
    {
        SelectionService selectionService = getFoundation().getServiceDirector().getService(SelectionService.class);

        Rectangle bounds = boundable.getBounds();
        // The center is truncated to whole units; a bounds of 0,0 to 5,5 yields the point 2,2.
        Point point = new Point((int)bounds.getCenterX(), (int)bounds.getCenterY());
        selectionService.simpleSelect(point, logicBlock.getLogicList(), logicBlock.getSelectionLord(), this);
    }

    /**
     * Selects the given boundable object directly through the selection service.
     *
     * @param logicBlock   The logic block.
     * @param boundable
     */

    public void selectDirectly(Boundable boundable, LogicBlock logicBlock)
    {
        SelectionService selectionService = getFoundation().getServiceDirector().getService(SelectionService.class);
        selectionService.selectObject(boundable, logicBlock.getLogicList(), logicBlock.getSelectionLord(), this, this);
    }

    /**
     * Compares the wire's joints with the given coordinates and fails on a mismatch.
     *
     * @param wire                       The wire.
     * @param coordinates                The expected points in units coordinates.
     */
    public void compare(Wire wire, Point... coordinates)
    {
        String result = wire.compare(coordinates);
        if(result != null)
            throw new TestFailedError(result);
    }

    /**
     * Checks to make sure that all wires are orthogonal, even in the middle.
     *
     * @param wire   The wire.
     */
    public void ensureOrthogonality(Wire wire)
    {
        List joints = wire.getCopyOfJoints();
        Iterator iterator = joints.iterator();
        // Assumes the wire has at least one joint; consecutive joints must share x or y.
        Point previousPoint = (Point)iterator.next();
        while(iterator.hasNext())
        {
            Point currentPoint = (Point)iterator.next();
            if(currentPoint.x != previousPoint.x && currentPoint.y != previousPoint.y)
                throw new TestFailedError("Wire " + wire.getReferenceName() + " is not orthogonal!");
            previousPoint = currentPoint;
        }
    }

    /**
     * Validates the entire given logic block. If the given logic block isn't the root logic block in it's heritage, then the
     * root logic block is also validated. Errors are recorded accordingly with respect to the given log block
     * heritage.
     *
     * @param controlProgram The control program. May be different than any other logic block data given here
     *                         (for example useful when validating a new microblock that isn't added to an actual control
     *                         program).
     * @param expectedErrorClasses
     */
    public void validateExpectingErrors(ControlProgram controlProgram, Class... expectedErrorClasses)
    {
        validateExpectingErrors(controlProgram, controlProgram.getEquipmentClassification(), expectedErrorClasses);
    }


    /**
     * Validates the entire given logic block. If the given logic block isn't the root logic block in it's heritage, then the
     * root logic block is also validated. Errors are recorded accordingly with respect to the given log block
     * heritage.
     *
     * @param controlProgram The control program. May be different than any other logic block data given here
     *                         (for example useful when validating a new microblock that isn't added to an actual control
     *                         program).
     * @param equipmentClassification The equipment classification (can be null if no additional error checking is to be
     *                                done on this basis).
     * @param expectedErrorClasses      Array of class types that are expected.
     */
    public void validateExpectingErrors(ControlProgram controlProgram, EquipmentClassification equipmentClassification, Class... expectedErrorClasses)
    {
        List<Class> notFoundErrorClasses = new LinkedList<>();
        ErrorList errorList = new ErrorList();
        ValidationService validationService = serviceDirector.getService(ValidationService.class);
        validationService.validateImmediately(controlProgram, equipmentClassification, errorList);
        
        // An empty error list always fails here, even when no expected classes are given.
        if (errorList.size() == 0)
            throw new TestFailedError("Validation succeeded when we expected errors.");

        for (Class expectedErrorClass : expectedErrorClasses)
        {
            // getError removes each matched error, so the same error cannot satisfy two expected
            // classes and whatever remains afterwards is reported as unexpected.
            ErrorHolder error = getError(errorList, expectedErrorClass);
            if (error == null)
                notFoundErrorClasses.add(expectedErrorClass);
            else if (StringUtils.isEmpty(error.getMessage(getLocale())))
                throw new TestFailedError("Error message for ErrorClass " + error.getClass() + " is missing or blank");
        }
        // The test fails if any expected class was missing or any error was left unmatched; both
        // lists are reported together.
        if (notFoundErrorClasses.size() != 0 || errorList.size() != 0)
            throwExceptionOfErrorDifferences(notFoundErrorClasses, errorList);
    }

    /**
     * Allows you to test for warnings AND errors as well as errors occurring on specific source items.
     *
     */
    public void validateExpectingErrors(ControlProgram controlProgram, Comparator<ErrorHolder> comparator, ErrorHolder... expectedErrorHolders)
    {
        ErrorList errorList = new ErrorList();
        ValidationService validationService = serviceDirector.getService(ValidationService.class);
        validationService.validateImmediately(controlProgram, controlProgram.getEquipmentClassification(), errorList);

        if (errorList.size() == 0)
            throw new TestFailedError("Validation succeeded when we expected errors.");

        // Lists are compared with the caller's comparator in both directions plus a size check, so
        // order does not matter but counts do.
        assertListContents(errorList.asList(), Arrays.asList(expectedErrorHolders), comparator);
    }

    public static class ErrorHolderTypesAndSourcesComparator implements Comparator<ErrorHolder>
    {
        public boolean equals(ErrorHolder errorHolder1, ErrorHolder errorHolder2)
        {
            // Types are compared by identity, so two holders match only when they share the same
            // error type object.
            if (errorHolder1.getErrorType() != errorHolder2.getErrorType())
                return false;

            List<ErrorHolder.SourcesInLogicBlock> sourcesInLogicBlockList1 = errorHolder1.TESTgetSourcesInLogicBlockList();
            List<ErrorHolder.SourcesInLogicBlock> sourcesInLogicBlockList2 = errorHolder2.TESTgetSourcesInLogicBlockList();

            try
            {
                // A list mismatch throws; it is caught here and turned into a false result so the
                // outer comparison can keep searching.
                assertListContents(sourcesInLogicBlockList1, sourcesInLogicBlockList2);
                return true;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }
    }

    private void throwExceptionOfErrorDifferences(List<Class> notFoundErrorClasses, ErrorList remainingErrors)
    {
        StringBuffer buf = new StringBuffer();
        if (notFoundErrorClasses.size() != 0)
        {
            buf.append("\nFailed to find: ");
            for (Class notFoundErrorClass : notFoundErrorClasses)
            {
                Class notFoundClass = notFoundErrorClass;
                buf.append(notFoundClass.getName()).append(", ");
            }
        }
        if (remainingErrors.size() > 0)
        {
            buf.append(".\n\nUnexpected Encountered Errors: ");
            for (Iterator iterator = remainingErrors.iterator(); iterator.hasNext(); )
            {
                ErrorHolder errorHolder = (ErrorHolder) iterator.next();
                buf.append(errorHolder.getClass()).append("\n")
                        .append(errorHolder.getMessage(languageInfo.getLocale())).append("\n\n");
            }
        }
        buf.append("\n");
        throw new TestFailedError(buf.toString());
    }

    /**
     * Returns the first error with the given <code>class</code>. Be aware the errror list will have the
     * given error removed from it if found.
     *
     * @param errorList The list of errors.
     * @param errorClass    The error class sought.
     * @return The first error or null if not found.
     */
    private ErrorHolder getError(ErrorList errorList, Class errorClass)
    {
        ErrorHolder errorHolder = null;
        // The loop stops at the first match because errorHolder becomes non-null; only that one
        // entry is removed.
        for(Iterator iterator = errorList.iterator(); iterator.hasNext() && errorHolder == null; )
        {
            errorHolder = (ErrorHolder)iterator.next();
            // The class must match exactly; a subclass of the sought class does not count.
            if (errorHolder.getClass() == errorClass)
                iterator.remove();
            else
                errorHolder = null; // didn't find, so reset and continue searching
        }
        return errorHolder;
    }

    /**
     * Validates the entire given logic block. If the given logic block isn't the root logic block in it's heritage, then the
     * root logic block is also validated. errors are recorded accordingly with respect to the given log block
     * heritage.
     *
     * @param controlProgram The control program. May be different than any other logic block data given here
     *                         (for example useful when validating a new microblock that isn't added to an actual control
     *                         program).
     * @param warningsAllowed A value of true means warnings will not cause an exception, but if there are non-warning errors
     *  an exception will still be thrown.
     */
    public void validateExpectingNoErrors(ControlProgram controlProgram, boolean warningsAllowed)
    {
        ErrorList errorList = new ErrorList();
        ValidationService validationService = serviceDirector.getService(ValidationService.class);
        validationService.validateImmediately(controlProgram, errorList);
        if(errorList.isEmpty())
            return;

        // With warnings allowed, the method returns early only when no fatal error exists.
        if(warningsAllowed && !errorList.hasFatalErrors())
            return; // we can have warnings

        StringBuffer buf = new StringBuffer();
        int i = 0;
        for(Iterator iterator = errorList.iterator(); iterator.hasNext(); )
        {
            ErrorHolder errorHolder = (ErrorHolder)iterator.next();
            // When warnings are allowed, non-fatal entries are skipped so the count i holds only
            // fatal errors, while the total shown is the full list size.
            if(errorHolder.getErrorLevel() != ErrorLevel.FATAL && warningsAllowed)
                continue;
            buf.append("Error: (" + errorHolder.getErrorLevel() + ") - " + errorHolder.getMessage(languageInfo.getLocale())).append(" -- ");
            buf.append("Class: ").append(errorHolder.getClass()).append("\n");
            i++;
        }

        String expectedMessage = "no fatal errors (warnings allowed)";
        if(!warningsAllowed)
            expectedMessage = "no validation errors (warnings NOT allowed)";

        throw new TestFailedError("Validation expected " + expectedMessage + ". Found " + i + " ( " + errorList.size() + " total ) disallowed errors:\n" + buf.toString());
    }

    /**
     * Verifies that the receptacle at <code>index</code> is connected to <code>junctionContainer</code>.
     * @param microblock         The microblock containing the receptacle.
     * @param isInput            Whether the receptacle of the microblock is input.
     * @param index              The index of the receptacle on the microblock.
     * @param junctionContainer  The junctionContainer to check.
     */
    public static void verifyReceptacleConnection(Microblock microblock, boolean isInput, int index, JunctionContainer junctionContainer)
    {
        Receptacle receptacle = microblock.getReceptacleAtIndex(isInput, index);
        if(receptacle == null)
            throw new TestFailedError("Didn't find " + generateReceptacleInfoString(microblock, isInput, index) + ". Verify you have 'isInput', the index, and the microblock incorrect.");

        // Connection is checked from both sides because each end keeps its own link; a one-sided
        // link is still a failure.
        if(!receptacle.isConnectedTo(junctionContainer))
            throw new TestFailedError(generateReceptacleInfoString(microblock, isInput, index) + " missing junctionContainer " + junctionContainer);

        if(!junctionContainer.isConnectedTo(receptacle))
            throw new TestFailedError("JunctionContainer " + junctionContainer + " missing " + generateReceptacleInfoString(microblock, isInput, index));
    }

    public static String generateReceptacleInfoString(Microblock microblock, boolean isInput, int index)
    {
        return "Microblock (" + microblock.getReferenceName() + ") " + (isInput ? "input" : "output") + " receptacle at index " + index;
    }

    /**
     * Verifies that the receptacle at <code>index</code> exists and is not connected to <code>junctionContainer</code>.
     */
    public static void verifyNoReceptacleConnection(Microblock microblock, boolean isInput, int index, JunctionContainer junctionContainer)
    {
        Receptacle receptacle = microblock.getReceptacleAtIndex(isInput, index);
        if(receptacle == null)
            throw new TestFailedError("Didn't find " + generateReceptacleInfoString(microblock, isInput, index) + ".");

        if(receptacle.isConnectedTo(junctionContainer))
            throw new TestFailedError(generateReceptacleInfoString(microblock, isInput, index) + " erroneously connected to junctionContainer " + junctionContainer);

        if(junctionContainer.isConnectedTo(receptacle))
            throw new TestFailedError("JunctionContainer " + junctionContainer + " erroneously connected to " + generateReceptacleInfoString(microblock, isInput, index));
    }

    /**
     * Verifies that the given <code>jc1</code> and <code>jc2</code> are connected.
     */
    public static void verifyConnection(JunctionContainer jc1, JunctionContainer jc2)
    {
        if(!jc1.isConnectedTo(jc2))
            throw new TestFailedError("JunctionContainer " + jc2 + "missing JunctionContainer " + jc1);

        if(!jc2.isConnectedTo(jc1))
            throw new TestFailedError("JunctionContainer " + jc1 + " missing JunctionContainer " + jc2);
    }

    /**
     * Verifies that the given <code>junctionContainer</code> is connected to each of the other given containers.
     */
    public static void verifyConnection(JunctionContainer junctionContainer, List connectedJunctionContainers)
    {
        for(Iterator iterator = connectedJunctionContainers.iterator(); iterator.hasNext();)
        {
            JunctionContainer other = (JunctionContainer)iterator.next();
            // Comparing against the container itself is skipped so a list that includes it does
            // not check a self-connection.
            if(other != junctionContainer)
                verifyConnection(other, junctionContainer);
        }
    }

    /**
     * Verifies that all the given <code>junctionContainers</code> are connected to each other.
     */
    public static void verifyConnection(List junctionContainers)
    {
        // Every ordered pair is checked, so each pair is verified twice, once in each direction.
        for(Iterator iterator = junctionContainers.iterator(); iterator.hasNext();)
        {
            JunctionContainer jc1 = (JunctionContainer)iterator.next();
            for(Iterator iterator1 = junctionContainers.iterator(); iterator1.hasNext();)
            {
                JunctionContainer jc2 = (JunctionContainer)iterator1.next();
                if(jc1 != jc2)
                    verifyConnection(jc1, jc2);
            }
        }
    }

    public static void verifyNoConnection(JunctionContainer jc1, JunctionContainer jc2)
    {
        if(jc1.isConnectedTo(jc2))
            throw new TestFailedError("JunctionContainer " + jc1 + " erroneously connected to junctionContainer " + jc2);

        if(jc2.isConnectedTo(jc1))
            throw new TestFailedError("JunctionContainer " + jc2 + " erroneously connected to junctionContainer " + jc1);
    }

    public static void verifyNoConnection(JunctionContainer thingThatisNotConnected, List listOfThingsNotConnectedToTheOther)
    {
        for(Iterator iterator = listOfThingsNotConnectedToTheOther.iterator(); iterator.hasNext();)
        {
            JunctionContainer other = (JunctionContainer)iterator.next();
            if(other != thingThatisNotConnected)
                verifyNoConnection(other, thingThatisNotConnected);
        }
    }

   public <T> T getService(Class<T> serviceClass)
   {
       return foundation.getServiceDirector().getService(serviceClass);
   }

    public void compareControlPrograms(ControlProgram controlProgramA, ControlProgram controlProgramB)
    {
        compareValueSetLord(controlProgramA, controlProgramB);
        compareLogicLists(controlProgramA.getLogicBlock().getLogicList(), controlProgramB.getLogicBlock().getLogicList(), new Point(0,0));
        compareGraphicProperties(controlProgramA.getGraphicInfo(), controlProgramB.getGraphicInfo());
    }

    private void compareValueSetLord(ControlProgram controlProgramA, ControlProgram controlProgramB)
    {
        ValueSetIdentifierLord valueSetLordA = controlProgramA.getValueSetLord();
        ValueSetIdentifierLord valueSetLordB = controlProgramB.getValueSetLord();

        // Value sets are matched by name in both directions, so either program having an extra set
        // fails.
        checkForValueSetIdentifier(valueSetLordA.getValueSetIdentifiers(), valueSetLordB, "ControlProgramB");
        checkForValueSetIdentifier(valueSetLordB.getValueSetIdentifiers(), valueSetLordA, "ControlProgramA");
    }

    private void checkForValueSetIdentifier(List<ValueSetIdentifier> valueSetIdentifiers,
                                            ValueSetIdentifierLord valueSetLord,
                                            String valueSetLordNameForErrorReportingPurposes)
    {
        for(Iterator<ValueSetIdentifier> iterator = valueSetIdentifiers.iterator(); iterator.hasNext();)
        {
            ValueSetIdentifier valueSetIdentifierA = iterator.next();
            if(valueSetLord.getValueSetIdentifier(valueSetIdentifierA.getName()) == null)
                throw new TestFailedError("Failed to locate value set '" + valueSetIdentifierA.getName() +
                                          "' in " + valueSetLordNameForErrorReportingPurposes + ".");

        }
    }

    public void compareLogicLists(LogicList logicListA, LogicList logicListB, Point globalOffset)
    {
        Utility.compareLogicLists(logicListA, logicListB, globalOffset, this);
    }

    private void compareGraphicProperties(GraphicPropertyService.GraphicInfo graphicInfoA, GraphicPropertyService.GraphicInfo graphicInfoB)
    {
        // areEqual treats two null comment values as equal.
        if(!areEqual(graphicInfoA.getComments(), graphicInfoB.getComments()))
            throw new TestFailedError("Comments are not equal! A: " + graphicInfoA.getComments() + " B: " + graphicInfoB.getComments());
        // Graphic properties are searched both ways with isEquivalent, so each side must contain a
        // match for every property of the other.
        checkForGraphicProperties(graphicInfoA, graphicInfoB, "GraphicInfo B");
        checkForGraphicProperties(graphicInfoB, graphicInfoA, "GraphicInfo A");
    }

    private void checkForGraphicProperties(GraphicPropertyService.GraphicInfo sourceGraphicInfo, GraphicPropertyService.GraphicInfo searchedGraphicInfo,
                                           String nameOfSearchedGraphicInfo)
    {
        for(Iterator<GraphicPropertyService.GraphicProperty> iteratorA = sourceGraphicInfo.getGraphicProperties().iterator(); iteratorA.hasNext();)
        {
            GraphicPropertyService.GraphicProperty graphicProperty = iteratorA.next();
            if(!hasGraphicGroperty(searchedGraphicInfo, graphicProperty))
            {
                throw new TestFailedError("Failed to find graphic property " + graphicProperty + " in " + nameOfSearchedGraphicInfo);
            }
        }
    }

    private boolean hasGraphicGroperty(GraphicPropertyService.GraphicInfo graphicInfo, GraphicPropertyService.GraphicProperty graphicProperty)
    {
        for(Iterator<GraphicPropertyService.GraphicProperty> iterator = graphicInfo.getGraphicProperties().iterator(); iterator.hasNext();)
        {
            GraphicPropertyService.GraphicProperty otherProperty = iterator.next();
            if(otherProperty.isEquivalent(graphicProperty))
                return true;
        }
        return false;
    }

    /**
     * Fails the test with the reported mismatch.
     */
    public void reportMismatch(String mismatchString)
    {
        throw new TestFailedError(mismatchString);
    }

    /**
     * This class by default does nothing when this method is called.
     */
    public void sucess()
    {
    }

    public Receptacle getReceptacleAtIndex(Microblock microblock, boolean isInput, int index)
    {
        Receptacle receptacle = microblock.getReceptacleAtIndex(isInput, index);
        if(receptacle == null)
            throw new TestFailedError("Didn't find " + (isInput ? "input" : "output") + " receptacle at index " + index + ".");
        return receptacle;
    }

    public void notifySerializationStarted(String identifier)
    {
    }

    public void reportSerializationError(ErrorHolder errorHolder)
    {
        throw new TestFailedError(errorHolder.toString());
    }

    public ErrorHolder getErrorHolder(String id)
    {
        return null;
    }

    public void notifySerializationComplete(ControlProgram controlProgram)
    {
    }

    public void setWellKnownPropertyValue(ControlProgram controlProgram, Microblock microblock,
                                  WellKnownProperty wellKnownPropertyConstants, String value, ValueSetIdentifier valueSetIdentifier)
    {
        Path namedPropertyXPath = microblock.getWellKnownPropertyXPath(wellKnownPropertyConstants);
        if(namedPropertyXPath != null)
        {
            MicroblockInstanceDisplayedFieldEditor displayedFieldEditor = (MicroblockInstanceDisplayedFieldEditor)
                    createDisplayedFieldEditor(controlProgram.getLogicBlock().getLogicList(), microblock, controlProgram.getUndoLord(), this, controlProgram,
                                        serviceDirector, valueSetIdentifier, controlProgram);
            DisplayedFieldError displayedFieldError = displayedFieldEditor.setPropertyValue(namedPropertyXPath, value);
            if(displayedFieldError != null)
                throw new TestFailedError("Well Known Property '" + wellKnownPropertyConstants + "' (" + namedPropertyXPath + ") not set. " + displayedFieldError);
        }
        else
            throw new TestFailedError("Well Known Property '" + wellKnownPropertyConstants + "' not found.");
    }

    /**
     * Compiles the given <code>controlProgram</code> to the given <code>destinationFile</code>.
     */
    public void compileToFile(ControlProgram controlProgram, File destinationFile)
    {
        CompiledSerializer compiledSerializer =
                foundation.getFormatLord().getSerializer(CompiledSerializer.class);
        CompileFileInteraction compiledFileInteraction = new CompileFileInteraction(controlProgram, destinationFile);
        if(!compiledSerializer.serializeOutToSpecificFile(CompileVersion.ThreeZero, destinationFile, controlProgram,
                compiledFileInteraction,
                this))
            throw new TestFailedError("Failed to compile to file '" + destinationFile.getAbsolutePath() + "' for unknown reasons.");
    }

    /**
     * Compiles the given <code>controlProgram</code> to a buffer.
     */
    public byte[] compileToBuffer(ControlProgram controlProgram)
    {
        return compileToBuffer(controlProgram, LogicBuilderVersion.CURRENT_COMPILE_VERSION);
    }

    /**
     * Compiles the given <code>controlProgram</code> to a buffer.
     */
    public byte[] compileToBuffer(ControlProgram controlProgram, CompileVersion compileVersion)
    {
        String fileNameSansExtension = controlProgram.getTitle();
        // An empty or null title falls back to "test"; here the title is used whole, extension
        // included.
        if(fileNameSansExtension == null || fileNameSansExtension.equals(""))
            fileNameSansExtension = "test";

        CompiledSerializer compiledSerializer =
                foundation.getFormatLord().getSerializer(CompiledSerializer.class);
        CompileInteraction compileInteraction = new CompileInteraction(controlProgram);
        return compiledSerializer.serializeOut(controlProgram, fileNameSansExtension, compileInteraction, compileVersion, this);
    }

    /**
     * Compiles the given <code>controlProgram</code> and returns a data inputter over the result.
     */
    public DataInputter compileToDataInputter(ControlProgram controlProgram)
    {
        return compileToDataInputter(controlProgram, LogicBuilderVersion.CURRENT_COMPILE_VERSION);
    }

    /**
     * Compiles the given <code>controlProgram</code> and returns a data inputter over the result.
     */
    public DataInputter compileToDataInputter(ControlProgram controlProgram, CompileVersion compileVersion)
    {
        String fileNameSansExtension = controlProgram.getTitle();
        // Here the extension is stripped from the title before it names the compiled output.
        if(fileNameSansExtension != null && !fileNameSansExtension.equals(""))
            fileNameSansExtension = getFileNameSansExtension(fileNameSansExtension);
        else
            fileNameSansExtension = "test";

        CompiledSerializer compiledSerializer =
                foundation.getFormatLord().getSerializer(CompiledSerializer.class);
        CompileInteraction compileInteraction = new CompileInteraction(controlProgram);
        byte[] buffer = compiledSerializer.serializeOut(controlProgram, fileNameSansExtension, compileInteraction,
                                                        compileVersion,
                this);
        // The compiled bytes are a zip, so they are read back through a zip input stream.
        ByteArrayInputStream bufferedInputStream = new ByteArrayInputStream(buffer);
        ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
        return new ZipStreamDataInputter(zipInputStream);
    }

    private class CompileInteraction implements CompiledSerializer.BaselineInteraction
    {
        private ControlProgram controlProgram;

        public CompileInteraction(ControlProgram controlProgram)
        {
            this.controlProgram = controlProgram;
        }

        public ValueSetIdentifier getDefaultValueSetIdentifier()
        {
            return controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
        }

        public List<ValueSetIdentifier> getValueSetIdentifiersToCompile()
        {
            return controlProgram.getValueSetLord().getValueSetIdentifiers();
        }

        public LanguageInfo getLanguageInfo(Locale locale)
        {
            return TestFoundationCreator.this.getLanguageInfo(locale);
        }

        public void cannotCompileErrorsExist(ErrorList errorList)
        {
            throw new TestFailedError("Cannot compile: errors exist: " + errorList);            
        }

        public boolean overrideCompileErrors(EquipmentClassification equipmentClassification)
        {
            return false;
        }

        public void setReferenceNameMangler(ReferenceNameMangler referenceNameMangler)
        {
        }

        public void setOSpaceCalculator(OSpaceCalculator oSpaceCalculator)
        {
        }

        public boolean saveSource()
        {
            return false;
        }

        public void notifySerializationStarted(String identifier)
        {
        }

        public void reportSerializationError(ErrorHolder errorHolder)
        {
            throw new TestFailedError("Error occured: " + errorHolder);
        }

        public ErrorHolder getErrorHolder(String id)
        {
            return null;
        }

        public LanguageInfo getLanguageInfo()
        {
            return languageInfo;
        }

        public void notifySerializationComplete(ControlProgram controlProgram)
        {
        }

        public boolean hasFatalErrors()
        {
            return false;
        }
    }

    private class CompileFileInteraction extends CompileInteraction
            implements CompiledSerializer.CompiledFileSerializerInteraction
    {
        private File destinationFile;

        public CompileFileInteraction(ControlProgram controlProgram, File destinationFile)
        {
            super(controlProgram);
            this.destinationFile = destinationFile;
        }

        public void compiledSuccessfully(File destinationFile)
        {
        }

        public void warnUserFileNameIsIllegal(String fileName, String reason)
        {
            throw new TestFailedError("The file name (" + fileName + ") is illegal: " + reason);            
        }
    }

    /**
     * Saves the given <code>controlProgram</code> to a buffer.
     */
    public byte[] saveControlProgramToBuffer(ControlProgram controlProgram)
    {
        return saveControlProgramToBuffer(controlProgram, null);
    }

    /**
     * Saves the given <code>controlProgram</code> to a buffer.
     */
    public byte[] saveControlProgramToBuffer(ControlProgram controlProgram, TestFoundationCreator.ErrorHandler errorHandler)
    {
        String fileNameSansExtension = controlProgram.getTitle();
        // Titles containing the untitled marker are replaced with "test" as well as null or empty
        // ones.
        if(fileNameSansExtension != null && !fileNameSansExtension.equals("") && !fileNameSansExtension.contains("[ Untitled "))
            fileNameSansExtension = getFileNameSansExtension(fileNameSansExtension);
        else
            fileNameSansExtension = "test";

        NativeCompiledSerializer compiledSerializer =
                foundation.getFormatLord().getSerializer(NativeCompiledSerializer.class);
        return compiledSerializer.serializeOut(fileNameSansExtension, controlProgram,
                new TestNativeOutSerializerInteraction(controlProgram, languageInfo, errorHandler), this);
    }

    public byte[] saveControlProgramToSignedBuffer(ControlProgram controlProgram)
    {
        String fileNameSansExtension = controlProgram.getTitle();
        if(fileNameSansExtension != null && !fileNameSansExtension.equals(""))
            fileNameSansExtension = getFileNameSansExtension(fileNameSansExtension);
        else
            fileNameSansExtension = "test";

        NativeCompiledSerializer compiledSerializer =
                 foundation.getFormatLord().getSerializer(NativeCompiledSerializer.class);
        try
        {
            // The streams are closed outer first so the signed outputter can finish its entries
            // before the zip and the byte buffer are closed.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
            SignedZipStreamDataOutputter dataOutputter = new SignedZipStreamDataOutputter(zipOutputStream);
            UnsecureDataOutputter unsecureDataOutputter = new UnsecureDataOutputter(dataOutputter);
            compiledSerializer.serializeOut(unsecureDataOutputter, fileNameSansExtension, controlProgram,
                    new TestNativeOutSerializerInteraction(controlProgram, languageInfo, null), this, controlProgram.getLastEditedBy());
            unsecureDataOutputter.close();
            zipOutputStream.close();
            byteArrayOutputStream.close();
            // The bytes are read only after the zip stream is closed, so the central directory is
            // included.
            return byteArrayOutputStream.toByteArray();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw new TestFailedError("Unknown error occured");
        }
    }

    public InputStream saveControlProgramToSignedInputStream(ControlProgram controlProgram)
    {
        byte[] saveBytes = saveControlProgramToSignedBuffer(controlProgram);
        return new ByteArrayInputStream(saveBytes);
    }

    public DataInputter saveControlProgramToDataInputter(ControlProgram controlProgram)
    {                                                                                
        byte[] buffer = saveControlProgramToBuffer(controlProgram);
        ByteArrayInputStream bufferedInputStream = new ByteArrayInputStream(buffer);
        ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
        SecureSignedZipStreamDataInputter zipStreamDataInputter = null;
        try
        {
            // If the secure inputter cannot be built, the same zip stream is wrapped in a plain
            // inputter instead.
            zipStreamDataInputter = new SecureSignedZipStreamDataInputter(zipInputStream, new TestInputterInteraction());
            return zipStreamDataInputter;
        }
        catch(Exception e)
        {
            return new ZipStreamDataInputter(zipInputStream);
        }
    }

    public byte[] saveControlProgramToBufferAsSymbol(ControlProgram controlProgram)
    {
        String fileNameSansExtension = controlProgram.getTitle();
        if(fileNameSansExtension == null || fileNameSansExtension.equals(""))
            fileNameSansExtension = "test";

        SymbolSerializer symbolSerializer =
                foundation.getFormatLord().getSerializer(SymbolSerializer.class);
        return symbolSerializer.serializeOut(fileNameSansExtension, controlProgram,
                new TestNativeOutSerializerInteraction(controlProgram, languageInfo, null), this);
    }

    public TestNativeOutSerializerInteraction getNativeOutSerializerInteraction(ControlProgram controlProgram)
    {
        return new TestNativeOutSerializerInteraction(controlProgram, languageInfo, null);
    }

    public static class TestNativeOutSerializerInteraction implements NativeSerializer.NativeOutSerializerInteraction
    {
        private ControlProgram controlProgram;
        private LanguageInfo languageInfo;
        private TestFoundationCreator.ErrorHandler errorHandler;

        public TestNativeOutSerializerInteraction(ControlProgram controlProgram, LanguageInfo languageInfo,
                                                  TestFoundationCreator.ErrorHandler errorHandler)
        {
            this.controlProgram = controlProgram;
            this.languageInfo = languageInfo;
            this.errorHandler = errorHandler;
        }

        public LogicBlock getTopLevelLogicBlockToWriteOut()
        {
            return controlProgram.getLogicBlock();
        }

        public LogicList getTopLevelLogicListToWriteOut()
        {
            return controlProgram.getLogicBlock().getLogicList();
        }

        public LanguageInfo getLanguageInfo()
        {
            return languageInfo;
        }

        public List<ValueSetIdentifier> getValueSets()
        {
            return controlProgram.getValueSetLord().getValueSetIdentifiers();
        }

        public boolean shouldIncludePreviewImage()
        {
            return true;
        }

        public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks()
        {
            return false;
        }

        public void notifySerializationStarted(String identifier)
        {
        }

        public void reportSerializationError(ErrorHolder errorHolder)
        {
            // Ignorable errors are dropped first, then the optional handler may absorb the rest;
            // anything left fails the test.
            if(isIgnorableError(errorHolder))
                return;
            if(errorHandler != null && errorHandler.handleError(errorHolder))
                return;
            throw new TestFailedError(errorHolder.toDebugString(getLanguageInfo()));
        }

        public ErrorHolder getErrorHolder(String id)
        {
            return null;
        }

        public boolean hasFatalErrors()
        {
            return false;
        }

        public void notifySerializationComplete(ControlProgram controlProgram)
        {
        }
    }


    /**
     * Saves the given control program to the given file using the default file format.
     */
    public boolean saveControlProgramToFile(ControlProgram controlProgram, File file)
    {
        return saveControlProgramToFile(controlProgram, file, "Test Framework");
    }

    /**
     * Saves the given control program to a pre-five format file.
     */
    public void saveControlProgramToPreFiveFile(ControlProgram controlProgram, File file)
    {
        // Delegates with a fixed user name that is written as the editing user.
        saveControlProgramToPreFiveFile(controlProgram, file, "Test Framework");
    }

    /**
     * Saves the given control program to the given file using the default file format.
     */
    public boolean saveControlProgramToFile(ControlProgram controlProgram, File file, String user)
    {
        NativeCompiledSerializer nativeCompiledSerializer =
                foundation.getFormatLord().getSerializer(NativeCompiledSerializer.class);
        return nativeCompiledSerializer.serializeOutToSpecificFile(file, controlProgram,
                new NativeOutFileSerializerInteraction(controlProgram, languageInfo), this, user);
    }

    /**
     * Saves the given control program to a pre-five format file. The control program's format version
     * is set to the version without permissions first.
     */
    public void saveControlProgramToPreFiveFile(ControlProgram controlProgram, File file, String user)
    {
        // The control program itself is changed to the format without permissions, so later saves
        // of it keep that format.
        controlProgram.setFormatVersion(FormatVersion.WithoutPermissions);

        NativeCompiledSerializer nativeCompiledSerializer =
                foundation.getFormatLord().getSerializer(NativeCompiledSerializer.class);
        nativeCompiledSerializer.serializeOutToSpecificFile(file, controlProgram,
                new NativeOutFileSerializerInteraction(controlProgram, languageInfo), this, user);
    }

    /**
     * Saves the given control program the the given file and serializer
     *
     * @param controlProgram The control program to save
     * @param file The destination file
     * @param serializerClass The serializer to use
     * @param user The username to use when writing the file
     * @return Whether serialization was successful or not.
     */
    public boolean saveControlProgramToFile(ControlProgram controlProgram, File file, Class serializerClass, String user)
    {
        // The caller must pass a class whose serializer is a NativeCompiledSerializer, or the cast
        // fails.
        NativeCompiledSerializer nativeCompiledSerializer =
                (NativeCompiledSerializer)foundation.getFormatLord().getSerializer(serializerClass);
        return nativeCompiledSerializer.serializeOutToSpecificFile(file, controlProgram,
                new NativeOutFileSerializerInteraction(controlProgram, languageInfo), this, user);
    }

    public boolean saveControlProgramToSymbol(ControlProgram controlProgram, File file, Class serializerClass, String user)
    {
        SymbolSerializer symbolSerializer =
                (SymbolSerializer)foundation.getFormatLord().getSerializer(serializerClass);
        return symbolSerializer.serializeOutToSpecificFile(file, controlProgram,
                new NativeOutFileSerializerInteraction(controlProgram, languageInfo), this, user);
    }

    public ControlProgram openControlProgramFromBuffer(byte[] buffer)
    {
        NativeCompiledSerializer nativeCompiledSerializer =
                foundation.getFormatLord().getSerializer(NativeCompiledSerializer.class);
        return nativeCompiledSerializer.serializeInFromBuffer(buffer, "test", true,
                new NativeInSerializerInteraction(), this, SerializationContext.EndUser);
    }

    public NativeInSerializerInteraction getNativeInSerializerInteraction()
    {
        return new NativeInSerializerInteraction();
    }

    public ControlProgram openSymbolFromBuffer(byte[] buffer)
    {
        SymbolSerializer symbolSerializer =
                foundation.getFormatLord().getSerializer(SymbolSerializer.class);
        return symbolSerializer.serializeInFromBuffer(buffer, "test", true,
                new NativeInSerializerInteraction(), this, SerializationContext.EndUser);
    }

    private class NativeInSerializerInteraction implements NativeSerializer.NativeInSerializerInteraction
    {

        public void notifySerializationStarted(String identifier)
        {
        }

        public void showEiwImportWarning()
        {
        }

        public void reportSerializationError(ErrorHolder errorHolder)
        {
            throw new TestFailedError(errorHolder.toDebugString(languageInfo));
        }

        public ErrorHolder getErrorHolder(String id)
        {
            return null;
        }

        public LanguageInfo getLanguageInfo()
        {
            return languageInfo;
        }

        public void notifySerializationComplete(ControlProgram controlProgram)
        {
        }

        public boolean hasFatalErrors()
        {
            return false;
        }
    }

    /**
     * Sets a single property of the given microblock and returns the resulting error, if any.
     */
    public DisplayedFieldError setMicroblockProperty(Microblock microblock, ControlProgram controlProgram, LogicBlock destinationLogicBlock, Path propertyXPath, String propertyValue)
    {
        MicroblockDefinition microblockDefinition = (MicroblockDefinition)microblock.getDefinition();
        DisplayedFieldEditorInfo info = new DisplayedFieldEditorInfo(this, controlProgram, controlProgram, this, null);
        PropertyDisplayedFieldEditor displayedFieldEditor = (PropertyDisplayedFieldEditor)microblockDefinition.createDisplayedFieldEditor(info,
                                                                    destinationLogicBlock.getLogicList(), microblock, controlProgram.getUndoLord(), serviceDirector, valueSetIdentifier);
        return displayedFieldEditor.setPropertyValue(propertyXPath, propertyValue);
    }


    /**
     * Use this method when you want you want to test a microblock's displayed field without custom UI (you're splitting
     * things up so that you test first the ffield using the standard UI, and then test the custom UI via a separate test method.
     */
    public PropertyDisplayedFieldEditor createPropertyDisplayedFieldEditorForFalseUI(Microblock microblock, ControlProgram controlProgram, LogicBlock microblocksLogicBlock)
    {
        return createPropertyDisplayedFieldEditorForFalseUI(microblock, controlProgram, microblocksLogicBlock.getLogicList(), valueSetIdentifier, null);
    }

    /**
     * Use this method when you want you want to test a microblock's displayed field without custom UI (you're splitting
     * things up so that you test first the ffield using the standard UI, and then test the custom UI via a separate test method.
     */
    public PropertyDisplayedFieldEditor createPropertyDisplayedFieldEditorForFalseUI(Microblock microblock, ControlProgram controlProgram, LogicBlock microblocksLogicBlock,
                                                                                     ValueSetIdentifier valueSetIdentifier)
    {
        return createPropertyDisplayedFieldEditorForFalseUI(microblock, controlProgram, microblocksLogicBlock.getLogicList(), valueSetIdentifier, null);
    }

    /**
     * Use this method when you want you want to test a microblock's displayed field without custom UI (you're splitting
     * things up so that you test first the ffield using the standard UI, and then test the custom UI via a separate test method.
     */
    public PropertyDisplayedFieldEditor createPropertyDisplayedFieldEditorForFalseUI(Microblock microblock, ControlProgram controlProgram, LogicBlock microblocksLogicBlock,
                                                                                     ValueSetIdentifier valueSetIdentifier, ControlProgramPropertyValidation validationOfSingleProperty)
    {
        return createPropertyDisplayedFieldEditorForFalseUI(microblock, controlProgram, microblocksLogicBlock.getLogicList(), valueSetIdentifier, validationOfSingleProperty);
    }

    /**
     * Use this method when you want you want to test a microblock's displayed field without custom UI (you're splitting
     * things up so that you test first the ffield using the standard UI, and then test the custom UI via a separate test method.
     */
    public PropertyDisplayedFieldEditor createPropertyDisplayedFieldEditorForFalseUI(Microblock microblock, ControlProgram controlProgram,
                                                                                     LogicList microblocksLogicList, ValueSetIdentifier valueSetIdentifier,
                                                                                     ControlProgramPropertyValidation validationOfSingleProperty)
    {
        MicroblockDefinition microblockDefinition = (MicroblockDefinition)microblock.getDefinition();
        DisplayedFieldEditorInfo info = new DisplayedFieldEditorInfo(this, controlProgram, controlProgram, this, validationOfSingleProperty);
        PropertyDisplayedFieldEditor displayedFieldEditor = (PropertyDisplayedFieldEditor)microblockDefinition.createDisplayedFieldEditor(info,
                                                   microblocksLogicList, microblock, controlProgram.getUndoLord(), serviceDirector, valueSetIdentifier);
        displayedFieldEditor.buildEditorUI(new TestDisplayedFieldFactoryInteraction());
        return displayedFieldEditor;
    }

    public void setMicroblockProperty(Microblock microblock, ControlProgram controlProgram, LogicBlock destinationLogicBlock,
                                      SetPropertyHolder... setPropertyHolders)
    {
        ValueSetIdentifier lastValueSetIdentifier = null;

        MicroblockDefinition microblockDefinition = (MicroblockDefinition)microblock.getDefinition();
        PropertyDisplayedFieldEditor displayedFieldEditor = null;
        DisplayedFieldEditorInfo info = new DisplayedFieldEditorInfo(this, controlProgram, controlProgram, this, null);

        List<DisplayedFieldError> errors = new ArrayList<>();

        for(int i = 0; i< setPropertyHolders.length; i++)
        {
            SetPropertyHolder setPropertyHolder = setPropertyHolders[i];
            ValueSetIdentifier valueSetIdentifier = setPropertyHolder.getValueSetIdentifier();

            // a new editor is obtained whenever the value set changes
            if(displayedFieldEditor == null || !valueSetIdentifier.equals(lastValueSetIdentifier))
            {
                displayedFieldEditor = (PropertyDisplayedFieldEditor)microblockDefinition.createDisplayedFieldEditor(info,
                                                                    destinationLogicBlock.getLogicList(), microblock, controlProgram.getUndoLord(), serviceDirector, valueSetIdentifier);
            }
            lastValueSetIdentifier = valueSetIdentifier;

            try
            {
                DisplayedFieldError displayedFieldError = displayedFieldEditor.setPropertyValue(setPropertyHolder.getPath(), setPropertyHolder.getNewValue());
                // For holders that expect an error, a missing error is recorded as a synthetic
                // error so it is reported with the others.
                if(setPropertyHolder.isExpectedError())
                {
                    if(displayedFieldError == null)
                    {
                        errors.add(new DisplayedFieldError()
                        {
                            public String getMessage(LanguageInfo languageInfo)
                            {
                                return "Expected an error. Didn't get one for " + setPropertyHolder;
                            }

                            public String toString()
                            {
                                return getMessage(TestFoundationCreator.this.languageInfo);
                            }
                        });

                    }
                }
                else if(displayedFieldError != null)
                    errors.add(displayedFieldError);
            }
            catch(Exception e)
            {
                // On an exception, a null property info means the path itself does not exist,
                // which gives a clearer message than the raw exception.
                PropertyInfo propertyInfo = displayedFieldEditor.getPropertyInfo(setPropertyHolder.getPath());
                if(propertyInfo == null)
                    throw new TestFailedError("Property for " + microblock.getDefinition() + " does not exist: " + setPropertyHolder.getPath());

                throw new TestFailedError(e);
            }
        }
        // All holders are applied before failing, so one run reports every error at once.
        if(!errors.isEmpty())
            throw new TestFailedError("Errors occurred while setting properties for " + microblock.getReferenceName() + "\n" + dumpList(errors));
    }

    public static String convertImageToString(BufferedImage image)
    {
        StringBuffer imageStringBuffer = new StringBuffer();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try
        {
            ImageIO.write(image, "PNG", byteArrayOutputStream);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
        byte[] bytes = byteArrayOutputStream.toByteArray();
        for(int i=0; i<bytes.length; i++)
        {
            byte aByte = bytes[i];
            // Each byte is written as its signed decimal value followed by a comma, so the bytes
            // 0x89 and 0x50 become "-119,80,".
            imageStringBuffer.append(Byte.toString(aByte)).append(',');
        }
        try
        {
            byteArrayOutputStream.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        // The text is wrapped in double quotes so it can be pasted as a Java string literal.
        return "\"" + imageStringBuffer.toString() + "\"";
    }

    public static BufferedImage convertStringToImage(String imageString)
    {
        // The comma delimiter is not returned as a token, so the trailing comma adds no empty
        // token.
        StringTokenizer tokenizer = new StringTokenizer(imageString, ",", false);
        int tokenSize = tokenizer.countTokens();
        // An empty string yields no tokens and returns null instead of an image.
        if(tokenSize == 0)
            return null;
        int index = 0;
        byte[] bytes = new byte[tokenSize];
        while(tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            // Each token must be a signed decimal in the byte range of -128 to 127, or parsing
            // throws.
            byte aByte = Byte.parseByte(token);
            bytes[index] = aByte;
            index++;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        try
        {
            return ImageIO.read(byteArrayInputStream);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    public ImageFigure addImageFigure(Point startPoint, String imageString, String imageName, ControlProgram controlProgram)
    {
        BufferedImage image = convertStringToImage(imageString);
        Definition definition = getDefinition("image");
        AddImageEditor addEditor = (AddImageEditor)definition.createAddEditor(serviceDirector, true, controlProgram.getUndoLord(),
                               controlProgram.getLogicBlock(), this, controlProgram, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), getApplicationContext(), controlProgram, controlProgram);

        addEditor.setImage(image, imageName);
        return addEditor.createImage(startPoint, false);
    }

    public ImageFigure addImageFigure(Point startPoint, final File imageFile, ControlProgram controlProgram)
    {
        Definition definition = getDefinition("image");
        AddImageEditor addEditor = (AddImageEditor)definition.createAddEditor(serviceDirector, true, controlProgram.getUndoLord(),
                               controlProgram.getLogicBlock(), this, controlProgram, valueSetIdentifier, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), getApplicationContext(), controlProgram, controlProgram);
        // The image interaction returns the given file instead of prompting, so the editor loads
        // it without a dialog.
        addEditor.startInteractiveEditing(new AddImageEditor.ImageInteraction()
        {
            public File promptForImageFile(FileFilterEx fileFilter)
            {
                return imageFile;
            }

            public void reportInvalidImage(Exception cause)
            {
                if(cause != null)
                    throw new TestFailedError(cause.getMessage());
                else
                    throw new TestFailedError("Invalid image");
            }
        });
        return addEditor.createImage(startPoint, false);
    }

    public ControlProgram openControlProgram(File file)
    {
        return openControlProgram(file, null);
    }

    public ControlProgram openControlProgram(File file, TestFoundationCreator.ErrorHandler errorHandler)
    {
        FileSerializationService fileSerializationService = foundation.getServiceDirector().getService(FileSerializationService.class);
        // An empty array of formats lets the service pick a serializer from the file itself.
        return fileSerializationService.serializeInUnknownFileType(new Class[0], getLanguageInfo(), true,
                new QuitelyOpenFileInteraction(file, errorHandler), this, SerializationContext.EndUser);
    }

    public FileSerializationService.SerializeInUnknownInteraction getSerializeInUnknownInteraction(File file)
    {
        return new QuitelyOpenFileInteraction(file, null);
    }

    private class QuitelyOpenFileInteraction implements FileSerializationService.SerializeInUnknownInteraction
    {
        private File file;
        private TestFoundationCreator.ErrorHandler errorHandler;

        public QuitelyOpenFileInteraction(File file, TestFoundationCreator.ErrorHandler errorHandler)
        {
            this.file = file;
            this.errorHandler = errorHandler;
        }

        public LanguageInfo getLanguageInfo()
        {
            return languageInfo;
        }

        public FileAndFormat promptForInFile(File suggestedDirectory, List<FileFilterEx> fileFilters)
        {
            // The format is left null so the service detects it from the file.
            return new FileAndFormat(file, null);
        }

        public void reportPreSerializationError(ErrorHolder errorHolder)
        {
            throw new TestFailedError("For file " + file.getAbsolutePath() + "\n" + errorHolder.toDebugString(getLanguageInfo()));
        }

        public NativeSerializer.NativeInSerializerInteraction getNativeSerializerInteraction()
        {
            return new TestingSerializerInteraction(file, errorHandler);
        }

        public XeikonSerializer.XeikonInSerializerInteraction getXeikonSerializerInteraction()
        {
            return new TestingSerializerInteraction(file, errorHandler);
        }
    }

    public static interface ErrorHandler
    {
        /**
         * Returns true of false specifying whether the handler has handled the error
         */
        boolean handleError(ErrorHolder errorHolder);
    }

    public static class FindExpectedIllegalErrorDetector implements ErrorHandler
    {
        private boolean foundSoughtError = false;
        private ErrorHolder.ErrorType soughtErrorType;
        private boolean shouldContinue;

        public FindExpectedIllegalErrorDetector(ErrorHolder.ErrorType soughtErrorType, boolean shouldContinue)
        {
            this.soughtErrorType = soughtErrorType;
            this.shouldContinue = shouldContinue;
        }

        public boolean handleError(ErrorHolder errorHolder)
        {
            // Error types are compared by identity; when matched, the return value tells the
            // caller whether to treat the error as handled.
            if(soughtErrorType == errorHolder.getErrorType())
            {
                foundSoughtError = true;
                // With shouldContinue false the found error is still reported as unhandled and
                // fails the serializer, but it is recorded first.
                return shouldContinue;
            }
            return false;
        }

        public void assertFoundSoughtError()
        {
            AssertUtil.assertTrue(foundSoughtError);
        }
    }
    
    private class TestingSerializerInteraction extends BasicSerializeErrorInteraction
            implements NativeSerializer.NativeInSerializerInteraction, XeikonSerializer.XeikonInSerializerInteraction
    {
        private File file;
        private TestFoundationCreator.ErrorHandler errorHandler;

        private TestingSerializerInteraction(File file, TestFoundationCreator.ErrorHandler errorHandler)
        {
            super(TestFoundationCreator.this.languageInfo);
            this.file = file;
            this.errorHandler = errorHandler;
        }

        @Override
        public void reportSerializationError(ErrorHolder errorHolder)
        {
            if(isIgnorableError(errorHolder))
                return;
            if(errorHandler != null && errorHandler.handleError(errorHolder))
                return;
            throw new TestFailedError("For file " + file.getAbsolutePath() + "\n" + errorHolder.toDebugString(getLanguageInfo()));
        }

        public void showEiwImportWarning()
        {
        }
    }

    /**
     * Strips the extension from the file name.
     */
    public String getFileNameSansExtension(File file)
    {
        return getFileNameSansExtension(file.getName());
    }

    /**
     * Strips the extension from the file name.
     */
    public String getFileNameSansExtension(String fileName)
    {
        // Only the last dot is removed, so "a.b.xml" becomes "a.b" and a name with no dot is
        // returned unchanged.
        int index = fileName.lastIndexOf('.');
        if(index == -1)
            return fileName;
        return fileName.substring(0, index);
    }

    public boolean isDesignTime()
    {
        return false;
    }

    public void refreshMultiblockReceptacles(Multiblock multiblock, ControlProgram controlProgram, LogicBlock logicBlockContainingMultiblock)
    {
        MultiblockShapeService multiblockShapeService = serviceDirector.getService(MultiblockShapeService.class);
        multiblockShapeService.refreshReceptacles(multiblock, logicBlockContainingMultiblock.getLogicList(), controlProgram, getValueSetIdentifier());
    }

    public void undo(ControlProgram controlProgram)
    {
        UndoService undoService = serviceDirector.getService(UndoService.class);
        undoService.undo(controlProgram.getUndoLord(), controlProgram, this);
    }

    public void redo(ControlProgram controlProgram)
    {
        UndoService undoService = serviceDirector.getService(UndoService.class);
        undoService.redo(controlProgram.getUndoLord(), controlProgram, this);
    }

    public NativeSerializer.NativeOutFileSerializerInteraction getNativeOutFileSerializerInteraction(ControlProgram controlProgram)
    {
        return new NativeOutFileSerializerInteraction(controlProgram, languageInfo);
    }
    
    private static class NativeOutFileSerializerInteraction implements NativeSerializer.NativeOutFileSerializerInteraction
    {
        private ControlProgram controlProgram;
        private LanguageInfo languageInfo;
        
        public NativeOutFileSerializerInteraction(ControlProgram controlProgram, LanguageInfo languageInfo)
        {
            this.controlProgram = controlProgram;
            this.languageInfo = languageInfo;
        }

        public void warnUserFileNameIsIllegal(String fileName, String reason)
        {
            throw new TestFailedError("File name '" + fileName + "' is illegal: " + reason);
        }

        public boolean shouldUpdateCurrentControlProgram()
        {
            return true;
        }

        public LogicBlock getTopLevelLogicBlockToWriteOut()
        {
            return controlProgram.getLogicBlock();
        }

        public LogicList getTopLevelLogicListToWriteOut()
        {
            return controlProgram.getLogicBlock().getLogicList();
        }

        public LanguageInfo getLanguageInfo()
        {
            return languageInfo;
        }

        public List<ValueSetIdentifier> getValueSets()
        {
            return controlProgram.getValueSetLord().getValueSetIdentifiers();
        }

        public boolean shouldIncludePreviewImage()
        {
            return true;
        }

        public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks()
        {
            return false;
        }

        public void notifySerializationStarted(String identifier)
        {
        }

        public void reportSerializationError(ErrorHolder errorHolder)
        {
            throw new TestFailedError("Error occured: " + errorHolder.getMessage(languageInfo.getLocale()));
        }

        public ErrorHolder getErrorHolder(String id)
        {
            return null;
        }

        public void notifySerializationComplete(ControlProgram controlProgram)
        {
        }

        public boolean hasFatalErrors()
        {
            return false;
        }

        public boolean allowPoundSignsInFileName()
        {
            return false;
        }
    }

    /**
     * Creates a new control program and copies the given control program's microblocks, wires and labels into it
     * using default properties.
     *
     * @param originalControlProgram         The control program to copy.
     * @param isMetric                   True if metric, false for US.
     * @return The new control program.
     */
    public ControlProgram copyControlProgramUsingDefaults(ControlProgram originalControlProgram, boolean isMetric)
    {
        ControlProgram newControlProgram = new ControlProgram(foundation.getControlProgramLord(), this, languageInfo);
        copyLogicBlockUsingDefaults(originalControlProgram.getLogicBlock(), newControlProgram.getLogicBlock(),
                                    newControlProgram.getUndoLord(), newControlProgram, isMetric,
                                    originalControlProgram.getResourceDirector(), originalControlProgram.getGraphicInfo(), originalControlProgram, newControlProgram);
        return newControlProgram;
    }

    /**
     * Copies a logic list using default properties. Contained wires and labels are copied, but figures are not.
     *
     * @param sourceLogicBlock                       The logic block to copy.
     * @param targetLogicBlock                       The destination logic block.
     * @param undoList                     The undo list from the control program.
     * @param modifiable                   The modifiable.
     * @param isMetric                     True if metric, false otherwise
     * @param resourceDirector                     The resource director.
     * @param graphicInfo                  The Graphic info
     * @param rnetMenuOrderContainer The microblock heritage container.
     * @param controlProgram               The control program.
     */
    private void copyLogicBlockUsingDefaults(LogicBlock sourceLogicBlock, final LogicBlock targetLogicBlock,
            final UndoList undoList, final Modifiable modifiable, final boolean isMetric,
            final ResourceDirector resourceDirector, final GraphicPropertyService.GraphicInfo graphicInfo,
            final RnetMenuOrderContainer rnetMenuOrderContainer,
            final ControlProgram controlProgram)
    {
        LogicList logicList = sourceLogicBlock.getLogicList();
        // Microblocks, wires, labels and figures are all visited, but figures are skipped below.
        logicList.visitElements(15, new LogicListVisitor()
        {
            public void visitingMicroblock(Microblock microblock)
            {
                AddMicroblockEditor addEditor = (AddMicroblockEditor)microblock.getMicroblockDefinition().createAddEditor(serviceDirector, false, undoList,
                                                          targetLogicBlock, TestFoundationCreator.this,
                                                          modifiable, valueSetIdentifier, resourceDirector, graphicInfo, getApplicationContext(),
                                                          rnetMenuOrderContainer, controlProgram);
                addEditor.setReferenceName(microblock.getReferenceName());
                // Microblocks keep their source location and name so wires copied later meet
                // receptacles at the same points.
                Microblock addedMicroblock = addEditor.addMicroblockAtLocation(microblock.getLocation());
                // Multiblock contents are copied by recursing into the new multiblock's logic
                // block.
                if(microblock.isMultiblock())
                {
                    Multiblock sourceMultiblock = (Multiblock)microblock;
                    Multiblock targetMultiblock = (Multiblock)addedMicroblock;
                    copyLogicBlockUsingDefaults(sourceMultiblock.getLogicBlock(), targetMultiblock.getLogicBlock(),
                                                undoList, modifiable, isMetric, resourceDirector, graphicInfo,
                                                rnetMenuOrderContainer, controlProgram);
                }
            }

            public void visitingWire(Wire wire)
            {
                AddWireEditor addEditor = (AddWireEditor)wire.getDefinition().createAddEditor(serviceDirector, false, undoList,
                                                      targetLogicBlock, TestFoundationCreator.this,
                                                      modifiable, valueSetIdentifier, resourceDirector, graphicInfo, getApplicationContext(),
                                                      rnetMenuOrderContainer, controlProgram);
                addEditor.initializeType(wire.getType());
                // Joints are added without auto attach, so the wire follows the exact copied
                // points.
                for(Iterator<Point> iterator = wire.getCopyOfJoints().iterator(); iterator.hasNext();)
                {
                    Point point = iterator.next();
                    addEditor.addJoint(point, false);
                }
                addEditor.requestToStopEditing();
            }

            public void visitingLabel(Label label)
            {
                AddLabelEditor addEditor = (AddLabelEditor)label.getDefinition().createAddEditor(serviceDirector, false, undoList, targetLogicBlock,
                                                   TestFoundationCreator.this,
                                                   modifiable, valueSetIdentifier, resourceDirector, graphicInfo, getApplicationContext(),
                                                   rnetMenuOrderContainer, controlProgram);
                addEditor.setDisplayName(label.getDisplayName());
                addEditor.setInput(label.isInput());
                addEditor.setFinalLocation(label.getLocation(), false);
            }

            public void visitingFigure(Figure figure)
            {
                // figures are not copied
            }
        });
    }

    public DataInputter readZipFile(File file)
    {
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
            DataInputter dataInputter = new ZipStreamDataInputter(zipInputStream);
            zipInputStream.close();
            bufferedInputStream.close();
            fileInputStream.close();
            return dataInputter;
        }
        catch (Throwable exception)
        {
            exception.printStackTrace();
        }
        throw new TestFailedError("Unexpected error occured");
    }

    public DataInputter readSignedZipFile(File file)
    {
        try
        {
            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
            SignedZipStreamInputterInteraction zipInteraction = new LogicBuilderInputterInteraction();
            SecureSignedZipStreamDataInputter zipStreamDataInputter = new SecureSignedZipStreamDataInputter(zipInputStream, zipInteraction);
            zipInputStream.close();
            bufferedInputStream.close();
            fileInputStream.close();

            // Validity is read from the interaction after the stream has been consumed by the
            // secure inputter.
            if(!zipInteraction.isValid())
                throw new TestFailedError("Signature invalid! " + file.getAbsolutePath());
            return zipStreamDataInputter;
        }
        catch(Throwable exception)
        {
            exception.printStackTrace();
        }
        throw new TestFailedError("Unexpected error occured");
    }


    /**
     * Creates an editor for the microblock order of the given control program.
     *
     * @return
     */
    public EditOrderEditor createEditOrderEditor(ControlProgram controlProgram)
    {
        OrderedMicroblockListService editOrderService = getService(OrderedMicroblockListService.class);
        DisplayedFieldEditorInfo info = new DisplayedFieldEditorInfo(this, controlProgram, controlProgram, this, null);
        return editOrderService.createEditor(controlProgram.getLogicBlock(), getServiceDirector(), getValueSetIdentifier(), 
                                              info, controlProgram);
    }

    /**
     * Merges the given control program into the other control program
     *
     * @param controlProgramToMergeFrom The control program that is being merged into the other control program.
     * @param controlProgramToMergeInto   The control program into which the other control program is being merged.
     * @param initialProposedLocation   The initial proposed location where the given control program is being merged. The final location can be different depending upon the contents of controlProgramToMergeFrom.
     * @param finalProposedLocation     The final proposed location where the given control program is being merged.
     */
    public void merge(ControlProgram controlProgramToMergeFrom, ControlProgram controlProgramToMergeInto, Point initialProposedLocation,
                      Point finalProposedLocation)
    {
        merge(new NoConflictsExpectedMergeInteraction(), controlProgramToMergeFrom, controlProgramToMergeInto, initialProposedLocation, finalProposedLocation);
    }

    /**
     * Merges the given control program into the other control program
     *
     * @param mergeInteraction The MergeService.MergeInteraction instance.
     * @param controlProgramToMergeFrom The control program that is being merged into the other control program.
     * @param controlProgramToMergeInto   The control program into which the other control program is being merged.
     * @param initialProposedLocation   The initial proposed location where the given control program is being merged. The final location can be different depending upon the contents of controlProgramToMergeFrom.
     * @param finalProposedLocation     The final proposed location where the given control program is being merged.
     */
    public void merge(MergeService.MergeInteraction mergeInteraction, ControlProgram controlProgramToMergeFrom,
                      ControlProgram controlProgramToMergeInto, Point initialProposedLocation, Point finalProposedLocation)
    {
        MergeEditor mergeEditor = createMergeEditor(mergeInteraction, controlProgramToMergeFrom, controlProgramToMergeInto);
        mergeEditor.setStartingLocation(initialProposedLocation);
        mergeEditor.setFinalLocation(finalProposedLocation, false);
    }

    public MergeEditor createMergeEditor(ControlProgram controlProgramToMergeFrom, ControlProgram controlProgramToMergeInto)
    {
        return createMergeEditor(new NoConflictsExpectedMergeInteraction(), controlProgramToMergeFrom, controlProgramToMergeInto);
    }

    private MergeEditor createMergeEditor(MergeService.MergeInteraction mergeInteraction, ControlProgram controlProgramToMergeFrom,
                                          ControlProgram controlProgramToMergeInto)
    {
        MergeService mergeService = getService(MergeService.class);
        CompoundMemento.Description description = new CompoundMemento.Description()
        {
            public String getDescription(LanguageInfo languageInfo)
            {
                return "test merge";
            }
        };
        // The merge is made undoable on the target program's undo lord with a fixed description.
        return mergeService.beginMerge(mergeInteraction, controlProgramToMergeFrom, controlProgramToMergeInto,
                                       controlProgramToMergeFrom.getLogicBlock(), controlProgramToMergeFrom.getValueSetLord(),
                                       controlProgramToMergeInto.getLogicBlock(), controlProgramToMergeInto.getValueSetLord(),
                                       controlProgramToMergeInto.getUndoLord(), controlProgramToMergeInto, this, true, description, languageInfo);
    }

    /**
     * A blank implementation of the {@link MergeService.MergeInteraction}.
     * Calling {@link #conflictingReferenceNameFound} throws an exception.
     */
    public static class NoConflictsExpectedMergeInteraction implements MergeService.MergeInteraction
    {
        public boolean wasPromptedForValueSets = false;
        public void mergeStarted()
        {
            // The flag is reset at the start of each merge so a reused interaction reports only
            // the current merge.
            wasPromptedForValueSets = false;
        }

        public void mergeNotAllowed()
        {
            throw new TestFailedError("merge not allowed");
        }

        public void mergeComplete()
        {
        }

        public void conflictingReferenceNameFound(Microblock existingMicroblock, LogicList existingLogicListWithConflict)
        {
            throw new TestFailedError("Found an unexpected conflict with " + existingMicroblock.getReferenceName());
        }

        public boolean promptToEnableValueSets(ValueSetIdentifierLord destinationValueSetIdentifierLord, List<MergeService.MergingValueSetIdentifier> valueSetIdentifiersWithConflictingNames)
        {
            wasPromptedForValueSets = true;
            // Value sets with conflicting names are always accepted, and the prompt is recorded
            // for the test to check.
            return true;
        }
    }

    /**
     * Copies the given elements to the internal clipboard.
     *
     * @param controlProgram
     * @param elementsToCopy
     */
    public void copy(ControlProgram controlProgram, LogicList elementsToCopy)
    {
        CopyService copyService = getService(CopyService.class);
        copyService.copy(controlProgram, controlProgram.getLogicBlock(), elementsToCopy, languageInfo, this, this);
    }

    /**
     * Pastes the contents of the internal clipboard into the given <code>controlProgramToPasteInto</code>.
     *
     * @param controlProgramToPasteInto
     * @param pasteLocationUnits
     */
    public void paste(ControlProgram controlProgramToPasteInto, Point pasteLocationUnits)
    {
        paste(controlProgramToPasteInto, controlProgramToPasteInto.getLogicBlock(), pasteLocationUnits);
    }

    /**
     * Pastes the contents of the internal clipboard into the given <code>controlProgramToPasteInto</code>.
     *
     * @param controlProgramToPasteInto
     * @param destinationLlogicBlock
     * @param pasteLocationUnits
     */
    public void paste(ControlProgram controlProgramToPasteInto, LogicBlock destinationLlogicBlock, Point pasteLocationUnits)
    {
        PasteService pasteService = getService(PasteService.class);

        PasteService.PasteInteraction pasteInteraction = new PasteService.PasteInteraction()
        {
            public void notifySerializationStarted(String identifier)
            {
            }

            public void reportSerializationError(ErrorHolder errorHolder)
            {
                throw new TestFailedError("An unexpected error occured:" + errorHolder.toDebugString(TestFoundationCreator.this.languageInfo));
            }

            public ErrorHolder getErrorHolder(String id)
            {
                return null;
            }

            public LanguageInfo getLanguageInfo()
            {
                return TestFoundationCreator.this.languageInfo;
            }

            public boolean hasFatalErrors()
            {
                return false;
            }

            public void notifySerializationComplete(ControlProgram controlProgram)
            {
            }
        };
        MergeEditor mergeEditor = pasteService.paste(pasteInteraction, new NoConflictsExpectedMergeInteraction(),
                controlProgramToPasteInto, destinationLlogicBlock, controlProgramToPasteInto.getValueSetLord(),
                languageInfo, controlProgramToPasteInto.getUndoLord(), controlProgramToPasteInto, this, this);
        // A way point is set before the final location, matching the move sequence the merge
        // editor expects.
        mergeEditor.setWayPoint(new Point(0,0), false);
        mergeEditor.setFinalLocation(pasteLocationUnits, false);
    }

    private class BasicTestSerializationErrorInteraction implements SerializeErrorInteraction
    {
        @Override
        public void notifySerializationStarted(String identifier)
        {
        }

        @Override
        public void reportSerializationError(ErrorHolder errorHolder)
        {
            throw new TestFailedError(errorHolder.toDebugString(languageInfo));                        
        }

        @Override
        public ErrorHolder getErrorHolder(String id)
        {
            return null;
        }

        @Override
        public LanguageInfo getLanguageInfo()
        {
            return languageInfo;
        }

        @Override
        public void notifySerializationComplete(ControlProgram controlProgram)
        {
        }

        @Override
        public boolean hasFatalErrors()
        {
            return false;
        }
    }
    
    public SerializeErrorInteraction getSerializeErrorInteraction()
    {
        return new BasicTestSerializationErrorInteraction();    
    }

    public SimulationEditor createSimulator(ControlProgram controlProgram)
    {
        return createSimulator(controlProgram, valueSetIdentifier);
    }

    public SimulationEditor createSimulator(ControlProgram controlProgram, ValueSetIdentifier valueSetIdentifier)
    {
        SimulationService simulationService = getService(SimulationService.class);
        SimulationEditor simulationEditor = simulationService.createSimulationEditor(this, new SimulationPainterLord(),
                getSerializeErrorInteraction(), new TestSimulationInteraction(), this, null);
        simulationEditor.initialize(controlProgram, getLanguageInfo(), valueSetIdentifier);
        return simulationEditor;
    }

    private class TestSimulationInteraction implements SimulationEditor.SimulationInteraction
    {

        public void reportError(String message)
        {
            throw new AssertionError("Expected error during simulation: " + message);
        }

        public void simulationStopped()
        {
        }
    }

    public void checkSimulationMicroblockOutputValue(SimulationEditor simulationEditor, Microblock microblock, 
                                                     int receptacleIndex, float floatValue)
    {
        checkForReceptaclesExistance(microblock, receptacleIndex);
        SimulationValue simulationValue = null;
        try
        {
            simulationValue = simulationEditor.createSimulationValue(microblock, receptacleIndex);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new TestFailedError("Unexcepted error: " + e.getMessage());
        }

        String simulationValueString = (String) simulationValue.getValue();
        Float value = Float.parseFloat(simulationValueString);
        if(value.floatValue() != floatValue)
        {
            throw new TestFailedError("Expected '" + floatValue + "' but found '" + value +
                              "' for microblock (" + microblock.getReferenceName() + ") receptacle " + receptacleIndex);
        }
    }
    
    public void checkSimulationMicroblockOutputValue(SimulationEditor simulationEditor, Microblock microblock, 
                                                     int receptacleIndex, boolean value)
    {
        checkForReceptaclesExistance(microblock, receptacleIndex);
        SimulationValue simulationValue = null;
        try
        {
            simulationValue = simulationEditor.createSimulationValue(microblock, receptacleIndex);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new TestFailedError("Unexcepted error: " + e.getMessage());
        }

        String simulationValueString = (String) simulationValue.getValue();
        boolean actualValue = getSimulationBoolean(simulationValueString);
        if(actualValue != value)
        {
            throw new TestFailedError("Expected '" + value + "' but found '" + actualValue +
                              "' for microblock (" + microblock.getReferenceName() + ") receptacle " + receptacleIndex);
        }
    }

    public void checkSimulationOutputValueViaDisplayValue(SimulationEditor simulationEditor, Microblock microblock,
                                                          int outputReceptacleIndex, boolean expectedValue)
    {
        Receptacle receptacle = microblock.getReceptacleAtIndex(false, outputReceptacleIndex);
        if(receptacle == null)
            throw new TestFailedError("The microblock '" + microblock.getReferenceName() + "' (" + microblock.getDefinitionName() + ")" +
                                      " has no output receptacle at index " + outputReceptacleIndex + ". " +
                                      "Remember the receptacleIndex is an actual position starting from the top and NOT " +
                                      "it's index in a list. Meaning, you can have gaps if nothing is at a given index.");
        SimulationEditor.SimulationDisplayValue displayValue = simulationEditor.getSimulationDisplayValue(receptacle);
        if(displayValue == null)
            throw new TestFailedError("Failed to locate receptacle!");
        String actualStringValue = (String)displayValue.getSimulationValue().getValue();
        boolean actualValue = getSimulationBoolean(actualStringValue);
        if(!expectedValue == actualValue)
        {
            throw new TestFailedError("Expected '" + expectedValue + "' but found '" + actualStringValue + "' for microblock '" + microblock.getReferenceName());
        }
    }

    public boolean getSimulationBoolean(String stringValue)
    {
        boolean actualValue = false;
        // Matching ignores case; "on" and "true" give true.
        if("on".equalsIgnoreCase(stringValue) || "true".equalsIgnoreCase(stringValue))
            actualValue = true;
        else if("off".equalsIgnoreCase(stringValue) && "false".equalsIgnoreCase(stringValue))
            throw new TestFailedError("Unexpected boolean value. Expected on/off, true/false, but found '" + stringValue);
        return actualValue;
    }

    public void checkSimulationMicroblockPropertyValue(SimulationEditor simulationEditor, Microblock microblock,
            boolean expectedValue, Path propertyXPath)
    {
        String stringValue = microblock.evaluateTextValue(propertyXPath, simulationEditor.getValueSetIdentifier());
        boolean actualValue = getSimulationBoolean(stringValue);
        if(!expectedValue == actualValue)
        {
            throw new TestFailedError("Expected '" + expectedValue + "' but found '" + stringValue + "' for microblock '" + microblock.getReferenceName()
                    + "\nPath: " + propertyXPath);
        }
    }

    private void checkForReceptaclesExistance(Microblock microblock, int receptacleIndex)
    {
        if(microblock.getReceptacleAtIndex(false, receptacleIndex) == null)
            throw new TestFailedError("The microblock '" + microblock.getReferenceName() + "' (" + microblock.getDefinitionName() + ")" +
                                      " has no output receptacle at index " + receptacleIndex + ". " +
                                      "Remember the receptacleIndex is an actual position starting from the top and NOT " +
                                      "it's index in a list. Meaning, you can have gaps if nothing is at a given index.");
    }

    public FileAndFormat saveControlProgramToFileViaFileSerializationService(ControlProgram controlProgram, File file, Class serializerClass)
    {
        return saveControlProgramToFileViaFileSerializationService(controlProgram, file, serializerClass, "Test Framework");
    }

    public FileAndFormat saveControlProgramToFileViaFileSerializationService(ControlProgram controlProgram, File file,
                                                                             Class serializerClass, String user)
    {
        FileSerializationService fileSerializationService = getService(FileSerializationService.class);
        FileAndFormat fileAndFormat = fileSerializationService.serializeOutUnknownFileType(controlProgram,
                new Class[] {serializerClass}, new TestSerializeOutUnknownInteraction(controlProgram, file, serializerClass, languageInfo, true), this, user);
        return fileAndFormat;
    }

    public static class TestSerializeOutUnknownInteraction implements FileSerializationService.SerializeOutUnknownInteraction
    {
        private ControlProgram controlProgram;
        private File destinationFile;
        private LanguageInfo languageInfo;
        private boolean forceFilePrompt;
        private Class serializerClass;
        private int promptForFileCount = 0;

        public TestSerializeOutUnknownInteraction(ControlProgram controlProgram, File file, Class serializerClass, LanguageInfo languageInfo, boolean forceFilePrompt)
        {
            this.serializerClass = serializerClass;
            this.controlProgram = controlProgram;
            this.destinationFile = file;
            this.languageInfo = languageInfo;
            this.forceFilePrompt = forceFilePrompt;
        }

        public LanguageInfo getLanguageInfo()
        {
            return languageInfo;
        }

        public void reportPreSerializationError(ErrorHolder errorHolder)
        {
            throw new TestFailedError("Pre-serialization error " + errorHolder.getMessage(languageInfo.getLocale()));
        }

        public boolean forceFilePrompt()
        {
            return forceFilePrompt;
        }

        public FileAndFormat getCurrentFileAndFormat(ControlProgram controlProgram)
        {
            return null;
        }

        public FileAndFormat promptForOutFile(ControlProgram controlProgram, List<FileFilterEx> fileFilters, File suggestedLocation)
        {
            // The prompt count guards against the service prompting for a file repeatedly.
            if(promptForFileCount > 1)
                return null;
            promptForFileCount++;
            return new FileAndFormat(destinationFile, serializerClass);
        }

        public FileSerializationService.SerializeOutUnknownInteraction.OverwriteState shouldOverwrite(File destinationFile)
        {
            return FileSerializationService.SerializeOutUnknownInteraction.OverwriteState.Overwrite;
        }

        public void warnUserFileIsReadOnly(File destinationFile)
        {
            throw new TestFailedError("Destination file '" + destinationFile.getAbsolutePath() + "' is read only");
        }

        public boolean warnUserFileIsLockedAndMustBeRenamed(File destinationFile)
        {
            throw new TestFailedError("Destination file '" + destinationFile.getAbsolutePath() + "' is locked. You cannot overwrite a locked file!");
        }

        public NativeSerializer.NativeOutFileSerializerInteraction getNativeOutFileSerializerInteraction()
        {
            return new NativeOutFileSerializerInteraction(controlProgram, languageInfo);
        }

        public XeikonSerializer.XeikonOutSerializerInteraction getXeikonOutSerializerInteraction()
        {
            return null;
        }

        public boolean shouldAutoCorrectFileName()
        {
            return false;
        }

        public boolean warnUserFileNameIsIllegalWithAutoCorrect(String fileName, String reason)
        {
            throw new TestFailedError("Destination file name '" + fileName + "' is illegal: " + reason);
        }

        public boolean confirmUserWantsToTakeFileOwnership()
        {
            return true;
        }
    }

    public FileSerializationService.SerializeOutUnknownInteraction getSerializeOutUnknownInteraction(ControlProgram controlProgram, File destinationFile, Class serializerClass)
    {
        return new TestSerializeOutUnknownInteraction(controlProgram, destinationFile, serializerClass, languageInfo, true);
    }

    public void checkPropertyValue(Microblock microblock, String propertyName, String propertyAttribute,
            String propertyValue, ValueSetIdentifier valueSetIdentifier)
    {
        PathInstance path = new PathInstance(propertyName, propertyAttribute);
        checkPropertyValue(microblock, path, propertyValue, valueSetIdentifier);
    }

    public void checkPropertyValue(Microblock microblock, Path path, String propertyValue, ValueSetIdentifier valueSetIdentifier)
    {
        // A null value set is rejected before the lookup because values are stored per value set.
        if(valueSetIdentifier == null)
            throw new TestFailedError("checkPropertyValue called with null valueset!");
        String value = microblock.getPropertyValue(path, valueSetIdentifier);
        // Values are compared exactly as strings, so "1" and "1.0" differ.
        if(!value.equals(propertyValue))
        {
            throw new TestFailedError("Expected '" + propertyValue + "' but found '" + value + "' at '" + path + "' for microblock " + microblock.getReferenceName());
        }
    }

    public void checkPropertyValue(Microblock microblock, WellKnownProperty wellKnownProperty,
                                    String propertyValue, ValueSetIdentifier valueSetIdentifier)
    {
        Path path = microblock.getWellKnownPropertyXPath(wellKnownProperty);
        if(path == null)
            throw new TestFailedError("The microblock does not have the sought well known property.");

        // The path is rebuilt from its parts and checked through the string overload.
        checkPropertyValue(microblock, path.getPath(), path.getAttribute(), propertyValue, valueSetIdentifier);
    }

    public void checkPropertyValueFromGQL(Microblock microblock, String gqlExpression, String propertyValue, ValueSetIdentifier valueSetIdentifier)
    {
        Path path = microblock.getMicroblockDefinition().getPathFromGQL(gqlExpression);
        if(path == null)
            throw new TestFailedError("invalid gql expression '" + gqlExpression + "' for microblock " + microblock.getDefinitionName());
        checkPropertyValue(microblock, path, propertyValue, valueSetIdentifier);
    }
    
    /*
    Creates a temporary file and renames it to a shorter name made of the prefix,
    a random number and the suffix.
     */
    public static File createTempFile(String prefix, String suffix)
    {
        try
        {
            // The created file is renamed to a shorter name in the same directory; the random
            // suffix is between 0 and 999999998.
            File temporaryFile = File.createTempFile(prefix, suffix);
            File shortPathFile = new File (temporaryFile.getParent(),prefix + random.nextInt(999999999) + suffix);
            temporaryFile.renameTo(shortPathFile);
            return shortPathFile;
        }
        catch (IOException e)
        {
            throw new TestFailedError("Exception throw getting temp file! Prefix: " + prefix + " Suffix: " + suffix);
        }
    }

    // Random source for temporary file names
    private static final SecureRandom random = new SecureRandom();

    /**
     * Creates a temp directory with the given base name.
     * Should the base name exist, a number is appended to it.
     *
     * @param baseName The name of the required directory.
     *
     * @return a reference to the created directory.
     */
    public static File createTempDirectory(String baseName)
    {
        String temporaryFolderPath = System.getProperty("java.io.tmpdir");
        File file = new File(temporaryFolderPath, baseName);
        int counter = 2;
        // Names are tried as base, base_2, base_3 and so on until one does not exist.
        while(file.exists())
        {
            file = new File(temporaryFolderPath, baseName + "_" + counter);
            counter++;
        }
        file.mkdirs();
        return file;
    }

    /**
     * Deletes the files directly inside the given directory and marks the directory for deletion on exit.
     *
     * @param tempDirectory The directory to remove. Can not be null.
     */
    public static void deleteTempDirectory(File tempDirectory)
    {
        // Only files directly in the directory are deleted; nested directories are left, so the
        // exit-time delete works only on an emptied directory.
        File[] contents = tempDirectory.listFiles();
        if(contents != null)
        {
            for(int i=0; i<contents.length; i++)
            {
                File file = contents[i];
                file.delete();
            }
        }
        tempDirectory.deleteOnExit();
    }

    public ValueSetIdentifier addValueSet(ControlProgram controlProgram, String valueSetName, String valueSetDescription, boolean metric)
    {
        ValueSetService valueSetService = getService(ValueSetService.class);
        ValueSetEditor valueSetEditor = valueSetService.createValueSetEditor(controlProgram.getValueSetLord(), controlProgram,
                                                                             getLanguageInfo());
        // A false return means the value set was refused; the lookup after saving catches a set
        // that was accepted but not stored.
        if(!valueSetEditor.addNewValueSet(new TestValueSetEditorInteraction(valueSetName, valueSetDescription, metric), getLanguageInfo()))
            throw new TestFailedError("Failed to create value set '" + valueSetName + "'");
        valueSetEditor.save();
        ValueSetIdentifier valueSetIdentifier = controlProgram.getValueSetLord().getValueSetIdentifier(valueSetName);
        if(valueSetIdentifier == null)
            throw new TestFailedError("Failed to create value set '" + valueSetName + "'");
        return valueSetIdentifier;
    }

    private class TestValueSetEditorInteraction implements ValueSetEditor.ValueSetEditorInteraction
    {
        private String newName;
        private String newDescription;
        private boolean isMetric;
        private boolean nonUniqueErrorDisplayed;
        private boolean blankErrorDisplayed;

        public TestValueSetEditorInteraction(String newName, String newDescription, boolean isMetric)
        {
            this.newName = newName;
            this.newDescription = newDescription;
            this.isMetric = isMetric;
        }

        public boolean getValueSetInfo(ValueSetEditor.ValueSetInfo nameAndDescription, LanguageInfo languageInfo)
        {
            nameAndDescription.name = newName;
            nameAndDescription.description = newDescription;
            nameAndDescription.isMetric = isMetric;
            // Returns false once a name or blank error was reported, so the editor stops asking
            // for the same values.
            return (!nonUniqueErrorDisplayed && !blankErrorDisplayed);
        }

        public void displayNonUniqueErrorMessage()
        {
            nonUniqueErrorDisplayed = true;
        }

        public void reportErrorMessage(String message)
        {
            blankErrorDisplayed = true;
        }
    }

    public interface Comparator<T>
    {
        public boolean equals(T object1, T object2);
    }

    /**
     * Creates a property for the given microblock via graphics, which for now means selects the property for graphic support.
     *
     * @param controlProgram The control program.
     * @param microblock The microblock which contains the desired property
     * @param controlProgramHeritage The microblock's heritage (can be null)
     * @param propertyPath The property path. Either this or viewBuilderControlSource needs to be non-null.
     * @param viewBuilderControlSource
     * @param addComment
     */
    public void createPropertyForGraphics(ControlProgram controlProgram, Microblock microblock,
            List<Multiblock> controlProgramHeritage, Path propertyPath, String viewBuilderControlSource, String addComment)
    {
        // A null heritage is replaced with an empty list so the editor always receives a list.
        if(controlProgramHeritage == null)
            controlProgramHeritage = new ArrayList<>();
        GraphicPropertyService graphicPropertyService = getService(GraphicPropertyService.class);
        GraphicPropertiesForMicroblockEditor propertyEditor =
                graphicPropertyService.createGraphicPropertyEditorForMicroblock(controlProgram, microblock,
                                                                                controlProgramHeritage, getLanguageInfo());

        GraphicPropertiesForMicroblockEditor.EditableGraphicProperty editableGraphicProperty = null;
        // The path takes priority; the view builder source is used only when the path is null.
        if(propertyPath != null)
            editableGraphicProperty = propertyEditor.getGraphicPropertyFromPath(propertyPath);
        else if(viewBuilderControlSource != null)
            editableGraphicProperty = propertyEditor.getGraphicPropertyFromViewBuilderControl(viewBuilderControlSource);
        if(editableGraphicProperty == null)
        {
            throw new TestFailedError("Failed to locate graphic property for " + microblock.getReferenceName() +
                                      " (" + microblock.getDefinitionName() + ") (only path or viewBuilder should be non-null) path: " + propertyPath + " ViewBuilder control: " + viewBuilderControlSource);
        }
        editableGraphicProperty.setSelected(true);
        editableGraphicProperty.setComment(addComment);
        // The selection and comment take effect only when the editor is saved.
        propertyEditor.save();
    }

    public static boolean areEqual(Object o1, Object o2)
    {
        // Two nulls are equal; one null and one object are not.
        if(o1 != null && o2 != null)
            return o1.equals(o2);
        return o1 == o2;
    }

    public DataInputter getSignedZipStreamDataInputter(File file)
    {
          try {
              FileInputStream fileInputStream = new FileInputStream(file);
              BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
              ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
              SecureSignedZipStreamDataInputter dataInputter = new SecureSignedZipStreamDataInputter(zipInputStream, new TestInputterInteraction());
              zipInputStream.close();
              bufferedInputStream.close();
              fileInputStream.close();
              return dataInputter;
          }
          catch(Exception e)
          {
              e.printStackTrace();
              throw new TestFailedError("exception occured: " + e.getMessage());
          }
    }

    /**
     * Closes all open control programs.
     */
    public void closeAllControlPrograms()
    {
        CloseControlProgramService closeService = getService(CloseControlProgramService.class);
        // A copy of the program list is iterated so closing programs does not change the list
        // being walked.
        for(Iterator<ControlProgram> iterator = foundation.getControlProgramLord().getCopyOfControlPrograms().iterator(); iterator.hasNext();)
        {
            ControlProgram controlProgram = iterator.next();
            closeService.closeAll(new CloseControlProgramService.CloseAllInteraction()
            {
                public CloseControlProgramService.CloseInteraction getCloseInteraction()
                {
                    return new CloseControlProgramService.CloseInteraction()
                    {
                        public int promptToSaveControlProgram(ControlProgram controlProgram, boolean moreControlProgramsExistToClose)
                        {
                            return 70;
                        }

                        public void notifyFileSaved(ControlProgram controlProgram, FileAndFormat fileAndFormat)
                        {
                        }

                        public String getLastEditedBy()
                        {
                            return null;
                        }
                    };
                }

                public FileSerializationService.SerializeOutUnknownInteraction getSerializeOutInteraction(ControlProgram controlProgram)
                {
                    return null;
                }
            }, this);
        }
    }

    /**
     * Closes the given control program without saving it.
     *
     * @param controlProgramToClose The control program to close.
     */
    public void close(ControlProgram controlProgramToClose)
    {
        CloseControlProgramService closeService = getService(CloseControlProgramService.class);
        closeService.close(controlProgramToClose,
                new CloseControlProgramService.CloseInteraction()
                {
                    public int promptToSaveControlProgram(ControlProgram controlProgram, boolean moreControlProgramsExistToClose)
                    {
                        return 70;
                    }

                    public void notifyFileSaved(ControlProgram controlProgram, FileAndFormat fileAndFormat)
                    {
                    }

                    public String getLastEditedBy()
                    {
                        return null;
                    }
                }, null, this);
    }

    public void deleteDirectory(File directory)
    {
        if(!directory.exists())
            return;
        File[] files = directory.listFiles();
        if(files != null)
        {
            for(int i=0; i< files.length; i++)
            {
                File file = files[i];
                if(file.isDirectory())
                {
                    // Subdirectories are deleted recursively before the directory itself is
                    // removed.
                    deleteDirectory(file);
                    continue;
                }
                file.delete();
            }
        }
        directory.delete();
    }

    public void closeQuietly(InputStream inputStream)
    {
        if(inputStream == null)
            return;
        try
        {
            inputStream.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    public void closeQuietly(OutputStream outputStream)
    {
        if(outputStream == null)
            return;
        try
        {
            outputStream.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * An error is ignorable if it is a property read error consisting only of custom choice warnings.
     */
    public static boolean isIgnorableError(ErrorHolder errorHolder)
    {
        if(errorHolder instanceof CouldNotReadPropertyError)
        {
            CouldNotReadPropertyError couldNotReadPropertyError = (CouldNotReadPropertyError)errorHolder;
            // The error is ignorable only when every entry is a custom choice warning; an empty
            // list also counts as ignorable.
            for(Iterator iterator1 = couldNotReadPropertyError.getErrorInformation().iterator(); iterator1.hasNext();)
            {
                CouldNotReadPropertyError.ErrorInformation errorInformation =
                        (CouldNotReadPropertyError.ErrorInformation)iterator1.next();
                if(!(errorInformation instanceof MicroblockReaderWriter.CustomChoiceWarning))
                    return false;
            }
            return true;

        }
        return false;
    }

    public boolean isEikonCompiledEquipment(File compiledEquipment)
    {
        boolean result = false;

        try
        {
            ZipFile zip = new ZipFile(compiledEquipment);
            // The file is treated as that kind only when none of the three entries are present.
            result = (zip.getEntry("info.xml") == null) && (zip.getEntry("source/info.xml") == null) && (zip.getEntry("logic-source") == null);
            zip.close();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Hook for validating the microblock definitions; currently does nothing.
     */
    private void validateMicroblockDefinitionsAreUnchanged()
    {
    }

    /**
     * Returns the first microblock that has the given definition name.
     *
     * @param definitionName The definition name sought.
     * @param logicList The logic list to search (multiblocks are not searched).
     * @return The microblock or null if none found.
     */
    public Microblock getFirstMicroblockWithDefinition(String definitionName, LogicList logicList)
    {   
        for(Iterator<Microblock> iterator = logicList.getMicroblocks().iterator(); iterator.hasNext();)
        {
            Microblock microblock = iterator.next();
            if(microblock.getDefinitionName().equals(definitionName))
                return microblock;
        }
        return null;
    }

    private void validateRootLibrarianHasNoCustomMicroblocks()
    {
        for(Iterator<MicroblockDefinition> iterator = getRootLibrarian().getAllMicroblocks().iterator(); iterator.hasNext();)
        {
            MicroblockDefinition microblockDefinition = iterator.next();
            // Any multiblock definition in the shared root librarian means an earlier test left a
            // custom definition behind.
            if(microblockDefinition instanceof MultiblockDefinition)
                throw new TestFailedError("Erroneously found a custom microblock definition in the root librarian!");
        }
    }

    /**
     * Returns true if the current time is after the given date. The month is zero-based, as in {@link Calendar}.
     *
     * @param day
     * @param month
     * @param year
     * @return
     */
    public static boolean isPastDate(int day, int month, int year)
    {
        Calendar calendarExpireDate = Calendar.getInstance();
        // The month is zero-based and the time of day is taken from now, so the comparison is
        // against that moment on the given day.
        calendarExpireDate.set(year, month, day);
        Date expiredDate = calendarExpireDate.getTime();

        Calendar calendar = Calendar.getInstance();
        Date currentDate = calendar.getTime();
        return currentDate.after(expiredDate);        
    }

    /**
     * Asserts that the given list contains exactly the expected objects, compared with equals().
     *
     * @param actualDefinitions The actual list of objects
     * @param expectedDefinitions Objects expected
     * @param <T> Object type (required for generics)
     */
    public static <T> void assertListContents(List<T> actualDefinitions, T... expectedDefinitions)
    {
        assertListContents(actualDefinitions, Arrays.asList(expectedDefinitions));
    }

    /**
     * @param actualDefinitions The actual list of objects
     * @param expectedDefinitions Objects expected
     */
    public static <T> void assertListContents(List<T> actualDefinitions, List<T> expectedDefinitions)
    {
        assertListContents(actualDefinitions, expectedDefinitions, new BasicObjectComparator<T>());
    }

    @SuppressWarnings({"unchecked"})
    private static class BasicObjectComparator<T> implements Comparator<T>
    {
        public boolean equals(T object1, T object2)
        {
            if(object1 != null && object2 != null)
                return object1.equals(object2);
            return object2 == object1;
        }
    }

    /**
     * Asserts that the contents of the two lists match.
     *
     * @param actualObjects The actual list of objects
     * @param expectedObjects The objects that are expected
     */
    public static <T> void assertListContents(List<T> actualObjects, List<T> expectedObjects,
                                              Comparator<T> comparator)
    {
        // Items are checked both ways and then counted, so duplicates that match in both
        // directions still fail when the counts differ.
        assertEachItemIsPresent("Failed to locate item:\n", expectedObjects, actualObjects, comparator);
        assertEachItemIsPresent("Unexpected item:\n", actualObjects, expectedObjects, comparator);
        if(actualObjects.size() != expectedObjects.size())
            throw new TestFailedError("Expected " + expectedObjects.size() + " items but found " + actualObjects.size() +
                                      "\nExpected:\n" + dumpList(expectedObjects) + "\nActual:\n" + dumpList(actualObjects));
    }

    private static <T> void assertEachItemIsPresent(String errorMessage, List<T> firstObjects, List<T> secondObjects, Comparator<T> comparator)
    {
        // The list is copied so removing items while checking leaves the caller's list intact.
        List<T> firstClonedList = new ArrayList<>(firstObjects);
        while(!firstClonedList.isEmpty())
        {
            T soughtError = firstClonedList.remove(0);
            if(!contains(soughtError, secondObjects, comparator))
                throw new TestFailedError(errorMessage + soughtError + "\n\nExpected:\n" + dumpList(firstObjects) + "\nActual:\n" + dumpList(secondObjects));
        }
    }

    private static <T> boolean contains(T objectSought, List<T> listIn , Comparator<T> comparator)
    {
        for(Iterator<T> programErrorIterator = listIn.iterator(); programErrorIterator.hasNext();)
        {
            T error = programErrorIterator.next();
            if(comparator.equals(error, objectSought))
                return true;
        }
        return false;
    }

    /**
     * Dumps the list in a readable format.
     */
    public static String dumpList(List list)
    {
        if(list == null)
            return "[null]";
        if(list.isEmpty())
            return "[empty]";
        StringBuilder stringBuilder = new StringBuilder();
        for(Iterator iterator = list.iterator(); iterator.hasNext();)
        {
            Object object = iterator.next();
            if(object == null)
                stringBuilder.append("**** [null object in list] ****\n");
            else
                stringBuilder.append(object.toString()).append('\n');
                
        }
        return stringBuilder.toString();
    }

    /**
     * Sets up a TestFoundationCreator using the license found in the given directory.
     *
     * After you execute your code that requires the alternate license, you must reset the alternate licensing by calling
     * resetAlternateLicensing().
     */
    public static TestFoundationCreator setUpWithAlternateLicensing(File tempDirectory, Foundation.ApplicationContext applicationContext) throws Exception
    {
        TestProduct testProduct = new TestProduct();
        testProduct.loadLicense(tempDirectory);
        // The static librarian is dropped so the new creator builds one under the new license.
        rootLibrarian = null;
        License.forceReload();
        Manager.forceReload(License.getLicenseInstance());
        TestFoundationCreator testFoundationCreator = new TestFoundationCreator(applicationContext);

        return testFoundationCreator;
    }
   
    private static class TestProduct extends CJProduct
    {
        private TestProduct()
        {
            // Empty properties are set up so no earlier product settings remain before a license
            // is loaded.
            properties = EMPTY_PROPERTIES;
            securedPropertiesMap.put(Product.DEFAULT, EMPTY_PROPERTIES);
            setDirForTestLicense(null);
        }

        public boolean loadLicense(File file)
        {
            setDirForTestLicense(file);
            try {
                initProduct(Product.LOGICBUILDER, true);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    public static void resetAlternateLicensing()
    {
        rootLibrarian = null;
        new TestProduct();
        License.forceReload();
        Manager.forceReload(License.getLicenseInstance());
        // The lord is cleared so the next creator rebuilds resources under the restored license.
        internationalizationLord = null; // this should be reconstructed now that we've swapped the license file
    }

    public DisplayedFieldEditorInfo createDisplayedFieldEditorInfo(ControlProgram controlProgram)
    {
        return new DisplayedFieldEditorInfo(this, controlProgram, controlProgram, this, null);
    }

    /**
     * Determines the multiblock heritage stack for the given microblock.
     *
     * @param soughtMicroblock     The microblock sought.
     * @param controlProgram         The control program containing the microblock sought.
     */
    public MultiblockHeritageStack determineMultiblockHeritageStack(Microblock soughtMicroblock, ControlProgram controlProgram)
    {
        MultiblockHeritageStack multiblockHeritageStack = new MultiblockHeritageStack(controlProgram.getLogicBlock());
        if(determineMultiblockHeritageStack(soughtMicroblock, controlProgram.getLogicBlock().getLogicList(), multiblockHeritageStack))
            return multiblockHeritageStack;
        // Returns null when the microblock is not found anywhere under the program.
        return null;
    }

    /**
     * Searches the given logic list and its multiblocks for the sought microblock. If found, the heritage stack
     * holds the multiblocks leading to it.
     *
     * @param soughtMicroblock     The sought microblock
     * @param startingLogicList The logic list at the given level
     * @param multiblockHeritageStack The heritage stack
     */
    private boolean determineMultiblockHeritageStack(Microblock soughtMicroblock, LogicList startingLogicList, MultiblockHeritageStack multiblockHeritageStack)
    {
        for(Iterator<Microblock> iterator = startingLogicList.getMicroblocks().iterator(); iterator.hasNext();)
        {
            Microblock microblock = iterator.next();
            if(microblock == soughtMicroblock)
                return true;
            if(microblock.isMultiblock())
            {
                Multiblock multiblock = (Multiblock)microblock;
                // Each multiblock is pushed before its contents are searched and popped if the
                // search fails, so on success the stack holds the path to the microblock.
                multiblockHeritageStack.stepIntoMultiblock(multiblock);
                if(determineMultiblockHeritageStack(soughtMicroblock, multiblock.getLogicBlock().getLogicList(), multiblockHeritageStack))
                    return true;
                multiblockHeritageStack.stepOutOfMultiblock();
            }
        }
        return false;
    }

    /**
     * Gets the compiled microblock, using "test" as the control program name.
     *
     * @param dataInputter
     * @param referenceName
     * @return
     */
    public Element getCompiledMicroblock(DataInputter dataInputter, String referenceName)
    {
        return getCompiledMicroblock(dataInputter, "test", referenceName);
    }
    
    public Element getCompiledMicroblock(DataInputter dataInputter, String controlProgramName, String referenceName)
    {
        Document document = getCompiledDocument(dataInputter, controlProgramName);
        AssertUtil.assertNotNull("failed to get compiled document", document);
        return getCompiledMicroblock(document, referenceName);
    }
    
    public Document getCompiledDocument(DataInputter dataInputter, String controlProgramName)
    {
        // The compiled document is stored as an entry named after the control program plus ".xml".
        EntryInputStreamInfo streamInfo = dataInputter.getInputStream(controlProgramName + ".xml");
        SAXBuilder builder = new SAXBuilder();
        try
        {
            return builder.build(streamInfo.inputStream);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    public static Element getCompiledMicroblock(Document document, String referenceName)
    {
        // The block is found under the directory element named "blocks", matched by reference
        // name.
        Element blocks = JDomUtility.getChild(document.getRootElement(), "DIR", "reference-name", "blocks");
        return JDomUtility.getChild(blocks, "BLK", "reference-name", referenceName);
    }

    public String getCompiledValue(DataInputter dataInputter, String microblockReferenceName, String gqlExpression)
    {
        Element microblock = getCompiledMicroblock(dataInputter, microblockReferenceName);
        AssertUtil.assertNotNull("Failed to locate microblock '" + microblockReferenceName + "'", microblock);
        return getCompiledValue(microblock, gqlExpression, true);
    }
    
    public String getCompiledValue(String microblockName, String GQL, Document doc)
    {
        Element microblock = getCompiledMicroblock(doc, microblockName);
        return getCompiledValue(microblock, GQL, true);
    }
    
    public String getCompiledValue(Element microblock, String gql, boolean expectedProperty)
    {
        Element defaults = JDomUtility.getChild(microblock, "DIR", "reference-name", "defaults");
        AssertUtil.assertNotNull("Failed to locate 'defaults' ", microblock);
        Element property = JDomUtility.getChild(defaults, "CHRSTR", "expression", gql);
        if(property == null)
        {
            if(expectedProperty)
                throw new TestFailedError("Failed to locate property '" + gql + "'");
            return null;
        }
        else
            return property.getAttributeValue("value");
    }

    public void performCleanup()
    {
        CloseControlProgramService.CloseInteraction closeInteraction = new CloseControlProgramService.CloseInteraction()
        {
            public int promptToSaveControlProgram(ControlProgram controlProgram, boolean moreControlProgramsExistToClose)
            {
                return 70;
            }

            public void notifyFileSaved(ControlProgram controlProgram, FileAndFormat fileAndFormat)
            {
            }

            public String getLastEditedBy()
            {
                return null;
            }
        };
        // Shutdown closes every program through the given interaction and this creator becomes
        // unusable once the foundation is cleared.
        foundation.shutdown(
                        new CloseControlProgramService.CloseAllInteraction()
                        {
                            public CloseControlProgramService.CloseInteraction getCloseInteraction()
                            {
                                return closeInteraction;
                            }

                            public FileSerializationService.SerializeOutUnknownInteraction getSerializeOutInteraction(ControlProgram controlProgram)
                            {
                                return null;
                            }
                        }, this);
        foundation = null;
    }
}
