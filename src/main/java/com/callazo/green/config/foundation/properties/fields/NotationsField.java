/*
 * Holds a node's free-form notes as text, loaded from the node's notations attribute by initialize
 * and written back through NotationHelper by save. validate and save both record their outcome in
 * the shared error field, which getError reports. The only check is length; every character is
 * accepted. save tells UI observers to refresh when it fails or when it clears an earlier error.
 */
package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.commontree.NotationHelper;
import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;

import java.util.EnumSet;

public class NotationsField extends AbstractTextEditorCoreNodeField<CoreNode> implements TextEditorCoreNodeField<CoreNode>
{
    /**
     * Last error from validate or save; null means the most recent check or save succeeded.
     */
    private EditorFieldError error;

    public NotationsField(boolean enabled)
    {
        super( enabled, true );
    }


    public String getFieldName()
    {
        return "Notations";
    }


    public void initialize( CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor )
    {
        String notations = SiteBuilderUtility.getAttributeValue( coreNode, CoreNodeConstants.NOTATIONS );

        initialize( notations, propertiesEditor );
    }


    public EditorFieldError validate( String value )
    {
        // Clearing first keeps an error from an earlier, longer value from surviving a call that
        // passes.
        error = null;

        value.trim();

        // The limit is 12 * 1024 = 12288 characters, so a 12289-character value gets a Fatal error
        // and a 12288-character one returns null.
        if( value.length() > 12 * 1024 )
            error = new BasicEditorFieldError( "value length " + value.length() + " exceeds 'notations' limit " + (12 * 1024 ), ErrorLevel.Fatal );

        return error;
    }


    public EditorFieldError getError()
    {
        return error;
    }


    /**
     * Accepts every character; only the total length is limited, in validate.
     */
    public boolean isValidCharacter( char character )
    {
        return true;
    }


    public EditorFieldError save( CoreNode saveToNode )
    {
        // Captured before the save attempt so the refresh below can tell that an earlier error has
        // just been cleared.
        boolean previousHadAnError = (error != null);

        try
        {
            new NotationHelper().updateNotation( saveToNode, getValue() );
            // A successful write clears any error left by validate or an earlier save.
            error = null;
        }
        catch( CJDataValueException e )
        {
            e.printStackTrace();
            error = new BasicEditorFieldError( "Falied to save notes", ErrorLevel.Fatal );
        }

        // Observers hear about failures and recoveries but not a success that follows a success,
        // so the UI redraws only when the error state may have changed.
        if( (error != null) || previousHadAnError )
            editorFieldUIObserverLord.notifyStateUpdated();

        return error;
    }


    /**
     * Matches when the requested set includes the Notations type.
     */
    public boolean matchesCoreEditorFieldType( EnumSet<CoreEditorFieldTypes> types )
    {
        return types.contains( CoreEditorFieldTypes.Notations );
    }

}
