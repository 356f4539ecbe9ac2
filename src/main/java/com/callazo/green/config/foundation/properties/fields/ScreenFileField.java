/*
 * Lets the user pick a hardware device's screen file from available paths, or type any value. The
 * screen type decides where the list comes from: screen file paths for WebCTRL, kpd paths for
 * InterOp. Blank input is stored as an empty string. save writes the name and then a permission
 * marker read from that file, using an empty marker when the read throws.
 */
package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.common.CJException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.utility.ScreenFileHelper;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;

import java.util.ArrayList;
import java.util.List;

public class ScreenFileField
    extends AbstractEnumerationEditorCoreNodeField<String,
        ScreenFileField.ScreenFileChoice, CoreHWDevice
        >
{
    private ScreenType screenType;


    /**
     * Wraps one path string; toString returns that string, so the displayed text and the stored
     * value are identical.
     */
    public class ScreenFileChoice implements EnumerationEditorField.EnumerationChoice<String>
    {
        private String value;


        public ScreenFileChoice( String value )
        {
            this.value = value;
        }


        public String getValue()
        {
            return value;
        }


        public String toString()
        {
            return value;
        }
    }

    public static enum ScreenType {WebCTRL, InterOp}

    public ScreenFileField( boolean enabled, ScreenType screenType )
    {
        super( enabled );

        this.screenType = screenType;
    }


    public String getFieldName()
    {
        return "Screen File";
    }


    public void initialize( CoreHWDevice coreNode, PropertiesCoreNodeEditor propertiesEditor )
    {
        String fileName = coreNode.getScreenFileName();

        // A null name reaches initializeFromInternalValue unchanged; only whitespace-only names
        // such as "   " become "".
        if( fileName != null )
            if( fileName.trim().equals( "" ) )
                fileName = "";

        initializeFromInternalValue( fileName, propertiesEditor );
    }


    public EditorFieldError save( CoreHWDevice saveToNode )
    {
        String value = getValueOfCurrentChoice();

        saveToNode.setScreenFileName( value, true );

        try
        {
            // Saves the marker derived from the chosen file so it stays paired with the name
            // written just above.
            saveToNode.setScreenFilePermissionMarker( ScreenFileHelper.getPermissionMarkerFromFile( value ), true );
        }
        catch( CJException e )
        {
            // When the marker can't be read, an empty marker is stored rather than the one left
            // from the previous file.
            saveToNode.setScreenFilePermissionMarker( "", true );
        }

        return null;
    }


    protected List<ScreenFileChoice> buildChoiceList()
    {
        List<ScreenFileChoice> choices = new ArrayList<ScreenFileChoice>();

        List<String> list;

        // Any value other than WebCTRL, including InterOp, reads the kpd list.
        if( screenType == ScreenType.WebCTRL )
            list = ScreenFileHelper.getAvailableScreenFilePaths();
        else
            list = ScreenFileHelper.getAvailableKpdPaths();

        for( String screenPaths : list )
        {
            choices.add( new ScreenFileChoice( screenPaths ) );
        }

        return choices;
    }


    @Override
    public ScreenFileChoice createChoiceFromTextualValue( String value )
    {
        // Null and whitespace-only text both become "", so every choice holds a non-null value.
        // Other text is kept untrimmed, so " a.view " stays as typed.
        if( value == null )
            value = "";
        else
        {
            if( value.trim().equals( "" ) )
                value = "";
        }

        return new ScreenFileChoice( value );
    }


    /**
     * Applies the same normalization as textual input, so values loaded from the node and values
     * typed by the user compare alike.
     */
    public ScreenFileChoice createChoiceFromInternalValue( String value )
    {
        if( value == null )
            value = "";
        else
        {
            if( value.trim().equals( "" ) )
                value = "";
        }

        return new ScreenFileChoice( value );
    }


    /**
     * Performs no check; any typed or chosen path is accepted.
     */
    protected EditorFieldError validate()
    {
        return null;
    }


    public boolean canEnterAnyValue()
    {
        return true;
    }

}
