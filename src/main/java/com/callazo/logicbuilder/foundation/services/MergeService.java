/*
 * Merges the logic, reference names, SNVT meta microblocks, ordering lists, value sets and graphic
 * properties of a source control program into a destination control program. beginMerge checks
 * whether the merge is allowed and, if so, builds a MergeEditor, passing it this service together
 * with the add and move services. Reference-name merging collects every name from both sides in
 * lower case and renames the source microblocks that clash. SNVT merging compares the element maps
 * of both programs. SNVTs whose elements collide get new ids and NV indices, and the other matched
 * SNVTs are dropped from the source. Value-set merging pairs each source value set with a
 * destination one, prompts through MergeInteraction, creates any needed value sets through a
 * ValueSetEditor and records each creation as an undo memento. It then points the source
 * microblocks at the chosen destination sets.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramMetaMicroblocks;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.interfaces.EditOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.pmt.PMTUtility;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The only fields are the four collaborating services; everything specific to one merge travels in
 * method arguments or in the MergeEditor that beginMerge returns.
 */
public class MergeService
{
    /**
     * Used to make reference names unique and to assign new microblock ids, and handed on to each
     * MergeEditor.
     */
    private AddService addService;
    /**
     * Used to reset the source origin before a merge, and handed on to each MergeEditor.
     */
    private MoveService moveService;

    /**
     * Supplies the ValueSetEditor that creates merged value sets, and is told when the
     * destination's available value sets change.
     */
    private ValueSetService valueSetService;
    /**
     * Only passed through to the internationalized-resources merge editor.
     */
    private ServiceDirector serviceDirector;

    public MergeService( AddService addService, MoveService moveService, ValueSetService valueSetService,
                         ServiceDirector serviceDirector )
    {
        this.serviceDirector = serviceDirector;
        this.valueSetService = valueSetService;
        this.addService = addService;
        this.moveService = moveService;
    }
    
    /**
     * Returns null after calling mergeNotAllowed when the destination refuses this source or its
     * logic is fully grouped, so callers must test for null. Otherwise it reports mergeStarted and
     * returns an editor whose starting location is the top-left of the source logic's bounding
     * rectangle.
     */
    public MergeEditor beginMerge( MergeInteraction mergeInteraction, ControlProgram sourceControlProgram,
                                   ControlProgram destinationControlProgram, LogicBlock sourceLogicBlock,
                                   ValueSetIdentifierLord sourceValueSetIdentifierLord, LogicBlock destinationLogicBlock,
                                   ValueSetIdentifierLord destinationValueSetIdentifierLord, UndoList undoList,
                                   Modifiable modifiable, EditorInteraction interaction, boolean resetOrigin,
                                   CompoundMemento.Description description, LanguageInfo applicationLanguageInfo )
    {
        // One compound memento groups every undoable step of this merge under the given
        // description; the editor receives it, and value sets created during the merge are added
        // to it.
        CompoundMemento compoundMemento = new CompoundMemento( undoList, description );

        // Either condition alone blocks the merge: the destination program's own rule about
        // accepting this source, or a destination logic list whose logic is entirely grouped.
        if( !destinationControlProgram.allowMergeFrom( sourceControlProgram ) ||
                        destinationLogicBlock.getLogicList().getGroupings().isLogicFullyGrouped() )
        {
            mergeInteraction.mergeNotAllowed();
            return null;
        }

        mergeInteraction.mergeStarted();

        // The origin is reset before the rectangle is measured, so the starting location reflects
        // the moved source logic rather than its old position.
        if( resetOrigin )
        {
            moveService.resetOrigin( sourceLogicBlock.getLogicList() );
        }
        MergeEditor mergeEditor = new MergeEditor( sourceControlProgram, destinationControlProgram, mergeInteraction,
                        this, addService, moveService, destinationLogicBlock.getLogicList(),
                        destinationValueSetIdentifierLord, compoundMemento, sourceLogicBlock.getLogicList(),
                        sourceValueSetIdentifierLord, interaction, modifiable, sourceLogicBlock, destinationLogicBlock,
                        applicationLanguageInfo );

        Point startingLocation;
        Rectangle rectangle = sourceLogicBlock.getLogicList().calculateSmallestRectangle( false );
        // A null rectangle falls back to the point (0, 0) so the editor always gets a starting
        // location.
        if( rectangle == null )
        {
            startingLocation = new Point( 0, 0 );
        }
        else
        {
            startingLocation = rectangle.getLocation();
        }
        mergeEditor.setStartingLocation( startingLocation );

        return mergeEditor;
    }

    /**
     * Microblocks are handled first because that step can report conflicts to the user; labels,
     * wires and figures are then renamed by AddService, each against its own kind in the
     * destination.
     */
    void mergeReferenceNames( MergeInteraction mergeInteraction, LogicList sourceLogicList,
                              LogicList destinationLogicList )
    {
        locateDuplicateMicroblockReferenceNames( mergeInteraction, sourceLogicList, destinationLogicList );

        addService.generateUniqueReferenceNames( sourceLogicList.getLabels(),
                        destinationLogicList.getLabels() );
        addService.generateUniqueReferenceNames( sourceLogicList.getWires(), destinationLogicList.getWires() );
        addService.generateUniqueReferenceNames( sourceLogicList.getFigures(), destinationLogicList.getFigures() );
    }

    /**
     * Each source meta microblock instance is given a name unique against the destination's flat
     * list of meta microblock instances.
     */
    void mergeReferenceNames( ControlProgramMetaMicroblocks source, ControlProgramMetaMicroblocks destination )
    {
        List<MetaMicroblockInstance> destinationList = destination.getFlatList();
        for( MetaMicroblockInstance metaMicroblock : source.getFlatList() )
        {
            AddService.generateUniqueReferenceName( metaMicroblock, destinationList );
        }
    }

    /**
     * Works in a fixed order: classify matched SNVTs, give colliding ones new ids and repoint
     * their elements, number them after the destination's last NV index, then remove the
     * non-colliding matched ones from the source. Nothing changes if the source has no SNVTs or
     * the destination has no SNVT elements.
     */
    void mergeSnvtMetaMicroblocks( ControlProgram sourceControlProgram, ControlProgram destinationControlProgram )
    {
        List<Microblock> collisions = new ArrayList<>();
        List<Microblock> merges = new ArrayList<>();

        // Maps an SNVT id to its meta microblock; the element maps below map an SNVT id to the
        // elements whose element-id property refers to it.
        Map<Long, MetaMicroblockInstance> sourceSnvtMap =
                        PMTUtility.createSnvtMap(
                                        sourceControlProgram.getLogicBlock().getProgramMetaMicroblocks() );
        if( sourceSnvtMap.isEmpty() )
        {
            return;
        }
        Map<Long, List<MetaMicroblockInstance>> sourceElementMap =
                        PMTUtility.createSnvtElementMap(
                                        sourceControlProgram.getLogicBlock().getProgramMetaMicroblocks(),
                                        sourceControlProgram.getLogicBlock().getLogicList(),
                                        sourceControlProgram.getValueSetLord().getDefaultValueSetIdentifier() );
        Map<Long, List<MetaMicroblockInstance>> destinationElementMap =
                        PMTUtility.createSnvtElementMap(
                                        destinationControlProgram.getLogicBlock().getProgramMetaMicroblocks(),
                                        destinationControlProgram.getLogicBlock().getLogicList(),
                                        destinationControlProgram.getValueSetLord().getDefaultValueSetIdentifier() );
        // With no destination elements there is nothing to collide with, so the source SNVTs are
        // left unchanged.
        if( !destinationElementMap.isEmpty() )
        {
            checkForCollisions( sourceControlProgram, collisions, merges, sourceSnvtMap, sourceElementMap,
                    destinationElementMap );
            // New ids must be assigned before NV numbers, and before the source list is pruned,
            // because the elements are repointed through the old-id map.
            updateUUIDForCollidedSnvts( sourceControlProgram, collisions, sourceElementMap );
            createNewNVNumbersForCopiedSnvts( collisions,
                            sourceControlProgram.getValueSetLord().getDefaultValueSetIdentifier(),
                            destinationControlProgram );
            removeSuccessfullyMergedSnvts( sourceControlProgram, merges );
        }
    }

    /**
     * The cast holds because every entry in merges came from sourceSnvtMap, whose values are
     * MetaMicroblockInstance objects.
     */
    private void removeSuccessfullyMergedSnvts( ControlProgram sourceControlProgram, List<Microblock> merges )
    {
        ControlProgramMetaMicroblocks programMetaMicroblocks =
                        sourceControlProgram.getLogicBlock().getProgramMetaMicroblocks();
        for( Microblock merge : merges )
        {
            programMetaMicroblocks.remove( (MetaMicroblockInstance)merge );
        }
    }

    /**
     * New indices continue after the destination's highest index. Example: if the last destination
     * index is 7 and there are two collisions, they receive "8" and "9" in list order, because of
     * the pre-increment.
     */
    private void createNewNVNumbersForCopiedSnvts( List<Microblock> collisions,
                                                   ValueSetIdentifier valueSetIdentifier,
                                                   ControlProgram destinationControlProgram )
    {
        int lastNVIndex = PMTUtility.getLastSnvtIndexNumber(
                        destinationControlProgram.getLogicBlock().getProgramMetaMicroblocks(),
                        destinationControlProgram.getValueSetLord().getDefaultValueSetIdentifier() );
        for( Microblock sourceSnvt : collisions )
        {
            sourceSnvt.setNonUserEditablePropertyValue( PMTUtility.SNVT_NV_INDEX_PATH,
                    Integer.toString( ++lastNVIndex ), valueSetIdentifier );
        }
    }

    /**
     * AddService returns a map from each collided SNVT's old id to its new id. Every source
     * element listed under the old id then has its element-id property rewritten to the new id as
     * a decimal string. This relies on each old id being a key of sourceElementMap.
     */
    private void updateUUIDForCollidedSnvts( ControlProgram sourceControlProgram, List<Microblock> collisions,
                                             Map<Long, List<MetaMicroblockInstance>> sourceElementMap )
    {
        Map<Long, Long> idMap = addService.updateMicroblockIds( collisions );
        for( Long oldId : idMap.keySet() )
        {
            List<MetaMicroblockInstance> elementList = sourceElementMap.get( oldId );
            for( MetaMicroblockInstance element : elementList )
            {
                element.setNonUserEditablePropertyValue( PMTUtility.ELEMENT_SNVT_ID_PATH,
                        Long.toString( idMap.get( oldId ) ),
                        sourceControlProgram.getValueSetLord().getDefaultValueSetIdentifier() );
            }
        }
    }

    /**
     * Only ids found in both element maps are classified. An id is a collision if any source
     * element and any destination element share both the element-id string and the element-index
     * string. Example: source element ("42", "3") and destination ("42", "3") collide, while
     * destination ("42", "5") alone means a merge.
     */
    private void checkForCollisions( ControlProgram sourceControlProgram, List<Microblock> collisions,
                                     List<Microblock> merges, Map<Long, MetaMicroblockInstance> sourceSnvtMap,
                                     Map<Long, List<MetaMicroblockInstance>> sourceElementMap,
                                     Map<Long, List<MetaMicroblockInstance>> destinationElementMap )
    {
        for( Long uuid : sourceElementMap.keySet() )
        {
            List<MetaMicroblockInstance> destinationList = destinationElementMap.get( uuid );
            if( destinationList != null )
            {
                boolean hasCollision = false;
                for( MetaMicroblockInstance destinationElement : destinationList )
                {
                    // Destination properties are read with the source program's default value set
                    // identifier, the same one used for the source elements.
                    String destinationUUIDStr =
                                    destinationElement.getPropertyValue( PMTUtility.ELEMENT_SNVT_ID_PATH,
                                                    sourceControlProgram.getValueSetLord().getDefaultValueSetIdentifier() );
                    String destinationIndex =
                                    destinationElement.getPropertyValue( PMTUtility.ELEMENT_SNVT_INDEX_PATH,
                                                    sourceControlProgram.getValueSetLord().getDefaultValueSetIdentifier() );
                    List<MetaMicroblockInstance> sourceList = sourceElementMap.get( uuid );
                    for( MetaMicroblockInstance sourceElement : sourceList )
                    {
                        String sourceUUIDStr =
                                        sourceElement.getPropertyValue( PMTUtility.ELEMENT_SNVT_ID_PATH,
                                                        sourceControlProgram.getValueSetLord().getDefaultValueSetIdentifier() );
                        String sourceIndex =
                                        sourceElement.getPropertyValue( PMTUtility.ELEMENT_SNVT_INDEX_PATH,
                                                        sourceControlProgram.getValueSetLord().getDefaultValueSetIdentifier() );
                        if( sourceUUIDStr.equals( destinationUUIDStr ) &&
                                        sourceIndex.equals( destinationIndex ) )
                        {
                            // The loops do not stop at the first match; further pairs cannot undo
                            // a collision once found.
                            hasCollision = true;
                        }
                    }
                }
                // The classified entry is the source SNVT itself, taken from sourceSnvtMap under
                // the same id.
                MetaMicroblockInstance snvtMeta = sourceSnvtMap.get( uuid );
                if( hasCollision )
                {
                    collisions.add( snvtMeta );
                }
                else
                {
                    merges.add( snvtMeta );
                }
            }
        }
    }

    /**
     * The name pool covers both sides, including meta microblocks, so any generated name avoids
     * every name already in use anywhere. The walk starts at top level, so insideMultiblock is
     * false.
     */
    private void locateDuplicateMicroblockReferenceNames( MergeInteraction mergeInteraction, LogicList sourceLogicList,
                                                          LogicList destinationLogicList )
    {
        HashSet<String> allReferenceNames = collectAllReferenceNames( sourceLogicList, destinationLogicList );
        generateUniqueReferenceNames( mergeInteraction, sourceLogicList, destinationLogicList, allReferenceNames,
                false );
    }

    /**
     * A throwaway LogicListInstance merges both lists so one flat walk covers them. Names are
     * lower-cased, so "Add1" and "add1" count as the same name.
     */
    private HashSet<String> collectAllReferenceNames( LogicList sourceLogicList, LogicList destinationLogicList )
    {
        LogicList allMicroblocksList = new LogicListInstance();
        allMicroblocksList.addAll( sourceLogicList );
        allMicroblocksList.addAll( destinationLogicList );

        // Meta microblocks are gathered from the combined flat list and added, so their names also
        // join the pool.
        allMicroblocksList.addMicroblocks(
                getAllMetaMicroblocks( allMicroblocksList.getMicroblocksAsFlatList() ) );

        return allMicroblocksList.getMicroblocksAsFlatList().stream().
                map( Microblock::getReferenceName ).
                map( String::toLowerCase ).
                collect( Collectors.toCollection( HashSet::new ) );
    }

    /**
     * Only top-level source microblocks are checked against the lower-cased destination names. A
     * clash is renamed automatically if the name has the letter-plus-digits form or the microblock
     * sits inside a multiblock; any other clash is reported to the interaction. Each multiblock's
     * inner list is then checked against the same destination list, with insideMultiblock set to
     * true.
     */
    private void generateUniqueReferenceNames( MergeInteraction mergeInteraction, LogicList sourceLogicList,
                                               LogicList destinationLogicList, HashSet<String> allReferenceNames,
                                               boolean insideMultiblock )
    {
        HashSet<String> destinationReferenceNames = destinationLogicList.getMicroblocksAsFlatList().stream().
                map( Microblock::getReferenceName ).
                map( String::toLowerCase ).
                collect( Collectors.toCollection( HashSet::new ) );

        for( Microblock microblock : sourceLogicList.getMicroblocks() )
        {
            String referenceName = microblock.getReferenceName().toLowerCase();
            if( destinationReferenceNames.contains( referenceName ) )
            {
                if( ( isAutoCorrectingReferenceName( referenceName ) || insideMultiblock ) )
                {
                    AddService.generateUniqueReferenceName( microblock, allReferenceNames );
                    String generatedReferenceName = microblock.getReferenceName();
                    // The new name is recorded in both sets so later source microblocks in this
                    // pass cannot be given or keep the same name.
                    allReferenceNames.add( generatedReferenceName );
                    destinationReferenceNames.add( generatedReferenceName );
                }
                else
                {
                    mergeInteraction.conflictingReferenceNameFound( microblock, destinationLogicList );
                }
            }
            // The recursion runs whether or not the multiblock itself was renamed, so nested
            // clashes are always handled automatically.
            if( microblock.isMultiblock() )
            {
                generateUniqueReferenceNames( mergeInteraction,
                        ( (Multiblock)microblock ).getLogicBlock().getLogicList(), destinationLogicList,
                        allReferenceNames, true );
            }
        }
    }

    /**
     * Flattens the meta microblocks of every given microblock into one new list; an empty input
     * gives an empty list.
     */
    private List<Microblock> getAllMetaMicroblocks( List<Microblock> allMicroblocks )
    {
        List<Microblock> metaMicroblocks = new ArrayList<>();
        for( Microblock microblock : allMicroblocks )
        {
            metaMicroblocks.addAll( microblock.getMetaMicroblocks() );
        }
        return metaMicroblocks;
    }

    /**
     * True only for names of four or more characters made of one letter followed by digits.
     * Examples: "a123" and "x0001" are true; "a12" (too short), "ab12" and "1234" are false.
     * Character.isLetter and isDigit also accept non-ASCII letters and digits.
     */
    public static boolean isAutoCorrectingReferenceName( String referenceName )
    {
        if( referenceName.length() < 4 )
        {
            return false;
        }

        char firstCharacter = referenceName.charAt( 0 );
        if( !Character.isLetter( firstCharacter ) )
        {
            return false;
        }

        for( int index = 1; index < referenceName.length(); ++index )
        {
            char c = referenceName.charAt( index );
            if( !Character.isDigit( c ) )
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Callbacks the merge uses to report progress and ask the user for decisions.
     */
    public interface MergeInteraction
    {
        /**
         * Called by beginMerge once the merge checks have passed.
         */
        void mergeStarted();

        /**
         * Called by beginMerge just before it returns null.
         */
        void mergeNotAllowed();

        /**
         * Called for a reference-name clash that the merge will not rename by itself; the
         * microblock keeps its name.
         */
        void conflictingReferenceNameFound( Microblock microblock, LogicList destinationLogicList );

        /**
         * Returning false cancels the value-set merge, and mergeValueSetsIdentiers then returns
         * false.
         */
        boolean promptToEnableValueSets( ValueSetIdentifierLord destinationValueSetIdentifierLord,
                                         List<MergingValueSetIdentifier> mergingValueSetIdentifiers );

        void mergeComplete();
    }

    /**
     * Moves each source microblock to the end of the destination edit order, keeping the source
     * order. Removing first prevents duplicates. Example: destination [A, B, C] and source [B, D]
     * give [A, C, B, D].
     */
    void postMergeEditOrder( EditOrderContainer sourceEditOrderContainer,
                             EditOrderContainer destinationEditOrderContainer )
    {
        for( Microblock microblock : sourceEditOrderContainer.getEditOrder() )
        {
            destinationEditOrderContainer.getEditOrder().remove( microblock );
            destinationEditOrderContainer.getEditOrder().add( microblock );
        }
    }

    /**
     * Same remove-then-append rule as the edit order, applied to the Rnet menu order.
     */
    void postMergeRnetMenuOrder( RnetMenuOrderContainer sourceRnetMenuOrderContainer,
                                 RnetMenuOrderContainer destinationRnetMenuOrderContainer )
    {
        for( Microblock microblock : sourceRnetMenuOrderContainer.getRnetMenuOrder() )
        {
            destinationRnetMenuOrderContainer.getRnetMenuOrder().remove( microblock );
            destinationRnetMenuOrderContainer.getRnetMenuOrder().add( microblock );
        }
    }

    /**
     * Gives the ValueSetEditor a fixed name, description, locale and metric flag instead of asking
     * the user. After any reported error, getValueSetInfo returns false from then on.
     */
    private class MergingValueSetEditorInteraction implements ValueSetEditor.ValueSetEditorInteraction
    {
        /**
         * Set by either error callback and never cleared.
         */
        private boolean errorDisplayed = false;

        private String name;
        private String description;
        private Locale locale;
        private boolean isMetric;

        public MergingValueSetEditorInteraction( String name, String description, Locale locale, boolean isMetric )
        {
            this.name = name;
            this.description = description;
            this.locale = locale;
            this.isMetric = isMetric;
        }

        public boolean getValueSetInfo( ValueSetEditor.ValueSetInfo valueSetInfo, LanguageInfo languageInfo )
        {
            if( errorDisplayed )
            {
                return false;
            }

            valueSetInfo.name = name;
            valueSetInfo.description = description;
            valueSetInfo.locale = locale;
            valueSetInfo.isMetric = isMetric;

            return true;
        }

        public void displayNonUniqueErrorMessage()
        {
            errorDisplayed = true;
        }

        public void reportErrorMessage( String errorMessage )
        {
            // The message itself is not kept; only the error flag changes.
            errorDisplayed = true;
        }
    }

    /**
     * Undoes the creation of a merged value set by removing it from its lord. It then pushes a
     * DeletedValueSetMemento so the removal can be reversed in turn.
     */
    private class AddedValueSetMemento implements Memento
    {
        private ValueSetIdentifier newValueSetIdentifier;
        private ValueSetIdentifierLord valueSetIdentifierLord;

        public AddedValueSetMemento( ValueSetIdentifier newValueSetIdentifier,
                                     ValueSetIdentifierLord valueSetIdentifierLord )
        {
            this.newValueSetIdentifier = newValueSetIdentifier;
            this.valueSetIdentifierLord = valueSetIdentifierLord;
        }

        public void restore( UndoList undoList, Modifiable modifiable )
        {
            valueSetIdentifierLord.remove( newValueSetIdentifier, modifiable );
            undoList.add( new DeletedValueSetMemento( newValueSetIdentifier, valueSetIdentifierLord ) );
        }

        public String getDescription( LanguageInfo languageInfo )
        {
            return ""; //this should never be displayed to the user
        }
    }

    /**
     * Reverses a removal by creating a value set with the old name, locale and metric flag. It
     * then pushes an AddedValueSetMemento that holds the newly created identifier rather than the
     * deleted one.
     */
    private class DeletedValueSetMemento implements Memento
    {
        private ValueSetIdentifier deletedValueSetIdentifier;
        private ValueSetIdentifierLord valueSetIdentifierLord;

        public DeletedValueSetMemento( ValueSetIdentifier deletedValueSetIdentifier,
                                       ValueSetIdentifierLord valueSetIdentifierLord )
        {
            this.deletedValueSetIdentifier = deletedValueSetIdentifier;
            this.valueSetIdentifierLord = valueSetIdentifierLord;
        }

        public void restore( UndoList undoList, Modifiable modifiable )
        {
            ValueSetIdentifier createdValueSet =
                            valueSetIdentifierLord.createValueSet( deletedValueSetIdentifier.getName(), false,
                                            modifiable, deletedValueSetIdentifier.getLocale(),
                                            deletedValueSetIdentifier.isMetric() );
            undoList.add( new AddedValueSetMemento( createdValueSet, valueSetIdentifierLord ) );
        }

        public String getDescription( LanguageInfo languageInfo )
        {
            return ""; // this should never be displayed to the user
        }
    }

    /**
     * Returns false only when the user declines the prompt; otherwise true, even if nothing was
     * added. The source microblocks are rewritten and listeners notified only when at least one
     * entry was created or mapped.
     */
    boolean mergeValueSetsIdentiers( LogicList sourceLogicList,
                                     ValueSetIdentifierLord sourceValueSetIdentifierLord,
                                     ValueSetIdentifierLord destinationValueSetIdentifierLord,
                                     MergeInteraction mergeInteraction, Modifiable modifiable,
                                     LanguageInfo applicationLanguageInfo, CompoundMemento compoundMemento )
    {
        List<MergingValueSetIdentifier> mergingValueSets =
                        promptForValueSetsToMerge( sourceValueSetIdentifierLord,
                                        destinationValueSetIdentifierLord, mergeInteraction,
                                        applicationLanguageInfo );
        if( mergingValueSets == null )
        {
            return false;
        }

        // A single editor serves every entry, so all created value sets go through the same
        // destination lord.
        ValueSetEditor valueSetEditor =
                        valueSetService.createValueSetEditor( destinationValueSetIdentifierLord, modifiable,
                                        applicationLanguageInfo );
        boolean addedValueSets = false;
        for( MergingValueSetIdentifier mergingValueSetIdentifier : mergingValueSets )
        {
            if( mergeValueSet( mergingValueSets, destinationValueSetIdentifierLord, valueSetEditor,
                            mergingValueSetIdentifier, applicationLanguageInfo, compoundMemento ) )
            {
                // This is true both when a new value set was created and when an entry was mapped
                // onto an existing conflicting set.
                addedValueSets = true;
            }
        }

        if( addedValueSets )
        {
            // Pruning must come before correction, so that only entries whose target name differs
            // from the source name are swapped in the microblocks.
            removeUnmodifiedValueSets( mergingValueSets );

            if( !mergingValueSets.isEmpty() )
            {
                correctMergedValueSets( sourceLogicList, mergingValueSets );
            }
            // Notification happens even if pruning removed every entry, because value sets may
            // still have been created.
            valueSetService.notifyAvailableValueSetsChanged( destinationValueSetIdentifierLord );
        }

        return true;
    }

    /**
     * Decision table: entries whose save flag is cleared are skipped. A conflict either creates a
     * uniquely named set or maps onto the destination default or the conflicting set. Without a
     * conflict, a source default is skipped and a non-default set missing from the destination is
     * created. Returns true when an entry was created or mapped.
     */
    private boolean mergeValueSet( List<MergingValueSetIdentifier> allMergingValueSets,
                                   ValueSetIdentifierLord destinationValueSetIdentifierLord,
                                   ValueSetEditor editor,
                                   MergingValueSetIdentifier mergingValueSetIdentifier,
                                   LanguageInfo languageInfo, CompoundMemento compoundMemento )
    {
        if( !mergingValueSetIdentifier.isSaved() )
        {
            return false;
        }

        if( mergingValueSetIdentifier.hasConflict() )
        {
            if( mergingValueSetIdentifier.createNewValueSet() )
            {
                createNewValueSetFromMergingValueSet( allMergingValueSets, destinationValueSetIdentifierLord,
                        editor, mergingValueSetIdentifier, languageInfo, compoundMemento );
                return true;
            }
            else
            {
                if( mergingValueSetIdentifier.getSourceValueSetIdentifier().isDefault() )
                {
                    mergingValueSetIdentifier.setFinalValueSetIdentifier(
                            destinationValueSetIdentifierLord.getDefaultValueSetIdentifier() );
                }
                else
                {
                    mergingValueSetIdentifier.setFinalValueSetIdentifier(
                                    mergingValueSetIdentifier.getConflictingValueSetIdentifier() );
                }
                return true;
            }
        }
        else
        {
            if( mergingValueSetIdentifier.getSourceValueSetIdentifier().isDefault() )
            {
                return false; // default value sets have to match
            }

            // A non-default source set with no same-named destination set must be created; a
            // same-named set without a conflict is already compatible, so the method falls through
            // to false.
            if( destinationValueSetIdentifierLord.getValueSetIdentifier(
                            mergingValueSetIdentifier.getSourceValueSetIdentifier().getName() ) == null )
            {
                createNewValueSetFromMergingValueSet( allMergingValueSets, destinationValueSetIdentifierLord,
                                editor, mergingValueSetIdentifier, languageInfo, compoundMemento );
                return true;
            }
        }

        return false;
    }

    /**
     * The new set copies the source's description, locale and metric flag under a name made unique
     * among the destination and the other saved entries. After the editor saves, the set is looked
     * up by that name to become the final target, and the memento lets undo remove it.
     */
    private void createNewValueSetFromMergingValueSet( List<MergingValueSetIdentifier> allMergingValueSets,
                                                       ValueSetIdentifierLord destinationValueSetIdentifierLord,
                                                       ValueSetEditor editor,
                                                       MergingValueSetIdentifier mergingValueSetIdentifier,
                                                       LanguageInfo languageInfo,
                                                       CompoundMemento compoundMemento )
    {
        String name = mergingValueSetIdentifier.getNewValueSetName( allMergingValueSets,
                destinationValueSetIdentifierLord );
        String description = mergingValueSetIdentifier.sourceValueSetIdentifier.getDescription();
        Locale locale = mergingValueSetIdentifier.sourceValueSetIdentifier.getLocale();
        boolean metric = mergingValueSetIdentifier.sourceValueSetIdentifier.isMetric();
        editor.addNewValueSet(
                new MergingValueSetEditorInteraction( name, description, locale, metric ),
                languageInfo );
        editor.save();

        ValueSetIdentifier newValueSetIdentifier =
                        destinationValueSetIdentifierLord.getValueSetIdentifier( name );
        mergingValueSetIdentifier.setFinalValueSetIdentifier( newValueSetIdentifier );

        compoundMemento.add(
                new AddedValueSetMemento( newValueSetIdentifier, destinationValueSetIdentifierLord ) );
    }

    /**
     * Returns null when the user declines, and the list otherwise. No prompt is shown when the
     * list is empty or holds only the single pair of same-locale defaults.
     */
    private List<MergingValueSetIdentifier> promptForValueSetsToMerge( ValueSetIdentifierLord sourceValueSetIdentifierLord,
                                                                       ValueSetIdentifierLord destinationValueSetIdentifierLord,
                                                                       MergeInteraction mergeInteraction,
                                                                       LanguageInfo applicationLanguageInfo )
    {
        List<MergingValueSetIdentifier> valueSetIdentifiers =
                        generateMergingValueSetIdentifiers( sourceValueSetIdentifierLord,
                                        destinationValueSetIdentifierLord, applicationLanguageInfo );
        if(valueSetIdentifiers.isEmpty() || hasOnlyDefaults( valueSetIdentifiers ) )
        {
            return valueSetIdentifiers;
        }
        else if( mergeInteraction.promptToEnableValueSets( destinationValueSetIdentifierLord,
                        valueSetIdentifiers ) )
        {
            return valueSetIdentifiers;
        }
        else
        {
            return null;
        }
    }

    /**
     * True only for exactly one entry that pairs two defaults with the same locale.
     */
    private boolean hasOnlyDefaults( List<MergingValueSetIdentifier> valueSetIdentifiers )
    {
        if( valueSetIdentifiers.size() != 1 )
        {
            return false;
        }

        MergingValueSetIdentifier mergingValueSetIdentifier = valueSetIdentifiers.get( 0 );
        return mergingValueSetIdentifier.areBothDefaultsOfSameLocale();
    }

    /**
     * When each lord holds exactly one value set, their two defaults are paired with no filtering.
     * Otherwise every source set is paired with its match and kept only if it has no match or a
     * conflict. Because a pair of defaults always reports a conflict, the default pair is always
     * kept in that branch.
     */
    private List<MergingValueSetIdentifier> generateMergingValueSetIdentifiers(
                                    ValueSetIdentifierLord sourceValueSetIdentifierLord,
                                    ValueSetIdentifierLord destinationValueSetIdentifierLord,
                                    LanguageInfo applicationLanguageInfo )
    {
        List<MergingValueSetIdentifier> mergingValueSetIdentifiers = new ArrayList<>();
        if( ( sourceValueSetIdentifierLord.getValueSetIdentifiers().size() == 1 ) &&
                        ( destinationValueSetIdentifierLord.getValueSetIdentifiers().size() == 1 ) )
        {
            MergingValueSetIdentifier mergingValueSetIdentifier =
                            new MergingValueSetIdentifier(
                                    sourceValueSetIdentifierLord.getDefaultValueSetIdentifier(),
                                    destinationValueSetIdentifierLord.getDefaultValueSetIdentifier(),
                                    applicationLanguageInfo );
            mergingValueSetIdentifiers.add( mergingValueSetIdentifier );
        }
        else
        {
            for( ValueSetIdentifier sourceValueSetIdentifier :
                            sourceValueSetIdentifierLord.getValueSetIdentifiers() )
            {
                ValueSetIdentifier destinationValueSetIdentifier =
                    getMatchingValueSetIdentifier( sourceValueSetIdentifier,
                                    destinationValueSetIdentifierLord );
                MergingValueSetIdentifier mergingValueSetIdentifier =
                        new MergingValueSetIdentifier( sourceValueSetIdentifier,
                                    destinationValueSetIdentifier, applicationLanguageInfo );
                if( ( destinationValueSetIdentifier == null ) ||
                                mergingValueSetIdentifier.hasConflict() )
                {
                    mergingValueSetIdentifiers.add( mergingValueSetIdentifier );
                }
            }
        }
        return mergingValueSetIdentifiers;
    }

    /**
     * Defaults match each other regardless of name; any other set matches only a destination set
     * found by its name.
     */
    private ValueSetIdentifier getMatchingValueSetIdentifier( ValueSetIdentifier sourceValueSetIdentifier,
                                                              ValueSetIdentifierLord destinationValueSetIdentifierLord )
    {
        if( sourceValueSetIdentifier.isDefault() )
        {
            return destinationValueSetIdentifierLord.getDefaultValueSetIdentifier();
        }

        return destinationValueSetIdentifierLord.getValueSetIdentifier(
                        sourceValueSetIdentifier.getName() );
    }

    /**
     * One row of the value-set merge: the source set, the destination set it matched (if any), the
     * set the source's microblocks will finally use, and the flags that steer mergeValueSet.
     */
    public class MergingValueSetIdentifier
    {
        private ValueSetIdentifier sourceValueSetIdentifier;
        private ValueSetIdentifier conflictingValueSetIdentifier;
        /**
         * Starts equal to the source set and is replaced once mergeValueSet picks a target.
         */
        private ValueSetIdentifier finalValueSetIdentifier;

        /**
         * Starts true; only the same-locale defaults branch of doesConflictExist sets it to false.
         */
        private boolean createNewValueSet = true;
        private boolean conflictExists;
        private boolean save = true;
        private boolean areBothDefaultsOfSameLocale = false;
        /**
         * Display text built once in the constructor and returned by toString.
         */
        private String toString;

        public MergingValueSetIdentifier( ValueSetIdentifier originalValueSetIdentifier,
                                          ValueSetIdentifier conflictingValueSetIdentifier,
                                          LanguageInfo applicationLanguageInfo )
        {
            // Both identifiers must be set before doesConflictExist runs, because it reads them.
            this.conflictingValueSetIdentifier = conflictingValueSetIdentifier;
            sourceValueSetIdentifier = originalValueSetIdentifier;
            finalValueSetIdentifier = sourceValueSetIdentifier;
            this.conflictExists = doesConflictExist();
            toString = updateName( applicationLanguageInfo );
        }

        /**
         * Builds the name, the locale shown in the application's language, and the metric label.
         * Example: "Plant" with Locale.GERMANY shown in English gives "Plant German (Germany)
         * Non-Metric".
         */
        private String updateName( LanguageInfo applicationLanguageInfo )
        {
            return sourceValueSetIdentifier.getName() + " " +
                    sourceValueSetIdentifier.getLocale().getDisplayName( applicationLanguageInfo.getLocale() ) +
                    " " + ( sourceValueSetIdentifier.isMetric() ? "Metric" : "Non-Metric");
        }

        public String toString()
        {
            return toString;
        }

        /**
         * No match means no conflict, but a new set is still created. If at least one side is
         * non-default and the names are equal, a differing metric flag or locale is a conflict
         * needing a new set, and an identical pair is not. Any other pair, such as two defaults,
         * always conflicts; with equal locales it maps instead of creating.
         */
        private boolean doesConflictExist()
        {
            if( conflictingValueSetIdentifier == null )
            {
                createNewValueSet = true;
                return false;
            }
            else if( ( !sourceValueSetIdentifier.isDefault() || !conflictingValueSetIdentifier.isDefault() ) &&
                    sourceValueSetIdentifier.getName().equals( conflictingValueSetIdentifier.getName() ) )
            {
                // Example: "Plant" metric versus "Plant" non-metric in the same locale is a
                // conflict, so a new set is created.
                if( conflictingValueSetIdentifier.isMetric() != sourceValueSetIdentifier.isMetric() )
                {
                    createNewValueSet = true;
                    return true;
                }

                if( !conflictingValueSetIdentifier.getLocale().equals( sourceValueSetIdentifier.getLocale() ) )
                {
                    createNewValueSet = true;
                    return true;
                }
                return false;
            }
            else
            {
                if( sourceValueSetIdentifier.getLocale().equals( conflictingValueSetIdentifier.getLocale() ) )
                {
                    createNewValueSet = false;
                    areBothDefaultsOfSameLocale = true;
                }
                return true;
            }
        }


        public boolean hasConflict()
        {
            return conflictExists;
        }

        public boolean createNewValueSet()
        {
            return createNewValueSet;
        }

        public boolean areBothDefaultsOfSameLocale()
        {
            return areBothDefaultsOfSameLocale;
        }

        public String getNewValueSetName( List<MergingValueSetIdentifier> mergingValueSetIdentifiers,
                                          ValueSetIdentifierLord destinationValueSetIdentifierLord )
        {
            return generateUniqueName( sourceValueSetIdentifier.getName(), mergingValueSetIdentifiers,
                    destinationValueSetIdentifierLord );
        }

        public boolean isSaved()
        {
            return save;
        }

        public void setSaved( boolean save )
        {
            this.save = save;
        }

        public ValueSetIdentifier getSourceValueSetIdentifier()
        {
            return sourceValueSetIdentifier;
        }

        public ValueSetIdentifier getConflictingValueSetIdentifier()
        {
            return conflictingValueSetIdentifier;
        }

        public ValueSetIdentifier getFinalValueSetIdefIdentifier()
        {
            return finalValueSetIdentifier;
        }

        void setFinalValueSetIdentifier( ValueSetIdentifier finalValueSetIdentifier )
        {
            this.finalValueSetIdentifier = finalValueSetIdentifier;
        }

        /**
         * The base name is returned if no other saved entry has that source name and the
         * destination has no set of that name. Otherwise suffixes are tried from 2 upward until
         * one is free in both places. Example: "Plant" taken, so try "Plant2"; if that is taken
         * too, try "Plant3".
         */
        private String generateUniqueName( String baseName,
                                           List<MergingValueSetIdentifier> mergingValueSetIdentifiers,
                                           ValueSetIdentifierLord destinationValueSetIdentifierLord )
        {
            if( getValueSetIdentifierWithNewName( baseName, mergingValueSetIdentifiers ) == null )
            {
                if( destinationValueSetIdentifierLord.getValueSetIdentifier( baseName ) == null )
                {
                    return baseName;
                }
            }

            int index = 2;
            String testName = baseName + index;
            while(
                ( getValueSetIdentifierWithNewName( testName, mergingValueSetIdentifiers ) != null ) ||
                        ( destinationValueSetIdentifierLord.getValueSetIdentifier( testName ) != null ) )
            {
                testName = baseName + ( ++index );
            }

            return testName;
        }

        /**
         * Returns the first other saved entry whose source name equals soughtName, or null; the
         * loop condition stops at the first match. The entry itself and unsaved entries never
         * count.
         */
        private MergingValueSetIdentifier getValueSetIdentifierWithNewName( String soughtName,
                                                        List<MergingValueSetIdentifier> mergingValueSetIdentifiers )
        {
            MergingValueSetIdentifier matchingIdentifier = null;
            for( Iterator iterator = mergingValueSetIdentifiers.iterator();
                            iterator.hasNext() && matchingIdentifier == null; )
            {
                matchingIdentifier = (MergingValueSetIdentifier)iterator.next();
                if( ( matchingIdentifier == this ) || !matchingIdentifier.isSaved() ||
                                !matchingIdentifier.sourceValueSetIdentifier.getName().equals( soughtName ) )
                {
                    matchingIdentifier = null;
                }
            }

            return matchingIdentifier;
        }
    }

    /**
     * Keeps only saved, conflicting entries whose final name differs from the source name.
     * Non-conflicting entries are always dropped, so their source identifiers stay on the
     * microblocks unchanged.
     */
    private void removeUnmodifiedValueSets( List<MergingValueSetIdentifier> mergingValueSets )
    {
        for( Iterator<MergingValueSetIdentifier> iterator = mergingValueSets.iterator(); iterator.hasNext(); )
        {
            MergingValueSetIdentifier mergingValueSetIdentifier = iterator.next();
            if( ( !mergingValueSetIdentifier.hasConflict() || !mergingValueSetIdentifier.isSaved() ) ||
                            mergingValueSetIdentifier.getSourceValueSetIdentifier().getName().equals(
                                    mergingValueSetIdentifier.getFinalValueSetIdefIdentifier().getName() ) )
            {
                iterator.remove();
            }
        }
    }

    /**
     * Top-level microblocks are corrected first, then each multiblock's inner logic list is walked
     * recursively, so nested microblocks get the same swaps.
     */
    private void correctMergedValueSets( LogicList sourceLogicList,
                                         List<MergingValueSetIdentifier> mergingValueSets )
    {
        for( Iterator<Microblock> iterator = sourceLogicList.getMicroblocks().iterator(); iterator.hasNext(); )
        {
            Microblock microblock = iterator.next();
            correctValueSet( microblock, mergingValueSets );
        }

        for( Iterator<Multiblock> multiblockIterator = sourceLogicList.getMultiblocks().
                        iterator(); multiblockIterator.hasNext(); )
        {
            Multiblock multiblock = multiblockIterator.next();
            correctMergedValueSets( multiblock.getLogicBlock().getLogicList(), mergingValueSets );
        }
    }

    /**
     * Each remaining entry swaps its source identifier for its final one on this microblock,
     * applied in list order.
     */
    private void correctValueSet( Microblock microblock, List<MergingValueSetIdentifier> mergingValueSets )
    {
        for( Iterator<MergingValueSetIdentifier> iterator = mergingValueSets.iterator(); iterator.hasNext(); )
        {
            MergingValueSetIdentifier mergingValueSetIdentifier = iterator.next();
            microblock.swapValueSetIdentifierInstances(
                    mergingValueSetIdentifier.getSourceValueSetIdentifier(),
                    mergingValueSetIdentifier.getFinalValueSetIdefIdentifier() );
        }
    }

    /**
     * Copies into the destination every source graphic property whose microblock is found anywhere
     * in the source logic list, including inside nested multiblocks. The copies made are returned
     * in source order.
     */
    public static List<GraphicPropertyService.GraphicProperty> mergeGraphicProperties( LogicList sourceLogicList,
                                                         GraphicPropertyService.GraphicInfo sourceGraphicInfo,
                                                         GraphicPropertyService.GraphicInfo destinationGraphicInfo )
    {
        List<GraphicPropertyService.GraphicProperty> addedProperties =
                        new ArrayList<GraphicPropertyService.GraphicProperty>();
        for(Iterator<GraphicPropertyService.GraphicProperty> iterator =
                        sourceGraphicInfo.getGraphicProperties().iterator();
                    iterator.hasNext(); )
        {
            GraphicPropertyService.GraphicProperty graphicProperty = iterator.next();
            if( hasMicroblock( graphicProperty.getMicroblock(), sourceLogicList ) )
            {
                GraphicPropertyService.GraphicProperty addedGraphicProperty =
                                destinationGraphicInfo.addCopy( graphicProperty );
                addedProperties.add( addedGraphicProperty );
            }
        }

        return addedProperties;
    }

    /**
     * Depth-first search: checks the list's own microblocks, then recurses into each multiblock's
     * logic list, and returns false only after every level misses.
     */
    private static boolean hasMicroblock( Microblock soughtMicroblock, LogicList logicList )
    {
        if( logicList.getMicroblocks().contains( soughtMicroblock ) )
        {
            return true;
        }

        for( Iterator<Multiblock> iterator = logicList.getMultiblocks().iterator(); iterator.hasNext(); )
        {
            Multiblock multiblock = iterator.next();
            if( hasMicroblock( soughtMicroblock, multiblock.getLogicBlock().getLogicList() ) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Only builds and returns the editor for internationalized resources; no merging happens in
     * this call.
     */
    public MergeInternationalizedResourcesEditor mergeInternationalizationResources(
                                ControlProgram sourceControlProgram, ControlProgram destinationControlProgram )
    {
        return new MergeInternationalizedResourcesEditor( sourceControlProgram, destinationControlProgram,
                serviceDirector );
    }
}
