/*
 * Writes and reads the Lonworks BACnet view as a text file. The file holds a program-identifier
 * line, a self-doc-string line, a blank line and then the table handled by PMTTableSerializer. On
 * import, both header values are parsed into the temp fields first and are pushed into the two
 * meta-property editors only after super.read returns. As a result, a failure in the header or the
 * table leaves the editors unchanged.
 */
package com.callazo.logicbuilder.foundation.pmt;

import com.callazo.green.builderutils.foundation.serialize.table.ImportFailureException;
import com.callazo.green.builderutils.foundation.serialize.table.TableData;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.pmt.editors.LonworksProgramIdMetaPropertyEditor;
import com.callazo.logicbuilder.foundation.pmt.editors.LonworksSelfDocStringMetaProperiesEditor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.StringTokenizer;

public class LonworksBACnetViewSerializer extends PMTTableSerializer
{
    protected LonworksSelfDocStringMetaProperiesEditor selfDocStringEditor;
    protected LonworksProgramIdMetaPropertyEditor programIdEditor;
    protected LanguageInfo languageInfo;
    /**
     * These fields carry parsed header values from parsing until updateValues runs; they are not
     * cleared between imports.
     */
    protected String tempProgramId = "";
    protected String tempSelfDocString = "";

    public LonworksBACnetViewSerializer(LonworksSelfDocStringMetaProperiesEditor selfDocStringEditor,
                                        LonworksProgramIdMetaPropertyEditor lonworksProgramIdMetaPropertyEditor,
                                        LanguageInfo langInfo, ControlProgram program)
    {
        super(program, langInfo);
        this.selfDocStringEditor = selfDocStringEditor;
        this.programIdEditor = lonworksProgramIdMetaPropertyEditor;
        languageInfo = langInfo;
    }

    /**
     * Emits the same three header lines that read() consumes before the table, then delegates to
     * the inherited write; returns false only when the file cannot be opened.
     */
    public boolean write(File file, TableData table)
    {
        try
        {
            FileOutputStream out = new FileOutputStream(file);
            BufferedWriter bWriter = new BufferedWriter((new OutputStreamWriter(out)));
            PrintWriter outFile = new PrintWriter(bWriter);

            // The label and value are joined by ':', and setProgramIdentifier recovers the value
            // by splitting at the first colon.
            outFile.write(languageInfo.getText("lon_program_identifier") + ":" + (programIdEditor.getLonProgramIdentifier()).getValue());
            outFile.println();
            outFile.write(SelfDocStringFormatter.formatForOutput(languageInfo.getText("lon_self_doc_str"), (selfDocStringEditor.getLonSelfDocString()).getValue()));
            outFile.println();
            outFile.println();
            return write(outFile, table);
        }
        catch (FileNotFoundException e)
        {
            return false;
        }
    }

    protected void read(BufferedReader inFile, TableData table) throws IOException, ImportFailureException
    {
        String lineRead;

        // Import the program id
        lineRead = inFile.readLine();
        setProgramIdentifier(lineRead);

        // Import the self doc string
        lineRead = inFile.readLine();
        setSelfDocString(lineRead);

        inFile.readLine(); // read in empty line after the self doc string
        // Load table data.
        super.read(inFile, table);
        // This is reached only if super.read completes without throwing.
        updateValues();
    }

    private void updateValues()
    {
        reallySetProgramId();
        reallySetSelfDocString();
    }

    protected void setSelfDocString(String lineRead) throws ImportFailureException
    {
        try
        {
            // Any exception from the formatter is rethrown as ImportFailureException with the
            // localized bad-self-doc message.
            tempSelfDocString = SelfDocStringFormatter.formatFromInput(lineRead);
        }
        catch (Exception e)
        {
            throw new ImportFailureException(languageInfo.getText("import-failed-bad-self-doc"));
        }
    }

    protected void setProgramIdentifier(String lineRead) throws ImportFailureException
    {
        StringTokenizer st = new StringTokenizer(lineRead, ":");
        // StringTokenizer skips empty tokens, so a line starting with ':' compares its value text
        // as the label. An empty line throws NoSuchElementException, and a null line (end of file)
        // throws NullPointerException.
        if ((languageInfo.getText("lon_program_identifier")).equals(st.nextToken()))
        {
            // A label with nothing after the colon leaves tempProgramId as it was.
            if (st.hasMoreTokens())
            {
                // Everything after the first colon is kept, including later colons, so
                // "ID:AB:CD,x" yields "AB:CD,x" here and "AB:CD" after the comma cut.
                tempProgramId = lineRead.substring(lineRead.indexOf(':') + 1);
                // drop anything after a comma
                if (tempProgramId.contains(","))
                {
                    tempProgramId = tempProgramId.substring(0, tempProgramId.indexOf(','));
                }
            }
        }
        else
        {
            throw new ImportFailureException(languageInfo.getText("import-failed-bad-prog-id") );
        }
    }

    protected void reallySetProgramId()
    {
        (programIdEditor.getLonProgramIdentifier()).setValue(tempProgramId);
        programIdEditor.getLonProgramIdentifier().notificationOfDisplayedFieldChange();
    }

    protected void reallySetSelfDocString()
    {
        (selfDocStringEditor.getLonSelfDocString()).setValue(tempSelfDocString);
        selfDocStringEditor.getLonSelfDocString().notificationOfDisplayedFieldChange();
    }

}
