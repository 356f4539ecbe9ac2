/*
 * Turns a date control into two byte streams: screen text, where each date part becomes a
 * placeholder and each literal is copied as is, and metadata, where each date part gets a
 * read-only parse object bound to a system date point. compile walks the control's format sequence
 * in order and sends each element to one of the write methods. Those methods share the two running
 * offsets held in the fields. Each write method records the current screen offset in its parse
 * object before writing its placeholder, so the object points at its own placeholder, and then
 * advances both offsets for the next element.
 */
package com.callazo.green.builder.foundation.serialization.controls.bacview.compiler;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewDateControl;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.BacviewCompiler;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.InputObject;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.ParseObject;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.ScreenLinkHandler;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.SelectObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class is responsible for compiling the
 * BacviewDateControl into screen data and metadata. There are 6
 * date data elements that each have their own write method
 * defined below.
 */

public class BacviewDateControlCompiler implements BacviewControlCompiler
{
	/**
	 * System point names that the date parts bind to; each date part reads one of these rather
	 * than a path taken from the control.
	 */
	private static final String SYSTEM_DATE = "Sys.Exec.Date.Date";
	private static final String SYSTEM_DAY_OF_WEEK = "Sys.Exec.Date.DayofWeek";
	private static final String SYSTEM_MONTH = "Sys.Exec.Date.Month";
	private static final String SYSTEM_YEAR2 = "Sys.Exec.Date.Year2";
	private static final String SYSTEM_YEAR4 = "Sys.Exec.Date.Year4";
	private static final String SYSTEM_MONTH_ABBREVIATION = "Sys.Exec.Date.MonthAbbr";

	/**
	 * Running metadata offset for the current compile call. It starts at the caller's value and
	 * grows by each parse object's size, and each object's position and next-object link are
	 * computed from it.
	 */
	private int metaDataSize;
	/**
	 * Running screen offset. It starts at the caller's value and grows by each byte or literal
	 * written, so each parse object records the position where its placeholder lands.
	 */
	private int screenDataSize;

	public Class getCompilerClass()
	{
		return BacviewDateControl.class;
	}

	public CompiledControlData compile( Control control, final int metaDataSize, final int screenDataSize, ScreenLinkHandler screenLinkHandler )
	{
		// Reset the running offsets from the arguments; the fields still hold the values left by
		// any previous call, and without this every object would be placed after them.
		this.metaDataSize = metaDataSize;
		this.screenDataSize = screenDataSize;
		
		ByteArrayOutputStream screenOutputStream = new ByteArrayOutputStream();
		DataOutputStream screenOutput = new DataOutputStream( screenOutputStream );
		ByteArrayOutputStream metaOutputStream = new ByteArrayOutputStream();
		DataOutputStream metaOutput = new DataOutputStream( metaOutputStream );

		BacviewDateControl dateControl = null;
		try
		{
			// A control of another type fails the cast and is rethrown as a RuntimeException; a
			// null control passes the cast and fails on the next line instead.
			dateControl = (BacviewDateControl) control;
		}
		catch (ClassCastException cce)
		{
			throw new RuntimeException( "A Control Compiler was passed an incompatible control!\n" + cce );
		}

		// The format is a mixed sequence: enum values become fields, Strings become literal text,
		// and any other object is skipped. Example: MM/DD/YYYY is {MONTH, "/", DATE, "/", YEAR4},
		// which gives three parse objects and the screen text placeholder, slash, placeholder,
		// slash, placeholder.
		Object[] dateFormat = dateControl.getBacviewDateFormat().getDateFormat();
		for (Object format : dateFormat)
		{
			if (format instanceof BacviewDateFormat.DATE_FORMAT)
			{
				switch ((BacviewDateFormat.DATE_FORMAT) format)
				{
					case DATE:
						writeDate( screenOutput, metaOutput );
						break;
					case DAY_OF_WEEK:
						writeDayOfWeek( screenOutput, metaOutput );
						break;
					case MONTH:
						writeMonth( screenOutput, metaOutput );
						break;
					case YEAR2:
						writeYear2( screenOutput, metaOutput );
						break;
					case YEAR4:
						writeYear4( screenOutput, metaOutput );
						break;
					case MONTH_ABBREVIATION:
						writeMonthAbbreviation( screenOutput, metaOutput );
						break;
				}
			}
			else if (format instanceof String)
			{
				// A literal adds no metadata and only moves the screen offset, so later fields
				// still point past it. The "NONE" sequence built for an empty format string is
				// written here as the text NONE.
				writeStringLiteral( (String) format, screenOutput );
			}
		}
		// Both arrays hold only this control's bytes, and the offsets inside them assume the
		// arrays sit at the starting sizes passed in.
		return new CompiledControlData( screenOutputStream.toByteArray(), metaOutputStream.toByteArray() );
	}

	/**
	 * @param screenOutput screen data output stream.
	 * @param metaOutput   metaData output stream.
	 */
	private void writeDate( DataOutputStream screenOutput, DataOutputStream metaOutput )
	{
		// Day of month is a read-only, zero-padded field of width 2 with no decimal places. Month
		// and two-digit year use the same shape, and the four-digit year differs only in width.
		InputObject input = new InputObject( CompilerConstants.TEXT );
		input.setName( SYSTEM_DATE );
		input.setFormat( 2, 0, CompilerConstants.LEADING_ZEROS, false );
		input.setEditable( false );
		// Created before the placeholder is written, so it captures the screen offset the
		// placeholder is about to occupy.
		ParseObject inputObject = new ParseObject( CompilerConstants.INPUT, screenDataSize, input );
		// Link to the following parse object: header size plus this object's start in metadata
		// plus its size, which is where the next object begins. Example: with header H,
		// metaDataSize 40 and an object of size 20, the link is H + 60.
		inputObject.setNextParseObjectOffset( BacviewCompiler.HEADER_DATA_SIZE + metaDataSize + inputObject.getSize() );
		// Written at the current metadata offset; the offset then grows by the same size, so the
		// next element follows right after it.
		inputObject.write( metaOutput, metaDataSize );
		metaDataSize += inputObject.getSize();
		writeScreenData( screenOutput, CompilerConstants.PLACEHOLDER );
	}

	/**
	 * @param screenOutput screen data output stream.
	 * @param metaOutput   metaData output stream.
	 */
	private void writeDayOfWeek( DataOutputStream screenOutput, DataOutputStream metaOutput )
	{
		// Day of week is emitted as a read-only select three characters wide with no options set
		// here, unlike the numeric date parts, which use input objects.
		SelectObject select = new SelectObject();
		select.setName( SYSTEM_DAY_OF_WEEK );
		select.setFieldSize( 3 );
		select.setEditable( false );
		ParseObject selectObject = new ParseObject( CompilerConstants.SELECT, screenDataSize, select );
		selectObject.setNextParseObjectOffset( BacviewCompiler.HEADER_DATA_SIZE + metaDataSize + selectObject.getSize() );
		selectObject.write( metaOutput, metaDataSize );
		metaDataSize += selectObject.getSize();
		writeScreenData( screenOutput, CompilerConstants.PLACEHOLDER );
	}

	/**
	 * @param screenOutput screen data output stream.
	 * @param metaOutput   metaData output stream.
	 */
	private void writeMonth( DataOutputStream screenOutput, DataOutputStream metaOutput )
	{
		InputObject input = new InputObject( CompilerConstants.TEXT );
		input.setName( SYSTEM_MONTH );
		input.setFormat( 2, 0, CompilerConstants.LEADING_ZEROS, false );
		input.setEditable( false );
		ParseObject inputObject = new ParseObject( CompilerConstants.INPUT, screenDataSize, input );
		inputObject.setNextParseObjectOffset( BacviewCompiler.HEADER_DATA_SIZE + metaDataSize + inputObject.getSize() );
		inputObject.write( metaOutput, metaDataSize );
		metaDataSize += inputObject.getSize();
		writeScreenData( screenOutput, CompilerConstants.PLACEHOLDER );
	}

	/**
	 * @param screenOutput screen data output stream.
	 * @param metaOutput   metaData output stream.
	 */
	private void writeMonthAbbreviation( DataOutputStream screenOutput, DataOutputStream metaOutput )
	{
		// Same three-character read-only select layout as the day of week, bound to the month
		// abbreviation point.
		SelectObject select = new SelectObject();
		select.setName( SYSTEM_MONTH_ABBREVIATION );
		select.setFieldSize( 3 );
		select.setEditable( false );
		ParseObject selectObject = new ParseObject( CompilerConstants.SELECT, screenDataSize, select );
		selectObject.setNextParseObjectOffset( BacviewCompiler.HEADER_DATA_SIZE + metaDataSize + selectObject.getSize() );
		selectObject.write( metaOutput, metaDataSize );
		metaDataSize += selectObject.getSize();
		writeScreenData( screenOutput, CompilerConstants.PLACEHOLDER );
	}

	/**
	 * @param screenOutput screen data output stream.
	 * @param metaOutput   metaData output stream.
	 */
	private void writeYear2( DataOutputStream screenOutput, DataOutputStream metaOutput )
	{
		InputObject input = new InputObject( CompilerConstants.TEXT );
		input.setName( SYSTEM_YEAR2 );
		input.setFormat( 2, 0, CompilerConstants.LEADING_ZEROS, false );
		input.setEditable( false );
		ParseObject inputObject = new ParseObject( CompilerConstants.INPUT, screenDataSize, input );
		inputObject.setNextParseObjectOffset( BacviewCompiler.HEADER_DATA_SIZE + metaDataSize + inputObject.getSize() );
		inputObject.write( metaOutput, metaDataSize );
		metaDataSize += inputObject.getSize();
		writeScreenData( screenOutput, CompilerConstants.PLACEHOLDER );
	}

	/**
	 * @param screenOutput screen data output stream.
	 * @param metaOutput   metaData output stream.
	 */
	private void writeYear4( DataOutputStream screenOutput, DataOutputStream metaOutput )
	{
		InputObject input = new InputObject( CompilerConstants.TEXT );
		input.setName( SYSTEM_YEAR4 );
		// Width 4 holds the full year, where the other numeric parts use 2.
		input.setFormat( 4, 0, CompilerConstants.LEADING_ZEROS, false );
		input.setEditable( false );
		ParseObject inputObject = new ParseObject( CompilerConstants.INPUT, screenDataSize, input );
		inputObject.setNextParseObjectOffset( BacviewCompiler.HEADER_DATA_SIZE + metaDataSize + inputObject.getSize() );
		inputObject.write( metaOutput, metaDataSize );
		metaDataSize += inputObject.getSize();
		writeScreenData( screenOutput, CompilerConstants.PLACEHOLDER );
	}

	/**
	 * @param stringLiteral string to write to the screen data.
	 * @param screenOutput  screen data output stream.
	 */
	private void writeStringLiteral( String stringLiteral, DataOutputStream screenOutput )
	{
		// Goes through the String overload, which advances the screen offset by the literal's
		// length.
		writeScreenData( screenOutput, stringLiteral );
	}

	private void writeScreenData( DataOutputStream screenData, byte outByte )
	{
		try
		{
			// The offset grows only when the write returns normally.
			screenData.writeByte( outByte );
			screenDataSize++;
		}
		catch (IOException e)
		{

		}
	}

	private void writeScreenData( DataOutputStream screenData, String outString )
	{
		try
		{
			// writeBytes writes one byte per char and keeps only the low eight bits, so the byte
			// count equals length() and the offset stays in step with the stream.
			screenData.writeBytes( outString );
			screenDataSize += outString.length();
		}
		catch (IOException e)
		{

		}
	}


}
