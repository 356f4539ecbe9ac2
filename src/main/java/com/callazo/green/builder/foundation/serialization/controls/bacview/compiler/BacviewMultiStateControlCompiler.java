/*
 * Compiles a multi-state control into a single select parse object in metadata, bound to the
 * control's microblock path and carrying its values as options, with the placeholder as its screen
 * data. The field width comes from the control's maximum character setting, else from its longest
 * value description, else a default of 3.
 */
package com.callazo.green.builder.foundation.serialization.controls.bacview.compiler;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewMultiStateControl;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.BacviewCompiler;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.ParseObject;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.ScreenLinkHandler;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.SelectObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class BacviewMultiStateControlCompiler implements BacviewControlCompiler
{

	public Class getCompilerClass()
	{
		return BacviewMultiStateControl.class;
	}

	public CompiledControlData compile( Control control, final int metaDataSize, int screenDataSize, ScreenLinkHandler screenLinkHandler )
	{
		ByteArrayOutputStream metaOutputStream = new ByteArrayOutputStream();
		DataOutputStream metaOutput = new DataOutputStream( metaOutputStream );

		BacviewMultiStateControl multiStateControl = null;
		try
		{
			multiStateControl = (BacviewMultiStateControl) control;
		}
		catch (ClassCastException cce)
		{
			throw new RuntimeException( "A Control Compiler was passed an incompatible control!\n" + cce );
		}
		SelectObject select = new SelectObject();
		select.setName( multiStateControl.getMicroblockPath() );
		// The option count and the options come from the same values array, so the count matches
		// the options set below.
		select.setNumberOfOptions( multiStateControl.getValuesModel().getValuesArray().size() );
		select.setEditable( multiStateControl.isEditable() );
		// Example: a maximum of 5 characters gives width 5. If it is unset or 0 and the longest
		// description is "Occupied", the width is 8. With no descriptions the width is 3.
		if (multiStateControl.getMaxCharacters() != null && multiStateControl.getMaxCharacters().intValue() > 0)
		{// assign by max character if max char exists
			select.setFieldSize( multiStateControl.getMaxCharacters() );
		}
		else
		{// otherwise set by longest state length
			String longestText = multiStateControl.getValuesModel().getLongestDescription();
			if (longestText != null && longestText.length() > 0)
			{
				select.setFieldSize( longestText.length() );
			}
			else
			{// if no states exist render an out-of-box default
				select.setFieldSize( 3 );
			}
		}
		select.setOptions( multiStateControl.getValuesModel().getValuesArray() );

		// The object records the incoming screen offset, which is where the placeholder returned
		// below is placed.
		ParseObject selectObject = new ParseObject( CompilerConstants.SELECT, screenDataSize, select );
		// The next-object link is header size plus this object's start plus its size; only one
		// object is written, so no running offset is kept.
		selectObject.setNextParseObjectOffset( BacviewCompiler.HEADER_DATA_SIZE + metaDataSize + selectObject.getSize() );
		selectObject.write( metaOutput, metaDataSize );
		return new CompiledControlData( CompilerConstants.PLACEHOLDER, metaOutputStream.toByteArray() );
	}
}
