/*
 * Edits a node's reference name and, for a new editable node, keeps it derived from the display
 * name field. The constructor subscribes to that field, valueChanged regenerates the name from the
 * display text and makes it unique against the node recorded by initialize, and the first user
 * edit that changes the value unsubscribes it. save validates the name fully and, when an existing
 * node is renamed and links are affected, asks through ReferenceNameInteraction whether to clean
 * them up; Cancel turns into a warning instead of a write. The field can also be matched by text
 * search.
 */
package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.utility.CloneNodeHelper;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.advanced.ReferenceNameField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextMatchingResults;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextSearchCriteria;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.SearchableEditorField;
import com.callazo.green.toolscommon.utility.foundation.ReferenceNameValidator;

import java.util.EnumSet;

public class ReferenceNameCoreNodeField extends ReferenceNameField
        implements TextEditorCoreNodeField<CoreNode>, EditorField.EditorFieldValueChangeObserver,
                SearchableEditorField<BasicTextMatchingResults, BasicTextSearchCriteria>
{
    /**
     * True when editing a node being created; such nodes never prompt about link cleanup.
     */
    private boolean                       isNew;
    private ReferenceNameInteraction      referenceNameInteraction;
    private DisplayNameCoreNodeField      displayNameField;
    /**
     * Stays false unless initialize finds both a user preference for global names and a node that
     * qualifies.
     */
    private boolean                       useGlobalReferenceNames = false;
    /**
     * Node recorded by initialize and used as the context when the generated name is made unique.
     */
    private CoreNode                      coreNodeBeingEdited;

    @Override
    public String toString()
    {
        return "Reference Name: " + getValue() + dumpErrorForDebugPurposes();
    }


    /**
     * Callbacks through which the field asks the user about renames and learns their naming
     * preference.
     */
    public interface ReferenceNameInteraction
    {
        public static enum Answer {Yes, No, Cancel}


        public Answer promptUserToCleanupReferenceNameLinks( String originalName, String newName );

        public boolean prefersGlobalReferenceNames();
    }


    public ReferenceNameCoreNodeField( boolean isNew, boolean isEditable,
                                       ReferenceNameInteraction referenceNameInteraction,
                                       DisplayNameCoreNodeField displayNameField)
    {
        super( isEditable );

        this.isNew = isNew;
        this.referenceNameInteraction = referenceNameInteraction;
        this.displayNameField = displayNameField;

        // Only new editable nodes follow the display name; an existing node's name changes only
        // when edited directly.
        if( isNew && isEditable )
            displayNameField.addEditorFieldValueChangeObserver( this );
    }


    public void valueChanged()
    {
        synchronizeWithDisplayName( displayNameField.getValue() );
    }


    private void synchronizeWithDisplayName( String displayName )
    {
        // Builds a candidate from the display text, then makes it unique, so typing a display name
        // that collides with an existing reference name still gives a distinct value.
        String newReferenceName = referenceNameValidator.generateReferenceNameBasedOnText( displayName, useGlobalReferenceNames );

        newReferenceName = SiteBuilderUtility.generateUniqueReferenceName( newReferenceName, coreNodeBeingEdited );

        // Writes through setValueInternal, not this class's setValue, so the override that
        // unsubscribes from the display name is not called here.
        setValueInternal( newReferenceName, false );
    }


    protected ReferenceNameValidator createReferenceNameValidator()
    {
        return new CoreNodeReferenceNameValidator( getFieldName(), true );
    }


    public void initialize( CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor )
    {
        this.coreNodeBeingEdited = coreNode;

        String originalReferenceName = coreNode.getReferenceName();

        initialize( originalReferenceName, propertiesEditor );

        if( isNew && isEnabled() )
        {
            // Both conditions must hold for global names: the interaction prefers them and the
            // node is a candidate.
            if( referenceNameInteraction.prefersGlobalReferenceNames() )
                useGlobalReferenceNames = CloneNodeHelper.isCandidateForGlobalReferenceName( coreNode );

            // Fills the name once at startup from whatever display name is already present, before
            // any change event arrives.
            synchronizeWithDisplayName( displayNameField.getValue() );
        }
    }


    public String getFieldName()
    {
        return "Reference Name";
    }


    public boolean setValue( String newValue )
    {
        // Only a change to the value detaches the link; setting the same text again leaves the
        // display name still driving this field.
        boolean didChange = super.setValue( newValue );

        if( didChange )
            displayNameField.removeEditorFieldValueChangeObserver( this );

        return didChange;
    }


    public EditorFieldError save( CoreNode saveToNode )
    {
        boolean previousHadAnError = (error != null);

        String referenceName = getValue();

        // Full validation runs against the target node on every save, whatever validate returned
        // earlier.
        error = referenceNameValidator.validateReferenceNameFully( referenceName, saveToNode );

        if( error == null )
        {
            ReferenceNameInteraction.Answer answer = shouldCleanupReferenceNameLinks( saveToNode );

            // A cancelled prompt leaves the node untouched and reports a Warning, not a Fatal
            // error.
            if( answer == ReferenceNameInteraction.Answer.Cancel )
                error = new BasicEditorFieldError( "User Canceled", ErrorLevel.Warning );
            else
            {
                // Yes asks setReferenceName to clean up links; No renames without cleanup.
                boolean cleanupReferenceNameLinks = answer == ReferenceNameInteraction.Answer.Yes;

                saveToNode.setReferenceName( referenceName, cleanupReferenceNameLinks );
            }
        }

        // Same refresh rule as the other fields: notify on a new error or when an earlier one has
        // been cleared.
        if( (error != null) || previousHadAnError )
            editorFieldUIObserverLord.notifyStateUpdated();

        return error;
    }


    /**
     * Prompts only as a last resort: a new node, an unchanged name or unaffected links each return
     * No. For example, an existing node named AHU1 saved as AHU2 with affected links prompts with
     * AHU1 and AHU2, while saving it as AHU1 returns No.
     */
    private ReferenceNameInteraction.Answer shouldCleanupReferenceNameLinks( CoreNode coreNode )
    {
        if( isNew )
            return ReferenceNameInteraction.Answer.No;

        String referenceName = getValue();

        // Compares with the node's current name, so a name restored to its saved value causes no
        // prompt.
        if( coreNode.getReferenceName().equals( referenceName ) )
            return ReferenceNameInteraction.Answer.No;

        if( !coreNode.areUserMaintainedLinksAffectedByRename() )
            return ReferenceNameInteraction.Answer.No;

        return referenceNameInteraction.promptUserToCleanupReferenceNameLinks( getOriginalValue(), referenceName );
    }


    public boolean matchesCoreEditorFieldType( EnumSet<CoreEditorFieldTypes> types )
    {
        return types.contains( CoreEditorFieldTypes.ReferenceName );
    }


    /**
     * Returns null when the criteria skip this field or the text does not match; otherwise returns
     * the field name with the current value.
     */
    public BasicTextMatchingResults matches( BasicTextSearchCriteria searchCriteria )
    {
        if( searchCriteria.shouldSearch( this ) )
        {
            if( searchCriteria.isTextuallyAMatch( getValue() ) )
                return new BasicTextMatchingResults( getFieldName(), getValue() );
        }

        return null;
    }

}
