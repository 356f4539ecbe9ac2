/*
 * Wraps one ControlProgram, either one already loaded or one newly created through NewService, and
 * drives the Logic Builder editing services without a screen so callers can build equipment logic
 * in code. Content is stacked top to bottom. Symbols are copied from a stream into a temporary
 * file and merged, while microblocks and text are added at a point below the current bounds,
 * offset by the margins. Editor, undo, merge, close and ZN-override callbacks are met by inner
 * classes that do nothing or give fixed answers. Validation, ZN signing, compiling or saving as a
 * symbol, resource storage and Lonworks mapping import all act on the same
 * destinationControlProgram, and compile signs for ZN before it serializes.
 */
package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.foundation.EquipmentIconUtility;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.RemoteAuthentication;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceLord;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramMetaMicroblocks;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.InternationalizedResourceAssistant;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicBuilderVersion;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.UnknownPropertyDisplayedField;
import com.callazo.logicbuilder.foundation.figures.ConditionalFigure;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.figures.TextFigure;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitor;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.RestrictedMicroblock;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.pmt.LonworksNetworkVariableViewSerializer;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.pmt.PMTUtility;
import com.callazo.logicbuilder.foundation.pmt.editors.LonworksProgramIdMetaPropertyEditor;
import com.callazo.logicbuilder.foundation.pmt.editors.LonworksSelfDocStringMetaProperiesEditor;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaMicroblockContainer;
import com.callazo.logicbuilder.foundation.resources.Resource;
import com.callazo.logicbuilder.foundation.resources.ResourceType;
import com.callazo.logicbuilder.foundation.resources.ResourceTypeConstants;
import com.callazo.logicbuilder.foundation.serialize.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.services.AddMicroblockEditor;
import com.callazo.logicbuilder.foundation.services.AddTextEditor;
import com.callazo.logicbuilder.foundation.services.CloseControlProgramService;
import com.callazo.logicbuilder.foundation.services.DeleteService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.LinkService;
import com.callazo.logicbuilder.foundation.services.LockedControlProgramService;
import com.callazo.logicbuilder.foundation.services.MergeEditor;
import com.callazo.logicbuilder.foundation.services.MergeService;
import com.callazo.logicbuilder.foundation.services.NewService;
import com.callazo.logicbuilder.foundation.services.ValueSetService;
import com.callazo.logicbuilder.foundation.services.ZNOverrideService;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationService;
import com.callazo.logicbuilder.foundation.validation.rules.ReferenceNameValidator;
import com.callazo.logicbuilder.foundation.validation.rules.ZNValidator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.UnknownPropertyDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetEditorPopulator;
import com.callazo.salamander.api.logic.ControlProgramDescriptor;
import com.callazo.salamander.api.logic.LogicResourceType;
import com.callazo.salamander.api.logic.MicroblockDescriptor;
import com.callazo.salamander.api.logic.RenderError;
import com.callazo.salamander.api.logic.ValueSet;
import com.callazo.salamander.api.utility.StringUtility;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Used to create and modify Control Programs.
 */
public class ControlProgramDescriptorInstance implements ControlProgramDescriptor {

    /**
     * Shared editor callback passed to every editor and delete call; repaint and editing-stopped
     * notices are dropped because nothing is displayed.
     */
    private static final DummyInteraction DUMMY_INTERACTION = new DummyInteraction();
    /**
     * Shared undo list that discards every memento, so merges and microblock adds made through it
     * cannot be undone.
     */
    private static final DummyUndoList DUMMY_UNDO_LIST = new DummyUndoList();

    /**
     * Credentials the ZN signing flow hands to itself: ZNInteraction returns this pair and
     * CompileLogicRemoteAuthentication accepts only this exact pair, so the two constants must
     * stay in step with both classes.
     */
    static final String INTERNAL_USERNAME = "equipmentbuilder";
    static final String INTERNAL_PASSWORD = "whatever";

    /**
     * Placement origin for appended content; both stay 0 until setMargins is called. The left
     * margin is the x of every append, but the top margin is used only while the logic list is
     * empty.
     */
    private int leftMargin;
    private int topMargin;

    /**
     * Source of every service used here (link, delete, new, merge, validation, ZN override, value
     * set, lock, close) and of the serializers.
     */
    private Foundation foundation;
    /**
     * Default value set captured at construction; it is passed to every descriptor, editor, meta
     * microblock creation and paint call.
     */
    private ValueSetIdentifier defaultValueSetIdentifier;
    private LanguageInfo applicationLanguageInfo;
    private LanguageLocaleCorrelator languageLocaleCorrelator;
    private SerializationContext serializationContext;

    /**
     * The one program that every public method reads or changes; a constructor sets it and nothing
     * reassigns it.
     */
    private ControlProgram destinationControlProgram;
    private CompileVersion compileAsVersion;

    private LinkService linkService;
    private DeleteService deleteService;

    /**
     * Cached editor name handed to the compiled and symbol serializers; setLastEditedBy updates
     * both it and the program, while overrideCreatedBy touches only the created-by value.
     */
    private String lastEditedBy;

    /**
     * Editor context shared by every MicroblockDescriptorInstance and Lonworks editor built here,
     * binding the dummy interaction to the destination program with design-time editing enabled.
     */
    private DisplayedFieldEditorInfo dummyDisplayedFieldEditorInfo;

    /**
     * Set only when a constructor found meta microblocks and a LON_PROG_ID meta microblock;
     * otherwise it stays null and injectLonMappings ends in its catch block.
     */
    private LonworksNetworkVariableViewSerializer lonworksNetworkVariableViewSerializer;
    /**
     * Program-level meta microblock list; getMetaMicroblock reads from it and may append newly
     * created entries to it.
     */
    private ControlProgramMetaMicroblocks programMetaMicroblocks;

    /**
     * Errors gathered through addPropertyError; nothing in this class clears it, so it grows for
     * the life of the instance.
     */
    private List<RenderError> propertyErrors = new ArrayList<RenderError>();
    

    /**
     * Wraps a program that already exists. Its last editor is copied from the program instead of
     * being supplied, and the link and delete services are fetched up front for later
     * conditional-block evaluation.
     */
    public ControlProgramDescriptorInstance(Foundation foundation,
                                            LanguageInfo applicationLanguageInfo,
                                            LanguageLocaleCorrelator languageLocaleCorrelator,
                                            ControlProgram controlProgram, SerializationContext serializationContext) {
        this.foundation = foundation;
        this.applicationLanguageInfo = applicationLanguageInfo;
        this.languageLocaleCorrelator = languageLocaleCorrelator;
        this.serializationContext = serializationContext;

        linkService = foundation.getServiceDirector().getService(LinkService.class);
        deleteService = foundation.getServiceDirector().getService(DeleteService.class);

        // Equipment Builder always compiles the latest release
        compileAsVersion = LogicBuilderVersion.CURRENT_COMPILE_VERSION;

        destinationControlProgram = controlProgram;
        // Must follow the assignment above, since it reads the destination's value set lord.
        defaultValueSetIdentifier = destinationControlProgram.getValueSetLord().getDefaultValueSetIdentifier();
        
        lastEditedBy = controlProgram.getLastEditedBy();

        // Built before the Lonworks check below because initializeLonworksSerializer passes this
        // context to every editor it creates.
        dummyDisplayedFieldEditorInfo = new DisplayedFieldEditorInfo(DUMMY_INTERACTION, destinationControlProgram, destinationControlProgram, new BasicDesignTimeEnabled(true), null);

        // Must be set before the check below, because getMetaMicroblock reads it. The check itself
        // can add a LON_PROG_ID meta microblock through createMetaMicroblock when none exists yet.
        programMetaMicroblocks = destinationControlProgram.getLogicBlock().getProgramMetaMicroblocks();
        if ( PMTUtility.hasMetaMicroblocks(destinationControlProgram.getLogicBlock()) && getMetaMicroblock(MetaContextID.LON_PROG_ID)!= null)
            initializeLonworksSerializer(foundation, applicationLanguageInfo, controlProgram);

    }

    /**
     * Creates a new program without a name by delegating with a null name.
     */
    public ControlProgramDescriptorInstance(Foundation foundation, LanguageInfo applicationLanguageInfo, String createdBy, LanguageLocaleCorrelator languageLocaleCorrelator, SerializationContext serializationContext) {
        this(foundation, applicationLanguageInfo, createdBy, languageLocaleCorrelator, null, serializationContext);
    }

    /**
     * Creates a new program through NewService and records createdBy as both creator and last
     * editor, on the program and in the cached lastEditedBy field.
     */
    public ControlProgramDescriptorInstance(Foundation foundation,
                                            LanguageInfo applicationLanguageInfo,
                                            String createdBy, // these are for createdBy and lastChangedBy
                                            LanguageLocaleCorrelator languageLocaleCorrelator,
                                            String controlProgramName,
                                            SerializationContext serializationContext) {
        this.foundation = foundation;
        this.applicationLanguageInfo = applicationLanguageInfo;
        this.languageLocaleCorrelator = languageLocaleCorrelator;
        this.serializationContext = serializationContext;

        linkService = foundation.getServiceDirector().getService(LinkService.class);
        deleteService = foundation.getServiceDirector().getService(DeleteService.class);

        // Equipment Builder always compiles the latest release
        compileAsVersion = LogicBuilderVersion.CURRENT_COMPILE_VERSION;

        NewService newService = foundation.getServiceDirector().getService(NewService.class);

        // A null name selects the NewService overload that takes no name; both calls pass false
        // and the template marker.
        destinationControlProgram = controlProgramName != null ?
                newService.createNewControlProgram(controlProgramName, languageLocaleCorrelator, applicationLanguageInfo, false, Foundation.getTemplateMarker()) :
                newService.createNewControlProgram(languageLocaleCorrelator, applicationLanguageInfo, false, Foundation.getTemplateMarker());
        destinationControlProgram.setCreatedBy(createdBy);
        destinationControlProgram.setLastEditedBy(createdBy);
        lastEditedBy = createdBy;
        defaultValueSetIdentifier = destinationControlProgram.getValueSetLord().getDefaultValueSetIdentifier();

        dummyDisplayedFieldEditorInfo = new DisplayedFieldEditorInfo(DUMMY_INTERACTION, destinationControlProgram, destinationControlProgram, new BasicDesignTimeEnabled(true), null);

        // Same order as the wrapping constructor: the meta list is loaded before the Lonworks
        // check, which may create a LON_PROG_ID entry as a side effect.
        programMetaMicroblocks = destinationControlProgram.getLogicBlock().getProgramMetaMicroblocks();
        if ( PMTUtility.hasMetaMicroblocks(destinationControlProgram.getLogicBlock()) && getMetaMicroblock(MetaContextID.LON_PROG_ID)!= null)
            initializeLonworksSerializer(foundation, applicationLanguageInfo, destinationControlProgram);    
    }

    /**
     * Builds what LonworksNetworkVariableViewSerializer needs: the SNVT container, the program-ID
     * and self-doc editors (each bound to its meta microblock, created if missing), a BACnet
     * populator and the mappable microblocks. Every piece shares the program's undo lord and the
     * dummy editor context.
     */
    private void initializeLonworksSerializer(Foundation foundation, LanguageInfo applicationLanguageInfo, ControlProgram controlProgram) {
        UndoLord undoLord = controlProgram.getUndoLord();
        SnvtMetaMicroblockContainer snvtMetaMicroblockContainer = new SnvtMetaMicroblockContainer(foundation, controlProgram, dummyDisplayedFieldEditorInfo, undoLord, defaultValueSetIdentifier);
        LonworksProgramIdMetaPropertyEditor programIdEditor = new LonworksProgramIdMetaPropertyEditor(getMetaMicroblock(MetaContextID.LON_PROG_ID), foundation, controlProgram, dummyDisplayedFieldEditorInfo, undoLord);
        LonworksSelfDocStringMetaProperiesEditor selfDocEditor = new LonworksSelfDocStringMetaProperiesEditor(getMetaMicroblock(MetaContextID.LON_SELF_DOC_STR), foundation, controlProgram, dummyDisplayedFieldEditorInfo, undoLord);

        // The correction callback does nothing, so unknown-property fields are never corrected
        // through this factory.
        SwingDisplayedFieldUIComponentFactory factory =  new SwingDisplayedFieldUIComponentFactory(foundation.getChoicesFilterLord(), null, new UnknownPropertyDisplayedFieldUIComponent.CorrectionInteraction() {
            public void correct(UnknownPropertyDisplayedField displayedField) {
               // ignored for equipment builder
            }
        });
        BACnetEditorPopulator baCnetEditorPopulator = new BACnetEditorPopulator(foundation, defaultValueSetIdentifier, dummyDisplayedFieldEditorInfo, controlProgram, undoLord, applicationLanguageInfo, factory);
        LogicList logicList = controlProgram.getLogicBlock().getLogicList();
        List<Microblock> allMicroblocks = logicList.getMicroblocksAsFlatList();
        // PMTUtility picks the mappable microblocks from both the logic list and the full flat
        // list of its microblocks.
        List<MicroblockWithLogicList> mappableMicroblocks = PMTUtility.getMappableMicroblocks(logicList, allMicroblocks);
        lonworksNetworkVariableViewSerializer = new LonworksNetworkVariableViewSerializer(snvtMetaMicroblockContainer, selfDocEditor, programIdEditor, applicationLanguageInfo, baCnetEditorPopulator, mappableMicroblocks, null, controlProgram);
    }

    public ControlProgram getControlProgram() {
        return destinationControlProgram;
    }

    /**
     * Editor callback that ignores both notifications.
     */
    private static class DummyInteraction implements EditorInteraction {
        public void needsRepainting(DirtyRegion dirtyRegion) { }

        public void editingStopped(DirtyRegion dirtyRegion) { }
    }

    /**
     * Affects only later appends; content already placed is not moved.
     */
    public void setMargins(int leftMargin, int topMargin) {
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
    }

    /**
     * Reads a symbol from the stream and merges its content below the current logic. A read
     * failure is only printed: nothing is thrown or returned.
     */
    public void appendSymbol(InputStream logicSymbol, int symbolSpacing) {
        ControlProgram symbolControlProgram = readSymbol(logicSymbol);
        if (symbolControlProgram != null) {
            mergeSymbol(symbolControlProgram, symbolSpacing);
        } else {
            reportError("Failed to read symbol");
        }
    }

    /**
     * Appends a point symbol after setting up its first top-level microblock. Display and
     * reference names come from pointName, trending from pointIsTrend, and alarm source, alarm
     * enables, both limit enables and network visibility from pointIsAlarm. An empty symbol makes
     * get(0) throw.
     */
    public void appendPoint(InputStream logicSymbol, int symbolSpacing, String pointName, boolean pointIsTrend, boolean pointIsAlarm) throws Exception{
        ControlProgram symbolControlProgram = readSymbol(logicSymbol);
        if (symbolControlProgram == null) {
            reportError("Failed to read symbol");
            return;
        }

        // The descriptor wraps the symbol program's own microblock, so the settings below are
        // applied to the symbol before mergeSymbol runs.
        MicroblockDescriptor mb = getMicroblockDescriptor(symbolControlProgram.getLogicBlock().getLogicList().getMicroblocks().get(0));

        mb.setDisplayName(pointName);
        // The display name keeps pointName as given, while the reference name is StringUtility's
        // conversion of it into a valid reference name.
        String refName = StringUtility.convertStringValueToValidReferenceName(pointName);
        mb.setReferenceName(refName);
        mb.enableTrend(pointIsTrend);
        mb.setIsAlarmSource(pointIsAlarm);
        mb.setAlarmEnable(pointIsAlarm);
        mb.setAlarmEnableLowLimit(pointIsAlarm);
        mb.setAlarmEnableHighLimit(pointIsAlarm);
        mb.setNetworkVisible(pointIsAlarm);

        mergeSymbol(symbolControlProgram, symbolSpacing);
    }

    /**
     * Returns the first meta microblock registered for the context. If there is none, it creates
     * and registers one, so this lookup can change programMetaMicroblocks. It returns null only
     * when PMTUtility creates nothing.
     */
    private MetaMicroblockInstance getMetaMicroblock(MetaContextID contextID) {
        List<MetaMicroblockInstance> metaMicroblocks = programMetaMicroblocks.getMetaMicroblocks(contextID);
        if ( metaMicroblocks!= null && !metaMicroblocks.isEmpty())
            return metaMicroblocks.get(0);
        else
            return createMetaMicroblock(contextID);
    }

    /**
     * A null result from PMTUtility is returned without being added to the list.
     */
    private MetaMicroblockInstance createMetaMicroblock(MetaContextID contextID) {
        MetaMicroblockInstance metaMicroblock = PMTUtility.createMetaMicroblock(foundation, defaultValueSetIdentifier, contextID);
        if ( metaMicroblock != null )
            programMetaMicroblocks.add(metaMicroblock);
        return metaMicroblock;
    }

    /**
     * Builds a descriptor with the same shared arguments every other descriptor in this class
     * uses.
     */
    private MicroblockDescriptor getMicroblockDescriptor(Microblock microblock) {
        return new MicroblockDescriptorInstance(foundation, destinationControlProgram, microblock, defaultValueSetIdentifier, applicationLanguageInfo, dummyDisplayedFieldEditorInfo, compileAsVersion);
    }

    /**
     * Copies the stream into a temporary .logicsymbol file because the symbol serializer reads
     * from a File, deserializes it, then deletes the file. On any exception the stack trace is
     * printed, the message is reported and null is returned, which callers treat as a read
     * failure.
     */
    private ControlProgram readSymbol(InputStream logicSymbol) {
        try {

            byte[] buffer = StringUtility.getBytesFromInputStream(logicSymbol);
            File file = File.createTempFile("deleteme", ".logicsymbol");

            // Write out symbol file to file system
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(buffer);
            fileOutputStream.close();

            SymbolSerializer symbolSerializer = foundation.getFormatLord().getSerializer(SymbolSerializer.class);

            // Errors during reading are reported in the default value set's language.
            NativeInSerializerInteraction serializeInteraction = new NativeInSerializerInteraction(defaultValueSetIdentifier.getLanguageInfo());

            ControlProgram controlProgram = symbolSerializer.serializeInSpecificFile(file, false, serializeInteraction, languageLocaleCorrelator, serializationContext);

            file.delete();

            return controlProgram;

        } catch (Exception e) {
            e.printStackTrace();
            reportError(e.getMessage());
        }

        return null;
    }



    /**
     * Read callback that reports errors through BasicSerializeErrorInteraction and ignores the EIW
     * import warning.
     */
    private class NativeInSerializerInteraction extends BasicSerializeErrorInteraction implements NativeSerializer.NativeInSerializerInteraction {

        public NativeInSerializerInteraction(LanguageInfo languageInfo) {
            super(languageInfo);
        }

        public void showEiwImportWarning() { }
    }

    /**
     * Adds one microblock of the named library definition below the existing content and returns
     * its descriptor. Returns null when the name is unknown, the definition gives no editor, or
     * the add yields no microblock.
     */
    public MicroblockDescriptor appendMicroblock(String microblockDefinition, int symbolSpacing) {
        Definition def = destinationControlProgram.getLibrarian().getDefinition(microblockDefinition);
        if (def == null)
            return null;

        // The cast assumes the definition makes a microblock editor; the dummy undo list keeps the
        // add out of undo history.
        AddMicroblockEditor addEditor = (AddMicroblockEditor) def.createAddEditor(foundation.getServiceDirector(), false, DUMMY_UNDO_LIST, destinationControlProgram.getLogicBlock(), DUMMY_INTERACTION, destinationControlProgram, defaultValueSetIdentifier, destinationControlProgram.getResourceDirector(), destinationControlProgram.getGraphicInfo(), foundation.getApplicationContext(), destinationControlProgram, destinationControlProgram);
        if (addEditor == null)
            return null;

        // The same point serves as way point and add location; for example, margins (20, 30) on an
        // empty list give (20, 30).
        Point p = determineMergeEndingPoint(symbolSpacing);
        addEditor.setWayPoint(p);
        Microblock microblock  = addEditor.addMicroblockAtLocation(p);
        if ( microblock == null)
            return null;

        return new MicroblockDescriptorInstance(foundation, destinationControlProgram, microblock, defaultValueSetIdentifier, applicationLanguageInfo, dummyDisplayedFieldEditorInfo, compileAsVersion);
    }

    /**
     * Every failure in this class ends here and goes only to standard output; no caller receives a
     * status.
     */
    private void reportError(String errorMessage) {
        System.out.println(errorMessage);
    }

    /**
     * Starts a merge of the symbol program into the destination with fixed answers to every
     * prompt. It then sets the start location at the origin and the final location at the point
     * below existing content. When beginMerge returns null, the symbol is silently not merged.
     */
    private void mergeSymbol(ControlProgram symbolControlProgram, int symbolSpacing) {
        MergeService mergeService = foundation.getServiceDirector().getService(MergeService.class);
        MergeInteraction mergeInteraction = new MergeInteraction();


        MergeEditor editor = mergeService.beginMerge(mergeInteraction, 
                                                     symbolControlProgram,
                                                     destinationControlProgram,
                                                     symbolControlProgram.getLogicBlock(),
                                                     symbolControlProgram.getValueSetLord(),
                                                     destinationControlProgram.getLogicBlock(),
                                                     destinationControlProgram.getValueSetLord(),
                                                     DUMMY_UNDO_LIST, 
                                                     destinationControlProgram,
                                                     DUMMY_INTERACTION,
                                                     true,
                                                     null,
                                                     applicationLanguageInfo);
        if (editor == null) {
            return;
        }

        editor.setStartingLocation(new Point(0, 0));

        Point endingPoint = determineMergeEndingPoint(symbolSpacing);

        editor.setFinalLocation(endingPoint, false);
    }


    /**
     * Undo list that drops every memento and returns null for its iterator.
     */
    private static class DummyUndoList implements UndoList {
        public void add(Memento memento) { }

        public Iterator<Memento> undoIterator() { return null; }
    }

    /**
     * Picks where the next appended item goes. For an empty list it is (leftMargin, topMargin).
     * Otherwise x is leftMargin and y is the bottom of the smallest rectangle around existing
     * content plus the spacing: margins (20, 30), bottom 400 and spacing 50 give (20, 450).
     */
    private Point determineMergeEndingPoint(int symbolSpacing) {
        if (destinationControlProgram.getLogicBlock().getLogicList().isEmpty())
            return new Point(leftMargin, topMargin);
        else {
            Rectangle existingBounds = destinationControlProgram.getLogicBlock().getLogicList().calculateSmallestRectangle(false);
            // getMaxY returns a double; the cast truncates it before the spacing is added, so a
            // bottom of 400.7 gives 450 with spacing 50.
            return new Point(leftMargin, (int)existingBounds.getMaxY() + symbolSpacing);
        }
    }


    /**
     * Merge callback with no-op notifications, so a refused merge or a conflicting reference name
     * is silently ignored.
     */
    private class MergeInteraction implements MergeService.MergeInteraction {

        public void mergeStarted() { }

        public void mergeNotAllowed() { }

        public void conflictingReferenceNameFound(Microblock microblock, LogicList microblockLogicList) { }

        public void mergeComplete() { }

        /**
         * Always accepts, so value sets carried by the symbol are enabled in the destination
         * without asking.
         */
        public boolean promptToEnableValueSets(ValueSetIdentifierLord destinationValueSetIdentifierLord, List<MergeService.MergingValueSetIdentifier> newValueSetIdentifiers) {
            return true;
        }

    }

    /**
     * Adds a text figure below existing content with the given message, color, and a default glyph
     * set for the locale and font size. The "text-figure" definition must exist in the librarian,
     * because def is used unchecked.
     */
    public void appendText(String message, int fontSize, Color color, int symbolSpacing, Locale locale) {
        Definition def = destinationControlProgram.getLibrarian().getDefinition("text-figure");
        AddTextEditor addEditor = (AddTextEditor) def.createAddEditor(foundation.getServiceDirector(), false, null, destinationControlProgram.getLogicBlock(), DUMMY_INTERACTION, destinationControlProgram, defaultValueSetIdentifier, destinationControlProgram.getResourceDirector(), destinationControlProgram.getGraphicInfo(), foundation.getApplicationContext(), destinationControlProgram, destinationControlProgram);

        Point p = determineMergeEndingPoint(symbolSpacing);

        // Requires the application language's resource lookup to be a ResourceLord, or this cast
        // throws.
        GlyphSet glyphSet = InternationalizedResourceAssistant.getDefaultGlyphSet_WaferForEnglish(locale, fontSize, (ResourceLord) applicationLanguageInfo.getResourceLookup());
        TextFigure textFigure = addEditor.createText(p, false);
        textFigure.setText(message);
        textFigure.setGlyphSet(glyphSet);
        textFigure.setForeground(color);
    }

    /**
     * Looks up the reference name in the top-level logic list and returns null when it is not
     * found; each call builds a new descriptor.
     */
    public MicroblockDescriptor getMicroblock(String referenceName) {
        Microblock microblock = destinationControlProgram.getLogicBlock().getLogicList().getMicroblock(referenceName);
        if ( microblock == null )
            return null;

        return new MicroblockDescriptorInstance(foundation, destinationControlProgram, microblock, defaultValueSetIdentifier, applicationLanguageInfo, dummyDisplayedFieldEditorInfo, compileAsVersion);
    }

    /**
     * Builds one fresh descriptor per entry of the top-level list's getMicroblocks, in list order,
     * rather than from the flat list; a Vector is returned.
     */
    public List<MicroblockDescriptor> getMicroblocks() {

        List<MicroblockDescriptor> microblockDescriptors = new Vector<MicroblockDescriptor>();

        for ( Object element : destinationControlProgram.getLogicBlock().getLogicList().getMicroblocks() ) {
            Microblock microblock = (Microblock) element;
            microblockDescriptors.add(new MicroblockDescriptorInstance(foundation, destinationControlProgram, microblock, defaultValueSetIdentifier, applicationLanguageInfo, dummyDisplayedFieldEditorInfo, compileAsVersion));
        }

        return microblockDescriptors;

    }

    /**
     * When the program's classification is from a carrier channel, marks every
     * RestrictedMicroblock in the top-level list as restricted; otherwise nothing changes.
     * Restrictions are only set here, never cleared.
     */
    public void restrictMicroblocks() {
        boolean isRestrictedNetworkEquipment = destinationControlProgram.getEquipmentClassification().isFromCarrierChannel();
        for ( Object element : destinationControlProgram.getLogicBlock().getLogicList().getMicroblocks() ) {
            Microblock microblock = (Microblock) element;
            if ( (microblock instanceof RestrictedMicroblock) && isRestrictedNetworkEquipment ) {
                ( (RestrictedMicroblock) microblock).setRestriction(true);
            }
        }
    }

    /**
     * Lowercases the argument and compares it exactly with each microblock's definition name, so
     * "AI" matches only microblocks whose stored definition name is "ai". A null argument throws.
     */
    public List<MicroblockDescriptor> getMicroblocksByDefinition(String definition) {
        definition = definition.toLowerCase();
        List<MicroblockDescriptor> microblockDescriptors = new Vector<MicroblockDescriptor>();
        for ( Object element : destinationControlProgram.getLogicBlock().getLogicList().getMicroblocks() ) {
            Microblock microblock = (Microblock) element;
            if ( microblock.getDefinitionName().equals(definition) )
                microblockDescriptors.add(new MicroblockDescriptorInstance(foundation, destinationControlProgram, microblock, defaultValueSetIdentifier, applicationLanguageInfo, dummyDisplayedFieldEditorInfo, compileAsVersion));
        }
        return microblockDescriptors;
    }

    /**
     * True if the program-level meta list has any entry, or if any microblock in the program's
     * flat list reports itself as meta; otherwise false, including for an empty program.
     */
    public boolean hasMetaMicroblocks() {

       if ( !programMetaMicroblocks.getFlatList().isEmpty() )
            return true;

        List<Microblock> microblocks = destinationControlProgram.getMicroblocksAsFlatList();
        for ( Microblock microblock : microblocks ) {
            if ( microblock.isMetaMicroblock() )
                return true;
        }

       return false;
    }

    /**
     * Collects every conditional block in the top-level logic and in all multiblocks first, then
     * evaluates them, so deletions never change a list while it is being walked.
     */
    public void evaluateConditionalLogic() {
        List<ConditionalBlock> conditionalBlocks = new ArrayList<ConditionalBlock>();
        getConditionalBlocks(destinationControlProgram.getLogicBlock(), conditionalBlocks);
        for (ConditionalBlock conditionalBlock : conditionalBlocks) {
            conditionalBlock.evaluateConditionalBlock();
        }
    }

    /**
     * Depth-first: it takes this block's figures first, then recurses into each multiblock's logic
     * block.
     */
    private void getConditionalBlocks(LogicBlock logicBlock, List<ConditionalBlock> conditionalBlocks) {

        for ( Figure figure : logicBlock.getLogicList().getFigures() ) {
            // Compares the exact class, so subclasses of ConditionalFigure are not treated as
            // conditional frames.
            if ( figure.getClass() == ConditionalFigure.class ) {
                ConditionalBlock conditionalBlock = createConditionalBlock((ConditionalFigure) figure, logicBlock);
                if ( conditionalBlock != null )
                    conditionalBlocks.add(conditionalBlock);
            }
        }

        // Process subordinate logic lists
        for (Multiblock multiblock : logicBlock.getLogicList().getMultiblocks() ) {
            getConditionalBlocks(multiblock.getLogicBlock(), conditionalBlocks);
        }
    }

    /**
     * Captures what lies wholly inside the figure's bounds at call time: microblocks, wires,
     * labels and other figures, but not the conditional figure itself. Items only partly inside
     * are left out.
     */
    private ConditionalBlock createConditionalBlock(final ConditionalFigure conditionalFigure, LogicBlock logicBlock ) {
        final LogicList conditionalItems = new LogicListInstance();
        final Rectangle bounds = conditionalFigure.getBounds();

        // Gather all items within the conditional block
        logicBlock.getLogicList().visitElements(15, new LogicListVisitor() {
            public void visitingMicroblock(Microblock microblock) {
                if (bounds.contains(microblock.getBounds())) {
                    conditionalItems.addMicroblock(microblock);
                }
            }

            public void visitingWire(Wire wire) {
                if (bounds.contains(wire.getBounds())) {
                    conditionalItems.addWire(wire);
                }
            }

            public void visitingLabel(Label label) {
                if (bounds.contains(label.getBounds())) {
                    conditionalItems.addLabel(label);
                }
            }

            public void visitingFigure(Figure figure) {
                if (figure != conditionalFigure && bounds.contains(figure.getBounds())) {
                    conditionalItems.addFigure(figure);
                }
            }
        });

        return new ConditionalBlock(logicBlock, conditionalFigure, conditionalItems);
    }

    /**
     * Pairs a conditional figure with the items it enclosed and the logic block that owns them, so
     * both can be deleted through DeleteService.
     */
    private class ConditionalBlock {
        private LogicBlock logicBlockParent;
        private ConditionalFigure conditionalFigure;
        private LogicList conditinalFigureContents;

        public ConditionalBlock(LogicBlock logicBlockParent, ConditionalFigure conditionalFigure, LogicList conditinalFigureContents) {
            this.logicBlockParent = logicBlockParent;
            this.conditionalFigure = conditionalFigure;
            this.conditinalFigureContents = conditinalFigureContents;
        }

        /**
         * Always deletes the frame figure. The enclosed items are deleted only when
         * shouldRemoveConditionalBlock says so, and that check runs after the frame is gone.
         */
        private void evaluateConditionalBlock() {
            removeConditionalFigure();
            if ( shouldRemoveConditionalBlock() ) {
                removeContainedItems();
            }
        }

        /**
         * Removal needs an input label among the contents whose usages include more than one
         * input. For example, three usages with two of them inputs give a count of 2, which is
         * above 1, so the contents are removed; no labels, or no input label, keeps them.
         */
        private boolean shouldRemoveConditionalBlock() {

            if ( conditinalFigureContents.getLabels().isEmpty() )
                return false;

            Label inputLabel = getInputLabel(conditinalFigureContents.getLabels());
            if ( inputLabel == null )
                return false;

            int usages = getInputLabelUsages(inputLabel);
            if ( usages > 1)
                return true;
            else
                return false;
        }

        /**
         * Returns the first input label in list order; later input labels are not considered.
         */
        private Label getInputLabel(List<Label> labels) {
            for ( Label label : labels ) {
                if ( label.isInput() )
                    return label;
            }
            return null;
        }

        /**
         * Counts, among all usages the link service reports for the label, those whose label is an
         * input.
         */
        private int getInputLabelUsages(Label label) {
            int totalInputCount = 0;
            List<LinkService.LabelResult> labelResults = linkService.findLabelUsages(label);
            for ( LinkService.LabelResult  labelResult : labelResults ) {
               if ( labelResult.getLabel().isInput() ) {
                   totalInputCount ++;
               }
            }

            return totalInputCount;
        }


        /**
         * Deletes only the frame, wrapped in a one-element logic list, recording the change
         * through the program's undo lord.
         */
        public void removeConditionalFigure() {
            deleteService.delete(destinationControlProgram.getUndoLord(),
                    logicBlockParent,
                    new LogicListInstance(conditionalFigure),
                    destinationControlProgram,
                    DUMMY_INTERACTION,
                    destinationControlProgram.getResourceDirector(),
                    destinationControlProgram.getGraphicInfo(),
                    destinationControlProgram);
        }

        /**
         * Deletes all captured items from the owning logic block in one call.
         */
        public void removeContainedItems() {
            deleteService.delete(
                    destinationControlProgram.getUndoLord(),
                    logicBlockParent,
                    conditinalFigureContents,
                    destinationControlProgram,
                    DUMMY_INTERACTION,
                    destinationControlProgram.getResourceDirector(),
                    destinationControlProgram.getGraphicInfo(),
                    destinationControlProgram);

        }
        
    }

    /**
     * Compiles the program to a file. It sets the alternate icon, the generic flag, the ZN
     * signature and the format version, then writes with the native compiled serializer. The
     * pre-5.0 flag selects the format without permissions, and a failed write is only printed.
     */
    public void compile(File logicFile, boolean isGeneric, String alternateIcon, boolean includePreviewImage, boolean saveAsPreFiveZeroVersion) {
        EquipmentIconUtility.EquipmentIcon equipmentIcon = EquipmentIconUtility.getEquipmentIcon(alternateIcon);
        destinationControlProgram.setAlternateEquipmentIcon(equipmentIcon);
        destinationControlProgram.setGeneric(isGeneric);

        // Signing comes before serializing so the written file includes it; it does nothing unless
        // the program is classified ZN.
        signForZN();

        NativeCompiledSerializer nativeCompiledSerializer = foundation.getFormatLord().getSerializer(NativeCompiledSerializer.class);
        
       // The format with permissions is the default and is replaced below only when the pre-5.0
       // flag is set.
       destinationControlProgram.setFormatVersion(FormatVersion.WithPermissions);
        if(saveAsPreFiveZeroVersion)
       {
            // save files that are compatible with versions earlier than 5.0
           destinationControlProgram.setFormatVersion(FormatVersion.WithoutPermissions);
       }
        
        SerializeOutInteraction serializeOutInteraction = new SerializeOutInteraction(destinationControlProgram, applicationLanguageInfo, includePreviewImage);
        boolean success = nativeCompiledSerializer.serializeOutToSpecificFile(logicFile, destinationControlProgram, serializeOutInteraction, languageLocaleCorrelator, lastEditedBy);
        if ( success == false )
            reportError("Failed to save to file " + logicFile.getAbsolutePath());

    }

    /**
     * Write callback that writes the program's whole top-level logic block and all its value sets.
     * It rejects '#' in file names, updates the current program, copies every program meta
     * microblock and includes a preview only when requested.
     */
    private class SerializeOutInteraction extends BasicSerializeErrorInteraction implements NativeSerializer.NativeOutFileSerializerInteraction {

        private ControlProgram controlProgram;
        private boolean includePreviewImage;

        public SerializeOutInteraction(ControlProgram controlProgram, LanguageInfo languageInfo, boolean includePreviewImage) {
            super(languageInfo);
            this.controlProgram = controlProgram;
            this.includePreviewImage = includePreviewImage;
        }

        /**
         * Illegal file names are reported as printed text with the serializer's reason.
         */
        public void warnUserFileNameIsIllegal(String fileName, String reason) {
            reportError("File name '" + fileName + "' is illegal.\n" + reason);
        }

        public boolean shouldUpdateCurrentControlProgram() { return true; }

        public LogicBlock getTopLevelLogicBlockToWriteOut() { return controlProgram.getLogicBlock(); }
        public LogicList getTopLevelLogicListToWriteOut() { return controlProgram.getLogicBlock().getLogicList(); }
        public List<ValueSetIdentifier> getValueSets() { return controlProgram.getValueSetLord().getValueSetIdentifiers(); }

        public boolean allowPoundSignsInFileName() { return false; }

        public boolean shouldIncludePreviewImage() {
            return includePreviewImage;
        }

        public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks() {
            return false;
        }

    }

    /**
     * Writes the program as a symbol with the same write callback as compile, but it sets no icon
     * or generic flag and does not sign for ZN. A failed write is only printed.
     */
    public void saveAsSymbol(File file, boolean includePreviewImage, boolean saveAsPreFiveZeroVersion) {
        SymbolSerializer symbolSerializer = foundation.getFormatLord().getSerializer(SymbolSerializer.class);
        
        destinationControlProgram.setFormatVersion(FormatVersion.WithPermissions);
        if(saveAsPreFiveZeroVersion)
        {
            // save files that are compatible with versions earlier than 5.0
            symbolSerializer = foundation.getFormatLord().getSerializer(SymbolSerializer.class);
            destinationControlProgram.setFormatVersion(FormatVersion.WithoutPermissions);
        }
        
        SerializeOutInteraction serializeOutInteraction = new SerializeOutInteraction(destinationControlProgram, applicationLanguageInfo, includePreviewImage);
        boolean success = symbolSerializer.serializeOutToSpecificFile(file, destinationControlProgram, serializeOutInteraction, languageLocaleCorrelator, lastEditedBy);
        if ( success == false )
            reportError("Failed to save to file " + file.getAbsolutePath());

    }

    /**
     * Closes the program through CloseControlProgramService. Every save prompt gets the same fixed
     * answer, save notifications are ignored, and the callback's last-edited name is null.
     */
    public void close() {
        CloseControlProgramService closeControlProgramService = foundation.getServiceDirector().getService(CloseControlProgramService.class);
        closeControlProgramService.close(destinationControlProgram, new CloseControlProgramService.CloseInteraction() {
            public int promptToSaveControlProgram(ControlProgram controlProgram, boolean moreControlProgramsExistToClose) {
                return 70;
            }

            public void notifyFileSaved(ControlProgram controlProgram, FileAndFormat fileAndFormat) { }

            public String getLastEditedBy() { return null; }
        }, null, languageLocaleCorrelator);
    }

    /**
     * Creates a value set in the destination's lord, notifies ValueSetService that the available
     * sets changed, and returns the new identifier, which serves as the ValueSet.
     */
    public ValueSet createValueSet(String name, Locale locale, boolean isMetric) {
        ValueSetIdentifier valueSetIdentifier = destinationControlProgram.getValueSetLord().createValueSet(name, false, destinationControlProgram, locale, isMetric);
        ValueSetService valueSetService = foundation.getServiceDirector().getService(ValueSetService.class);
        valueSetService.notifyAvailableValueSetsChanged(destinationControlProgram.getValueSetLord());

        return valueSetIdentifier;
    }

    public ValueSet getValueSet(String name) {
        return destinationControlProgram.getValueSetLord().getValueSetIdentifier(name);
    }

    public ValueSet getDefaultValueSet() {
        return destinationControlProgram.getValueSetLord().getDefaultValueSetIdentifier();
    }

    /**
     * Raw cast: the lord's identifier list is returned as List<ValueSet>, and no copy is made
     * here.
     */
    public List<ValueSet> getValueSets() {
        return (List) destinationControlProgram.getValueSetLord().getValueSetIdentifiers() ;
    }

    /**
     * The name is stored as the program's title.
     */
    public void setName(String name) {
        if ( destinationControlProgram != null )
            destinationControlProgram.setTitle(name);
    }

    /**
     * Runs the ZN validator only when the program is classified ZN; otherwise returns an empty
     * list. The validation cannot be canceled, and every error found is returned whatever its
     * level.
     */
    public List<RenderError> validateForZN() {

        List<RenderError> renderErrors = new ArrayList<RenderError>();
        if ( destinationControlProgram.getEquipmentClassification()== EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN ) {
            ErrorList errorList = new ErrorList();
            ZNValidator validator = new ZNValidator(destinationControlProgram.getLibrarian());
            validator.validate(new ValidationCancellation() {
                public boolean hasValidationBeenCanceled() {  return false; }
            }, destinationControlProgram, EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN, errorList);

            for (ErrorHolder errorHolder : errorList ) {
                renderErrors.add(errorHolder);
            }
        }

        return renderErrors;
    }

    /**
     * Runs the validation service at once and returns only FATAL errors; the list is empty when
     * none exist, and lower levels are dropped.
     */
    public List<RenderError> validate() {

        List<RenderError> renderErrors = new ArrayList<RenderError>();
        ErrorList errorList = new ErrorList();
        ServiceDirector serviceDirector = foundation.getServiceDirector();
        ValidationService validationService = serviceDirector.getService(ValidationService.class);
        validationService.validateImmediately(destinationControlProgram, errorList);
        if(errorList.hasFatalErrors()) {
            for (ErrorHolder errorHolder : errorList ) {
                if ( errorHolder.getErrorLevel() == ErrorLevel.FATAL ) {
                    renderErrors.add(errorHolder);
                }
            }
        }

        return renderErrors;

    }

    /**
     * Null errors are ignored.
     */
    public void addPropertyError(RenderError propertyError) {
        if ( propertyError != null )
            propertyErrors.add(propertyError);
    }

    /**
     * Returns the internal list itself, so changes by the caller are seen by later calls.
     */
    public List<RenderError> getPropertyErrors() {
       return propertyErrors ;
    }

    /**
     * Runs the reference-name validator with the program's own classification and returns the name
     * from each duplicate-name error, in error-list order; other errors are discarded.
     */
    public List<String> getDuplicateReferenceNames() {
        List<String> duplicates = new ArrayList<String>();
        ReferenceNameValidator validator = new ReferenceNameValidator();
        ErrorList errorList = new ErrorList();
        validator.validate(new ValidationCancellation() {
            public boolean hasValidationBeenCanceled() { return false; }
        },  destinationControlProgram, destinationControlProgram.getEquipmentClassification(), errorList);
        for ( ErrorHolder errorHolder : errorList ) {
            if ( errorHolder instanceof ReferenceNameValidator.DuplicateReferenceNameError) {
                ReferenceNameValidator.DuplicateReferenceNameError mistake = (ReferenceNameValidator.DuplicateReferenceNameError) errorHolder;
                duplicates.add(mistake.getReferenceName());
            }
        }
        return duplicates;
    }

    public void setEquipmentClassification(EquipmentClassification equipmentClassification) {
        destinationControlProgram.setEquipmentClassification(equipmentClassification);
    }

    /**
     * The integer form first maps the value through EquipmentClassification, then sets the result.
     */
    public void setEquipmentClassification(int equipmentClassificationValue) {
        EquipmentClassification equipmentClassification = EquipmentClassification.getEquipmentClassificationFromValue(equipmentClassificationValue);
        destinationControlProgram.setEquipmentClassification(equipmentClassification);
    }

    /**
     * For ZN programs only, overrides the ZN rules through ZNOverrideService. It passes a fixed
     * reason string, the program's last editor, a ZNInteraction that supplies the internal
     * credentials and agrees to locking, and an authenticator that accepts those same credentials.
     * Problems during signing are only printed.
     */
    public void signForZN() {

        if ( destinationControlProgram.getEquipmentClassification() != EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN )
            return;

        ZNInteraction interaction = new ZNInteraction();
        ZNOverrideService znOverrideService = foundation.getServiceDirector().getService(ZNOverrideService.class);
        String reason = "B\u00fcck88La\u00df Tr\u00e4ne \u00fcber Gl\u00fcck";
        reason = "99" + reason + Integer.toString(0xC0A8);
        znOverrideService.overrideZNRules(destinationControlProgram, destinationControlProgram.getLastEditedBy(), reason, interaction, new CompileLogicRemoteAuthentication());
       
    }

    /**
     * Turns the lock state on; nothing in this class turns it off.
     */
    public void lockFromUser() {
        LockedControlProgramService lockedControlProgramService = foundation.getServiceDirector().getService(LockedControlProgramService.class);
        lockedControlProgramService.changeLockState(destinationControlProgram, true);
    }

    /**
     * Accepts only the internal username and password, returning a result built from fixed values;
     * any other pair gets null.
     */
    private class CompileLogicRemoteAuthentication implements RemoteAuthentication {

        public RemoteAuthentication.Result authenticate(String userName, String password, String authenticationType) throws Exception {
            if ( userName.equals(INTERNAL_USERNAME) && password.equals(INTERNAL_PASSWORD)) {
                return new RemoteAuthentication.Result(userName, authenticationType, "\u00dfaL891kc\u00fc01", "0");
            } else {
                return null;
            }
        }

    }

    /**
     * Fixed answers for the ZN override flow: it agrees to lock the file, declines the must-be-ZN
     * question, and supplies the internal credentials instead of prompting. Every reported problem
     * becomes a printed message.
     */
    private class ZNInteraction implements ZNOverrideService.ZNOverrideInteraction {

        public void reportHasInvalidPermissions() {
            reportError("An internal error has occured. Could not sign for ZN");
        }

        public void reportUnexpectedError(String error) { reportError(error); }

        public boolean informUserThisWillLockTheFile() { return true; }

        public boolean reportThatControlProgramMustBeSetZN() { return false; }

        public void reportNonZNErrorsMustBeCorrected() {
            reportError("Control Program errors exist.");
        }

        public void reportControlProgramDoesNotViolateZNRules() { }

        public ZNOverrideService.UserNameAndPassword promptForUserNameAndPassword() {
            return new ZNOverrideService.UserNameAndPassword(INTERNAL_USERNAME, INTERNAL_PASSWORD);
        }

        public void reportAuthorizingBeginning() { }

        public void reportAuthorizingComplete() { }
    }


    /**
     * Stores the bytes in the program's resource director and returns the key it assigns.
     * Visibility is inverted into the director's hidden flag, so isVisibleToTheUser=false stores a
     * hidden resource. An unsupported type throws before anything is stored.
     */
    public String addResource(byte[] resourceContents, String storagePath, String originalName, boolean isVisibleToTheUser, LogicResourceType logicResourceType) {
        ResourceType resourceType = convertResourceType(logicResourceType);
        String key = destinationControlProgram.getResourceDirector().addResource(storagePath, resourceContents, originalName, !isVisibleToTheUser, resourceType);
        return key;
    }

    /**
     * Returns null for an unknown key, otherwise the resource's buffer.
     */
    public byte[] getResource(String resourceKey) {
        Resource resource = destinationControlProgram.getResourceDirector().getResource(resourceKey);
        if ( resource == null )
            return null;
        else
            return resource.getBuffer();
    }

    /**
     * Collects the keys of all resources of the converted type, in the order the director returns
     * them; an unsupported type throws.
     */
    public List<String> getResources(LogicResourceType logicResourceType) {
        ResourceType resourceType = convertResourceType(logicResourceType);

        List<String> keys = new ArrayList<String>();
        List<Resource> resources = destinationControlProgram.getResourceDirector().getResourcesWithResourceType(resourceType);
        for (Resource resource : resources ) {
            keys.add(resource.getKey());
        }

        return keys;
    }

    /**
     * Only EquipmentBuilderInternal and SequenceOfOperations map; any other value, null included,
     * throws RuntimeException.
     */
    private ResourceType convertResourceType(LogicResourceType logicResourceType) {
        if ( logicResourceType == LogicResourceType.EquipmentBuilderInternal )
            return ResourceTypeConstants.EquipmentBuilderInternal;
        else if ( logicResourceType == LogicResourceType.SequenceOfOperations)
            return ResourceTypeConstants.SEQUENCE_OF_OPERATIONS;
        else
            throw new RuntimeException("Unmatched resource type: " + logicResourceType);
    }

    public String getCreatedBy() {
        return destinationControlProgram.getCreatedBy();
    }

    /**
     * Changes only the program's created-by value; the last-edited name is untouched.
     */
    public void overrideCreatedBy(String createdBy) {
        destinationControlProgram.setCreatedBy(createdBy);
    }

    /**
     * Returns the cached field, which differs from the program's own value if the program was
     * changed directly.
     */
    public String getLastEditedBy() {
        return lastEditedBy;
    }

    public void setLastEditedBy(String lastEditedBy) {
        this.lastEditedBy = lastEditedBy;
        destinationControlProgram.setLastEditedBy(lastEditedBy);
    }

    /**
     * Renders the top-level logic block into an RGB image the size of its content bounds and
     * returns it with the bounds' top-left corner as the offset. With no content (a null
     * rectangle) it returns a blank 10x10 image at offset (0, 0).
     */
    public PreviewInfo generatePreviewInfo() {
        LogicBlock logicBlock = destinationControlProgram.getLogicBlock();
        Point offset = new Point();
        Rectangle rectangle = logicBlock.getLogicList().calculateSmallestRectangle(false);
        int width;
        int height;
        BufferedImage image;
        if (rectangle == null) {
            width = 10;
            height = 10;
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        } else {
            width = rectangle.width;
            height = rectangle.height;

            offset.setLocation(rectangle.x, rectangle.y);

            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = (Graphics2D) image.getGraphics();

            // The graphics are not translated by the offset; the offset is returned alongside the
            // image instead.
            logicBlock.paint(graphics, 1.0f, null, defaultValueSetIdentifier);

            graphics.dispose();
        }

        return new PreviewInfo(offset, image);
    }

    /**
     * Passes the metric choice for this program's default value set to ValueSetService.
     */
    public void setMetric(boolean isMetric) {
        ValueSetService valueSetService = foundation.getServiceDirector().getService(ValueSetService.class);
        valueSetService.setMetricForDefaultValueSet(destinationControlProgram, isMetric, applicationLanguageInfo);
    }

    public void setUseUnitaryNaming(boolean useUnitaryNaming) {
        destinationControlProgram.setUseUnitaryNaming(useUnitaryNaming);
    }

    public boolean suppressLogicPage( ) {
        return destinationControlProgram.suppressLogicPage();
    }

    public void suppressLogicPage(boolean suppressLogicPage) {
        destinationControlProgram.suppressLogicPage(suppressLogicPage);
    }
    
    public Marker getMarker() {
        return destinationControlProgram.getMarker();
    }

    /**
     * Reads Lonworks network variable mappings from the CSV stream. Any exception, including one
     * when Lonworks setup was skipped at construction, is printed and not rethrown.
     */
    public void injectLonMappings(InputStream csvStream) {
        try{
            lonworksNetworkVariableViewSerializer.read(csvStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the Control Program's revision history.
     */
    public void clearRevisionHistory() {
        destinationControlProgram.getRevisionHistory().clear();
    }

}
