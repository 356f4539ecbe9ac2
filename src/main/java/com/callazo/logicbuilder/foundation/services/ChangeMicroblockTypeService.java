package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.CollisionDetection;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactoryInteractionAdapter;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.MicroblockDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldPieceInterface;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

public class ChangeMicroblockTypeService {
    private ServiceDirector serviceDirector;
    private Foundation.ApplicationContext applicationContext;

    /**
     * Replaces originalMicroblock with a new microblock of newDefinition's type. Sets all compatible properties as well
     * as putting as much of the edit order and graphic properties onto the new microblock as possible.
     * <p/>
     * Adds the microblock into parentLogicBlock.
     * <p/>
     * @return The newly created microblock. Null on failure.
     */
    public Microblock changeMicroblockType( Microblock originalMicroblock,
                                            MicroblockDefinition newDefinition,
                                            LogicBlock parentLogicBlock,
                                            List<Multiblock> multiblockHeritage,
                                            ControlProgram controlProgram,
                                            LanguageInfo applicationLanguageInfo,
                                            EditorInteraction editorInteraction,
                                            ChangeTypeInteraction changeTypeInteraction )
    {
        // The editor info is built for this program's interaction; the other arguments are taken
        // from controlProgram, which also serves as the menu order container.
        DisplayedFieldEditorInfo displayedFieldEditorInfo = DisplayedFieldEditorInfo.create(
                editorInteraction, controlProgram, true, null );

        return changeMicroblockType( originalMicroblock,
                                     newDefinition,
                                     controlProgram.getUndoLord( ),
                                     parentLogicBlock,
                                     multiblockHeritage,
                                     controlProgram.getValueSetLord( ),
                                     displayedFieldEditorInfo,
                                     controlProgram.getResourceDirector( ),
                                     controlProgram,
                                     controlProgram.getGraphicInfo( ),
                                     applicationLanguageInfo,
                                     changeTypeInteraction,
                                     controlProgram );
    }

    /**
     * Replaces originalMicroblock with a new microblock of newDefinition's type. Sets all compatible properties as well
     * as putting as much of the edit order and graphic properties onto the new microblock as possible.
     * <p/>
     * Adds the microblock into parentLogicBlock.
     * <p/>
     * @return The newly created microblock, or originalMicroblock if the type is unchanged. Null on failure.
     */
    public Microblock changeMicroblockType( Microblock originalMicroblock,
                                            MicroblockDefinition newDefinition,
                                            UndoList undoList,
                                            LogicBlock parentLogicBlock,
                                            List<Multiblock> multiblockHeritage,
                                            ValueSetIdentifierLord valueSetIdentifierLord,
                                            DisplayedFieldEditorInfo displayedFieldEditorInfo,
                                            ResourceDirector resourceDirector,
                                            RnetMenuOrderContainer rnetMenuOrderContainer,
                                            GraphicPropertyService.GraphicInfo graphicInfo,
                                            LanguageInfo applicationLanguageInfo,
                                            ChangeTypeInteraction changeTypeInteraction,
                                            ControlProgram controlProgram )
    {
        // Compares identity, not equality. If the definition is the same, the original is returned
        // without deleting it, adding a new one or recording any undo.
        if( newDefinition == originalMicroblock.getMicroblockDefinition() )
            return originalMicroblock;

        ChangeMicroblockTypeEditor editor = new ChangeMicroblockTypeEditor( );

        return editor.changeType( originalMicroblock,
                                  newDefinition,
                                  undoList,
                                  parentLogicBlock,
                                  multiblockHeritage,
                                  valueSetIdentifierLord,
                                  displayedFieldEditorInfo,
                                  resourceDirector,
                                  rnetMenuOrderContainer,
                                  graphicInfo,
                                  applicationLanguageInfo,
                                  changeTypeInteraction,
                                  controlProgram );

    }


    public ChangeMicroblockTypeService( ServiceDirector serviceDirector,
                                        Foundation.ApplicationContext applicationContext )
    {
        this.serviceDirector = serviceDirector;
        this.applicationContext = applicationContext;
    }

    /**
     * The category passed along with each message given to ChangeTypeInteraction.reportError.
     */
    public enum ErrorType
    {
        Collision, Unknown, NoCompatibleTypes
    }

    public interface ChangeTypeInteraction
    {
        /**
         * reportError will be called when an error occurs.
         *
         * @param message A descriptive message describing the problem.
         */
        void reportError( String message,
                          ErrorType errorType );
    }

    /**
     * Whether a microblock has any input and any output receptacles. This decides how the
     * replacement is aligned.
     */
    private class JustificationInfo
    {
        private boolean hasInputs;
        private boolean hasOutputs;
    }

    /**
     * The Editor for the undo-able service.
     */
    private class ChangeMicroblockTypeEditor
    {
        private Point originalLocation;
        private Dimension originalSize;
        private JustificationInfo originalMicroblockJustificationInfo;
        private Microblock originalMicroblock, newMicroblock;
        private LogicBlock parentLogicBlock;
        private int originalEditOrderIndex;
        private List<Multiblock> multiblockHeritage;
        private DisplayedFieldEditorInfo displayedFieldEditorInfo;
        private ControlProgram controlProgram;
        private ValueSetIdentifierLord valueSetIdentifierLord;
        private ResourceDirector resourceDirector;
        private RnetMenuOrderContainer rnetMenuOrderContainer;
        private GraphicPropertyService.GraphicInfo graphicInfo;
        private LanguageInfo applicationLanguageInfo;
        private ChangeTypeInteraction changeTypeInteraction;
        private MicroblockDefinition newDefinition;
        private GraphicPropertiesForMicroblockEditor originalGraphicPropertiesEditor;
        private CompoundMemento mainParentCompoundMemento;
        private CompoundMemento addDeleteCompoundMemento;

        /**
         * Captures the original's location, size and receptacle layout before the change, because
         * they are read only after the original has been deleted.
         */
        private Microblock changeType( Microblock originalMicroblock,
                                       MicroblockDefinition newDefinition,
                                       UndoList undoList,
                                       LogicBlock parentLogicBlock,
                                       List<Multiblock> multiblockHeritage,
                                       ValueSetIdentifierLord valueSetIdentifierLord,
                                       DisplayedFieldEditorInfo displayedFieldEditorInfo,
                                       ResourceDirector resourceDirector,
                                       RnetMenuOrderContainer rnetMenuOrderContainer,
                                       GraphicPropertyService.GraphicInfo graphicInfo,
                                       LanguageInfo applicationLanguageInfo,
                                       ChangeTypeInteraction changeTypeInteraction,
                                       ControlProgram controlProgram )
        {
            this.originalMicroblock = originalMicroblock;
            this.newDefinition = newDefinition;
            this.parentLogicBlock = parentLogicBlock;
            this.multiblockHeritage = multiblockHeritage;
            this.valueSetIdentifierLord = valueSetIdentifierLord;
            this.displayedFieldEditorInfo = displayedFieldEditorInfo;
            this.resourceDirector = resourceDirector;
            this.rnetMenuOrderContainer = rnetMenuOrderContainer;
            this.graphicInfo = graphicInfo;
            this.applicationLanguageInfo = applicationLanguageInfo;
            this.changeTypeInteraction = changeTypeInteraction;
            this.controlProgram = controlProgram;

            // The location and size are read now. After the delete, the original's geometry is no
            // longer used for placement.
            originalLocation = originalMicroblock.getLocation( );
            originalSize = originalMicroblock.getSize( );
            originalMicroblockJustificationInfo = determineJustificationInfo( originalMicroblock );

            return performChange( undoList, parentLogicBlock );
        }

        /**
         * Here's the meat of the change algorithm.
         *
         * @return The new microblock, or null on failure.
         */
        private Microblock performChange( UndoList undoList,
                                          LogicBlock parentLogicBlock )
        {
            // We'll need the original edit order info for setting edit order for the new microblock
            EditOrderEditor editOrderEditor
                    = serviceDirector.getService( OrderedMicroblockListService.class )
                                  .createEditor( parentLogicBlock,
                                                 ChangeMicroblockTypeService.this.serviceDirector,
                                                 valueSetIdentifierLord.getDefaultValueSetIdentifier( ),
                                                 displayedFieldEditorInfo,
                                                 controlProgram );

            // The index must be read before the delete, because afterwards the original is no
            // longer in the edit order. An index of -1 later makes setEditOrderInternal leave the
            // order alone.
            originalEditOrderIndex = editOrderEditor.getIndexOf( originalMicroblock );

            // Create the graphic properties editor for the graphic info
            originalGraphicPropertiesEditor
                    = serviceDirector.getService( GraphicPropertyService.class )
                                  .createGraphicPropertyEditorForMicroblock( graphicInfo,
                                                                             displayedFieldEditorInfo
                                                                                     .getModifiable( ),
                                                                             displayedFieldEditorInfo
                                                                                     .getLockedFromUser( ),
                                                                             originalMicroblock,
                                                                             multiblockHeritage,
                                                                             applicationLanguageInfo );

            // Get the graphic-properties from the old microblock, so we can set them for the new one
            List<GraphicPropertyService.GraphicProperty> selectedPropertiesForGraphics = getOriginalPropertiesForGraphics( );

            // Create the memento before we start building the microblock so that when we remove it, we can
            // restore everything to the original state quickly and easily (that is, by reversing the memento)
            mainParentCompoundMemento = new ChangeTypeCompoundMemento( multiblockHeritage,
                                                                       displayedFieldEditorInfo,
                                                                       originalMicroblock,
                                                                       newDefinition
                                                                               .getDisplayNameResourceKey( ),
                                                                       selectedPropertiesForGraphics,
                                                                       graphicInfo,
                                                                       applicationLanguageInfo );

            // Create a new compound memento in order to delete and add the microblocks, but to surpress recording
            // all of the props, edit order, etc that are set in the add editor. (Those will be recorded
            // or re-recorded by the mainParentCompoundMemento.)
            addDeleteCompoundMemento = new CompoundMemento( mainParentCompoundMemento );
            // Reversing makes the delete and add steps undo in the opposite order to how they were
            // recorded, so on restore the new microblock is removed before the original is put
            // back. The memento is nested under mainParentCompoundMemento, so undoing the whole
            // change also undoes the delete and add.
            addDeleteCompoundMemento.reverseMementos( );

            // Delete the old microblock
            if( !deleteOldMicroblock( ) )
                return null;

            // add the new microblock, i.e., just add it without setting any props; we'll do those after that's done
            newMicroblock = addNewMicroblock( );

            if( newMicroblock == null )
                return null;

            copyProperties( );

            // Runs after copyProperties, so the new microblock gets the original's position in the
            // edit order. The undo memento goes into mainParentCompoundMemento, not the add/delete
            // memento, so it is part of the single undo step.
            setEditOrder( newMicroblock, originalMicroblock, mainParentCompoundMemento );

            setPropertiesForGraphics( selectedPropertiesForGraphics );

            // We can now record the fact that all the stuff in the main memento is OK to undo
            mainParentCompoundMemento.operationComplete( undoList );

            return newMicroblock;
        }

        private boolean deleteOldMicroblock( )
        {
            DeleteService deleteService
                    = serviceDirector.getService( DeleteService.class );

            return deleteService.delete( addDeleteCompoundMemento,
                                         parentLogicBlock,
                                         new LogicListInstance( originalMicroblock ),
                                         displayedFieldEditorInfo.getModifiable( ),
                                         displayedFieldEditorInfo.getEditorInteraction( ),
                                         resourceDirector,
                                         graphicInfo,
                                         rnetMenuOrderContainer );
        }

        /**
         * Creates the new microblock with the add editor, recording into addDeleteCompoundMemento.
         * Properties are not set here; they are copied later into the main memento. Returns null,
         * after restoring the original and reporting the error, when there is a collision or the
         * add fails.
         */
        private Microblock addNewMicroblock( )
        {
            ValueSetIdentifier defaultValueSetIdentifier = valueSetIdentifierLord.getDefaultValueSetIdentifier( );
            // The cast assumes this definition's add editor is an AddMicroblockEditor.
            AddMicroblockEditor addMicroblockEditor =
                    (AddMicroblockEditor) newDefinition.createAddEditor( serviceDirector,
                                                                         true,
                                                                         addDeleteCompoundMemento,
                                                                         parentLogicBlock,
                                                                         displayedFieldEditorInfo
                                                                                 .getEditorInteraction( ),
                                                                         displayedFieldEditorInfo
                                                                                 .getModifiable( ),
                                                                         defaultValueSetIdentifier,
                                                                         resourceDirector,
                                                                         graphicInfo,
                                                                         applicationContext,
                                                                         rnetMenuOrderContainer,
                                                                         controlProgram );

            Point newLocation = determineNewLocation( addMicroblockEditor );

            // A non-null result means the new microblock's footprint at newLocation overlaps other
            // objects. The check runs while the original has already been deleted, so only the
            // original's neighbours can collide.
            CollisionDetection.CollisionResults results = addMicroblockEditor.setWayPoint( newLocation );

            // If there are collisions, we just report an error to the user and bail
            if( results != null )
            {
                // The delete has already been recorded in addDeleteCompoundMemento, so restoring
                // it here puts the original microblock back before returning null. Without it, a
                // failed change would leave the logic block with the original gone and nothing in
                // its place. mainParentCompoundMemento is never completed on this path, so no undo
                // entry is recorded.
                addDeleteCompoundMemento.restore( null, displayedFieldEditorInfo.getModifiable( ) );
                changeTypeInteraction.reportError( "The new microblock doesn't fit in the same space as the existing one and " +
                                                   "collides with other objects. Make some room around this microblock " +
                                                   "and try again.",
                                                   ErrorType.Collision );
                return null;
            }

            // The reference name is set before the add so the new microblock takes over the
            // original's name. This only works because the original has already been deleted.
            addMicroblockEditor.setReferenceName( originalMicroblock.getReferenceName( ) );

            Microblock newMicroblock = addMicroblockEditor.addMicroblockAtLocation( newLocation );

            if( newMicroblock == null )
            {
                // Same recovery as the collision case: undo the delete, and any partial add, so a
                // failure leaves the program as it was.
                addDeleteCompoundMemento.restore( null, displayedFieldEditorInfo.getModifiable( ) );
                changeTypeInteraction.reportError( "Unexpected error. Failed to change microblock type.",
                                                   ErrorType.Unknown );
                return null;
            }

            return newMicroblock;
        }


        /**
         * Determine where the new microblock should be placed, with some regard to keeping the
         * microblock near it's previous location. Total hack, but at least it's not in
         * the middle of a bunch of other microblocks.
         */
        private Point determineNewLocation( AddMicroblockEditor addMicroblockEditor )
        {
            int x, y;

            JustificationInfo newMicroblockJustificationInfo
                    = determineJustificationInfo( addMicroblockEditor.getMicroblockBeforeBeingAdded( ) );

            // Right-justify when both microblocks have outputs and at least one of them
            // has no inputs, so that the output lines stay where they were
            boolean isRightJustified = newMicroblockJustificationInfo.hasOutputs &&
                                       originalMicroblockJustificationInfo.hasOutputs &&
                                       ( !newMicroblockJustificationInfo.hasInputs ||
                                         !originalMicroblockJustificationInfo.hasInputs );

            int rightAdjustment = 0;

            if( isRightJustified )
            {
                // Move to the right until the right side of the new microblock lines up
                // with the right side of the old microblock
                x = ( originalLocation.x + originalSize.width ) - addMicroblockEditor.getMicroblockSize( ).width;

                // Adjust by the receptacle line size when only the new microblock has outputs
                if( ( newMicroblockJustificationInfo.hasOutputs && !originalMicroblockJustificationInfo.hasOutputs ) )
                    rightAdjustment += 8;
                else
                    // See if the new microblock doesn't need to push to the right because it
                    // doesn't have receptacle lines on the outputs but the old one does
                if( originalMicroblockJustificationInfo.hasOutputs && !newMicroblockJustificationInfo.hasOutputs )
                    rightAdjustment -= 8;
            }
            else
            {
                x = originalLocation.x;
            }

            // The inputs are offset on the left by the receptacle line, so adjust to make
            // space for the standard receptacle line
            if( newMicroblockJustificationInfo.hasInputs && !originalMicroblockJustificationInfo.hasInputs )
                rightAdjustment -= 8;

            else
                // See if the new microblock doesn't need to push to the right because it
                // doesn't have receptacle lines on the inputs but the old one does
            if( originalMicroblockJustificationInfo.hasInputs && !newMicroblockJustificationInfo.hasInputs )
                rightAdjustment += 8;

            x += rightAdjustment;
            // The vertical position is always kept as it was; only x is adjusted.
            y = originalLocation.y;

            return new Point( x, y );
        }

        /**
         * Runs once for each value set, so values are carried over for every set, not just the
         * default one.
         */
        private void copyProperties( )
        {
            List<ValueSetIdentifier> valueSetIdentifiers = valueSetIdentifierLord.getValueSetIdentifiers( );

            for( ValueSetIdentifier valueSetIdentifier : valueSetIdentifiers )
            {
                copyPropertiesForValueSet( valueSetIdentifier );
            }
        }

        /**
         * Fills one value set. Only fields that exist on both definitions are set, and a value is
         * set only if it passes the new field's validation. Anything else keeps the new
         * microblock's default without reporting an error.
         */
        private void copyPropertiesForValueSet( final ValueSetIdentifier valueSetIdentifier )
        {
            // create a property editor on the new microblock
            final MicroblockDisplayedFieldEditor propertyFieldEditor
                    = (MicroblockDisplayedFieldEditor) newMicroblock.getMicroblockDefinition( )
                                   .createDisplayedFieldEditor( displayedFieldEditorInfo,
                                                                parentLogicBlock.getLogicList( ),
                                                                newMicroblock,
                                                                mainParentCompoundMemento,
                                                                serviceDirector,
                                                                valueSetIdentifier );

            // In order to set the values in that editor, we build the display fields...
            propertyFieldEditor.buildEditorUI( new DisplayedFieldFactoryInteractionAdapter( ) );

            originalMicroblock.getMicroblockDefinition( )
                              .visitPropertyDisplayedFields(
                                      new MicroblockDefinition.PropertyDisplayedFieldVisitor( )
                                      {
                                          @Override
                                          public void visitProperty( PropertyDisplayedFieldPieceInterface
                                                                             propertyDisplayedFieldPiece )
                                          {
                                              // Find out if there is a converted, matching Path
                                              Path originalPath = propertyDisplayedFieldPiece.getPropertyPath( );

                                              Path convertedPath
                                                      = convertPath( originalPath );

                                              if( convertedPath != null )
                                              {
                                                  // Get the matching display field on the new microblock
                                                  PropertyDisplayedField newField
                                                          = propertyFieldEditor
                                                                    .getPropertyDisplayedField( convertedPath );

                                                  if( newField != null )
                                                  {
                                                      // Get the displayed value from the original microblock
                                                      String oldValue = originalMicroblock
                                                              .getPropertyValue( originalPath, valueSetIdentifier );

                                                      // A null value means the original has nothing to
                                                      // copy for this path in this value set, so the new
                                                      // default stays.
                                                      if( oldValue != null )
                                                      {
                                                          // Try to set the value the same as the old microblock's
                                                          // value into the display field on the new microblock
                                                          DisplayedFieldError error
                                                                  = newField.validate( oldValue,
                                                                                       newField.getEditorType( ) );

                                                          // If there's no error, set the values in the editor
                                                          if( error == null )
                                                          {
                                                              newField.setValue( oldValue );
                                                          }
                                                      }
                                                  }
                                              }
                                          }
                                      }
                              );
        }

        /**
         * Only selected properties are returned, in editor order. The list is shared with the
         * memento, which uses it to restore.
         */
        private List<GraphicPropertyService.GraphicProperty>
        getOriginalPropertiesForGraphics( )
        {
            List<GraphicPropertyService.GraphicProperty> selectedPropertiesForGraphics
                    = new ArrayList<>( );

            for( GraphicPropertiesForMicroblockEditor.EditableGraphicProperty editableGraphicProperty
                    : originalGraphicPropertiesEditor.getEditablePropertyInfo( false ) )
            {
                if( editableGraphicProperty.isSelected( ) )
                {
                    GraphicPropertyService.GraphicProperty graphicProperty
                            = editableGraphicProperty.convertToGraphicProperty( );

                    selectedPropertiesForGraphics.add( graphicProperty );
                }
            }

            return selectedPropertiesForGraphics;
        }

        private void setPropertiesForGraphics(
                List<GraphicPropertyService.GraphicProperty> selectedPropertiesForGraphics )
        {
            // Create the graphic properties editor for the new graphic info
            GraphicPropertiesForMicroblockEditor newGraphicPropertiesEditor
                    = serviceDirector.getService( GraphicPropertyService.class )
                                  .createGraphicPropertyEditorForMicroblock( graphicInfo,
                                                                             displayedFieldEditorInfo
                                                                                     .getModifiable( ),
                                                                             displayedFieldEditorInfo
                                                                                     .getLockedFromUser( ),
                                                                             newMicroblock,
                                                                             multiblockHeritage,
                                                                             applicationLanguageInfo );

            // Put the originally selected graphic properties into the editor and save it
            for( GraphicPropertyService.GraphicProperty graphicProperty : selectedPropertiesForGraphics )
            {
                // The convertPath method should return a path in the new definition that serves the same
                // function or is the same property as the original path. If that's not possible, we
                // just skip this property and go on to the next one.
                Path convertedPath
                        = convertPath( graphicProperty.getPath( ) );

                // Properties with no equivalent on the new type are dropped. The original keeps
                // them in the memento for undo.
                if( convertedPath != null )
                {
                    GraphicPropertiesForMicroblockEditor.EditableGraphicProperty graphicPropertyFromPath
                            = newGraphicPropertiesEditor
                                      .getGraphicPropertyFromPath( convertedPath );

                    if( graphicPropertyFromPath != null )
                        graphicPropertyFromPath.copyValuesFromGraphicProperty( graphicProperty );
                }
            }

            // Actually save the graphic property editor into the graphic info.
            // The convertPath path plus this copy procedure results in a graphic info that
            // may not be an exact copy of the original graphicinfo (paths and properties
            // may have been lost or changed).
            newGraphicPropertiesEditor.save( );
        }

        /**
         * Given an original Path in the microblock being changed, return a Path
         * "equivalent" to the original path if the path or a similar path can be
         * found in newMicroblock's microblock definition.
         *
         * @param originalPath This Path is the to-be-copied property's path
         * @return A new path in the definition of newMicroblock.
         * If the path is not a member of newMicroblock's definition,
         * returns null.
         */
        private Path convertPath( Path originalPath )
        {
            // First, if the original property has a GQL expression, ask the new
            // microblock definition for the path matching that expression.

            GQLProperty gqlProperty = originalMicroblock.getGQLProperty( originalPath, true );

            if( gqlProperty != null && gqlProperty.hasGQL( ) )
            {
                Path convertedPath =
                        newMicroblock.getMicroblockDefinition( )
                                     .getPathFromGQL( gqlProperty.gqlExpression );

                if( convertedPath != null )
                    return convertedPath;
            }

            // If we can't handle the property by its GQL expression, check the definition for that
            // path, and if it exists, use it
            if( newMicroblock.getMicroblockDefinition( ).getPropertyInfo( originalPath, false ) != null )
            {
                return originalPath;
            }

            // No equivalent exists, so callers skip the property.
            return null;
        }

        // Note: This is not the service we're trying to create, although it is used by that service. See setEditOrderInternal for that.
        private void setEditOrder( final Microblock newMicroblock,
                                   final Microblock originalMicroblock,
                                   final UndoList localUndoList )
        {
            setEditOrderInternal( newMicroblock,
                                  originalEditOrderIndex, parentLogicBlock,
                                  valueSetIdentifierLord,
                                  displayedFieldEditorInfo, controlProgram );

            // Create and add an undo-able action for FUTURE changes to the edit order, making sure
            // to set the original microblock to the new microblock as well
            localUndoList.add(
                    new Memento( )
                    {
                        @Override
                        public void restore( UndoList undoList, Modifiable modifiable )
                        {
                            setEditOrder( originalMicroblock, newMicroblock, undoList );
                        }

                        @Override
                        public String getDescription( LanguageInfo languageInfo )
                        {
                            return "Undoing edit order change";
                        }
                    }
            );
        }

        /**
         * @param microblock A microblock in question
         * @return whether it has input and output receptacles
         */
        private JustificationInfo determineJustificationInfo( Microblock microblock )
        {
            JustificationInfo justificationInfo = new JustificationInfo( );

            // Only whether the counts are non-zero matters; the number of receptacles plays no
            // part in the placement.
            justificationInfo.hasInputs = microblock.getInputReceptacles( ).size( ) > 0;
            justificationInfo.hasOutputs = microblock.getOutputReceptacles( ).size( ) > 0;

            return justificationInfo;
        }
    }

    /**
     * The top-level undo step for a type change. Besides its sub-mementos, it reapplies the
     * original's selected graphic properties after they have been restored.
     */
    private class ChangeTypeCompoundMemento extends CompoundMemento
    {
        private Microblock originalMicroblock;
        private String newMicroblockTypeDisplayNameKey;
        private List<GraphicPropertyService.GraphicProperty> selectedPropertiesForGraphics;
        private LanguageInfo applicationLanguageInfo;
        private List<Multiblock> multiblockHeritage;
        private DisplayedFieldEditorInfo displayedFieldEditorInfo;
        private GraphicPropertyService.GraphicInfo graphicInfo;

        private ChangeTypeCompoundMemento( List<Multiblock> multiblockHeritage,
                                           DisplayedFieldEditorInfo displayedFieldEditorInfo,
                                           Microblock originalMicroblock,
                                           String newMicroblockTypeDisplayNameKey,
                                           List<GraphicPropertyService.GraphicProperty> selectedPropertiesForGraphics,
                                           GraphicPropertyService.GraphicInfo graphicInfo,
                                           LanguageInfo applicationLanguageInfo )
        {
            this.applicationLanguageInfo = applicationLanguageInfo;
            this.multiblockHeritage = multiblockHeritage;
            this.graphicInfo = graphicInfo;
            this.displayedFieldEditorInfo = displayedFieldEditorInfo;
            this.originalMicroblock = originalMicroblock;
            this.newMicroblockTypeDisplayNameKey = newMicroblockTypeDisplayNameKey;
            this.selectedPropertiesForGraphics = selectedPropertiesForGraphics;
        }

        @Override
        public String getDescription( LanguageInfo languageInfo )
        {
            // Uses the language passed in for display, not the application language kept for
            // graphic editing.
            return "Changed microblock type from '" + languageInfo.getText( originalMicroblock.getDisplayNameKey( ) ) +
                   "' to '" + languageInfo.getText( newMicroblockTypeDisplayNameKey ) + "'";
        }

        @Override
        public void restore( UndoList undoList, Modifiable modifiable )
        {
            // Restoring the sub-mementos first puts the original microblock back, so the graphic
            // editor below can find it again.
            super.restore( undoList, modifiable );

            restorePropertiesForGraphics( );
        }

        /**
         * The paths are the original microblock's own paths, so they are looked up without any
         * conversion. A path that is no longer found is only printed and then skipped.
         */
        private void restorePropertiesForGraphics( )
        {
            // Create the graphic properties editor for the original microblock
            GraphicPropertiesForMicroblockEditor graphicPropertiesEditor
                    = serviceDirector.getService( GraphicPropertyService.class )
                                  .createGraphicPropertyEditorForMicroblock( graphicInfo,
                                                                             displayedFieldEditorInfo
                                                                                     .getModifiable( ),
                                                                             displayedFieldEditorInfo
                                                                                     .getLockedFromUser( ),
                                                                             originalMicroblock,
                                                                             multiblockHeritage,
                                                                             applicationLanguageInfo );

            for( GraphicPropertyService.GraphicProperty graphicProperty : selectedPropertiesForGraphics )
            {
                GraphicPropertiesForMicroblockEditor.EditableGraphicProperty graphicPropertyFromPath
                        = graphicPropertiesEditor.getGraphicPropertyFromPath( graphicProperty.getPath( ) );

                if( graphicPropertyFromPath != null )
                    graphicPropertyFromPath.copyValuesFromGraphicProperty( graphicProperty );
                else
                    System.out.println( "missing old graphic property at ' " + graphicProperty.getPath( ) + "'" );
            }
        }
    }

    /**
     * This is the internal edit order setting facility of the change microblock type service. Note that this is different
     * from simply the EditOrderEditor itself, and serves only to set the edit order index.
     * WARNING: Never set an edit order without setting an Undo Memento.
     *
     * @param microblock              microblock to move
     * @param index                   where to move to; -1 leaves the edit order unchanged
     */
    private void setEditOrderInternal( Microblock microblock,
                                       int index,
                                       LogicBlock parentLogicBlock,
                                       ValueSetIdentifierLord valueSetIdentifierLord,
                                       DisplayedFieldEditorInfo displayedFieldEditorInfo,
                                       ControlProgram controlProgram )
    {
        // -1 is what getIndexOf gave when the original was not in the edit order. In that case the
        // order is left unchanged.
        if( index == -1 )
            return;

        EditOrderEditor editOrderEditor
                = serviceDirector.getService( OrderedMicroblockListService.class )
                              .createEditor( parentLogicBlock,
                                             serviceDirector,
                                             valueSetIdentifierLord.getDefaultValueSetIdentifier( ),
                                             displayedFieldEditorInfo,
                                             controlProgram );

        editOrderEditor.setIndexOf( microblock, index );
        // The edit is committed here. Callers must record the undo themselves, as setEditOrder
        // does.
        editOrderEditor.endEdit( true );
    }
}
