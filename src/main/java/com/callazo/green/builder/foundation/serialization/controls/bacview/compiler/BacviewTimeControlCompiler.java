/*
 * Compiles a time display control into two byte streams: screen data holding one placeholder byte
 * per live time field plus the literal separator text, and metadata holding one parse object per
 * field that names the system value to show. compile walks the control's format array in order,
 * sending each TIME_FORMAT entry to its write method and each String to writeStringLiteral. The
 * two running offsets are instance fields, reset by every compile call and advanced by every
 * write, so each parse object records where its placeholder sits in the screen data and where the
 * next parse object begins.
 */
package com.callazo.green.builder.foundation.serialization.controls.bacview.compiler;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewTimeControl;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.BacviewCompiler;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.InputObject;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.ParseObject;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.ScreenLinkHandler;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.SelectObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BacviewTimeControlCompiler
        implements BacviewControlCompiler
{
    /**
     * Names of the system values the read-only fields display; each write method puts exactly one
     * of these into its parse object.
     */
    private static final String SYSTEM_HOURS24  = "Sys.Exec.Time.Hour24";
    private static final String SYSTEM_HOURS    = "Sys.Exec.Time.Hour12";
    private static final String SYSTEM_MINUTES  = "Sys.Exec.Time.Minute";
    private static final String SYSTEM_SECONDS  = "Sys.Exec.Time.Second";
    private static final String SYSTEM_AM_PM    = "Sys.Exec.Time.AmPm";

    /**
     * Running offsets into the whole view's metadata and screen data; compile overwrites them and
     * the write methods advance them, so one compile on an instance must finish before another
     * starts.
     */
    private int metaDataSize;
    private int screenDataSize;

    public Class getCompilerClass()
    {
        return BacviewTimeControl.class;
    }

    /**
     * The incoming sizes are where this control's bytes will begin in the view. For an HH:MM
     * format with a screen base of 100, the hour object points at screen offset 100, its
     * placeholder moves the offset to 101, the colon to 102, and the minute object then points at
     * 102.
     */
    public CompiledControlData compile(Control control, int metaDataSizeBaseIn, int screenDataSizeBaseIn, ScreenLinkHandler screenLinkHandler)
    {
        metaDataSize = metaDataSizeBaseIn;
        screenDataSize = screenDataSizeBaseIn;

        ByteArrayOutputStream screenOutputStream = new ByteArrayOutputStream();
        DataOutputStream     screenOutput       = new DataOutputStream(screenOutputStream);
        ByteArrayOutputStream metaOutputStream  = new ByteArrayOutputStream();
        DataOutputStream      metaOutput        = new DataOutputStream(metaOutputStream);

        BacviewTimeControl timeControl;

        try
        {
            timeControl = (BacviewTimeControl)control;
        }
        catch (ClassCastException exception)
        {
            throw new RuntimeException("A Control Compiler was passed an incompatible control!\n" + exception);
        }

        // Entries are either TIME_FORMAT values or String literals, anything else is skipped, and
        // the array order is the order the fields appear on screen.
        Object[] timeFormat = timeControl.getBacviewTimeFormat().getTimeFormat();

        for(Object format : timeFormat)
        {
            if(format instanceof BacviewTimeFormat.TIME_FORMAT)
            {
                switch ((BacviewTimeFormat.TIME_FORMAT)format)
                {
                    case HOURS24:
                        writeHours24(screenOutput, metaOutput);
                        break;
                    case HOURS:
                        writeHours(screenOutput, metaOutput);
                        break;

                    case MINUTES:
                        writeMinutes(screenOutput, metaOutput);
                        break;

                    case SECONDS:
                        writeSeconds(screenOutput, metaOutput);
                        break;

                    case AM_PM:
                        writeAMPM(screenOutput, metaOutput);
                        break;
                }
            }
            else if(format instanceof String)
            {
                // Literals go to the screen data only and add no parse object, but they still
                // advance the screen offset so later fields point past them.
                writeStringLiteral((String)format, screenOutput);
            }
        }

        return new CompiledControlData(screenOutputStream.toByteArray(), metaOutputStream.toByteArray());
    }

    /**
     * Writes a read-only text input bound to the 24-hour value; writeHours, writeMinutes and
     * writeSeconds follow the same steps with the same format settings and a different system
     * name.
     */
    private void writeHours24(DataOutputStream screenOutput, DataOutputStream metaOutput)
    {
        InputObject input = new InputObject(CompilerConstants.TEXT);

        input.setName(SYSTEM_HOURS24);
        input.setFormat(2, 0, CompilerConstants.LEADING_ZEROS, false);
        input.setEditable(false);

        ParseObject inputObject = new ParseObject(CompilerConstants.INPUT, screenDataSize, input);

        // The next-object offset is the absolute position just past this object: header, plus all
        // metadata written before it, plus its own size, so it must be set before metaDataSize is
        // advanced.
        inputObject.setNextParseObjectOffset(BacviewCompiler.HEADER_DATA_SIZE + metaDataSize + inputObject.getSize());
        inputObject.write(metaOutput, metaDataSize);

        // Advancing after the write chains the next field after this one; without it consecutive
        // objects would claim the same metadata position.
        metaDataSize += inputObject.getSize();

        //For the screen data we write a placeholder byte for this parse object
        writeScreenData(screenOutput, CompilerConstants.PLACEHOLDER);
    }

    /**
     * Same steps as writeHours24 but bound to the 12-hour value, which the AM/PM layouts use.
     */
    private void writeHours(DataOutputStream screenOutput, DataOutputStream metaOutput)
    {
        InputObject input = new InputObject(CompilerConstants.TEXT);

        input.setName(SYSTEM_HOURS);
        input.setFormat(2, 0, CompilerConstants.LEADING_ZEROS, false);
        input.setEditable(false);

        ParseObject inputObject = new ParseObject(CompilerConstants.INPUT, screenDataSize, input);

        inputObject.setNextParseObjectOffset(BacviewCompiler.HEADER_DATA_SIZE + metaDataSize + inputObject.getSize());
        inputObject.write(metaOutput, metaDataSize);

        metaDataSize += inputObject.getSize();

        //For the screen data we write a placeholder byte for this parse object
        writeScreenData(screenOutput, CompilerConstants.PLACEHOLDER);
    }


    /**
     * Bound to the minute value; every layout that shows minutes goes through here.
     */
    private void writeMinutes(DataOutputStream screenOutput, DataOutputStream metaOutput)
    {
        InputObject input = new InputObject(CompilerConstants.TEXT);

        input.setName(SYSTEM_MINUTES);
        input.setFormat(2, 0, CompilerConstants.LEADING_ZEROS, false);
        input.setEditable(false);

        ParseObject inputObject = new ParseObject(CompilerConstants.INPUT, screenDataSize, input);

        inputObject.setNextParseObjectOffset(BacviewCompiler.HEADER_DATA_SIZE + metaDataSize + inputObject.getSize());
        inputObject.write(metaOutput, metaDataSize);

        metaDataSize += inputObject.getSize();

        //For the screen data we write a placeholder byte for this parse object
        writeScreenData(screenOutput, CompilerConstants.PLACEHOLDER);
    }

    /**
     * Bound to the second value, with the same chaining of offsets as the other numeric fields.
     */
    private void writeSeconds(DataOutputStream screenOutput, DataOutputStream metaOutput)
    {
        InputObject input = new InputObject(CompilerConstants.TEXT);

        input.setName(SYSTEM_SECONDS);
        input.setFormat(2, 0, CompilerConstants.LEADING_ZEROS, false);
        input.setEditable(false);

        ParseObject inputObject = new ParseObject(CompilerConstants.INPUT, screenDataSize, input);

        inputObject.setNextParseObjectOffset(BacviewCompiler.HEADER_DATA_SIZE + metaDataSize + inputObject.getSize());
        inputObject.write(metaOutput, metaDataSize);

        metaDataSize += inputObject.getSize();

        //For the screen data we write a placeholder byte for this parse object
        writeScreenData(screenOutput, CompilerConstants.PLACEHOLDER);
    }


    /**
     * The AM/PM field is a select rather than a text input, with a field size of 2, but it is
     * chained into the metadata and screen data exactly like the numeric fields.
     */
    private void writeAMPM(DataOutputStream screenOutput, DataOutputStream metaOutput)
    {
        SelectObject select = new SelectObject();

        select.setName(SYSTEM_AM_PM);
        select.setFieldSize(2);
        select.setEditable(false);

        ParseObject selectObject = new ParseObject(CompilerConstants.SELECT, screenDataSize, select);

        selectObject.setNextParseObjectOffset(BacviewCompiler.HEADER_DATA_SIZE + metaDataSize + selectObject.getSize());
        selectObject.write(metaOutput, metaDataSize);

        metaDataSize += selectObject.getSize();

        //For the screen data we write a placeholder byte for this parse object
        writeScreenData(screenOutput, CompilerConstants.PLACEHOLDER);
    }

    /**
     * Delegates to the String overload, which also advances the screen offset by the literal's
     * length.
     */
    private void writeStringLiteral(String stringLiteral, DataOutputStream screenOutput)
    {
        writeScreenData(screenOutput, stringLiteral);
    }

    /**
     * Each placeholder takes one byte and moves the screen offset by one; the offset only advances
     * when the write returns normally.
     */
    private void writeScreenData(DataOutputStream screenData, byte outByte)
    {
        try
        {
            screenData.writeByte(outByte);
            screenDataSize++;
        }
        catch (IOException ioe)
        {
        }
    }

    private void writeScreenData(DataOutputStream screenData, String outString)
    {
        try
        {
            // writeBytes emits one byte per character, keeping only the low eight bits, so adding
            // the string length keeps the screen offset equal to the bytes written; a colon or a
            // space advances it by one.
            screenData.writeBytes(outString);
            screenDataSize += outString.length();
        }
        catch (IOException ioe)
        {
        }
    }
}
