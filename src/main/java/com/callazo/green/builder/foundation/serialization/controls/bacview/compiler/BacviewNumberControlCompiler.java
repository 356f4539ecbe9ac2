/*
 * Compiles a number control into screen data and metadata. The screen data is the placeholder plus
 * an optional degree symbol, and the metadata is one input parse object bound to the control's
 * microblock path. The input gets the control's total width, decimal digits, fill style and
 * editability. Its value range comes from the configured limits when they are set and consistent,
 * and is computed from the digit counts otherwise.
 */
package com.callazo.green.builder.foundation.serialization.controls.bacview.compiler;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewNumberControl;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.BacviewCompiler;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.InputObject;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.ParseObject;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.ScreenLinkHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Converts the BacviewNumberControl into screen data and metadata.
 */

public class BacviewNumberControlCompiler implements BacviewControlCompiler
{

	public Class getCompilerClass()
	{
		return BacviewNumberControl.class;
	}

	public CompiledControlData compile( Control control, final int metaDataSize, final int screenDataSize, ScreenLinkHandler screenLinkHandler )
	{
		BacviewNumberControl numberControl = null;
		try
		{
			numberControl = (BacviewNumberControl) control;
		}
		catch (ClassCastException cce)
		{
			throw new RuntimeException( "A Control Compiler was passed an incompatible control!\n" + cce );
		}

		ByteArrayOutputStream screenOutputStream = new ByteArrayOutputStream();
		DataOutputStream screenOutput = new DataOutputStream( screenOutputStream );

		// write the space filler.
		writeScreenData( screenOutput, CompilerConstants.PLACEHOLDER);

		// The symbol follows the placeholder, so the parse object's screen offset still points at
		// the placeholder.
		if( numberControl.displayDegreeSymbol() ) // append a degree symbol to the value.
		{
			writeScreenData( screenOutput, CompilerConstants.DEGREE_SYMBOL );
		}
		ByteArrayOutputStream metaOutputStream = new ByteArrayOutputStream();
		DataOutputStream metaOutput = new DataOutputStream( metaOutputStream );
		InputObject input = new InputObject( CompilerConstants.TEXT );
		input.setName( numberControl.getMicroblockPath() );
		// Determine the correct fill of the field.
		byte formatSpecifier = numberControl.showLeadingZeros() ? CompilerConstants.LEADING_ZEROS : CompilerConstants.RIGHT_ALIGN;
		// The last argument turns on decimal display only when there is at least one digit right
		// of the decimal point.
		input.setFormat( numberControl.getTotalNumberControlWidth(), numberControl.getDigitsRightOfDecimal(), formatSpecifier, numberControl.getDigitsRightOfDecimal() > 0  );
		input.setEditable( numberControl.isEditable() );
		// The configured minimum is used only when its text is non-empty and it is below the
		// maximum; equal or inverted limits fall back to the computed range.
		if( numberControl.getMinLimitValue() != null && numberControl.getMinLimitValue().length() > 0 && numberControl.getMinLimit() < numberControl.getMaxLimit())
		{
			input.setMinimumValue( numberControl.getMinLimit() );
		}
		else
		{
			input.setMinimumValue( computeMinimumValue( numberControl ) );
		}
		// The same test mirrored for the maximum, so an inverted pair replaces both limits with
		// computed ones.
		if( numberControl.getMaxLimitValue() != null && numberControl.getMaxLimitValue().length() > 0 && numberControl.getMaxLimit() > numberControl.getMinLimit())
		{
			input.setMaximumValue( numberControl.getMaxLimit() );
		}
		else
		{
			input.setMaximumValue( computeMaximumValue( numberControl ) );
		}
		// Uses the unchanged incoming screen offset, which is the position of the placeholder
		// written first.
		ParseObject inputObject = new ParseObject( CompilerConstants.INPUT, screenDataSize, input );
		inputObject.setNextParseObjectOffset( BacviewCompiler.HEADER_DATA_SIZE + metaDataSize + inputObject.getSize() );
		inputObject.write( metaOutput, metaDataSize );
		return new CompiledControlData( screenOutputStream.toByteArray(), metaOutputStream.toByteArray() );
	}

	private float computeMaximumValue( BacviewNumberControl numberControl )
	{
		// The largest value that fits the digits: 10^left minus one unit in the last place.
		// Example: 3 left and 1 right gives 1000 - 0.1 = 999.9; with no decimal setting text the
		// unit is 1, giving 999.
		double leastSignificantDelta = 1;
		if( numberControl.getDigitsRightOfDecimalValue() != null && numberControl.getDigitsRightOfDecimalValue().length() > 0) {
			leastSignificantDelta = Math.pow( 10, -1 * numberControl.getDigitsRightOfDecimal() );
		}
		return (float) (Math.pow( 10, numberControl.getDigitsLeftOfDecimal() )  - leastSignificantDelta );
	}

	private float computeMinimumValue( BacviewNumberControl numberControl )
	{
		double leastSignificantDelta = 1;
		if( numberControl.getDigitsRightOfDecimalValue() != null && numberControl.getDigitsRightOfDecimalValue().length() > 0) {
			leastSignificantDelta = Math.pow( 10, -1 * numberControl.getDigitsRightOfDecimal() );
		}
		// Uses one fewer integer digit than the maximum. Example: 3 left and 1 right gives -(100 -
		// 0.1) = -99.9.
		return - (float)( Math.pow( 10, numberControl.getDigitsLeftOfDecimal() - 1) - leastSignificantDelta );
	}

	/**
	 * No running screen offset is kept here, because the input object is created after both writes
	 * and records only the starting offset.
	 */
	private void writeScreenData( DataOutputStream screenData, byte outByte )
	{
		try
		{
			screenData.writeByte( outByte );
		}
		catch (IOException e)
		{

		}
	}

	/**
	 * The int overload goes through writeByte, which keeps only the low eight bits of the value.
	 */
	private void writeScreenData( DataOutputStream screenData, int outByte )
	{
		try
		{
			screenData.writeByte( outByte );
		}
		catch (IOException e)
		{

		}
	}
}
